/*
 * Shared constants for the message broker: broadcast channel and action names, extra keys for app
 * data, message-type tags, the app-info cache file name, bound-service message codes, device-type
 * IDs and worker-thread message codes. Only values are defined here; the code that sends and reads
 * them gives them their meaning.
 */
package com.weltaren.unifiedclientservice;

public class RTMessageConstants
{
    // Android broker constants
    public static final String RTBrokerChannel = "com.weltaren.RTMessageBroker.";
    public static final String RTBrokerAction  = "com.weltaren.RTMessageBroker.ACTION";
    /**
     * Sender and receiver must use identical key strings, so renaming one breaks the exchange with
     * any peer that still uses the old string.
     */
    public static final String RTKey_MsgType   = "MSG_TYPE";
    public static final String RTKey_PackageName = "CACHEDPACKAGENAME";
    public static final String RTKey_Label       = "CACHEDLABEL";
    public static final String RTKey_Base64      = "CACHEDBASE64";
    public static final String RTKey_TotalApps   = "CACHEDTOTALAPPS";
    public static final String RTKey_CheckSum    = "CACHEDCHECKSUM";

    public static final String RTKey_AndroidAppLabel    = "ANDROIDAPP_LABEL";
    public static final String RTKey_AndroidAppPackageName = "ANDROIDAPP_PACKAGENAME";
    public static final String RTKey_AndroidAppBase64Icon    = "ANDROIDAPP_BASE64ICON";

    public static final String RTMsgType_ANDROID_APPINFO_ITEM = "ANDROID_APPINFO_ITEM";
    public static final String RTMsgType_SEND_APPS = "SEND_APPS";
    public static final String RTMsgType_SENDING_APPS = "SENDING_APPS";
    public static final String RTMsgType_FINISHED_SENDING_APPS = "FINISHED_SENDING_APPS";
    public static final String RTMsgType_CHROMEOS_CLIENT_NOT_CONNECTED= "CHROMEOS_CLIENT_NOT_CONNECTED";
    public static final String RTMsgType_LAUNCH_REMOTE_APP = "LAUNCH_REMOTE_APP";

    public static final String cacheAppInfoFile = "com.weltaren.RTAppInfoCache";
    public static final String RTKey_cacheApps = "CACHED";

    /**
     * These bound-service codes (1 to 3) stay below the thread codes, which start at 1000, so the
     * two sets never share a number.
     */
    public static final int    RTBound_MSG_COMMAND            = 3;

    public static final int    RTBound_MSG_CLIENT_REGISTERED   = 1;
    public static final int    RTBound_MSG_CLIENT_UNREGISTERED = 2;


    /**
     * Distinct negative device-type IDs. RTUtils.getAppDeviceAndTypeID returns exactly one of
     * these four, and falls back to Unknown when no device flag is set.
     */
    public static final int RTAppDeviceAndTypeUnknown = -1000;
    public static final int RTAppDeviceAndTypeACGAndroid = -2000;
    public static final int RTAppDeviceAndTypeACONOPSGAndroid = -3000;
    public static final int RTAppDeviceAndTypeCHROMEBOXAndroid = -4000;

    /**
     * Message codes for a worker thread. The sequence skips 1001, so a new code can't assume the
     * values are consecutive.
     */
    public static final int RTThread_MSG_SHUTDOWN                   = 1000;
    public static final int RTThread_MSG_RESEND_APPS                = 1002;
    public static final int RTThread_MSG_CHECKCONNECTIONS           = 1003;
    public static final int RTThread_MSG_READSERIALNUMBERCLOUD      = 1004;
    public static final int RTThread_MSG_USER_ACTION_BACKGROUND     = 1005;
    public static final int RTThread_MSG_USER_ACTION_FOREGROUND     = 1006;

    public static final String RTConnectionError = "Connection Error";

    public static final String RTUnifiedChannel = "com.weltaren.RTUnified.";
    public static final String RTUnifiedAction  = "com.weltaren.RTUnified.ACTION";
}

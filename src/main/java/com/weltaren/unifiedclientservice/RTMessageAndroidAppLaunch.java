/*
 * Message from the panel naming, in mTargetPackageName, an app to launch. There is no setter, so
 * the value comes with the decoded message.
 */
package com.weltaren.unifiedclientservice;

/**
 * Sent by the panel: launch the app of mTargetPackageName.
 */
public class RTMessageAndroidAppLaunch extends RTAbstractMessage
{
    /**
     * Static and therefore left out of the JSON; the superclass field carries the name.
     */
    private static  String  mClassName = "RTMessageAndroidAppLaunch";
    private         String  mTargetPackageName = "";

    //-----------------------------------------------------------------------//
    public RTMessageAndroidAppLaunch(RTMessageTypes.enums type)
    {
        super(type, mClassName);
    }

    //-----------------------------------------------------------------------//
    public String  getTargetPackageName( ) {
        return mTargetPackageName ;
    }

    public static String  getClassName( )
    {
        return mClassName;
    }
}

/*
 * Service-layer constants: client names, a pairing switch, notification IDs, connection status
 * codes, notification state codes, and the broadcast channel, action and extra-key strings used
 * for status and panel configuration. They hold values only; the code that sends and handles them
 * gives them meaning.
 */
package com.weltaren.unifiedclientservice;

public class RTServiceConstants
{
    public static final String  RTServerClientName                      = "panelserverclient";
    public static final String  RTChromeOSClientName                    = "chromeosclient";

    /**
     * A compile-time constant, so the compiler inlines it into every class that reads it; changing
     * it requires recompiling those classes.
     */
    public  static final boolean   useAWSPairing = true ;

    /**
     * Android replaces a posted notification that shares an ID, so these IDs must stay distinct
     * for each kind to be posted, updated or cancelled on its own.
     */
    public static final int NOTIFICATION_ID_ALERT = 5001 ;
    public static final int NOTIFICATION_ID_PERM = 5002  ;
    public static final int NOTIFICATION_ID_INFO = 5003  ;


    /**
     * The connection status codes reuse 1, 2 and 3, which are also notification state values
     * below, so the two sets must not be compared with each other.
     */
    public static final int    RTConnectionLost             = 1;
    public static final int    RTClientConnected            = 2;
    public static final int    RTClientNotConnected         = 3;

    public static final int    RTNotif_State_Trying_to_connect      = 1 ;
    public static final int    RTNotif_State_connected        = 2 ;
    public static final int    RTNotif_State_err_no_connection         = 3 ;
    public static final int    RTNotif_State_closing_connection      = 4 ;
    public static final int    RTNotif_State_waiting_user            = 5 ;

    public static final int    RTNotif_State_IP_address_undef                 = 6;
    public static final int    RTNotif_State_serialNO_undef                   = 7 ;
    public static final int    RTNotif_State_serialNO_cantFind                = 8;
    public static final int    RTNotif_State_Trying_to_search_serialNo       = 9;
    public static final int    RTNotif_State_panel_offline                    = 10;



    
    public static final String RTNotification_CHANNEL_ID                = "com.weltaren.RTStatusChannel.NOTIFICATION";

    public static final String RTStatusChannel                          = "com.weltaren.RTStatusChannel.";
    public static final String RTServiceAction_ServiceStarted           = "com.weltaren.RTStatusChannel.SERVICE_STARTED";
    public static final String RTStatusAction_PanelConfig               = "com.weltaren.RTStatusChannel.ACTION_CONFIG";
    public static final String RTStatusAction_PanelConfigFinished       = "com.weltaren.RTStatusChannel.ACTION_FINISHED";
    public static final String RTStatusAction_PanelConfigCancelled      = "com.weltaren.RTStatusChannel.ACTION_CANCELLED";
    public static final String RTKey_PanelURL                           = "PANEL_URL";
    public static final String RTKey_NOTE_USER_INPUT_PANEL_URL          = "USER_INPUT_PANEL_URL";

    public static final String RTKey_StatusKey                          = "STATUS_KEY";
    public static final String RTStatusType_STOP_RETRY                  = "STOP_RETRY";
    public static final String RTStatusType_TRY_RECONNECT               = "TRY_RECONNECT";
    public static final String RTRequestPermUsage                       = "PERM_ACTION_USAGE_PERM";
}

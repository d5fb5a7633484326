/*
 * Static helpers shared across the service. determineDevice sets the public isRunningOn* flags,
 * which start false; getAppDeviceAndTypeID, usageAccessGranted and RTStoredPreferences read them,
 * so detection should run first. The class also checks package names against a fixed exclusion
 * list and two special packages, manages usage-access permission, validates IP text and builds a
 * SHA-512 checksum. setContext must come before checkSerialNumberCloud, which hands the stored
 * context to a lazily created PanelPairing.
 */
package com.weltaren.unifiedclientservice;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Patterns;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.MessageDigest;

public class RTUtils {

    private static Context mCtx;
    private static PanelPairing mPanelPairing;
    private static String mPanelConfigSerialNumber;

    /**
     * Selects the format used by getAppVersionString: 0 gives an empty string and 1 gives "( V 1.6
     * )".
     */
    public static final int versionStrategy = 1 ;



    /**
     * excludeApp compares against these case-insensitively, but only whole names match, so a
     * related package name needs its own entry.
     */
    private static final String[] mExcludeAppsList =
            {
            "com.weltaren.chromeboxserviceclient"
           ,"com.weltaren.unifiedclientservice"
           ,"com.weltaren.unifiedclientservice.chromebox"
           ,"com.weltaren.unifiedclientservice.acg"
           ,"com.weltaren.unifiedclientservice.aconopsg"
           ,"com.weltaren.unifiedclientservice.acon"

            , "com.weltaren.annotate"        // TODO : Develop an exclusion file for ControlPad apps here...
            , "com.weltaren.timer"
            , "com.weltaren.spinner"
            , "com.weltaren.whiteboard"
            , "com.opera.browser"
            , "com.android.browser"
            , "com.afollestad.impression.debug"
            , "com.android.gallery3d"
            , "com.aptoide.partners.promethean_store"
            , "com.splashtop.m360.promethean"
            , "com.weltaren.enrich"
            , "ginlemon.flowerpro.promethean"
            , "com.weltaren.prometheankiosk"
            , "com.promethean.activcalibrate"
    };

    /**
     * Within this class only determineDevice assigns these flags. isRunningOnAcon is set together
     * with isRunningOnACG or isRunningOnOPSG and is cleared on ChromeBOX.
     */
    public  static boolean isRunningOnAcon   = false ;
    public  static boolean isRunningOnACG    = false ;
    public  static boolean isRunningOnOPSG   = false ;
    public  static boolean isRunningOnChromeBOX = false ;

    public  static  final   String  appPrefix = "ActivConnect " ;
    public  static  String  ourPackageName;
    public static final String updateAppPackageName = "com.zidoo.ota.update" ;
    public static final String settingsAppPackageName = "com.android.settings" ;

    //-----------------------------------------------------------------------//
    static public void setContext( Context aContext ) {
        mCtx = aContext   ;
    }

    //-----------------------------------------------------------------------//
    static public String getPanelConfigSerialNumber( ) {
        return mPanelConfigSerialNumber ;
    }

    //-----------------------------------------------------------------------//
    static public void setPanelConfigSerialNumber( String theSerial ) {
        mPanelConfigSerialNumber = theSerial ;
    }

    //-----------------------------------------------------------------------//
    public static void checkSerialNumberCloud( Handler theHandler ) {
        // PanelPairing is created once, with the context and Handler of the first call; later
        // calls reuse it and ignore their theHandler argument.
        if( mPanelPairing == null ) {
            mPanelPairing = new PanelPairing(mCtx,theHandler) ;
        }
        mPanelPairing.checkSerialNumberCloud();

    }

    /**
     *
     * @return - milliseconds since system boot
     */
    public static long getTimeMillis() {
        // elapsedRealtime includes deep sleep and ignores wall-clock changes, so the difference
        // between two readings is a true interval.
        return SystemClock.elapsedRealtime() ;
    }

    public static boolean isSettingsApp( String  packageName ) {
        boolean ret = false;
        if( packageName.equalsIgnoreCase( settingsAppPackageName ) ) {
            ret = true;
        }
        return ret ;
    }

    //-----------------------------------------------------------------------//
    public static boolean isUpdateApp( String  packageName ) {
        boolean ret = false;
        if( packageName.equalsIgnoreCase( updateAppPackageName ) ) {
            ret = true;
        }
        return ret ;
    }

    //-----------------------------------------------------------------------//
    public static int getAppDeviceAndTypeID( ) {

        int ret = RTMessageConstants.RTAppDeviceAndTypeUnknown ;
        if( RTUtils.isRunningOnAcon ) {
            if( RTUtils.isRunningOnACG ) {
                ret = RTMessageConstants.RTAppDeviceAndTypeACGAndroid ;
            }
            if( RTUtils.isRunningOnOPSG ) {
                ret = RTMessageConstants.RTAppDeviceAndTypeACONOPSGAndroid ;
            }
        }
        if( RTUtils.isRunningOnChromeBOX ) {
            ret = RTMessageConstants.RTAppDeviceAndTypeCHROMEBOXAndroid ;
        }
        return ret ;
    }

    //-----------------------------------------------------------------------//
    public static boolean determineDevice(  ) {
        boolean retVal = false ;

        // TODO - this seems to be on the wrong class
        ourPackageName = "com.weltaren.unifiedclientservice.chromebox" ;

        if( isChromeBOX() ) {
            isRunningOnChromeBOX = true ;
            isRunningOnAcon = false ;
            isRunningOnOPSG = false ;
            isRunningOnACG = false ;
            retVal = true ;
        }
        else {
            isRunningOnChromeBOX = false ;
            if ( isACG() ) {
                isRunningOnACG = true ;
                isRunningOnOPSG = false ;
                isRunningOnAcon = true ;
                retVal = true ;
            }
            else if ( isOPSG() ) {
                isRunningOnOPSG = true ;
                isRunningOnACG = false ;
                isRunningOnAcon = true ;
                retVal = true ;
            }
        }
        return retVal ;
    }

    //-----------------------------------------------------------------------//
    private static String getSystemProperties(String key,String defaultValue){
        String value = null;
        Process process = null;
        BufferedReader reader = null;
        try {
            process =  Runtime.getRuntime().exec("getprop " + key);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            value = reader.readLine();
        } catch (Exception e) {
            e.printStackTrace();
            value =  defaultValue;
        } finally {
            // destroy also closes the process's streams, and with them the reader.
            if (process != null) {
                process.destroy();
            }
        }
        return value;
    }

    //-----------------------------------------------------------------------//
    private static boolean isACG(){
        String model= RTUtils.getSystemProperties("ro.product.model", "unknown");
        return (model.equals("ACON1-G"));
    }

    //-----------------------------------------------------------------------//
    private static boolean isOPSG(){
        String model= RTUtils.getSystemProperties("ro.product.model", "unknown");
        return (model.equals("ACON-OPS"));
    }

    //-----------------------------------------------------------------------//
    public static String getAppVersionString() {
        switch( RTUtils.versionStrategy ) {
            case 0:
                return "";
            case 1: {
                String result = "1.6" ;
                return "( V " + result + " )";
            }
            default :
                return "";
        }
    }

    //-----------------------------------------------------------------------//
    public static boolean excludeApp( String  theValue ) {
        boolean  ret = false ;
        for( int i = 0 ; i < mExcludeAppsList.length ; ++i ) {
            if( theValue.equalsIgnoreCase( mExcludeAppsList[i] ) ) {
                ret = true ;
                break ;
            }
        }
        return ret ;
    }


    //-----------------------------------------------------------------------//
    public static void launchUsageSettings(Context context) {
        Intent intent = null ;
        try {
            intent = new Intent();
            intent.setAction(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            context.startActivity( intent );
        } catch( Exception e ) {
            // TODO report this to the user - without usage access the service cannot track apps
        }
    }

    //-----------------------------------------------------------------------//
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean usageAccessGranted( Context context ) {
        boolean granted = false;
        if( isRunningOnAcon ) {
            return true ;
        }

        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), context.getPackageName());
            granted = (mode == AppOpsManager.MODE_ALLOWED);
        }
        catch (Exception e) {
        }
        return granted;
    }

    //-----------------------------------------------------------------------//
    // TODO check validity of IP address format & ALSO probe the address!
    public static boolean isValidIPAddress( String ip ) {
        boolean  ret = false ;
        try { ret = Patterns.IP_ADDRESS.matcher( ip ).matches() ; } catch (Exception e) { e.printStackTrace(); }
        return ret ;
    }

    // Check if we are running on a CHROME BOX
    public static boolean isChromeBOX() {
        // Weak(ish) product type detection here ...
        return Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+") &&
                Build.BOARD != null && Build.BOARD.equalsIgnoreCase("wukong");
    }

    // SHA-512 hex checksum of the given payload ( empty string on failure )
    public static String generateCheckSum( String  payload ) {
        String  retVal = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            byte[] hashedBytes = md.digest( payload.getBytes() ) ;

            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < hashedBytes.length; i++)
            {
                String hex = Integer.toString((hashedBytes[i] & 0xff) + 0x100, 16).substring(1);
                stringBuilder.append(hex);
            }
            retVal = stringBuilder.toString();
       }
       catch( Exception e ) {
            e.printStackTrace();
       }
       return retVal ;
    }

}

/*
 * Stores the paired panel's serial number and the server URL. The URL lives only in a private
 * SharedPreferences file. The serial number lives in a separate one, and when
 * RTUtils.isRunningOnAcon is set it is also mirrored to a shared file on external storage, whose
 * copy wins when present. setContext must run first, since every read and write goes through the
 * static context. A missing value is stored and returned as the literal string "null".
 */
package com.weltaren.unifiedclientservice;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class RTStoredPreferences {

    private final static String mPrefFile           = "com.weltaren.RTPrefs";
    private final static String mPanelPairingFile   = "com.weltaren.panelPairing";
    private final static String mPanelSerialKey     = "SERIAL_KEY";
    private final static String mPanelIPKey         = "IP_KEY";
    private final static String mURLKey             = "URL_KEY";

    // Save/load from GLOBAL ACTIVCONNECT location
    private final static String mGlobalPath         = "/storage/emulated/0/Android/obb";
    private final static String mGlobalFolder       = "promethean_unifiedclient_prefs";
    private final static String mGlobalFileNamePref = "prefs.dat";

    /**
     * Null until setContext runs; every method dereferences it.
     */
    private static Context mCtx = null ;

    //-----------------------------------------------------------------------//
    static public void setContext( Context aContext ) {
        mCtx = aContext;
    }

    //-----------------------------------------------------------------------//
    public static String initPrefs() {

        String serialNumber = "" ;

        SharedPreferences pref = mCtx.getSharedPreferences(mPanelPairingFile, Context.MODE_PRIVATE);
        serialNumber      = pref.getString( mPanelSerialKey, "");

        boolean   shouldSave = false ;

        if( serialNumber.length() == 0 ) {
            serialNumber = "null" ;
            shouldSave = true ;
        }

        if( RTUtils.isRunningOnAcon ) {
            if( !doesGlobalPrefFileExist() ) {
                // we write our initial value to the global preference  ( as that could have come from elsewhere )
                writeGlobalSerialNumber( serialNumber ) ;
            }
            else {
                shouldSave = true ;
                serialNumber   = readGlobalSerialNumber( ) ;
            }
        }

        if( shouldSave ) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString( mPanelSerialKey, serialNumber );

            // commit writes synchronously, so the value is on disk before the method returns.
            editor.commit();
        }

        return serialNumber ;
    }

    //-----------------------------------------------------------------------//
    public static String getCachedPanelSerialNumber() {
        SharedPreferences pref = mCtx.getSharedPreferences(mPanelPairingFile, Context.MODE_PRIVATE);

        // This could fail if the serial number wasn't cached previously ( usually on FIRST run )
        String serialNumber      = pref.getString( mPanelSerialKey, "");

        if( serialNumber.length() == 0 ) {
            serialNumber = initPrefs() ;
        }

        return serialNumber ;
    }

    //-----------------------------------------------------------------------//
    public static void setCachedPanelSerialNumber( String serialNumber ) {

        // On Acon devices the shared copy is updated too, because initPrefs prefers that file and
        // would otherwise return the old serial.
        if( RTUtils.isRunningOnAcon ) {
            writeGlobalSerialNumber( serialNumber ) ;
        }

        SharedPreferences pref = mCtx.getSharedPreferences(mPanelPairingFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString( mPanelSerialKey, serialNumber );

        editor.commit();
    }

    //-----------------------------------------------------------------------//
    static public String getServerURL( ) {
        SharedPreferences pref = mCtx.getSharedPreferences(mPrefFile, Context.MODE_PRIVATE);

        String panelURL = pref.getString(mURLKey, "");

        if( panelURL.length() == 0 ) {
            panelURL = "null" ;
            SharedPreferences.Editor editor = pref.edit();
            editor.putString( mURLKey, "null");
            editor.commit();
        }
        return panelURL ;
    }

    //-----------------------------------------------------------------------//
    public static void writeServerURL( String url ) {
        SharedPreferences pref = mCtx.getSharedPreferences(mPrefFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString( mURLKey, url);
        editor.commit();
    }

    // ACG / OPS / etc GLOBALs ------------------------------------------------------
    //-----------------------------------------------------------------------//
    public static boolean doesGlobalPrefFileExist() {
        boolean  exists = false ;
        String  sdCardPath = retBaseFolder();
        String prefFile = sdCardPath + "/" + mGlobalFileNamePref ;
        File pref_file = new File( prefFile );
        exists = pref_file.exists() ;
        return exists ;
    }

    //-----------------------------------------------------------------------//
    private static String retBaseFolder() {
        String baseFile = mGlobalPath + "/" + mGlobalFolder ;

        File dir = new File( baseFile );
        boolean isDirectory = false;
        if( dir.exists() ) {
            isDirectory = true;
        } else {
            isDirectory  = dir.mkdirs();
        }

        if( isDirectory ) {
            return baseFile;
        } else {
            return null ; // folder could not be created
        }
    }

    //-----------------------------------------------------------------------//
    public static boolean writeGlobalSerialNumber( String serialNumber ) {
        boolean ret = false;
        String  sdCardPath = retBaseFolder();
        String prefFile = sdCardPath + "/" + mGlobalFileNamePref ;

        File prefs_file = new File( prefFile );

        try ( FileOutputStream fos = new FileOutputStream( prefs_file ) ) {
            fos.write( serialNumber.getBytes() );
            fos.flush();
            ret = true ;
        }
        catch (Exception ex) {
            ret = false ;
            ex.printStackTrace();
        }
        return ret ;
    }

    //-----------------------------------------------------------------------//
    // this should only be called if we know that the file exists
    public static String readGlobalSerialNumber( ) {
        String ret = "null" ;
        String  sdCardPath = retBaseFolder();
        String prefFile = sdCardPath + "/" + mGlobalFileNamePref ;

        File prefs_file = new File( prefFile );
        byte[] data =new byte[(int)prefs_file.length()];

        try (FileInputStream fis = new FileInputStream(prefs_file)) {
            fis.read(data);
        }
        catch (Exception e){
            return ret ;
        }
        ret = new String(data) ;
        return ret ;
    }


}

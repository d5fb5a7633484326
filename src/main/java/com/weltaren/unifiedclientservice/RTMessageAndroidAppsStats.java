/*
 * Holds an app count and a text field, both with setters and getters, so the same class is filled
 * for sending and read on receipt. The count starts at -1 and the text at "" until they are set.
 */
package com.weltaren.unifiedclientservice;

/**
 * App stats, and the handshake, where the checksum field carries the panel serial number.
 */
public class RTMessageAndroidAppsStats extends RTAbstractMessage
{
    private static  String  mClassName = "RTMessageAndroidAppsStats";
    /**
     * -1 until setTotalApps is called, which no real app count can be.
     */
    private         int     mTotalApps = -1;
    /**
     * Set and read through the checksum accessors whatever it carries, including the serial number
     * in the handshake.
     */
    private         String  mAppListCheckSum = "";

    //-----------------------------------------------------------------------//
    public RTMessageAndroidAppsStats(RTMessageTypes.enums type)
    {
        super(type, mClassName);
    }

    //-----------------------------------------------------------------------//
    public void setAppListCheckSum( String  checkSum ) {
        mAppListCheckSum = checkSum ;
    }

    //-----------------------------------------------------------------------//
    public String  getAppListCheckSum( ) {
        return mAppListCheckSum ;
    }

    //-----------------------------------------------------------------------//
    public void setTotalApps( int  totalApps ) {
        mTotalApps = totalApps ;
    }

    //-----------------------------------------------------------------------//
    public int  getTotalApps( ) {
        return mTotalApps ;
    }

    public static String  getClassName( )
    {
        return mClassName;
    }
}

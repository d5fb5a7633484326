/*
 * A handshake message that carries a version string and a serial number, both null until their
 * setters run. Like the other message types, it registers its fixed class name with the base class
 * and serializes itself with the base class's mGson.
 */
package com.weltaren.unifiedclientservice;

public class RTMessageHandshake extends RTAbstractMessage
{
    private static  String  mClassName = "RTMessageHandshake";
    private         String  mVersionInfo;
    private         String  mSerialNumber;

    public RTMessageHandshake(RTMessageTypes.enums type)
    {
        super(type, mClassName);
    }

    public void setSerialNumber( String  serialNumber ) {
        mSerialNumber = serialNumber ;
    }

    public String  getSerialNumber( ) {
        return mSerialNumber ;
    }

    public void setVersionInfo( String  versionInfo ) {
        mVersionInfo = versionInfo ;
    }

    public String  getVersionInfo( ) {
        return mVersionInfo ;
    }

    public static String  getClassName( )
    {
        return mClassName;
    }

    @Override
    protected String toJson()
    {
        return mGson.toJson(this);
    }
}

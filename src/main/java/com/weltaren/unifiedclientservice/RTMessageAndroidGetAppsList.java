/*
 * A message that carries a client app-list checksum. Its constructor passes a fixed class-name
 * string to the base class, and toJson serializes the whole object with the base class's mGson.
 * RTMessageObjectFactory picks this class when the JSON's mConcreteClassName equals
 * getClassName().
 */
package com.weltaren.unifiedclientservice;

public class RTMessageAndroidGetAppsList extends RTAbstractMessage
{
    private static  String  mClassName = "RTMessageAndroidGetAppsList";
    private         int     mTotalApps = -1;
    /**
     * Starts as an empty string rather than null, so a message whose checksum was never set still
     * has a value for this field.
     */
    private         String  mClientAppListCheckSum = "";

    //-----------------------------------------------------------------------//
    public RTMessageAndroidGetAppsList(RTMessageTypes.enums type)
    {
        super(type, mClassName);
    }

    //-----------------------------------------------------------------------//
    public void setClientAppListCheckSum( String  checkSum ) {
        mClientAppListCheckSum = checkSum ;
    }

    //-----------------------------------------------------------------------//
    public String  getClientAppListCheckSum( ){
        return mClientAppListCheckSum ;
    }

    public static String  getClassName( )
    {
        return mClassName;
    }
    //-----------------------------------------------------------------------//
    @Override
    protected String toJson()
    {
        return mGson.toJson(this);
    }
}

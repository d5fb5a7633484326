/*
 * A message that adds no setters of its own. It hands its fixed class name to the base class and
 * serializes itself through the base class's mGson. RTMessageObjectFactory rebuilds it when the
 * JSON's mConcreteClassName equals getClassName().
 */
package com.weltaren.unifiedclientservice;

public class RTMessageAndroidGetAppsRunning extends RTAbstractMessage
{
    private static  String  mClassName = "RTMessageAndroidGetAppsRunning";
    private         int     mTotalApps = -1;
    private         String  mClientAppListCheckSum = "";

    //-----------------------------------------------------------------------//
    public RTMessageAndroidGetAppsRunning(RTMessageTypes.enums type)
    {
        super(type, mClassName);
    }
//-----------------------------------------------------------------------//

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

/*
 * Message with no fields of its own: only the type and class name held by the superclass go into
 * the JSON.
 */
package com.weltaren.unifiedclientservice;

/**
 * Tells the panel that the installed apps changed.
 */
public class RTMessageAndroidAppsRefresh extends RTAbstractMessage
{
    private static  String  mClassName = "RTMessageAndroidAppsRefresh";

    //-----------------------------------------------------------------------//
    public RTMessageAndroidAppsRefresh(RTMessageTypes.enums type)
    {
        super(type, mClassName);
    }

    public static String  getClassName( )
    {
        return mClassName;
    }
}

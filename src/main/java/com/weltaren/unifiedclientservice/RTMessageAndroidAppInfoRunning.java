/*
 * Same fields as a launcher app entry, but it travels under its own class name so the receiver can
 * tell running apps from installed ones. It adds no fields.
 */
package com.weltaren.unifiedclientservice;

/**
 * One running (recently used) app, with the fields of RTMessageAndroidAppInfo.
 */
public class RTMessageAndroidAppInfoRunning extends RTMessageAndroidAppInfo
{
    private static  String  mClassName = "RTMessageAndroidAppInfoRunning";

    //-----------------------------------------------------------------------//
    public RTMessageAndroidAppInfoRunning(RTMessageTypes.enums type)
    {
        super(type, mClassName);
    }

    public static String  getClassName( )
    {
        return mClassName;
    }
}

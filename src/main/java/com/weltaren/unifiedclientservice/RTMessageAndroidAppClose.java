/*
 * Message from the panel naming the app to close. The class has no setter for the package name, so
 * the value comes with the decoded message.
 */
package com.weltaren.unifiedclientservice;

/**
 * Sent by the panel: close the app of mTargetPackageName.
 */
public class RTMessageAndroidAppClose extends RTAbstractMessage
{
    /**
     * Static, so Gson leaves it out of the JSON; the name reaches the wire through the superclass
     * field.
     */
    private static  String  mClassName = "RTMessageAndroidAppClose";
    private         String  mTargetPackageName = "";

    //-----------------------------------------------------------------------//
    public RTMessageAndroidAppClose(RTMessageTypes.enums type)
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

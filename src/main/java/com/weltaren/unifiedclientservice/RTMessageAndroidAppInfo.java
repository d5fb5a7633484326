/*
 * One app's description for the panel. Callers fill it through the setters and
 * encodeBitMapToBase64, then Gson writes the fields. The protected constructor lets a subclass
 * reuse these fields under its own concrete class name, so the receiver can tell the two kinds
 * apart.
 */
package com.weltaren.unifiedclientservice;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * One launcher app: label, package, device type and its icon as base64 PNG text.
 */
public class RTMessageAndroidAppInfo extends RTAbstractMessage
{
    private static  String  mClassName = "RTMessageAndroidAppInfo";
    /**
     * Stays unknown until setAppDeviceAndTypeID is called.
     */
    private         int     mAppDeviceAndTypeID = RTMessageConstants.RTAppDeviceAndTypeUnknown;
    private         String  mLabel = "";
    private         String  mPackageName = "";
    private         String  mBase64Icon = "";

    //-----------------------------------------------------------------------//
    public RTMessageAndroidAppInfo(RTMessageTypes.enums type)
    {
        super(type, mClassName);
    }

    //-----------------------------------------------------------------------//
    protected RTMessageAndroidAppInfo(RTMessageTypes.enums type, String concreteClassName)
    {
        // Passing the subclass's name keeps mConcreteClassName matching the real class of the
        // instance.
        super(type, concreteClassName);
    }

    //-----------------------------------------------------------------------//
    public void setAppDeviceAndTypeID( int  appDeviceAndTypeID ) {
        mAppDeviceAndTypeID = appDeviceAndTypeID ;
    }

    //-----------------------------------------------------------------------//
    public void setLabel( String  label ) {
        mLabel = label ;
    }

    //-----------------------------------------------------------------------//
    public void setPackageName( String  packageName ) {
        mPackageName = packageName ;
    }

    //-----------------------------------------------------------------------//
    public void encodeBitMapToBase64( Bitmap  image ) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 is ignored. The bytes are the whole image at
        // its current size, for example 48×48.
        image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        // NO_WRAP leaves out the line breaks that Base64.DEFAULT inserts every 76 characters, so
        // the icon is one unbroken string.
        mBase64Icon = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    public static String  getClassName( )
    {
        return mClassName;
    }
}

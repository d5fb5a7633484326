/*
 * A message with no payload fields beyond the base class. getClassName exposes its fixed
 * class-name string so RTMessageObjectFactory can map incoming JSON back to this type.
 */
package com.weltaren.unifiedclientservice;

public class RTMessageCommand extends RTAbstractMessage
{
    private static  String  mClassName = "RTMessageCommand";
    //-----------------------------------------------------------------------//
    public RTMessageCommand(RTMessageTypes.enums type)
    {
        super(type, mClassName);
    }
    //-----------------------------------------------------------------------//
    public static String  getClassName( ){
        return mClassName;
    }

    //-----------------------------------------------------------------------//
    @Override
    protected String toJson()
    {
        return mGson.toJson(this);
    }
}

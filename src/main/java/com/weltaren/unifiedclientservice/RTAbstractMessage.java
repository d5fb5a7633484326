package com.weltaren.unifiedclientservice;

import com.google.gson.Gson;

/**
 * Base of every message on the panel socket. Gson writes the instance fields, so the concrete
 * class name travels as mConcreteClassName, which RTMessageObjectFactory reads back.
 */
public abstract class RTAbstractMessage
{
    /**
     * Static, so Gson leaves it out of the JSON.
     */
    protected static final Gson mGson = new Gson();

    private RTMessageTypes.enums mMessageType;
    private String mConcreteClassName;

    //-----------------------------------------------------------------------//
    public RTAbstractMessage(RTMessageTypes.enums type, String concreteClassName)
    {
        mMessageType = type;
        mConcreteClassName = concreteClassName;
    }

    //-----------------------------------------------------------------------//
    public String getConcreteClassName( ) {
        return mConcreteClassName ;
    }

    //-----------------------------------------------------------------------//
    public RTMessageTypes.enums getMessageTypeEnum( ) {
        return mMessageType ;
    }

    //-----------------------------------------------------------------------//
    protected String toJson()
    {
        return mGson.toJson(this);
    }
}

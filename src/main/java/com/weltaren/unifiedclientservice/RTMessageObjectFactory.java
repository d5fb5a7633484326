/*
 * Turns a JSON message string back into a typed message object. It parses the text, reads the
 * mConcreteClassName field and compares it with each message class's getClassName() in turn. Gson
 * then binds the whole element to the class that matches. Callers get the base type and must
 * handle null, which comes back when the JSON is not an object or the name matches no branch.
 */
package com.weltaren.unifiedclientservice;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class RTMessageObjectFactory
{
    /**
     * A single Gson instance, created when the class loads, serves every call.
     */
    private static Gson mGson = new Gson();

    public static RTAbstractMessage createObjectFromJson( String jsonMessage)
    {
        RTAbstractMessage retObject = null;

        JsonParser parser = new JsonParser();

        JsonElement element = parser.parse(jsonMessage);

        if(element.isJsonObject())
        {
            JsonObject jsonObject = element.getAsJsonObject();

            // This field is the dispatch key. It must equal a class's getClassName() exactly,
            // because equals is case-sensitive. For example, "RTMessageCommand" selects the
            // RTMessageCommand branch, while "rtmessagecommand" matches nothing and the method
            // returns null.
            JsonElement className = jsonObject.get("mConcreteClassName");

            String classNameString = className.getAsString();

            if ( classNameString.equals( RTMessageAndroidAppInfo.getClassName() ) ){
                retObject = mGson.fromJson(element, RTMessageAndroidAppInfo.class );
            }
            else if ( classNameString.equals( RTMessageCommand.getClassName() ) ){
                retObject = mGson.fromJson(element, RTMessageCommand.class );
            }
            else if ( classNameString.equals( RTMessageAndroidAppLaunch.getClassName() ) ){
                retObject = mGson.fromJson(element, RTMessageAndroidAppLaunch.class );
            }
            else if ( classNameString.equals( RTMessageAndroidAppsStats.getClassName() ) ){
                retObject = mGson.fromJson(element, RTMessageAndroidAppsStats.class );
            }
            else if ( classNameString.equals( RTMessageAndroidGetAppsList.getClassName() ) ){
                retObject = mGson.fromJson(element, RTMessageAndroidGetAppsList.class );
            }
            else if ( classNameString.equals( RTMessageAndroidAppsRefresh.getClassName() ) ){
                retObject = mGson.fromJson(element, RTMessageAndroidAppsRefresh.class );
            }
            else if ( classNameString.equals( RTMessageAndroidGetAppsRunning.getClassName() ) ){
                retObject = mGson.fromJson(element, RTMessageAndroidGetAppsRunning.class );
            }
            else if ( classNameString.equals( RTMessageAndroidAppClose.getClassName() ) ){
                retObject = mGson.fromJson(element, RTMessageAndroidAppClose.class );
            }
            else if ( classNameString.equals( RTMessageAndroidAppInfoRunning.getClassName() ) ){
                retObject = mGson.fromJson(element, RTMessageAndroidAppInfoRunning.class );
            }
        }
        return retObject;
    }
}

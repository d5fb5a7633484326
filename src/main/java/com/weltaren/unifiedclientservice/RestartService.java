package com.weltaren.unifiedclientservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.util.Log;

/**
 * startForegroundService requires UnifiedMessageService to call startForeground soon after
 * starting on Android 8 and later, as the platform demands.
 */
public class RestartService extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Restart the service when packages change so the usage events keep working
        // as other apps are added to and removed from the device
        ContextCompat.startForegroundService( context ,  new Intent(context, UnifiedMessageService.class ));
        Log.d( "restart service", "package changed" );
    }
}

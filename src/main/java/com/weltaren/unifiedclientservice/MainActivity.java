/*
 * Acts as a launcher that starts UnifiedMessageService in the foreground and closes itself once a
 * SERVICE_STARTED broadcast arrives. onCreate registers the receiver before it requests the
 * service start, so the broadcast cannot arrive unobserved, and onDestroy unregisters it.
 */
package com.weltaren.unifiedclientservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity{


    final private BroadcastReceiver mServiceReceiverStarted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.weltaren.RTStatusChannel.SERVICE_STARTED".equals(action)) {
                finish();   // this lets us know that the service started up
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.weltaren.RTStatusChannel.SERVICE_STARTED");
        registerReceiver(mServiceReceiverStarted, intentFilter);

        //start Unified Message Service
        Intent UMSIntent = new Intent(this, UnifiedMessageService.class);
        // ContextCompat uses startForegroundService on API 26 and later and startService before
        // that.
        ContextCompat.startForegroundService(this, UMSIntent );

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mServiceReceiverStarted != null){
            unregisterReceiver(mServiceReceiverStarted);
        }
    }


}

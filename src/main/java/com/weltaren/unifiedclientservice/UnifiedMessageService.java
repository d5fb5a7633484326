/*
 * Runs a sticky Android background service that checks at creation whether this device may host
 * the client and shows a matching foreground notification. Only in the permitted case does it then
 * register its broadcast receivers, load stored preferences and build the RTClient. Teardown goes
 * through cleanUp, which is reached both from onDestroy and from a system shutdown broadcast.
 */
package com.weltaren.unifiedclientservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;

public class UnifiedMessageService extends Service
{
	private RTClient mRTClient = null;
	private BroadcastReceiver mShutDownReceiver = null;
	private BroadcastReceiver mPermissionsReceiver = null;

	// shows the foreground notification when this service is created
	private void showStartupNotification()
	{
		// All startup notifications share NOTIFICATION_ID_PERM, so each call replaces the one shown before.
		startForeground(RTServiceConstants.NOTIFICATION_ID_PERM, RTAndroidNotifications.showStartupNotification(this));
		if( !RTUtils.usageAccessGranted(this) )
		{
			RTAndroidNotifications.showNotificationAlert(this, false);
		}
	}

	private void showStartupNotificationErrorNotPermitted()
	{
		startForeground(RTServiceConstants.NOTIFICATION_ID_PERM, RTAndroidNotifications.showStartupNotificationErrorNotPermitted(this));
	}

	private void showStartupNotificationErrorConflict()
	{
		startForeground(RTServiceConstants.NOTIFICATION_ID_PERM, RTAndroidNotifications.showStartupNotificationErrorConflict(this));
	}

	private void init()
	{
		// RTUtils and RTStoredPreferences each receive this service as context before the client
		// is built, so RTClient is created last.
		RTUtils.setContext(this);

		mShutDownReceiver = new ShutDownReceiver();
		mPermissionsReceiver = new PermissionsReceiver();

		IntentFilter filter = new IntentFilter();
		filter.addAction("PERM_ACTION_USAGE_PERM");
		registerReceiver(mPermissionsReceiver, filter);

		IntentFilter shutDownFilter = new IntentFilter("android.intent.action.ACTION_SHUTDOWN");
		registerReceiver(mShutDownReceiver, shutDownFilter);

		RTStoredPreferences.setContext(this);
		RTStoredPreferences.initPrefs();

		mRTClient = new RTClient(this);
	}

	public static boolean externalMemoryAvailable()
	{
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Intent serviceStarted = new Intent("com.weltaren.RTStatusChannel.SERVICE_STARTED");
		sendBroadcast(serviceStarted);

		// START_STICKY asks the system to recreate the service after it is killed, and each new
		// start request sends the broadcast again.
		return START_STICKY;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		RTAndroidNotifications.init(this);

		boolean operatingDevice = RTUtils.determineDevice();
		boolean conflict = false;

		// A conflict takes priority: when it holds, neither the normal nor the not-permitted
		// notification is shown.
		if( RTUtils.isRunningOnAcon &&
		    RTUtils.ourPackageName.equalsIgnoreCase("com.weltaren.unifiedclientservice.chromebox") )
		{
			conflict = true;
			showStartupNotificationErrorConflict();
		}

		if( !conflict )
		{
			if( operatingDevice )
			{
				showStartupNotification();
			}
			else
			{
				showStartupNotificationErrorNotPermitted();
			}
		}

		// This broadcast goes out in every case, including a conflict or a device that is not
		// permitted.
		Intent serviceCreated = new Intent("com.weltaren.RTStatusChannel.SERVICE_STARTED");
		sendBroadcast(serviceCreated);

		// In every other case init is skipped, so mRTClient and both receivers stay null, which is
		// why cleanUp and onDestroy check them before use.
		if( operatingDevice && !conflict )
		{
			init();
		}
	}

	public void cleanUp()
	{
		if( mRTClient != null )
		{
			mRTClient.shutdown();
		}
	}

	@Override
	public void onDestroy()
	{
		cleanUp();

		if( mShutDownReceiver != null )
		{
			unregisterReceiver(mShutDownReceiver);
		}

		if( mPermissionsReceiver != null )
		{
			unregisterReceiver(mPermissionsReceiver);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	private class ShutDownReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if( Intent.ACTION_SHUTDOWN.equals(intent.getAction()) )
			{
				cleanUp();
			}
		}
	}

	private class PermissionsReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// On this action, the alert is shown again with true and the usage access settings
			// screen is opened.
			if( "PERM_ACTION_USAGE_PERM".equals(intent.getAction()) )
			{
				RTAndroidNotifications.showNotificationAlert(context, true);
				RTUtils.launchUsageSettings(context);
			}
		}
	}
}

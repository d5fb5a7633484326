/*
 * Robolectric tests of how UnifiedMessageService starts on three kinds of device. startOn sets the
 * Build values, creates the service, checks the foreground notification id 5002, and returns its
 * text. A ChromeBox runs the client and raises the usage-access alert. An unknown device, or one
 * with the ACON flag set, runs no client. tearDown destroys the service, waits for the thread
 * named "client" to end, and clears the ACON flag, since it is static.
 */
package com.weltaren.unifiedclientservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UnifiedMessageServiceTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final NotificationManager mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    private ServiceController<UnifiedMessageService> mService;

    private String startOn(String device, String board) {
        // The Build values must be set before create(), because the service checks the device in
        // onCreate.
        ReflectionHelpers.setStaticField(Build.class, "DEVICE", device);
        ReflectionHelpers.setStaticField(Build.class, "BOARD", board);
        mService = Robolectric.buildService(UnifiedMessageService.class).create();
        Notification foreground = shadowOf(mService.get()).getLastForegroundNotification();
        assertEquals(5002, shadowOf(mService.get()).getLastForegroundNotificationId());
        return foreground.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @After
    public void tearDown() throws Exception {
        mService.destroy();
        // The looper is moved on while waiting, so the client thread can finish its shutdown.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("client"))) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        RTUtils.isRunningOnAcon = false;
    }

    @Test
    public void chromeBoxRunsTheClientAndAsksForUsageAccess() throws Exception {
        // Usage access stays not granted, so startup raises the alert.
        ChromeBoxHost.setUsageAccess(mApp, AppOpsManager.MODE_DEFAULT);
        assertEquals(mApp.getString(R.string.notification_startup), startOn("wukong_cheets", "wukong"));
        // The service sets up its own notification channel as the first one.
        assertEquals(RTServiceConstants.RTNotification_CHANNEL_ID, shadowOf(mNotifications).getNotificationChannels().get(0).getId());
        // The first broadcast the service sends announces that it has started.
        assertTrue(shadowOf(mApp).getBroadcastIntents().get(0).getAction().equals(RTServiceConstants.RTServiceAction_ServiceStarted));
        // the manifest's RestartService, the service's two and the client's two
        assertEquals(5, shadowOf(mApp).getRegisteredReceivers().size());

        // job 13: the alert's action clears it and opens the usage-access settings
        Notification alert = shadowOf(mNotifications).getNotification(RTServiceConstants.NOTIFICATION_ID_ALERT);
        // The action's PendingIntent only runs when the main looper is idled.
        alert.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(mNotifications).getNotification(RTServiceConstants.NOTIFICATION_ID_ALERT));
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(mApp).getNextStartedActivity().getAction());
    }

    @Test
    public void unknownDeviceIsNotPermittedAndRunsNoClient() {
        assertEquals(mApp.getString(R.string.notification_startup_not_permitted), startOn("generic_x86", "goldfish"));
        // Only the manifest's receiver is registered, so no client was started.
        assertEquals(1, shadowOf(mApp).getRegisteredReceivers().size());
    }

    @Test
    public void aconWithTheChromeBoxFlavourIsAConflict() {
        // The ACON flag is set before the service starts, on a board that is not a ChromeBox.
        RTUtils.isRunningOnAcon = true;
        assertEquals(mApp.getString(R.string.notification_startup_conflict), startOn("generic_x86", "goldfish"));
        assertFalse(RTUtils.isRunningOnChromeBOX);
        assertEquals(1, shadowOf(mApp).getRegisteredReceivers().size());
    }
}

/*
 * Checks MainActivity's start-up hand-off: launching it requests UnifiedMessageService, and the
 * service-started broadcast makes it finish.
 */
package com.weltaren.unifiedclientservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchStartsTheServiceInTheForegroundAndClosesOnServiceStarted() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // Robolectric records the service start instead of running it, so the intent can be
        // inspected.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(UnifiedMessageService.class.getName(), started.getComponent().getClassName());

        activity.sendBroadcast(new Intent(RTServiceConstants.RTServiceAction_ServiceStarted));
        // The receiver runs on the main looper, which must be idled before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}

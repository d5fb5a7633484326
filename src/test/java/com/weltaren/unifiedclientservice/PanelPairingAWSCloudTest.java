/*
 * Robolectric tests of PanelPairingAWSCloud: its auto-retry state machine and its cloud read. The
 * first test moves ShadowSystemClock to pin down when a retry is triggered and when the longest
 * duration is reached. The second test runs a real lookup with nothing listening for it. It checks
 * that the read still ends in the record-OK state with the text "null" as the address, and that a
 * read stopped at once reports not-in-operation.
 */
package com.weltaren.unifiedclientservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PanelPairingAWSCloudTest {

    private final Context mApp = RuntimeEnvironment.getApplication();

    @Test
    public void autoRetryTriggersEveryIntervalUntilTheLongestDuration() {
        PanelPairingAWSCloud cloud = new PanelPairingAWSCloud(mApp);
        assertFalse(cloud.isAutoRetryActive());
        assertEquals(PanelPairingAWSCloud.AUTO_RETRY_STATE.CLOUD_LOOKUP_IDLE, cloud.checkAutoRetryState());

        cloud.startCloudAutoRetryInit();
        assertEquals(PanelPairingAWSCloud.AUTO_RETRY_STATE.CLOUD_LOOKUP_TRIGGERED_START, cloud.checkAutoRetryState());
        cloud.setCloudAutoRetryReadInProgress();
        assertEquals(PanelPairingAWSCloud.AUTO_RETRY_STATE.CLOUD_LOOKUP_IN_PROGRESS, cloud.checkAutoRetryState());
        cloud.setCloudAutoRetryCountDown();
        // The clock is 19999 ms past the countdown, one millisecond short of the interval, so the
        // check must still report idle.
        ShadowSystemClock.advanceBy(Duration.ofMillis(19999));
        assertEquals(PanelPairingAWSCloud.AUTO_RETRY_STATE.CLOUD_LOOKUP_IDLE, cloud.checkAutoRetryState());
        // This brings the clock to exactly 20000 ms, the first point at which a new lookup start
        // is reported.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertEquals(PanelPairingAWSCloud.AUTO_RETRY_STATE.CLOUD_LOOKUP_TRIGGERED_START, cloud.checkAutoRetryState());

        // The total is now 300000 ms since the retry began, because the clock was not moved before
        // the start, and that span must report the longest duration reached.
        ShadowSystemClock.advanceBy(Duration.ofMillis(280000));
        assertEquals(PanelPairingAWSCloud.AUTO_RETRY_STATE.MAX_CLOUD_LOOKUP_DURATION_REACHED, cloud.checkAutoRetryState());
        cloud.stopCloudAutoRetry();
        assertFalse(cloud.isAutoRetryActive());
        assertEquals(PanelPairingAWSCloud.AUTO_RETRY_STATE.CLOUD_LOOKUP_IDLE, cloud.checkAutoRetryState());
    }

    @Test
    public void failedLookupGivesNullAndAStoppedReadReportsNothing() throws Exception {
        // The context must be set before the serial is stored, because stored preferences need it.
        RTStoredPreferences.setContext(mApp);
        RTStoredPreferences.setCachedPanelSerialNumber("PNL123");
        PanelPairingAWSCloud cloud = new PanelPairingAWSCloud(mApp);

        // no pairing table is listening
        cloud.startCloudRead();
        assertTrue(cloud.getCloudReadState() != PanelPairingAWSCloud.PANEL_PAIRING_STATE.READ_CLOUD_NOT_IN_OPERATION);
        // Polls for about 5 s of real time at most, since the read finishes on its own schedule
        // and not on the test's clock.
        for (int i = 0; i < 500 && cloud.getCloudReadState() == PanelPairingAWSCloud.PANEL_PAIRING_STATE.READ_CLOUD_IN_PROGRESS; i++) {
            Thread.sleep(10);
        }
        assertEquals(PanelPairingAWSCloud.PANEL_PAIRING_STATE.READ_CLOUD_RECORD_OK, cloud.getCloudReadState());
        // A lookup that got no answer yields the four-letter text "null", not a Java null.
        assertEquals("null", cloud.getIPAddr());

        cloud.startCloudRead();
        cloud.stopCloudRead();
        // Half a second lets any pending read work report first; the stop must still win and leave
        // the read not-in-operation.
        Thread.sleep(500);
        assertEquals(PanelPairingAWSCloud.PANEL_PAIRING_STATE.READ_CLOUD_NOT_IN_OPERATION, cloud.getCloudReadState());
    }
}

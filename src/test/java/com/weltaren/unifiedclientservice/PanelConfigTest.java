/*
 * Drives the PanelConfig screen against the real preference store. With no cached serial it shows
 * undefined and refuses an empty entry; with a cached serial it pre-fills the field. Submitting
 * saves the entry in upper case and broadcasts finished, cancelling broadcasts cancelled, and both
 * close the screen.
 */
package com.weltaren.unifiedclientservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PanelConfigTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Preferences need a context before PanelConfig reads the cached serial number.
        RTStoredPreferences.setContext(mApp);
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        // Action of the most recent broadcast, or null if none was sent.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void undefinedSerialNeedsTextThenDoneSavesAndBroadcastsFinished() {
        PanelConfig config = Robolectric.buildActivity(PanelConfig.class).setup().get();
        EditText field = config.findViewById(R.id.ip_address);
        assertEquals("Panel Version 1.6", config.getTitle().toString().trim());
        assertEquals("Current panel serial number: undefined", ((TextView) config.findViewById(R.id.ip_address_label)).getText().toString());

        // An empty field is refused: the error is shown and the screen stays open.
        config.findViewById(R.id.ok_button).performClick();
        assertEquals(mApp.getString(R.string.panel_config_activity_Err_invalid_SerialNo), field.getError().toString());
        assertFalse(config.isFinishing());

        field.setText("pnl123");
        // Done on the keyboard submits the entry; the lower-case "pnl123" is stored as "PNL123".
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("PNL123", RTUtils.getPanelConfigSerialNumber());
        assertEquals(RTServiceConstants.RTStatusAction_PanelConfigFinished, lastBroadcast());
        assertTrue(config.isFinishing());
    }

    @Test
    public void currentSerialIsShownAndCancelBroadcastsCancelled() {
        // Set before the screen is built, because the screen reads the serial number when it is
        // created.
        RTStoredPreferences.setCachedPanelSerialNumber("PNL9");
        PanelConfig config = Robolectric.buildActivity(PanelConfig.class).setup().get();
        assertEquals("Current panel serial number: PNL9", ((TextView) config.findViewById(R.id.ip_address_label)).getText().toString());
        assertEquals("PNL9", ((EditText) config.findViewById(R.id.ip_address)).getText().toString());

        config.findViewById(R.id.cancel_button).performClick();
        assertEquals(RTServiceConstants.RTStatusAction_PanelConfigCancelled, lastBroadcast());
        assertTrue(config.isFinishing());
    }
}

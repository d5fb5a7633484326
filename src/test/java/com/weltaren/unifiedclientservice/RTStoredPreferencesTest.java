/*
 * A Robolectric test of RTStoredPreferences: an unset value reads as the text "null", stored
 * values come back, and an empty server URL reads as "null" again.
 */
package com.weltaren.unifiedclientservice;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RTStoredPreferencesTest {

    @Test
    public void serialAndServerUrlAreKeptWithNullForUnset() {
        Context app = RuntimeEnvironment.getApplication();
        // The context must be set before any read, since the values live in SharedPreferences.
        RTStoredPreferences.setContext(app);

        // first run: nothing stored, initPrefs stores the text "null"
        assertEquals("null", RTStoredPreferences.getCachedPanelSerialNumber());
        // The read of the serial stores "null" under SERIAL_KEY in the "com.weltaren.panelPairing"
        // file.
        assertEquals("null", app.getSharedPreferences("com.weltaren.panelPairing", Context.MODE_PRIVATE).getString("SERIAL_KEY", ""));
        assertEquals("null", RTStoredPreferences.getServerURL());

        RTStoredPreferences.setCachedPanelSerialNumber("PNL123");
        RTStoredPreferences.writeServerURL("localhost");
        assertEquals("PNL123", RTStoredPreferences.getCachedPanelSerialNumber());
        // initPrefs returns the serial already stored instead of resetting it.
        assertEquals("PNL123", RTStoredPreferences.initPrefs());
        assertEquals("localhost", RTStoredPreferences.getServerURL());

        // An empty URL is stored as unset.
        RTStoredPreferences.writeServerURL("");
        assertEquals("null", RTStoredPreferences.getServerURL());
    }
}

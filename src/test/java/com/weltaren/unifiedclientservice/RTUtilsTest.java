/*
 * Robolectric tests of RTUtils: the ChromeBox check from Build.DEVICE and Build.BOARD, the
 * device-type id read from the static device flags, the app exclusion list, and the checksum. The
 * flags are public statics shared by all tests, so tearDown clears them after each test.
 */
package com.weltaren.unifiedclientservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RTUtilsTest {

    @After
    public void tearDown() {
        // The four static flags outlive a test and would change the next test's device id.
        RTUtils.isRunningOnAcon = RTUtils.isRunningOnACG = RTUtils.isRunningOnOPSG = RTUtils.isRunningOnChromeBOX = false;
    }

    /**
     * Sets Build.DEVICE and Build.BOARD, then asks isChromeBOX.
     */
    private static boolean chromeBox(String device, String board) {
        ReflectionHelpers.setStaticField(Build.class, "DEVICE", device);
        ReflectionHelpers.setStaticField(Build.class, "BOARD", board);
        return RTUtils.isChromeBOX();
    }

    @Test
    public void chromeBoxNeedsACheetsDeviceOnTheWukongBoard() {
        assertTrue(chromeBox("wukong_cheets", "wukong"));
        // The board is matched without regard to case.
        assertTrue(chromeBox("cheets_x86", "WUKONG"));
        assertFalse(chromeBox("cheets", "wukong"));
        assertFalse(chromeBox("wukong_cheets", "eve"));
        // A null device gives false instead of throwing.
        assertFalse(chromeBox(null, "wukong"));
    }

    @Test
    public void determineDeviceSetsTheFlagsThatTheDeviceTypeIdReads() {
        // With every flag false, the id is Unknown.
        assertEquals(RTMessageConstants.RTAppDeviceAndTypeUnknown, RTUtils.getAppDeviceAndTypeID());

        RTUtils.isRunningOnAcon = RTUtils.isRunningOnACG = RTUtils.isRunningOnOPSG = true;
        // With ACON, ACG and OPSG all set, the result is the combined ACON-OPSG id.
        assertEquals(RTMessageConstants.RTAppDeviceAndTypeACONOPSGAndroid, RTUtils.getAppDeviceAndTypeID());
        RTUtils.isRunningOnOPSG = false;
        // Dropping OPSG leaves the ACG id.
        assertEquals(RTMessageConstants.RTAppDeviceAndTypeACGAndroid, RTUtils.getAppDeviceAndTypeID());

        chromeBox("wukong_cheets", "wukong");
        // On a ChromeBox, determineDevice returns true, clears the ACON and ACG flags, and
        // switches ourPackageName.
        assertTrue(RTUtils.determineDevice());
        assertFalse(RTUtils.isRunningOnAcon || RTUtils.isRunningOnACG);
        assertEquals(RTMessageConstants.RTAppDeviceAndTypeCHROMEBOXAndroid, RTUtils.getAppDeviceAndTypeID());
        assertEquals("com.weltaren.unifiedclientservice.chromebox", RTUtils.ourPackageName);

        chromeBox("generic", "goldfish");
        // An unknown device returns false, and the ChromeBox flag ends up false.
        assertFalse(RTUtils.determineDevice());
        assertFalse(RTUtils.isRunningOnChromeBOX);
        assertEquals(RTMessageConstants.RTAppDeviceAndTypeUnknown, RTUtils.getAppDeviceAndTypeID());
    }

    @Test
    public void excludedAppsMatchWholeNamesIgnoringCase() {
        // The app's own ChromeBox package is excluded.
        assertTrue(RTUtils.excludeApp("com.weltaren.unifiedclientservice.chromebox"));
        assertTrue(RTUtils.excludeApp("COM.ANDROID.BROWSER"));
        assertTrue(RTUtils.excludeApp("com.promethean.activcalibrate"));
        // A longer name that merely starts with an excluded one is kept.
        assertFalse(RTUtils.excludeApp("com.android.browser2"));
        assertFalse(RTUtils.excludeApp("com.example.paint"));
    }

    @Test
    public void checkSumIsSha512InLowerCaseHex() {
        // This is the well-known SHA-512 digest of the empty string, in lower-case hex.
        assertEquals("cf83e1357eefb8bdf1542850d66d8007d620e4050b5715dc83f4a921d36ce9ce"
                + "47d0d13c5d85f2b0ff8318d2877eec2f63b931bd47417a81a538327af927da3e", RTUtils.generateCheckSum(""));
        // 512 bits make 128 hex digits whatever the input.
        assertEquals(128, RTUtils.generateCheckSum("Paintcom.example.paint-40001").length());
        assertFalse(RTUtils.generateCheckSum("a").equals(RTUtils.generateCheckSum("b")));
    }
}

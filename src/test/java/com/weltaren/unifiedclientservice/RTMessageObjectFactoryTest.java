/*
 * Robolectric tests of RTMessageObjectFactory. roundTrip turns a message into JSON, decodes it,
 * and checks the class, the message type and the re-encoded JSON, then returns the decoded copy
 * for field checks. The first test covers each message class, including an icon encoded as PNG.
 * The second pins the inputs that yield null and those that throw.
 */
package com.weltaren.unifiedclientservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RTMessageObjectFactoryTest {

    /**
     * Comparing the re-encoded JSON checks every serialized field at once, including their order.
     */
    private static RTAbstractMessage roundTrip(RTAbstractMessage message) {
        RTAbstractMessage decoded = RTMessageObjectFactory.createObjectFromJson(message.toJson());
        assertEquals(message.getClass(), decoded.getClass());
        assertEquals(message.getMessageTypeEnum(), decoded.getMessageTypeEnum());
        assertEquals(message.toJson(), decoded.toJson());
        return decoded;
    }

    @Test
    public void eachMessageComesBackAsItsOwnClassWithItsFields() {
        RTMessageAndroidAppsStats stats = new RTMessageAndroidAppsStats(RTMessageTypes.enums.PRODUCER_HANDSHAKE);
        // The handshake carries the panel serial in its checksum field.
        stats.setAppListCheckSum("PNL123");
        stats.setTotalApps(1);
        RTMessageAndroidAppsStats decodedStats = (RTMessageAndroidAppsStats) roundTrip(stats);
        assertEquals("PNL123", decodedStats.getAppListCheckSum());
        assertEquals(1, decodedStats.getTotalApps());

        // A small 4×4 bitmap in one solid colour serves as the app icon.
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        icon.eraseColor(0xFFE53935);
        RTMessageAndroidAppInfo info = new RTMessageAndroidAppInfoRunning(RTMessageTypes.enums.PRODUCER_APP_INFO_RUNNING);
        info.setLabel("Paint");
        info.setPackageName("com.example.paint");
        info.setAppDeviceAndTypeID(RTMessageConstants.RTAppDeviceAndTypeCHROMEBOXAndroid);
        info.encodeBitMapToBase64(icon);
        String json = roundTrip(info).toJson();
        // The JSON starts with the device id, label, package and icon, and ends with the message
        // type and class name.
        assertTrue(json, json.startsWith("{\"mAppDeviceAndTypeID\":-4000,\"mLabel\":\"Paint\",\"mPackageName\":\"com.example.paint\",\"mBase64Icon\":\""));
        assertTrue(json.endsWith("\"mMessageType\":\"PRODUCER_APP_INFO_RUNNING\",\"mConcreteClassName\":\"RTMessageAndroidAppInfoRunning\"}"));
        String base64 = json.replaceAll(".*\"mBase64Icon\":\"([^\"]*)\".*", "$1").replace("\\u003d", "=");
        byte[] png = Base64.decode(base64, Base64.DEFAULT);
        // A PNG file starts with one byte followed by the letters "PNG".
        assertEquals("PNG", new String(png, 1, 3));

        roundTrip(new RTMessageAndroidAppInfo(RTMessageTypes.enums.PRODUCER_APP_INFO));
        roundTrip(new RTMessageCommand(RTMessageTypes.enums.PRODUCER_FINISHED_SENDING_APP_LIST_TO_CONSUMER));
        roundTrip(new RTMessageAndroidAppsRefresh(RTMessageTypes.enums.PRODUCER_APP_REFRESH));
        RTMessageAndroidGetAppsList list = new RTMessageAndroidGetAppsList(RTMessageTypes.enums.PRODUCER_SEND_APP_LIST_TO_CONSUMER);
        list.setClientAppListCheckSum("abc");
        assertEquals("abc", ((RTMessageAndroidGetAppsList) roundTrip(list)).getClientAppListCheckSum());
        roundTrip(new RTMessageAndroidGetAppsRunning(RTMessageTypes.enums.PRODUCER_SEND_APP_LIST_RUNNING_TO_CONSUMER));

        // The launch and close messages are built from the JSON text the panel sends, not from
        // their constructors.
        RTAbstractMessage launch = RTMessageObjectFactory.createObjectFromJson(
                "{\"mTargetPackageName\":\"com.example.paint\",\"mMessageType\":\"PRODUCER_LAUNCH_APP\",\"mConcreteClassName\":\"RTMessageAndroidAppLaunch\"}");
        assertEquals("com.example.paint", ((RTMessageAndroidAppLaunch) roundTrip(launch)).getTargetPackageName());
        RTAbstractMessage close = RTMessageObjectFactory.createObjectFromJson(
                "{\"mTargetPackageName\":\"com.example.notes\",\"mMessageType\":\"PRODUCER_APP_CLOSE\",\"mConcreteClassName\":\"RTMessageAndroidAppClose\"}");
        assertEquals("com.example.notes", ((RTMessageAndroidAppClose) roundTrip(close)).getTargetPackageName());
    }

    @Test
    public void unknownNamesAndNonObjectsGiveNullAndBrokenJsonThrows() {
        RTMessageHandshake handshake = new RTMessageHandshake(RTMessageTypes.enums.PRODUCER_HANDSHAKE);
        // A handshake's own class name is not one the factory builds, so decoding it gives null.
        assertNull(RTMessageObjectFactory.createObjectFromJson(handshake.toJson()));
        // JSON that is not an object, whether an array or a string, also gives null.
        assertNull(RTMessageObjectFactory.createObjectFromJson("[1,2]"));
        assertNull(RTMessageObjectFactory.createObjectFromJson("\"pong\""));
        // One input has no class name and the other is cut off; both must throw a
        // RuntimeException.
        for (String broken : new String[] { "{\"mMessageType\":\"PRODUCER_APP_INFO\"}", "{\"mConcreteClassName\":" }) {
            try {
                RTMessageObjectFactory.createObjectFromJson(broken);
                fail(broken);
            } catch (RuntimeException expected) {
                // a missing name, or malformed JSON
            }
        }
    }
}

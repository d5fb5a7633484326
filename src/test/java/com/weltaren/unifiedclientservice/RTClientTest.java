/*
 * End-to-end tests of the client as started by UnifiedMessageService. setUp serves the pairing
 * table over HTTP on loopback port 8380 and a line-based panel on loopback port 6380, then creates
 * the service. The panel's acceptor thread pushes each line and each connect or close into
 * mReceived, and the tests drain it with next(). waitFor moves the main looper 10 ms per turn, so
 * timeouts and retries on the client's side only progress while a test is waiting. The tests act
 * as the user does, through the permanent notification and PanelConfig, and they steer the fake
 * services by changing mBindings and mPanelSerial.
 */
package com.weltaren.unifiedclientservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The client as UnifiedMessageService runs it, against a panel socket and a pairing table on
 * this machine. The test thread moves Robolectric's clock, which the client's looper waits on.
 */
@RunWith(RobolectricTestRunner.class)
public class RTClientTest {

    /**
     * This serial is bound to "localhost" in the table, and connect() expects it back in the
     * handshake checksum.
     */
    private static final String SERIAL = "PNL123";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final NotificationManager mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * This maps serial numbers to the address the table answers with; any serial not in it gets
     * the text "null".
     */
    private final Map<String, String> mBindings = new HashMap<>();
    /**
     * Counts every request to the table, so tests can see when a re-lookup happens.
     */
    private final AtomicInteger mLookups = new AtomicInteger();
    /**
     * Hands lines from the panel's acceptor thread to the test thread.
     */
    private final LinkedBlockingQueue<String> mReceived = new LinkedBlockingQueue<>();
    /**
     * This field is volatile because the test thread changes it while the acceptor thread reads it
     * for each handshake answer.
     */
    private volatile String mPanelSerial = SERIAL;
    /**
     * The writer is replaced on each accept, so send() always writes to the latest connection.
     */
    private volatile BufferedWriter mToClient;
    /**
     * Kept so that a test can drop the connection from the panel's side.
     */
    private volatile Socket mClient;
    private HttpServer mTable;
    private ServerSocket mPanel;
    private ServiceController<UnifiedMessageService> mService;

    @Before
    public void setUp() throws Exception {
        // These Build values make RTUtils.isChromeBOX true, and they must be set before the
        // service is created.
        ReflectionHelpers.setStaticField(Build.class, "DEVICE", "wukong_cheets");
        ReflectionHelpers.setStaticField(Build.class, "BOARD", "wukong");
        // These two launcher apps are the ones the app-list tests expect to see, as Notes and
        // Paint.
        ChromeBoxHost.installApp(mApp, "com.example.paint", "Paint", 0xFFE53935);
        ChromeBoxHost.installApp(mApp, "com.example.notes", "Notes", 0xFF43A047);
        mBindings.put(SERIAL, "localhost");

        // A backlog of 0 makes HttpServer use the system default.
        mTable = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8380), 0);
        mTable.createContext("/pairing", exchange -> {
            mLookups.incrementAndGet();
            // Takes the "serialnumber" string out of the JSON request body.
            String serial = new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("serialnumber").getAsString();
            // An unbound serial gets the text "null" as its ipAddress, which
            // unboundSerialIsNotFound relies on.
            byte[] answer = ("{\"kvOp\":\"get\",\"ipAddress\":\"" + mBindings.getOrDefault(serial, "null") + "\"}").getBytes(StandardCharsets.UTF_8);
            // The length is the exact byte count of the UTF-8 answer, so the body needs no
            // chunking.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        mTable.start();

        mPanel = new ServerSocket();
        // Address reuse has to be enabled before bind, so that the next test can bind 6380 again
        // while old connections linger.
        mPanel.setReuseAddress(true);
        mPanel.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 6380));
        Thread acceptor = new Thread(this::servePanel);
        // A daemon thread blocked in accept() cannot keep the JVM alive after the tests.
        acceptor.setDaemon(true);
        acceptor.start();

        // create() runs the service's onCreate, which starts the client thread that tearDown later
        // waits on.
        mService = Robolectric.buildService(UnifiedMessageService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        // The service is null when shutdownClosesTheSocketEndsTheThreadAndUnregisters has already
        // destroyed it.
        if (mService != null) {
            mService.destroy();
        }
        // Sockets are closed only after the thread named "client" is gone, so a client does not
        // carry over into the next test.
        waitFor("the client thread to end", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("client")));
        mPanel.close();
        mTable.stop(0);
    }

    // The panel: pong to ping, its serial to the handshake; every other line and each connect
    // and disconnect goes to mReceived.
    private void servePanel() {
        try {
            // One connection is served at a time. Closing mPanel makes accept() throw, and that
            // ends this loop.
            while (true) {
                try (Socket client = mPanel.accept()) {
                    mClient = client;
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                    mToClient = new BufferedWriter(new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8));
                    // Each accept is recorded, so tests can tell a reconnect from a reply.
                    mReceived.add("CONNECTED");
                    for (String line; (line = in.readLine()) != null; ) {
                        // Pings are answered and never recorded, so keep-alive traffic does not
                        // disturb the order tests read in.
                        if (line.equals("ping")) {
                            send("pong");
                        } else {
                            mReceived.add(line);
                            if (line.contains("PRODUCER_HANDSHAKE")) {
                                // The handshake is answered with mPanelSerial as the checksum, so
                                // a test can make the panel claim a different serial.
                                send("{\"mAppListCheckSum\":\"" + mPanelSerial + "\",\"mTotalApps\":1,\"mMessageType\":\"PRODUCER_HANDSHAKE\",\"mConcreteClassName\":\"RTMessageAndroidAppsStats\"}");
                            }
                        }
                    }
                } catch (Exception e) {
                    // the client went away
                }
                // This is recorded after every connection ends, whether by end of stream or by an
                // error.
                mReceived.add("CLOSED");
            }
        } catch (Exception e) {
            // the panel is closed
        }
    }

    /**
     * Synchronized so that a pong from the acceptor thread and a message from the test thread
     * cannot mix within one line.
     */
    private synchronized void send(String line) throws Exception {
        mToClient.write(line);
        mToClient.newLine();
        mToClient.flush();
    }

    private void waitFor(String what, Callable<Boolean> done) throws Exception {
        // At most 3000 turns, which is 30 s on the looper's clock and at least 15 s of real time,
        // before the test fails.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.call()) {
                return;
            }
            Thread.sleep(5);
        }
        fail("timed out waiting for " + what);
    }

    private String next() throws Exception {
        final String[] line = new String[1];
        // The one-element array lets the lambda hand the polled line back out.
        waitFor("a message from the client", () -> (line[0] = mReceived.poll()) != null);
        return line[0];
    }

    private String status() {
        Notification n = shadowOf(mNotifications).getNotification(RTServiceConstants.NOTIFICATION_ID_PERM);
        // Returns an empty string when no permanent notification is posted, so callers can compare
        // without a null check.
        return n == null ? "" : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private boolean alertShown(int id) {
        return shadowOf(mNotifications).getNotification(id) != null;
    }

    // As the user does it: tap the serial notification, type the serial into PanelConfig, OK.
    private void enterSerial(String serial) throws Exception {
        // Waits until the status text contains "tap", the cue that the client wants a serial.
        waitFor("the serial notification", () -> status().contains("tap"));
        typeSerial(serial);
    }

    private void typeSerial(String serial) throws Exception {
        shadowOf(mNotifications).getNotification(RTServiceConstants.NOTIFICATION_ID_PERM).contentIntent.send();
        // Idling runs the PendingIntent, and the activity it started must be PanelConfig.
        shadowOf(Looper.getMainLooper()).idle();
        Intent screen = shadowOf(mApp).getNextStartedActivity();
        assertEquals(PanelConfig.class.getName(), screen.getComponent().getClassName());
        // setup() takes the activity through its lifecycle to resumed, so its views exist before
        // the serial is typed.
        PanelConfig config = Robolectric.buildActivity(PanelConfig.class, screen).setup().get();
        ((EditText) config.findViewById(R.id.ip_address)).setText(serial);
        config.findViewById(R.id.ok_button).performClick();
    }

    /**
     * Connecting means a new socket, then a handshake carrying SERIAL, then the status naming
     * localhost.
     */
    private void connect() throws Exception {
        enterSerial(SERIAL);
        assertEquals("CONNECTED", next());
        assertTrue(next().contains("\"mAppListCheckSum\":\"" + SERIAL + "\",\"mMessageType\":\"PRODUCER_HANDSHAKE\""));
        waitFor("connected", () -> status().equals(mApp.getString(R.string.notification_state_2, "localhost")));
    }

    //-----------------------------------------------------------------------//
    @Test
    public void serialFromPanelConfigFindsThePanelAndHandshakes() throws Exception {
        connect();
        assertEquals(SERIAL, RTStoredPreferences.getCachedPanelSerialNumber());
        assertEquals("localhost", RTStoredPreferences.getServerURL());
        assertFalse(alertShown(RTServiceConstants.NOTIFICATION_ID_INFO));
    }

    @Test
    public void unboundSerialIsNotFound() throws Exception {
        // "NOBODY" is not in mBindings, so the table answers with the text "null".
        enterSerial("NOBODY");
        waitFor("not found", () -> status().equals(mApp.getString(R.string.notification_state_8, "NOBODY")));
        // The notification must keep its tap action, so the user can enter another serial.
        assertTrue(status(), shadowOf(mNotifications).getNotification(RTServiceConstants.NOTIFICATION_ID_PERM).contentIntent != null);
        // No address is stored for a serial that was not found.
        assertEquals("null", RTStoredPreferences.getServerURL());
    }

    @Test
    public void panelClosingTheSocketIsSeenBeforeTheNextPingAndTheClientReconnects() throws Exception {
        connect();
        // The panel's side closes the socket, and the acceptor records CLOSED.
        mClient.close();
        assertEquals("CLOSED", next());
        // less than the 5 s ping interval on the client's clock
        for (int i = 0; i < 200 && mReceived.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(30);
        }
        assertEquals("CONNECTED", mReceived.poll());
    }

    @Test
    public void panelThatNeverAnswersEndsInPanelOffline() throws Exception {
        // With the panel socket closed, every connection attempt fails.
        mPanel.close();
        enterSerial(SERIAL);
        // three failed connections start the periodic re-lookups
        waitFor("a re-lookup", () -> mLookups.get() >= 2);
        waitFor("can't connect", () -> status().equals(mApp.getString(R.string.notification_state_3, "localhost")));
        // This jumps 300000 ms, the span after which PanelPairingAWSCloudTest sees the longest
        // duration reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300000L));
        waitFor("panel offline", () -> status().equals(mApp.getString(R.string.notification_state_10)));

        // tapping the offline notification and pressing OK looks the panel up again
        int lookups = mLookups.get();
        typeSerial(SERIAL);
        waitFor("a lookup after OK", () -> mLookups.get() > lookups);
    }

    @Test
    public void wrongPanelRaisesTheAlertAndRetriesUntilTheSerialsAgree() throws Exception {
        // The panel now claims another serial, so the handshake will not match SERIAL.
        mPanelSerial = "OTHER9";
        enterSerial(SERIAL);
        assertEquals("CONNECTED", next());
        assertTrue(next().contains("PRODUCER_HANDSHAKE"));
        // The client drops the connection after the mismatch and raises the info alert.
        assertEquals("CLOSED", next());
        assertTrue(alertShown(RTServiceConstants.NOTIFICATION_ID_INFO));
        // The client keeps retrying while the alert is shown.
        assertEquals("CONNECTED", next());

        // Once the panel answers with SERIAL again, a later handshake must clear the alert.
        mPanelSerial = SERIAL;
        waitFor("the serials to agree", () -> !alertShown(RTServiceConstants.NOTIFICATION_ID_INFO));
    }

    @Test
    public void appListSendsEveryLauncherAppThenMatchesItsChecksum() throws Exception {
        connect();
        // An empty checksum with -1 apps asks for the whole app list.
        send("{\"mClientAppListCheckSum\":\"\",\"mTotalApps\":-1,\"mMessageType\":\"PRODUCER_SEND_APP_LIST_TO_CONSUMER\",\"mConcreteClassName\":\"RTMessageAndroidGetAppsList\"}");
        RTMessageAndroidAppsStats stats = (RTMessageAndroidAppsStats) RTMessageObjectFactory.createObjectFromJson(next());
        assertEquals(RTMessageTypes.enums.PRODUCER_STARTED_SENDING_APP_LIST_TO_CONSUMER, stats.getMessageTypeEnum());
        // The two apps installed in setUp are counted.
        assertEquals(2, stats.getTotalApps());
        // The order of the two app messages is not fixed, so both are joined and searched.
        String first = next() + next();
        // The id -4000 marks a ChromeBox app, and "iVBOR" is how a base64-encoded PNG begins.
        assertTrue(first, first.contains("\"mAppDeviceAndTypeID\":-4000,\"mLabel\":\"Notes\",\"mPackageName\":\"com.example.notes\",\"mBase64Icon\":\"iVBOR"));
        assertTrue(first, first.contains("\"mLabel\":\"Paint\",\"mPackageName\":\"com.example.paint\""));
        assertTrue(next().contains("PRODUCER_FINISHED_SENDING_APP_LIST_TO_CONSUMER"));

        // Sending back the checksum the client reported must produce a cache-match reply instead
        // of the list.
        send("{\"mClientAppListCheckSum\":\"" + stats.getAppListCheckSum() + "\",\"mTotalApps\":-1,\"mMessageType\":\"PRODUCER_SEND_APP_LIST_TO_CONSUMER\",\"mConcreteClassName\":\"RTMessageAndroidGetAppsList\"}");
        assertTrue(next().contains("PRODUCER_SENT_LOCAL_CACHE_MATCHES"));
    }

    @Test
    public void launchStartsThePackagesLaunchIntentAndSkipsAnUnknownOne() throws Exception {
        connect();
        // The unknown package is sent first, so the one launch that follows shows it started
        // nothing.
        send("{\"mTargetPackageName\":\"com.example.nothere\",\"mMessageType\":\"PRODUCER_LAUNCH_APP\",\"mConcreteClassName\":\"RTMessageAndroidAppLaunch\"}");
        send("{\"mTargetPackageName\":\"com.example.paint\",\"mMessageType\":\"PRODUCER_LAUNCH_APP\",\"mConcreteClassName\":\"RTMessageAndroidAppLaunch\"}");
        final Intent[] launched = new Intent[1];
        waitFor("a launch", () -> (launched[0] = shadowOf(mApp).getNextStartedActivity()) != null);
        assertEquals("com.example.paint", launched[0].getComponent().getPackageName());
        // No second activity was started, so the unknown package was skipped.
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void runningAppsNeedUsageAccessThenListTheRecentlyUsedOnes() throws Exception {
        // MODE_DEFAULT leaves usage access not granted.
        ChromeBoxHost.setUsageAccess(mApp, AppOpsManager.MODE_DEFAULT);
        connect();
        // The startup alert is cleared, so the alert awaited below must come from the running-apps
        // request.
        mNotifications.cancel(RTServiceConstants.NOTIFICATION_ID_ALERT);
        String running = "{\"mTotalApps\":-1,\"mMessageType\":\"PRODUCER_SEND_APP_LIST_RUNNING_TO_CONSUMER\",\"mConcreteClassName\":\"RTMessageAndroidGetAppsRunning\"}";
        send(running);
        waitFor("usage alert", () -> alertShown(RTServiceConstants.NOTIFICATION_ID_ALERT));

        ChromeBoxHost.setUsageAccess(mApp, AppOpsManager.MODE_ALLOWED);
        // Only Notes gets usage stats, with a window covering all time, so it alone should be
        // listed.
        shadowOf((UsageStatsManager) mApp.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.example.notes")
                        .setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE).setLastTimeUsed(1).build());
        send(running);
        assertTrue(next().contains("PRODUCER_STARTED_SENDING_APP_LIST_RUNNING_TO_CONSUMER"));
        assertTrue(next().contains("\"mPackageName\":\"com.example.notes\",\"mBase64Icon\":\"iVBOR"));
        assertTrue(next().contains("PRODUCER_FINISHED_SENDING_APP_LIST_RUNNING_TO_CONSUMER"));
        // With access granted, the request leaves no usage alert behind.
        assertFalse(alertShown(RTServiceConstants.NOTIFICATION_ID_ALERT));
    }

    @Test
    public void closeDoesNothingOnAChromeBox() throws Exception {
        connect();
        send("{\"mTargetPackageName\":\"com.example.paint\",\"mMessageType\":\"PRODUCER_APP_CLOSE\",\"mConcreteClassName\":\"RTMessageAndroidAppClose\"}");
        // The removal's refresh message marks the point after the close, so anything close had
        // sent would have been read first.
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes")));
        // the next message is the refresh: close sent nothing
        assertTrue(next().contains("PRODUCER_APP_REFRESH"));
    }

    @Test
    public void appsChangedSendsARefreshAndRestartsTheService() throws Exception {
        connect();
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.chess"));
        mApp.sendBroadcast(added);
        // The refresh message has no fields apart from its type and class name.
        assertEquals("{\"mMessageType\":\"PRODUCER_APP_REFRESH\",\"mConcreteClassName\":\"RTMessageAndroidAppsRefresh\"}", next());

        // Robolectric drops the manifest filter's data scheme, so the receiver is called as the system would
        assertEquals(RestartService.class.getName(), mApp.getPackageManager().queryBroadcastReceivers(added, 0).get(0).activityInfo.name);
        // Services started so far are cleared, so the next one seen is the restart.
        shadowOf(mApp).clearStartedServices();
        new RestartService().onReceive(mApp, added);
        assertEquals(UnifiedMessageService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void userSwitchDisconnectsThenLooksThePanelUpAgain() throws Exception {
        connect();
        // Sending the user to the background must drop the panel connection.
        mApp.sendBroadcast(new Intent(Intent.ACTION_USER_BACKGROUND));
        assertEquals("CLOSED", next());
        // Returning to the foreground must connect and handshake again.
        mApp.sendBroadcast(new Intent(Intent.ACTION_USER_FOREGROUND));
        assertEquals("CONNECTED", next());
        assertTrue(next().contains("PRODUCER_HANDSHAKE"));
    }

    @Test
    public void shutdownClosesTheSocketEndsTheThreadAndUnregisters() throws Exception {
        connect();
        // The count is taken before shutdown to measure what shutdown removes.
        int receivers = shadowOf(mApp).getRegisteredReceivers().size();
        mApp.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        assertEquals("CLOSED", next());
        // The shutdown broadcast alone takes away three registered receivers.
        waitFor("client receivers unregistered", () -> shadowOf(mApp).getRegisteredReceivers().size() == receivers - 3);
        waitFor("the client thread to end", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("client")));
        mService.destroy();
        // Cleared so that tearDown does not destroy the service a second time.
        mService = null;
        // Destroying the service takes away two more, five in all.
        assertEquals(receivers - 5, shadowOf(mApp).getRegisteredReceivers().size());
    }
}

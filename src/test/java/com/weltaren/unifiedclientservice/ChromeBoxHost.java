/*
 * Runs the app interactively from a terminal under Robolectric. main runs the single test method
 * through JUnit. That method installs three fake launcher apps, denies usage access, starts
 * MainActivity and the service it requests, then loops. Each pass advances the main looper by the
 * real time elapsed, prints new or changed notifications and any started activities, and takes at
 * most one typed command from a reader thread through a queue. Commands act on the notifications,
 * the PanelConfig screen and the fake package and usage state, and the screen is printed after
 * each one.
 */
package com.weltaren.unifiedclientservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start (README): the app on a ChromeBOX, with Robolectric as its host. It does what the
 * system would: launches MainActivity, starts UnifiedMessageService, runs the main looper in real
 * time, shows each notification and the PanelConfig screen, and passes typed lines to them.
 * Not a test: surefire leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ChromeBoxHost {

    private static final String HELP = "commands: tap | action | type TEXT | ok | done | cancel | allow | use PKG | install PKG LABEL | quit";

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Notification ID mapped to its last printed text, compared on each pass so that only changes
     * are printed.
     */
    private final Map<Integer, String> mShown = new HashMap<>();
    /**
     * The open PanelConfig screen, or null. It is set when PanelConfig is started and cleared once
     * it is finishing.
     */
    private PanelConfig mScreen = null;

    public static void main(String[] args) {
        // JUnitCore gives Robolectric's runner its sandbox. The exit code is 1 if run threw, for
        // example from the looper, and 0 after quit.
        Result result = new JUnitCore().run(ChromeBoxHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Registers a package whose .Main activity matches MAIN with LAUNCHER and DEFAULT, so launcher
     * queries find it with the given label and a solid 48×48 icon in the given ARGB colour.
     */
    static void installApp(Context ctx, String pkg, String label, int colour) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(ctx.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // addActivityIfNotPresent returns the activity's info, and its label is set in place.
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(main, launcher);
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(colour);
        shadowOf(ctx.getPackageManager()).addActivityIcon(main, new BitmapDrawable(ctx.getResources(), icon));
    }

    @Test
    public void run() throws Exception {
        // Set before the activity and service start, so code that reads Build.DEVICE and
        // Build.BOARD sees these values.
        ReflectionHelpers.setStaticField(Build.class, "DEVICE", "wukong_cheets");
        ReflectionHelpers.setStaticField(Build.class, "BOARD", "wukong");
        installApp(mApp, "com.example.paint", "Paint", 0xFFE53935);
        installApp(mApp, "com.example.notes", "Notes", 0xFF43A047);
        installApp(mApp, "com.example.clock", "Clock", 0xFF1E88E5);
        // Usage access starts in the default mode, not allowed; the allow command grants it.
        setUsageAccess(mApp, AppOpsManager.MODE_DEFAULT);

        Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric only records startService, so the host builds the service from the intent
        // MainActivity sent and delivers one start command (flags 0, start ID 1).
        Robolectric.buildService(UnifiedMessageService.class, shadowOf(mApp).getNextStartedService()).create().startCommand(0, 1);

        final LinkedBlockingQueue<String> typed = new LinkedBlockingQueue<>();
        // The blocking reads of System.in happen on this daemon thread, so the main loop keeps
        // running the looper. A read error queues quit.
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line; (line = in.readLine()) != null; ) {
                    typed.add(line.trim());
                }
            } catch (Exception e) {
                typed.add("quit");
            }
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("ChromeBOX up. " + HELP);

        long last = System.nanoTime();
        while (true) {
            long now = System.nanoTime();
            // Main-looper time moves only through idleFor here, so advancing it by the real gap
            // since the last pass keeps delayed messages near wall-clock time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            showNotifications();
            showStartedActivities();
            // Waits at most 20 ms for a command, which keeps passes frequent.
            String line = typed.poll(20, TimeUnit.MILLISECONDS);
            if (line == null || line.isEmpty()) {
                continue;
            }
            if (line.equals("quit")) {
                break;
            }
            try {
                // A failing command is printed and the loop carries on.
                command(line);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
        }
    }

    private void command(String line) throws Exception {
        // Split into at most three words so that install's label may contain spaces. Example:
        // "install com.a My App" gives words[1] "com.a" and words[2] "My App". arg is everything
        // after the first space and is used whole by type and use.
        String[] words = line.split(" ", 3);
        String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        switch (words[0]) {
            case "tap":     // the status notification
                // Sending the content intent fires the same broadcast a tap would. If no status
                // notification is posted the call fails and the loop prints the error.
                shadowOf(nm).getNotification(RTServiceConstants.NOTIFICATION_ID_PERM).contentIntent.send();
                break;
            case "action":  // the usage alert's button
                shadowOf(nm).getNotification(RTServiceConstants.NOTIFICATION_ID_ALERT).actions[0].actionIntent.send();
                break;
            // type, ok, done and cancel need an open PanelConfig screen; if none is open, mScreen
            // is null and the error is printed.
            case "type":
                ((EditText) mScreen.findViewById(R.id.ip_address)).setText(arg);
                break;
            case "ok":
                mScreen.findViewById(R.id.ok_button).performClick();
                break;
            case "done":
                ((EditText) mScreen.findViewById(R.id.ip_address)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
                break;
            case "cancel":
                mScreen.findViewById(R.id.cancel_button).performClick();
                break;
            case "allow":   // what the user does in the usage-access settings
                setUsageAccess(mApp, AppOpsManager.MODE_ALLOWED);
                break;
            case "use":     // the app was used just now
                // Adds a daily usage record for the package, last used now, with a time range from
                // 0 to Long.MAX_VALUE so that any query window includes it.
                shadowOf((UsageStatsManager) mApp.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                        ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(arg).setFirstTimeStamp(0)
                                .setLastTimeStamp(Long.MAX_VALUE).setLastTimeUsed(System.currentTimeMillis()).build());
                break;
            case "install":
                // The label defaults to the package name; every installed icon gets the same fixed
                // colour.
                installApp(mApp, words[1], words.length > 2 ? words[2] : words[1], 0xFFFDD835);
                // The package-added broadcast, with a package: URI, lets the app's receivers react
                // to the new install.
                mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + words[1])));
                break;
            default:
                System.out.println(HELP);
                // Unknown commands print the help and skip the screen refresh.
                return;
        }
        // Runs pending main-looper work and prints the screen, so the command's effect shows at
        // once.
        showScreen();
    }

    static void setUsageAccess(Context ctx, int mode) {
        shadowOf((AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), ctx.getPackageName(), mode);
    }

    private void showNotifications() {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<Integer, String> now = new HashMap<>();
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            Notification n = sbn.getNotification();
            // One line per notification: title and text, then [...] for an indeterminate bar,
            // (tap) if it has a content intent, and the first action's title if it has actions.
            String text = n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + (n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE) ? " [...]" : "")
                    + (n.contentIntent != null ? "  (tap)" : "")
                    + (n.actions != null ? "  (action: " + n.actions[0].title + ")" : "");
            now.put(sbn.getId(), text);
            // Printed only when the notification is new or its text changed since the last pass.
            if (!text.equals(mShown.get(sbn.getId()))) {
                System.out.println("[notification " + sbn.getId() + "] " + text);
            }
        }
        for (Integer id : mShown.keySet()) {
            if (!now.containsKey(id)) {
                System.out.println("[notification " + id + "] cleared");
            }
        }
        // Replaced rather than merged, so a cleared notification is reported only once.
        mShown.clear();
        mShown.putAll(now);
    }

    private void showStartedActivities() {
        // Drains every activity start recorded since the last pass.
        for (Intent intent; (intent = shadowOf(mApp).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(PanelConfig.class.getName())) {
                // PanelConfig is built from its start intent and kept so that commands can drive
                // it; other activities are only printed.
                mScreen = Robolectric.buildActivity(PanelConfig.class, intent).setup().get();
                showScreen();
            } else {
                System.out.println("[activity started] " + (intent.getComponent() != null ? intent.getComponent().flattenToShortString() : intent.getAction()));
            }
        }
    }

    private void showScreen() {
        // Queued main-looper work runs first, so a finish or field update from the last click is
        // visible.
        shadowOf(Looper.getMainLooper()).idle();
        if (mScreen == null) {
            return;
        }
        // A finishing screen is reported once and then forgotten; a later start of PanelConfig
        // builds a new one.
        if (mScreen.isFinishing()) {
            System.out.println("[screen] PanelConfig closed");
            mScreen = null;
            return;
        }
        EditText field = mScreen.findViewById(R.id.ip_address);
        // Prints the title, the label, the field text with any error, and the two buttons.
        System.out.println("[screen] " + mScreen.getTitle() + "\n  " + ((TextView) mScreen.findViewById(R.id.ip_address_label)).getText()
                + "\n  [" + field.getText() + "]" + (field.getError() != null ? "  ! " + field.getError() : "") + "\n  [Cancel] [OK]");
    }
}

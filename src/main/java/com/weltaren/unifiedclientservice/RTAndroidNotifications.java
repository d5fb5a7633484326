/*
 * Builds and posts the service's notifications on one low-importance channel, which init creates
 * on Android O and later. Every notification goes through builder, which puts the app name and
 * version in the title and shows the same text in the expanded big-text style. The startup
 * variants are returned without being posted. showNotification and the two alerts post or cancel
 * under their fixed IDs themselves. Taps and action buttons are broadcasts made by broadcast, so
 * they are handled by receivers elsewhere.
 */
package com.weltaren.unifiedclientservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * The service's notifications: the foreground one (NOTIFICATION_ID_PERM), which carries the
 * connection state, the usage-access alert (NOTIFICATION_ID_ALERT) and the wrong-panel alert
 * (NOTIFICATION_ID_INFO).
 */
public class RTAndroidNotifications {

    /**
     * Indexed by state - 1: state 1 takes the first entry and state 10 the last. Any other state
     * throws ArrayIndexOutOfBoundsException in showNotification. The caller's text is passed as
     * the format argument.
     */
    private static final int[] mStateTexts = {
            R.string.notification_state_1, R.string.notification_state_2, R.string.notification_state_3,
            R.string.notification_state_4, R.string.notification_state_5, R.string.notification_state_6,
            R.string.notification_state_7, R.string.notification_state_8, R.string.notification_state_9,
            R.string.notification_state_10 };

    //-----------------------------------------------------------------------//
    public static void init( Context context ) {
        // Channels exist only from API 26; on older versions nothing is created and the builder's
        // channel ID has no effect.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationChannel channel = new NotificationChannel(RTServiceConstants.RTNotification_CHANNEL_ID,
                    context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW);
            getManager(context).createNotificationChannel(channel);
        }
    }

    //-----------------------------------------------------------------------//
    private static NotificationManager getManager( Context context ) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    //-----------------------------------------------------------------------//
    private static NotificationCompat.Builder builder( Context context, String text ) {
        // Both the content text and the big text are set, so a long text shows in full when the
        // notification is expanded.
        return new NotificationCompat.Builder(context, RTServiceConstants.RTNotification_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name) + " " + RTUtils.getAppVersionString())
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text));
    }

    //-----------------------------------------------------------------------//
    private static PendingIntent broadcast( Context context, String action ) {
        // Request code 0 and an intent that differs only by action, so each action maps to a
        // single PendingIntent that FLAG_UPDATE_CURRENT reuses. FLAG_IMMUTABLE stops the intent
        // from being filled in when it is sent.
        return PendingIntent.getBroadcast(context, 0, new Intent(action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    //-----------------------------------------------------------------------//
    public static Notification showStartupNotification( Context context ) {
        // Returned without being posted; it is ongoing, so the user cannot swipe it away.
        return builder(context, context.getString(R.string.notification_startup)).setOngoing(true).build();
    }

    //-----------------------------------------------------------------------//
    public static Notification showStartupNotificationErrorNotPermitted( Context context ) {
        return builder(context, context.getString(R.string.notification_startup_not_permitted)).setOngoing(true).build();
    }

    //-----------------------------------------------------------------------//
    public static Notification showStartupNotificationErrorConflict( Context context ) {
        return builder(context, context.getString(R.string.notification_startup_conflict)).setOngoing(true).build();
    }

    //-----------------------------------------------------------------------//
    public static void showNotification( Context context, int state, String text ) {
        // Example: state 3 with text T formats notification_state_3 with T. Posting under
        // NOTIFICATION_ID_PERM replaces the previous state notification in place.
        NotificationCompat.Builder notification = builder(context, context.getString(mStateTexts[state - 1], text)).setOngoing(true);

        if( state == RTServiceConstants.RTNotif_State_Trying_to_search_serialNo ) {
            // An indeterminate bar (max 0, progress 0) shows only while the serial number is
            // searched for. A fresh builder is made on each call, so later states lose the bar.
            notification.setProgress(0, 0, true);
        }
        // Whatever the state, a tap opens PanelConfig through RTClient's status receiver.
        notification.setContentIntent(broadcast(context, RTServiceConstants.RTStatusAction_PanelConfig));
        getManager(context).notify(RTServiceConstants.NOTIFICATION_ID_PERM, notification.build());
    }

    //-----------------------------------------------------------------------//
    public static void showNotificationAlert( Context context, boolean clear ) {
        if( clear ) {
            getManager(context).cancel(RTServiceConstants.NOTIFICATION_ID_ALERT);
            return;
        }
        // Not ongoing, so the user can dismiss it. The single action button has no icon (0) and
        // broadcasts RTRequestPermUsage.
        Notification notification = builder(context, context.getString(R.string.notification_alert_usage))
                .addAction(0, context.getString(R.string.notification_alert_usage_action),
                        broadcast(context, RTServiceConstants.RTRequestPermUsage))
                .build();
        getManager(context).notify(RTServiceConstants.NOTIFICATION_ID_ALERT, notification);
    }

    //-----------------------------------------------------------------------//
    public static void showNotificationAlertWrongPanel( Context context, boolean clear ) {
        if( clear ) {
            getManager(context).cancel(RTServiceConstants.NOTIFICATION_ID_INFO);
            return;
        }
        // Posted with no content intent and no action; it only informs the user.
        getManager(context).notify(RTServiceConstants.NOTIFICATION_ID_INFO,
                builder(context, context.getString(R.string.notification_alert_wrong_panel)).build());
    }
}

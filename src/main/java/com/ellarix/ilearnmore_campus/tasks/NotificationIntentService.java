/*
 * Handles the wakeful intents on the IntentService worker thread. For the start action, it posts a
 * reminder notification only when four conditions hold: the stored LastFinishedDT is not -1, it is
 * earlier than today's key, the UseNotification preference is on, and the hour is 11 or 17. The
 * delete action only releases the wake lock. Preferences are read through the static appContext,
 * which the public factory methods set. Those factories must therefore have run in this process
 * before onHandleIntent.
 */
package com.ellarix.ilearnmore_campus.tasks;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.config.RegistryPrefs;
import com.ellarix.ilearnmore_campus.main.SplashActivity;

import java.util.Calendar;

public class NotificationIntentService extends IntentService {

    private static final String ACTION_START = "com.ellarix.ilearnmore_504.tasks.action.ACTION_START";
    private static final String ACTION_DELETE = "com.ellarix.ilearnmore_504.tasks.action.ACTION_DELETE";

    /**
     * Shared across calls and set by createStartIntent and createDeleteIntent.
     */
    private static Context appContext;

    public NotificationIntentService() {
        super("NotificationIntentService");
    }

    private static Intent createIntentStartNotificationService(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(ACTION_START);
        return intent;
    }

    private static Intent createIntentDeleteNotification(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(ACTION_DELETE);
        return intent;
    }

    public static Intent createStartIntent(Context context) {
        appContext = context;
        return createIntentStartNotificationService(appContext);
    }

    public static Intent createDeleteIntent(Context context) {
        appContext = context;
        return createIntentDeleteNotification(appContext);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                boolean isNotificable;

                int finishResult = new RegistryPrefs(appContext).getInt("LastFinishedDT", 0);
                // A stored 0 means items were due or nothing was written, so a reminder is
                // allowed. Today's key means nothing was due today, so there is no reminder. A
                // value of -1 blocks reminders permanently until it changes.
                isNotificable = (finishResult != -1) && (finishResult < LastFinishedUpdater.currentDateKey());

                if (isNotificable && new RegistryPrefs(appContext).getBoolean("UseNotification")) {
                    int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    // With a 45-minute alarm, each of these hours gets one or two firings. The
                    // fixed id means a second post in the same hour replaces the first.
                    if (hourOfDay == 11 || hourOfDay == 17) {
                        final int NOTIFY_ID = 1;

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                        builder.setContentTitle(getString(R.string.app_name));
                        builder.setContentText(getString(R.string.MSG_NOTIFY_REMINDER));
                        builder.setSmallIcon(R.drawable.reminder);
                        // Tapping opens SplashActivity, and auto-cancel removes the notification
                        // at that point.
                        builder.setContentIntent(PendingIntent.getActivity(
                                this,
                                NOTIFY_ID,
                                new Intent(this, SplashActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));

                        builder.setDeleteIntent(NotificationEventReceiver.createDeleteIntent(this));

                        builder.setAutoCancel(true);

                        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                        manager.notify(NOTIFY_ID, builder.build());
                    }
                }
            }
        } finally {
            // Runs for every action and on exceptions, releasing the wake lock taken by
            // startWakefulService.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

}

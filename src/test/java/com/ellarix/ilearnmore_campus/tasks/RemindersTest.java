/*
 * Robolectric tests of the study reminder chain. A boot broadcast sets a repeating alarm, and the
 * alarm's broadcast starts NotificationIntentService, which posts a notification that opens
 * SplashActivity. The tests check that a reminder is posted only at 11 and 17 o'clock, only while
 * the "LastFinishedDT" key in RegistryPrefs shows study pending, and only while "UseNotification"
 * is on. The time of day is set by replacing the JVM's default time zone, which is restored after
 * each test.
 */
package com.ellarix.ilearnmore_campus.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ellarix.ilearnmore_campus.AppTestSupport;
import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.config.RegistryPrefs;
import com.ellarix.ilearnmore_campus.database.DatabaseManager;
import com.ellarix.ilearnmore_campus.database.ReviewPlanner;
import com.ellarix.ilearnmore_campus.main.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * Captured before setUp changes the default zone, so restoreZone can put the original back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private RegistryPrefs registry;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // Runs before the database is prepared, so everything the test does sees half past eleven,
        // a reminding hour.
        setHour(11);
        AppTestSupport.behindLicence();
        app = RuntimeEnvironment.getApplication();
        registry = new RegistryPrefs(app);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Calendar reads the JVM's clock: a zone of our own makes it half past the given hour. */
    private static void setHour(int hour) {
        // Milliseconds since UTC midnight. The offset is (2h+1)·1800000 minus that, so local time
        // is exactly h hours and 30 minutes. For example, for 17 it is 35 × 1800000 = 63000000 ms,
        // which is 17:30.
        long now = Calendar.getInstance().getTimeInMillis() % 86400000L;
        TimeZone.setDefault(new SimpleTimeZone((int) ((hour * 2 + 1) * 1800000L - now), "Test"));
    }

    private void runStartedService() {
        // The idle delivers the pending broadcast, whose receiver records a service start.
        // Robolectric does not run that service by itself, so handleIntent runs it here
        // synchronously.
        AppTestSupport.idle();
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(NotificationIntentService.class, service).create().handleIntent();
    }

    private boolean reminds() {
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        app.sendBroadcast(new Intent(app, NotificationEventReceiver.class).setAction("ACTION_START_NOTIFICATION_SERVICE"));
        runStartedService();
        return notifications.size() > 0;
    }

    @Test
    public void bootSetsTheAlarmThatPostsTheReminderWhileStudyIsPending() {
        ReviewPlanner.instance.dailyLimit = 5;
        ReviewPlanner.instance.refresh();
        // With five items pending, this leaves a state in which the alarm's run posts the
        // reminder.
        LastFinishedUpdater.updateLastFinished(app);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppTestSupport.idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Repeats every 2700000 ms, that is 45 minutes, and wakes the device (RTC_WAKEUP).
        assertEquals(45 * 60 * 1000, alarm.getIntervalMs());
        alarms.fireAlarm(alarm);
        runStartedService();

        assertEquals(1, notifications.size());
        Notification note = notifications.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.MSG_NOTIFY_REMINDER), shadowOf(note).getContentText());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
        // The service releases its wake lock once the reminder is posted.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void remindsOnlyAtElevenAndSeventeen() {
        registry.putInt("LastFinishedDT", 0);
        for (int hour = 0; hour < 24; hour++) {
            setHour(hour);
            // The message names the failing hour. Only 11 and 17 of the 24 hours should post a
            // reminder.
            assertEquals("hour " + hour, hour == 11 || hour == 17, reminds());
        }
    }

    @Test
    public void remindsOnlyWhileStudyIsPendingAndRemindersAreOn() {
        LastFinishedUpdater.updateLastFinished(app);
        // With nothing pending, the key is set to today's key and no reminder is posted.
        assertEquals(LastFinishedUpdater.currentDateKey(), registry.getInt("LastFinishedDT", 0));
        assertFalse(reminds());

        DatabaseManager.instance.database.execSQL("UPDATE B3FAK SET BDACL=7");
        LastFinishedUpdater.updateLastFinished(app);
        // After the table update, the key reads -1 and still no reminder is posted. An earlier day
        // key, set next, does post one until UseNotification is turned off.
        assertEquals(-1, registry.getInt("LastFinishedDT", 0));
        assertFalse(reminds());

        registry.putInt("LastFinishedDT", 20000101);
        assertTrue(reminds());
        registry.putBoolean("UseNotification", false);
        assertFalse(reminds());
    }
}

/*
 * Exercises the settings screen against a ServiceStub proxy, with a five-item plan in place. It
 * checks that options survive reopening, and that an e-mail change is validated, saved and sent to
 * the service. It also checks that a backup uploads and records its date, and that a double backup
 * tap leaves no polling timer or crash behind. Finally it checks that restore rebuilds the
 * progress tables, or reports that there is no backup. The progress helper snapshots the relevant
 * rows as text, so a restore is judged by comparing snapshots taken before and after.
 */
package com.ellarix.ilearnmore_campus.main;

import static com.ellarix.ilearnmore_campus.AppTestSupport.waitFor;
import static com.ellarix.ilearnmore_campus.AppTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ellarix.ilearnmore_campus.AppTestSupport;
import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.config.RegistryPrefs;
import com.ellarix.ilearnmore_campus.config.UserSettings;
import com.ellarix.ilearnmore_campus.database.ActivationManager;
import com.ellarix.ilearnmore_campus.database.DatabaseManager;
import com.ellarix.ilearnmore_campus.database.ReviewPlanner;
import com.ellarix.ilearnmore_campus.model.CalendarDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import servicestub.ServiceStub;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private ServiceStub server;
    private DatabaseManager database;
    private ReviewPlanner planner;
    private SettingsActivity settings;

    @Before
    public void openSettings() {
        database = AppTestSupport.behindLicence();
        planner = ReviewPlanner.instance;
        planner.dailyLimit = 5;
        planner.refresh();
        server = ServiceStub.start();
        server.useAsProxy();
        settings = open();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Opens the screen with its page extra set to main.
     */
    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("page", "main")).setup().get();
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /**
     * Polls until the latest toast matches the message, since the server call finishes later.
     */
    private void waitForToast(int message) {
        waitFor(() -> settings.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    private String progress() {
        // The first query keeps only rows with BDACL above zero. Each query is ordered so the same
        // data always yields the same text.
        return rows("SELECT I719D, BDACL, B1844R, B18A8R, B1BE1E, B1FFAE, B1BCBE FROM B3FAK WHERE BDACL > 0 ORDER BY I719D")
                + rows("SELECT * FROM P29CAG ORDER BY LACFE, L628L") + rows("SELECT * FROM P2A37G ORDER BY LACFE");
    }

    private void restore() {
        // Runs the restore task directly with the service URL and the local Restore.txt path,
        // because the Restore button only shows the upgrade message here, as a later test asserts.
        database.restoreTask = database.new RestoreTask(settings);
        database.restoreTask.execute("https://service.example/ILMRP.aspx",
                settings.getFileStreamPath("Restore.txt").getAbsolutePath());
        // Waits until the database reports no running task.
        waitFor(() -> !database.isTaskRunning());
    }

    @Test
    public void optionsAndVolumesAreKeptAfterReturn() {
        settings.findViewById(R.id.cbAutoPron).performClick();
        settings.findViewById(R.id.cbUseNotification).performClick();
        ((SeekBar) settings.findViewById(R.id.sbMsgVolume)).setProgress(0);
        ((SeekBar) settings.findViewById(R.id.sbPronVolume)).setProgress(35);
        ((NumberPicker) settings.findViewById(R.id.npItemCount)).setValue(12);
        // A message volume of zero is shown as off.
        assertEquals("off", text(R.id.tvMsgVolumVal));
        // The title button returns to MainActivity, and a fresh screen is then opened to read what
        // was stored.
        settings.findViewById(R.id.txtButtonTitle).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        settings = open();
        assertFalse(((CheckBox) settings.findViewById(R.id.cbAutoPron)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.cbUseNotification)).isChecked());
        assertEquals(0, ((SeekBar) settings.findViewById(R.id.sbMsgVolume)).getProgress());
        // The percent sign comes first in this label.
        assertEquals("%35", text(R.id.tvPronVolumVal));
        assertEquals(12, ((NumberPicker) settings.findViewById(R.id.npItemCount)).getValue());
        assertEquals(35, UserSettings.getInstance().pronVolume);
    }

    @Test
    public void emailChangeIsSavedAfterOkAndAnInvalidOneRefused() {
        ActivationManager activation = ActivationManager.getInstance();
        EditText email = settings.findViewById(R.id.etEmail);
        // A malformed entry is refused with a toast, and the activation e-mail stays empty.
        email.setText("learner(at)example");
        settings.findViewById(R.id.btnChangeEmail).performClick();
        assertEquals(settings.getString(R.string.MSG_INVALID_EMAIL), ShadowToast.getTextOfLatestToast());
        assertEquals("", activation.eMail);

        // Surrounding spaces are trimmed before saving.
        email.setText(" learner@example.com ");
        settings.findViewById(R.id.btnChangeEmail).performClick();
        waitForToast(R.string.MAG_EMAIL_CHANGED);
        assertEquals("learner@example.com", new RegistryPrefs(settings).getString("EMailKey", ""));
        // The stub holds the new e-mail under the device's display serial, and it received the
        // call over TLS.
        assertEquals("learner@example.com", server.email(activation.getDisplaySerial()));
        assertTrue(server.heardOverTls("ILMUE.aspx"));
    }

    @Test
    public void backupIsUploadedAndItsDateShown() {
        CalendarDate today = new CalendarDate();
        // Fields are zero-padded to two digits and joined with backslashes, so month 3 and day 7
        // become 03 and 07.
        String date = String.format("%02d\\%02d\\%02d", today.year, today.month, today.day);
        assertFalse(text(R.id.tvLastBackup).contains(date));

        settings.findViewById(R.id.btnBackup).performClick();
        waitForToast(R.string.TEXT_BACKUP_SUCCESSFUL);
        waitFor(() -> text(R.id.tvLastBackup).contains(date));
        // The same string is stored as LastBackupDT in the settings preferences.
        assertEquals(date, settings.getSharedPreferences(UserSettings.getInstance().prefsName, 0)
                .getString("LastBackupDT", ""));
        assertTrue(server.heardOverTls("ILMBP.aspx"));
    }

    @Test
    public void aSecondBackupTapWhilePollingLeavesNoTimerBehind() throws InterruptedException {
        // Uncaught exceptions from any thread are collected instead of lost. The previous handler
        // is restored in finally so later tests are unaffected.
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            settings.findViewById(R.id.btnBackup).performClick();
            settings.findViewById(R.id.btnBackup).performClick();
            // After the timer is gone, the short sleep gives any late timer task a chance to throw
            // before the check.
            waitFor(() -> settings.pollTimer == null);
            Thread.sleep(300);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    @Test
    public void restoreRebuildsTheTablesFromTheUploadedBackup() {
        // Seeds progress by updating one planned item and logging a session for today, then takes
        // the snapshot.
        int answered = planner.items.get(0).id;
        database.updateItem(answered, 2, 1, 0, 40, planner.dateKeyAfter(1));
        database.sessionTable.insertSession(planner.todayKey(), 1, 4, 1, 200);
        String before = progress();

        settings.findViewById(R.id.btnBackup).performClick();
        waitForToast(R.string.TEXT_BACKUP_SUCCESSFUL);
        // Clears both tables and resets the five planned items, so restore has all of that data to
        // rebuild.
        database.clearTable("P29CAG");
        database.clearTable("P2A37G");
        for (int i = 0; i < 5; i++)
            planner.resetItem(planner.items.get(i).id);

        settings.findViewById(R.id.btnRestore).performClick();
        assertEquals(settings.getString(R.string.MSG_UPGRADE_ME), ShadowToast.getTextOfLatestToast());

        restore();
        assertEquals(settings.getString(R.string.TEXT_RESTORE_SUCCESSFUL), ShadowToast.getTextOfLatestToast());
        assertEquals(before, progress());
        // Box 1 is expected to hold four items again, and the study state to read 1.
        assertEquals(4, database.countItemsInBox(1));
        assertEquals(1, planner.getStudyState());
    }

    @Test
    public void noUploadedBackupIsReportedAsNoBackup() {
        String before = progress();
        // With no backup uploaded to the stub, restore reports that there is none and leaves the
        // data unchanged.
        restore();
        assertEquals(settings.getString(R.string.TEXT_NO_BACKUP), ShadowToast.getTextOfLatestToast());
        assertEquals(before, progress());
    }
}

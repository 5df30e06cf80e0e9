package com.ellarix.ilearnmore_campus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;

import com.ellarix.ilearnmore_campus.config.AppConstants;
import com.ellarix.ilearnmore_campus.config.UserSettings;
import com.ellarix.ilearnmore_campus.database.ActivationManager;
import com.ellarix.ilearnmore_campus.database.DatabaseManager;
import com.ellarix.ilearnmore_campus.database.ReviewPlanner;
import com.ellarix.ilearnmore_campus.tasks.LastFinishedUpdater;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Set-up shared by the tests: the app's singletons as SplashActivity builds them, and waiting for
 * the timers, threads and tasks that post to the main looper.
 */
public final class AppTestSupport {

    /** Forgets the singletons a previous test left in this class loader. */
    public static void reset() {
        // Static instances outlive a test in the same class loader. Without clearing them,
        // getInstance would hand back the earlier test's objects.
        ActivationManager.instance = null;
        DatabaseManager.instance = null;
        ReviewPlanner.instance = null;
        // UserSettings keeps its instance, so only its preferences name is cleared.
        UserSettings.getInstance().prefsName = null;
    }

    /** What SplashActivity sets up before the main screen, through the app's own calls. */
    public static DatabaseManager behindLicence() {
        reset();
        Application app = RuntimeEnvironment.getApplication();
        ActivationManager activation = ActivationManager.getInstance(app);
        DatabaseManager database = DatabaseManager.getInstance(activation, app);
        ReviewPlanner.getInstance(database, activation, app);
        // Opens the first database and waits for its background task, because the steps below read
        // it.
        database.selectDatabase(0);
        waitFor(() -> !database.isTaskRunning());
        LastFinishedUpdater.updateLastFinished(app);
        AppConstants.setCurrentDb(app.getString(R.string.app_title));
        // Must be set before load, so the settings are read from the first database's preferences.
        UserSettings.getInstance().prefsName = AppConstants.dbNames[0];
        UserSettings.getInstance().load(app);
        return database;
    }

    /** The rows of a query on the current database, as "a,b;c,d;". */
    public static String rows(String sql) {
        StringBuilder rows = new StringBuilder();
        Cursor cursor = DatabaseManager.instance.database.rawQuery(sql, null);
        // Every column is read with getInt, so this helper suits numeric columns only.
        while (cursor.moveToNext())
            for (int i = 0; i < cursor.getColumnCount(); i++)
                rows.append(cursor.getInt(i)).append(i + 1 < cursor.getColumnCount() ? "," : ";");
        cursor.close();
        return rows.toString();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time. Each pass sleeps 20 ms so background threads can run,
        // then drains the main looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
            idle();
        }
    }
}

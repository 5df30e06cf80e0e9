/*
 * Checks the results screen that follows a test session: accuracy, level and persistence badges,
 * Persian-calendar dates, time spent, sharing, the exit confirmation and the drawer. The first
 * test reaches the screen the real way, answering two items in TestActivity and launching the
 * intent that activity starts. The second test seeds the session table directly and launches the
 * screen with an empty intent. Helpers read a TextView's text, read the drawable an ImageView was
 * made from, and click a button on the latest dialog.
 */
package com.ellarix.ilearnmore_campus.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.icu.util.Calendar;
import android.icu.util.ULocale;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellarix.ilearnmore_campus.AppTestSupport;
import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.database.DatabaseManager;
import com.ellarix.ilearnmore_campus.database.ReviewPlanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.ZoneId;

@RunWith(RobolectricTestRunner.class)
public class PostTestActivityTest {
    private DatabaseManager database;
    private ReviewPlanner planner;
    private PostTestActivity results;

    @Before
    public void setUp() {
        database = AppTestSupport.behindLicence();
        planner = ReviewPlanner.instance;
    }

    private void launch(Intent intent) {
        results = Robolectric.buildActivity(PostTestActivity.class, intent).setup().get();
    }

    private String text(int id) {
        return ((TextView) results.findViewById(id)).getText().toString();
    }

    /**
     * Returns the drawable resource the image was created from, so badges are compared by their
     * R.drawable id.
     */
    private int image(int id) {
        return shadowOf(((ImageView) results.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Builds the date as the screen shows it. The day offset is applied in local time at noon,
     * read in the ICU Persian calendar and printed as year/month/day without padding. ICU months
     * start at zero, hence the plus one, so the first month prints as 1.
     */
    private static String persianDate(int days) {
        Calendar date = Calendar.getInstance(new ULocale("en@calendar=persian"));
        date.setTimeInMillis(LocalDate.now().plusDays(days).atTime(12, 0)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        return date.get(Calendar.YEAR) + "/" + (date.get(Calendar.MONTH) + 1) + "/" + date.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Idles after the click so the dialog's handler has run before the asserts.
     */
    private void confirmExit(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppTestSupport.idle();
    }

    @Test
    public void aTestAnsweredRightShowsFullBadgesAndExits() {
        // A daily limit of two, applied by refresh, makes the session exactly two items, so two
        // right answers give 100% on every badge.
        planner.dailyLimit = 2;
        planner.refresh();
        TestActivity test = Robolectric.buildActivity(TestActivity.class, new Intent()).setup().get();
        TestActivityTest.answer(test, true);
        TestActivityTest.answer(test, true);
        launch(shadowOf(test).getNextStartedActivity());

        assertEquals("100%", text(R.id.txtAccuracy));
        assertEquals(R.drawable.baccuracy3, image(R.id.ivAccuracybadge));
        assertEquals("100%", text(R.id.txtTodayLevelbadge));
        assertEquals(R.drawable.bl1, image(R.id.ivLevelbadge));
        assertEquals("100%", text(R.id.txtPersistance));
        assertEquals(R.drawable.btime3, image(R.id.ivTodayTimeBadge));
        // Today's date is shown as the test date and tomorrow's as the next test day.
        assertEquals(persianDate(0), text(R.id.txtTodayDate));
        assertEquals(persianDate(1), text(R.id.txtNextTestDay));
        // The expected seconds come from the stored sessions rather than a fixed number, since the
        // real test recorded however much time passed.
        int seconds = database.queryInt("SELECT Sum(T11FAE) AS T FROM P29CAG;", "T");
        View clock = results.findViewById(R.id.clckTodayTimeSpent);
        assertEquals(seconds + " sec", ((TextView) clock.findViewById(R.id.txtClockValue)).getText().toString());

        results.findViewById(R.id.llRecommend).performClick();
        // Sharing goes through a chooser that wraps the ACTION_SEND intent.
        Intent chooser = shadowOf(results).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(results.getString(R.string.MSG_SHARE), send.getStringExtra(Intent.EXTRA_TEXT));

        results.findViewById(R.id.txtButtonTitle).performClick();
        confirmExit(AlertDialog.BUTTON_POSITIVE);
        assertTrue(results.isFinishing());
    }

    @Test
    public void onlyTodaysSessionsCountAndTheMenuLeadsToTheDashboard() {
        // Only today's row may count. The screen's 30 sec and 50% come from today's row alone,
        // whereas adding yesterday's 50 would give 80 sec.
        database.sessionTable.insertSession(TestActivityTest.dayKey(-1), 1, 10, 0, 50);
        database.sessionTable.insertSession(TestActivityTest.dayKey(0), 2, 1, 1, 30);
        launch(new Intent());

        assertEquals("50%", text(R.id.txtAccuracy));
        assertEquals(R.drawable.baccuracy_empty, image(R.id.ivAccuracybadge));
        // On this path persistence shows dashes, the time badge is the empty one, and no next test
        // day is shown.
        assertEquals("---", text(R.id.txtPersistance));
        assertEquals(R.drawable.btime_empty, image(R.id.ivTodayTimeBadge));
        assertEquals("", text(R.id.txtNextTestDay));
        View clock = results.findViewById(R.id.clckTodayTimeSpent);
        assertEquals("30 sec", ((TextView) clock.findViewById(R.id.txtClockValue)).getText().toString());
        // The minute bar's progress matches today's 30.
        assertEquals(30, ((ProgressBar) clock.findViewById(R.id.pbMinutes)).getProgress());

        results.findViewById(R.id.ivNext).performClick();
        // Choosing the negative button keeps the screen open.
        confirmExit(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(results.isFinishing());

        ListView menu = results.findViewById(R.id.drawer_list);
        // Row 1 of the drawer opens MainActivity and closes this screen.
        menu.performItemClick(menu.getChildAt(1), 1, menu.getItemIdAtPosition(1));
        assertEquals(MainActivity.class.getName(),
                shadowOf(results).getNextStartedActivity().getComponent().getClassName());
        assertTrue(results.isFinishing());
    }
}

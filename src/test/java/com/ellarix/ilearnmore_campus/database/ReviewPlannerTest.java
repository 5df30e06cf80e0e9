/*
 * Tests ReviewPlanner, the shared singleton that picks items for review. It covers the planner's
 * study state, its yyyyMMdd integer date keys, its per-day statistics and the cursor it opens when
 * loading an item. Each test gets a database from AppTestSupport.behindLicence and sets dailyLimit
 * to 5. refresh must run before counts and item lists reflect the database.
 */
package com.ellarix.ilearnmore_campus.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.ellarix.ilearnmore_campus.AppTestSupport;
import com.ellarix.ilearnmore_campus.model.DayRecord;
import com.ellarix.ilearnmore_campus.model.ItemGuideSummary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ReviewPlannerTest {
    private DatabaseManager database;
    private ReviewPlanner planner;

    @Before
    public void setUp() {
        database = AppTestSupport.behindLicence();
        planner = ReviewPlanner.instance;
        // The limit lives on the shared instance, so every test sets it again rather than relying
        // on what the previous test left.
        planner.dailyLimit = 5;
    }

    private static int key(Calendar day) {
        // Locale.US keeps the formatted digits ASCII so parseInt accepts them; the result is the
        // same yyyyMMdd key the planner produces.
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(day.getTime()));
    }

    private static int key(DayRecord record) {
        // Builds the same key from a record's parts, e.g. month 3 and day 7 add 300 + 7 to the
        // year times 10000.
        return record.year * 10000 + record.month * 100 + record.day;
    }

    @Test
    public void studyStatesOnTheShippedData() {
        // Before refresh the planner reports state 1; after refresh five items sit in box 1 and
        // the state becomes 2.
        assertEquals(1, planner.getStudyState());
        planner.refresh();
        assertEquals(5, planner.countBoxItems(1));
        assertEquals(2, planner.getStudyState());
        for (ItemGuideSummary item : planner.items)
            database.updateItem(item.id, 2, 1, 0, 20, planner.dateKeyAfter(2));
        assertEquals(4, planner.getStudyState());
    }

    @Test
    public void dateKeysAreYearMonthDay() {
        Calendar day = Calendar.getInstance();
        assertEquals(key(day), planner.todayKey());
        day.add(Calendar.DAY_OF_MONTH, 40);
        assertEquals(key(day), planner.dateKeyAfter(40));
        // Adding 40 days and then taking away 41 lands one day before today, so any month or year
        // rollover is worked out by Calendar and compared against dateKeyAfter(-1).
        day.add(Calendar.DAY_OF_MONTH, -41);
        assertEquals(key(day), planner.dateKeyAfter(-1));
    }

    @Test
    public void dayStatsFromTheGivenDayLoggedOrEstimated() {
        planner.refresh();
        int yesterday = planner.dateKeyAfter(-1);
        // The third and fourth arguments are correct and wrong counts: 3+1+2+2 gives the total of
        // 8, 3+2 the 5 correct, and 120+40 the 160 seconds.
        database.sessionTable.insertSession(yesterday, 1, 3, 1, 120);
        database.sessionTable.insertSession(yesterday, 2, 2, 2, 40);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -1);

        // Calendar months count from 0, so one is added to get the month number the planner
        // expects.
        List<DayRecord> days = planner.getDayStats(start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1,
                start.get(Calendar.DAY_OF_MONTH));
        // The planner returns 31 consecutive days from the given one, so index 0 is yesterday and
        // index 30 is 29 days after today.
        assertEquals(31, days.size());
        DayRecord logged = days.get(0);
        assertEquals(yesterday, key(logged));
        assertFalse(logged.estimated);
        assertEquals(8, logged.total);
        assertEquals(5, logged.correct);
        assertEquals(160, logged.totalTime);
        DayRecord today = days.get(1);
        assertEquals(planner.todayKey(), key(today));
        // Today has no session, so its figures are estimated: five items, none counted correct,
        // and time at 160 seconds over 8 answers, 20 per item, times 5, which is 100.
        assertTrue(today.estimated);
        assertEquals(5, today.total);
        assertEquals(0, today.correct);
        assertEquals(5 * 160 / 8, today.totalTime);
        DayRecord last = days.get(30);
        assertEquals(planner.dateKeyAfter(29), key(last));
        assertEquals(0, last.total);
    }

    @Test
    public void loadingAnItemClosesItsCursor() {
        List<Cursor> cursors = new ArrayList<>();
        // Reopens the same file with a cursor factory that records every cursor the database
        // creates, so the test can see each query loadItem runs.
        database.database = SQLiteDatabase.openDatabase(database.database.getPath(), (db, driver, table, query) -> {
            Cursor cursor = new SQLiteCursor(driver, table, query);
            cursors.add(cursor);
            return cursor;
        }, SQLiteDatabase.OPEN_READWRITE);

        assertEquals(1, planner.loadItem(1).id);
        // Exactly one query is expected, and its cursor must already be closed when loadItem
        // returns.
        assertEquals(1, cursors.size());
        assertTrue(cursors.get(0).isClosed());
    }
}

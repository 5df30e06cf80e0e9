/*
 * Drives CalendarFragment inside MainActivity. The fragment is a pager of 48 month pages whose
 * page 24 is the current month, with arrows to move between pages and accuracy, persistence and
 * time views filled for a chosen day. Setup logs a session and a daily log row on the first day of
 * last month, converted to a Gregorian yyyyMMdd key, then opens the calendar tab. The looper is
 * idled after each launch and click so posted work finishes before anything is asserted.
 */
package com.ellarix.ilearnmore_campus.main;

import static com.ellarix.ilearnmore_campus.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellarix.ilearnmore_campus.AppTestSupport;
import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.database.CalendarConverter;
import com.ellarix.ilearnmore_campus.database.DatabaseManager;
import com.ellarix.ilearnmore_campus.database.PersianFormat;
import com.ellarix.ilearnmore_campus.database.ReviewPlanner;
import com.ellarix.ilearnmore_campus.model.CalendarDate;
import com.ellarix.ilearnmore_campus.model.GregorianDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalendarFragmentTest {
    private final CalendarDate today = new CalendarDate();
    private CalendarFragment calendar;

    @Before
    public void setUp() {
        DatabaseManager database = AppTestSupport.behindLicence();
        ReviewPlanner planner = ReviewPlanner.instance;
        planner.dailyLimit = 5;
        planner.refresh();
        // The seeded day is always the first of the previous month, so it exists whatever today
        // is.
        CalendarDate lastMonth = month(-1);
        GregorianDate first = CalendarConverter.toGregorian(new CalendarDate(lastMonth.year, lastMonth.month, 1));
        int key = first.year * 10000 + first.month * 100 + first.day;
        database.sessionTable.insertSession(key, 1, 3, 1, 45);
        ContentValues log = new ContentValues();
        // Writes the daily log row directly by its raw column names, with 4 and 1 in the two count
        // columns.
        log.put("LACFE", key);
        log.put("I844E", 4);
        log.put("L3FEE", 1);
        database.insert("P2A37G", log);

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        idle();
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1).performClick();
        idle();
        // FragmentPagerAdapter tags its pages "android:switcher:" plus the pager id and position,
        // which is how the fragment is found.
        calendar = (CalendarFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
    }

    private CalendarDate month(int ahead) {
        // Counts months through a zero-based index, e.g. month 1 with ahead -1 gives year times 12
        // minus 1, which divides back to month 12 of the year before.
        int index = today.year * 12 + today.month - 1 + ahead;
        return new CalendarDate(index / 12, index % 12 + 1, 1);
    }

    private String title() {
        return ((TextView) calendar.rootView.findViewById(R.id.tvMonthName)).getText().toString();
    }

    private void click(int id, int times) {
        for (int i = 0; i < times; i++) {
            calendar.rootView.findViewById(id).performClick();
            idle();
        }
    }

    private void assertShown(String accuracy, String persistence, String time) {
        assertEquals(accuracy, calendar.accuracyValueText.getText().toString());
        assertEquals(persistence, calendar.persistenceValueText.getText().toString());
        assertEquals(time, calendar.clockValueText.getText().toString());
    }

    @Test
    public void todayShowsItsItemsAndAChosenDayFillsTheViews() {
        assertEquals(48, calendar.pagerAdapter.getCount());
        assertEquals(PersianFormat.formatDate(today), title());
        CalendarMonthFragment thisMonth = (CalendarMonthFragment) calendar.pagerAdapter.getCachedFragment(24);
        String cell = thisMonth.dayViews[today.day - 1].getText().toString();
        // Today's cell starts with its day number as toPersianDigits writes it and ends with "#5",
        // the items planned for today.
        assertTrue(cell, cell.startsWith(PersianFormat.toPersianDigits(today.day)) && cell.endsWith("#5"));
        assertShown("0%", "0%", "55 sec");

        // The next arrow moves to page 25, which holds the month before this one, so pages after
        // 24 go back in time.
        click(R.id.ivNextMonth, 1);
        assertEquals(25, calendar.currentPage);
        assertEquals(PersianFormat.formatDate(month(-1)), title());
        calendar.currentFragment.dayViews[0].performClick();
        // The seeded day shows 75% from 3 correct of 4 answers, 80% from the log row's 4 against
        // 1, and the session's 45 on the bar.
        assertShown("75%", "80%", "45 sec");
        assertEquals(45, calendar.minutesBar.getProgress());

        // Two steps back from page 25 reach page 23, the month after this one.
        click(R.id.ivPrevMonth, 2);
        assertEquals(23, calendar.currentPage);
        assertEquals(PersianFormat.formatDate(month(1)), title());

        // Each pair is a tapped view id and the string its toast must show.
        int[][] tips = {{R.id.pbCalendarAccuracy, R.string.MSG_CALENDAR_ACCURACY},
                {R.id.pbCalendarPersistence, R.string.MSG_PERSISTENCE}, {R.id.clckTimeSpent, R.string.MSG_CALENDAR_TIME_SPENT}};
        for (int[] tip : tips) {
            click(tip[0], 1);
            assertEquals(calendar.getString(tip[1]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aRecreatedCalendarShowsItsMonthPagesAgain() {
        FragmentManager manager = calendar.getActivity().getSupportFragmentManager();
        // Detaching and attaching rebuilds the fragment's view, so the check below needs the
        // cached month page to sit again under the new pager.
        manager.beginTransaction().detach(calendar).commit();
        manager.executePendingTransactions();
        manager.beginTransaction().attach(calendar).commit();
        manager.executePendingTransactions();
        idle();
        assertEquals(calendar.rootView.findViewById(R.id.calendar_pager),
                calendar.pagerAdapter.getCachedFragment(24).getView().getParent());
    }

    @Test
    public void theArrowsStopAtTheLastMonthPage() {
        // From page 24, 24 taps would reach 48, past the last page, so the arrow must stop at 47,
        // 23 months back.
        click(R.id.ivNextMonth, 24);
        assertEquals(47, calendar.currentPage);
        assertEquals(PersianFormat.formatDate(month(-23)), title());
    }
}

/*
 * Tests CalendarConverter against fixed Persian–Gregorian pairs in both directions. It then walks
 * 3000 consecutive days from 2020, checking that each converts back unchanged and that Persian
 * dates advance by exactly one day. Finally it checks that CalendarDate.setDay accepts the last
 * real day of a month and rejects one past it.
 */
package com.ellarix.ilearnmore_campus.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ellarix.ilearnmore_campus.model.CalendarDate;
import com.ellarix.ilearnmore_campus.model.GregorianDate;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarConverterTest {

    private static String text(CalendarDate date) {
        return date.year + "/" + date.month + "/" + date.day;
    }

    private static String text(GregorianDate date) {
        return date.year + "-" + date.month + "-" + date.day;
    }

    @Test
    public void knownDatesBothWays() {
        // Each row holds a Persian year, month and day, then the Gregorian date it must match;
        // 1399/12/30 exercises a 30-day last month.
        int[][] known = {{1403, 1, 1, 2024, 3, 20}, {1405, 1, 1, 2026, 3, 21}, {1399, 12, 30, 2021, 3, 20},
                {1405, 9, 22, 2026, 12, 13}, {1402, 7, 1, 2023, 9, 23}};
        for (int[] k : known) {
            assertEquals(k[3] + "-" + k[4] + "-" + k[5], text(CalendarConverter.toGregorian(new CalendarDate(k[0], k[1], k[2]))));
            assertEquals(k[0] + "/" + k[1] + "/" + k[2], text(CalendarConverter.toPersian(new GregorianDate(k[3], k[4], k[5]))));
        }
    }

    @Test
    public void everyDayRoundTripsAndFollowsTheDayBefore() {
        Calendar day = new GregorianCalendar(2020, Calendar.JANUARY, 1);
        CalendarDate before = null;
        // 3000 days from 2020-01-01 run past several Persian new years, including leap and common
        // ones.
        for (int i = 0; i < 3000; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            GregorianDate gregorian = new GregorianDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
            CalendarDate persian = CalendarConverter.toPersian(gregorian);
            assertEquals(text(gregorian), text(CalendarConverter.toGregorian(persian)));
            if (before != null) {
                // The only accepted successors are the next day in the same month, day 1 of the
                // next month in the same year, or 1/1 after month 12. A skipped, repeated or
                // backward day fails.
                boolean next = persian.day == before.day + 1 && persian.month == before.month && persian.year == before.year
                        || persian.day == 1 && (persian.month == before.month + 1 && persian.year == before.year
                        || persian.month == 1 && before.month == 12 && persian.year == before.year + 1);
                assertTrue(text(before) + " -> " + text(persian), next);
            }
            before = persian;
        }
    }

    @Test
    public void setDayRefusesADayPastTheMonth() {
        // Month 6 has 31 days and 1399's month 12 has 30, so these must not throw.
        new CalendarDate(1405, 6, 1).setDay(31);
        new CalendarDate(1399, 12, 1).setDay(30);
        // Month 7 has only 30 days, 1402's month 12 has only 29, and day 0 fails the day < 1
        // check.
        assertThrows(RuntimeException.class, () -> new CalendarDate(1405, 7, 1).setDay(31));
        assertThrows(RuntimeException.class, () -> new CalendarDate(1402, 12, 1).setDay(30));
        assertThrows(RuntimeException.class, () -> new CalendarDate(1405, 1, 1).setDay(0));
    }
}

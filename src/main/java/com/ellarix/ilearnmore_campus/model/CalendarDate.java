package com.ellarix.ilearnmore_campus.model;

import com.ellarix.ilearnmore_campus.database.CalendarConverter;

/**
 * A date in the Persian (Solar Hijri) calendar; month and day start at 1.
 */
public final class CalendarDate {
    /** Month names indexed by month 1 to 12. */
    public static final String[] monthNames = {"", "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد",
            "شهریور", "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};

    public int year;
    public int month;
    public int day;

    /** Today. */
    public CalendarDate() {
        // Derived from today's Gregorian date through the converter, so both calendars name the
        // same day.
        CalendarDate today = CalendarConverter.toPersian(new GregorianDate());
        year = today.year;
        month = today.month;
        day = today.day;
    }

    public CalendarDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * Throws a RuntimeException for a day that this month does not have.
     */
    public void setDay(int day) {
        // A day past the month's end comes back from the round trip in the next month. For
        // example, day 31 of month 7 returns as month 8 day 1 and is rejected, leaving this date
        // unchanged.
        CalendarDate check = CalendarConverter.toPersian(
                CalendarConverter.toGregorian(new CalendarDate(year, month, day)));
        if (day < 1 || check.month != month || check.day != day)
            throw new RuntimeException("day " + day + " is out of range!");
        this.day = day;
    }
}

package com.ellarix.ilearnmore_campus.model;

import java.util.Calendar;

/**
 * A date in the Gregorian calendar; month and day start at 1.
 */
public final class GregorianDate {
    /** Days of each month in a common year, indexed by month 1 to 12. */
    public static final int[] daysInMonth = {0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    public int year;
    public int month;
    public int day;

    /** Today. */
    public GregorianDate() {
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        // Calendar months start at 0, so 1 is added to keep months 1 to 12.
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
    }

    public GregorianDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * 2000 and 2024 are leap years, 1900 is not. daysInMonth lists 28 for February, so a leap year
     * needs one more.
     */
    public boolean isLeapYear() {
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    }
}

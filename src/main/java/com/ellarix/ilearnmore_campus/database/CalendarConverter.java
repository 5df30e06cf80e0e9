/*
 * Converts between Persian and Gregorian dates through the Julian Day Number (JDN), a running
 * count of days. Persian years follow an arithmetic rule built on a 2820-year cycle of 1029983
 * days, counted from year 474. julianDayNumber gives the JDN of the first day of a month.
 * toGregorian rebuilds the JDN of a day and splits it into a Gregorian date. toPersian builds the
 * JDN from a Gregorian date, then finds the Persian year, month and day. Days up to JDN 2299160,
 * before the 1582 reform, are read and written in the Julian calendar.
 */
package com.ellarix.ilearnmore_campus.database;

import com.ellarix.ilearnmore_campus.model.CalendarDate;
import com.ellarix.ilearnmore_campus.model.GregorianDate;

/**
 *  Converts dates between the Persian (Solar Hijri) and Gregorian calendars.
 */

public final class CalendarConverter {

    /**
     * Returns the JDN of day 1 of the given Persian month; toPersian calls it with month 1 to find
     * where a year starts. Negative years move up by one because there is no year zero.
     */
    private static long julianDayNumber(int year, int month) {
        int baseYear = 474;
        long epbase;

        if (year >= 0) {
            epbase = year - baseYear;
        } else
            epbase = year + 1 - baseYear;

        // Position of the year inside its 2820-year cycle; epbase / 2820 below then adds 1029983
        // days for each whole cycle.
        long epyear = baseYear + (epbase%2820);

        long mdays;
        // Months 1-6 have 31 days and the rest have 30, so the days before month m are 31(m-1) up
        // to month 7 and 30(m-1)+6 after it; month 8 gives 216 = 6*31 + 30.
        if( month <= 7) {
            mdays = (month-1)*31;
        } else
            mdays = (month-1)*30+6;
        // Adds the leap days accumulated within the cycle, the 365-day years, the whole cycles and
        // the JDN base, so year 1 month 1 yields 1948321.
        long numberOfDays = mdays + (((epyear * 682 - 110) / 2816) + (epyear-1) * 365 + epbase / 2820 * 1029983 + 1948320 + 1);
        return numberOfDays;
    }

    public static GregorianDate toGregorian(CalendarDate persianDate) {
        long week;
        long quadriCent;
        long remainder;
        long secondNumOfDay;
        long secondPartCol;
        long thirdPartCol;
        long doubledNumber;
        long numYears;

        int jDay = persianDate.day;
        int jMonth = persianDate.month;
        int jYear = persianDate.year;
        int baseYear = 474;
        long epbase;

        if (jYear >= 0) {
            epbase = jYear - baseYear;
        } else
            epbase = jYear + 1 - baseYear;

        long epyear = baseYear + (epbase%2820);

        long mdays;
        if( jMonth <= 7) {
            mdays = (jMonth-1)*31;
        } else
            mdays = (jMonth-1)*30+6;

        // Same sum as julianDayNumber but with jDay in place of 1. For Persian 1/1/1, epbase =
        // -473 and epyear = 1, every cycle term is 0, and jDayNo = 1 + 1948320 = 1948321.
        long jDayNo = mdays + jDay
                + (((epyear * 682 - 110) / 2816) + (epyear-1) * 365
                + epbase / 2820 * 1029983
                + 1948320);

        // A JDN above 2299160 is split into a Gregorian date; earlier days take the
        // Julian-calendar branch.
        if (jDayNo > 2299160) {
            long numberOfDays = jDayNo + 68569;
            quadriCent = 4 * numberOfDays / 146097;
            remainder = numberOfDays - (146097 * quadriCent + 3) / 4;
            numYears = 4000 * (remainder + 1) / 1461001;
            secondNumOfDay = remainder - 1461 * numYears / 4 + 31;
            secondPartCol = 80 * secondNumOfDay / 2447;
            jDay = (int) (secondNumOfDay - (2447 * secondPartCol) / 80);
            thirdPartCol = secondPartCol / 11;
            jMonth = (int) (secondPartCol + 2 - (12 * thirdPartCol));
            jYear = (int) (100 * (quadriCent - 49) + numYears + thirdPartCol);
        } else {
            // Traced for JDN 1948321: doubledNumber 1949723, numYears 1334, remainder 749, week 2,
            // secondNumOfDay 49, secondPartCol 1, which gives day 19, month 3 and year 5336 + 2 -
            // 4716 = 622, i.e. 19 March 622.
            doubledNumber = jDayNo + 1402;
            numYears = (doubledNumber - 1) / 1461;
            remainder = doubledNumber - 1461 * numYears;
            week = (remainder - 1) / 365 - remainder / 1461;
            secondNumOfDay = remainder - 365 * week + 30;
            secondPartCol = secondNumOfDay * 80 / 2447;
            jDay = (int) (secondNumOfDay - 2447 * secondPartCol / 80);
            thirdPartCol = secondPartCol / 11;
            jMonth = (int) (secondPartCol + 2 - 12 * thirdPartCol);
            jYear = (int) (numYears * 4 + week + thirdPartCol - 4716);
        }
        return new GregorianDate(jYear, jMonth, jDay);
    }

    public static CalendarDate toPersian(GregorianDate gregorianDate) {
        long jMonth;
        long jWeek;
        long jPartCol;
        long dayOfYear;
        long firstPartRem;
        long secondPartRem;
        long jBCol;
        long jDivBCol;
        long jYear;
        long julianDate;
        long depochDays;
        long div;
        long modulo;
        long dayOfMonth;
        long extraDays;
        long thirdPartCol;

        long mDay = gregorianDate.day;
        long mMonth = gregorianDate.month;
        long mYear = gregorianDate.year;
        int baseYear = 474;
        if ((mYear > 1582) || ((mYear == 1582) && (mMonth > 10)) || ((mYear == 1582) && (mMonth == 10) && (mDay > 14))) {

            // Integer division gives -1 for January and February and 0 for later months, so the
            // formula counts those two months as the end of the previous year.
            jWeek = (mMonth-14)/12;
            jPartCol = (1461*(mYear + 4800 + jWeek))/4;

            extraDays = mMonth-2-12*jWeek;
            jBCol = (367*extraDays)/12;

            jDivBCol = (mYear + 4900 + jWeek )/100;

            secondPartRem = (3*jDivBCol)/4;
            julianDate = mDay+jPartCol+jBCol-secondPartRem-32075;
        }
        else {
            // dates before the Gregorian reform use the Julian calendar
            julianDate = 367 * mYear - (mYear + 5001 + (mMonth - 9) / 7) * 7 / 4 + mMonth * 275 / 9 + mDay + 1729777;
        }

        // Day offset from the first day of Persian year 475. jDivBCol then counts whole 2820-year
        // cycles, and firstPartRem is the day within the current cycle.
        depochDays = julianDate - julianDayNumber(baseYear + 1, 1);
        jDivBCol = depochDays / 1029983;
        firstPartRem = depochDays % 1029983;

        // The last day of a cycle, at offset 1029982, is set directly to year 2820 of the cycle.
        // Here jMonth holds the year within the cycle, not a month.
        if (firstPartRem == 1029982 ) {
            jMonth = 2820;
        } else {
            long numOfCycle = firstPartRem / 366;
            long reminderNumOfDays = firstPartRem % 366;
            // Estimates the year within the cycle from whole 366-day blocks (numOfCycle) plus the
            // leftover days; the floor of div / 1028522 adds the years that the 366-day estimate
            // falls short by.
            div = ((numOfCycle * 2134) + (reminderNumOfDays * 2816) + 2815);
            modulo = (long) Math.floor(div / 1028522.0);
            jMonth = modulo + numOfCycle + 1;
        }
        jYear = (int) (jDivBCol * 2820 + jMonth + baseYear);

        // There is no year zero, so a computed 0 becomes -1, matching the negative-year shift in
        // julianDayNumber.
        if (jYear <= 0)
            jYear--;

        jPartCol = julianDayNumber((int)jYear, 1);
        dayOfYear = julianDate - jPartCol + 1;

        // The first 186 days fill six 31-day months. Day 186 gives month ceil(186/31) = 6, day 31.
        // Day 187 gives month ceil(181/30) = 7, day 187 - 180 - 6 = 1. Day 366 gives month 12, day
        // 30.
        if (dayOfYear <= 186) {
            thirdPartCol = (long) Math.ceil(dayOfYear / 31.0);
            jMonth = thirdPartCol;
            dayOfMonth = dayOfYear-(31 * (jMonth-1));
        } else {
            thirdPartCol = (long) Math.ceil((dayOfYear - 6) / 30.0);
            jMonth = thirdPartCol;
            dayOfMonth = dayOfYear-(30 * (jMonth-1))-6;
        }

        return new CalendarDate((int)jYear,(int)jMonth,(int)dayOfMonth);
    }
}

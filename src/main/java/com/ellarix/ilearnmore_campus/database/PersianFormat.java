/*
 * Formats numbers, Persian dates and durations for display, writing digits as Persian numerals.
 */
package com.ellarix.ilearnmore_campus.database;

import com.ellarix.ilearnmore_campus.model.CalendarDate;

public final class PersianFormat {

    final static char [] persianDigits = {'۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹'};

    /**
     * Replaces each ASCII digit with its Persian digit and keeps every other character, so -25
     * becomes "-۲۵".
     */
    public static String toPersianDigits(int number) {
        String inText = Integer.toString(number);
        char c;
        StringBuilder outText = new StringBuilder();
        for (char ca : inText.toCharArray()) {
            if (Character.isDigit(ca)) {
                c = persianDigits[Integer.parseInt(String.valueOf(ca))];
            } else {
                c = ca;
            }
            outText.append(c);
        }
        return  outText.toString();
    }

    public static String formatDate(CalendarDate date) {
        // Shows only the month name and the year; the day is left out, and monthNames is indexed
        // by the month value directly.
        String txt = CalendarDate.monthNames[date.month] + " " + toPersianDigits(date.year);
        return txt;
    }

    /**
     * duration is in seconds: 45 gives "45 sec", and 3725 gives hours 01 and minutes 02 as
     * "01:02", followed by the seconds 05 wrapped in two HTML small tags so they render smaller.
     */
    public static String formatDuration(int duration) {
        String result;
        if (duration < 60) {
            result = duration + " sec";
        } else {
            int sec = duration % 60;
            int min = duration / 60;
            int hour = min / 60;
            min = min % 60;
            result = String.format("%02d", hour)
                    + ":" + String.format("%02d", min)
                    + "<small><small>" + String.format("%02d", sec) + "</small></small>";
        }
        return result;
    }
}

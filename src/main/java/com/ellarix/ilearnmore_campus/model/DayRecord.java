package com.ellarix.ilearnmore_campus.model;

/**
 * Results of one day, logged or estimated, as ReviewPlanner.getDayStats builds it.
 */
public final class DayRecord {
    public int year;
    public int month;
    public int day;
    /**
     * correct counts within total, and accuracy is correct * 100 / total.
     */
    public int total;
    public int correct;
    public int totalTime;
    public boolean estimated;
}

package com.ellarix.ilearnmore_campus.model;

/**
 * Leitner record of one item, as DatabaseManager.loadRecord reads it.
 */
public final class ItemCounts {
    public int id;
    public int box;
    /** Correct answers. */
    public int level1;
    /** Wrong answers. */
    public int level2;
    /** Time spent, in seconds. */
    public int level3;
    public int score;
    /** Date key of the next review. */
    public int timesReviewed;
}

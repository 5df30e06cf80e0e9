package com.ellarix.ilearnmore_campus.model;

/**
 * Leitner record of one item, as DatabaseManager.loadRecord reads it.
 */
public final class ItemCounts {
    /**
     * Plain record whose fields stay 0 until loadRecord fills them.
     */
    public int id;
    public int box;
    /** Correct answers. */
    public int correctCount;
    /** Wrong answers. */
    public int wrongCount;
    /** Time spent, in seconds. */
    public int totalTime;
    /** Date key of the day the item entered box 1. */
    public int startDate;
    /** Date key of the next review. */
    public int nextReview;
}

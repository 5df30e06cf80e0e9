package com.ellarix.ilearnmore_campus.model;

/**
 * Short form of an item in a list, as ReviewPlanner reads it.
 */
public final class ItemGuideSummary {
    /**
     * Item id, as passed back to DatabaseManager.updateItem.
     */
    public int id;
    /**
     * The three texts start as empty strings, never null, until set.
     */
    public String title = "";
    public String pronunciation = "";
    public String meaning = "";
    /** Correct answers. */
    public int correctCount;
    /** Wrong answers. */
    public int wrongCount;
    /** Leitner box. */
    public int box;
    /** Time spent, in seconds. */
    public int totalTime;
    /** Scheduled after today. */
    public boolean future;
    /** Answered wrongly in this session. */
    public boolean reviewed;
}

package com.ellarix.ilearnmore_campus.model;

/**
 * Short form of an item in a list, as ReviewPlanner reads it.
 */
public final class ItemGuideSummary {
    public int id;
    public String title = "";
    public String body = "";
    public String subtitle = "";
    /** Correct answers. */
    public int score;
    /** Wrong answers. */
    public int attempts;
    /** Leitner box. */
    public int status;
    /** Time spent, in seconds. */
    public int group;
    /** Scheduled after today. */
    public boolean future;
    /** Answered wrongly in this session. */
    public boolean reviewed;
}

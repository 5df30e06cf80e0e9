package com.ellarix.ilearnmore_campus.model;

import java.io.Serializable;

/**
 * One item with its texts and Leitner data, as DatabaseManager.loadItem reads it. Serializable
 * because it is written to widget.txt and passed as an Intent extra.
 */
public final class WordItem implements Serializable {
    /**
     * Kept fixed, because changing it makes objects already stored in widget.txt fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    public int id;
    /**
     * All text fields start empty, not null.
     */
    public String word = "";
    public String pronunciation = "";
    public String meaning = "";
    public String example = "";
    public String exampleMeaning = "";
    public String imageFile = "";
    public String audioFile = "";
    public String category = "";
    public String sentence = "";
    public String sentenceMeaning = "";
    /** Leitner box. */
    public int box;
    /** Correct answers. */
    public int level1;
    /** Wrong answers. */
    public int level2;
    /** Time spent, in seconds. */
    public int level3;
    public int score;
    public int demoAccess;
}

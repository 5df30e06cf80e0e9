package com.ellarix.ilearnmore_campus.model;

/**
 * Keeps information of progress of current word.
 */
public final class Progress {

    /**
     * Levels 0 and 1 count as early levels in isEarlyLevel.
     */
    public int level;
    /**
     * Always five entries, each starting as an empty string, never null.
     */
    public String[] answers = new String[5];
    public int correctCount = 0;
    public int wrongCount = 0;
    public String hint = "";
    public String word = "";
    public int streak = 0;
    public boolean finished = false;

    /**
     * Creates new progress.
     */
    public Progress() {
        for (int i = 0; i < 5; i++)
            answers[i] = "";
        level = 0;
    }

    /**
     * A word counts as present once it is non-empty; null is not handled.
     */
    public boolean hasWord(){
        return !word.isEmpty();
    }

    public boolean isEarlyLevel(){
        return level == 0 || level == 1;
    }
}

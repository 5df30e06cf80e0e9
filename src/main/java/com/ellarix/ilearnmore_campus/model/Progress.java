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
    public int itemId = 0;
    public int questionType = 0;
    public String hint = "";
    public String imageFile = "";
    public int answerIndex = 0;
    public boolean reviewed = false;

    /**
     * Creates new progress.
     */
    public Progress() {
        for (int i = 0; i < 5; i++)
            answers[i] = "";
        level = 0;
    }

    /**
     * An image counts as present once its name is non-empty; null is not handled.
     */
    public boolean hasImage(){
        return !imageFile.isEmpty();
    }

    public boolean isEarlyLevel(){
        return level == 0 || level == 1;
    }
}

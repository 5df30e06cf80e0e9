/*
 * Plain data holder for one bank list row; each field starts at Java's default of null, zero or
 * false.
 */
package com.ellarix.ilearnmore_campus.model;

/**
 * One row of the bank list.
 */
public final class BankItem {
    public String title;
    public boolean locked;
    public int iconRes;
    public int accuracy;
    public int persistence;
    public int level;
    public boolean needsReview;
    public int estimatedTime;
    public int progress;
}

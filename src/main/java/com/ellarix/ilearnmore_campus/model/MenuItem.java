/*
 * Plain holder for one menu row: its title, its icon resource id and its row type.
 */
package com.ellarix.ilearnmore_campus.model;

/**
 *  Keeps menu items.
 */
public final class MenuItem {

    public String title;
    public int iconRes;
    public int type;
}

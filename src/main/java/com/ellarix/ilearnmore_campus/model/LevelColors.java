/*
 * Maps a numeric level to a display color, with one fixed RGB value for each level from 0 to 7.
 */
package com.ellarix.ilearnmore_campus.model;

import android.graphics.Color;

/**
 * Holds color of each level.
 */
public final class LevelColors {

    public static int getColor(int level) {
        // White is the default, kept for any level without a case, such as a negative level or
        // level 8.
        int color = Color.rgb(255, 255, 255);
        // Each case overwrites the default and breaks, so exactly one color is chosen.
        switch (level) {
            case 0:
                color = Color.rgb(240, 5, 5);
                break;
            case 1:
                color = Color.rgb(223, 32, 39);
                break;
            case 2:
                color = Color.rgb(255, 95, 21);
                break;
            case 3:
                color = Color.rgb(24, 145, 21);
                break;
            case 4:
                color = Color.rgb(73, 71, 228);
                break;
            case 5:
                color = Color.rgb(0, 174, 239);
                break;
            case 6:
                color = Color.rgb(195, 62, 119);
                break;
            case 7:
                color = Color.rgb(5, 5, 240);
                break;
        }
        return color;
    }
}

/*
 * Chooses badge drawables from fixed lookup tables and sets them on image views, optionally
 * writing the percentage text as well. Time indexes its table directly, while scores either index
 * directly or are first turned into ten-point buckets, so the caller must keep every value inside
 * the table bounds.
 */
package com.ellarix.ilearnmore_campus.ui;

import android.widget.ImageView;
import android.widget.TextView;

import com.ellarix.ilearnmore_campus.R;

/**
 * Holds images which user is introduced to them in the application.
 *
 */
@SuppressWarnings("WeakerAccess")
public final class ImageHelper {

    private static final int[] TIME_IMAGES = new int[]{
            R.drawable.btime_empty,
            R.drawable.btime1,
            R.drawable.btime2,
            R.drawable.btime3
    };

    /**
     * Row 0 holds the empty variants and row 1 the filled ones, each indexed by level 0 to 6; row
     * 1 has 0 for level 0.
     */
    private static final int[][] LEVEL_IMAGES = new int[][]{
            new int[]{
                    R.drawable.bl1_empty,
                    R.drawable.bl1_empty,
                    R.drawable.bl2_empty,
                    R.drawable.bl3_empty,
                    R.drawable.bl4_empty,
                    R.drawable.bl5_empty,
                    R.drawable.bl6_empty
            },
            new int[]{
                    0,
                    R.drawable.bl1,
                    R.drawable.bl2,
                    R.drawable.bl3,
                    R.drawable.bl4,
                    R.drawable.bl5,
                    R.drawable.bl6
            }
    };

    /**
     * Indexed by score bucket 0 to 4; bucket 0 has no drawable, and buckets 3 and 4 share one
     * image.
     */
    private static final int[] SCORE_IMAGES = new int[]{
            0,
            R.drawable.bs1,
            R.drawable.bs2,
            R.drawable.bs3,
            R.drawable.bs3
    };

    /**
     * Rows are accuracy buckets 0 to 5, with rows 4 and 5 sharing images; column 0 is accuracy and
     * column 1 is persistence.
     */
    private static final int[][] ACCURACY_PERSISTENCE_IMAGES = new int[][]{
            new int[]{
                    R.drawable.baccuracy_empty,
                    R.drawable.bpresistance_empty
            },
            new int[]{
                    R.drawable.baccuracy0,
                    R.drawable.bpresistance0
            },
            new int[]{
                    R.drawable.baccuracy1,
                    R.drawable.bpresistance1
            },
            new int[]{
                    R.drawable.baccuracy2,
                    R.drawable.bpresistance2
            },
            new int[]{
                    R.drawable.baccuracy3,
                    R.drawable.bpresistance3
            },
            new int[]{
                    R.drawable.baccuracy3,
                    R.drawable.bpresistance3
            },
    };

    /**
     * The time value is the table index itself, so it must be 0 to 3.
     */
    public static void setTimeImage(ImageView imageView, int time) {
        imageView.setImageResource(TIME_IMAGES[time]);
    }

    public static void setLevelImages(ImageView imageViewLevel, ImageView imageViewScore, int level, int score) {
        // Here score is used directly as the SCORE_IMAGES index, so it must be 0 to 4; any
        // positive score selects the filled level row.
        int levelIndex = score > 0 ? 1 : 0;
        imageViewScore.setImageResource(SCORE_IMAGES[score]);
        imageViewLevel.setImageResource(LEVEL_IMAGES[levelIndex][level]);
    }

    public static void setLevelImageWithText(ImageView imageViewLevel, ImageView imageViewScore, TextView textViewScore,
                                             int level, int score) {

        int levelIndex = 0;
        int index = 0;
        // From 70 upward each ten points moves up one bucket: 70 gives 1, 85 gives 8 - 6 = 2, and
        // 100 gives 4. Below 70 both indices stay 0.
        if (score >= 70) {
            levelIndex = 1;
            index = (score / 10) - 6;
        }

        imageViewScore.setImageResource(SCORE_IMAGES[index]);
        imageViewLevel.setImageResource(LEVEL_IMAGES[levelIndex][level]);

        if (textViewScore != null)
            textViewScore.setText(score > 0 ? score + "%" : "--");
    }

    public static void setAccuracyImage(ImageView imageViewScore, TextView textViewScore,
                                        int score, int kind) {
        int index = 0;
        // The bucket grows by one for each ten points from 60: 60 gives 1, 75 gives 2, and 100
        // gives 5. Below 60 the empty row 0 is used.
        if (score >= 60) {
            index = (score / 10) - 5;
        }
        // Any kind other than ACCURACY, PERSISTENCE included, selects column 1.
        imageViewScore.setImageResource(ACCURACY_PERSISTENCE_IMAGES[index][kind == ColumnKind.ACCURACY ? 0 : 1]);

        if (textViewScore != null)
            textViewScore.setText(score > 0 ? score + "%" : "---");
    }


    public static final class ColumnKind {
        public static final int ACCURACY = 1;
        public static final int PERSISTENCE = 2;

        protected ColumnKind() {
        }
    }
}

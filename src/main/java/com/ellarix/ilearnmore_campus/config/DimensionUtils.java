/*
 * Converts nine density-independent pixels to physical pixels from the given context's display
 * metrics, so a density of 2 gives 18.
 */
package com.ellarix.ilearnmore_campus.config;

import android.content.Context;
import android.util.TypedValue;

public final class DimensionUtils {
    public static float nineDipToPx(Context context) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 9, context.getResources().getDisplayMetrics());
    }
}

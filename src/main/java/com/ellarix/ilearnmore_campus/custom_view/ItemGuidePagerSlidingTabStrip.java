package com.ellarix.ilearnmore_campus.custom_view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The numbered tab strip above the item guide pages; it hands the pager's page changes on to the
 * listener set with setOnPageChangeListener.
 */
public final class ItemGuidePagerSlidingTabStrip extends PagerSlidingTabStrip {

    /**
     * The attributes go to PagerSlidingTabStrip, which reads the strip's colours and sizes from
     * them.
     */
    public ItemGuidePagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

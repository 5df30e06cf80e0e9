package com.ellarix.ilearnmore_campus.custom_view;

import android.app.Activity;
import android.widget.NumberPicker;

import com.ellarix.ilearnmore_campus.R;

/**
 * Binds the count picker (npItemCount) of an activity's layout and chooses a count from 0 to a
 * maximum.
 */
public final class ItemCountSelector {
    private NumberPicker picker;

    /**
     * Must run before getCount or setCount, which use the picker bound here. The picker then
     * offers every count from 0 to max inclusive.
     */
    public void init(Activity activity, int max) {
        picker = (NumberPicker) activity.findViewById(R.id.npItemCount);
        picker.setMinValue(0);
        picker.setMaxValue(max);
    }

    public int getCount() {
        return picker.getValue();
    }

    /** A count above the maximum selects the maximum. */
    public void setCount(int count) {
        picker.setValue(Math.min(count, picker.getMaxValue()));
    }
}

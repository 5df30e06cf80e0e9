package com.ellarix.ilearnmore_campus.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ellarix.ilearnmore_campus.R;

/**
 * Root of the word list screen; in edit mode it shows the row that resets the chosen item.
 */
public final class WordListLayout extends LinearLayout {

    public enum EditMode { ACTIVE, INACTIVE }

    public EditMode editMode = EditMode.INACTIVE;

    public WordListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The layout must contain llDeleteItem, or findViewById returns null and this throws.
     */
    public void toggleEditMode() {
        editMode = (editMode == EditMode.ACTIVE) ? EditMode.INACTIVE : EditMode.ACTIVE;
        findViewById(R.id.llDeleteItem).setVisibility(editMode == EditMode.ACTIVE ? VISIBLE : GONE);
    }
}

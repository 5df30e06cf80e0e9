package com.ellarix.ilearnmore_campus.main;

import android.support.v4.a.g;
import android.support.v4.a.l;
import android.support.v4.a.o;

import com.ellarix.ilearnmore_campus.R;

/**
 * Supplies one help fragment per color entry, so the page count equals colorIds.length.
 */
final class HelpPagerAdapter extends o {
    final HelpActivity activity;
    int[] colorIds = new int[] { R.color.blue, R.color.green_app, R.color.coral_blue,
            R.color.incorrect_answer, R.color.purple };
    private int pageCount;

    HelpPagerAdapter(HelpActivity activity, l fm) {
        super(fm);
        this.activity = activity;
        pageCount = colorIds.length;
    }

    @Override
    public g a(int position) {
        // Each page gets the color resource at its position as its image.
        g fragment = new HelpFragment();
        ((HelpFragment) fragment).imageResId = colorIds[position];
        return fragment;
    }

    @Override
    public int b() {
        return pageCount;
    }
}

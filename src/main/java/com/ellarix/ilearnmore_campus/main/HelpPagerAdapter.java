/*
 * Supplies one HelpFragment per entry of colorIds, handing each page the colour resource at its
 * position. The page count is fixed at construction from that array's length.
 */
package com.ellarix.ilearnmore_campus.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ellarix.ilearnmore_campus.R;

final class HelpPagerAdapter extends FragmentPagerAdapter {
    final HelpActivity activity;
    int[] colorIds = new int[] { R.color.blue, R.color.green_app, R.color.coral_blue,
            R.color.incorrect_answer, R.color.purple };
    private int pageCount;

    HelpPagerAdapter(HelpActivity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
        pageCount = colorIds.length;
    }

    @Override
    public Fragment getItem(int position) {
        HelpFragment fragment = new HelpFragment();
        // The fragment's imageResId receives a colour resource id, not a drawable.
        fragment.imageResId = colorIds[position];
        return fragment;
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}

/*
 * Pager adapter for the main screen's two tabs, supplying each page's fragment and its tab icon.
 */
package com.ellarix.ilearnmore_campus.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.custom_view.PagerSlidingTabStrip;
import com.ellarix.ilearnmore_campus.main.CalendarFragment;
import com.ellarix.ilearnmore_campus.main.DashboardFragment;
import com.ellarix.ilearnmore_campus.main.MainActivity;

public final class TabPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

    /**
     * The array's length sets the tab count, and its order must match getItem: position 0 is the
     * dashboard and position 1 is the calendar.
     */
    private final int[] tabIcons = {
            R.drawable.dashboard_drawable,
            R.drawable.calender_drawable
    };

    public TabPagerAdapter(MainActivity main) {
        // Pages are managed by the activity's support fragment manager.
        super(main.getSupportFragmentManager());
    }

    // Fragment shown on the given tab.
    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 gets a calendar.
        if (position == 0)
            return new DashboardFragment();
        else
            return new CalendarFragment();
    }

    // Number of tabs.
    @Override
    public int getCount() {
        return tabIcons.length;
    }

    @Override
    public int getPageIconResId(int position) {
        // The position must be 0 or 1.
        return tabIcons[position];
    }
}

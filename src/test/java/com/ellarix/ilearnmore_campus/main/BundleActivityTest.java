/*
 * Opens BundleActivity over the shipped data and checks its bank list: each row's name, lock and
 * badge images, and what a tap does. Setup refreshes the planner and logs one session for today
 * before the activity starts, so the rows built in setupActivity already include it. A tap on a
 * locked row only shows a toast. A tap on the open row records the chosen bank in AppConstants,
 * UserSettings and DatabaseManager, starts MainActivity and finishes the bundle screen.
 */
package com.ellarix.ilearnmore_campus.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellarix.ilearnmore_campus.AppTestSupport;
import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.config.AppConstants;
import com.ellarix.ilearnmore_campus.config.UserSettings;
import com.ellarix.ilearnmore_campus.database.DatabaseManager;
import com.ellarix.ilearnmore_campus.database.ReviewPlanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BundleActivityTest {
    private BundleActivity bundle;
    private ListView list;

    @Before
    public void setUp() {
        DatabaseManager database = AppTestSupport.behindLicence();
        ReviewPlanner planner = ReviewPlanner.instance;
        planner.dailyLimit = 5;
        planner.refresh();
        // Nine correct and one wrong answer for today, sixty seconds in all, feed the badges
        // checked on the first row.
        database.sessionTable.insertSession(planner.todayKey(), 1, 9, 1, 60);
        bundle = Robolectric.setupActivity(BundleActivity.class);
        list = bundle.findViewById(R.id.lvBankList);
    }

    private ImageView image(int row, int id) {
        // getChildAt counts only rows already laid out, so child indices match adapter positions
        // only while the list is unscrolled.
        return list.getChildAt(row).findViewById(id);
    }

    private int drawable(ImageView view) {
        // Robolectric remembers the resource a drawable was loaded from, which lets badge images
        // be compared by resource id.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsTheBanksAndOpensTheOpenOne() {
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.tvBankName)).getText().toString()
                .startsWith("CORE - Elementary 1 1574 tests"));
        // The first bank is open: its lock is hidden, its badges are drawn and the needs-review
        // marker shows.
        assertEquals(View.INVISIBLE, image(0, R.id.ivLock).getVisibility());
        assertEquals(R.drawable.baccuracy3, drawable(image(0, R.id.ivAccuracyBadge)));
        assertEquals(R.drawable.bpresistance3, drawable(image(0, R.id.ivPersistenceBadge)));
        assertEquals(R.drawable.bl1, drawable(image(0, R.id.ivLevelbadge)));
        assertEquals(View.VISIBLE, image(0, R.id.ivNeedsReview).getVisibility());
        // Rows 1 and 2 are locked banks, so their lock shows and their accuracy badge is hidden.
        for (int row = 1; row < 3; row++) {
            assertEquals(View.VISIBLE, image(row, R.id.ivLock).getVisibility());
            assertEquals(View.INVISIBLE, image(row, R.id.ivAccuracyBadge).getVisibility());
        }

        shadowOf(list).performItemClick(1);
        assertEquals(bundle.getString(R.string.MSG_BANK_IS_LOCKED), ShadowToast.getTextOfLatestToast());
        // A locked bank must not start any activity.
        assertNull(shadowOf(bundle).getNextStartedActivity());

        shadowOf(list).performItemClick(0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(bundle).getNextStartedActivity().getComponent().getClassName());
        assertTrue(bundle.isFinishing());
        // Choosing row 0 switches the current bank name, the preference file name and the selected
        // index together.
        assertEquals("Elementary 1", AppConstants.getCurrentDb());
        assertEquals(AppConstants.dbNames[0], UserSettings.getInstance().prefsName);
        assertEquals(0, DatabaseManager.instance.selectedIndex);
    }
}

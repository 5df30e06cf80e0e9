/*
 * Checks the dashboard that MainActivity shows first: level bars, accuracy and persistence figures
 * with their badge images, and what taps on levels, locked bars and badges do. Setup refreshes the
 * planner and logs one session for yesterday before launching, then idles so the fragment has
 * drawn from that data. Tapped views either open WordListActivity or show a toast; in demo mode
 * the locked ones show the upgrade message and start nothing.
 */
package com.ellarix.ilearnmore_campus.main;

import static com.ellarix.ilearnmore_campus.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellarix.ilearnmore_campus.AppTestSupport;
import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.database.DatabaseManager;
import com.ellarix.ilearnmore_campus.database.ReviewPlanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {
    private MainActivity main;

    private DatabaseManager database;

    @Before
    public void setUp() {
        database = AppTestSupport.behindLicence();
        ReviewPlanner planner = ReviewPlanner.instance;
        planner.dailyLimit = 5;
        planner.refresh();
        // Seventeen correct and three wrong gives 17 of 20, the 85% expected for level 1 and for
        // overall accuracy.
        database.sessionTable.insertSession(planner.dateKeyAfter(-1), 1, 17, 3, 300);
        main = Robolectric.setupActivity(MainActivity.class);
        idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private String text(int parent, int id) {
        // Reads a text inside a compound view, since the items-started and days-to-go bars each
        // hold their own txtPbValue.
        return ((TextView) main.findViewById(parent).findViewById(id)).getText().toString();
    }

    private int progress(int id) {
        return ((ProgressBar) main.findViewById(id)).getProgress();
    }

    private int image(int id) {
        // Compares images by the resource they were created from, as Robolectric records it.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String toastAfterTapOn(int id) {
        main.findViewById(id).performClick();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void levelsAndBadgesShowTheDataAndALevelOpensItsWords() {
        // Level 1 is full and level 2 empty; an empty level shows "--" for accuracy and the empty
        // badge image.
        assertEquals(100, progress(R.id.pbLevel1));
        assertEquals(0, progress(R.id.pbLevel2));
        assertEquals("85%", text(R.id.txtLevelAccuracy1));
        assertEquals(R.drawable.bl1, image(R.id.ivLevelbadge1));
        assertEquals(R.drawable.bs2, image(R.id.ivLevelStar1));
        assertEquals("--", text(R.id.txtLevelAccuracy2));
        assertEquals(R.drawable.bl2_empty, image(R.id.ivLevelbadge2));
        assertEquals("100%", text(R.id.txtPersistence));
        assertEquals("85%", text(R.id.txtAccuracy));
        assertEquals(R.drawable.bpresistance3, image(R.id.ivPersistenceBadge));
        assertEquals("99%", text(R.id.txtMobile));
        assertEquals("0%", text(R.id.txtBrain));
        assertEquals("5", text(R.id.pbItemsStarted, R.id.txtPbValue));
        assertEquals("1", text(R.id.pbDaysToGo, R.id.txtPbValue));

        main.findViewById(R.id.pbLevel1).performClick();
        Intent words = shadowOf(main).getNextStartedActivity();
        assertEquals(WordListActivity.class.getName(), words.getComponent().getClassName());
        // The level number reaches WordListActivity as the int extra "Level"; the default of -1
        // would show it missing.
        assertEquals(1, words.getIntExtra("Level", -1));
    }

    @Test
    public void anEmptyItemTableShowsEmptyShares() {
        // Clears the item table and launches again, so the shares are computed with no items at
        // all and must read 0%.
        database.clearTable("B3FAK");
        main = Robolectric.setupActivity(MainActivity.class);
        idle();
        assertEquals("0%", text(R.id.txtMobile));
        assertEquals("0%", text(R.id.txtBrain));
    }

    @Test
    public void demoLocksTheLevelsAboveThreeAndTheOuterBars() {
        // Demo mode draws lock images over levels 4 and 6.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivLevel4).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivLevel6).getVisibility());
        // Level 3 has no items and shows the empty-level message, while level 4 and the mobile and
        // brain bars show the upgrade message instead.
        assertEquals(main.getString(R.string.MSG_EMPTY_LEVEL), toastAfterTapOn(R.id.pbLevel3));
        for (int locked : new int[] {R.id.pbLevel4, R.id.pbMobile, R.id.pbBrain})
            assertEquals(main.getString(R.string.MSG_UPGRADE_ME), toastAfterTapOn(locked));
        // None of these taps may start an activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void badgesShowTheirTips() {
        int[][] tips = {{R.id.ivAccuracyBadge, R.string.MSG_BADGE_ACCURACY}, {R.id.ivPersistenceBadge, R.string.MSG_PERSISTENCE},
                {R.id.pbItemsStarted, R.string.MSG_ITEMSS_TARTED}, {R.id.pbLevelAT, R.string.MSG_LEVEL_AT},
                {R.id.pbDaysToGo, R.string.MSG_DAYS_TO_GO}};
        // Each pair is a tapped view and the tip its toast must show.
        for (int[] tip : tips)
            assertEquals(main.getString(tip[1]), toastAfterTapOn(tip[0]));
    }
}

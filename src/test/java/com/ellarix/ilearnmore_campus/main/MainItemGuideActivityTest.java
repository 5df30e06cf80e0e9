/*
 * Drives MainItemGuideActivity, which pages through the new items in box 1 with one tab per item
 * and then starts the test. It also covers the guide's delete action and its demo locks. Setup
 * limits the planner to three items and refreshes it, so the guide has three pages. The first
 * launch shows a DemoDialog whose positive button turns off the usage help setting. A deleted item
 * moves to box 7 and drops out of the guide on the next launch.
 */
package com.ellarix.ilearnmore_campus.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellarix.ilearnmore_campus.AppTestSupport;
import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.config.UserSettings;
import com.ellarix.ilearnmore_campus.database.DatabaseManager;
import com.ellarix.ilearnmore_campus.database.ReviewPlanner;
import com.ellarix.ilearnmore_campus.dialog.DemoDialog;
import com.ellarix.ilearnmore_campus.model.ItemCounts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainItemGuideActivityTest {
    private DatabaseManager database;
    private ReviewPlanner planner;
    private MainItemGuideActivity guide;

    @Before
    public void setUp() {
        database = AppTestSupport.behindLicence();
        planner = ReviewPlanner.instance;
        // Three items means three tabs and pages; the delete test later expects two.
        planner.dailyLimit = 3;
        planner.refresh();
    }

    private void launch() {
        // Starts the guide with an empty Intent, so no extras are passed.
        guide = Robolectric.buildActivity(MainItemGuideActivity.class, new Intent()).setup().get();
        AppTestSupport.idle();
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppTestSupport.idle();
    }

    private View page(int position) {
        // Finds a page's fragment by the tag FragmentPagerAdapter gives it: "android:switcher:"
        // plus the pager id and position.
        return guide.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.itemguide_pager + ":" + position).getView();
    }

    private int tabs() {
        // The tab strip's first child holds one view per tab, so its child count equals the number
        // of pages.
        return ((ViewGroup) ((ViewGroup) guide.findViewById(R.id.itemguide_tabstrip)).getChildAt(0)).getChildCount();
    }

    @Test
    public void pagingThroughTheNewItemsStartsTheTest() {
        launch();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DemoDialog);
        click(AlertDialog.BUTTON_POSITIVE);
        // Reloads the settings from the activity to see what the dialog's button saved.
        UserSettings.getInstance().load(guide);
        assertFalse(UserSettings.getInstance().showUsageHelp);
        assertEquals(3, tabs());
        // Page 0 shows the first item in box 1.
        assertEquals(planner.getItemsInBox(1).get(0).title,
                ((TextView) page(0).findViewById(R.id.tvWordEnItemGuide)).getText().toString());

        TextView next = guide.findViewById(R.id.txtButtonTitle);
        next.performClick();
        assertEquals(1, guide.pager.getCurrentItem());
        // The main button moves one page on and then reads Next Item; the arrow moves to the last
        // page, where the label becomes Start Test.
        assertEquals(guide.getString(R.string.TEXT_NEXT_ITEM), next.getText().toString());
        guide.findViewById(R.id.ivNext).performClick();
        assertEquals(guide.getString(R.string.TEXT_START_TEST), next.getText().toString());
        next.performClick();

        // On the last page the button starts TestActivity and finishes the guide.
        assertEquals(TestActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void deleteResetsTheItemAndDemoModeKeepsPronunciationLocked() {
        launch();
        click(AlertDialog.BUTTON_POSITIVE);
        int item = planner.getItemsInBox(1).get(0).id;
        // Gives the first item box 1, 2 correct, 1 wrong, 9 seconds and today's review key, so the
        // checks after the delete can see which of these it keeps.
        database.updateItem(item, 1, 2, 1, 9, planner.todayKey());

        page(0).findViewById(R.id.ivBin).performClick();
        // Declining the delete dialog leaves the item in box 1.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, database.loadRecord(item).box);
        page(0).findViewById(R.id.ivBin).performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        ItemCounts counts = database.loadRecord(item);
        // Confirming moves the item to box 7 and leaves its counts, time and review key as they
        // were.
        assertEquals(7, counts.box);
        assertEquals(2, counts.correctCount);
        assertEquals(1, counts.wrongCount);
        assertEquals(9, counts.totalTime);
        assertEquals(planner.todayKey(), counts.nextReview);

        // Demo mode keeps pronunciation locked, so tapping the word title only shows the upgrade
        // message.
        page(0).findViewById(R.id.llWordTitle).performClick();
        assertEquals(guide.getString(R.string.MSG_UPGRADE_ME), ShadowToast.getTextOfLatestToast());

        // Counts the dialogs shown so far, so the relaunch can be checked to show no new one.
        int shown = ShadowDialog.getShownDialogs().size();
        launch();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // The deleted item, now in box 7, no longer appears, leaving two of the three pages.
        assertEquals(2, tabs());
    }
}

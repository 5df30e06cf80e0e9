/*
 * Checks the screen shown before a test session. On a fresh first day it expects no reviews, the
 * demo restriction, a five-item cap on the picker and both auto options turned on. Choosing three
 * items and turning the guide off then opens the item guide, plans three items into box 1 and
 * persists those choices. A second start on a day that is already planned adds nothing and opens
 * the test directly.
 */
package com.ellarix.ilearnmore_campus.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellarix.ilearnmore_campus.AppTestSupport;
import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.config.UserSettings;
import com.ellarix.ilearnmore_campus.database.DatabaseManager;
import com.ellarix.ilearnmore_campus.database.ReviewPlanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreTestActivityTest {
    private DatabaseManager database;
    private ReviewPlanner planner;
    private PreTestActivity preTest;

    @Before
    public void setUp() {
        database = AppTestSupport.behindLicence();
        planner = ReviewPlanner.instance;
    }

    private void launch() {
        preTest = Robolectric.buildActivity(PreTestActivity.class, new Intent()).setup().get();
    }

    private String text(int id) {
        return ((TextView) preTest.findViewById(id)).getText().toString();
    }

    /**
     * Returns the class name of the next activity this screen started.
     */
    private String started() {
        return shadowOf(preTest).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void startingTheFirstDayPlansTheNewItemsAndOpensTheGuide() {
        launch();
        assertEquals("امروز نکته‌ای برای بازبینی و یادآوری وجود ندارد.", text(R.id.tvItems2Repeat));
        assertFalse(text(R.id.tvNewItems).contains("قبلا اضافه شده"));
        assertEquals(View.VISIBLE, preTest.findViewById(R.id.llDemoRestriction).getVisibility());
        NumberPicker count = preTest.findViewById(R.id.npItemCount);
        // The picker is capped at five here, and its value starts at that cap.
        assertEquals(5, count.getMaxValue());
        assertEquals(5, count.getValue());
        CheckBox guide = preTest.findViewById(R.id.cbAutoGuide);
        assertTrue(guide.isChecked());
        assertTrue(((CheckBox) preTest.findViewById(R.id.cbAutoPron)).isChecked());

        // These choices only take effect when start is tapped, which saves them to UserSettings.
        guide.performClick();
        count.setValue(3);
        preTest.findViewById(R.id.txtButtonTitle).performClick();

        assertEquals(MainItemGuideActivity.class.getName(), started());
        assertTrue(preTest.isFinishing());
        assertEquals(3, planner.countBoxItems(1));
        // The first planned item is the one with id 1.
        assertEquals(1, planner.getItemsInBox(1).get(0).id);
        UserSettings settings = UserSettings.getInstance();
        // Reloading re-reads the stored values, so the asserts check what was saved rather than
        // the in-memory fields.
        settings.load(preTest);
        assertFalse(settings.autoGuide);
        assertTrue(settings.autoPlay);
        assertEquals(3, settings.newItemsCount);
    }

    @Test
    public void aSecondStartTheSameDayAddsNoItemsAndOpensTheTest() {
        planner.dailyLimit = 2;
        planner.refresh();
        // Two items are updated with today's key and a session is logged for yesterday, so today
        // counts as already planned with two reviews.
        database.updateItem(1, 2, 1, 0, 5, planner.todayKey());
        database.updateItem(2, 2, 1, 0, 5, planner.todayKey());
        database.sessionTable.insertSession(TestActivityTest.dayKey(-1), 1, 8, 2, 300);
        // A saved count of ten is still expected to show as five on the picker.
        UserSettings.getInstance().newItemsCount = 10;
        UserSettings.getInstance().save(RuntimeEnvironment.getApplication());
        launch();

        assertTrue(text(R.id.tvItems2Repeat).contains(" 2 "));
        assertTrue(text(R.id.tvNewItems).contains("نکات امروز قبلا اضافه شده‌اند."));
        NumberPicker count = preTest.findViewById(R.id.npItemCount);
        assertEquals(5, count.getValue());
        View clock = preTest.findViewById(R.id.clckEstimatedTime);
        // The estimated-time clock and its minute bar are expected to read these values for the
        // two reviews.
        assertEquals("00:0330", ((TextView) clock.findViewById(R.id.txtClockValue)).getText().toString());
        assertEquals(3, ((ProgressBar) clock.findViewById(R.id.pbMinutes)).getProgress());

        preTest.findViewById(R.id.ivNext).performClick();
        assertEquals(TestActivity.class.getName(), started());
        // Box 1 stays empty, because no new items are added on a second start the same day.
        assertEquals(0, planner.countBoxItems(1));
    }
}

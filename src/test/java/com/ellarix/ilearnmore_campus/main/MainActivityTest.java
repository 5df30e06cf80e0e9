/*
 * Exercises MainActivity's main button, its navigation drawer and the dialogs it raises, as they
 * change with the planner's state. Tests that refresh the planner before launch see items in box
 * 1. firstDayContinuesToPreTest does not refresh, so its screen offers to continue into the
 * pre-test. Calling launch() again replaces the activity, which lets one test try both buttons of
 * a dialog. The helpers find dialogs through ShadowDialog, check their message text, press a
 * button and then idle so the listeners run.
 */
package com.ellarix.ilearnmore_campus.main;

import static com.ellarix.ilearnmore_campus.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ellarix.ilearnmore_campus.AppTestSupport;
import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.database.DatabaseManager;
import com.ellarix.ilearnmore_campus.database.ReviewPlanner;
import com.ellarix.ilearnmore_campus.dialog.ExitDialog;
import com.ellarix.ilearnmore_campus.model.ItemGuideSummary;
import com.ellarix.ilearnmore_campus.model.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private DatabaseManager database;
    private ReviewPlanner planner;
    private MainActivity main;

    @Before
    public void setUp() {
        database = AppTestSupport.behindLicence();
        planner = ReviewPlanner.instance;
        // dailyLimit is set on the shared planner; refresh is left to each test because the
        // no-refresh case is tested too.
        planner.dailyLimit = 5;
    }

    private void launch() {
        main = Robolectric.setupActivity(MainActivity.class);
        idle();
    }

    private String buttonText() {
        return ((TextView) main.findViewById(R.id.txtButtonTitle)).getText().toString();
    }

    private List<String> drawer() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < main.menuAdapter.getCount(); i++)
            titles.add(((MenuItem) main.menuAdapter.getItem(i)).title);
        return titles;
    }

    private List<String> strings(int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids)
            texts.add(main.getString(id));
        return texts;
    }

    private void choose(int title) {
        // Clicks the first drawer row whose text contains the string, then idles so the click's
        // work finishes.
        shadowOf((ListView) main.findViewById(R.id.drawer_list_main)).clickFirstItemContainingText(main.getString(title));
        idle();
    }

    private AlertDialog dialog(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private String nextStarted() {
        Intent next = shadowOf(main).getNextStartedActivity();
        // Returns null when nothing was started, so a test can assert that no screen opened.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void firstDayContinuesToPreTest() {
        launch();
        assertEquals(main.getString(R.string.TEXT_CONTINUE), buttonText());
        main.findViewById(R.id.txtButtonTitle).performClick();
        // Without a refresh the button reads Continue and leads to the pre-test.
        assertEquals(PreTestActivity.class.getName(), nextStarted());
    }

    @Test
    public void drawerOffersSettingsExitAndUpgradeInDemoMode() {
        launch();
        // No exit dialog may appear on launch; only choosing Exit should raise one.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ExitDialog);
        assertEquals(strings(R.string.TEXT_CONTINUE, R.string.TEXT_SETTINGS, R.string.TEXT_EXIT, R.string.TEXT_UPGRADE), drawer());
        // A scrolled drawer hands a row of the other kind back for reuse.
        ListView list = main.findViewById(R.id.drawer_list_main);
        // Row 3 is the upgrade entry, built with no convertView.
        View upgradeRow = main.menuAdapter.getView(3, null, list);
        // Handing the upgrade row back for the settings position must still yield a row whose
        // txtMenu holds the settings title.
        View settingsRow = main.menuAdapter.getView(1, upgradeRow, list);
        assertEquals(main.getString(R.string.TEXT_SETTINGS), ((TextView) settingsRow.findViewById(R.id.txtMenu)).getText().toString());
        // A settings row handed back for position 3 must in turn yield an upgrade row, which has
        // no txtMenu.
        assertNull(main.menuAdapter.getView(3, settingsRow, list).findViewById(R.id.txtMenu));
        // Opens the drawer before entries are chosen from it.
        main.findViewById(R.id.llMenuButton).performClick();

        choose(R.string.TEXT_EXIT);
        // The negative button dismisses the exit dialog and keeps the activity; the positive one
        // below finishes it.
        press(dialog(R.string.MSG_CONFIRM_EXIT), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        choose(R.string.TEXT_EXIT);
        press(dialog(R.string.MSG_CONFIRM_EXIT), AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());

        // Launches again because the previous instance is finishing.
        launch();
        choose(R.string.TEXT_UPGRADE);
        Intent upgrade = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(NarcisServerActivity.class.getName(), upgrade.getComponent().getClassName());
        // The upgrade screen is started for a result with a "Factor" extra; a cancelled result
        // brings the upgrade-cancelled toast.
        assertNotNull(upgrade.getStringExtra("Factor"));
        shadowOf(main).receiveResult(upgrade, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.MSG_UPGRADE_CANCELED), ShadowToast.getTextOfLatestToast());

        choose(R.string.TEXT_SETTINGS);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Settings receives "Main" as its page extra, and the main screen finishes once it opens.
        assertEquals("Main", settings.getStringExtra("page"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void itemsInBoxOneOfferNewItemsThroughTheGuide() {
        planner.refresh();
        launch();
        assertFalse(ShadowDialog.getLatestDialog() instanceof ExitDialog);
        // With items in box 1, the main button and the first drawer entry both read New Items.
        assertEquals(main.getString(R.string.TEXT_NEW_ITEMS), buttonText());
        assertEquals(main.getString(R.string.TEXT_NEW_ITEMS), drawer().get(0));
        main.findViewById(R.id.ivNext).performClick();
        // The next arrow opens the item guide and finishes the main screen.
        assertEquals(MainItemGuideActivity.class.getName(), nextStarted());
        assertTrue(main.isFinishing());
    }

    @Test
    public void nothingLeftTodayOffersOnlyToExit() {
        planner.refresh();
        for (ItemGuideSummary item : planner.items)
            database.updateItem(item.id, 2, 1, 0, 20, planner.dateKeyAfter(2));
        launch();
        assertEquals(main.getString(R.string.TEXT_EXIT), buttonText());
        // With nothing due, the drawer loses its first entry and keeps settings, exit and upgrade.
        assertEquals(strings(R.string.TEXT_SETTINGS, R.string.TEXT_EXIT, R.string.TEXT_UPGRADE), drawer());
        AlertDialog nothingToDo = dialog(R.string.MSG_NOTHING_TO_DO);
        // The nothing-to-do dialog labels its positive button Exit.
        assertEquals(main.getString(R.string.TEXT_EXIT), nothingToDo.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(nothingToDo, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        // Once the dialog is dismissed, the main button exits without starting another screen.
        main.findViewById(R.id.txtButtonTitle).performClick();
        assertNull(nextStarted());
        assertTrue(main.isFinishing());

        launch();
        // On a new launch, the dialog's positive button finishes the activity directly.
        press(dialog(R.string.MSG_NOTHING_TO_DO), AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void demoReminderAfterTheSecondLoggedDayOffersTheUpgrade() {
        // Logs a day of five answers for each of the two days before today, written straight into
        // the daily log table.
        for (int day = -2; day < 0; day++) {
            ContentValues log = new ContentValues();
            log.put("LACFE", planner.dateKeyAfter(day));
            log.put("I844E", 5);
            log.put("L3FEE", 0);
            database.insert("P2A37G", log);
        }
        launch();
        AlertDialog reminder = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) reminder.findViewById(android.R.id.message)).getText().toString();
        // The reminder message must mention 10%, and its positive button opens the upgrade screen
        // for a result.
        assertTrue(message, message.contains("10%"));
        press(reminder, AlertDialog.BUTTON_POSITIVE);
        assertEquals(NarcisServerActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}

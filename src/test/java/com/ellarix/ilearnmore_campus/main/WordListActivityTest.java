/*
 * Robolectric tests of WordListActivity, which lists the items of the level passed in the "Level"
 * extra. Before each test, five new items are put in level 1 through ReviewPlanner and the list is
 * opened for that level. The tests check the title count and that tapping a row shows that item's
 * word, level and meaning. They also check that edit mode, opened from the menu button, deletes
 * the shown item only after the dialog's positive button, and that back leaves edit mode before it
 * closes the screen.
 */
package com.ellarix.ilearnmore_campus.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WordListActivityTest {
    private DatabaseManager database;
    private WordListActivity wordList;
    private ListView list;

    @Before
    public void setUp() {
        database = AppTestSupport.behindLicence();
        // The limit and refresh must run before the activity is built, since it reads the level's
        // items at setup. That yields the "(5 Items)" in the title.
        ReviewPlanner.instance.dailyLimit = 5;
        ReviewPlanner.instance.refresh();
        wordList = Robolectric.buildActivity(WordListActivity.class,
                new Intent().putExtra("Level", 1)).setup().get();
        list = wordList.findViewById(R.id.lvWordList);
    }

    private String text(int id) {
        return ((TextView) wordList.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        // Uses the list's child views, whose positions match the adapter's here because the short
        // list is laid out unscrolled.
        return list.getChildAt(position).findViewById(R.id.llWordListItem);
    }

    private String rowWord(int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.txtWord)).getText().toString();
    }

    private View deleteRow() {
        return wordList.findViewById(R.id.llDeleteItem);
    }

    @Test
    public void listsALevelShowsTheChosenItemAndResetsIt() {
        assertEquals("Level 1 (5 Items)", text(R.id.txtMainTitle));
        assertEquals(5, list.getAdapter().getCount());

        String chosen = rowWord(2);
        row(2).performClick();
        assertEquals(chosen, text(R.id.tvWordGuide));
        assertEquals("1", text(R.id.tvLevel));
        int chosenId = wordList.items.get(2).id;
        assertEquals(database.loadItem(chosenId).meaning, text(R.id.tvEMean));

        wordList.findViewById(R.id.llWordTitle).performClick();
        // Tapping the word title only shows the upgrade toast.
        assertEquals(wordList.getString(R.string.MSG_UPGRADE_ME), ShadowToast.getTextOfLatestToast());

        wordList.findViewById(R.id.llMenuButton).performClick();
        assertEquals(View.VISIBLE, deleteRow().getVisibility());
        deleteRow().performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();

        // A deleted item stays in the database but moves to box 7, leaving four rows. The detail
        // pane then shows whatever item now sits at position 2.
        assertEquals(7, database.loadRecord(chosenId).box);
        assertEquals(4, list.getAdapter().getCount());
        for (int i = 0; i < 4; i++)
            assertTrue(wordList.items.get(i).id != chosenId);
        assertEquals(rowWord(2), text(R.id.tvWordGuide));
    }

    @Test
    public void anEmptyLevelShowsNoItemAndIgnoresTaps() {
        // Level 5 holds no items after setUp, so the title counts 0.
        wordList = Robolectric.buildActivity(WordListActivity.class, new Intent().putExtra("Level", 5)).setup().get();
        assertEquals("Level 5 (0 Items)", text(R.id.txtMainTitle));
        Dialog before = ShadowDialog.getLatestDialog();
        wordList.findViewById(R.id.llWordTitle).performClick();
        deleteRow().performClick();
        // Neither tap opened a dialog, since the latest dialog is still the same object.
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void editModeLeavesOnTapBackAndRefusedDelete() {
        View menu = wordList.findViewById(R.id.llMenuButton);
        menu.performClick();
        // A row tap in edit mode leaves edit mode, which hides the delete row.
        row(1).performClick();
        assertEquals(View.GONE, deleteRow().getVisibility());

        int shownId = wordList.items.get(1).id;
        menu.performClick();
        deleteRow().performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        assertEquals(1, database.loadRecord(shownId).box);

        // The first back only leaves edit mode. The second one finishes the screen.
        wordList.onBackPressed();
        assertEquals(View.GONE, deleteRow().getVisibility());
        assertFalse(wordList.isFinishing());
        wordList.onBackPressed();
        assertTrue(wordList.isFinishing());
    }
}

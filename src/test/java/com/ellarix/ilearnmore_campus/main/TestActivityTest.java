/*
 * Robolectric tests of TestActivity's multiple-choice review. Each test seeds rows with
 * database.updateItem, prepares the shared ReviewPlanner.instance (dailyLimit then refresh, or a
 * hand-built items list), and launches the screen. It then clicks options through answer and
 * checks the item's counts and next review day, the day's session row, and which activity was
 * started next. The activity and these helpers read the same planner, so the item at
 * planner.offset is the one on screen. Answers are told right or wrong by comparing option text
 * with that item's word.
 */
package com.ellarix.ilearnmore_campus.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ellarix.ilearnmore_campus.AppTestSupport;
import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.config.UserSettings;
import com.ellarix.ilearnmore_campus.database.DatabaseManager;
import com.ellarix.ilearnmore_campus.database.ReviewPlanner;
import com.ellarix.ilearnmore_campus.model.ItemCounts;
import com.ellarix.ilearnmore_campus.model.WordItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
    /**
     * The five option text views. answer searches them in this order and clicks the first that
     * fits.
     */
    private static final int[] OPTIONS = {R.id.tvOptions1, R.id.tvOptions2, R.id.tvOptions3, R.id.tvOptions4, R.id.tvOptions5};
    private DatabaseManager database;
    private ReviewPlanner planner;
    private TestActivity test;

    @Before
    public void setUp() {
        database = AppTestSupport.behindLicence();
        // A singleton shared with the activity. Any change made here before launch is what the
        // screen reads.
        planner = ReviewPlanner.instance;
    }

    /**
     * Gives the local date shifted by the given number of days as an eight-digit int (ISO
     * yyyy-MM-dd without its dashes), the form the tests compare nextReview and the session where
     * clause against. 0 is today, 1 is tomorrow and -2 is two days overdue.
     */
    static int dayKey(int days) {
        return Integer.parseInt(LocalDate.now().plusDays(days).toString().replace("-", ""));
    }

    private ActivityController<TestActivity> launch() {
        ActivityController<TestActivity> screen = Robolectric.buildActivity(TestActivity.class, new Intent()).setup();
        test = screen.get();
        return screen;
    }

    private int shownItem() {
        // The planner's offset points at the item the screen is asking about, so this is its id.
        return planner.items.get(planner.offset).id;
    }

    /** Clicks the option showing the shown item's word (right) or another one. */
    static void answer(TestActivity test, boolean right) {
        ReviewPlanner planner = ReviewPlanner.instance;
        String word = planner.database.loadItem(planner.items.get(planner.offset).id).word;
        for (int id : OPTIONS) {
            TextView option = test.findViewById(id);
            // With right true this picks the option whose text equals the word. With false it
            // picks the first option whose text differs.
            if (option.getText().toString().equals(word) == right) {
                ((View) option.getParent()).performClick();
                // Moves the main looper's clock on two seconds so that work the click posts with a
                // delay runs before the caller checks anything.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                return;
            }
        }
        // Reached only when no option fits the request, for example when no option shows the word.
        throw new AssertionError("no such option");
    }

    private void answer(boolean right) {
        answer(test, right);
    }

    /**
     * Reads today's session row for one level. It gives null when the query returns no cursor,
     * which the tests use to show that nothing was scored at that level.
     */
    private int[] session(int level) {
        Cursor row = database.query("P29CAG", database.sessionTable.columns,
                DatabaseManager.SessionTable.whereClause(dayKey(0), level), null);
        if (row == null)
            return null;
        // The tests read index 0 as the right count, 1 as the wrong count and 2 as the seconds
        // spent. Across the tests the level is the box an item was in when answered.
        int[] values = {DatabaseManager.getIntColumn(row, "CBB6T"), DatabaseManager.getIntColumn(row, "W643G"),
                DatabaseManager.getIntColumn(row, "T11FAE")};
        row.close();
        return values;
    }

    /**
     * Returns the loaded counts so a caller can compare further fields, such as totalTime, with
     * earlier values.
     */
    private ItemCounts assertItem(int id, int box, int right, int wrong, int date) {
        ItemCounts counts = database.loadRecord(id);
        assertEquals(box, counts.box);
        assertEquals(right, counts.correctCount);
        assertEquals(wrong, counts.wrongCount);
        assertEquals(date, counts.nextReview);
        return counts;
    }

    private String startedActivity() {
        return shadowOf(test).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void rightAnswersToTheDaysNewItemsOpenTheResults() {
        // With no item scheduled, a limit of 3 makes refresh give three new box-1 items. They have
        // ids 1 to 3, as the loop further down shows.
        planner.dailyLimit = 3;
        planner.refresh();
        launch();
        assertEquals("1 of 3", ((TextView) test.findViewById(R.id.tvRemaindTotalTest)).getText().toString());
        for (int i = 0; i < 3; i++)
            answer(true);

        assertEquals(PostTestActivity.class.getName(), startedActivity());
        for (int id = 1; id <= 3; id++)
            assertItem(id, 2, 1, 0, dayKey(1));
        assertEquals(3, session(1)[0]);
        assertEquals(0, session(1)[1]);
    }

    @Test
    public void aRightAnswerMovesUpABoxAndSchedulesByTheBoxInterval() {
        // Days until the next review after a right answer, indexed by the box the item was in. For
        // example, the item in box 4 moves to box 5 and is due in interval[3] = 8 days.
        int[] interval = {1, 2, 4, 8, 16, 31};
        // The list is built by hand instead of through refresh, so exactly one item, due today,
        // sits in each of boxes 1 to 6.
        planner.items = new ArrayList<>();
        for (int box = 1; box <= 6; box++) {
            database.updateItem(box, box, 0, 0, 0, dayKey(0));
            planner.items.addAll(planner.getItemsInBox(box));
        }
        launch();
        for (int i = 0; i < 6; i++)
            answer(true);

        for (int box = 1; box <= 6; box++) {
            assertItem(box, box + 1, 1, 0, dayKey(interval[box - 1]));
            assertEquals(1, session(box)[0]);
        }
    }

    @Test
    public void aWrongAnswerGoesBackToBoxOneAndTheSessionRowAddsUp() throws InterruptedException {
        // With the guide off, a wrong answer stays on this screen (compare the last test, where
        // the guide opens).
        UserSettings.getInstance().autoGuide = false;
        database.updateItem(1, 2, 3, 1, 10, dayKey(0));
        // Item 1 is due today and item 2 is two days overdue. The zero limit adds no new items, so
        // these two are the only ones shown.
        database.updateItem(2, 2, 3, 1, 10, dayKey(-2));
        planner.dailyLimit = 0;
        planner.refresh();
        launch();
        int first = shownItem();
        // The ids are 1 and 2, so 3 minus one gives the other. For example, if 2 is shown first,
        // second is 1.
        int second = 3 - first;

        // Real sleeps, because the answer time is measured in seconds of wall-clock time. While
        // paused, the options are hidden and a tap on the first option row scores nothing, so no
        // level-2 session row exists yet.
        Thread.sleep(500);
        TextView pause = test.findViewById(R.id.txtButtonTitle);
        pause.performClick();
        assertEquals(View.GONE, test.findViewById(R.id.tvOptions1).getVisibility());
        assertEquals(test.getString(R.string.TEXT_CONTINUE), pause.getText().toString());
        test.findViewById(R.id.lloptions1).performClick();
        assertEquals(null, session(2));
        Thread.sleep(2500);
        pause.performClick();
        assertEquals(View.VISIBLE, test.findViewById(R.id.tvOptions1).getVisibility());
        // 0.5 s before the pause plus 0.6 s after it is about 1.1 s. A recorded 1 or 2 seconds
        // therefore shows the 2.5 s pause was left out.
        Thread.sleep(600);
        ItemCounts before = database.loadRecord(first);
        answer(true);

        // Right from box 2 goes to box 3 with a review in 2 days, and the item's totalTime grows
        // by the same seconds the session recorded.
        ItemCounts after = assertItem(first, 3, before.correctCount + 1, before.wrongCount, dayKey(2));
        int seconds = session(2)[2];
        assertTrue(seconds == 1 || seconds == 2);
        assertEquals(before.totalTime + seconds, after.totalTime);
        assertEquals(1, session(2)[0]);
        assertEquals(0, session(2)[1]);

        answer(false);
        // A wrong answer drops the item from box 2 to box 1, adds one wrong and sets a review for
        // tomorrow, and the level-2 row counts one wrong.
        assertItem(second, 1, 3, 2, dayKey(1));
        assertEquals(1, session(2)[0]);
        assertEquals(1, session(2)[1]);

        // The wrongly answered item comes back marked as a review. A right answer to it changes
        // neither the item nor any session row, and no level-1 row appears.
        assertEquals(View.VISIBLE, test.findViewById(R.id.tvIsReview).getVisibility());
        answer(true);
        assertItem(second, 1, 3, 2, dayKey(1));
        assertEquals(1, session(2)[0]);
        assertEquals(1, session(2)[1]);
        assertEquals(null, session(1));
        assertEquals(PostTestActivity.class.getName(), startedActivity());
    }

    @Test
    public void aTapWhileTheRightWordIsSpokenIsNotScored() {
        UserSettings.getInstance().autoPlay = true;
        database.updateItem(1, 2, 3, 1, 10, dayKey(0));
        database.updateItem(2, 2, 3, 1, 10, dayKey(0));
        planner.dailyLimit = 0;
        planner.refresh();
        launch();
        int second = 3 - shownItem();
        String word = database.loadItem(shownItem()).word;
        // The right option is clicked with no idling, so the screen is still on the same item when
        // the first option row is tapped straight after.
        for (int id : OPTIONS)
            if (((TextView) test.findViewById(id)).getText().toString().equals(word))
                ((View) test.findViewById(id).getParent()).performClick();
        test.findViewById(R.id.lloptions1).performClick();

        // The other item keeps its seeded values, and only one of the two taps is counted at level
        // 2.
        assertItem(second, 2, 3, 1, dayKey(0));
        assertEquals(1, session(2)[0] + session(2)[1]);
    }

    @Test
    public void backOpensTheGuideOnlyWhileBoxOneHoldsItems() {
        // One new item sits in box 1, so back starts the guide instead of leaving.
        planner.dailyLimit = 1;
        planner.refresh();
        launch();
        test.onBackPressed();
        Intent guide = shadowOf(test).getNextStartedActivity();
        assertEquals(MainItemGuideActivity.class.getName(), guide.getComponent().getClassName());
        Robolectric.buildActivity(MainItemGuideActivity.class, guide).setup();

        // Moving the only item to box 2 leaves box 1 empty. Back then starts nothing and finishes
        // the screen.
        database.updateItem(1, 2, 1, 0, 10, dayKey(0));
        planner.refresh();
        launch();
        test.onBackPressed();
        assertEquals(null, shadowOf(test).getNextStartedActivity());
        assertTrue(test.isFinishing());
    }

    @Test
    public void aWrongAnswerWithTheGuideOnShowsThatItemsGuide() throws InterruptedException {
        planner.dailyLimit = 2;
        planner.refresh();
        ActivityController<TestActivity> screen = launch();
        int wrong = shownItem();
        // Sleeps past a second before the wrong answer, a real delay before the answer is given.
        Thread.sleep(1100);
        answer(false);
        // The guide pauses the test; an answer given at once on coming back takes 0 s.
        screen.pause().resume();
        int next = shownItem();
        answer(true);
        assertEquals(0, database.loadRecord(next).totalTime);

        // The first activity started was the guide for the wrongly answered item, which is passed
        // as a serializable WordItem under "X_ItemGuide".
        Intent guide = shadowOf(test).getNextStartedActivity();
        assertEquals(MainItemGuideActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(wrong, ((WordItem) guide.getSerializableExtra("X_ItemGuide")).id);
        MainItemGuideActivity page = Robolectric.buildActivity(MainItemGuideActivity.class, guide).setup().get();
        AppTestSupport.idle();
        // Opened from the test, the guide hides its tab strip, shows the item's word, and offers a
        // Return button that closes the page.
        assertEquals(View.GONE, page.findViewById(R.id.itemguide_tabstrip).getVisibility());
        assertEquals(database.loadItem(wrong).word,
                ((TextView) page.findViewById(R.id.tvWordEnItemGuide)).getText().toString());
        TextView back = page.findViewById(R.id.txtButtonTitle);
        assertEquals(page.getString(R.string.TEXT_RETURN), back.getText().toString());
        back.performClick();
        assertEquals(true, page.isFinishing());
    }
}

/*
 * Runs a timed multiple-choice review test over the items held by the shared ReviewPlanner
 * session. loadNextQuestion reads the item at session.offset from the database, picks a question
 * type from the item's flag bits, fills five option texts with the correct answer in a random
 * slot, and returns that slot's 1-based position into correctIndex. A tap on an option is scored
 * against correctIndex and updates the session list, today's per-level session row and the item's
 * schedule. The options then slide out and back in with the next question, or the item guide
 * opens. The running flag and the pair questionStartTime/elapsedTime form a pausable clock that
 * togglePause, onPause and onResume keep in step, and when no item remains the test moves on to
 * PostTestActivity.
 */
package com.ellarix.ilearnmore_campus.main;

import android.animation.Animator;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.config.AppConstants;
import com.ellarix.ilearnmore_campus.config.UserSettings;
import com.ellarix.ilearnmore_campus.database.ActivationManager;
import com.ellarix.ilearnmore_campus.database.AudioPlayer;
import com.ellarix.ilearnmore_campus.database.DatabaseManager;
import com.ellarix.ilearnmore_campus.database.Feedback;
import com.ellarix.ilearnmore_campus.database.ReviewPlanner;
import com.ellarix.ilearnmore_campus.dialog.ExitDialog;
import com.ellarix.ilearnmore_campus.model.ItemCounts;
import com.ellarix.ilearnmore_campus.model.MenuItem;
import com.ellarix.ilearnmore_campus.model.Progress;
import com.ellarix.ilearnmore_campus.model.WordItem;
import com.ellarix.ilearnmore_campus.ui.MenuAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * onCreate must set testSession before bindViews, because bindViews ends by loading the first
 * question from it. buttonTitle and playButtonIcon must be bound before setRunning, because
 * togglePause writes to them and to the option texts.
 */
public class TestActivity extends Activity {
    
    /** Current test session.
     */
    private ReviewPlanner testSession;


    /** Current screen width.
     */
    private int screenWidth = 0;
    
    /** Options text view.
     */
    private TextView[] optionTexts;
    
    /** Options layout view.
     */
    private LinearLayout[] optionLayouts;
    
    /** Picture question type view.
     */
    private ImageView pictureQuestion;
    
    /** Text question type view.
     */
    private LinearLayout textQuestionLayout;
    
    /** Question word text view.
     */
    private TextView wordText;
    
    /** Remained items text view.
     */
    private TextView remainingText;
    
    /** Accuracy text view.
     */
    private TextView accuracyText;
    
    /** Pause/play button text.
     */
    private TextView buttonTitle;
    
    /** Pause/play button icon.
     */
    private ImageView playButtonIcon;

    /** Current question.
     */
    private Progress currentQuestion;
    
    /** Menu adapter.
     */
    MenuAdapter menuAdapter;
    
    /** Animation flag.
     */
    boolean animating = false;
    
    /** Running flag: the clock runs and the options are shown.
     */
    boolean running = true;
    
    /** Show the guide after incorrect answers.
     */
    boolean autoGuide = false;
    
    /** Automatically speaking prompt word. 
     */
    boolean autoSpeak = false;
    
    /** Start time in milliseconds.
     */
    long questionStartTime = 0;
    
    /** Elapsed time in milliseconds.
     */
    long elapsedTime = 0;
    
    /** Correct answer index.
     */
    private int correctIndex;
    
    /** TTS player.
     */
    private AudioPlayer ttsPlayer;
    
    /** Common handler.
     */
    private Handler handler;
    
    /** UI click listener.
     */
    View.OnClickListener optionClickListener = new View.OnClickListener() {
        
        // Taps are scored against correctIndex, which holds a 1-based slot, so the 0-based view
        // index is compared after adding one.
        @Override
        public final void onClick(View v) {
            // Answers are taken only while no slide is running and `running` is true, the state in
            // which the option texts are visible and the clock is running.
            if (!animating && running) {
                // identify selected answer.
                int index = 0;
                // The loop keeps the last matching layout; a view that matches none of the six
                // leaves index at 0.
                for (int i = 0; i < 6; i ++) {
                    index = v == optionLayouts[i] ? i : index;
                }
                
                // check if the selected is correct answer.
                boolean correct = index + 1 == correctIndex;
                
                // calculate elapsed time.
                long sinceResume = System.currentTimeMillis() - questionStartTime;
                // The answer time is the time banked before any pauses plus the time since the
                // clock last started, so time spent while paused is not counted.
                long answerTime = elapsedTime + sinceResume;
                
                // play feedback based on answers.
                int sound = index == 5 ? Feedback.SOUND_START_TEST
                        : correct ? Feedback.SOUND_CORRECT : Feedback.SOUND_WRONG;
                // The sixth option (index 5) gets its own sound, whether or not it is scored as
                // correct.
                Feedback.playFeedback(v.getContext(), sound);
                
                ReviewPlanner session = testSession;
                // Integer division truncates, so 4000 ms banked plus 2500 ms since resuming gives
                // 6500 ms, which is stored as 6 seconds.
                int seconds = (int) (answerTime / 1000);
                // base and step come from session.random.scaleIndex with fixed arguments. They are
                // used below as counter increments, offset moves and the reset level, so changing
                // either argument changes every value they feed.
                int base = session.random.scaleIndex(20);
                int step = session.random.scaleIndex(28);
                // The id is read before the list is changed, because a correct answer removes this
                // entry from session.items.
                int itemId = session.items.get(session.offset).id;
                
                // update the session list and position.
                if (correct) {
                    // Removing the entry leaves offset pointing at the item that followed it. If
                    // that runs past the end, loadNextQuestion wraps offset back to 0.
                    session.highCount += step;
                    session.items.remove(session.offset);
                } else {
                    // A wrongly answered item stays in the list and is marked reviewed, which
                    // shows the tvIsReview label when the item comes up again.
                    session.items.get(session.offset).reviewed = true;
                    session.lowCount += step;
                    session.bonusCount += step;
                    // The item is pushed forward by step places while that stays inside the list;
                    // otherwise offset restarts at base.
                    if (session.offset < session.items.size() - step) {
                        session.offset += step;
                    } else {
                        session.offset = base;
                    }
                }
                
                // adjust session data.
                ItemCounts counts = session.database.loadRecord(itemId);
                // These copies of the stored record are changed locally and written back together
                // by updateItem.
                int level = counts.box;
                int success = counts.correctCount;
                int failure = counts.wrongCount;
                int spent = counts.totalTime;
                int dateKey = counts.nextReview;
                
                // only adjust if the item is due.
                if (counts.nextReview <= session.todayKey()) {
                    // Only due items get here, so answering an item early changes neither today's
                    // session row nor its schedule.
                    DatabaseManager database = session.database;
                    int today = session.todayKey();
                    // A correct answer adds step to the correct column and base to the wrong
                    // column of today's row; a wrong answer does the reverse.
                    int correctDelta = correct ? step : base;
                    int wrongDelta = correct ? base : step;
                    
                    // add this answer to today's session row for the item's level.
                    DatabaseManager.SessionTable table = database.sessionTable;
                    // This first query only checks whether today's row for this level exists, and
                    // its cursor is closed before the insert or update.
                    boolean exists = false;
                    Cursor cursor = table.database.query("P29CAG", table.columns,
                            DatabaseManager.SessionTable.whereClause(today, level), null);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            exists = true;
                        }
                        cursor.close();
                    }
                    
                    // With no row yet, this answer's deltas and seconds become the row's starting
                    // totals.
                    if (!exists) {
                        database.sessionTable.insertSession(today, level, correctDelta, wrongDelta, seconds);
                    } else {
                        // The row is read again so this answer's deltas and seconds can be added
                        // to its stored totals, then written back under the same where clause.
                        Cursor existing = table.database.query("P29CAG", table.columns,
                                DatabaseManager.SessionTable.whereClause(today, level), null);
                        if (existing != null) {
                            // moveToFirst relies on the row found by the check above.
                            existing.moveToFirst();
                            int totalCorrect = correctDelta + DatabaseManager.getIntColumn(existing, "CBB6T");
                            int totalWrong = wrongDelta + DatabaseManager.getIntColumn(existing, "W643G");
                            int totalTime = DatabaseManager.getIntColumn(existing, "T11FAE") + seconds;
                            existing.close();
                            ContentValues values = DatabaseManager.SessionTable.buildValues(
                                    today, level, totalCorrect, totalWrong, totalTime);
                            table.database.update("P29CAG",
                                    DatabaseManager.SessionTable.whereClause(today, level), values);
                        }
                    }
                    
                    // if the question was answered correctly, calculate values for next
                    // review.
                    if (correct) {
                        // only advance if this task wasn't cleared today.
                        if (counts.nextReview <= session.todayKey() && level < 7) {
                            // The wait before the next review depends on the current level. Levels
                            // 0 and 7 give 0 days, so the item is due again today, and levels 1 to
                            // 6 each use their own scaleIndex argument.
                            int days = 1;
                            switch (level) {
                                case 0:
                                    days = 0;
                                    break;
                                case 1:
                                    days = session.random.scaleIndex(28);
                                    break;
                                case 2:
                                    days = session.random.scaleIndex(36);
                                    break;
                                case 3:
                                    days = session.random.scaleIndex(52);
                                    break;
                                case 4:
                                    days = session.random.scaleIndex(84);
                                    break;
                                case 5:
                                    days = session.random.scaleIndex(148);
                                    break;
                                case 6:
                                    days = session.random.scaleIndex(268);
                                    break;
                                case 7:
                                    days = 0;
                                    break;
                                default:
                                    break;
                            }
                            // On a correct answer the item moves up by step levels and its next
                            // date is set days ahead. Items at level 7 or above skip this, so they
                            // keep their loaded date and counts.
                            dateKey = session.dateKeyAfter(days);
                            success += step;
                            level += step;
                        }
                    } else {
                        // A wrong answer sets the level to step, schedules the item step days
                        // ahead and adds step to its failures.
                        dateKey = session.dateKeyAfter(step);
                        failure += step;
                        level = step;
                    }
                    
                    // save item data.
                    database.updateItem(
                            itemId, 
                            level, 
                            success, 
                            failure, 
                            seconds + spent, 
                            dateKey);
                }
                
                // Only the five answer options are coloured; the sixth keeps its background.
                if (index < 5) {
                    // mark if the option as correct or incorrect according to the result.
                    optionLayouts[index].setBackgroundColor(
                            getResources().getColor(
                                    correct ? 
                                            R.color.correct_answer : 
                                                R.color.incorrect_answer));
                }
                
                // reset elapsed time.
                TestActivity.this.elapsedTime = 0;
                
                // After scoring, a correct answer always leads to the slide-out, either at once or
                // after the spoken prompt.
                if (correct) {
                    // At later levels with auto-speak on, the prompt is spoken first. The
                    // slide-out then waits for the clip length before running, and no answer is
                    // taken meanwhile.
                    if (!currentQuestion.isEarlyLevel() && autoSpeak) {
                        speakPrompt(testSession.loadItem(currentQuestion.itemId));
                        
                        // delay for word.
                        animating = true;
                        handler.postDelayed(nextQuestionRunnable, ttsPlayer.duration);
                    } else {
                        animateOutOptions();
                    }
                } else {
                    // start guide when:
                    // 1. guide is turned on; or
                    // 2. none of the answers is correct
                    if (autoGuide || index == 5) {
                        // A wrong answer opens the item guide for the current item when auto-guide
                        // is on, or whenever the sixth option was picked.
                        Intent intent = new Intent(v.getContext(), MainItemGuideActivity.class);
                        intent.putExtra("X_ItemGuide", testSession.loadItem(currentQuestion.itemId));
                        startActivity(intent);
                        
                        // compose new question.
                        correctIndex = loadNextQuestion();
                        // The next question is loaded without the slide animation and its clock
                        // starts now. onPause and onResume around the guide screen bank this short
                        // gap and then restart the clock.
                        questionStartTime = System.currentTimeMillis();
                    } else {
                        // A wrong answer without the guide takes the same slide-out path as a
                        // correct one.
                        animateOutOptions();
                    }
                }
            }
        }
    };
    
    /** Listener for the last option layout to slide in to home view.
     */
    Animator.AnimatorListener slideInListener = new Animator.AnimatorListener() {
        
        @Override
        public void onAnimationStart(Animator arg0) {}
        
        @Override
        public void onAnimationRepeat(Animator arg0) {}
        
        @Override
        public void onAnimationEnd(Animator arg0) {
            // The fifth layout has the longest start delay, so it finishes last. Its listener is
            // removed so that later animations on this view don't rerun this callback.
            optionLayouts[4].animate().setListener(null);
            animating = false;
            // Timing of the new question starts only once all options are back in place, so the
            // slide-in time is not counted.
            questionStartTime = System.currentTimeMillis();
        }
        
        @Override
        public void onAnimationCancel(Animator arg0) {}
    };
    
    /** Listener for the last option layout to slide out from home view.
     */
    Animator.AnimatorListener slideOutListener = new Animator.AnimatorListener() {
        
        @Override
        public void onAnimationStart(Animator arg0) {}
        
        @Override
        public void onAnimationRepeat(Animator arg0) {}
        
        @Override
        public void onAnimationEnd(Animator arg0) {
            // The next question is loaded while the options are off screen, so their new texts are
            // never seen mid-slide.
            correctIndex = loadNextQuestion();
            
            // -1 means the test is over and the activity is already finishing, so nothing slides
            // back in.
            if (correctIndex >= 0) {
                for (int i = 0; i < 5; i ++) {
                    optionLayouts[i].setBackgroundColor(
                            getResources().getColor(R.color.normal_answer));
                    
                    // Each option moves back by screenWidth, undoing the slide-out, with starts
                    // staggered 0, 100, 200, 300 and 400 ms apart.
                    optionLayouts[i].animate().translationXBy(screenWidth).
                        setDuration(100).
                        setStartDelay(100 * i).
                        start();
                }
                
                // The slide-in listener is attached to the fifth layout, the last one to finish,
                // so animating is cleared only when every option has returned.
                optionLayouts[4].animate().setListener(slideInListener);
            }
        }
        
        @Override
        public void onAnimationCancel(Animator arg0) {}
    };
    
    /** OnClick listener for menu button.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        
        @Override
        public final void onClick(View v) {
            // The same button both opens and closes the right-hand drawer.
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.closeDrawers();
            } else {
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        }
    };
    
    /** OnClick listener for pause button.
     */
    View.OnClickListener pauseClickListener = new View.OnClickListener() {
        
        @Override
        public final void onClick(View v) {
            togglePause();
        }
    };
    
    /** Drawer layout reference.
     */
    private DrawerLayout drawerLayout;
    
    /** Listener for drawer item.
     */
    AdapterView.OnItemClickListener drawerItemListener = new AdapterView.OnItemClickListener() {
        
        @Override
        public final void onItemClick(final AdapterView<?> parent, View view, int position,
                long id) {
            // The drawer closes before any action, including actions that leave this screen.
            drawerLayout.closeDrawers();
            
            // the menu header row has a negative id.
            if (id >= 0) {
                // The action is chosen by the MenuItem.type set in onCreate, not by the row's
                // position. onCreate adds types 1, 2, 4 and 6.
                switch (((MenuItem) menuAdapter.getItem((int) id)).type) {
                case 1:
                    // Pause or continue.
                    togglePause();
                    break;
                case 2:
                    // Dashboard
                    Intent dashIntent = new Intent(view.getContext(), MainActivity.class);
                    startActivity(dashIntent);
                    
                    // Leaving for the dashboard ends this test screen instead of keeping it on the
                    // back stack.
                    finish();
                    break;
                case 3:
                    // Bundles
                    Intent bundleIntent = new Intent(view.getContext(), BundleActivity.class);
                    startActivity(bundleIntent);
                    
                    finish();
                    break;

                case 4:
                    // Settings
                    Intent intent = new Intent(view.getContext(), SettingsActivity.class);
                    intent.putExtra("page", "test");
                    
                    startActivity(intent);
                    break;
                case 5:
                    // Help Settings
                    Intent helpIntent = new Intent(view.getContext(), HelpActivity.class);
                    helpIntent.putExtra("page", "test");
                    
                    startActivity(helpIntent);
                    break;
                case 6:
                    // Exit Dialog
                    ExitDialog exitDialog = new ExitDialog(
                            TestActivity.this,
                            getString(R.string.MSG_CONFIRM_EXIT));
                    
                    // In this handler, cancelling the exit dialog is what ends the screen.
                    exitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            finish();
                        }
                    });
                    
                    exitDialog.show();
                    break;
                }
            }
        }
    };
    
    private static MenuItem createMenuItem(String aTitle, int anIcon, int aType) {
        MenuItem item = new MenuItem();
        item.title = aTitle;
        item.iconRes = anIcon;
        item.type = aType;
        return item;
    }
    
    /**
     * This runnable is posted with a delay equal to the clip length, so the options slide out only
     * after the prompt has been spoken.
     */
    final Runnable nextQuestionRunnable = new Runnable() {
        
        @Override
        public final void run() {
            animateOutOptions();
        }
    };
    
    /**
     * The prompt is played only when the item has a non-empty audio file name and the autoPlay
     * setting is on.
     */
    private void speakPrompt(WordItem anItem) {
        String text = anItem.audioFile;
        if (!text.isEmpty() && UserSettings.getInstance().autoPlay) {
            ttsPlayer.play(text);
        }
    }
    
    /**
     * The flag is set to the opposite value and then flipped back by `togglePause`, so `running`
     * ends equal to the argument and the UI is refreshed with it.
     */
    private void setRunning(boolean running) {
        this.running = !running;
        togglePause();
    }
    
    /**
     * When `visible` is false, or there is no question, both the picture and the text holders are
     * hidden. Otherwise the picture holder is shown, and the text holder is used instead when the
     * question has no word.
     */
    private void updateQuestionMode(boolean visible) {
        int textVisibility = View.GONE;
        int pictureVisibility = View.VISIBLE;
        if (currentQuestion != null && visible) {
            if (!currentQuestion.hasImage()) {
                textVisibility = View.VISIBLE;
                pictureVisibility = View.GONE;
            }
        } else {
            pictureVisibility = View.GONE;
        }
        pictureQuestion.setVisibility(pictureVisibility);
        textQuestionLayout.setVisibility(textVisibility);
    }
    
    private void bindViews() {
        /*
         * Options.
         */
        int[] optionTextIds = {
                R.id.tvOptions1, R.id.tvOptions2,
                R.id.tvOptions3, R.id.tvOptions4,
                R.id.tvOptions5, R.id.tvOptions6
        };
        
        // Six option texts and six layouts are bound. All six layouts take taps, but
        // loadNextQuestion fills only the first five texts.
        optionTexts = new TextView[6];
        for (int i = 0; i < 6; i ++) {
            optionTexts[i] = (TextView) findViewById(optionTextIds[i]);
        }
        
        int[] optionLayoutIds = {
                R.id.lloptions1, R.id.lloptions2,
                R.id.lloptions3, R.id.lloptions4,
                R.id.lloptions5, R.id.lloptions6
        };
        
        optionLayouts = new LinearLayout[6];
        for (int i = 0; i < 6; i ++) {
            optionLayouts[i] = (LinearLayout) findViewById(optionLayoutIds[i]);
            // One shared listener serves all six layouts and works out which one was tapped by
            // comparing the view.
            optionLayouts[i].setOnClickListener(optionClickListener);
        }
        
        /*
         * Question holders.
         */
        pictureQuestion = (ImageView) findViewById(R.id.ivPictureQuestion);
        textQuestionLayout = (LinearLayout) findViewById(R.id.llTextQuestion);
        wordText = (TextView) findViewById(R.id.txtWord);
        
        /*
         * Totals.
         */
        remainingText = (TextView) findViewById(R.id.tvRemaindTotalTest);
        accuracyText = (TextView) findViewById(R.id.tvAccuracyTest);

        /*
         * Load first question.
         */
        correctIndex = loadNextQuestion();
    }
    
    /**
     * Turning `running` true restarts the clock. Turning it false banks the time since the last
     * start into `elapsedTime`, so time spent away from the screen is not counted.
     */
    private void togglePause() {
        running = !running;

        int icon;
        int text;
        int visibility;
        
        if (running) {
            icon = R.drawable.pause_b;
            text = R.string.TEXT_PAUSE;
            visibility = View.VISIBLE;
            
            questionStartTime = System.currentTimeMillis();
        } else {
            icon = R.drawable.play_b;
            text = R.string.TEXT_CONTINUE;
            visibility = View.GONE;
            
            // For example, with the clock started at 10000 ms and paused at 13000 ms, 3000 ms is
            // banked. Resuming resets questionStartTime, so the paused span is not added.
            elapsedTime += System.currentTimeMillis() - questionStartTime;
        }

        buttonTitle.setText(text);
        playButtonIcon.setImageResource(icon);
        
        updateQuestionMode(running);

        // All six option texts are hidden while paused and shown again on resume. onClick also
        // ignores taps while running is false.
        for (int i = 0; i < 6; i ++) {
            optionTexts[i].setVisibility(visibility);
        }
    }
    
    /** Animates all options off the screen.
     */
    protected final void animateOutOptions() {
        // animating blocks taps from here until slideInListener clears it after the new options
        // are in place.
        animating = true;
        for (int i = 0; i < 5; i ++) {
            // Each option slides left by the full screen width, with starts staggered 100 ms
            // apart, so the fifth finishes last.
            optionLayouts[i].animate().translationXBy(-screenWidth).
            setDuration(100).
            setStartDelay(100 * i).
            start();
        }
        
        optionLayouts[4].animate().setListener(slideOutListener);
        
        // Early-level prompts are spoken as the options leave. At later levels a correct answer
        // was already spoken in onClick before this ran, so the prompt does not play twice.
        if (currentQuestion.isEarlyLevel() && autoSpeak) {
            WordItem guide = testSession.loadItem(currentQuestion.itemId);
            speakPrompt(guide);
        }
    }
    
    /** Loads next item to be tested.
     * @return the 1-based index of the correct option, or -1 when the test is over
     */
    public final int loadNextQuestion() {
        Progress question = null;
        ReviewPlanner session = this.testSession;
        // An out-of-range offset, such as one left past the end after a removal, restarts the walk
        // at the first item.
        if (session.offset >= session.items.size() || session.offset < 0) {
            session.offset = 0;
        }
        // An empty list leaves question null, which sends the code below to the end-of-test
        // branch.
        if (session.offset < session.items.size()) {
            int itemId = session.items.get(session.offset).id;
            DatabaseManager database = session.database;
            question = new Progress();
            Cursor cursor = database.itemTable.queryItem(itemId);
            // optionCount, taken from the decoder, sets how many slots get wrong answers and the
            // range for the correct slot.
            int optionCount = database.decoder.scaleIndex(60);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                question.itemId = itemId;
                question.level = DatabaseManager.getIntColumn(cursor, "BDACL");
                int[] flags = {1, 2, 4, 8, 16, 32, 64, 128};
                Random random = new Random();
                int types = DatabaseManager.getIntColumn(cursor, "T1286E");
                // An item with no type bits is treated as having only bit 1, which makes question
                // type 0.
                if (types == 0) {
                    types = 1;
                }
                
                // pick a question type allowed by the item's flags.
                int type;
                // Bit 0x20 forces the picture type 5. Otherwise random types from 0 to 4 are drawn
                // until one has its bit set; for example, types 6 (bits 2 and 4) yields type 1 or
                // 2.
                if ((types & 0x20) != 0) {
                    type = 5;
                } else {
                    do {
                        type = random.nextInt(5);
                    } while ((flags[type] & types) == 0);
                }
                question.questionType = type;
                
                String answer;
                String options;
                // Each type takes its hint, or its image for type 5, from one column and its
                // options and answer from others. Types 2 to 5 share the same option and answer
                // columns.
                switch (type) {
                    case 0:
                        question.hint = database.getDecodedString(cursor, "W43BD");
                        options = database.getDecodedString(cursor, "WD8CN");
                        answer = database.getDecodedString(cursor, "P5C3N");
                        break;
                    case 1:
                        question.hint = database.getDecodedString(cursor, "W43BD");
                        options = database.getDecodedString(cursor, "WD60N");
                        answer = database.getDecodedString(cursor, "E5B8N");
                        break;
                    case 2:
                        question.hint = database.getDecodedString(cursor, "P5C3N");
                        options = database.getDecodedString(cursor, "WBC5D");
                        answer = database.getDecodedString(cursor, "W43BD");
                        break;
                    case 3:
                        question.hint = database.getDecodedString(cursor, "E5B8N");
                        options = database.getDecodedString(cursor, "WBC5D");
                        answer = database.getDecodedString(cursor, "W43BD");
                        break;
                    case 4:
                        question.hint = database.getDecodedString(cursor, "F2005E");
                        options = database.getDecodedString(cursor, "WBC5D");
                        answer = database.getDecodedString(cursor, "W43BD");
                        break;
                    case 5:
                        question.imageFile = database.getDecodedString(cursor, "PBD3E");
                        options = database.getDecodedString(cursor, "WBC5D");
                        answer = database.getDecodedString(cursor, "W43BD");
                        break;
                    default:
                        answer = "";
                        options = "";
                        break;
                }
                
                // draw distinct wrong answers, then put the right one at a random place.
                String[] choices = options.replaceAll("\\|\\|", "\\|").split("\\|");
                // A '||' separator is collapsed to '|' before splitting, so "a||b|c" gives the
                // three choices a, b and c.
                int length = choices.length;
                // With five or fewer choices, no wrong answers are drawn here and only the correct
                // answer is placed.
                if (length > 5) {
                    // Each picked choice is replaced by the last unused one and the range shrinks,
                    // so no choice repeats. For example, from [a,b,c,d,e,f], picking 1 stores b
                    // and the array becomes [a,f,c,d,e] over length 5.
                    for (int i = 0; i < optionCount; i ++) {
                        int pick = random.nextInt(length);
                        question.answers[i] = choices[pick];
                        choices[pick] = choices[length - 1];
                        length--;
                    }
                }
                // The correct answer overwrites one random slot. `answerIndex` keeps that 0-based slot.
                int answerPosition = question.answerIndex = random.nextInt(optionCount);
                question.answers[answerPosition] = answer;
            }
            // The cursor is closed whether or not a row was found.
            if (cursor != null)
                cursor.close();
            // The reviewed mark is copied from the session entry, which is where a wrong answer
            // sets it.
            question.reviewed = session.items.get(session.offset).reviewed;
        }
        currentQuestion = question;
        
        // The question is shown only while the ITEMS metric is above zero and a question was
        // built; otherwise the test ends.
        if (testSession.getMetric(ReviewPlanner.Metric.ITEMS) > 0 && currentQuestion != null) {
            int remaining = testSession.getMetric(ReviewPlanner.Metric.ITEMS);
            int total = testSession.getMetric(ReviewPlanner.Metric.TOTAL);
            
            // correctIndex is set 0-based here, but every caller assigns this method's return
            // value, correctIndex + 1, so the field ends up 1-based as onClick expects.
            correctIndex = currentQuestion.answerIndex;
            int accuracy = testSession.getAccuracy();
            
            updateQuestionMode(true);
            
            if (currentQuestion.hasImage()) {
                String path = currentQuestion.imageFile;
                try {
                    // Pictures are read from the app's assets under media-g/. If reading fails,
                    // the view keeps its previous image.
                    InputStream is = this.getAssets().open("media-g/" + path);
                    Drawable d = Drawable.createFromStream(is, null);
                    is.close();
                    
                    pictureQuestion.setImageDrawable(d);
                } catch (IOException e) {}
            } else {
                String hint = currentQuestion.hint;
                wordText.setText(Html.fromHtml(hint));
                
                // Hints shorter than 12 characters are shown at 16sp and longer ones at 12sp, so a
                // 5-letter hint gets 16sp.
                int size = hint.length() < 12 ? 16 : 12;
                wordText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
            
            // Only the first five answers are shown; the sixth option's text is left as the layout
            // defines it.
            for (int i = 0; i < 5; i ++) {
                optionTexts[i].setText(currentQuestion.answers[i]);
            }
            
            findViewById(R.id.tvIsReview).
                setVisibility(currentQuestion.reviewed ? View.VISIBLE: View.INVISIBLE);
            
            // With 20 items in total and 15 remaining, this shows "6 of 20", counting the current
            // question as done.
            String progress = (total - remaining + 1) + " of " + total;
            remainingText.setText(progress);
            
            String accuracyText = accuracy + "%";
            this.accuracyText.setText(accuracyText);
            
            return correctIndex + 1;
        } else {
            // When nothing is left to ask, the result screen replaces this one.
            startActivity(new Intent(this, PostTestActivity.class));
            finish();
            
            return -1;
        }
    }
    
    @Override
    public void onBackPressed() {
        // Back leads to the item guide screen rather than to the previous screen, while box 1
        // holds items for it to show.
        if (testSession.countBoxItems(1) > 0)
            startActivity(new Intent(this, MainItemGuideActivity.class));
        // The test screen always finishes on back, whether or not the guide screen opens.
        finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Portrait orientation is requested before the activity is created.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.test_activity);
        
        /*
         * Read screen dimension.
         */
        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The screen width is the distance each option slides out and back.
        this.screenWidth = size.x;
        
        /*
         * Initialize the player.
         */
        ttsPlayer = new AudioPlayer(this);
        handler = new Handler();
        
        /*
         * Load the test session.
         */
        testSession = ReviewPlanner.instance;
        
        // retrieve other attributes.
        autoGuide = UserSettings.getInstance().autoGuide;
        autoSpeak = UserSettings.getInstance().autoPlay;
        
        /*
         * Initialize all views.
         */
        bindViews();
        
        ((TextView) findViewById(R.id.txtMainTitle)).
            setText(AppConstants.getCurrentDb());
        
        // The pause button's text and icon are bound after bindViews but before setRunning,
        // because togglePause writes to both.
        buttonTitle = (TextView) findViewById(R.id.txtButtonTitle);
        buttonTitle.setText(R.string.TEXT_PAUSE);
        buttonTitle.setOnClickListener(pauseClickListener);
        
        playButtonIcon = (ImageView) findViewById(R.id.ivPlay);
        playButtonIcon.setImageResource(R.drawable.pause_b);
        playButtonIcon.setOnClickListener(pauseClickListener);
        
        ((ImageView) findViewById(R.id.ivNext)).setVisibility(View.GONE);
        
        findViewById(R.id.llMenuButton).setOnClickListener(menuClickListener);
        
        /*
         * Setup drawer.
         */
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        
        // Set up the drawer.
        View menuHeader = View.inflate(this, R.layout.menu_header, null);

        final ListView drawerList = (ListView) findViewById(R.id.drawer_list);
        // The header row shifts list positions by one, which is why the drawer listener works from
        // the row id rather than its position.
        drawerList.addHeaderView(menuHeader);

        // The drawer offers play/pause, dashboard, settings and exit, with types 1, 2, 4 and 6.
        List<MenuItem> items = new ArrayList<MenuItem>();
        items.add(createMenuItem(getString(R.string.TEXT_PLAY_PAUSE), 
                R.drawable.play_pause,
                1));
        items.add(createMenuItem(getString(R.string.TEXT_DASHBOARD), 
                R.drawable.dashboard,
                2));
        items.add(createMenuItem(getString(R.string.TEXT_SETTINGS),
                R.drawable.settings,
                4));
        items.add(createMenuItem(
                getString(R.string.TEXT_EXIT),
                R.drawable.exit_b,
                6));
        menuAdapter = new MenuAdapter(this, items);
        drawerList.setAdapter(menuAdapter);
        drawerList.bringToFront();
        
        ((TextView) drawerLayout.findViewById(R.id.txtEmail)).
            setText(ActivationManager.getInstance().eMail);
        
        drawerLayout.requestLayout();
        
        drawerList.setOnItemClickListener(drawerItemListener);
        
        // The clock starts here, and `setRunning(true)` leaves the options visible and accepting
        // answers.
        questionStartTime = System.currentTimeMillis();
        setRunning(true);

        Feedback.playFeedback(this, Feedback.SOUND_START_TEST);
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // Leaving the screen stops the clock and hides the options, unless the user paused already.
        if (running)
            setRunning(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Returning always resumes the clock, even if the user had paused before leaving, because
        // this call does not check the previous state.
        setRunning(true);
        
        // The five answer backgrounds are reset, clearing the colour left by the answer given
        // before the guide screen opened.
        for (int i = 0; i < 5; i ++) {
            optionLayouts[i].setBackgroundColor(getResources().getColor(R.color.normal_answer));
        }
    }
    
}

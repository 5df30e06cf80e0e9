/*
 * Exercises the reminder home-screen widget through its real inflated view. Setup plans five
 * items, creates one ReminderWidget, sends the enabled broadcast and idles. Each fireAlarm call
 * then fires the next scheduled alarm so the widget refreshes. The first test checks that tapping
 * the word steps through the session's words in order, and that tapping the definition opens the
 * guide for the word on show. The second checks the fallback to default texts when the widget.txt
 * file or the WidgetTotalItems registry key is missing.
 */
package com.ellarix.ilearnmore_campus.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.ellarix.ilearnmore_campus.AppTestSupport;
import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.database.ReviewPlanner;
import com.ellarix.ilearnmore_campus.model.ItemGuideSummary;
import com.ellarix.ilearnmore_campus.model.WordItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReminderWidgetTest.WidgetHost.class)
public class ReminderWidgetTest {

    /** The home screen's part, which Robolectric leaves out: a provider's views reach its widgets. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Sends the provider-wide update to each widget id of that provider, so the view
            // returned by getViewFor reflects it.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private Application app;
    private View widget;

    @Before
    public void setUp() {
        AppTestSupport.behindLicence();
        // A limit of five, applied by refresh, fills box 1 with the five words the widget cycles
        // through.
        ReviewPlanner.instance.dailyLimit = 5;
        ReviewPlanner.instance.refresh();
        app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
        widget = host.getViewFor(host.createWidget(ReminderWidget.class, R.layout.reminder_widget));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app, ReminderWidget.class));
        AppTestSupport.idle();
    }

    private void fireAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Fires only the earliest pending alarm, then idles so the update reaches the widget's
        // view.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        AppTestSupport.idle();
    }

    /**
     * Idles after the click so whatever it triggers has reached the view before anything is read.
     */
    private void tap(int viewId) {
        widget.findViewById(viewId).performClick();
        AppTestSupport.idle();
    }

    private String shown(int viewId) {
        return ((TextView) widget.findViewById(viewId)).getText().toString();
    }

    @Test
    public void showsTheSessionWordsInTurnAndOpensTheGuideOfTheShownWord() {
        List<String> words = new ArrayList<>();
        for (ItemGuideSummary item : ReviewPlanner.instance.getItemsInBox(1))
            words.add(item.title);
        assertEquals(5, words.size());

        fireAlarm();
        // The first word shown can be any of the five, so the cycle is checked starting from its
        // index.
        int first = words.indexOf(shown(R.id.appwidget_word));
        assertTrue(shown(R.id.appwidget_word), first >= 0);
        // Five taps wrap fully round. With first at 3 the words go 4, 0, 1, 2, 3, so the last tap
        // shows words.get(first) again.
        for (int i = 1; i <= words.size(); i++) {
            tap(R.id.appwidget_word);
            assertEquals(words.get((first + i) % words.size()), shown(R.id.appwidget_word));
        }

        // Because the loop ends on the first word, the guide opened from the definition must be
        // for that word.
        tap(R.id.appwidget_def);
        Intent started = shadowOf(app).getNextStartedActivity();
        WordItem item = (WordItem) started.getSerializableExtra("X_ItemGuide");
        assertEquals(words.get(first), item.word);
        assertTrue(shown(R.id.appwidget_def).startsWith(item.meaning));
        MainItemGuideActivity guide = Robolectric.buildActivity(MainItemGuideActivity.class, started).setup().get();
        AppTestSupport.idle();
        assertEquals(item.word, ((TextView) guide.findViewById(R.id.tvWordEnItemGuide)).getText().toString());
    }

    @Test
    public void withoutTheFileOrTheCountTheWidgetShowsItsDefaultTexts() {
        String defaultWord = app.getString(R.string.WIDGET_TXT_WORD);
        fireAlarm();
        assertNotEquals(defaultWord, shown(R.id.appwidget_word));

        // Deleting widget.txt makes the next alarm show the default word and definition, and a
        // definition tap then starts no activity.
        app.deleteFile("widget.txt");
        fireAlarm();
        assertEquals(defaultWord, shown(R.id.appwidget_word));
        assertEquals(app.getString(R.string.WIDGET_TXT_DEF), shown(R.id.appwidget_def));
        tap(R.id.appwidget_def);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Refreshing the planner brings a word back. Removing WidgetTotalItems from the registry
        // preferences brings back the default again.
        ReviewPlanner.instance.refresh();
        fireAlarm();
        assertNotEquals(defaultWord, shown(R.id.appwidget_word));
        app.getSharedPreferences("registry", Context.MODE_PRIVATE).edit().remove("WidgetTotalItems").commit();
        fireAlarm();
        assertEquals(defaultWord, shown(R.id.appwidget_word));
    }
}

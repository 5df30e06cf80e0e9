/*
 * Drives a home-screen widget that cycles through word items. onEnabled sets a repeating wake-up
 * alarm whose broadcast reaches AM_BroadcastReceiver, which loads the next item from a serialized
 * file and pushes its word and definition into the widget views. Tapping the word sends
 * ActionNextItem back to the provider, which fires the same update at once; tapping the definition
 * sends ActionItemGuide, which opens MainItemGuideActivity for the item last shown. The static
 * currentItem is the state the receiver writes and the provider reads, and it lives only as long
 * as the process.
 */
package com.ellarix.ilearnmore_campus.main;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.Html;
import android.widget.RemoteViews;

import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.config.RegistryPrefs;
import com.ellarix.ilearnmore_campus.database.Feedback;
import com.ellarix.ilearnmore_campus.model.WordItem;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;

public class ReminderWidget extends AppWidgetProvider {
	private static WordItem currentItem;
	/**
	 * The fixed action and request code 0 make every call produce a PendingIntent equal to the
	 * earlier one, so onDisabled can cancel the alarm that onEnabled set.
	 */
	private static PendingIntent createUpdateIntent(Context context) {
		Intent intent = new Intent(context, AM_BroadcastReceiver.class);
		intent.setAction("ActionUpdateWidget");
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	/**
	 * Targets the provider itself; because the two actions differ, their PendingIntents stay
	 * distinct even with the same request code.
	 */
	public static PendingIntent createActionIntent(Context context, String action){
		Intent swipeIntent = new Intent(context, ReminderWidget.class);
		swipeIntent.setAction(action);
		return PendingIntent.getBroadcast(context, 0, swipeIntent, 0);
	}
	
	
	public static class AM_BroadcastReceiver extends BroadcastReceiver {
		/**
		 * Index in the item file of the last item shown; being static, it carries over between
		 * broadcasts and starts again at 0 when the process restarts.
		 */
		private static int currentIndex = 0;
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast except the alarm's own action is ignored.
			if (!"ActionUpdateWidget".equals(intent.getAction()))
				return;
			
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running while the file is read and the widget is
			// updated; it is released at the end.
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "iLearnMoreWidget");
			wl.acquire();
			
			// These placeholder strings stay on the widget when no item could be loaded.
			String word = context.getString(R.string.WIDGET_TXT_WORD);
			String def = context.getString(R.string.WIDGET_TXT_DEF);
			currentItem = loadCurrentItem(context);
			if(currentItem != null){
				// format word text
				word = currentItem.word;
				// Longer words are shrunk: 15 or more characters get two small tags and 9 to 14
				// get one, so a 12-letter word gets one.
				if (word.length() >= 15)
					word = "<small><small>"+word+"</small></small>";
				else if (word.length() >= 9)
					word = "<small>"+word+"</small>";
				
				// format meaning and example text
				def = "";
				// The meaning ends with <br> so that the example starts on its own line; if both
				// are empty, def stays empty.
				if (!currentItem.meaning.isEmpty())
					def = "<font color=\"#0F0F0F\">"+currentItem.meaning+"</font><br>";
				if (!currentItem.example.isEmpty())
					def += "<font color=\"#1F1F1F\">"+currentItem.example+"</font>";				
			}
			
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName thisWidget = new ComponentName(context ,ReminderWidget.class);
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.reminder_widget);
			remoteViews.setTextViewText(R.id.appwidget_word,Html.fromHtml(word));
			remoteViews.setTextViewText(R.id.appwidget_def,Html.fromHtml(def));
			remoteViews.setOnClickPendingIntent(R.id.appwidget_word, createActionIntent(context, "ActionNextItem"));
			remoteViews.setOnClickPendingIntent(R.id.appwidget_def, createActionIntent(context, "ActionItemGuide"));
			// Updating by ComponentName applies the same views to every instance of this widget.
			appWidgetManager.updateAppWidget(thisWidget, remoteViews);
			
			wl.release();
		}
		private static WordItem loadCurrentItem(Context context) {
			WordItem result = null;
			RegistryPrefs rs = new RegistryPrefs(context);
			// When no count is saved, the -1 default skips loading and null is returned.
			int totalItems = rs.getInt("WidgetTotalItems", -1);
			if(totalItems > 0){
				// manage index
				currentIndex = (currentIndex+1 >= totalItems)? 0 : currentIndex+1;
				
				// load current item from file
				InputStream fis = null;
				ObjectInputStream ois = null;
				try {
					// Any open or header error is printed, and ois stays null, so the reading step
					// is skipped.
					fis = context.openFileInput("widget.txt");
					ois = (fis!=null)? new ObjectInputStream(fis) : null;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (StreamCorruptedException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if (ois != null) {
					// Objects are read in order while i counts them; currentIndex 2 reads three
					// objects and keeps the third. If the file ends first, the resulting
					// IOException stops the loop, and result holds the last object that was read.
					int i = -1;
					try {
						while (true) {
							result = (WordItem) ois.readObject();
							if (++i == currentIndex || result==null)
								break;
						}
					} catch (ClassNotFoundException e1) {
						e1.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				try {
					if(ois!=null)
						ois.close();
					if(fis!=null)
						fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return result;
		}
		
	}

	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// onDisabled runs when the last widget instance is removed, and cancelling with an equal
		// PendingIntent stops the repeating alarm.
		manager.cancel(createUpdateIntent(context));
	}
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    // refresh the widget every five minutes
	    manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
	    		300000L, createUpdateIntent(context));
	    
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the widget's own taps play the click feedback; system updates stay silent.
		super.onReceive(context, intent);
		if ("ActionNextItem".equals(intent.getAction()) || "ActionItemGuide".equals(intent.getAction()))
			Feedback.playFeedback(context, Feedback.SOUND_CLICK);
		// Sends the update broadcast at once, so the receiver advances to the next item without
		// waiting for the alarm.
		if ("ActionNextItem".equals(intent.getAction())){
			try {
				PendingIntent updateIntent = createUpdateIntent(context);
				updateIntent.send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}			
		}else if("ActionItemGuide".equals(intent.getAction())){
			// currentItem is set only by the receiver in this process, so a tap before any update
			// has loaded an item does nothing.
			if(currentItem==null)
				return;
			final Intent guideIntent = new Intent(context, MainItemGuideActivity.class);
			currentItem.audioFile = ""; // disable auto play
			// audioFile is cleared on the shared object itself, which is replaced on the next
			// update.
			guideIntent.putExtra("X_ItemGuide", currentItem);
			// FLAG_UPDATE_CURRENT replaces the extra in any matching PendingIntent, so the item
			// sent is the latest one.
			PendingIntent guidePendingIntent = PendingIntent.getActivity(context, 0, guideIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			try {
				guidePendingIntent.send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		ComponentName thisWidget = new ComponentName(context, ReminderWidget.class);
		// Rebinds the tap handlers on every instance of this provider, not only on the ids passed
		// in; the word and definition text are set by AM_BroadcastReceiver.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int widgetId : allWidgetIds) {
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.reminder_widget);
			remoteViews.setOnClickPendingIntent(R.id.appwidget_word, createActionIntent(context, "ActionNextItem"));
			remoteViews.setOnClickPendingIntent(R.id.appwidget_def, createActionIntent(context, "ActionItemGuide"));
			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
	}
}

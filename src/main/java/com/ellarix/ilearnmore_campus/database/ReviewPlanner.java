package com.ellarix.ilearnmore_campus.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.ellarix.ilearnmore_campus.config.UserSettings;
import com.ellarix.ilearnmore_campus.model.DayRecord;
import com.ellarix.ilearnmore_campus.model.ItemCounts;
import com.ellarix.ilearnmore_campus.model.ItemGuideSummary;
import com.ellarix.ilearnmore_campus.model.WordItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public final class ReviewPlanner {
	
	public static ReviewPlanner instance;
	
	public static final class Metric {
		public static final int TOTAL = 1;
		public static final int REMAINING = 2;
		public static final int ITEMS = 3;
		public static final int LOW = 4;
		public static final int HIGH = 5;
		
		public static int[] values() {
			// A copy is returned so callers cannot change ALL.
			return ALL.clone();
		}
		
		private static final int[] ALL = { Metric.TOTAL, Metric.REMAINING, Metric.ITEMS, Metric.LOW, Metric.HIGH };
		
		protected Metric() {
		}
	}
	
	public List<ItemGuideSummary> items;
	public int totalCount;
	public int highCount;
	public int bonusCount;
	public int lowCount;
	
	public int dailyLimit = UserSettings.getInstance().newItemsCount;
	private int remaining;
	public Context context;
	public int offset = 0;
	
	public ActivationManager random;
	
	public DatabaseManager database;
	
	public ReviewPlanner(DatabaseManager database, ActivationManager random, Context context)
	{
		this.database = database;
		this.context = context;
		this.random = random;
	}

	public static ReviewPlanner getInstance(DatabaseManager database, ActivationManager random, Context context) {
		instance = new ReviewPlanner(database, random, context);
		return instance;
	}
			
	/**
	 * Builds an integer key for the given date from its year, month and day.
	 * @param date The date to convert.
	 * @return The key of the date.
	 */
	private int dateKey(Calendar date) {
		// The key is scale*scale*year + scale*(monthShift + month) + day, where both factors come
		// from random. Every stored date column and every key built here must come from the same
		// factors, or comparisons with todayKey() will no longer match.
		int scale = random.scaleIndex(820);
		int monthShift = random.scaleIndex(28);
		int a = scale * scale * date.get(Calendar.YEAR);
		int b = scale * (monthShift + date.get(Calendar.MONTH));
		return (a + b + date.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * @return the number of items in boxes 1 to 6 that are due by today.
	 */
	public final int countDue() {
		int c = 0;
		// Only boxes 1 to 6 count, so box 0 and box 7 are excluded even when their date has
		// passed.
		String sql = "SELECT * FROM B3FAK WHERE ((B1BCBE<=" + todayKey() + ") AND (BDACL>" + 0 + ") AND (BDACL<" + 7 + "));";
		Cursor cur = database.database.rawQuery(sql, null);
		if (cur != null) {
			c = cur.getCount();
			cur.close();
		}
		return c;
	}
	
	public final int getMetric(int index) {
		int ret = 0;
		// The index is 1-based. An index of 0 or above 5 throws ArrayIndexOutOfBoundsException.
		switch (Metric.values()[index - 1]) {
		case Metric.TOTAL:  ret = totalCount;  break;
		case Metric.REMAINING:  ret = remaining;  break;
		case Metric.ITEMS:  ret = items.size();  break;
		case Metric.LOW:  ret = lowCount;  break;
		case Metric.HIGH:  ret = highCount;  break;
		}
		return ret;
	}
	
	/**
	 * Builds a record for each of the 31 days from the given date on.
	 * @param year The year of the starting date.
	 * @param month The month of the starting date, starting at 1.
	 * @param day The day of month of the starting date.
	 * @return one record per day, from the logged results or, without a log, estimated from the scheduled items.
	 */
	public final List<DayRecord> getDayStats(int year, int month, int day) {
		List<DayRecord> ret = new java.util.ArrayList<DayRecord>();
		Calendar date = Calendar.getInstance();
		date.set(year, month - 1, day);
		// The first record is for the given date itself; the date is advanced after each record.
		for (int i = 0; i < 31; i++, date.add(Calendar.DAY_OF_MONTH, 1)) {
			int key = dateKey(date);
			boolean found = false;
			DayRecord record = new DayRecord();
			// Year, month and day are read back by dividing the key by 10000 and by 100, so these
			// fields hold whatever that split of the key yields.
			record.year = key / 10000;
			record.month = (key / 100) % 100;
			record.day = key % 100;
			String sql = "SELECT LACFE, Sum(CBB6T) AS SumOfCorrect, Sum(W643G) AS SumOfWrong, Sum(T11FAE) AS SumOfTotalTime FROM P29CAG GROUP BY LACFE HAVING (LACFE=" + key + ");";
			Cursor cur = database.database.rawQuery(sql, null);
			if (cur != null) {
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					int correct = DatabaseManager.getIntColumn(cur, "SumOfCorrect");
					int wrong = DatabaseManager.getIntColumn(cur, "SumOfWrong");
					int totalTime = DatabaseManager.getIntColumn(cur, "SumOfTotalTime");
					record.totalTime = totalTime;
					record.correct = correct;
					record.total = (correct + wrong);
					record.estimated = false;
					found = true;
				}
				cur.close();
			}
			// A day with logged results never falls back to an estimate. A day with neither a log
			// nor scheduled items keeps the DayRecord defaults.
			if (!found) {
				// No log for this day: estimate from the items scheduled for it
				int averageTime = database.getAverageTimePerTest();
				String sql2 = "SELECT B1BCBE, Count(I719D) AS CountOfItemID FROM B3FAK GROUP BY B1BCBE HAVING (B1BCBE=" + key + ");";
				Cursor cur2 = database.database.rawQuery(sql2, null);
				if (cur2 != null) {
					if (cur2.getCount() > 0) {
						cur2.moveToFirst();
						int total = DatabaseManager.getIntColumn(cur2, "CountOfItemID");
						// The estimated time is the average time per test times the number of
						// items, for example 12 * 30 = 360. Correct is 0 because nothing has been
						// answered yet.
						record.totalTime = (averageTime * total);
						record.correct = 0;	
						record.total = total;
						record.estimated = true;
					}
					cur2.close();
				}
			}
			ret.add(record);
		}
		return ret;
	}

	/**
	 * @return 1 when today's new items have not been added yet, 2 when box 1 holds items,
	 * 3 when box 1 items are scheduled for a later day, 4 otherwise
	 */
	public final int getStudyState() {
		int result;
		int key = todayKey();
		if (!database.hasNewItemsFor(key)) {
			result = 1;
		} else if (database.countItemsInBox(1) > 0) {
			result = 2;
		} else {
			int c = 0;
			String sql = "SELECT * FROM B3FAK WHERE ((B1BCBE>" + key + ") AND (BDACL=1));";
			Cursor cursor = database.database.rawQuery(sql, null);
			if (cursor != null) {
				c = cursor.getCount();
				cursor.close();
			}
			if (c > 0) {
				result = 3;
			} else {
				result = 4;
			}
		}
		return result;
	}
	
	public final int countBoxItems(int box) {
		return database.countItemsInBox(box);
	}
	
	/**
	 * @return the count of all items.
	 */
	public final int countAll() {
		return database.itemTable.countItems();
	}
	
	public final int getAccuracyForLevel(int level) {
		return database.getAccuracyForLevel(level);
	}

	public final int computeProgress() {
		int result = 0;
		int pool = UserSettings.getInstance().newItemsCount;
		// A pool of zero or less returns 0, which also avoids dividing by zero.
		if (pool > 0) {
			// The first non-empty box gives the base weight, its size per daily pool is added
			for (int i = 0; result == 0 && i < 7; i++) {
				final int[] levelWeights = { 63, 62, 60, 56, 48, 32, 0 };
				int items = countBoxItems(i);
				if (items > 0) {
					result = items / pool + levelWeights[i];
				}
			}
		}
		return result;
	}

	/**
	 * Loads the items in the given box.
	 */
	public final List<ItemGuideSummary> getItemsInBox(int box) {
		List<ItemGuideSummary> result = new ArrayList<ItemGuideSummary>();
		// The box is compared as a quoted string literal.
		Cursor cursor = database.query("B3FAK", database.itemTable.columns, "BDACL='" + String.valueOf(box) + "'", "");
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					ItemGuideSummary item = new ItemGuideSummary();
					item.id = DatabaseManager.getIntColumn(cursor, "I719D");
					item.title = database.getDecodedString(cursor, "W43BD");
					item.pronunciation = database.getDecodedString(cursor, "P1E7S");
					item.meaning = database.getDecodedString(cursor, "P12D8S");
					item.correctCount = DatabaseManager.getIntColumn(cursor, "B1844R");
					item.wrongCount = DatabaseManager.getIntColumn(cursor, "B18A8R");
					item.box = DatabaseManager.getIntColumn(cursor, "BDACL");
					item.totalTime = DatabaseManager.getIntColumn(cursor, "B1BE1E");
					result.add(item);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return result;
	}
	
	public final int getBestLevelStatus() {
		return database.getBestLevelStatus();
	}

	/** 
	 * Loads the item with the given id.
	 */
	public final WordItem loadItem(int itemId) {
		return database.loadItem(itemId);
	}

	public final int getAccuracy() {
		String sql = "SELECT ((Sum(CBB6T)*100)/(Sum(W643G)+Sum(CBB6T))) As Result FROM P29CAG GROUP BY LACFE HAVING (LACFE=" + todayKey() + ");";
		int result = database.queryInt(sql, "Result");
		return result;
	}
	
	public final void resetItem(int itemId) {
		ItemCounts record = database.loadRecord(itemId);
		// The item is moved to box 7 and due today, and its correct, wrong and time counts are
		// kept.
		int nextDate = todayKey();
		int correct = record.correctCount;
		int wrong = record.wrongCount;
		int time = record.totalTime;
		int status = 7;
		database.updateItem(itemId, status, correct, wrong, time, nextDate);
	}

	public final int dateKeyAfter(int days) {
		Calendar date = Calendar.getInstance();
		date.add(Calendar.DAY_OF_MONTH, days);
		return dateKey(date);
	}
	
	public final void refresh() {
		Cursor cursor;
		List<ItemGuideSummary> result;
		
		int otherDayCount = 0;
		int todayCount = 0;
		{
			
			int logKey = todayKey();
			// Add new items
			int num = dailyLimit;
			// The number of new items is capped at decoder.getMaxAttempts().
			if (num > database.decoder.getMaxAttempts()) {
				num = database.decoder.getMaxAttempts();
			}
			// New items are added only when hasNewItemsFor is false for today, so repeated
			// calls on the same day do not add them again.
			if ((num > 0) && !database.hasNewItemsFor(logKey)) {
				// Move the next unstarted items into box 1, due today
				if (num > 0) {
					// Ordering by I719D makes unstarted items enter box 1 in id order, at most num
					// of them.
					String sql = "SELECT I719D FROM B3FAK WHERE (BDACL=0) ORDER BY I719D LIMIT " + num + ";";
					cursor = database.database.rawQuery(sql, null);
					if (cursor != null) {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							int itemId = DatabaseManager.getIntColumn(cursor, "I719D");
							ContentValues values = new ContentValues();
							values.put("I719D", itemId);
							values.put("B1FFAE", logKey);
							values.put("B1BCBE", logKey);
							values.put("BDACL", 1);
							database.update("B3FAK", DatabaseManager.ItemTable.whereItemId(itemId), values);
							cursor.moveToNext();
						}
						cursor.close();
					}
				}
				// Save the date
				UserSettings settings = UserSettings.getInstance();
				SharedPreferences.Editor pref = database.context.getSharedPreferences(settings.prefsName, Context.MODE_PRIVATE).edit();
				// NewsLogKey is written after the items have been moved, and commit() writes it
				// synchronously.
				pref.putInt("NewsLogKey", logKey);
				pref.commit();
			}
			
			result = new ArrayList<ItemGuideSummary>();
			// Box 1 items are always selected whatever their date. Boxes 2 to 6 are selected only
			// when they are due by today.
			String sql = "SELECT * FROM B3FAK WHERE ((B1BCBE<=" + logKey + ") AND (BDACL>" + 1 + ") AND (BDACL<" + 7 + ")) OR (BDACL=1);";
			cursor = database.database.rawQuery(sql, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						// A row whose T1286E is 0 is moved to box 7 with zeroed counts and date 0.
						// It is neither listed nor counted.
						if (DatabaseManager.getIntColumn(cursor, "T1286E") == 0) {
							database.updateItem(DatabaseManager.getIntColumn(cursor, "I719D"), 7, 0, 0, 0, 0);
						} else {
							// Only boxes below decoder.getRetryCount() are listed, but every
							// remaining row is still counted in otherDayCount or todayCount.
							if (DatabaseManager.getIntColumn(cursor, "BDACL") < database.decoder.getRetryCount()) {
								ItemGuideSummary item = new ItemGuideSummary();
								item.id = DatabaseManager.getIntColumn(cursor, "I719D");
								item.title = database.getDecodedString(cursor, "W43BD");
								item.pronunciation = database.getDecodedString(cursor, "P1E7S");
								item.meaning = database.getDecodedString(cursor, "P12D8S");
								item.correctCount = DatabaseManager.getIntColumn(cursor, "B1844R");
								item.wrongCount = DatabaseManager.getIntColumn(cursor, "B18A8R");
								item.box = DatabaseManager.getIntColumn(cursor, "BDACL");
								item.totalTime = DatabaseManager.getIntColumn(cursor, "B1BE1E");
								// Future can be true only for box 1 items that are scheduled after
								// today.
								item.future = DatabaseManager.getIntColumn(cursor, "B1BCBE") > logKey;
								result.add(item);
							}
							if (DatabaseManager.getIntColumn(cursor, "B1BCBE") == logKey) todayCount++;
							else otherDayCount++;
						}
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
			database.writeWidgetItems(result, logKey);
			
			// At most one daily log row is inserted per day key. Later calls on the same day leave
			// the first counts unchanged.
			if (todayCount > 0 || otherDayCount > 0) {
				// Write the Daily Log if needed
				cursor = database.query("P2A37G", database.dailyLogTable.columns, "(LACFE='" + String.valueOf(logKey) + "')", null);
				boolean hasLog = false;
				if (cursor != null) {
					hasLog = cursor.getCount() > 0;
					cursor.close();
				}
				if (!hasLog) {
					database.dailyLogTable.insertLog(logKey, todayCount, otherDayCount);
				}
			}
		}
		
		this.items = result;
		// The shuffle acts on the same list that was just stored in items, so the stored order is
		// random.
		Collections.shuffle(items);
		this.totalCount = items.size();
		
		this.lowCount = this.random.scaleIndex(20);
		this.highCount = this.random.scaleIndex(20);
		this.bonusCount = this.random.scaleIndex(20);

		// This becomes negative when fewer items are loaded than dailyLimit.
		this.remaining = totalCount - dailyLimit;
	}
	
	/** 
	 * @return The key of the current date
	 */
	public final int todayKey() {
		return dateKey(Calendar.getInstance());
	}

}

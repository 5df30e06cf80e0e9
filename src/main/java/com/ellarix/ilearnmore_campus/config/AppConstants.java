/*
 * Holds parallel per-bank arrays indexed by bank position, plus the mutable static name of the
 * bank currently selected.
 */
package com.ellarix.ilearnmore_campus.config;

public final class AppConstants {
	public static final String[] dbNames = new String[] { "campus" };
	public static final String[] dbFileNames = new String[] { "campus_03.db" };
	public static final int[] dbVersions = new int[] { 1574 };

	private static String currentDb;

	public static String getCurrentDb() {
		return currentDb;
	}

	public static void setCurrentDb(String value) {
		currentDb = value;
	}
}

/*
 * Typed getters and setters over the private preference file named "registry". Each call fetches
 * the preferences again through the stored context instead of caching them, so every instance
 * reads and writes the same file. Each put commits at once on the calling thread, so the value is
 * stored before the method returns.
 */
package com.ellarix.ilearnmore_campus.config;

import android.content.Context;
import android.content.SharedPreferences;

public final class RegistryPrefs {
    private Context context;

    public RegistryPrefs(Context context) {
        this.context = context;
    }

    public final int getInt(String key, int defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences("registry", Context.MODE_PRIVATE);
        return prefs.getInt(key, defaultValue);
    }

    public final String getString(String key, String defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences("registry", Context.MODE_PRIVATE);
        return prefs.getString(key, defaultValue);
    }

    public final void putBoolean(String key, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences("registry", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously, unlike apply, so a read right after this call sees the new
        // value.
        editor.commit();
    }

    /**
     * Unlike the other getters this one takes no default: a key that was never stored reads as
     * true.
     */
    public final boolean getBoolean(String key) {
        SharedPreferences prefs = context.getSharedPreferences("registry", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, true);
    }

    public final void putInt(String key, int value) {
        SharedPreferences prefs = context.getSharedPreferences("registry", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public final void putString(String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences("registry", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }
}

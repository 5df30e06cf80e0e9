/*
 * A lazily created singleton holding one bank's user settings as public fields. They are stored in
 * a private preference file whose name is the public prefsName. A caller must set prefsName before
 * load or save, so that each bank keeps its own copy of the settings.
 */
package com.ellarix.ilearnmore_campus.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.ellarix.ilearnmore_campus.database.ActivationManager;

public final class UserSettings {
    /**
     * Names the preference file used by load and save; it must be assigned before either is
     * called.
     */
    public String prefsName;
    public int pronVolume;
    public int msgVolume;
    public int newItemsCount;
    public boolean autoPlay;
    public boolean autoGuide;
    public boolean vibration;
    public boolean showUsageHelp;
    public boolean audibleMsg;

    private static UserSettings instance;

    public static UserSettings getInstance() {
        if (instance == null) {
            instance = new UserSettings();
        }
        return instance;
    }

    private UserSettings() {

    }

    public final void load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        ActivationManager am = ActivationManager.getInstance();

        pronVolume = prefs.getInt("PronVolume", 80);
        msgVolume = prefs.getInt("MsgVolume", 50);
        // The default applies only while the key is absent: 5 new items when the activation
        // manager reports the flag, otherwise 10.
        newItemsCount = prefs.getInt("NewItemsCnt", am.isFlagged() ? 5 : 10);
        autoPlay = prefs.getBoolean("AutoPlay", true);
        autoGuide = prefs.getBoolean("AutoGuide", true);
        vibration = prefs.getBoolean("Vibration", true);
        showUsageHelp = prefs.getBoolean("Usage3Help", true);
        audibleMsg = prefs.getBoolean("AudibleMsg", true);
    }

    /**
     * Writes every field under the same keys that load reads, so a save followed by a load gives
     * back the same values.
     */
    public final void save(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("PronVolume", pronVolume);
        ed.putInt("MsgVolume", msgVolume);
        ed.putInt("NewItemsCnt", newItemsCount);
        ed.putBoolean("AutoPlay", autoPlay);
        ed.putBoolean("AutoGuide", autoGuide);
        ed.putBoolean("Vibration", vibration);
        ed.putBoolean("Usage3Help",showUsageHelp);
        ed.putBoolean("AudibleMsg",audibleMsg);
        // All eight values go into one editor, so they are committed together in a single
        // synchronous write.
        ed.commit();
    }
}

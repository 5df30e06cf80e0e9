/*
 * Writes a completion marker to RegistryPrefs under "LastFinishedDT". The value is -1 when every
 * item is in box 7, today's yyyymmdd key when nothing is due, and 0 otherwise.
 * NotificationIntentService reads this value to decide whether to remind. The database selection
 * is changed while counting and restored afterwards.
 */
package com.ellarix.ilearnmore_campus.tasks;

import android.content.Context;

import com.ellarix.ilearnmore_campus.config.RegistryPrefs;
import com.ellarix.ilearnmore_campus.database.DatabaseManager;
import com.ellarix.ilearnmore_campus.database.ReviewPlanner;

import java.util.Calendar;

public final class LastFinishedUpdater {

    /**
     * For example, 5 March 2016 gives 2016*10000 + 3*100 + 5 = 20160305.
     */
    static int currentDateKey() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
    }

    public static void updateLastFinished(Context context) {
        DatabaseManager db = DatabaseManager.instance;
        ReviewPlanner rp = ReviewPlanner.instance;
        boolean isFinished;
        int remaining;

        int originalWhich = db.selectedIndex;
        boolean isAllInLastBox = true;
        remaining = 0;
        // Runs exactly once, for database index 0.
        for (int which = 0; which <= 0; ++which) {
            db.selectDatabase(which);

            remaining+= rp.countDue();

            isAllInLastBox = rp.countBoxItems(7) == rp.countAll();

        }

        isFinished = isAllInLastBox;

        // All items in box 7 wins over the due count; otherwise zero due items store today's key
        // and any due items store 0.
        int result = isFinished ? -1 : ((remaining == 0) ? currentDateKey() : 0);

        RegistryPrefs localPrivateStorage = new RegistryPrefs(context);
        localPrivateStorage.putInt("LastFinishedDT", result);

        db.selectDatabase(originalWhich);
    }

}

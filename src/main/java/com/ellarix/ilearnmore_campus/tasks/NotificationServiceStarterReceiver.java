/*
 * Reacts to any broadcast it receives by rescheduling the 45-minute reminder alarm.
 */
package com.ellarix.ilearnmore_campus.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationServiceStarterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationEventReceiver.scheduleRepeatingAlarm(context);
    }

}

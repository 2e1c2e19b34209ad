package com.example.gsurf_attendance_mark_10;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * After a phone restart the alarm is gone, so re-arm the reminder
 * (but only if the user is still logged in today).
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Reminder.loggedInToday(context)) {
            Reminder.arm(context);
        }
    }
}

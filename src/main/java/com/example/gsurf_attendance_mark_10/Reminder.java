package com.example.gsurf_attendance_mark_10;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The daily "please log out" reminder. After a login it fires at 18:00 (or 30
 * minutes after a later login), then every 30 minutes while the worker is still
 * logged in today, and stops at 21:00. The alarm comes back to this receiver.
 */
public class Reminder extends BroadcastReceiver {
    static final int FIRST_HOUR = 18;
    static final int EVERY_MINUTES = 30;
    static final int STOP_HOUR = 21;
    static final String CHANNEL = "logout_reminder";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!loggedInToday(context) || pastStopTime()) {
            cancel(context);
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Logout reminder",
                    NotificationManager.IMPORTANCE_HIGH));
        }
        nm.notify(1, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.gsurf_logo)
                .setContentTitle("You are still logged in")
                .setContentText("Please log out before you leave.")
                .setAutoCancel(true)
                .build());
        arm(context);
    }

    /** True when today's last punch (as MainActivity saves it) was a login. */
    public static boolean loggedInToday(Context context) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        return today.equals(prefs(context).getString("last_day", ""))
                && "login".equals(prefs(context).getString("last_action", ""));
    }

    public static boolean pastStopTime() {
        return pastStopTime(Calendar.getInstance());
    }

    static boolean pastStopTime(Calendar time) {
        return time.get(Calendar.HOUR_OF_DAY) >= STOP_HOUR;
    }

    /** The time of the reminder after {@code now}, or null when it would be past the stop time. */
    static Calendar nextTime(Calendar now) {
        Calendar next = (Calendar) now.clone();
        if (now.get(Calendar.HOUR_OF_DAY) < FIRST_HOUR) {
            next.set(Calendar.HOUR_OF_DAY, FIRST_HOUR);
            next.set(Calendar.MINUTE, 0);
            next.set(Calendar.SECOND, 0);
            next.set(Calendar.MILLISECOND, 0);
        } else {
            next.add(Calendar.MINUTE, EVERY_MINUTES);
        }
        return pastStopTime(now) || pastStopTime(next) ? null : next;
    }

    /** Schedules the next reminder (none past the stop time) and keeps its time for status(). */
    public static void arm(Context context) {
        Calendar next = nextTime(Calendar.getInstance());
        if (next == null) {
            cancel(context);
            return;
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), alarm(context));
        prefs(context).edit().putLong("next_reminder", next.getTimeInMillis()).apply();
    }

    public static void cancel(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarm(context));
        prefs(context).edit().remove("next_reminder").apply();
    }

    /** A short text for the "Reminder status" dialog. */
    public static String status(Context context) {
        long next = prefs(context).getLong("next_reminder", 0);
        return (loggedInToday(context) ? "You are logged in today." : "You are not logged in today.")
                + "\n" + (next == 0 ? "No reminder is set."
                : "Next reminder at " + new SimpleDateFormat("HH:mm", Locale.US).format(new Date(next)) + ".");
    }

    private static PendingIntent alarm(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, Reminder.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }
}

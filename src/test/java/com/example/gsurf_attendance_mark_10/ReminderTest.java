/*
 * Tests Reminder's schedule on fixed times of one day, then its receiver, the status dialog and
 * the boot case against the real clock. The expected alarm comes from next, which is computed when
 * the test object is built. The clock-bound tests branch on next and pastStopTime, so the tests
 * pass at any hour and check each case only when the clock allows it.
 */
package com.example.gsurf_attendance_mark_10;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    /**
     * This shadows the application's AlarmManager, where Reminder.arm and cancel act.
     */
    final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    /** What the present time selects: the next reminder, or null past the stop time. */
    final Calendar next = Reminder.nextTime(Calendar.getInstance());

    List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * These are the two keys Reminder.loggedInToday reads.
     */
    void lastPunch(String day, String action) {
        prefs.edit().putString("last_day", day).putString("last_action", action).apply();
    }

    static Calendar at(int hour, int minute) {
        Calendar time = Calendar.getInstance();
        // A fixed date keeps these cases from depending on the day the tests run. The seconds and
        // milliseconds are zeroed so that the times read exactly as HH:mm.
        time.set(2026, Calendar.MARCH, 2, hour, minute, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    static String hhmm(Calendar time) {
        return time == null ? null : new SimpleDateFormat("HH:mm", Locale.US).format(time.getTime());
    }

    @Test
    public void remindersStartAt18ComeEvery30MinutesAndStopAt21() {
        assertEquals("18:00", hhmm(Reminder.nextTime(at(9, 15))));
        // From 18:00 on, each reminder is the current time plus 30 minutes.
        assertEquals("18:30", hhmm(Reminder.nextTime(at(18, 0))));
        // 20:29 + 30 min gives 20:59, which is still before 21:00 and so is kept.
        assertEquals("20:59", hhmm(Reminder.nextTime(at(20, 29))));
        // 20:30 + 30 min gives 21:00, which counts as past the stop time, so no reminder is set.
        assertNull(Reminder.nextTime(at(20, 30)));
        assertNull(Reminder.nextTime(at(23, 50)));
        assertFalse(Reminder.pastStopTime(at(20, 59)));
        // The check is hour >= 21, so 21:00 itself is already past the stop time.
        assertTrue(Reminder.pastStopTime(at(21, 0)));
    }

    @Test
    public void job7_theAlarmRemindsWhileLoggedInTodayAndStopsOtherwise() {
        lastPunch(MainActivityTest.TODAY, "login");
        app.sendBroadcast(new Intent(app, Reminder.class));
        shadowOf(getMainLooper()).idle();
        // From 21:00 on, the receiver cancels and shows no notification.
        if (Reminder.pastStopTime()) {
            assertTrue(notifications().isEmpty());
        } else {
            assertEquals(1, notifications().size());
            assertEquals("You are still logged in", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        }
        // Minutes are compared because next and the receiver each read the clock at a different
        // moment.
        assertEquals(next == null ? null : next.getTimeInMillis() / 60000,
                alarms.peekNextScheduledAlarm() == null ? null : alarms.peekNextScheduledAlarm().getTriggerAtMs() / 60000);

        lastPunch(MainActivityTest.TODAY, "logout");
        // The first notification is cleared so that the empty check below sees only what the
        // logout case does.
        app.getSystemService(NotificationManager.class).cancelAll();
        app.sendBroadcast(new Intent(app, Reminder.class));
        shadowOf(getMainLooper()).idle();
        // A logout today makes the receiver cancel the alarm and show nothing.
        assertTrue(notifications().isEmpty());
        assertNull(alarms.peekNextScheduledAlarm());

        // A leftover reminder from yesterday's login is dropped when the app starts.
        lastPunch(MainActivityTest.TODAY, "login");
        // This arms an alarm while the login counts as today, then moves the login to an old day
        // before the app starts.
        Reminder.arm(app);
        lastPunch("2000-01-01", "login");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void job8_reminderStatusTellsTheLoginAndTheNextReminder() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("You are not logged in today.\nNo reminder is set.",
                MainActivityTest.message(MainActivityTest.logoMenu(activity, "Reminder status")));
        lastPunch(MainActivityTest.TODAY, "login");
        Reminder.arm(app);
        // The time shown is next formatted as HH:mm, or "No reminder is set." when next is null
        // past the cut-off.
        assertEquals("You are logged in today.\n" + (next == null ? "No reminder is set." : "Next reminder at " + hhmm(next) + "."),
                MainActivityTest.message(MainActivityTest.logoMenu(activity, "Reminder status")));
    }

    @Test
    public void job9_afterARebootTheReminderIsReArmedOnlyWhenLoggedInToday() {
        lastPunch("2000-01-01", "login");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        // A login on an old day leaves no alarm after a reboot.
        assertNull(alarms.peekNextScheduledAlarm());

        lastPunch(MainActivityTest.TODAY, "login");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        // A login today gets an alarm after a reboot exactly when the clock still allows a
        // reminder.
        assertEquals(next != null, alarms.peekNextScheduledAlarm() != null);
    }
}

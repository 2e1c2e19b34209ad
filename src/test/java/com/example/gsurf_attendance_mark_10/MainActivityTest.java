/*
 * Robolectric tests that drive MainActivity as the launcher starts it, against an HTTP attendance
 * server started fresh on a temporary folder for each test. The helpers build up a worker ready to
 * punch: a saved name, granted permissions, a GPS fix and an app that answers the photo intent.
 * punch() then plays the camera's part and waits for the server's reply. The checks read what the
 * server wrote to attendance.tsv, the app's "prefs" preferences and the AlarmManager shadow. The
 * server field is shared with canned(), which replaces it, so useServer must follow any
 * replacement.
 */
package com.example.gsurf_attendance_mark_10;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import attendance.AttendanceServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Uses the same pattern and locale as Reminder.loggedInToday, so a last_day written from this
     * value counts as today. It is computed once when the class loads and is also used by
     * ReminderTest.
     */
    static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same preferences file Reminder and MainActivity use, so tests can preset and
     * inspect the app's state directly; every test expects to start with none of its keys set.
     */
    final SharedPreferences prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    Path records;
    HttpServer server;
    ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws Exception {
        // Holds attendance.tsv and the photos the server saves, which recorded() and job3 read
        // back.
        records = Files.createTempDirectory("attendance");
        // Port 0 lets the system pick a free port; useServer reads the real one back from the
        // bound address.
        server = AttendanceServer.start(0, records);
        useServer(server);
        // FileProvider keeps the root it found first; each test here has a new files folder.
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        // The cache is a static field reached by reflection, so if it is renamed, getDeclaredField
        // throws NoSuchFieldException and every test fails in setup.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopServer() {
        // This is whichever server the field holds last, which is the canned one if a test
        // replaced it.
        server.stop(0);
    }

    void useServer(HttpServer server) {
        // The port is read from the running server, so the URL has to be written again each time
        // canned() starts a new server.
        prefs.edit().putString("upload_url", "http://127.0.0.1:" + server.getAddress().getPort()
                + AttendanceServer.PATH).apply();
    }

    /** MainActivity as the launcher starts it. */
    MainActivity start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // This also checks that the manifest's launcher entry is MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume. The controller is kept so
        // that punch can recreate the activity.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        return controller.get();
    }

    /**
     * This is the state after a name is saved: the field shows the name but is disabled, the save
     * button is gone and the punch controls are shown.
     */
    static void assertNameSaved(MainActivity activity, String name) {
        EditText field = activity.findViewById(R.id.editTextName);
        assertEquals(name, field.getText().toString());
        assertFalse(field.isEnabled());
        assertEquals("Logged in as", ((TextView) activity.findViewById(R.id.textNameHeading)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.btnSaveName).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.punchGroup).getVisibility());
    }

    @Test
    public void job1_savesTheNameOnceAndShowsItOnTheNextStart() {
        MainActivity activity = start();
        EditText field = activity.findViewById(R.id.editTextName);
        assertEquals(View.GONE, activity.findViewById(R.id.punchGroup).getVisibility());
        // A name that trims to a single letter is refused with a field error, and nothing is
        // written.
        field.setText(" A ");
        activity.findViewById(R.id.btnSaveName).performClick();
        assertNotNull(field.getError());
        assertFalse(prefs.contains("username"));

        // Outer spaces are dropped and the inner run of spaces collapses to one, so "  Asha   Rao
        // " is saved as "Asha Rao".
        field.setText("  Asha   Rao ");
        activity.findViewById(R.id.btnSaveName).performClick();
        assertEquals("Asha Rao", prefs.getString("username", ""));
        assertNameSaved(activity, "Asha Rao");
        assertEquals("Name saved. You will not need to enter it again.", ShadowToast.getTextOfLatestToast());
        // A second launch must read the name back from the preferences without any input.
        assertNameSaved(start(), "Asha Rao");
    }

    /** Long-presses the logo, picks {@code title} from its menu and returns the dialog it opens. */
    static AlertDialog logoMenu(MainActivity activity, String title) {
        activity.findViewById(R.id.imageLogo).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            // contentEquals is used because a menu title is a CharSequence and need not be a
            // String.
            if (title.contentEquals(item.getTitle())) {
                // The menu's listener is called directly, as a tap on that item would.
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
                // This assumes that every item it is used for opens an AlertDialog.
                return (AlertDialog) ShadowDialog.getLatestDialog();
            }
        }
        // A null result means the menu has no such item; job2 relies on this to show that "Change
        // name" is absent before a name is saved.
        return null;
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void job2_changeNameFromTheLogoMenuOnlyOnceANameIsSaved() {
        // No name is saved yet, so the logo menu must not offer "Change name".
        assertNull(logoMenu(start(), "Change name"));
        prefs.edit().putString("username", "Asha Rao").apply();
        MainActivity activity = start();
        AlertDialog dialog = logoMenu(activity, "Change name");
        assertTrue(message(dialog).contains("\"Asha Rao\""));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the button posts, after which the field is editable again.
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.editTextName).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnSaveName).getVisibility());
    }

    /** A worker with a saved name, permissions granted, GPS on with a fix, and a camera app. */
    MainActivity readyToPunch() throws Exception {
        prefs.edit().putString("username", "Asha Rao").apply();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // With GPS enabled and this fix simulated, a later location request for the punch returns
        // these coordinates, and they reach the server as "12.971599" and "77.594566".
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.971599);
        fix.setLongitude(77.594566);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Camera");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // Implicit intents are resolved with CATEGORY_DEFAULT, so without this category the camera
        // activity would not match and the app would find no camera.
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        // The launch comes last so the activity sees the name, the permissions, the fix and the
        // camera from its first onCreate.
        return start();
    }

    void punch(MainActivity activity) throws Exception {
        punch(activity, false);
    }

    /**
     * Presses the photo button; the camera app takes a photo, while the phone recreates the
     * activity when {@code recreate}; waits for the server's reply; returns the activity.
     */
    MainActivity punch(MainActivity activity, boolean recreate) throws Exception {
        activity.findViewById(R.id.btnTakePhoto).performClick();
        // Idling lets the location request finish, and only then does the app start the camera
        // intent.
        shadowOf(getMainLooper()).idle();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The app must name an output file for the photo; the camera's result carries no image of
        // its own.
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        try (FileOutputStream out = new FileOutputStream(activity.currentPhotoPath)) {
            // This writes a 64 by 48 JPEG to the path the app chose, standing in for the camera
            // app's shot.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (recreate) {
            // On a phone the new activity's own fix comes seconds after the camera's result.
            shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            // The activity reference is replaced, so the result and all later checks go to the new
            // instance, which must still know currentPhotoPath.
            activity = controller.recreate().get();
        }
        // The original camera intent is delivered with RESULT_OK and no data, as a camera does
        // when it has written to EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(getMainLooper()).idle();
        // The reply comes back on OkHttp's thread and is posted to the main looper.
        for (int i = 0; i < 400 && shadowOf(getMainLooper()).isIdle(); i++) Thread.sleep(25);
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    List<String> recorded() throws Exception {
        Path file = records.resolve("attendance.tsv");
        // When no punch was stored yet, this returns an empty list rather than throwing.
        return Files.exists(file) ? Files.readAllLines(file) : List.of();
    }

    AlarmManager alarms() {
        return app.getSystemService(AlarmManager.class);
    }

    @Test
    public void job3_loginPunchIsStampedUploadedSavedAndArmsTheReminder() throws Exception {
        MainActivity activity = readyToPunch();
        punch(activity);

        // A record's fields are time, name, action, latitude, longitude, app version and photo
        // file name, so subList(1, 6) runs from the name to the app version "3", and index 6 names
        // the stored photo.
        String[] record = recorded().get(0).split("\t");
        assertEquals(List.of("Asha Rao", "login", "12.971599", "77.594566", "3"), List.of(record).subList(1, 6));
        assertTrue(Files.size(records.resolve(record[6])) > 0);
        assertTrue(activity.currentPhotoPath.endsWith("_final.jpg"));
        assertTrue(new File(activity.currentPhotoPath).length() > 0);
        assertNotNull(((android.widget.ImageView) activity.findViewById(R.id.imageView)).getDrawable());

        TextView status = activity.findViewById(R.id.textStatus);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("✔ Attendance recorded successfully", status.getText().toString());
        assertEquals(TODAY, prefs.getString("last_day", ""));
        assertEquals("login", prefs.getString("last_action", ""));
        // Whether an alarm is expected depends on the clock. A run at 10:00 expects one for 18:00,
        // while a run at 20:45 expects none, because nextTime gives null from 20:30 on.
        assertEquals(Reminder.nextTime(Calendar.getInstance()) != null,
                shadowOf(alarms()).peekNextScheduledAlarm() != null);

        // The activity finishes on its own within 10 seconds of a successful punch.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void job3_thePunchGoesThroughWhenTheActivityIsRecreatedDuringTheCamera() throws Exception {
        MainActivity activity = punch(readyToPunch(), true);
        assertEquals(List.of("Asha Rao", "login", "12.971599", "77.594566"),
                List.of(recorded().get(0).split("\t")).subList(1, 5));
        assertTrue(activity.currentPhotoPath.endsWith("_final.jpg"));
    }

    @Test
    public void job4_logoutIsPreselectedAfterALoginAndCancelsTheReminder() throws Exception {
        // This is the state a login earlier today leaves. The next_reminder value of 1 is only a
        // marker that the logout must remove.
        prefs.edit().putString("last_day", TODAY).putString("last_action", "login")
                .putLong("next_reminder", 1).apply();
        MainActivity activity = readyToPunch();
        assertTrue(((RadioButton) activity.findViewById(R.id.radioLogout)).isChecked());
        // An alarm is armed first, when the clock allows one, so that the logout visibly cancels
        // it.
        Reminder.arm(app);
        punch(activity);

        assertEquals("logout", recorded().get(0).split("\t")[2]);
        assertEquals("logout", prefs.getString("last_action", ""));
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
        assertFalse(prefs.contains("next_reminder"));
    }

    /** The message of the "GPS location is off" dialog that shows. */
    static String gpsOffMessage() {
        // The dialog is dismissed before its text is returned.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Turn on GPS", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        String message = message(dialog);
        dialog.dismiss();
        return message;
    }

    @Test
    public void job5_noLocationMeansNoCameraAndNoUpload() throws Exception {
        MainActivity activity = readyToPunch();
        // The server answers GPS_OFF even though the app sent a fix, which tests the app's
        // handling of that reply.
        useServer(canned("GPS_OFF: Switch on location and try again"));
        punch(activity); // the server found no location in the punch
        // The app shows the reply without its "GPS_OFF: " prefix, in the GPS dialog.
        assertEquals("Switch on location and try again", gpsOffMessage());
        // A reply that is not a success leaves no last_day, so neither the login nor the reminder
        // state changes.
        assertFalse(prefs.contains("last_day"));

        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both providers off, the app shows the dialog at once, before any camera starts.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        activity.findViewById(R.id.btnTakePhoto).performClick();
        assertTrue(gpsOffMessage().startsWith("Your GPS location is off."));

        // The network provider is on but has no fix, and GPS is still off, so the request gives no
        // location and the app says it could not get one.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        activity.findViewById(R.id.btnTakePhoto).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(gpsOffMessage().startsWith("Could not get your GPS location."));
        assertNull(shadowOf(activity).getNextStartedActivityForResult()); // no camera

        // Even with a provider on, a missing location permission gets its own message.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.findViewById(R.id.btnTakePhoto).performClick();
        assertTrue(gpsOffMessage().startsWith("Location permission is needed."));
    }

    /** A server that gives every punch the same reply, for replies the stand-in never gives the app. */
    HttpServer canned(String reply) throws Exception {
        // The per-test server is stopped first, and the new one takes its place in the field so
        // stopServer stops it.
        server.stop(0);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Context "/" matches every path, so the PATH in upload_url still reaches this handler.
        server.createContext("/", exchange -> {
            // The whole upload is read before the reply is sent.
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, reply.length());
            exchange.getResponseBody().write(reply.getBytes());
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void job6_aRefusedOrFailedUploadSavesNothing() throws Exception {
        MainActivity activity = readyToPunch();
        useServer(canned("ERROR: already punched"));
        punch(activity);
        // An ERROR reply is shown in full after "Attendance NOT recorded: ".
        assertEquals("Attendance NOT recorded: ERROR: already punched", ShadowToast.getTextOfLatestToast());

        // With the server stopped the connection fails, and the app reports "Upload failed: "
        // followed by the cause.
        server.stop(0);
        punch(activity);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Upload failed: "));
        // Neither the refusal nor the failure sets last_day or shows the success status.
        assertFalse(prefs.contains("last_day"));
        assertEquals(View.GONE, activity.findViewById(R.id.textStatus).getVisibility());
    }
}

/*
 * Runs one attendance punch: the user saves a name once, picks log in or log out, and the app gets
 * a fresh GPS fix, takes a photo, stamps it and posts it to a server. A tap flows from
 * checkGpsThenCapture to the location request to dispatchTakePictureIntent, then onActivityResult,
 * drawTextOnBitmap, saveBitmap and uploadImage. Fields for the photo path, URI and coordinates
 * carry state between these steps and are saved in onSaveInstanceState. SharedPreferences "prefs"
 * keeps the name, the last successful punch date and action, and an optional upload URL. Calls
 * into Reminder are armed after a successful login and cancelled after a logout.
 */
package com.example.gsurf_attendance_mark_10;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code passed to startActivityForResult and checked again in onActivityResult to
     * recognise the camera's reply.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;

    ImageView imageView;
    EditText nameInput;
    RadioGroup radioGroup;
    /**
     * Absolute path of the photo file; createImageFile sets it, and saveBitmap later points it at
     * the stamped "_final" copy.
     */
    String currentPhotoPath;
    /**
     * Content URI for that same file, given to the camera app as its output target and read back
     * in onActivityResult.
     */
    Uri photoURI;

    FusedLocationProviderClient fusedLocationClient;

    /**
     * A value of 0.0 for both coordinates means "no fix yet"; uploadImage refuses to send when
     * both are still zero.
     */
    double currentLatitude = 0.0;
    double currentLongitude = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The path, URI and coordinates must survive a recreation, or onActivityResult could not
        // find the photo and uploadImage would see zero coordinates.
        if (savedInstanceState != null) { // recreated while the camera app was in front
            currentPhotoPath = savedInstanceState.getString("currentPhotoPath");
            photoURI = savedInstanceState.getParcelable("photoURI");
            currentLatitude = savedInstanceState.getDouble("currentLatitude");
            currentLongitude = savedInstanceState.getDouble("currentLongitude");
        }

        // Starts an early background fix so coordinates may already be set, though
        // checkGpsThenCapture clears them and asks again before each photo.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        getLastLocation();

        imageView = findViewById(R.id.imageView);
        nameInput = findViewById(R.id.editTextName);
        radioGroup = findViewById(R.id.radioGroup);
        Button takeBtn = findViewById(R.id.btnTakePhoto);

        // The user name is entered ONCE and kept on the phone. The day's punch
        // type (login/logout) is remembered for the calendar-day comparison.
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        // Trimmed so a name made only of spaces counts as no saved name and leaves the form in
        // entry mode.
        String savedName = prefs.getString("username", "").trim();
        nameInput.setText(savedName);
        showNameState(!savedName.isEmpty());

        // Drop leftover reminders when not logged in today or past the stop time.
        if (!Reminder.loggedInToday(this) || Reminder.pastStopTime()) {
            // Called whenever either condition holds, including on the first launch of a day
            // before any punch.
            Reminder.cancel(this);
        }

        // Locale.US keeps the yyyy-MM-dd key in ASCII digits so it equals the value written after
        // a successful upload; other locales could format the digits differently.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Only a successful login recorded today preselects Logout; any other day or action keeps
        // the layout's default choice.
        if (today.equals(prefs.getString("last_day", ""))
                && "login".equals(prefs.getString("last_action", ""))) {
            ((RadioButton) findViewById(R.id.radioLogout)).setChecked(true);
        }

        // Save the name permanently.
        findViewById(R.id.btnSaveName).setOnClickListener(v -> {
            // Trims the ends and collapses runs of whitespace, so "  a   b " becomes "a b" before
            // the length check and the save.
            String entered = nameInput.getText().toString().trim().replaceAll("\\s+", " ");
            // Rejects an empty or one-character name; the preference is left unchanged.
            if (entered.length() < 2) {
                nameInput.setError("Please enter your full name");
                return;
            }
            prefs.edit().putString("username", entered).apply();
            nameInput.setText(entered);
            showNameState(true);
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Hides the keyboard now that the field is locked by showNameState(true).
            if (imm != null) imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
            Toast.makeText(this, "Name saved. You will not need to enter it again.", Toast.LENGTH_LONG).show();
        });

        // Long-press the logo: a menu with "Change name" (once a name is saved)
        // and "Reminder status". This is the only way to edit the saved name.
        findViewById(R.id.imageLogo).setOnLongClickListener(v -> {
            PopupMenu menu = new PopupMenu(this, v);
            // The name field is disabled only after showNameState(true), so "Change name" appears
            // only once a name is saved.
            if (!nameInput.isEnabled()) menu.getMenu().add("Change name");
            menu.getMenu().add("Reminder status");
            menu.setOnMenuItemClickListener(item -> {
                // getTitle returns a CharSequence, so contentEquals compares the text rather than
                // object identity.
                if ("Reminder status".contentEquals(item.getTitle())) {
                    new AlertDialog.Builder(this)
                            .setTitle("Reminder status")
                            .setMessage(Reminder.status(this))
                            .setPositiveButton("OK", null)
                            .show();
                    return true;
                }
                // Any item other than "Reminder status" is the "Change name" entry, the only other
                // one added.
                new AlertDialog.Builder(this)
                        .setTitle("Change name?")
                        .setMessage("Your name is saved as \""
                                + prefs.getString("username", "") + "\". Only change it "
                                + "if it was entered wrongly.")
                        .setPositiveButton("Change", (d, w) -> {
                            // Only unlocks the field and shows Save again; the stored name stays
                            // in prefs until Save succeeds.
                            showNameState(false);
                            nameInput.requestFocus();
                        })
                        .setNegativeButton("Keep", null)
                        .show();
                return true;
            });
            menu.show();
            return true;
        });

        // Request camera, external storage & location permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Asks for camera, storage and fine location together whenever any one of them is
            // missing; the code for this request is 0.
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    }, 0);
        }

        takeBtn.setOnClickListener(view -> {
            // Reads the saved preference rather than the field, so text typed but not saved does
            // not allow a punch.
            if (prefs.getString("username", "").trim().isEmpty()) {
                Toast.makeText(this, "Please enter and save your name first", Toast.LENGTH_LONG).show();
                return;
            }
            checkGpsThenCapture(); // stops here (with a dialog) unless GPS is ON
        });
    }

    /**
     * Pairs with the restore block in onCreate, using the same four keys.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app's result needs these when the activity is recreated.
        outState.putString("currentPhotoPath", currentPhotoPath);
        outState.putParcelable("photoURI", photoURI);
        outState.putDouble("currentLatitude", currentLatitude);
        outState.putDouble("currentLongitude", currentLongitude);
    }

    /** Saved = the name field is locked and the heading reads "Logged in as". */
    private void showNameState(boolean saved) {
        // Saved state disables editing; this disabled state is also what the logo menu checks.
        nameInput.setEnabled(!saved);
        ((TextView) findViewById(R.id.textNameHeading))
                .setText(saved ? "Logged in as" : "Enter your name (one time only)");
        findViewById(R.id.btnSaveName).setVisibility(saved ? View.GONE : View.VISIBLE);
        // "Change name" is hidden: the only way to change the saved name is to
        // long-press the logo (which opens the "Change name?" prompt).
        findViewById(R.id.btnChangeName).setVisibility(View.GONE);
        // Hide the punch row until a name is saved.
        findViewById(R.id.punchGroup).setVisibility(saved ? View.VISIBLE : View.GONE);
    }

    /** True when the GPS or network location provider is enabled. */
    private boolean isGpsOn() {
        android.location.LocationManager lm =
                (android.location.LocationManager) getSystemService(LOCATION_SERVICE);
        // Either the GPS or the network provider being on counts as on; a missing LocationManager
        // counts as off.
        return lm != null && (lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER));
    }

    private boolean hasLocationPermission() {
        // Either fine or coarse permission is enough here, though onCreate asks only for fine.
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * One message + "Turn on GPS" action for every "cannot get location" case
     * (GPS off, permission denied, a null location, or a GPS_OFF server reply).
     */
    private void showGpsOffDialog(String message) {
        // Not cancelable, so back or an outside tap cannot close it; only "Turn on GPS", which
        // opens system location settings, or Close can.
        new AlertDialog.Builder(this)
                .setTitle("GPS location is off")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Turn on GPS", (d, w) ->
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton("Close", null)
                .show();
    }

    /**
     * Log in / log out is allowed ONLY when location permission is granted and
     * the GPS/location service is ON. Cannot determine location → no upload.
     */
    private void checkGpsThenCapture() {
        // Clears the success text left from an earlier punch before a new attempt starts.
        findViewById(R.id.textStatus).setVisibility(View.GONE); // hide old messages
        // Asks for permission, shows the dialog and stops; the camera does not open until the user
        // taps again.
        if (!hasLocationPermission()) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            // The user is asked to try again once permission is granted.
            showGpsOffDialog("Location permission is needed. Please allow location"
                    + " access, turn on GPS and then log in or log out.");
            return;
        }
        if (!isGpsOn()) {
            showGpsOffDialog("Your GPS location is off. Please turn on GPS and"
                    + " then log in or log out.");
            return;
        }
        // Defer opening the camera until a GPS fix is actually obtained.
        currentLatitude = 0.0;
        currentLongitude = 0.0;
        Toast.makeText(this, "Getting your location...", Toast.LENGTH_SHORT).show();
        // Requests a fresh high-accuracy fix with no cancellation token; the result arrives later
        // on a listener, and onCreate continues without it.
        fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                .addOnSuccessListener(location -> {
                    if (location != null) {
                        currentLatitude  = location.getLatitude();
                        currentLongitude = location.getLongitude();
                        dispatchTakePictureIntent();
                    } else {
                        // A null result and a failed task both end in the GPS dialog, with the
                        // camera never opened.
                        showGpsOffDialog("Could not get your GPS location. Please"
                                + " turn on GPS, then log in or log out.");
                    }
                })
                .addOnFailureListener(e ->
                        showGpsOffDialog("Your GPS location is off. Please turn"
                                + " on GPS and then log in or log out."));
    }

    /**
     * Requests a current fix rather than the cached last location; it quietly does nothing without
     * fine or coarse permission and only logs a null result.
     */
    private void getLastLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
            .addOnSuccessListener(location -> {
                if (location != null) {
                    currentLatitude = location.getLatitude();
                    currentLongitude = location.getLongitude();
                    android.util.Log.d("LOCATION_UPDATE", "Lat: " + currentLatitude + ", Lon: " + currentLongitude);
                } else {
                    android.util.Log.w("LOCATION_UPDATE", "Location is null");
                }
            });
    }

    private void dispatchTakePictureIntent() {
        // ACTION_IMAGE_CAPTURE hands the shot to whichever camera app resolves the intent.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ask for the front camera (camera apps that don't know these extras ignore them)
        takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1); // 1 = front
        takePictureIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
        takePictureIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);

        // When no activity can handle the intent, the method returns without a message.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
                // Without a file there is nowhere for the camera to write, so capture is
                // abandoned.
                return;
            }

            if (photoFile != null) {
                // The authority must match the FileProvider declared for this package, otherwise
                // getUriForFile throws.
                photoURI = FileProvider.getUriForFile(this,
                        getPackageName() + ".fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * Makes an empty, unique .jpg in the app's external Pictures directory and records its path in
     * currentPhotoPath.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds a unique number between prefix and suffix, so two shots in the same
        // second still get different files.
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or another request code is ignored, with no message shown.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            try {
                // Decodes the full-size photo the camera wrote to photoURI; the Intent's data is
                // not used.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoURI);

                // Orientation is read from the file's EXIF tag because a camera may store rotation
                // there instead of turning the pixels; other values, such as flips, leave the
                // matrix unrotated.
                ExifInterface exif = new ExifInterface(currentPhotoPath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                Matrix matrix = new Matrix();
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) matrix.postRotate(90);
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) matrix.postRotate(180);
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) matrix.postRotate(270);

                // Applies the rotation matrix to the whole image with filtering, producing an
                // upright bitmap.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                int width = 800;
                // Keeps the aspect ratio at 800 px wide using integer math, e.g. 3000x4000 becomes
                // 800x1066 (4000*800/3000, truncated).
                int height = bitmap.getHeight() * width / bitmap.getWidth();
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

                // Stamping comes before saving and uploading so both the local file and the server
                // copy carry the overlay.
                bitmap = drawTextOnBitmap(bitmap);

                imageView.setImageBitmap(bitmap);
                saveBitmap(bitmap);
                uploadImage(bitmap);

            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "Attendance NOT recorded: could not read the photo ("
                        + e.getMessage() + ")", Toast.LENGTH_LONG).show();
            }
        }
    }

    private Bitmap drawTextOnBitmap(Bitmap original) {
        // Uses the field's text, which matches the saved name while the field is locked.
        String name = nameInput.getText().toString().trim();
        // The checked radio button's label is used as the action word in the stamp.
        int selectedId = radioGroup.getCheckedRadioButtonId();
        RadioButton selectedRadio = findViewById(selectedId);
        String action = selectedRadio.getText().toString();
        String timeStamp = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).format(new Date());
        String text = name + " | " + action + " | " + timeStamp;
        android.util.Log.d("TEXT_OVERLAY", "Text drawn: " + text);

        // Copies to a mutable ARGB_8888 bitmap, because a Canvas can draw only onto a mutable
        // bitmap.
        Bitmap printText = original.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(printText);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // At 800 px wide the size is max(35, 800/22=36) = 36 px, giving a lineHeight of 46.
        paint.setTextSize(Math.max(35, printText.getWidth() / 22)); // scale with width
        paint.setShadowLayer(5f, 2f, 2f, Color.BLACK);

        Paint bgPaint = new Paint();
        bgPaint.setColor(Color.argb(180, 0, 0, 0)); // semi-transparent black

        // Add text at the top, wrap if too long
        float x = 20;
        float y = printText.getHeight() - 20 - 800;
        float maxWidth = printText.getWidth() - 2 * 20;
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        float lineHeight = paint.getTextSize() + 10;

        java.util.List<String> lines = new java.util.ArrayList<>();
        // Greedy word wrap: a word joins the current line while line plus word plus a space
        // measures under maxWidth, otherwise it starts a new line.
        for (String word : words) {
            if (paint.measureText(line + word + " ") < maxWidth) {
                line.append(word).append(" ");
            } else {
                lines.add(line.toString());
                line = new StringBuilder(word).append(" ");
            }
        }
        lines.add(line.toString());

        // The banner starts at the top: the first baseline is 20 px margin plus one text size,
        // e.g. 56 px for 36 px text.
        y = 20 + paint.getTextSize(); // first line baseline
        // Band height is the last baseline plus 20 px, e.g. two lines at 36 px give 46 + 56 + 20 =
        // 122 px of dark background.
        float blockHeight = (lines.size() - 1) * lineHeight + y + 20;
        canvas.drawRect(0, 0, printText.getWidth(), blockHeight, bgPaint);

        // Draw each line
        for (String l : lines) {
            canvas.drawText(l.trim(), x, y, paint);
            y += lineHeight;
        }

        // --- GPS overlay (LIVE coords, bottom centre) — same style as the name line ---
        String coords = String.format(Locale.US, "GPS: %.6f, %.6f",
                currentLatitude, currentLongitude);
        Paint gpsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gpsPaint.setColor(Color.WHITE);
        // At 800 px wide this is max(28, 800/26=30) = 30 px, so gpsHeight becomes 54 px.
        gpsPaint.setTextSize(Math.max(28, printText.getWidth() / 26));
        gpsPaint.setShadowLayer(4f, 2f, 2f, Color.BLACK);
        float gpsHeight = gpsPaint.getTextSize() + 24;
        canvas.drawRect(0, printText.getHeight() - gpsHeight,
                printText.getWidth(), printText.getHeight(), bgPaint);
        float gpsWidth = gpsPaint.measureText(coords);
        // Centres the coordinate text but never starts it closer than 20 px to the left edge, for
        // text wider than the image.
        float gpsX = Math.max(20, (printText.getWidth() - gpsWidth) / 2f);
        canvas.drawText(coords, gpsX, printText.getHeight() - 14, gpsPaint);

        // --- Logo overlay (bottom RIGHT, on a white chip so the dark logo shows) ---
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.gsurf_logo);
        // A logo that cannot be decoded is skipped, and the photo keeps only the text overlays.
        if (logo != null) {
            // The logo is one fifth of the image width, e.g. 160 px on an 800 px photo, with
            // height scaled to keep its shape.
            int logoW = printText.getWidth() / 5;
            int logoH = logo.getHeight() * logoW / logo.getWidth();
            Bitmap logoScaled = Bitmap.createScaledBitmap(logo, logoW, logoH, true);
            float pad = 8;
            float rightX = printText.getWidth() - x;
            // The chip's bottom sits 20 px above the GPS band, and its right edge 20 px in from
            // the image edge.
            float bottomY = printText.getHeight() - gpsHeight - x;

            // White rounded chip behind the logo so the dark logo is always visible
            Paint chipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            chipPaint.setColor(Color.argb(200, 255, 255, 255));
            // The chip is the logo size plus pad on each side, and the logo is drawn pad pixels in
            // from the chip's corner.
            float chipLeft = rightX - logoW - pad * 2;
            float chipTop = bottomY - logoH - pad * 2;
            canvas.drawRoundRect(new RectF(chipLeft, chipTop, rightX, bottomY),
                    12, 12, chipPaint);

            canvas.drawBitmap(logoScaled, rightX - logoW - pad, bottomY - logoH - pad, null);
        }

        return printText;
    }

    private void saveBitmap(Bitmap bitmap) {
        try {
            // Writes beside the camera file, e.g. a path ending in ".jpg" becomes "..._final.jpg",
            // and currentPhotoPath then refers to that stamped copy.
            File file = new File(currentPhotoPath.replace(".jpg", "_final.jpg"));
            currentPhotoPath = file.getAbsolutePath();
            FileOutputStream out = new FileOutputStream(file);
            // The local copy uses quality 100, while uploadImage compresses separately at 90.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void uploadImage(Bitmap bitmap) {
        // GPS rule: without a location, log in / log out must NOT happen.
        if (currentLatitude == 0.0 && currentLongitude == 0.0) {
            showGpsOffDialog("Your GPS location is off. Please turn on GPS and"
                    + " then log in or log out.");
            return;
        }

        // Compress bitmap to reduce upload size
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);   // reduced quality
        byte[] imageBytes = baos.toByteArray();

        int selectedId = radioGroup.getCheckedRadioButtonId();
        RadioButton selectedRadio = findViewById(selectedId);
        // The lowercased label is sent as the action and later stored as last_action, which
        // onCreate compares with "login".
        String action = selectedRadio.getText().toString().toLowerCase(); // login / logout

        // Multipart form: name, action, a fixed app_version "3", the coordinates as decimal
        // strings and the JPEG bytes under the field "photo".
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("name", nameInput.getText().toString())
                .addFormDataPart("action", action)
                .addFormDataPart("app_version", "3")
                .addFormDataPart("latitude", String.valueOf(currentLatitude))
                .addFormDataPart("longitude", String.valueOf(currentLongitude))
                .addFormDataPart("photo", "photo.jpg",
                        RequestBody.create(imageBytes, MediaType.parse("image/jpeg")))
                .build();

        // A URL stored under "upload_url" in prefs replaces the built-in default; nothing in this
        // class writes that key.
        Request request = new Request.Builder()
                .url(getSharedPreferences("prefs", MODE_PRIVATE).getString("upload_url",
                        "http://203.0.113.10/attendance-system/upload_attendance_new1.php"))
                .post(requestBody)
                .build();

        OkHttpClient client = new OkHttpClient();
        // enqueue runs the call on an OkHttp worker thread, so both callbacks must switch to the
        // UI thread before touching views.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    Toast.makeText(MainActivity.this, "Upload failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    android.util.Log.e("UPLOAD_ERROR", "Upload failed", e);
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the worker thread, since reading it may hit the network;
                // string() consumes it, so it is read only once.
                String serverResponse = response.body().string().trim();
                android.util.Log.d("UPLOAD_RESPONSE", serverResponse);
                runOnUiThread(() -> {
                    // Success needs both an HTTP 2xx status and a body beginning with "SUCCESS"; a
                    // 2xx reply with any other text counts as failure.
                    if (response.isSuccessful() && serverResponse.startsWith("SUCCESS")) {
                        // Remember today's punch for the device-date comparison,
                        // then arm the daily reminder (logout cancels it).
                        getSharedPreferences("prefs", MODE_PRIVATE).edit()
                                .putString("last_day", new SimpleDateFormat(
                                        "yyyy-MM-dd", Locale.US).format(new Date()))
                                .putString("last_action", action).apply();
                        if ("login".equals(action)) {
                            // Android 13+: ask permission so the reminder can show.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                                    && ContextCompat.checkSelfPermission(MainActivity.this,
                                    Manifest.permission.POST_NOTIFICATIONS)
                                    != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7);
                            }
                            // Reminder.arm runs straight away, without waiting for the user to
                            // answer the permission prompt.
                            Reminder.arm(MainActivity.this);
                        } else {
                            // Any successful action other than "login" cancels the reminder.
                            Reminder.cancel(MainActivity.this);// stop today's reminder
                        }

                        // Show success message
                        TextView status = findViewById(R.id.textStatus);
                        status.setText("✔ Attendance recorded successfully");
                        status.setVisibility(View.VISIBLE);

                        // Auto-exit after 10 seconds
                        new android.os.Handler().postDelayed(() -> finishAffinity(), 10000);
                    } else if (serverResponse.startsWith("GPS_OFF")) {
                        // The server refused the record for lack of a location;
                        // tell the worker to enable location — nothing was saved.
                        showGpsOffDialog(serverResponse.replaceFirst("^GPS_OFF:\\s*", ""));
                    } else {
                        // Any other reply, including an HTTP error body, is shown in full so the
                        // user knows the punch did not count.
                        Toast.makeText(MainActivity.this, "Attendance NOT recorded: " + serverResponse, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

}

/*
 * Shared activity code that exports courses as GPX files, emails them, or posts their locations to
 * the server. serializeCourse picks the path. On Android R and later a file export goes through
 * the system create-document picker, and onActivityResult then hands the result to
 * saveCourseToUri. On older versions write-storage permission is needed first, and granting it
 * re-enters serializeCourse through onRequestPermissionsResult. selectedCourse and target carry
 * the pending course across those callbacks, and an emailed file is deleted in onDestroy.
 */
package com.fenraro.webscorerforandroid;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class CoursesActivity extends BaseActivity {
    /**
     * Destination codes for serializeCourse; only TARGET_FILE is tested there, so every other
     * value takes the save-then-email path.
     */
    protected static final int TARGET_EMAIL = 0;
    protected static final int TARGET_FILE = 1;
    protected static final int TARGET_POST = 2;
    protected static final int TARGET_TRASH = 3;

    /**
     * This request code is matched only in onRequestPermissionsResult and CREATE_FILE only in
     * onActivityResult, so the two paths stay apart although both equal 1.
     */
    protected static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSIONS = 1;
    protected static final int CREATE_FILE = 1;

    private Course selectedCourse;
    /**
     * Attachment given to an email app; it is kept until onDestroy so the file still exists while
     * the receiving app reads it.
     */
    private File fileToDelete;
    private int target;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Deletion errors are ignored, and the field is cleared either way so a later destroy does
        // nothing.
        try {
            if (fileToDelete != null)
                fileToDelete.delete();
        } catch (Exception ignored) {
        }
        fileToDelete = null;
    }

    protected void serializeCourse(Course course, int target) {
        // From Android R the legacy write permission is not checked at all; below R it must
        // already be granted, otherwise the else branch requests it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            // The course is stored because the picker answers asynchronously and saveCourseToUri
            // writes selectedCourse to the chosen URI.
            if ((target == TARGET_FILE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                selectedCourse = course;
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/gpx+xml");
                // Backslashes are dropped and slashes and colons become underscores, so Loop 3/4:
                // A is suggested as Loop 3_4_ A.gpx.
                String filename = course.getName().replace("\\", "").replace("/", "_").replace(":", "_") + ".gpx";
                intent.putExtra(Intent.EXTRA_TITLE, filename);

                startActivityForResult(intent, CREATE_FILE);
            } else if (target == TARGET_FILE) {
                File file = FileUtils.getExternalDocumentDirectory(this);
                saveCourse(course, file, ".gpx", target);
            } else
            {
                // Any non-file target writes the GPX into the same directory and emails it only
                // when a file comes back.
                File file = FileUtils.getExternalDocumentDirectory(this);
                file = saveCourse(course, file, ".gpx", target);
                if (file != null) {
                    emailCourse(course, file);
                }
            }
        }
        else {
            selectedCourse = course;
            this.target = target;
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSIONS);
        }
    }

    /**
     * Writes the course text into directory and returns the File used; the progress dialog and the
     * saved-to alert appear only for TARGET_FILE, so an email export stays silent.
     */
    private File saveCourse(Course course, File directory, String extension, int target) {
        String fileName = course.getName().replace("\\", "").replace("/", "");
        File f = new File(directory, fileName + extension);
        int i = 1;

        // Adds a numeric suffix until the name is free: if Loop.gpx exists it tries Loop-2.gpx,
        // then Loop-3.gpx, since i starts at 1 and is incremented before use.
        while (f.exists()) {
            ++i;
            String numberedName = String.format(Locale.getDefault(), "%s-%d%s", fileName, i, extension);
            f = new File(directory, numberedName);
        }

        if (target == TARGET_FILE)
            showProgressDialog(getResources().getString(R.string.wait_course));
        TextBuilder textBuilder = new TextBuilder(getResources());
        FileUtils.saveToFile(f, textBuilder.courseToString(course), null);

        if (target == TARGET_FILE) {
            dismissProgressDialog();
            //  A file with the name 'name' has been saved to the directory 'directory'.
            String message = String.format(Locale.getDefault(), getString(R.string.course_saved_to_file),
                    FileUtils.getExternalFilesRoot(this) + f.getName());
            showAlert(message, true);
        }

        return(f);
    }

    /**
     * Nothing happens when the picker returned no intent. The nested try blocks close the stream
     * and then the descriptor on both success and failure, attaching any close error as
     * suppressed. Any Exception from opening, writing or closing is logged, and its localized
     * message is shown after the progress dialog is dismissed.
     */
    protected void saveCourseToUri(Intent resultData) {
        String error = null;
        if (resultData != null) {
            Uri uri = resultData.getData();
            showProgressDialog(getResources().getString(R.string.wait_write));
            DocumentFile selected = DocumentFile.fromSingleUri(this, uri);
            if (selected != null) {
                String fileName = selected.getName();
                Log.d("saveToUri", String.format("Uri:%s, File:%s", uri.getPath(), fileName));

                try {
                    ParcelFileDescriptor parcelFileDescriptor =
                            getContentResolver().openFileDescriptor(uri, "w");
                    try {
                        FileOutputStream fileOutputStream =
                                new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                        try {
                            TextBuilder textBuilder = new TextBuilder(getResources());
                            fileOutputStream.write(textBuilder.courseToString(selectedCourse).getBytes());
                        }
                        catch (Throwable e) {
                            try {
                                fileOutputStream.close();
                            } catch (Throwable e1) {
                                e.addSuppressed(e1);
                            }
                            throw e;
                        }
                        fileOutputStream.close();

                    }
                    catch (Throwable e) {
                        try {
                            parcelFileDescriptor.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                        throw e;
                    }
                    parcelFileDescriptor.close();
                }
                catch (Exception e) {
                    Log.d("saveToUri", e.toString());
                    error = e.getLocalizedMessage();
                }
                dismissProgressDialog();
                // An exception with a null or empty message ends without an alert.
                if (!TextUtils.isEmpty(error))
                    showAlert(error, false);
            }
        }
    }

    /**
     * Sends file as a single attachment through ACTION_SEND_MULTIPLE. The FileProvider authority
     * must match a provider declared in the manifest. A file outside that provider's paths makes
     * getUriForFile throw, which the outer catch only logs, and a missing email app is also only
     * logged.
     */
    protected void emailCourse(Course course, File file) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("vnd.android.cursor.dir/email");
        emailIntent.addCategory(Intent.CATEGORY_DEFAULT);
        emailIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.send_text));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, course.getName());
        // Recorded before any step that can fail, so onDestroy removes the file even when sending
        // never starts.
        fileToDelete = file;

        try {
            final ArrayList<Uri> uris = new ArrayList<>();
            Uri uri = FileProvider.getUriForFile(this, "com.fenraro.fileprovider", file);
            uris.add(uri);
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(emailIntent);
            } catch (android.content.ActivityNotFoundException exc) {
                Log.d("Email", String.format("Intent.ACTION_SEND failed: %s",
                        exc.getLocalizedMessage()));
            }
        } catch (Exception e) {
            Log.d("Email", e.toString());
        }
    }

    /**
     * Uploads new locations in one request, sorted by id on Android N and later and left in list
     * order below that. An unposted course skips locations up to its last update time; once posted
     * the cut-off is 0 and all locations are considered. bAlerts picks an alert or the status line
     * for the outcome.
     */
    protected void postCourse(Course course, boolean bAlerts) {
        ArrayList<RacerLocation> locations = course.getLocations();
        if (locations.size() == 0)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Collections.sort(locations, Comparator.comparingLong(RacerLocation::getId));

        long timeStamp = !course.isPosted() ? course.getLastUpdate() : 0;
        RacerLocation lastLocation = locations.get(0);
        int i = 0;
        // Moves i past each location at or before the cut-off; if all qualify, i reaches size and
        // nothing is sent.
        while (lastLocation.getTimeStamp() <= timeStamp) {
            ++i;
            if (i >= locations.size())
                break;
            lastLocation = locations.get(i);
        }
        ArrayList<RacerLocation> updateLocations = new ArrayList<>();
        // Example: cut-off 0, period 30, type 0 locations at 1000, 20000 and 40000. The first two
        // fall below 0 + 30000 and are skipped, while 40000 is sent and becomes the cut-off. The
        // next type 0 location then needs 70000 or later, and other types are always sent and also
        // move the cut-off.
        while (i < locations.size()) {
            RacerLocation l = locations.get(i);
            // Type 0 locations are only posted once the course period has elapsed
            if ((l.getType() == 0) && l.getTimeStamp() < (timeStamp + (course.getPeriod() * 1000L))) {
                ++i;
                continue;
            }
            updateLocations.add(l);
            timeStamp = l.getTimeStamp();
            ++i;
        }
        if (!updateLocations.isEmpty()) {
            Log.d("COURSES", String.format("Post %d location updates", updateLocations.size()));
            // The course travels as the user object so the callback updates this instance;
            // retainObject keeps the method referenced until releaseObject runs after either
            // outcome.
            WebMethod method = new WebMethod(null, true);
            method.setUseParallelExecutor(true);
            method.setUserObject(course);
            theApp.retainObject(method);
            method.updateLocation((webMethod, responseCode, response) -> {
                Log.d("COURSES", String.format("Post location update status %d", responseCode));
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    Course c = (Course) webMethod.getUserObject();
                    // posted updateLocations
                    c.setPosted(true);
                    if (response instanceof WebMethod.UpdateLocationResponse) {
                        WebMethod.UpdateLocationResponse resp = (WebMethod.UpdateLocationResponse) response;
                        // A different racer id returned by the server replaces the stored one
                        // before save, so later posts use it.
                        if (resp.WsRacerId != c.getWsRacerId()) {
                            Log.d("COURSES", String.format("Old racer id %d, new racer id %d", c.getWsRacerId(), resp.WsRacerId));
                            c.setWsRacerId(resp.WsRacerId);
                        }
                    }
                    c.save();
                    if (bAlerts)
                        showAlert(getString(R.string.locations_posted), true);
                    else
                        setStatusText(getString(R.string.locations_posted));
                }
                else {
                    if (bAlerts)
                        showAlert(getString(R.string.locations_post_failed), true);
                    else
                        setStatusText(getString(R.string.locations_post_failed));
                }
                theApp.releaseObject(webMethod);
            }, course.getWsRaceId(), theApp.getAccountId(), course.getWsRacerId(), updateLocations, null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSIONS) {
            // An empty result array counts as a denial. On a grant, serializeCourse reruns with
            // the stored course and target and now passes its permission check.
            if (((grantResults.length == 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED )))
                Toast.makeText(this, getString(R.string.write_extstorage_permission_denied), Toast.LENGTH_LONG).show();
            else
                serializeCourse(selectedCourse, target);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Any result except a cancel, including a null intent, goes to saveCourseToUri, which
        // ignores the null case.
        if (requestCode == CREATE_FILE && resultCode != RESULT_CANCELED){
            saveCourseToUri(resultData);
        }
    }
}

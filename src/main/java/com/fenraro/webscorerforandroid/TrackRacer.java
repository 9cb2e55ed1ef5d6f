/*
 * Runs the screen that live-tracks a racer on one course, loaded from the local database by the
 * "CourseId" extra. Start or resume writes the course's started, paused and time fields, saves
 * them, then starts and binds LocationService. A 100 ms timer redraws the race clock while
 * tracking. Pause or stop tells the bound service what happened (or sends a final point itself
 * when not bound), then stops the service. Two web requests, a course-info refresh and a
 * course-points download, share one JSON callback that tells them apart by the request's context
 * object. A broadcast receiver finishes the screen when the service itself ends tracking.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Track a racer position and send locations to the server for live following
 */
public class TrackRacer extends CoursesActivity implements AsyncWebRequest.WebRequestCallback {
    /**
     * Result codes of validateStartDate, checked by startTracking before a user-initiated start.
     */
    final private static int ERROR_NO_ERROR = 0;
    final private static int ERROR_TOO_EARLY = 1;
    final private static int ERROR_TOO_LATE = 2;

    private TextView courseName;
    private TextView raceClock;
    private Button startButton;
    private Button stopButton;
    private Button pauseButton;
    private Button locationButton;
    private Button shareButton;

    private Timer timer;
    private LocationService locationService;
    /**
     * True from onServiceConnected until unbindService is called. stopTracking uses it to choose
     * between handing the finish to the service and sending the final point directly.
     */
    private boolean bound;
    /**
     * Set only after startTracking reaches the service start. It blocks back navigation, decides
     * what the pause button does, and gates the service's stop broadcast.
     */
    private boolean tracking = false;
    private long courseId;
    private Course course;
    private int wsRaceId;
    /**
     * Read first in validateStartDate. When false, every start passes the date check.
     */
    private final boolean validateStartDate = true;
    private LocationServiceBroadcastReceiver broadcastReceiver;
    /**
     * Last known fix, taken from the bound service in stopTracking or from the receiver's
     * broadcast. sendLastUpdate turns it into the final point.
     */
    private RacerLocation lastLocation;
    /**
     * Replaced as a whole when the points download is parsed. While it is empty, the location and
     * share buttons stay hidden.
     */
    private ArrayList<LatLng> coursePoints;
    /**
     * Check point numbered 0 or lower from the points download. It is passed to the map as the
     * start position.
     */
    private CheckPoint startPoint;

    public TrackRacer() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.track_racer);

        Intent intent = getIntent();

        // Missing extras read as 0. An unknown course id ends the screen just below.
        courseId = intent.getLongExtra("CourseId", 0);
        wsRaceId = intent.getIntExtra("WSRaceId", 0);
        long loadTime = intent.getLongExtra("LoadTime", 0);
        coursePoints = new ArrayList<>();

        course = theApp.getDatabase().getCourseById(courseId);
        // Leaving here skips registering the receiver, so broadcastReceiver stays null and
        // onDestroy skips unregistering it.
        if (course == null) {
            setResult(Activity.RESULT_CANCELED, null);
            stopActivity();
            return;
        }
        if (course.isPrivate()) {
            navBar.setLeftButtonText(getString(R.string.tracking));
        } else {
            navBar.setLeftButtonText(getString(R.string.races_uc));
        }
        // Returning false keeps the screen open; while tracking, the user must first confirm the
        // stop. A course with no recorded locations is deleted on the way out, so abandoned
        // entries are not kept.
        setLeftButtonOnClickListener(v0 -> {
            if (tracking) {
                confirmStopTracking();
                // Don't allow goback until the tracking is stopped
                return false;
            }
            if (course != null && course.getLocations().size() == 0) {
                // delete this empty entry created for tracking
                Course.deleteCourse(course);
            }
            return true;
        });
        navBar.setTitle(getString(R.string.track_course));
        navBar.hideRightButton(true, navBar.getLeftButtonText());
        addToolbarHelp();
        setGestureHandler();

        courseName = findViewById(R.id.coursename);
        // A private course gets no name until tracking starts; startTracking fills it in after
        // saving.
        if (course.isPrivate() && !course.isStarted()) {
            courseName.setText("");
        } else {
            courseName.setText(course.getName());
        }
        raceClock = findViewById(R.id.tracktimer);
        TextView gpsInfo = findViewById(R.id.gpsinfo);
        TextView gpsInfo2 = findViewById(R.id.gpsinfo2);
        TextView gpsDisclaimer = findViewById(R.id.gpsdisclaimer);

        startButton = findViewById(R.id.start_button);
        startButton.setOnClickListener((View v) -> {
            if (course == null) {
                return;
            }
            // Passing true for setStartTime runs the date validation and the battery prompt. The
            // clock and buttons change only if startTracking succeeds.
            if (startTracking(true, false)) {
                startTimer();
                setButtonStates(true, false);
            }
        });

        stopButton = findViewById(R.id.stop_button);
        stopButton.setOnClickListener((View v) -> confirmStopTracking());

        pauseButton = findViewById(R.id.pause_button);
        // Shown for private courses and for public courses without server results. Races timed by
        // the server cannot be paused.
        pauseButton.setVisibility(course.isPrivate() || !course.hasResults() ? (View.VISIBLE) : (View.GONE));
        pauseButton.setOnClickListener((View v) -> {
            // A negative difference means the start time (for example a server distance start) is
            // still ahead, so the clock is counting down.
            if (System.currentTimeMillis() - course.getTime() < 0) {
                // Counting down - ignore pause button
                return;
            }
            // Toggles: a pause records the pause time and stops the service, and a resume restarts
            // it without setting a new start time.
            if (tracking) {
                stopTimer();
                stopTracking(true);
                setButtonStates(true, true);
            } else {
                if (startTracking(false, false)) {
                    startTimer();
                    setButtonStates(true, false);
                }
            }
        });

        locationButton = findViewById(R.id.location_button);
        locationButton.setOnClickListener((View v) -> showLocationOnMap());

        shareButton = findViewById(R.id.share_button);
        shareButton.setOnClickListener((View v) -> shareTrackingPage());

        if (course.hasPoints()) {
            // coursePoints is still empty here, so both buttons start hidden. They appear only
            // after downloadCoursePoints' response fills the list.
            locationButton.setVisibility(coursePoints.isEmpty() ? View.GONE : View.VISIBLE);
            shareButton.setVisibility(locationButton.getVisibility());
            downloadCoursePoints();
        } else {
            locationButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
        }

        // The period is in seconds. Under 60 it is shown as seconds; otherwise it is shown as
        // whole minutes by integer division, so 150 becomes 2 minutes and 90 becomes 1 minute.
        int period = course.getPeriod();
        String periodText;
        if (period < 60) {
            periodText = String.format(getString(R.string.nseconds), period);
        } else {
            Resources res = getResources();
            period = period / 60;
            periodText = res.getQuantityString(R.plurals.minutes, period, period);
        }
        gpsInfo.setText(String.format(getString(R.string.tracking_info), periodText));
        gpsInfo2.setText(String.format(getString(R.string.tracking_info2), periodText));
        // The first info text is for public courses without results and the second for public
        // courses with results. The disclaimer is shown only for private courses.
        gpsInfo.setVisibility(!course.isPrivate() && !course.hasResults() ? View.VISIBLE : View.GONE);
        gpsInfo2.setVisibility(!course.isPrivate() && course.hasResults() ? View.VISIBLE : View.GONE);
        gpsDisclaimer.setVisibility(course.isPrivate() ? View.VISIBLE : View.GONE);

        // broadcast receiver needed to handle user-initiated stop tracking notification
        broadcastReceiver = new LocationServiceBroadcastReceiver();
        // Only intents whose action equals LocationService's fully qualified class name reach the
        // receiver.
        IntentFilter intentFilter = new IntentFilter(LocationService.class.getName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ takes an explicit export flag for the receiver
            registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, intentFilter);
        }
        Log.d("TRACK", String.format("%dms since load", System.currentTimeMillis() - loadTime));
        // Only courses tied to a server race are refreshed. A missing "LoadTime" extra reads as 0,
        // which makes the gap huge, so the refresh always runs in that case.
        if (course.getWsRaceId() != 0 && (System.currentTimeMillis() - loadTime) > 2000) {
            // Refresh info but only if it's been a while since the activity was created
            refreshCourse();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears the app's resume stack when the app was resumed.
        if (theApp.canResume()) {
            // app was resumed
            theApp.clearResumeStack();
        }
        // Restores a course that is in progress. Tracking restarts with restarting=true, so no
        // date check runs and no Action extra is sent. If the service is still bound from before
        // onStop, the service start is skipped.
        if (course != null && course.isStarted() && !course.isFinished()) {
            if (!course.isPaused()) {
                if (startTracking(false, true)) {
                    startTimer();
                }
            } else {
                // A paused course shows a frozen clock: the running pause is subtracted as an
                // offset. Start T, pause at T+600000, now T+900000 and pauseTotal 0 gives
                // 900000-300000 = 600000 ms.
                updateRaceClock(System.currentTimeMillis() - course.getPauseTime());
            }
            setButtonStates(true, course.isPaused());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the clock stops here. The service stays started and bound, so tracking goes on in
        // the background.
        stopTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinding does not stop the service. It was started separately, so only stopTracking's
        // stopService ends it.
        if (bound) {
            unbindService(connection);
            bound = false;
            Log.d("TRACK", "Unbound from location service");
        }
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    private void startTimer() {
        // The null check keeps repeated calls from onStart and the buttons from stacking timers.
        if (timer == null) {
            Log.d("TRACK", "Start track timer");
            timer = new Timer();
            TimerTask clockTask = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own thread, so the view update is posted to
                    // the UI thread.
                    runOnUiThread(() -> updateRaceClock(0));
                }
            };
            // No initial delay, then a redraw every 100 ms.
            timer.scheduleAtFixedRate(clockTask, 0, 100);
        }
    }

    private void stopTimer() {
        if (timer != null) {
            // A cancelled Timer cannot schedule again, so the field is cleared and startTimer
            // builds a new one.
            timer.cancel();
            timer = null;
        }
    }

    private void updateRaceClock(long pauseOffset) {
        if (course == null) {
            return;
        }
        // Elapsed time is now minus start time, minus accumulated pauses, minus any extra offset.
        // It is negative while the start time is still ahead.
        long diffTime = System.currentTimeMillis() - course.getTime() - course.getPauseTotal() - pauseOffset;
        String clockTimeText = RaceUtils.timeToString(diffTime, 1, 1);
        raceClock.setText(clockTimeText);
    }

    /*
     * startTracking
     *
     * Start the location tracking service in the background
     * Return true on success false on failure
     */
    private boolean startTracking(boolean setStartTime, boolean restarting) {

        // Captured before setPaused(false) below. It is needed both to add the pause length to the
        // total and to pick the resume action.
        boolean paused = course.isPaused();
        if (setStartTime) {
            // Only a user start (setStartTime true) runs the date check and the
            // battery-optimization prompt.
            int retCode = validateStartDate();
            if (retCode == ERROR_TOO_EARLY) {
                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                // not starting the race yet - display a notice
                showAlert(String.format(getString(R.string.too_early_for_tracking), df.format(course.getActualStartDate())), true);
                return false;
            } else if (retCode == ERROR_TOO_LATE) {
                showAlert(String.format(getString(R.string.too_late_for_tracking)), true);
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // For api 23+ ask user to disable battery usage restrictions that interfere with our location
                // tracking service
                if (!((PowerManager) getSystemService(POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName())) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    } catch (Exception e) {
                        // Bad luck on some devices
                        Log.d("TRACK", e.toString());
                        showRequestRemoveBatteryRestrictionsDialog();
                    }
                }
            }
        }

        // The start time is set only on the first start, so pausing and resuming keep the original
        // time. A positive distance start from the server wins over the current time.
        if (!course.isStarted() && !course.isFinished()) {
            // Preserve the official start time from the server if we have it, otherwise set
            // it to now
            long distStart = course.getDistanceStart();
            if (distStart > 0) {
                course.setTime(distStart);
            } else {
                course.setTime(System.currentTimeMillis());
            }
        }
        course.setStarted(true);
        course.setFinished(false);
        course.setPaused(false);
        // Adds the length of the pause that just ended. pauseTime 1000000, now 1060000 and
        // pauseTotal 30000 give a total of 90000; pauseTime then goes back to 0.
        if (paused && course.getPauseTime() > 0) {
            course.setPauseTotal(course.getPauseTotal() + System.currentTimeMillis() - course.getPauseTime());
            course.setPauseTime(0);
            Log.d("TRACK", String.format("Total pause time %d", course.getPauseTotal()));
        }
        // Saved before the service starts, so a recreated screen can restore the same state in
        // onStart.
        course.save();
        courseName.setText(course.getName());
        try {
            // Already bound means the service is running for this course, so it is neither started
            // nor bound again.
            if (!bound) {
                Intent service = new Intent(this, LocationService.class);
                service.putExtra("RaceId", course.getWsRaceId());
                service.putExtra("CourseId", course.getId());
                service.putExtra("AccountId", course.getRacerId());
                service.putExtra("Private", course.isPrivate());
                if (course.getPeriod() > 0) {
                    // The service takes the period in milliseconds; the course stores seconds.
                    service.putExtra("UpdatePeriod", course.getPeriod() * 1000);
                }
                service.putExtra("Date", RaceUtils.milliSecondsAtMidnight(course.getStartDate()));
                service.putExtra("StartTime", course.getTime());
                service.putExtra("PauseTotal", course.getPauseTotal());
                if (!restarting) {
                    // 3 = resume, 1 = start
                    service.putExtra("Action", paused ? 3 : 1);
                }
                // startService keeps the service alive on its own. bindService with flags 0 does
                // not create it, and bound is set only when onServiceConnected fires.
                startService(service);
                Intent bindService = new Intent(this, LocationService.class);
                bindService(bindService, connection, 0);
            }
            // If starting or binding throws IllegalStateException, it is logged and tracking stays
            // false.
            tracking = true;
        } catch (IllegalStateException e) {
            // Ignore
            Log.d("TRACK", e.toString());
        }
        return true;
    }

    private void showRequestRemoveBatteryRestrictionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.battery_usage);
        // The clickable span covers characters 6 to 21 of the message. It opens the
        // battery-optimization settings list.
        SpannableString spannableString = new SpannableString(getString(R.string.battery_restrictions_off));
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        Intent batteryOptimizationIntent = new Intent();
                        batteryOptimizationIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        startActivity(batteryOptimizationIntent);
                    } catch (Exception e) {
                        // Bad luck on some devices
                        Log.d("TRACK", e.toString());
                    }
                }
            }
        }, 6, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setMessage(spannableString);
        builder.setPositiveButton(getString(R.string.OK), (dialog, which) -> dialog.dismiss());
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
        // The message view exists only after show(). Without LinkMovementMethod the span would not
        // respond to taps.
        TextView textView = alert.findViewById(android.R.id.message);
        if (textView != null) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /*
     * StopTracking
     *
     * Stop the location tracking service
     */
    private void stopTracking(boolean paused) {
        // One timestamp serves as the pause time, the finish time, the time handed to the service
        // and the final point's time.
        long pauseTime = System.currentTimeMillis();
        if (course != null) {
            // A pause records the time it began. A finish marks the course finished and, if a
            // pause was running, adds its length to the total. A pause from 5000000 to a finish at
            // 5300000 adds 300000.
            if (paused) {
                course.setPauseTime(pauseTime);
            } else {
                course.setFinishTime(pauseTime);
                course.setFinished(true);
                if (course.isPaused()) {
                    course.setPauseTotal(course.getPauseTotal() + pauseTime - course.getPauseTime());
                }
            }
            course.setPaused(paused);
            course.save();
        }
        Log.d("TRACK", String.format("Bound = %b", bound));
        // When bound, the final time and action go to the service before unbinding, and the last
        // fix is kept. When not bound, the final point is posted from here using lastLocation.
        if (bound) {
            lastLocation = locationService.getLastLocation();
            locationService.setFinishTime(pauseTime);
            // 2 = pause, 4 = finish
            locationService.setAction(paused ? 2 : 4);
            Log.d("TRACK", String.format("Set action = %d", locationService.getAction()));
            unbindService(connection);
            bound = false;
        } else {
            sendLastUpdate(pauseTime);
        }
        // The service is stopped in both cases, for a pause as well as a finish.
        Intent service = new Intent(this, LocationService.class);
        stopService(service);
        tracking = false;
    }

    /*
     * showLocationOnMap
     *
     * Display the course and check points on a map
     */
    private void showLocationOnMap() {
        // The map gets the tracking flag and the start point as parameters. The point lists travel
        // through the app's retained objects under fixed keys.
        HashMap<String, Object> params = new HashMap<>();
        params.put("tracking", tracking);
        if (startPoint != null) {
            params.put("startlat", startPoint.getLatitude());
            params.put("startlng", startPoint.getLongitude());
        }
        theApp.retainObject("CoursePoints", coursePoints);
        theApp.retainObject("CheckPoints", course.getCheckPoints());
        startNonResumableActivity(MapActivity.class, params, true);
    }

    /*
     * confirmStopTracking
     *
     * Display a confirmation dialog for stop tracking
     */
    private void confirmStopTracking() {
        // Confirm id 1 is matched in confirmedClicked.
        showConfirmDialog(getString(R.string.stop_tracking), 1, getString(R.string.stop), getString(R.string.cancel));
    }

    @Override
    protected void confirmedClicked(long confirm_id) {
        // A confirmed stop finishes the course for good (stopTracking(false)) and leaves with a
        // cancelled result. The receiver path, by contrast, returns OK.
        if (confirm_id == 1) {
            stopTimer();
            stopTracking(false);
            setResult(Activity.RESULT_CANCELED, null);
            stopActivity();
        }
    }

    private void setButtonStates(boolean started, boolean paused) {
        // Once started, only stop and pause/resume are enabled, and the pause button text follows
        // the paused state. Before a start, only start is enabled.
        if (started) {
            startButton.setEnabled(false);
            stopButton.setEnabled(true);
            pauseButton.setEnabled(true);
            if (paused) {
                pauseButton.setText(R.string.resume_tracking);
            } else {
                pauseButton.setText(R.string.pause_tracking);
            }
        } else {
            startButton.setEnabled(true);
            stopButton.setEnabled(false);
            pauseButton.setEnabled(false);
            pauseButton.setText(R.string.pause_tracking);
        }
    }

    private void shareTrackingPage() {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        // Fills the follow-URL template with the race id from the launching intent.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, String.format(FenraroApplication.followUrl(), wsRaceId));
        sharingIntent.setType("text/plain");
        startActivity(Intent.createChooser(sharingIntent, null));
    }

    private int validateStartDate() {
        if (!validateStartDate) {
            return ERROR_NO_ERROR;
        }
        // server timed races can't be started too early
        if (!course.isPrivate() && course.hasResults()) {
            if (System.currentTimeMillis() < course.getActualStartDate()) {
                return ERROR_TOO_EARLY;
            }
            if (course.getEndDate() > 0 && System.currentTimeMillis() > course.getEndDate()) {
                return ERROR_TOO_LATE;
            }
        }
        return ERROR_NO_ERROR;
    }

    private void sendLastUpdate(long pauseTime) {
        Log.d("TRACK", String.format("Send last location %s", lastLocation != null ? lastLocation.toString() : "(null)"));
        if (lastLocation != null && course != null) {
            // Sent only for public courses, and only at or after midnight of the start date.
            if (!course.isPrivate() && System.currentTimeMillis() >= RaceUtils.milliSecondsAtMidnight(course.getStartDate())) {
                WebMethod webMethod = new WebMethod(null, true);
                webMethod.setUseParallelExecutor(true);
                theApp.retainObject(webMethod);
                ArrayList<RacerLocation> locations = new ArrayList<>();
                // save the final point
                RacerLocation finalUpdate = new RacerLocation(course.getId(), lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getElevation(), pauseTime);
                finalUpdate.setRadius(lastLocation.getRadius());
                finalUpdate.setNumber(lastLocation.getNumber());
                finalUpdate.setType(4);
                finalUpdate.setRaceTime(pauseTime - course.getTime() - course.getPauseTotal());
                // Saved locally before posting, so the point is kept even if the upload fails.
                finalUpdate.save();
                locations.add(finalUpdate);
                Log.d("TRACK", String.format("Final update, race time %d", finalUpdate.getRaceTime()));
                // The WebMethod was retained above so it outlives this call. The callback releases
                // it whatever the result code.
                webMethod.updateLocation((webMethod1, resultCode, error) -> {
                    Log.d("TRACK", String.format("Final update status %d", resultCode));
                    theApp.releaseObject(webMethod1);
                }, course.getWsRaceId(), theApp.getAccountId(), course.getWsRacerId(), locations, null);
            }
        }
    }

    private void refreshCourse() {
        Log.d("TRACK", String.format("Refresh course '%s' data", course.getName()));
        // Context set to the course sends the response to the course-info branch of the JSON
        // callback.
        AsyncWebRequest asyncWebRequest = new AsyncWebRequest(FenraroApplication.webServiceUrl, this);
        String queryArgs = asyncWebRequest.addAccountDeviceToQueryArgs("registered=1");
        asyncWebRequest.setPostData(null);
        asyncWebRequest.setParseResponse(true);
        asyncWebRequest.setContext(course);
        theApp.retainObject(asyncWebRequest);
        asyncWebRequest.execute("tracked", queryArgs);
    }

    private void downloadCoursePoints() {
        Log.d("TRACK", String.format("Download course '%s' points", course.getName()));
        AsyncWebRequest request = new AsyncWebRequest(FenraroApplication.webServiceUrl, this);
        request.setSecureSession();
        request.setPostData(null);
        request.setParseResponse(true);
        // A null context sends the response to the course-points branch of the JSON callback.
        request.setContext(null);
        // Retained until asyncWebRequestCompleted or asyncWebRequestFailed releases it.
        theApp.retainObject(request);
        String queryArgs = String.format("raceid=%d&userid=%d", course.getWsRaceId(), theApp.getAccountId());
        request.execute("course", request.addAccountDeviceToQueryArgs(queryArgs));
    }

    @Override
    public Object asyncWebRequestParseJsonResponse(AsyncWebRequest asyncWebRequest, String resultData) {
        // The response can arrive after the screen is gone. Views are changed only through
        // runOnUiThread.
        if (isDestroyed()) {
            return null;
        }
        if (asyncWebRequest.getContext() instanceof Course) {
            if (course == null) {
                return null;
            }
            JsonParser jsonParser = new JsonParser();
            ArrayList<RaceHeader> races = new ArrayList<>();
            jsonParser.raceListFromJsonString(resultData, races, false);
            // Only the race whose id matches this course updates it. Fields are copied from the
            // header and saved, and the loop stops at the first match.
            for (RaceHeader raceHeader : races) {
                if (raceHeader.getWsRaceId() != course.getWsRaceId()) {
                    continue;
                }
                Log.d("TRACK", "Update course data");
                boolean wasPlottable = course.hasPoints();
                course.setHasPoints(raceHeader.hasCourse());
                course.setResults(raceHeader.hasCreateResults());
                course.setPeriod(raceHeader.getLocationReportFreq());
                course.setMultiLap(raceHeader.isMultiLap());
                course.setStartDate(raceHeader.getRaceDate());
                course.setDistanceStart(raceHeader.getDistanceStart());
                course.setShortestLap(raceHeader.getMinLapTime());
                course.setTimeLimited(raceHeader.isTimeLimited());
                course.setTimeLimit(raceHeader.getTimeLimit());
                course.save();
                // A course that gains a plottable course since the last save gets its points
                // downloaded now.
                if (!wasPlottable && course.hasPoints()){
                    downloadCoursePoints();
                }
                runOnUiThread(() -> {
                    locationButton.setVisibility(course.hasPoints() && !coursePoints.isEmpty() ? View.VISIBLE : View.GONE);
                    shareButton.setVisibility(locationButton.getVisibility());
                });
                break;
            }
            return races;
        } else {
            ArrayList<LatLng> racePoints = new ArrayList<>();
            // Check points are cleared before parsing, so a failed parse leaves only those read
            // before the error.
            course.clearCheckPoints();
            try {
                JSONObject jsonObject = new JSONObject(resultData);
                if (jsonObject.has("LapCount")) {
                    course.setLapCount(jsonObject.getInt("LapCount"));
                    // A lap count of 0 or less is forced to 1.
                    if (course.getLapCount() <= 0) {
                        // make sure laps are at least 1, in case server puts in an invalid lap count
                        course.setLapCount(1);
                    }
                }
                if (jsonObject.has("CoursePoints")) {
                    // list of lat/lng coordinates defining the course
                    JSONArray points = jsonObject.getJSONArray("CoursePoints");
                    for (int i = 0; i < points.length(); i++) {
                        JSONObject point = points.getJSONObject(i);
                        LatLng latLng = new LatLng(
                                point.getDouble("Latitude"),
                                point.getDouble("Longitude"));
                        racePoints.add(latLng);
                    }
                }
                // Read last because the loop below reuses jsonObject for each check point entry,
                // so the top-level object is no longer reachable.
                if (jsonObject.has("CheckPoints")) {
                    // list of check points
                    JSONArray points = jsonObject.getJSONArray("CheckPoints");
                    for (int i = 0; i < points.length(); i++) {
                        jsonObject = points.getJSONObject(i);
                        LatLng latLng = new LatLng(
                                jsonObject.getDouble("Latitude"),
                                jsonObject.getDouble("Longitude"));
                        // An entry needs both Number and Radius and a positive radius. Otherwise
                        // it is skipped.
                        if (jsonObject.has("Number") && jsonObject.has("Radius")) {
                            int number = jsonObject.getInt("Number");
                            double radius = jsonObject.getDouble("Radius");
                            String name = "";
                            if (jsonObject.has("Name")) {
                                name = jsonObject.getString("Name");
                            }
                            if (radius > 0) {
                                CheckPoint checkPoint = new CheckPoint(course.getId(), latLng, number, name, radius);
                                // Use number 0 as the start point - anything > 0 is a course check point
                                if (number > 0) {
                                    course.addCheckPoint(checkPoint);
                                } else {
                                    startPoint = checkPoint;
                                }
                            }
                        }
                    }
                    Log.d("TRACK", String.format("Course has %d check points", course.getCheckPoints().size()));
                }
            } catch (JSONException e) {
                Log.d("TRACK", String.format("Parse course failed:%s", e));
            }
            // Sorting and saving run even after a parse error, keeping whatever was read.
            course.sortCheckPoints();
            course.save();
            // Replaces the list only after parsing. The UI post then shows or hides both buttons
            // depending on whether any points arrived.
            this.coursePoints = racePoints;
            runOnUiThread(() -> {
                locationButton.setVisibility(coursePoints.isEmpty() ? View.GONE : View.VISIBLE);
                shareButton.setVisibility(locationButton.getVisibility());
            });
            Log.d("TRACK", String.format("Course has %d map points", racePoints.size()));
            return racePoints;
        }
    }

    @Override
    public void asyncWebRequestCompleted(AsyncWebRequest asyncWebRequest, String progress, Object results) {
        // Drops the reference taken when the request was retained. This runs for both request
        // types.
        theApp.releaseObject(asyncWebRequest);
    }

    @Override
    public void asyncWebRequestFailed(AsyncWebRequest asyncWebRequest, String error, int responseCode) {
        Log.d("TRACK", String.format("Get course points failed:%s", error));
        theApp.releaseObject(asyncWebRequest);
    }

    @Override
    public String asyncWebRequestGetPostData(AsyncWebRequest asyncWebRequest) {
        // Both requests call setPostData(null), and no body is supplied here either.
        return null;
    }

    public class LocationServiceBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Event type 1 is the service ending tracking itself, as from its notification. It
            // counts only while this screen is tracking.
            int eventType = intent.getIntExtra("eventtype", 0);
            // 1 = tracking stopped
            if (eventType == 1) {
                Log.d("MAP", "Stop tracking request from LocationService");
                if (tracking) {
                    // Save the last point from LocationService
                    Parcelable lastLoc = intent.getParcelableExtra("Location");
                    if (lastLoc != null){
                        // Kept for sendLastUpdate. If the service is still bound, stopTracking
                        // replaces it with the service's own last location.
                        lastLocation = ((RacerLocation)lastLoc);
                    }
                    Log.d("MAP", String.format("Final location %s", lastLoc != null ? lastLoc.toString(): "(null)"));
                    stopTimer();
                    stopTracking(false);
                    // Returns OK with the course id. A stop confirmed by the user returns a
                    // cancelled result instead.
                    Intent result = new Intent();
                    result.putExtra("CourseId", courseId);
                    TrackRacer.this.setResult(Activity.RESULT_OK, result);
                    stopActivity();
                }
            }
        }
    }

    /*
     * Defines callbacks for service binding, passed to bindService()
     */
    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            // The service gets this screen's Course object. bound becomes true only here, not when
            // bindService is called.
            locationService = binder.getService();
            bound = true;
            locationService.setCourse(course);
            Log.d("MAP", "Connected to location service");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared, so the next stop sends the final point from this screen.
            bound = false;
        }
    };
}

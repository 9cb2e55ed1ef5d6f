/*
 * Runs a self-timed race for the one racer of the current race. It lists the course's timing
 * points, lets the racer scan a QR code at each one, and then shows splits, lap times and post or
 * view-results actions. A row tap checks location permission and opens QRCodeScanner, whose result
 * is passed to the shared RaceTimer through tagDetected. The timer reports back through
 * EventHandler messages (racer update, end, restart, worker exit), which drive the clock, the
 * toolbar buttons and list rebuilds. LiveUpdateReceiver sets finalUpdateStatus from upload
 * broadcasts, and that status decides which action rows appear. onStart depends on the views and
 * adapter built in onCreate.
 */
package com.fenraro.webscorerforandroid;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SelfTimeTimingPoints extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback, QRCodeScanner.QRCodeScannerCallback {

    /**
     * Restart contexts set on the RESTART_RACE event; raceRestarted compares the returned value
     * with RESTART_NAVBUTTON to decide whether a practice race is deleted.
     */
    private static final int RESTART_RACECONTROL = 1;   // From race control
    private static final int RESTART_NAVBUTTON = 0;     // From navigation button
    /**
     * Request codes for the base class confirm dialogs, returned through confirmedClicked.
     */
    private static final int REQUEST_RESTART = 1;
    private static final int REQUEST_TIMELIMIT_EXCEEDED = 2;
    private static final int REQUEST_POST_COMPLETED = 3;
    /**
     * Button indices in the race control dialog; RESTART_RACE_CTRLID has the same value as
     * REQUEST_RESTART.
     */
    private static final int RESTART_RACE_CTRLID = 1;
    private static final int FINISH_RACE_CTRLID = 2;
    private static final int QRCODE_REQUEST = 1;
    /**
     * Base of the location permission request code; the row position plus one is added to it so
     * onRequestPermissionsResult can recover the row to scan.
     */
    private static final int REQUEST_ACCESS_FINE_LOCATION = 10;
    /**
     * Final upload state: UNKNOWN while waiting for a live-update or post broadcast, then SUCCESS
     * or FAILED.
     */
    private static final int FINAL_STATUS_SUCCESS = 0;
    private static final int FINAL_STATUS_FAILED = 1;
    private static final int FINAL_STATUS_UNKNOWN = -1;

    private TextView raceName;
    private TextView raceLocation;
    private TextView raceSport;
    private TextView racerName;
    private TextView racerDistance;
    private TextView racerGender;
    private TextView racerCategory;
    private TextView raceClock;
    private TextView raceDate;
    private ListView listView;
    private ListViewAdapter listViewAdapter;
    private Race race;
    private Racer racer;
    private RaceTimer raceTimer;
    private EventHandler eventHandler;
    private Timer timer;

    private ControlDialog dlgFrame;
    private ControlDialog controlDialog;
    private View headerView;
    /**
     * Toolbar button ids returned by addToolbarButton; 0 means the button is not currently shown.
     */
    private int raceControl;
    private boolean showEditButton;
    private int editButton;
    /**
     * True while QRCodeScanner is open, so row taps are ignored until onStart clears it.
     */
    private boolean scanning;
    /**
     * Rows in display order. For completed rows the index also serves as the lap number, because
     * reorderTimingPoints moves completed points into lap order.
     */
    private ArrayList<TimingPoint> timingPoints;
    /**
     * Timing point number from the latest scan result; updateTap writes it onto the lap for
     * any-order races.
     */
    private int currentTimingPoint;
    /**
     * Only used by any-order races with excluded laps, to tell whether the next scan begins a lap
     * or ends one.
     */
    private TimingStage currentStage;
    /**
     * Scan validity per lap, indexed by lap number as scans arrive; updateTap copies each entry
     * onto the matching tap.
     */
    private ArrayList<Boolean> validationStates;
    private LiveUpdateReceiver liveUpdateReceiver;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Last known coordinates. They stay 0/0 until a location callback or a getLastLocation success
     * fills them, and updateTap stamps them on each tap.
     */
    private double currentLatitude;
    private double currentLongitude;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    private AlertDialog postAlert;
    private int finalUpdateStatus;
    /**
     * Restored from saved state so onStart can show the time-limit dialog again.
     */
    private boolean isShowingTimeLimit;
    /**
     * Nonzero when the activity is opened with the Archive extra. Archived views never get the
     * race control button and count the race as ended from the start.
     */
    private int archived;
    private AlertDialog timeLimitDialog;

    /**
     * One list row: the display name, the QR code expected there, its position on the distance
     * (tp), and a lap value that starts at -1.
     */
    private static class TimingPoint {
        public String name;
        public String code;
        public int tp;
        public int lap;

        public TimingPoint(String name, String code, int tp) {
            this.name = name;
            this.code = code;
            this.tp = tp;
            this.lap = -1;
        }
    }

    /**
     * StartLap means the next scan may begin a lap; FinishLap means it must end the lap in
     * progress.
     */
    private enum TimingStage {
        StartLap,
        FinishLap
    }

    /**
     * True once the end of the race has been handled here or the view is archived; only then does
     * the adapter add the total time and action rows.
     */
    private boolean raceEnded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.self_time_timing_points);

        if (savedInstanceState != null) {
            isShowingTimeLimit = savedInstanceState.getBoolean("IsShowingTimiLimit", false);
        } else {
            isShowingTimeLimit = false;
        }

        // High-accuracy updates every 10 s, and no faster than every 1 s. They only start once
        // getLastLocation runs for a row tap or a scan.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        locationRequest = LocationRequest.create()
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setInterval(10000)
                .setFastestInterval(1000);

        race = theApp.getCurrentRace(true);

        // With no current race there is nothing to show, so the activity stops before any view is
        // bound.
        if (race == null) {
            stopActivity();
            return;
        }

        archived = getIntent().getIntExtra("Archive", 0);
        raceEnded = (archived != 0);

        racer = getRacer();
        currentStage = TimingStage.StartLap;

        // A completed race counts as posted only if it has a URL. A practice race in progress
        // never needs posting, so only a real race in progress waits for an outcome.
        if (race.isCompleted()) {
            finalUpdateStatus = TextUtils.isEmpty(race.getUrl()) ? FINAL_STATUS_FAILED : FINAL_STATUS_SUCCESS;
        } else {
            finalUpdateStatus = race.isPractice() ? FINAL_STATUS_SUCCESS : FINAL_STATUS_UNKNOWN;
        }

        // A fixed-lap race whose distance lists no excluded laps has the flag turned off, so later
        // excludedLaps checks such as updateLapColumns see false.
        if (race.excludedLaps() && !race.timeLimited() && racer != null && racer.getDistance() != null) {
            if (racer.getDistance().getExcludedLaps().size() == 0) {
                race.setExcludedLaps(false);
            }
        }

        initTimingPoints();
        validationStates = new ArrayList<Boolean>();

        if (archived == 0) {
            navBar.setTitle(getString(R.string.self_time));
            navBar.setLeftButtonText(getString(R.string.qrcode));
        } else {
            navBar.setTitle(getString(R.string.my_results));
            navBar.setLeftButtonText(getString(R.string.raceinfo));
        }

        // The return value tells the navigation bar whether to go ahead. A completed practice race
        // is deleted and left. A started racer must confirm first, through confirmedClicked. A
        // started race with no racer start takes the restart path at once. A practice race that
        // has not started is deleted.
        setLeftButtonOnClickListener(view -> {
            boolean restart = true;

            if (race.completed()) {
                if (race.isPractice()) {
                    Log.d("STTP", "Delete 'completed' practice race");
                    theApp.deleteCurrentRace(true);
                }
            } else if (racer != null && racer.started()) {
                restart = confirmRestart();
            } else if(race.isStarted()) {
                restart = false;
                // Same value as REQUEST_RESTART: the restart event is queued and the activity
                // stops a second later.
                confirmedClicked(RESTART_RACE_CTRLID);
            } else if (race.isPractice()){
                Log.d("STTP", "Delete 'not started' practice race");
                theApp.deleteCurrentRace(false);
            }

            if (restart) {
                // The updater was paused in onStart and resumes only when the screen is actually
                // left.
                theApp.getRaceUpdater().setPaused(false);
            }

            return restart;
        });

        navBar.hideRightButton(true, navBar.getLeftButtonText());
        raceName = findViewById(R.id.race_name);
        raceName.setText(race.getName());
        raceDate = findViewById(R.id.race_date);

        @SuppressLint("SimpleDateFormat")
        final DateFormat df = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
        // Shows the window in which the race can be started, from open time to close time.
        raceDate.setText(String.format("%s - %s", df.format(new Date(race.getOpenTime())), df.format(new Date(race.getCloseTime()))));
        raceLocation = findViewById(R.id.race_location);
        raceLocation.setText(race.getLocation());
        raceSport = findViewById(R.id.race_sport);
        raceSport.setText(race.getSport());
        racerName = findViewById(R.id.racer_name);
        racerDistance = findViewById(R.id.racer_distance);
        racerGender = findViewById(R.id.racer_gender);
        racerCategory = findViewById(R.id.racer_category);
        raceClock = findViewById(R.id.race_clock);

        // Set up list view
        listView = findViewById(R.id.list);
        listViewAdapter = new TimingPointAdapter();
        headerView = getHeaderView(null);
        // The header is added as not selectable. Click ids are therefore positions in the wrapped
        // adapter, and the header reports a negative id.
        HeaderViewListAdapter adapter = new HeaderViewListAdapter(new ArrayList<>(), new ArrayList<>(), listViewAdapter);
        listView.addHeaderView(headerView, null, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            // Ignores taps while a scan is open and taps on the header.
            if (scanning || id < 0 || view1 == null) {
                return;
            }

            ImageView image = view1.findViewById(R.id.rowimage);

            // Only rows with a visible image act on a tap; on scan rows getView shows the image
            // only when canSelectRow allows the row.
            if (image == null || image.getVisibility() != View.VISIBLE) {
                return;
            }

            if (race.completed()) {
                // After completion, the first timingPoints.size() + 1 rows are timing points plus
                // the total time row; only the rows after them are actions.
                if (id < timingPoints.size() + 1) {
                    return;
                }

                startViewResultsActivity(id);
            } else {
                // Only the first scan is checked against the race window, and validateRace passes
                // every row except 0.
                if (!racer.started() && !validateRace((int) id)) {
                    return;
                }

                // Adding one keeps the encoded row above zero, so onRequestPermissionsResult can
                // tell a row request apart. The scanner opens here only when permission is already
                // held.
                if (getLastLocation(false, (int) id + 1)) {
                    startQRCodeScanner((int) id);
                }
            }
        });

        dlgFrame = findViewById(R.id.controldlg);
        liveUpdateReceiver = new LiveUpdateReceiver();
        // One receiver handles both live-update results from RaceTimer.LiveUpdater and post
        // results from PostRace, using their class names as actions.
        IntentFilter filter = new IntentFilter(RaceTimer.LiveUpdater.class.getName());
        filter.addAction(PostRace.class.getName());

        ContextCompat.registerReceiver(this, liveUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Coming back from the scanner ends here, so the scan lock is released.
        scanning = false;

        race = theApp.getCurrentRace();
        // Race and racer are fetched again on each start instead of reusing the ones from
        // onCreate; without either, the rest of the setup is skipped.
        racer = getRacer();  // Reload racer

        if (race == null || racer == null) {
            return;
        }

        // Paused while this screen is visible; the left navigation button resumes it.
        theApp.getRaceUpdater().setPaused(true);

        // Points the shared RaceTimer at this race and attaches this activity's handler, so racer
        // updates arrive here.
        getRaceTimer();

        if (eventHandler == null) {
            eventHandler = new EventHandler(this);
        }

        raceTimer.setMsgHandler(eventHandler);
        // Location, sport, racer name, gender and category are always hidden. Only the distance
        // line can show, for multi-distance races or distances with a duration.
        raceLocation.setVisibility(View.GONE);
        raceSport.setVisibility(View.GONE);
        racerName.setVisibility(View.GONE);

        if (racer.getDistance() == null) {
            racerDistance.setVisibility(View.GONE);
        } else {
            racerDistance.setVisibility(race.multiDistance() || racer.getDistance().getDuration() > 0 ? View.VISIBLE : View.GONE);
        }

        racerGender.setVisibility(View.GONE);
        racerCategory.setVisibility(View.GONE);
        TextView lbL = findViewById(R.id.location_label);
        lbL.setVisibility(raceLocation.getVisibility());
        TextView lbS = findViewById(R.id.sport_label);
        lbS.setVisibility(raceSport.getVisibility());
        TextView lbN = findViewById(R.id.racer_label);
        lbN.setVisibility(racerName.getVisibility());
        TextView lbD = findViewById(R.id.distance_label);
        lbD.setVisibility(racerDistance.getVisibility());

        // The label reads time limit when the distance has a duration, because the value then
        // holds the formatted duration.
        if (racerDistance.getVisibility() != View.GONE) {
            if (racer.getDistance().getDuration() > 0) {
                lbD.setText(R.string.time_limit);
            } else {
                lbD.setText(R.string.distance);
            }
        }

        TextView lbG = findViewById(R.id.gender_label);
        lbG.setVisibility(racerGender.getVisibility());
        TextView lbC = findViewById(R.id.category_label);
        lbC.setVisibility(racerCategory.getVisibility());

        racerName.setText(racer.getName());

        if (racer.getDistance() != null && (race.multiDistance() || racer.getDistance().getDuration() > 0)) {
            if (racer.getDistance().getDuration() > 0) {
                this.racerDistance.setText(RaceUtils.formatTime(racer.getDistance().getDuration(), -1));
            } else {
                this.racerDistance.setText(racer.getDistance().getName());
            }
        } else {
            racerDistance.setText("");
        }

        raceSport.setText(race.getSport());

        if (race.racerGender()) {
            Racer.Gender gender = racer.getGender();

            if (gender != Racer.Gender.None) {
                racerGender.setText(racer.getGender().toString());
            } else {
                racerGender.setText("");
            }
        } else {
            racerGender.setText("");
        }

        if (race.multiCategory() && racer.getCategory() != null) {
            racerCategory.setText(racer.getCategory().getName());
        } else {
            racerCategory.setText("");
        }

        setDisableBackButton(race.isRaceActive());

        // For an active race the shared timer is started if it is not running. The clock only runs
        // once the racer has scanned the start.
        if (race.isRaceActive()) {
            if (!raceTimer.isRunning()) {
                raceTimer.startRace(race.getStartTime());
            }

            if (racer.started()) {
                startTimer();
            }
        }

        if (!racer.started()) {
            stopTimer();
        } else {
            addEditButton();
        }

        updateHeaderView();
        updateCurrentStage();
        listViewAdapter.dataSetChanged();

        if (archived == 0 && !race.isCompleted()) {
            statusBar.setText(R.string.select_timing_point);
        } else {
            statusBar.setText("");
        }

        if (theApp.canResume()) {
            theApp.clearResumeStack();
        }

        // The scanner's validator reference is no longer needed once back here.
        theApp.removeWeakReference("ScanTimeValidator");

        // At most one of these runs per start: re-showing a time-limit dialog lost when the
        // activity was recreated, handling a completion that happened while away, or reposting
        // results edited after completion. The postAlert == null check keeps a repost from
        // starting twice.
        if (isShowingTimeLimit) {
            Log.d("onStart", "Show time limit exceeded popup");
            isShowingTimeLimit = false;
            confirmTimeLimit(racer.getDistance().getDuration());
        } else if (race.isCompleted() && !raceEnded) {
            raceFinished();
        } else if (!race.isPractice() && resultsModified() && postAlert == null) {
            Log.d("STTP", "Results modified, repost");
            finalUpdateStatus = FINAL_STATUS_UNKNOWN;
            // PostRace broadcasts its outcome, and LiveUpdateReceiver dismisses this posting
            // dialog when it arrives.
            new PostRace(race).asyncPost();
            postAlert = showConfirmDialog(getString(R.string.posting), REQUEST_POST_COMPLETED, getString(R.string.close), null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clock ticks are only needed while visible; onStart restarts them if the racer has
        // started.
        stopTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("STTP", "onDestroy");
        if (raceTimer != null) {
            raceTimer.removeMsgHandler(eventHandler);

            // A finished race whose timer is still running is unloaded from it by a queued event.
            if (race.completed() && raceTimer.isRunning()) {
                raceTimer.addEvent(new RaceEvent(RaceEvent.EVENT_TYPE_UNLOAD_RACE));
            }
        }

        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }

        // Unregisters the receiver registered in onCreate and clears it, so it is unregistered
        // only once.
        if (liveUpdateReceiver != null) {
            unregisterReceiver(liveUpdateReceiver);
            liveUpdateReceiver = null;
        }

        locationCallback = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("onSave", String.format("isShowingTimeLimit %b", timeLimitDialog != null));
        // Records whether the time-limit dialog is open so onStart shows it again after
        // recreation, then removes the dialog.
        outState.putBoolean("IsShowingTimiLimit", timeLimitDialog != null);

        if (timeLimitDialog != null) {
            timeLimitDialog.dismiss();
            timeLimitDialog = null;
        }
    }

    /**
     * Reuses the app-wide RaceTimer and points it at this race, or creates and registers a new one
     * if none exists.
     */
    private void getRaceTimer() {
        raceTimer = theApp.getRaceTimer();

        if (raceTimer == null) {
            raceTimer = new RaceTimer(race, null);
            theApp.setRaceTimer(raceTimer);
        } else {
            raceTimer.setRace(race);
        }
    }

    /**
     * A self-timed race is handled as having one racer: the first entry of getRacers(true), or
     * null when that list is empty.
     */
    private Racer getRacer() {
        if (race == null) {
            return null;
        }

        ArrayList<Racer> racers = race.getRacers(true);

        if (racers.size() > 0) {
            return racers.get(0);
        }

        return null;
    }

    /**
     * True when a completed race's racer has changed since the last post; onStart reposts in that
     * case.
     */
    private boolean resultsModified() {
        return race.isCompleted() && racer.isModified();
    }

    /**
     * Only any-order races with excluded laps use a stage. With no start yet, the next scan starts
     * a lap. Just after the start (current lap 1), a lap is in progress. Otherwise, after a timed
     * lap the next scan starts a lap, and after an untimed lap it finishes one.
     */
    private void updateCurrentStage() {
        if (!race.isAnyOrderExcludedLaps()) {
            return;
        }

        if (racer == null || !racer.started()) {
            currentStage = TimingStage.StartLap;
            return;
        }

        if (racer.getCurrentLap() == 1) {
            currentStage = TimingStage.FinishLap;
        } else {
            Lap lap = racer.getLap(racer.getCurrentLap() - 1);
            currentStage = racer.getDistance().isTimedLap(lap) ? TimingStage.StartLap : TimingStage.FinishLap;
        }
    }

    private void initTimingPoints() {
        // Timing points are listed by lap number. The first is the start and the last is the finish
        if (racer == null || racer.getDistance() == null) {
            timingPoints = new ArrayList<>(1);
            return;
        }

        int laps = racer.getDistance().getLapCount();

        // Limit the number of timing points to the number of laps completed if time-limited
        if (racer.getDistance().isTimeLimited()) {
            // Time-limited distances have no fixed lap count, so the list covers the laps reached.
            // A done racer on current lap 4 and a racer still riding lap 3 both get 3 laps: Start,
            // Lap 1, Lap 2, Lap 3.
            laps = racer.done() ? racer.getCurrentLap() - 1 : racer.getCurrentLap();
        }

        // laps + 1 points, because point 0 is the start.
        timingPoints = new ArrayList<>(laps + 1);

        for (int i = 0; i <= laps; i++) {
            // Lap names are looked up by the race lap that matches this distance lap.
            int lap = racer.getDistance().distanceLapToRaceLap(i);
            LapName lapName = race.getLapNameForLap(lap);

            // Generated names are used for time-limited distances or when no named lap exists,
            // keeping the lap name's code if there is one. With 3 laps this gives Start, Lap 1,
            // Lap 2, Finish.
            if (racer.getDistance().isTimeLimited() || lapName == null || TextUtils.isEmpty(lapName.getName())) {
                String code = lapName != null ? lapName.getCode() : "";

                if (i == 0) {
                    timingPoints.add(new TimingPoint(getString(R.string.Start), code, i));
                } else if (i < laps) {
                    timingPoints.add(new TimingPoint(String.format(getString(R.string.lap_n), i), code, i));
                } else if (racer.getDistance().isTimeLimited()) {
                    timingPoints.add(new TimingPoint(String.format(getString(R.string.lap_n), i), code, i));
                } else {
                    timingPoints.add(new TimingPoint(getString(R.string.Finish), code, i));
                }
            } else {
                timingPoints.add(new TimingPoint(lapName.displayName(), lapName.getCode(), i));
            }
        }

        if (race.isAnyOrder()) {
            reorderTimingPoints();
        }
    }

    private void reorderTimingPoints() {
        // Reposition timing points to match actual order completed
        // For any-order courses with excluded laps, the start timing point is moved to the front
        if (race.isAnyOrderExcludedLaps() && racer.started()) {
            int ix = findTimingPoint(racer.getStartTimingPoint(), 0);

            // An index of -1 (not found) or 0 (already first) needs no move.
            if (ix > 0) {
                TimingPoint point = timingPoints.remove(ix);
                timingPoints.add(0, point);
            }
        }

        // Process other timing points
        for (int i = 1; i < racer.getCurrentLap(); i++) {
            Lap lap = racer.getLap(i);

            if (lap != null) {
                // Searching from i leaves points already placed alone. The lap's point moves up to
                // position i, so rows 0 to currentLap-1 end up in completion order. For example,
                // tps [0,1,2,3] with lap 1 scanned at tp 2 become [0,2,1,3].
                int ix = findTimingPoint(lap.getTimingPoint(), i);

                if (ix > i) {
                    TimingPoint point = timingPoints.remove(ix);
                    timingPoints.add(i, point);
                }
            }
        }
    }

    /**
     * Returns the index of the first point at or after start with the given tp, or -1.
     */
    private int findTimingPoint(int tp, int start) {
        for (int i = start; i < timingPoints.size(); i++) {
            if (timingPoints.get(i).tp == tp) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Only the start row (0) is limited to the race window. Before the open time or after the
     * close time it shows an alert and refuses.
     */
    private boolean validateRace(int tp) {
        if (tp != 0) {
            return true;
        }

        long now = System.currentTimeMillis();

        if (now < race.getOpenTime()) {
            @SuppressLint("SimpleDateFormat")
            final DateFormat df = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
            String msg = String.format(getString(R.string.race_not_open), df.format(new Date(race.getOpenTime())), df.format(new Date(race.getCloseTime())));
            showAlert(msg, true);
            return false;
        }

        if (now > race.getCloseTime()) {
            showAlert(getString(R.string.race_closed), true);
            return false;
        }

        return true;
    }

    /**
     * With fromPermissionCheck false and no fine location permission, it asks for permission with
     * tp encoded in the request code and returns false. Otherwise it starts continuous updates
     * once, using locationCallback as the started flag, and requests the last known location. Both
     * write the coordinates asynchronously, so a scan can start before any fix arrives; tp is
     * otherwise only logged.
     */
    private boolean getLastLocation(boolean fromPermissionCheck, int tp) {
        if (!fromPermissionCheck && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d("GLL", "Request location permission");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, tp + REQUEST_ACCESS_FINE_LOCATION);
            return false;
        }

        if (locationCallback == null) {
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(@NonNull LocationResult locationResult) {
                    super.onLocationResult(locationResult);

                    if (locationResult.getLastLocation() != null) {
                        currentLatitude = locationResult.getLastLocation().getLatitude();
                        currentLongitude = locationResult.getLastLocation().getLongitude();
                    }
                }
            };

            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
        }

        Log.d("GLL", String.format("Get last location, position %d", tp));
        fusedLocationClient.getLastLocation().addOnSuccessListener(this, location -> {
            Log.d("FLC", String.format("onSuccess called location=%s", location != null ? "valid" : "null"));

            if (location != null) {
                currentLatitude = location.getLatitude();
                currentLongitude = location.getLongitude();
                Log.d("FLC", String.format("Current location:%f, %f", currentLatitude, currentLongitude));
            }
        });

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int i, @NonNull String[] strings, @NonNull int[] ints) {
        // Codes below REQUEST_ACCESS_FINE_LOCATION belong to other requests.
        if (i < REQUEST_ACCESS_FINE_LOCATION) {
            return;
        }

        // Recovers row plus one: code 13 gives 3, so the scanner opens for row 2.
        int tp = i - REQUEST_ACCESS_FINE_LOCATION;

        if (ints.length > 0 && ints[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d("GLL", "Location permission granted");
            getLastLocation(true, i - REQUEST_ACCESS_FINE_LOCATION - 1);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.location_permission_denied), Toast.LENGTH_SHORT).show();
        }

        // The scanner opens whether or not permission was granted; a denial only shows a toast and
        // leaves the stored coordinates as they are.
        if (tp > 0) {
            startQRCodeScanner(i - REQUEST_ACCESS_FINE_LOCATION - 1);
        }
    }

    /**
     * Out-of-range rows are ignored. The scanner receives the point's code, name, tp and the
     * show-code setting. This activity is registered as ScanTimeValidator so the scanner can call
     * validateScanTime, and the result comes back to onActivityResult as QRCODE_REQUEST.
     */
    private void startQRCodeScanner(int tp) {
        if (tp >= timingPoints.size()) {
            return;
        }

        scanning = true;
        HashMap<String, Object> params = new HashMap<>();
        TimingPoint point = timingPoints.get(tp);
        params.put("Code", point.code);
        params.put("Name", point.name);
        params.put("TimingPoint", point.tp);
        params.put("ShowCode", race.isQRShowCode());
        Log.d("SQRCS", String.format("Start QR code scanner for TP %d:%s, code:%s", point.tp, point.name, point.code));
        theApp.putWeakReference("ScanTimeValidator", this);
        startActivityForResult(QRCodeScanner.class, QRCODE_REQUEST, tp, params, true);
    }

    /**
     * With no racer every scan time is accepted; otherwise the racer accepts or rejects it.
     */
    @Override
    public boolean validateScanTime(QRCodeScanner scanner, long time, boolean valid) {
        return racer != null ? racer.validateLapTime(time, valid) : true;
    }

    /**
     * Uses the same rows as getItem. Row size + 1 opens the web results when a URL exists, the
     * upload succeeded or the view is archived, and nothing changed since; otherwise it clears the
     * URL and opens PostResults. Row size + 2 edits laps on editable races, and other rows post
     * with a photo.
     */
    private void startViewResultsActivity(long row) {
        if (row == timingPoints.size() + 1) {
            if (!TextUtils.isEmpty(race.getUrl()) && (archived != 0 || finalUpdateStatus == FINAL_STATUS_SUCCESS) && !resultsModified()) {
                UrlNavigator navigator = new UrlNavigator(this);
                navigator.navigate(race.getUrl(), theApp.getAccountName(), theApp.getAccountPassword(), null, null);
            } else {
                HashMap<String, Object> extras = new HashMap<>();
                extras.put("Archive", 1);
                extras.put("ShowCollectSplits", false);
                extras.put("BackButton", "Self\nTime");
                race.setUrl(null);
                startNonResumableActivity(PostResults.class, extras);
            }
        } else if (row == timingPoints.size() + 2) {
            if (race.isQREditable()) {
                navigateToLapRanks();
            } else {
                navigateToPostToWeb();
            }
        } else {
            navigateToPostToWeb();
        }
    }

    private void navigateToPostToWeb() {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("PostAs", RaceHeader.ObjectType.Race.toInteger());
        extras.put("SelfTimed", true);
        startNonResumableActivity(PostToWeb.class, extras);
    }

    /**
     * Edits are refused after the close time; Lap passes the last completed lap, currentLap - 1.
     */
    private void navigateToLapRanks() {
        if (System.currentTimeMillis() > race.getCloseTime()) {
            showAlert(getString(R.string.edit_closed), true);
        } else {
            HashMap<String, Object> extras = new HashMap<>();
            extras.put("SelfTimed", true);
            extras.put("RID", racer.getId());
            extras.put("Lap", racer.getCurrentLap() - 1);
            startNonResumableActivity(LapRanks.class, extras, true);
        }
    }

    /**
     * Returns false so the navigation waits; the restart happens in confirmedClicked once the
     * dialog is confirmed.
     */
    private boolean confirmRestart() {
        showConfirmDialog(getString(R.string.quit_race), REQUEST_RESTART);
        return false;
    }

    /**
     * Outside taps do not close this dialog. Any dismissal, including the button, ends the race
     * normally through finishRace.
     */
    public void confirmTimeLimit(long limit) {
        timeLimitDialog = showConfirmDialog(String.format(getString(R.string.time_limit_exceeded), RaceUtils.formatTimeMedium(limit)), REQUEST_TIMELIMIT_EXCEEDED, false);
        timeLimitDialog.setCanceledOnTouchOutside(false);
        timeLimitDialog.setOnDismissListener(dialogInterface -> {
            Log.d("STTP", "Confirm time-limit dismissed");
            timeLimitDialog = null;
            finishRace();
        });
    }

    /**
     * Keeps the laps of a time-limited race before a restart. The race returned by clone is saved
     * as completed with the current time as its finish time, and each of its racers is saved as
     * finished with its current time. Nothing is saved if clone returns null.
     */
    public void saveLapResults() {
        Race workingRace = race.clone(true, null, false);
        if (workingRace == null) return;

        workingRace.setFinishTime(System.currentTimeMillis());
        workingRace.setCompleted(true);
        workingRace.save(false);

        ArrayList<Racer> racers = workingRace.getRacers();

        for (Racer r : racers) {
            r.setFinished(true);
            r.setRaceTime(r.getCurrentTime());
            r.save(true);
        }
    }

    @Override
    protected void confirmedClicked(long requestCode) {
        switch ((int) requestCode) {
            // Queues a restart tagged as coming from the navigation button. After 1000 ms, an
            // unfinished practice race is deleted and the activity stops.
            case REQUEST_RESTART:
                if (raceTimer != null) {
                    RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_RESTART_RACE);
                    event.setContext(RESTART_NAVBUTTON);
                    raceTimer.addEvent(event);
                }

                (new Handler()).postDelayed(() -> {
                    if (race.isPractice()) {
                        Log.d("STTP", "Delete 'unfinished' practice race");
                        theApp.deleteCurrentRace(false);
                    }

                    stopActivity();
                }, 1000);
                break;

            case REQUEST_POST_COMPLETED:
                // Forgetting the dialog lets a later repost or finish show a new posting dialog.
                Log.d("STTP", "Post alert dismissed");
                postAlert = null;
                break;
        }

        super.confirmedClicked(requestCode);
    }

    @Override
    protected void cancelConfirmClicked(long requestCode) {
        super.cancelConfirmClicked(requestCode);
    }

    /**
     * Adds the button at most once (a nonzero raceControl means it is present), and never for
     * archived views. It opens the control dialog for a started racer and otherwise closes any
     * open dialog.
     */
    private void addRaceControlButton() {
        Log.d("STTP", String.format("Add race control button, button id %d", raceControl));

        if (archived != 0 || raceControl != 0) {
            return;
        }

        raceControl = addToolbarButton("racecontrol_tb", getString(R.string.race_control_tb), view -> {
            if (controlDialog == null && racer.started()) {
                openRaceControlDialog();
            } else {
                closeDialog();
            }
        });
    }

    private void addEditButton() {
        if (!showEditButton) {
            return;
        }

        // Needs no existing button, editable laps and at least one completed lap, which means a
        // current lap above 1.
        if (editButton != 0 || !race.isQREditable() || racer.getCurrentLap() <= 1) {
            return;
        }

        editButton = addToolbarButton("edit_tb", getString(R.string.edit_times), view -> navigateToLapRanks());
    }

    private void deleteToolbarButtons() {
        toolBar.deleteAllButtons();
        // Resets both ids so the buttons can be added again.
        editButton = 0;
        raceControl = 0;
    }

    /**
     * A non-null controlDialog marks the dialog as open. It reuses the dlgFrame view from the
     * layout, and each choice opens its own confirmation and then closes the dialog.
     */
    private void openRaceControlDialog() {
        controlDialog = dlgFrame;
        controlDialog.setCtrlType(1);
        controlDialog.setTitle(getString(R.string.choose_race_control));

        controlDialog.setOnDialogClick(new ControlDialog.OnDialogClickListener() {
            @Override
            public void onClick(int index, ControlButton button) {
                if (index == RESTART_RACE_CTRLID) {
                    showRestartDialog();
                } else if (index == FINISH_RACE_CTRLID) {
                    showFinishDialog();
                }

                closeDialog();
            }

            @Override
            public void onLongClick(int index, ControlButton button) {
            }

            @Override
            public void onCancelClick() {
                closeDialog();
            }
        });

        controlDialog.addButton(RESTART_RACE_CTRLID, getString(R.string.Restart_race), getString(R.string.False_start));
        controlDialog.addButton(FINISH_RACE_CTRLID, getString(R.string.Finish_race), getString(R.string.Race_completed));
        setStatusText(getString(R.string.race_control));
        dlgFrame.setVisibility(View.VISIBLE);
    }

    /**
     * Time-limited races keep the laps done so far through saveLapResults before the restart event
     * is queued. Stored validation states are cleared because the laps start over.
     */
    public void showRestartDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (race.timeLimited()) {
            builder.setMessage(getString(R.string.selftimed_restart_race));
        } else {
            builder.setMessage(getString(R.string.restart_race));
        }

        builder.setPositiveButton(getString(R.string.Restart), (dialog, id) -> {
            if (race.timeLimited()) {
                saveLapResults();
            }

            RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_RESTART_RACE);
            event.setContext(RESTART_RACECONTROL);
            raceTimer.addEvent(event);
            validationStates.clear();
            dialog.dismiss();
        });

        builder.setNegativeButton(getString(R.string.Cancel), (dialog, id) -> dialog.dismiss());
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    public void showFinishDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.finish_race));

        // The race ends as DNF once the racer has started, and as DNS before that.
        builder.setPositiveButton(getString(R.string.Finish), (dialog, id) -> {
            RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_END_RACE);
            if (racer.started()) {
                event.setOptions(RaceTimer.EndOption.DNF.toInteger());
            } else {
                event.setOptions(RaceTimer.EndOption.DNS.toInteger());
            }
            raceTimer.addEvent(event);
            dialog.dismiss();
        });

        builder.setNegativeButton(getString(R.string.Cancel), (dialog, id) -> dialog.dismiss());
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Hides the frame, marks the dialog closed and restores the status prompt; it does nothing
     * when no dialog is open.
     */
    private void closeDialog() {
        if (controlDialog == null) {
            return;
        }

        controlDialog.close();
        dlgFrame.setVisibility(View.GONE);
        controlDialog = null;
        setStatusText(getString(R.string.select_timing_point));
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // Only successful results with a non-empty code are handled. Time defaults to now,
        // validity to false and the timing point to the racer's current lap.
        if (result != RESULT_OK) {
            return;
        }

        switch (request) {
            case QRCODE_REQUEST:
                String tag = data.getStringExtra("Code");

                if (TextUtils.isEmpty(tag)) {
                    return;
                }

                long time = data.getLongExtra("Time", System.currentTimeMillis());
                boolean valid = data.getBooleanExtra("Valid", false);
                currentTimingPoint = data.getIntExtra("TimingPoint", racer.getCurrentLap());

                // The first scan fixes the racer's start timing point, which reorderTimingPoints
                // uses.
                if (!racer.started()) {
                    racer.setStartTimingPoint(currentTimingPoint);
                }

                Log.d("STTP", String.format("TP %d, QRCode %s, time %d, valid %b", currentTimingPoint, tag, time, valid));

                // The first scan of the race also starts the shared timer at the scan time, with a
                // 1000 ms time adjustment stored on the race.
                if (!race.isStarted()) {
                    Log.d("STTP", "Starting race with 1s adjustment");
                    race.setTimeAdjustment(1000);
                    raceTimer.startRace(time);
                }

                if (validationStates.size() >= racer.getCurrentLap() + 1) {
                    // Replace the stored state for the current lap
                    validationStates.set(racer.getCurrentLap(), valid);
                } else {
                    // Appending assumes one entry per earlier lap: on current lap 2 with two
                    // entries, the new state lands at index 2.
                    validationStates.add(valid);
                }

                // One invalid scan marks the racer as having unvalidated laps; a later valid scan
                // does not clear the flag.
                if (!valid && !racer.hasUnvalidatedLaps()) {
                    racer.setUnvalidatedLaps(true);
                }

                racer.setModified(false);
                racer.save(false, false);

                // Asks for a location again when none has arrived and permission is held; passing
                // true skips the permission request.
                if (currentLatitude == 0 && currentLongitude == 0
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    getLastLocation(true, 0);
                }

                if (raceTimer != null) {
                    // RaceTimer records the scan and answers with a RACER_UPDATE message carrying
                    // the tap id.
                    raceTimer.tagDetected(tag, time, racer, "", 0, 0, 0, -1, null);
                }
                break;
        }
    }

    /**
     * Completes the tap the timer just recorded: it applies the stored scan validity for that lap,
     * if any, stamps the current coordinates and saves. For any-order races, the scanned timing
     * point is written onto the lap (laps above 0 only), and the stage and rows are rebuilt to
     * follow the order actually ridden.
     */
    private void updateTap(int tapId) {
        Log.d("UTAP", String.format("Update tap %d location/status", tapId));
        Tap tap = raceTimer.findTap(tapId);

        if (tap == null) {
            return;
        }

        if (validationStates.size() > tap.getLapNumber()) {
            tap.setUnvalidated(!validationStates.get(tap.getLapNumber()));
        }

        tap.setLatitude(currentLatitude);
        tap.setLongitude(currentLongitude);
        tap.save();

        if (race.isAnyOrder()) {
            if (tap.getLapNumber() > 0) {
                Lap lap = racer.getLap(tap.getLapNumber());

                if (lap != null) {
                    Log.d("UTAP", String.format("Update lap %d tp to %d", lap.getNumber(), currentTimingPoint));
                    lap.setTimingPoint(currentTimingPoint);
                    lap.save();
                }
            }

            updateCurrentStage();
            initTimingPoints();
            listViewAdapter.dataSetChanged();
        }
    }

    /**
     * Returns early if a Timer already exists, so repeated racer updates do not start a second
     * one. It ticks every 100 ms off the UI thread and posts each redraw to the UI thread. The
     * race control button and the header are updated at the same time.
     */
    private void startTimer() {
        if (timer != null) {
            return;
        }

        Log.d("STTP", "Start race clock");

        raceClock.setText("");
        raceClock.setVisibility(View.VISIBLE);
        timer = new Timer();

        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> updateRaceClock());
            }
        }, 0, 100); // Counting 10ths sec
        addRaceControlButton();
        updateHeaderView();
    }

    private void stopTimer() {
        // The clock is always hidden and cleared, even when no timer exists.
        raceClock.setVisibility(View.GONE);
        raceClock.setText("");

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void updateRaceClock() {
        if (race == null || racer == null || !racer.started()) {
            return;
        }

        // Elapsed time is now minus the race's local start and the racer's start offset. With a
        // local start of 10:00:00.000 and an offset of 5,000 ms, the value at 10:01:00.000 is
        // 55,000 ms. Accuracy passed for display is at most 10.
        long diff = System.currentTimeMillis() - race.getLocalStartTime() - racer.getStartTime();
        String elapsed = RaceUtils.timeToString(diff, Math.min(race.getAccuracy(), 10), 1);
        raceClock.setText(elapsed);
    }

    /**
     * Queues a normal end; RaceTimer answers with END_RACE, which raceFinished handles.
     */
    private void finishRace() {
        if (raceTimer != null) {
            RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_END_RACE);
            event.setOptions(RaceTimer.EndOption.Normal.toInteger());
            raceTimer.addEvent(event);
        }
    }

    /**
     * Stops the clock, stops receiving timer messages, re-enables back, leaves only the edit
     * button, and sets raceEnded so the adapter adds result and action rows. If the upload outcome
     * is still unknown on a live view, a posting dialog waits for LiveUpdateReceiver.
     */
    private void raceFinished() {
        stopTimer();

        if (raceTimer != null) {
            raceTimer.removeMsgHandler(eventHandler);
        }

        setDisableBackButton(false);
        deleteToolbarButtons();
        addEditButton();
        statusBar.setText("");
        raceEnded = true;
        listViewAdapter.dataSetChanged();
        deleteRaceRegistration();

        if (finalUpdateStatus == FINAL_STATUS_UNKNOWN && postAlert == null && archived == 0) {
            Log.d("STTP", "Waiting final update response ...");
            postAlert = showConfirmDialog(getString(R.string.posting), REQUEST_POST_COMPLETED, getString(R.string.close), null);
        }
    }

    private void deleteRaceRegistration() {
        // Looks up the registration this race came from by its generation-0 template id and the
        // account; if that registration is not multi-run, it is deleted once the race is finished.
        Race origRace = theApp.getDatabase().getRaceByFenraroId(race.getGen0TemplateId(), theApp.getAccountId(), 0);

        if (origRace != null && !origRace.isMultiRun()) {
            Log.d("STTP", String.format("Delete 'single run' registration %d (%d)", origRace.getWsRaceId(), origRace.getId()));
            Race.deleteRace(origRace);
        }
    }

    /**
     * Handles RESTART_RACE. Buttons are cleared and back is re-enabled even with no race or racer.
     * Then stage, start point, modified flag and time adjustment are reset. A practice race
     * restarted from the navigation button is deleted; any other race is saved.
     */
    private void raceRestarted(int restartId) {
        deleteToolbarButtons();
        setDisableBackButton(false);

        if (race == null || racer == null) {
            return;
        }

        finalUpdateStatus = race.isPractice() ? FINAL_STATUS_SUCCESS : FINAL_STATUS_UNKNOWN;
        currentStage = TimingStage.StartLap;
        racer.setModified(false);
        racer.setStartTimingPoint(0);
        racer.save(false, false);
        race.setTimeAdjustment(0);

        if (race.isPractice() && restartId == RESTART_NAVBUTTON) {
            Log.d("STTP", "Delete practice race");
            theApp.deleteCurrentRace(false);
        } else {
            race.save(false);
        }

        updateHeaderView();
        statusBar.setText(R.string.select_timing_point);
    }

    /**
     * Runs on WORKER_EXIT. A race that is not completed was restarted, so the clock stops and
     * any-order or time-limited points, which depend on the laps done, are rebuilt.
     */
    private void raceRestartCompleted() {
        Log.d("STTP", String.format("Race %s", race.isCompleted() ? "finished" : "restarted"));

        if (!race.isCompleted()) {
            stopTimer();

            if (racer != null && (race.isAnyOrder() || racer.getDistance().isTimeLimited())) {
                initTimingPoints();
            }

            listViewAdapter.dataSetChanged();
        }
    }

    /**
     * tap is a row index. In any-order races with excluded laps, the StartLap stage allows rows
     * for which isTimedLap is false, and FinishLap allows only the row whose tp is one past the
     * racer's last timing point. Plain any-order races allow any row once started. getView also
     * always allows row 0.
     */
    private boolean canSelectRow(int tap) {
        if (race.isAnyOrderExcludedLaps()) {
            if (currentStage == TimingStage.StartLap) {
                return !racer.getDistance().isTimedLap(tap);
            }

            return timingPoints.get(tap).tp == racer.getLastTimingPoint() + 1;
        }

        if (race.isAnyOrder()) {
            return racer.started();
        }

        // Can only select the current lap
        return tap == racer.getCurrentLap();
    }

    private View getHeaderView(ViewGroup parent) {
        return getLayoutInflater().inflate(R.layout.selftime_result_header, parent, false);
    }

    /**
     * The split heading appears once the race has started, and the lap heading only for a started
     * racer on a multi-lap distance.
     */
    private void updateHeaderView() {
        if (headerView == null) {
            return;
        }

        TextView splitTime = headerView.findViewById(R.id.splittime);

        if (race.isStarted()) {
            splitTime.setText(R.string.split);
        } else {
            splitTime.setText("");
        }

        TextView lapTime = headerView.findViewById(R.id.laptime);

        if (racer == null || racer.getDistance() == null || !racer.started()) {
            lapTime.setText("");
        } else {
            if (racer.getDistance().getLapCount() > 1) {
                lapTime.setText(R.string.Lap);
            } else {
                lapTime.setText("");
            }
        }
    }

    /**
     * Builds one row per timing point, plus a total time row and action rows once the race has
     * ended here.
     */
    private class TimingPointAdapter extends ListViewAdapter {

        @Override
        public int getCount() {
            if (racer == null || racer.getDistance() == null) {
                return 0;
            }

            // Until both completion and raceEnded hold, only timing point rows are shown.
            if (!race.completed() || !raceEnded) {
                return timingPoints.size();
            }

            if (race.isPractice()) {
                return timingPoints.size() + 1; // Plus allocation of time line
            }

            if (race.isQREditable()) {
                // For selftimed races with editable laps, extra rows are displayed for 'post' and 'edit laps'
                // Plus allocation of time line
                return timingPoints.size() + ((finalUpdateStatus == FINAL_STATUS_SUCCESS && !resultsModified()) ? 4 : 3);
            }

            // For selftimed races, an extra row is displayed for the post to fenraro option or perform final update, if required
            return timingPoints.size() + (finalUpdateStatus != FINAL_STATUS_SUCCESS ? 2 : 3);    // Plus allocation of time line
        }

        @Override
        public Object getItem(int i) {
            // After the timing points come the total time row, then a post or view-results row,
            // then edit or photo post. The post label is used when there is no URL, the final
            // upload has not succeeded on a live view, or results changed.
            if (i < timingPoints.size()) {
                return timingPoints.get(i).name;
            } else if (i == timingPoints.size()) {
                return getString(R.string.Time);
            } else if (i == timingPoints.size() + 1) {
                return TextUtils.isEmpty(race.getUrl()) || (finalUpdateStatus != FINAL_STATUS_SUCCESS && archived == 0) || resultsModified() ?
                        getString(R.string.postrace) : getString(R.string.viewwebresults);
            } else if (i == timingPoints.size() + 2) {
                return race.isQREditable() ? getString(R.string.edit_myresults) : getString(R.string.postrace_with_photo);
            }

            return getString(R.string.postrace_with_photo);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            View v;

            // currentLap is the next lap to ride, so rows below it have been reached; the rest are
            // pending.
            if (i >= racer.getCurrentLap()) {
                if (racer.done()) {
                    // For a finished racer, the rows after the time row are actions and the
                    // earlier pending rows are results.
                    if (i >= timingPoints.size() + 1) {
                        v = getLayoutInflater().inflate(R.layout.selftime_action_row, parent, false);
                        TextView action = v.findViewById(R.id.action);
                        action.setText((String) getItem(i));
                    } else {
                        v = getLayoutInflater().inflate(R.layout.selftime_result_row, parent, false);
                        TextView split = v.findViewById(R.id.split);
                        TextView splitTime = v.findViewById(R.id.splittime);
                        split.setText(String.format("%s", getItem(i)));

                        // On the time row, a failed racer with timed laps done on a duration
                        // distance gets the time over its timed laps. Other failures show the
                        // state text, and finishers show the order time.
                        if (i == timingPoints.size()) {
                            if (racer.failed()) {
                                if (racer.getCurrentLap() > 1 && racer.getDistance().getDuration() > 0) {
                                    long timedTime = racer.sumOfTimedLaps(racer.getCurrentLap() - 1, race.getAccuracy());
                                    String lcLaps = getResources().getQuantityString(R.plurals.lap_lc, racer.getCurrentLap() - 1);
                                    int timedLaps = racer.getDistance().lapNumberToTimedLap(racer.getCurrentLap() - 1);
                                    splitTime.setText(String.format(getString(R.string.time_for_lapn), Racer.formatTime(timedTime), timedLaps, lcLaps));
                                } else {
                                    splitTime.setText(racer.formatState());
                                }
                            } else {
                                splitTime.setText(Racer.formatTime(racer.getOrderTime(false, false)));
                            }
                        } else {
                            // Points not reached before finishing show dashes, as does the lap
                            // column of a timed lap.
                            splitTime.setText("-");

                            if (racer.getDistance().isTimedLap(i)) {
                                TextView lapTime = v.findViewById(R.id.laptime);
                                lapTime.setText("-");
                            }
                        }
                    }
                } else {
                    v = getLayoutInflater().inflate(R.layout.selftime_action_row, parent, false);
                    TextView action = v.findViewById(R.id.action);
                    action.setText(String.format(getString(R.string.scan_code_for), getItem(i)));
                    ImageView image = v.findViewById(R.id.rowimage);

                    // Row 0 stays selectable so the start can always be scanned; other rows follow
                    // canSelectRow.
                    if (i == 0 || canSelectRow(i)) {
                        image.setVisibility(View.VISIBLE);
                    } else {
                        image.setVisibility(View.GONE);
                    }
                }

                return v;
            }

            v = getLayoutInflater().inflate(R.layout.selftime_result_row, parent, false);
            TextView split = v.findViewById(R.id.split);
            TextView splitTime = v.findViewById(R.id.splittime);
            // Reached rows show wall-clock times with milliseconds: the absolute start plus the
            // lap times up to that row.
            @SuppressLint("SimpleDateFormat") DateFormat df = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());

            if (i < timingPoints.size()) {
                String text = (String) getItem(i);

                if (i == 0) {
                    split.setText(text == null ? "Start" : text);
                    splitTime.setText(df.format(new Date(racer.getAbsoluteStartTime())));
                } else if (i == racer.getCurrentLap() - 1 && racer.done()) {
                    split.setText(text == null ? "Finish" : text);
                    splitTime.setText(df.format(new Date(racer.getAbsoluteStartTime() + racer.sumOfLapTimes(racer.getCurrentLap() - 1, race.getAccuracy()))));

                    if (racer.getDistance().getLapCount() > 1) {
                        updateLapColumns(v, i);
                    }
                } else {
                    // Row i is lap i because reordering puts completed points in lap order; "Split
                    // n" is used if getItem gives null.
                    Lap lap = racer.getLap(i);
                    split.setText(text == null ? String.format("Split %d", lap != null ? lap.getNumber() : i) : text);

                    if (lap != null) {
                        splitTime.setText(df.format(new Date(racer.getAbsoluteStartTime() + racer.sumOfLapTimes(lap.getNumber(), race.getAccuracy()))));
                    }

                    updateLapColumns(v, i);
                }
            }

            return v;
        }

        /**
         * Shows every lap time, except that races with excluded laps show times only for timed
         * laps.
         */
        private void updateLapColumns(View v, int timingPoint) {
            TextView lapTime = v.findViewById(R.id.laptime);
            Lap lap = racer.getLap(timingPoint);
            lapTime.setText("");

            if (lap != null) {
                if (race.excludedLaps()) {
                    if (racer.getDistance().isTimedLap(timingPoint)) {
                        lapTime.setText(Racer.formatTime(lap.getTime()));
                    }
                } else {
                    lapTime.setText(Racer.formatTime(lap.getTime()));
                }
            }
        }
    }

    /**
     * Turns upload broadcasts into finalUpdateStatus and refreshes the list and posting dialog to
     * match.
     */
    public class LiveUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("eventtype", 0);

            if (intent.getAction().equalsIgnoreCase(RaceTimer.LiveUpdater.class.getName())) {
                if (type == RaceEvent.EVENT_TYPE_LIVE_UPDATE_COMPLETED) {
                    int status = intent.getIntExtra("status", 0);

                    // Live-update status 0 means success; any other value means failure.
                    if (status == 0) {
                        finalUpdateStatus = FINAL_STATUS_SUCCESS;
                    } else {
                        finalUpdateStatus = FINAL_STATUS_FAILED;
                    }

                    Log.d("LUR", String.format("Live update completed, status %d", status));
                }
            } else {
                // PostRace's outcome arrives in eventtype: 1 is success and 2 is failure; other
                // values leave the status unchanged.
                if (type == 1) {
                    finalUpdateStatus = FINAL_STATUS_SUCCESS;
                } else if (type == 2) {
                    finalUpdateStatus = FINAL_STATUS_FAILED;
                }

                Log.d("LUR", String.format("Post completed, status %d", finalUpdateStatus));
            }

            // Without a successful upload the URL is cleared, so the results row offers posting
            // instead of viewing.
            if (finalUpdateStatus != FINAL_STATUS_SUCCESS) {
                race.setUrl(null);
                race.save(false);
            }

            // Once an outcome is known, the racer counts as unmodified, the posting dialog closes,
            // and rows are rebuilt for the new status.
            if (finalUpdateStatus != FINAL_STATUS_UNKNOWN) {
                racer.setModified(false);
                racer.save(false, false);

                if (postAlert != null) {
                    Log.d("LUR", "Dismissing post alert dialog");
                    postAlert.dismiss();
                    postAlert = null;
                }

                initTimingPoints();
                listViewAdapter.dataSetChanged();
            }
        }
    }

    /**
     * Routes RaceTimer messages to the activity it was built with, reading and calling its private
     * members directly.
     */
    static class EventHandler extends Handler {
        final SelfTimeTimingPoints myActivity;

        public EventHandler(SelfTimeTimingPoints activity) {
            myActivity = activity;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case RaceEvent.EVENT_TYPE_RACER_UPDATE:
                    Racer racer = myActivity.racer;

                    if (racer == null || racer.getDistance() == null) {
                        break;
                    }

                    // Current lap 1 means the start has just been recorded, so the clock starts.
                    if (racer.getCurrentLap() == 1) {
                        myActivity.startTimer();
                    }

                    myActivity.addEditButton();
                    Bundle bundle = msg.getData();
                    int tap = bundle.getInt("Tap", 0);
                    myActivity.updateTap(tap);

                    // A done racer ends the race normally; the END_RACE reply arrives as a later
                    // message.
                    if (racer.done()) {
                        myActivity.finishRace();
                    }

                    if (racer.getDistance().isTimeLimited() || myActivity.race.isAnyOrder()) {
                        // Rebuilt because these lists depend on the laps done. Duration is in
                        // seconds: 3600 is reached 3,600,000 ms after the absolute start, and then
                        // the time-limit dialog is shown.
                        myActivity.initTimingPoints();

                        // Check for time limit exceeded
                        if (racer.getDistance().getDuration() > 0 && System.currentTimeMillis() - racer.getAbsoluteStartTime() >= (racer.getDistance().getDuration() * 1000)) {
                            myActivity.runOnUiThread(() -> myActivity.confirmTimeLimit(racer.getDistance().getDuration()));
                        }
                    }

                    myActivity.listViewAdapter.dataSetChanged();

                    if (racer.getDistance().isTimeLimited()) {
                        // Time-limited lists grow, so the view scrolls to the newest point after
                        // layout.
                        myActivity.listView.post(() -> myActivity.listView.setSelection(myActivity.timingPoints.size() - 1));
                    }
                    break;

                case RaceEvent.EVENT_TYPE_START_RACE:
                    Log.d("STTPEH", "Race started");
                    break;

                case RaceEvent.EVENT_TYPE_END_RACE:
                    // Time-limited lists are rebuilt because their length depends on the laps
                    // finished.
                    myActivity.raceFinished();

                    if (myActivity.racer.getDistance().isTimeLimited()) {
                        myActivity.initTimingPoints();
                    }

                    myActivity.listViewAdapter.dataSetChanged();
                    break;

                case RaceEvent.EVENT_TYPE_RESTART_RACE:
                    // arg1 is the restart context that raceRestarted compares with
                    // RESTART_NAVBUTTON.
                    myActivity.raceRestarted(msg.arg1);
                    break;

                case RaceEvent.EVENT_TYPE_WORKER_EXIT:
                    Log.d("STTPEH", "Race restart/finish completed");
                    myActivity.raceRestartCompleted();
                    break;
            }
        }
    }
}

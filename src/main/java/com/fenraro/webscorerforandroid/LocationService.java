package com.fenraro.webscorerforandroid;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

/**
 * Service that handles interaction with the location API
 *
 * @brief Background location service
 *
 */
public class LocationService extends Service {
    // Update period in msecs
    private static final int UPDATE_PERIOD = 30000;
    public static final int STOP_TRACKING = 1;

    /**
     * arg1 carries START_SERVICE, SEND_UPDATE or STOP_SERVICE, and arg2 carries REPEAT/NOREPEAT or
     * the start id, so START_SERVICE and NOREPEAT sharing the value 1 never clash.
     */
    private static final int START_SERVICE = 1;
    private static final int STOP_SERVICE = 3;
    // Message codes to be sent to the handler
    private static final int REPEAT = 0;
    private static final int NOREPEAT = 1;
    private static final int SEND_UPDATE = 2;

    private static final int ONGOING_NOTIFICATION_ID = 404;
    private final IBinder binder = new LocalBinder();
    private Looper serviceLooper;
    // Handler that receives messages from the thread
    private ServiceHandler serviceHandler;


    @Override
    public void onCreate() {
        Log.d("LS", "Service created");
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it
        // background priority so CPU-intensive work doesn't disrupt our UI.
        HandlerThread thread = new HandlerThread("LocationServiceThread",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);
    }

    public class LocalBinder extends Binder {
        LocationService getService() {
            return LocationService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is only logged.
        if (intent == null) {
            Log.d("LS", "onStartCommand called with null intent!");
            return Service.START_REDELIVER_INTENT;
        }

        // Without fine or coarse location nothing starts, not even the foreground notification.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Nothing to do!
            Log.d("LS", "onStartCommand called with NO location permissions!");
            return Service.START_REDELIVER_INTENT;
        }


        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
        Log.d("LS", String.format("Service start, id %d, race id %d, running %b",
                startId, intent.getIntExtra("RaceId",0), serviceHandler.running));
        // Only a start while not tracking applies the extras; later intents are just logged. A
        // missing extra falls back to 0, except UpdatePeriod (30000 ms) and Action, which keeps
        // its current value.
        if (!serviceHandler.running) {

            // Update service parameters of course in progress
            serviceHandler.setCourseId(intent.getLongExtra("CourseId", 0));
            serviceHandler.setRaceId(intent.getIntExtra("RaceId", 0));
            serviceHandler.setAccountId(intent.getIntExtra("AccountId", 0));
            serviceHandler.setUpdatePeriod(intent.getIntExtra("UpdatePeriod",
                UPDATE_PERIOD));
            serviceHandler.setPrivateCourse(intent.getBooleanExtra("Private",
                false));
            serviceHandler.setStartDate(intent.getLongExtra("Date", 0));
            serviceHandler.setStartTime(intent.getLongExtra("StartTime", 0));
            serviceHandler.setPauseTime(intent.getLongExtra("PauseTotal", 0));
            serviceHandler.setAction(intent.getIntExtra("Action", serviceHandler.getAction()));
            Log.d("LS", String.format("Action %d, Start date %d, now %d, pause time %d",
                    serviceHandler.getAction(), serviceHandler.getStartDate(),
                    System.currentTimeMillis(), serviceHandler.getPauseTime()));

            // Create the notification channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel must exist on API 26 and later before a notification on "location"
                // can show; creating it again with the same id is harmless.
                NotificationManager manager = (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel(
                        "location", getText(R.string.channel_name),
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(getString(R.string.channel_description));
                manager.createNotificationChannel(channel);
            }

            Intent notificationIntent = new Intent(this, MainActivity.class);

            // Android 12 and later reject a PendingIntent without a mutability flag;
            // FLAG_IMMUTABLE exists from API 23.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        PendingIntent.FLAG_IMMUTABLE : 0);

            Notification notification = new NotificationCompat.Builder(this, "location")
                    .setContentTitle(getText(R.string.notification_title))
                    .setContentText(getText(R.string.notification_message))
                    .setSmallIcon(R.drawable.icon)
                    .setContentIntent(pendingIntent)
                    .setTicker(getText(R.string.ticker_text))
                    .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                    .build();
            startForeground(ONGOING_NOTIFICATION_ID, notification);

            // Send the first message
            Message msg = serviceHandler.obtainMessage();
            msg.arg1 = START_SERVICE;
            msg.arg2 = startId;
            serviceHandler.sendMessage(msg);
        }

        // If this service gets killed, the start intent with the course
        // parameters is redelivered
        return Service.START_REDELIVER_INTENT;
    }

    public RacerLocation getLastLocation() {
        // Null until a first fix arrives.
        return serviceHandler.lastLocation;
    }


    /**
     * Returns the binder for clients that call bindService(Intent,
     * ServiceConnection, int).
     *
     * @param intent
     *               - Intent of the caller. The service to bound is
     *               determined from here.
     * @return - IBinder for communication with the service
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return this.binder;
    }


    @Override
    public void onDestroy() {
        Log.d("LS","Service destroyed");
        // STOP_SERVICE is queued behind earlier messages, so pending work on the handler thread
        // runs before tracking stops.
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = STOP_SERVICE;
        serviceHandler.sendMessage(msg);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("LS", "Task removed, commit suicide");
        super.onTaskRemoved(rootIntent);
        // stopSelf leads to onDestroy, which stops tracking.
        stopSelf();
    }

    public int getAction() {return serviceHandler.getAction(); }

    public void setAction(int act) { serviceHandler.setAction(act); }

    /**
     * Written from the caller's thread straight into the handler's field.
     */
    public void setFinishTime(long time) { serviceHandler.finishTime = time; }

    /**
     * Without a course, check point detection is off and the racer id sent is 0.
     */
    public void setCourse(Course course) { serviceHandler.currentCourse = course; }

    // Background service handler
    private final class ServiceHandler extends Handler {
        // Parameters of the running course
        private Course currentCourse;
        private long courseId;
        private int raceId;
        private int accountId;
        private int updatePeriod = UPDATE_PERIOD;
        private boolean privateCourse;
        private long lastUpdateTime;
        private boolean running;
        private long startDate = 0;     // this is the date as millisecs UTC
        private long startTime = 0;     // Race start time (in millisec from Epoch UTC)
        private long pauseTime = 0;     // Pause total time (in millisec UTC)
        private long finishTime = 0;    // Racer finish time (in millisec UTC)
        /**
         * Update action as used by sendUpdate: 0 normal, 1 start, 3 resume, 4 finish.
         */
        private int action = 0;
        // Location service data
        private FusedLocationProviderClient fusedLocationClient; // Service client
        private RacerLocation lastLocation;
        private LocationCallback locationCallback;
        /**
         * Used as the request interval, the short first-send delay and the margin after start for
         * the last known fix.
         */
        private final int minTime = 1000;

        // Statistics for location updates
        private long llast;
        /**
         * Max, min and average gap between fixes in ms, sent with every update.
         */
        private final int []stats;
        private int ln;

        // Reference to the app instance
        private FenraroApplication theApp;

        // Mutex object to sync access to the retryQueue
        private final Object syncObject = new Object();
        // Retry queue for failed location updates (and checkpoints)
        private final ArrayList<ArrayList<RacerLocation>> retryQueue =
                new ArrayList<>();

        /**
         * Constructor
         *
         * @param looper
         *               - Message looper of the service thread.
         */
        public ServiceHandler(final Looper looper) {
            super(looper);
            stats = new int[]{0,0,0};
        }

        public long getCourseId() { return courseId; }

        public void setCourseId(final long courseId) { this.courseId = courseId; }

        public int getRaceId() { return raceId; }

        public void setRaceId(final int raceId) { this.raceId = raceId; }

        public int getAccountId() { return accountId; }

        public void setAccountId(int accountId) { this.accountId = accountId; }

        public int getUpdatePeriod() { return updatePeriod; }

        public void setUpdatePeriod(int updatePeriod) {
            this.updatePeriod = updatePeriod; }

        public boolean isPrivateCourse() { return privateCourse; }

        public void setPrivateCourse(boolean privateCourse) {
            this.privateCourse = privateCourse; }

        public long getStartDate() { return startDate; }

        public void setStartDate(long startDate) { this.startDate = startDate; }

        public long getStartTime() { return startTime; }

        public void setStartTime(long startTime) { this.startTime = startTime; }

        public long getPauseTime() { return pauseTime; }

        public void setPauseTime(long pauseTime) { this.pauseTime = pauseTime; }

        public int getAction() { return action; }

        public void setAction(int action) { this.action = action; }

        /**
         * Main location loop responsible for interaction with the API
         * Create new location client and get periodic updates asynchronously
         * until an exit is requested.
         */
        @Override
        public void handleMessage(final Message msg) {
            // End the thread on a stop service message

            if (msg.arg1 == START_SERVICE) {
                // Initialize fused location client
                if (running) return;
                theApp = FenraroApplication.getInstance();        // Get a app instance
                if (ActivityCompat.checkSelfPermission(LocationService.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(LocationService.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                    Log.d("SH","Location permission not granted");
                    return;
                }
                LocationManager locationManager = (LocationManager)
                        getSystemService(Context.LOCATION_SERVICE);
                // Only the GPS provider is checked; with it off, tracking does not start and no
                // updates are scheduled.
                boolean gpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (!gpsEnable) {
                    Log.d("SH", "GPS location provider not enabled");
                    return;
                }
                Log.d("SH", "Init fused location client");
                // Only START_SERVICE reaches here; the update chain below is scheduled even if
                // this returns false.
                running = initLocationRequest();
            } else if (msg.arg1 == SEND_UPDATE && !isPrivateCourse() && lastLocation != null) {
                // Private courses and missing locations send nothing
                sendUpdate(msg.arg2);
            }
            // Only START_SERVICE and repeating SEND_UPDATE messages reschedule, so a single
            // periodic chain runs; a NOREPEAT send from a check point never starts a second one. A
            // START_SERVICE that returns early above (already running, no permission, GPS off)
            // schedules nothing. The delay is minTime (1000 ms) until a first fix exists or while
            // an action is pending, otherwise updatePeriod (30000 ms by default).
            if (msg.arg1 == START_SERVICE ||
                (msg.arg1 == SEND_UPDATE && msg.arg2 != NOREPEAT)) {
                // Schedule the next update
                Message send = serviceHandler.obtainMessage();
                send.arg1 = SEND_UPDATE;
                msg.arg2 = REPEAT;
                // For the first transmission, wait a shorter period so the ui
                // can display the initial location
                serviceHandler.sendMessageDelayed(send, (lastLocation != null &&
                        action == 0) ?
                        updatePeriod : minTime);
            } else if (msg.arg1 == STOP_SERVICE) {
                stopLocationUpdates();
                Log.d("SH", "Service thread exiting");
                // Quitting drops any delayed SEND_UPDATE still queued and ends the thread; this
                // handler takes no further messages.
                getLooper().quit();
            }
        }

        // Stop location updates, requested by another thread or on suicide
        private void stopLocationUpdates() {
            // If there is a pending last location that was not sent, do it now!
            if (!isPrivateCourse() && lastLocation != null) {
                // Goes out only if the fix is newer than the last one sent or an action is
                // pending.
                Log.d("SH","Sending last location update");
                sendUpdate(REPEAT);
            }
            // Restore fused location provider for other activities
            if (fusedLocationClient != null && locationCallback != null) {
                fusedLocationClient.removeLocationUpdates(locationCallback);
            }
            running = false;
        }


        // Send location update to server, server then distribute notifications
        // to the registered clients.
        private void sendUpdate(int noRepeat) {
            // Send an update only if we have a racer in the start line!!
            if (System.currentTimeMillis() < startDate)  return;
            // If the course is being followed with no update, return
            if (lastLocation == null || (lastUpdateTime == lastLocation.getTime() &&
                    getAction() == 0)) return;
            // If there was a missed update, queue the stored locations since
            // the last server update

            if (getAction() != 3 &&
                    System.currentTimeMillis() - lastUpdateTime >= updatePeriod * 2L) {
                // Reached when no update went out for at least twice updatePeriod (60000 ms with
                // the 30000 ms default), except on a resume (action 3). lastUpdateTime starts at
                // 0, so the first send also takes this branch and backfills from the database.
                Log.d("SH", "Missed at least one update period");
                addMissingLocationUpdatesSince(lastUpdateTime);
            }
            Log.d("SH",  String.format("Sending location update, action %d, finish " +
                            "time %d, max %d, min %d, avg %d",
                    getAction(), finishTime, stats[0], stats[1], stats[2]));
            // Recorded before the request completes, so a failed request still counts as sent for
            // the no-new-fix check above; the failed batch is kept in the retry queue instead.
            lastUpdateTime = lastLocation.getTime();
            final WebMethod wsm = new WebMethod(null, true);
            wsm.setUseParallelExecutor(true);

            // This is the master location service, register object with the app
            theApp.retainObject(wsm);

            ArrayList<RacerLocation> locations = new ArrayList<>();
            // The whole retry queue is drained into this batch; if the request fails, the callback
            // puts the batch back as a single entry.
            synchronized (syncObject) {
                if (!retryQueue.isEmpty()) {
                        Log.d("SH", String.format("Retry queue length %d",
                                retryQueue.size()));
                        for (ArrayList<RacerLocation> l : retryQueue)
                            locations.addAll(l);
                        retryQueue.clear();
                    }
            }
            // Change the location type if the action is not a normal update
            if (getAction() != 0) {
                // A resume (3) on a course with at most one stored location becomes a start (1),
                // which then gets the start stamping below.
                if (getAction() == 3) {
                    // Be paranoic
                    if (currentCourse != null &&
                            currentCourse.getLocationCount() <= 1) {
                        // No normal location, change save action
                        Log.d("SH","No first update, change action "+
                                "from RESUME to START");
                        setAction(1);
                    }
                }
                lastLocation.setType(getAction());
            }
            // A finish is stamped with the finish time and its race time excludes pauses. Example:
            // start 1000000, finish 4600000, pause total 600000 give 3000000 ms.
            if (getAction() == 4 && finishTime > 0) {
                // Change time stamp
                lastLocation.setTime(finishTime);
                lastLocation.setRaceTime(finishTime - startTime - pauseTime);
                // On courses with check points, a final location without a
                // check point number gets -1, so it can be easily identifiable
                if (lastLocation.getNumber() == 0 && currentCourse != null &&
                        currentCourse.getCheckPoints().size() > 0) {
                    lastLocation.setNumber(-1);
                }
                lastLocation.save();
                Log.d("SH","Final update, race time "+
                        lastLocation.getRaceTime());
            } else if (getAction() == 1) {
                // First location should start race time count
                lastLocation.setTime(startTime);
                lastLocation.setRaceTime(0);
                lastLocation.save();
                Log.d("SH", "First update, race time "+
                        lastLocation.getRaceTime());
            }
            // Add the current location if not added already, only when
            // repeating updates
            if (!locations.contains(lastLocation) && noRepeat==REPEAT) {
                    // If this is a first update, add it at the beginning!
                    if  (getAction() == 1 &&
                            !locations.isEmpty())
                        locations.add(0, lastLocation);
                    else
                        locations.add(lastLocation);
                }
            // The callback reads the batch back from the user object. It holds the retried entries
            // plus, on repeating sends, the current fix, which goes first on a start (action 1) so
            // the race start precedes older queued points.
            wsm.setUserObject(locations);
            int cid = (currentCourse != null) ? currentCourse.getWsRacerId() : 0;
            // On HTTP 200 the course takes its last update from the final location of the batch
            // and is marked posted only if that location is a finish (type 4). Any other code
            // re-queues the whole batch. The user object is cleared and the method released in
            // both cases, balancing retainObject above.
            wsm.updateLocation((webMethod, httpCode, response) -> {
                // Get the locations to be sent, if any, from userobject
                try {
                    ArrayList<RacerLocation> locs = (ArrayList<RacerLocation>) wsm.getUserObject();
                    if (httpCode == 200) {
                        Log.d("SH", "Update completed");
                        if (currentCourse != null) {
                            // update last update of the course
                            RacerLocation last = locs.get(locs.size()-1);
                            currentCourse.setLastUpdate(last.getTimeStamp());
                            if (last.getType() == 4) {
                                // The racer is FINISHED
                                Log.d("SH", "Set course as FINISHED");
                                currentCourse.setPosted(true);
                            }
                            // The response contains the result and racer ids
                            if (response instanceof WebMethod.UpdateLocationResponse) {
                                WebMethod.UpdateLocationResponse r =
                                        (WebMethod.UpdateLocationResponse) response;
                                Log.d("SH", String.format("Course result id %d, " +
                                        "racer id %d", r.WsResultId, r.WsRacerId));
                                // Zero means the server returned no id, so the stored id is kept.
                                if (r.WsResultId != 0 &&
                                        r.WsResultId != currentCourse.getWsResultId())
                                    currentCourse.setWsResultId(r.WsResultId);
                                if (r.WsRacerId != 0 &&
                                        r.WsRacerId != currentCourse.getWsRacerId())
                                    currentCourse.setWsRacerId(r.WsRacerId);
                            }
                            currentCourse.save();
                        }
                    } else {
                        Log.d("SH", "Update failed");
                        // Last locations are already in the database, keep track
                        // of the failed locations in the retry queue
                        synchronized (syncObject) {
                            retryQueue.add(locs);
                        }
                    }
                } catch (ClassCastException cc) {
                    Log.d("SH", cc.toString());
                }
                webMethod.setUserObject(null);
                theApp.releaseObject(webMethod);
            }, getRaceId(), accountId, cid, locations, stats);
            Log.d("SH", String.format("Reset action (%d)", getAction()));
            // The action is one-shot: it is cleared once the request is issued, whatever its
            // outcome. Locations already typed by it keep that type in the retry queue.
            setAction(0);
        }

        /**
         * Update current location request parameters for the location API
         * and call the API to get the updates.
         */
        private boolean initLocationRequest() {
            if (ActivityCompat.checkSelfPermission(LocationService.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(LocationService.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(LocationService.this);

            // Try to get the last location quickly and initialize UI
            fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
                // Got last known location. In some rare situations this can be null.
                if (location != null && location.getTime() >= getStartTime() + minTime) {
                    // Save last location in current point.
                    lastLocation = new RacerLocation(courseId,
                            location.getLatitude(), location.getLongitude(),
                            location.getAltitude(), location.getTime());
                    // This listener has no executor, so it runs on the main thread, not the
                    // handler thread. The last known fix is kept only if at least minTime (1000
                    // ms) after race start, so one from before the race is ignored; race time is
                    // clamped at 0.
                    lastLocation.setRaceTime(Math.max(System.currentTimeMillis()
                            - getStartTime() - getPauseTime(), 0));
                    lastLocation.save();

                    Log.d("SH", String.format("Last location:lat %f, long %f" +
                                    ", ele %f", lastLocation.getLatitude(),
                            lastLocation.getLongitude(),
                            lastLocation.getElevation()));

                }
            });

            // Request current location.
            LocationRequest request = new LocationRequest.Builder(minTime).
                    setMinUpdateDistanceMeters(0)
                    .setMinUpdateIntervalMillis(-1)
                    .setMaxUpdateDelayMillis(0)
                    .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                    .setMaxUpdates(Integer.MAX_VALUE).build();
            // The request asks for a fix every minTime (1000 ms) at high accuracy, with no
            // distance filter, no batching delay and no update limit. The settings check below is
            // only logged; updates are requested whatever its result.
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().
                    addLocationRequest(request);
            SettingsClient settingsClient = LocationServices.getSettingsClient(LocationService.this);
            Task<LocationSettingsResponse> task = settingsClient.
                    checkLocationSettings(builder.build());

            task.addOnSuccessListener(response -> Log.d("SH", "Location settings check succeeded"));

            task.addOnFailureListener(e -> Log.d("SH", "Location settings check failed"));

            // Initialize statistics
            llast = 0; ln = 0; stats[0] = stats[1] = stats[2] = 0;
            // Set a location callback to get updates.
            locationCallback = new LocationCallback() {
                // Delivered on serviceLooper, passed to requestLocationUpdates, so this never
                // overlaps handleMessage.
                @Override
                public void onLocationResult(@NonNull LocationResult locationResult) {
                    // Only locations since the race start are used
                    for (Location location : locationResult.getLocations()) {
                        // Fixes older than the race start are dropped; unlike the last known fix,
                        // no minTime margin applies.
                        if (location.getTime() >= getStartTime()) {
                            // Save last location in current point.
                            updateStatistics(System.currentTimeMillis());
                            lastLocation = new RacerLocation(courseId,
                                    location.getLatitude(), location.getLongitude(),
                                    location.getAltitude(), location.getTime());
                            lastLocation.setRaceTime(Math.max(System.currentTimeMillis()
                                    - startTime - pauseTime, 0));
                            lastLocation.save();

                            Log.d("SH", String.format("Current %s location:lat %f, " +
                                                    "long %f" + ", ele %f",
                                            location.getProvider(), lastLocation.getLatitude(),
                                            lastLocation.getLongitude(),
                                            lastLocation.getElevation()));
                           // Check here for a check point entry condition
                            if (currentCourse != null && currentCourse.getCheckPoints().size() > 0) {
                                checkForCheckPointEntry(lastLocation);
                            }
                        }
                    }
                }
            };
            // Register for a location callback
            fusedLocationClient.requestLocationUpdates(request, locationCallback, serviceLooper);
            return true;
        }

        private void updateStatistics(long current) {
            // The first call only records its time; later calls measure the gap in ms since the
            // previous call.
            if (llast > 0 && ln > 0) {
                // ln counts intervals including this one, so the running average of gaps 1000 then
                // 1200 is 1100. A min of 0 means unset.
                int last = (int) (current - llast);
                // Get the maximum
                if (last > stats[0]) stats[0] = last;
                // Get minimum
                if (last < stats[1] || stats[1] == 0) stats[1] = last;
                // Get average
                stats[2] = (int) ((stats[2] * (double) (ln-1) + (double)last)/
                        (double)ln);
            }
            ln++;
            llast = current;
        }



        // This is to see if a check point was visited correctly in this
        // location update.
        // The course keeps the minimal distance to the next check point so far
        // and at which location it happened.
        // When the racer leaves the check point radius, the check point is
        // visited, so save it and send it to the races server.

        // This routine is called for every new location update. It classifies possible
        // candidate check point entry locations in the current course
        private void checkForCheckPointEntry(RacerLocation current) {
            CheckPoint next = currentCourse.getChkPoint();
            if (next == null) return;
            // First look if we are exiting a check point recently visited
            // We exit from the next check point, not from previous!
            // Do a dummy calculation of the current lap to see if it is above
            // threshold
            long now = System.currentTimeMillis();
            CheckPoint prev = currentCourse.previousCheckPoint();

            // Lap time runs from the previous check point's time, or from the course time when
            // that check point has none yet.
            long lap = now - ((prev.getTime() > 0) ? prev.getTime() : currentCourse.getTime());

            // Exit test: the fix is outside the radius while the closest distance recorded so far
            // is inside it. 1E08 is the reset value meaning no point inside yet.
            if (next.distanceTo(current) >= next.getRadius() &&
                    currentCourse.getDistanceToChkPoint() < next.getRadius()) {
                // The racer is exiting the next check point, time to save the
                // minimum distance location and save
                Log.d("SH", String.format("Racer exited checkpoint %d, lap " +
                        "time %d", next.getNumber(), lap));
                // getShortestLap is in seconds; with 60, a lap under 60000 ms is ignored. The
                // saved point is the closest fix inside the radius, not the exit fix.
                if (lap >= currentCourse.getShortestLap() * 1000L) {
                    next.setTime(now);
                    RacerLocation chkpt = saveCheckPoint(
                            currentCourse.getClosestLatitude(),
                            currentCourse.getClosestLongitude(),
                            currentCourse.getDistanceToChkPoint(),
                            currentCourse.getClosestTime());
                    // We should validate this check point
                    if (shouldSendCheckPoint(chkpt)) {
                        // Only an accepted check point advances the expected number and is saved;
                        // a held one leaves the course expecting the same check point.
                        sendCheckPoint(chkpt);
                        currentCourse.setChkPointNumber(currentCourse.nextCheckPoint(next.getNumber()));
                        currentCourse.setExpectedChkPoint(currentCourse.getChkPointNumber());
                        next.save();
                    }
                }
                // Reset after every exit, accepted or not, so the next check point starts from
                // scratch.
                currentCourse.setDistanceToChkPoint(1E08);
                currentCourse.setClosestTime(0);
                currentCourse.save();
            }

            // Now look if we are inside any check point
            CheckPoint inside = currentCourse.findCheckPoint(current);
            if (inside != null) {
                double distance = inside.distanceTo(current);
                // We are inside a check point
                if (distance < currentCourse.getDistanceToChkPoint()) {
                    Log.d("SH", String.format("Racer inside checkpoint %d, " +
                        "distance %f", inside.getNumber(), distance));
                    currentCourse.setDistanceToChkPoint(distance);
                    currentCourse.setClosestTime(current.getTime());
                    currentCourse.setClosestLatitude(current.getLatitude());
                    currentCourse.setClosestLongitude(current.getLongitude());
                    // Check if it is the last check point of the course
                    if (currentCourse.isLastCheckPoint()) {
                        // If lap is above threshold, then this location
                        // represents both a check point AND a finish point for the race.
                        // It is queued as a FINISH location and the UI is told
                        // to stop tracking.
                        // Make the final point radius the distance to it
                        if (lap >= currentCourse.getShortestLap() * 1000L) {
                            // The last check point finishes the race on entry, without waiting for
                            // the exit, with the distance to its centre stored as the radius.
                            current.setRadius(distance);
                            current.setNumber(inside.getNumber());
                            current.setLapNumber(inside.getNumber()
                                    * currentCourse.getCurrentLap());
                            current.setType(4);
                            // Flush a pending location to the queue first, if available,
                            // so the check point is signaled before the finish
                            ArrayList<RacerLocation> locs = new ArrayList<>();
                            // The pending check point goes first in the same batch so the server
                            // sees it before the finish.
                            if (currentCourse.getLastCheckPointLocation() != null) {
                                locs.add(currentCourse.getLastCheckPointLocation());
                                currentCourse.setLastCheckPointLocation(null);
                            }
                            // Add the last location
                            synchronized (syncObject) {
                                locs.add(current);
                                // Only queued here; the next periodic send posts it.
                                retryQueue.add(locs);
                            }
                            Log.d("SH", "Racer finished, send STOP_TRACKING to UI");
                            // Tell the interested UI to stop tracking!
                            final Intent stopTrackingIntent = new Intent(LocationService.class.getName());
                            stopTrackingIntent.setPackage(theApp.getPackageName());
                            stopTrackingIntent.putExtra("eventtype", STOP_TRACKING);
                            stopTrackingIntent.putExtra("Location", current);
                            theApp.sendBroadcast(stopTrackingIntent);
                            current.save();
                        } else {
                            // This location was rejected!
                            currentCourse.setDistanceToChkPoint(1E08);
                            currentCourse.setClosestTime(0);
                        }
                    }
                }
                // Save the course in any case!!
                currentCourse.save();
            }

            CheckPoint.nextFakeIndex();
        }

        private boolean shouldSendCheckPoint(RacerLocation loc) {
            boolean send = true;
            // Order is enforced only on single-lap courses with more than two check points;
            // otherwise every check point is sent and any held one is dropped.
            if (!currentCourse.isMultiLap() && currentCourse.getCheckPoints().size() > 2) {
                CheckPoint chk = currentCourse.getCheckPoint(loc.getNumber());
                Log.d("SH", String.format("Check point %d, expected %d",
                        chk.getNumber(), currentCourse.getExpectedChkPoint()));
                // The expected check point is sent and any held out-of-order one is discarded.
                if (loc.getNumber() == currentCourse.getExpectedChkPoint()) {
                    // This is ok, this is the current expected check point
                    Log.d("SH", String.format("Got expected check point %d, " +
                            "send it", chk.getNumber()));
                    chk.setVisited(true);
                    RacerLocation.delete(currentCourse.getLastCheckPointLocation());
                    currentCourse.setLastCheckPointLocation(null);
                } else if (currentCourse.getLastCheckPointLocation() != null &&
                        loc.getNumber() >= currentCourse.getLastCheckPointLocation().getNumber()) {
                    // If the numbers differ, insert the pending check point in the
                    // retry queue and then send the new check point
                    Log.d("SH", String.format("Send both pending check point %d " +
                                    "and new check point %d",
                            currentCourse.getLastCheckPointLocation().getNumber(),
                            loc.getNumber()));
                    // Reached when the new number is at or past the held one; a different held one
                    // is queued first, then both are marked visited.
                    if (loc.getNumber() != currentCourse.getLastCheckPointLocation().getNumber()) {
                        // Both points are different
                        ArrayList<RacerLocation> locs = new ArrayList<>();
                        locs.add(currentCourse.getLastCheckPointLocation());
                        synchronized (syncObject) {
                            retryQueue.add(locs);
                        }
                        // Also set the pending check point as visited
                        CheckPoint different = currentCourse.getCheckPoint(
                                currentCourse.getLastCheckPointLocation().getNumber());
                        different.setVisited(true);
                        different.save();
                    }
                    chk.setVisited(true);
                    currentCourse.setLastCheckPointLocation(null);
                } else {
                    // Keep this check point as pending for further review
                    Log.d("SH", String.format("Replace pending check point %d " +
                                    "with %d", currentCourse.getLastCheckPointLocation() != null ?
                                    currentCourse.getLastCheckPointLocation().getNumber() : -1,
                            loc.getNumber()));
                    // A number before the held one replaces it and is held instead; nothing is
                    // sent.
                    RacerLocation.delete(currentCourse.getLastCheckPointLocation());
                    currentCourse.setLastCheckPointLocation(loc);
                    send = false;
                }
            } else {
                // Any other situation, our general policy is
                // send always the new loc (thus replacing old pending loc, if any)
                currentCourse.setLastCheckPointLocation(null);
            }
            return send;
        }

        // Save a check point into database, but do not send it
        // Also calculate the number of lap.
        private RacerLocation saveCheckPoint(double lat, double lon, double d, long ts) {
            RacerLocation loc = new RacerLocation(courseId,
                    lat, lon, 0, ts);
            // Type 6 marks a check point location; altitude is stored as 0 and the radius field
            // holds the closest distance.
            loc.setType(6);
            loc.setNumber(currentCourse.getChkPointNumber());
            // Lap number is the check point number times the current lap; race time is clamped at
            // 0.
            loc.setLapNumber(currentCourse.getChkPointNumber() *
                    currentCourse.getCurrentLap());
            loc.setRadius(d);
            loc.setRaceTime(Math.max(ts - startTime - pauseTime, 0));
            loc.save();
            return loc;
        }

        // Send a check point to the server
        private void sendCheckPoint(RacerLocation loc) {
            ArrayList<RacerLocation> chkpt = new ArrayList<>();
            chkpt.add(loc);
            synchronized (syncObject) {
                retryQueue.add(chkpt);
            }
            Message msg = serviceHandler.obtainMessage();
            msg.arg1 = SEND_UPDATE;
            msg.arg2 = NOREPEAT;
            // Sent with NOREPEAT so sendUpdate posts only the queued entries, without adding the
            // current fix, and does not reschedule. It still goes out only for a public course,
            // after the start date, and when a fix newer than the last one sent exists; otherwise
            // it waits in the retry queue for the next periodic send.
            serviceHandler.sendMessageDelayed(msg, 100);
        }

        // Add locations that were not used since a specific timestamp
        // Go directly to the database, but add the locations to the
        // retry queue
        private void addMissingLocationUpdatesSince(long since) {
            ArrayList<RacerLocation> res = theApp.getDatabase().
                    getLocations(courseId, since);
            // Add them to the retry queue, taking care to ignore
            // non normal locations
            ArrayList<RacerLocation> locs = new ArrayList<>();
            Log.d("SH", String.format("%d new locations since last " +
                            "server update %d", res.size(), since));
            synchronized (syncObject) {
                // since advances to each accepted location, thinning the result to one per
                // updatePeriod. With since 0 and period 30000, times 10000, 35000, 50000, 70000
                // keep 35000 and 70000. A location already queued still moves since forward but is
                // not added again.
                for (RacerLocation l : res) {
                    // Include only NORMAL locations at least an update period apart
                    if (l.getType() == 0 &&
                            l.getTime() - since >= updatePeriod) {
                        if (!isInRetryQueue(l)) locs.add(l);
                        since = l.getTime();
                    }
                }
                if (!locs.isEmpty()) retryQueue.add(locs);
            }
            Log.d("SH", String.format("Added %d new locations to retry queue",
                    locs.size()));
        }

        // Looks for the location in the retry queue by database id
        private boolean isInRetryQueue(RacerLocation loc) {
            // retryQueue is changed under syncObject, so callers must hold it while this walks the
            // queue.
            for (ArrayList<RacerLocation> locations : retryQueue) {
                for (RacerLocation l : locations) {
                    if (l.getId() == loc.getId()) return true;
                }
            }
            return false;
        }
    }


}

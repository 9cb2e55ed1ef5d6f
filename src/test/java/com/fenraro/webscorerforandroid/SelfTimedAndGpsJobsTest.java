/*
 * Drives the app's self-timed QR and GPS tracking screens end to end under Robolectric, against a
 * web service reached over HTTP at AppFlow.webService(). Each test first creates organizer races
 * and registrations on that service through the app's own JsonBuilder (organizerRace,
 * siteRegisters). It then walks the screens by taking each started Intent and launching the next
 * activity with its controller kept in screens, so that leave, back and returnTo can replay
 * Android's pause, stop, restart and result order. Location input comes from the shadow
 * LocationManager, and the LocationService is created and bound by hand in startTracking. Outcomes
 * are read back from the service's results endpoint and from the app's database.
 */
package com.fenraro.webscorerforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * From the home rows "QR code self-timed races" and "GPS tracked races": registering
 * for a QR or GPS race on the web service stand-in, running and practising a QR self-timed race
 * (codes handed to the code-scanner stand-in), tracking a GPS race with fixes from the device's
 * location manager (see ShadowFusedLocation), recording a private GPX track, and the GPS archive.
 * The organizers' races are made on the stand-in as the organizer's web site would make them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFusedLocation.class)
public class SelfTimedAndGpsJobsTest {
    /**
     * Both the racer's and the organizer's accounts are created with this password, so asOrganizer
     * and signIn can each sign in with it.
     */
    private static final String PASSWORD = "secret19";
    private static final String QR_ROW = "QR code self-timed races";
    private static final String GPS_ROW = "GPS tracked races";
    /**
     * One hour in milliseconds, used to place race open and close times around the current time.
     */
    private static final long HOUR = 3600_000L;
    /**
     * Shared across all tests of the run; each setUp takes the next value so account e-mails, and
     * the race name in registerForQrRaceThroughSearch, differ from those of earlier tests on the
     * same service.
     */
    private static final AtomicInteger COUNT = new AtomicInteger();

    private MainActivity main;
    private FenraroApplication app;
    private LocationManager locations;
    private String racerEmail;
    private int racerId;
    private String organizerEmail;
    /**
     * Filled by launch for every activity this class builds; leave, back and returnTo look a
     * screen up here to drive its lifecycle, and they do nothing for screens that are not in it.
     */
    private final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();
    /**
     * Set by startTracking and cleared by stopLocationService; tearDown destroys it only if a test
     * ended while it was still running.
     */
    private ServiceController<LocationService> locationService;
    /** Threads left by earlier tests' apps. */
    private final java.util.Set<Thread> earlierThreads = new java.util.HashSet<>(Thread.getAllStackTraces().keySet());

    @Before
    public void setUp() throws Exception {
        // The application instance is fetched only after the main screen has been launched.
        main = AppFlow.launchMain();
        app = FenraroApplication.getInstance();
        // With a counter value of 3 the run tag is "3." followed by the nanosecond clock, which
        // makes the two e-mail addresses unique even when the counter restarts in a fresh run.
        String run = COUNT.incrementAndGet() + "." + System.nanoTime();
        racerEmail = "racer" + run + "@example.org";
        organizerEmail = "organizer" + run + "@example.org";
        // The returned id is kept because the service's racer records are matched to this racer by
        // their UserId.
        racerId = AppFlow.serviceAccount(racerEmail, PASSWORD, "Ada", "Lind");
        AppFlow.serviceAccount(organizerEmail, PASSWORD, "Olle", "Berg");
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider has to be enabled before LocationService asks it for updates;
        // startTracking waits for that request to appear.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The FileProvider cache is cleared before the test as well as after it, so roots left
        // from a test in another class are dropped too.
        forgetFileProviderRoots();
    }

    @After
    public void tearDown() throws Exception {
        // If a test failed between startTracking and stopLocationService, the service would
        // otherwise stay created into the next test.
        if (locationService != null)
            locationService.destroy();
        // The race updater's timer and downloads are stopped so that no upload or refresh from
        // this test reaches the next test's database or service state.
        app.getRaceUpdater().stopTimer();
        app.getRaceUpdater().stopUpdates();
        forgetFileProviderRoots();
    }

    // ------------------------------------------------------------------ 60: register

    /**
     * QR code self-timed races > Register for race: the app asks for an account, searches the
     * service's QR races and opens the chosen race's registration page with the account's token.
     * Once the site has registered the racer, My upcoming races lists the race.
     */
    @Test
    public void registerForQrRaceThroughSearch() throws Exception {
        long now = System.currentTimeMillis();
        String name = "Hill Climb QR " + COUNT.get();
        // The race opened an hour ago and closes a day from now, so the search lists it as open
        // for registration.
        int raceId = organizerRace(name, true, now - HOUR, now + 24 * HOUR, new JSONObject());
        SelfTimedRaces qr = homeRow(QR_ROW, SelfTimedRaces.class);
        // Option 1 of the QR row is Register for race; with no valid account the screen first
        // starts MyAccount, which signIn handles.
        AppFlow.clickRow(qr.findViewById(R.id.options), 1);
        signIn(qr);
        SearchRaces search = next(qr, SearchRaces.class);
        // Runs the pending fragment transactions so the search form's views exist before Submit is
        // clicked.
        search.getFragmentManager().executePendingTransactions();
        search.findViewById(R.id.submit).performClick();
        // The search runs in the background, so the result list only starts once the service has
        // answered.
        AppFlow.waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        RaceList found = next(search, RaceList.class);
        ListView rows = found.findViewById(R.id.races);
        int position = 0;
        // Other tests' races can be on the same service, so the row is found by its unique name
        // rather than by its position.
        while (!row(rows, position).contains(name))
            position++;

        AppFlow.clickRow(rows, position);
        AppFlow.waitFor(() -> shadowOf(found).peekNextStartedActivity() != null);
        WebPagePanel page = next(found, WebPagePanel.class);
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        // The registration URL is built as registerUrl, then the race id, then the signed-in
        // e-mail and a token.
        assertTrue(url, url.startsWith(FenraroApplication.registerUrl() + raceId + "&emailaddress=" + racerEmail + "&token="));
        // The token is everything after "&token=" (seven characters) and must be exactly 32
        // lowercase hexadecimal digits.
        assertTrue(url, url.substring(url.indexOf("&token=") + 7).matches("[0-9a-f]{32}"));
        assertTrue(AppFlow.texts(page.findViewById(R.id.navbar)).contains(page.getString(R.string.register)));

        // the racer fills in the site's form; the site puts the racer on the race's start list
        siteRegisters(raceId);
        // back restarts the QR screen, which stayed stopped while sign-in, search and the web page
        // ran on top of it.
        back(qr);
        AppFlow.clickRow(qr.findViewById(R.id.options), 0);
        RaceList upcoming = next(qr, RaceList.class);
        ListView registered = upcoming.findViewById(R.id.races);
        // Waits until the update pass has replaced the list's first entries, so the count below is
        // not read from the list's first fill.
        waitForRegistrations(registered);
        // Exactly one row is expected because the racer's account is new in this test and has only
        // this registration.
        assertEquals(1, registered.getAdapter().getCount());
        assertTrue(row(registered, 0).contains(name));
    }

    /**
     * GPS tracked races > Register for GPS race, searching by race id: an id the service does not
     * know shows the failure and opens nothing; the race's id opens its registration page.
     */
    @Test
    public void registerForGpsRaceByRaceId() throws Exception {
        // With location and notification access granted and battery optimisation off, the GPS row
        // opens its options without asking for permissions.
        grantGps();
        long now = System.currentTimeMillis();
        // The race opens an hour from now; it can still be registered for and found by its id.
        int raceId = organizerRace("Island Run", false, now + HOUR, now + 24 * HOUR, gpsOptions());
        SearchRaces search = signedInRow(GPS_ROW, TrackedRaces.class, 1, SearchRaces.class);
        // Choosing search by race id swaps the form; idle and executePendingTransactions make the
        // numeric pad present before typeRaceId uses it.
        search.findViewById(R.id.radio_raceid).performClick();
        AppFlow.idle();
        search.getFragmentManager().executePendingTransactions();

        // No race with id 999 exists on the service, so the search reports "Not Found" in the
        // status bar.
        typeRaceId(search, "999");
        AppFlow.waitFor(() -> statusText(search).equals("Not Found"));
        // After the failed search no screen has been started; the next search with the real id is
        // the first to open one.
        assertNull(shadowOf(search).peekNextStartedActivity());

        typeRaceId(search, String.valueOf(raceId));
        AppFlow.waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        WebPagePanel page = next(search, WebPagePanel.class);
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(FenraroApplication.registerUrl() + raceId + "&emailaddress=" + racerEmail + "&token="));
    }

    // ------------------------------------------------------------------ 61: QR self-timed race

    /**
     * My upcoming races > the race: scanning the start and finish codes times the racer, the
     * times (with the phone's position) go to the service, and the single-run registration is
     * used up.
     */
    @Test
    public void runQrRaceAndUploadTimes() throws Exception {
        // Camera access is needed for the scanner and fine location for the positions attached to
        // each scan.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // The position is set before any scan, so the start scan carries 59.3293, 18.0686, which
        // is checked in FastTaps below.
        shadowOf(locations).simulateLocation(fix(59.3293, 18.0686, 0));
        long now = System.currentTimeMillis();
        int raceId = organizerRace("Hill Climb QR", true, now - HOUR, now + 24 * HOUR, new JSONObject());
        siteRegisters(raceId);
        SelfTimeTimingPoints timing = openUpcomingQrRace();
        ListView points = timing.findViewById(R.id.list);
        assertEquals("Hill Climb QR", ((TextView) timing.findViewById(R.id.race_name)).getText().toString());
        // The two rows come from the two-point lap list that organizerRace gives every self-timed
        // race.
        assertEquals("Scan the code for Start\nScan the code for Finish\n", rows(points));

        // In the timing points list, position 1 is the Start row and position 2 the Finish row.
        scan(timing, points, 1, "HC-START");
        // The start scan must have been uploaded and the racer given a service id before the
        // finish is scanned, so the finish upload goes to the same service race.
        waitForFirstLiveUpdate();
        scan(timing, points, 2, "HC-FINISH");
        Race race = app.getCurrentRace();
        // The app posts the racer's run as a self-timed race of its own; the wait ends once that
        // race's first racer is marked Finished.
        JSONObject posted = waitForSelfTimedPost(race, result -> result.optInt("Finished") == 1);

        Racer racer = race.getRacers(true).get(0);
        assertTrue(racer.done());
        // the upload is confirmed: the posting notice closes and the results can be viewed
        AlertDialog posting = ShadowAlertDialog.getLatestAlertDialog();
        AppFlow.waitFor(() -> !posting.isShowing());
        String shown = rows(points);
        // The time row shows the Time label followed by the racer's order time formatted by
        // Racer.formatTime.
        assertTrue(shown, shown.contains(timing.getString(R.string.Time) + "\n" + Racer.formatTime(racer.getOrderTime(false, false))));
        assertTrue(shown, shown.contains(timing.getString(R.string.viewwebresults)));
        // The app keeps the LinkUrl from the service's answer as the race's URL.
        assertEquals(posted.getString("LinkUrl"), race.getUrl());
        // Position 4 is the row that shows the web results once the times are posted.
        AppFlow.clickRow(points, 4);
        AppFlow.waitFor(() -> shadowOf(timing).peekNextStartedActivity() != null);
        Intent browse = shadowOf(timing).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        // The browser link is the race's URL with the racer's e-mail and token added.
        assertTrue(browse.getDataString(), browse.getDataString().startsWith(race.getUrl() + "&emailaddress=" + racerEmail + "&token="));
        JSONObject result = posted.getJSONArray("Racers").getJSONObject(0);
        assertEquals("Ada Lind", result.getString("Name"));
        assertEquals(racerId, result.getInt("UserId"));
        // The service holds the race time in seconds and the app in milliseconds; with a run of
        // 12345 ms the service has 12.345, and the tolerance is one millisecond.
        assertEquals(racer.getRaceTime() / 1000.0, result.getDouble("RaceTime"), 0.001);
        assertEquals(1, posted.getInt("SelfTimed"));
        // TemplateId ties the racer's posted race to the organizer's race it was run for.
        assertEquals(raceId, posted.getInt("TemplateId"));
        // The first entry of FastTaps is the start scan, carrying the scanned code and the
        // position simulated before it.
        JSONObject start = posted.getJSONArray("FastTaps").getJSONObject(0);
        assertEquals("HC-START", start.getString("RfidTag"));
        assertEquals(59.3293, start.getDouble("Latitude"), 1e-6);
        assertEquals(18.0686, start.getDouble("Longitude"), 1e-6);
        // single run: the registration is used up
        assertNull(app.getDatabase().getRaceByFenraroId(raceId, app.getAccountId(), 0));
    }

    /** A two-lap QR race whose laps have codes but no names: its points are Start, Lap 1 and Finish. */
    @Test
    public void qrRaceLapsWithoutNames() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        long now = System.currentTimeMillis();
        // The site options are put after organizerRace's own fields, so Laps, RaceClasses and
        // RaceLapNames here replace the default Start and Finish list with three points.
        int raceId = organizerRace("Hill Climb QR", true, now - HOUR, now + 24 * HOUR, new JSONObject().put("Laps", 2)
                .put("RaceClasses", new JSONArray().put(new JSONObject().put("Name", Distance.DEFAULT_NAME).put("Laps", 2).put("Length", 0)))
                .put("RaceLapNames", new JSONArray()
                        .put(new JSONObject().put("LapNumber", 0).put("LapName", "").put("QRCode", "HC-START"))
                        .put(new JSONObject().put("LapNumber", 1).put("LapName", "").put("QRCode", "HC-LAP"))
                        .put(new JSONObject().put("LapNumber", 2).put("LapName", "").put("QRCode", "HC-FINISH"))));
        siteRegisters(raceId);
        SelfTimeTimingPoints timing = openUpcomingQrRace();
        // The middle point has an empty LapName, so it is shown as Lap 1 between Start and Finish.
        assertEquals("Scan the code for Start\nScan the code for Lap 1\nScan the code for Finish\n",
                rows(timing.findViewById(R.id.list)));
    }

    /**
     * A wrong code is refused until the right one is scanned; a point passed without its code
     * can still be timed, and the result goes to the service marked as missing a code.
     */
    @Test
    public void qrCodeMistakes() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        long now = System.currentTimeMillis();
        int raceId = organizerRace("Hill Climb QR", true, now - HOUR, now + 24 * HOUR, new JSONObject());
        siteRegisters(raceId);
        SelfTimeTimingPoints timing = openUpcomingQrRace();
        ListView points = timing.findViewById(R.id.list);

        // Tapping the Start row starts the scanner; the request is kept so its result can be
        // returned with returnTo.
        AppFlow.clickRow(points, 1);
        Intent request = shadowOf(timing).getNextStartedActivity();
        leave(timing);
        QRCodeScanner scanner = launch(QRCodeScanner.class, request);
        // decode returns true when the scanner accepted the code for checking; HC-FINISH is the
        // wrong code for Start, so the incorrect-code dialog opens.
        assertTrue(decode(scanner, "HC-FINISH"));
        AlertDialog wrong = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(scanner.getString(R.string.code_incorrect), shadowOf(wrong).getMessage().toString());
        assertFalse(decode(scanner, "HC-START"));   // the scanner waits until Scan again
        // The positive button is Scan again; only after it is pressed will the scanner decode the
        // right code.
        wrong.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        assertTrue(decode(scanner, "HC-START"));
        // Confirms the correct-code dialog, which sets the scanner's result before it is handed
        // back to the timing screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        returnTo(timing, request, scanner);
        assertTrue(app.getCurrentRace().getRacers(true).get(0).started());

        // The racer needs a service id before the second point is timed, as in
        // runQrRaceAndUploadTimes.
        waitForFirstLiveUpdate();
        AppFlow.clickRow(points, 2);
        request = shadowOf(timing).getNextStartedActivity();
        leave(timing);
        scanner = launch(QRCodeScanner.class, request);
        // The time button records the point without a code; after the confirmation, the result
        // carries Valid set to false.
        scanner.findViewById(R.id.time_button).performClick();
        AppFlow.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        assertFalse(shadowOf(scanner).getResultIntent().getBooleanExtra("Valid", true));
        returnTo(timing, request, scanner);

        // A finish recorded without its code still finishes the racer; the service counts one
        // missing code for it.
        JSONObject posted = waitForSelfTimedPost(app.getCurrentRace(), racer -> racer.optInt("Finished") == 1);
        assertEquals(raceId, posted.getInt("TemplateId"));
        assertEquals(1, posted.getJSONArray("Racers").getJSONObject(0).getInt("MissingQRCodes"));
    }

    /** A race whose close time has passed cannot be started: the start scan is refused. */
    @Test
    public void closedQrRaceCannotStart() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        long now = System.currentTimeMillis();
        // Midnight of the current day, used so both times stay on today's date.
        long midnight = RaceUtils.milliSecondsAtMidnight(now);
        // closed earlier today, so the app still lists the registration
        int raceId = organizerRace("Hill Climb QR", true, midnight - 24 * HOUR, midnight + (now - midnight) / 2, new JSONObject());
        siteRegisters(raceId);
        SelfTimeTimingPoints timing = openUpcomingQrRace();

        // Tapping Start shows the race_closed message instead of starting the scanner.
        AppFlow.clickRow(timing.findViewById(R.id.list), 1);
        assertEquals(timing.getString(R.string.race_closed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(timing).peekNextStartedActivity());
        assertFalse(app.getCurrentRace().getRacers(true).get(0).started());
    }

    /** A race whose timing window opens later cannot be started yet: the start scan is refused with the window. */
    @Test
    public void notYetOpenQrRaceCannotStart() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        long now = System.currentTimeMillis();
        // The window opens two hours from now and closes a day from now, so a start scan now falls
        // before it.
        long open = now + 2 * HOUR;
        long close = now + 24 * HOUR;
        int raceId = organizerRace("Hill Climb QR", true, open, close, new JSONObject());
        siteRegisters(raceId);
        SelfTimeTimingPoints timing = openUpcomingQrRace();

        AppFlow.clickRow(timing.findViewById(R.id.list), 1);
        // The expected message formats both window ends with the default locale's short date and
        // time, to match the app's own formatting.
        java.text.DateFormat df = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT);
        assertEquals(timing.getString(R.string.race_not_open, df.format(new java.util.Date(open)), df.format(new java.util.Date(close))),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(timing).peekNextStartedActivity());
        assertFalse(app.getCurrentRace().getRacers(true).get(0).started());
    }

    /** QR code self-timed races > Practice self-timing: a practice race timed on the phone only, dropped on leaving. */
    @Test
    public void practiceQrSelfTiming() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        SelfTimedRaces qr = homeRow(QR_ROW, SelfTimedRaces.class);
        // Option 2 of the QR row is Practice self-timing.
        AppFlow.clickRow(qr.findViewById(R.id.options), 2);
        SelfTimePractice practice = next(qr, SelfTimePractice.class);
        practice.findViewById(R.id.start_button).performClick();
        AppFlow.idle();
        // Starting the practice goes back through the main screen and the QR screen before the
        // timing points open, so each of the three is built in turn.
        MainActivity home = next(practice, MainActivity.class);
        SelfTimedRaces qr2 = next(home, SelfTimedRaces.class);
        SelfTimeTimingPoints timing = next(qr2, SelfTimeTimingPoints.class);
        Race race = app.getCurrentRace();
        assertTrue(race.isPractice());
        ListView points = timing.findViewById(R.id.list);

        // The practice race's points take the codes Start and Finish.
        scan(timing, points, 1, "Start");
        scan(timing, points, 2, "Finish");
        Racer racer = race.getRacers(true).get(0);
        AppFlow.waitFor(racer::done);
        AppFlow.waitFor(() -> rows(points).contains(timing.getString(R.string.Time)));
        assertTrue(rows(points).contains(Racer.formatTime(racer.getOrderTime(false, false))));
        // nothing went to the service
        assertFalse(get("selftimed?registered=0").toString().contains("Practice race"));

        // The left button leaves the timing screen, and leaving a practice race deletes it from
        // the database.
        timing.findViewById(R.id.leftBtn_layout).performClick();
        AppFlow.idle();
        assertNull(app.getDatabase().getRaceById(race.getId(), 127));
    }

    // ------------------------------------------------------------------ 62: GPS race

    /**
     * My GPS races > the race: the course comes from the service, the follow link is shared,
     * the map opens; Start tracks the racer with the location service, whose fixes go to the
     * service until the finish check point ends the race there and the app shows its course info.
     */
    @Test
    public void trackGpsRaceAndShareFollowLink() throws Exception {
        grantGps();
        long now = System.currentTimeMillis();
        // The race opened a minute ago, so tracking may start at once.
        int raceId = organizerRace("Island Run", false, now - 60_000L, now + 24 * HOUR, gpsOptions());
        siteRegisters(raceId);
        RaceList races = signedInRow(GPS_ROW, TrackedRaces.class, 0, RaceList.class);
        ListView rows = races.findViewById(R.id.races);
        // The condition is always true, so this only waits until the list has rows.
        AppFlow.waitForRows(rows, () -> true);
        assertTrue(row(rows, 0).contains("Island Run"));
        AppFlow.clickRow(rows, 0);
        // The request is kept and the list screen stopped by hand, so the tracking screen's result
        // can be delivered back to it at the end.
        Intent trackRequest = shadowOf(races).getNextStartedActivity();
        leave(races);
        TrackRacer track = launch(TrackRacer.class, trackRequest);
        // The share button becomes visible only once the race's course has been loaded.
        AppFlow.waitFor(() -> track.findViewById(R.id.share_button).getVisibility() == View.VISIBLE);

        track.findViewById(R.id.share_button).performClick();
        // The share action starts a chooser whose EXTRA_INTENT holds the actual send intent.
        Intent shared = shadowOf(track).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The follow link is followUrl formatted with the race id.
        assertEquals(String.format(FenraroApplication.followUrl(), raceId), shared.getStringExtra(Intent.EXTRA_TEXT));

        track.findViewById(R.id.location_button).performClick();
        MapActivity map = next(track, MapActivity.class);
        // The course points are handed to the map through the application's object store, and the
        // map removes them when it takes them.
        assertNull(app.findObject("CoursePoints"));   // the map took the course
        map.findViewById(R.id.leftBtn_layout).performClick();
        AppFlow.idle();
        assertTrue(map.isFinishing());
        back(track);

        // From here on LocationService runs as Android would run it; see startTracking.
        startTracking(track);
        // The course the start created for the race is the only course of this new account.
        Course course = app.getDatabase().findCourses(app.getAccountId()).get(0);
        assertEquals(raceId, course.getWsRaceId());
        // The position lies on the Start check point (radius 30) and is sent to the service as
        // type 1.
        shadowOf(locations).simulateLocation(fix(59.3300, 18.0600, 1000));
        JSONObject atStart = waitForRacerAtService(raceId, racer -> racer.has("Locations"));
        assertEquals(1, atStart.getJSONArray("Locations").getJSONObject(0).getInt("Type"));   // the start

        // the finish check point ends the race: the screen closes with the course for its info
        shadowOf(locations).simulateLocation(fix(59.3400, 18.0700, 5000));
        AppFlow.waitFor(track::isFinishing);
        // The tracking screen closes with RESULT_OK so the race list can show the course info.
        assertEquals(Activity.RESULT_OK, shadowOf(track).getResultCode());
        // the finish, with the racer's location, is told to this app only
        Intent finish = shadowOf(app).getBroadcastIntents().stream()
                .filter(sent -> LocationService.class.getName().equals(sent.getAction())).findFirst().get();
        assertEquals(app.getPackageName(), finish.getPackage());
        // The tracking screen stopped the service on finishing; this destroys it and waits until
        // GPS updates are no longer requested.
        stopLocationService();
        JSONObject finished = waitForRacerAtService(raceId, racer -> racer.optInt("Finished") == 1);
        JSONArray sent = finished.getJSONArray("Locations");
        JSONObject last = sent.getJSONObject(sent.length() - 1);
        // The last location sent is the finish, type 4, at the finish check point's latitude.
        assertEquals(4, last.getInt("Type"));
        assertEquals(59.34, last.getDouble("Latitude"), 1e-6);
        // The racer's RaceTime is the finish location's RaceTime converted from milliseconds to
        // seconds.
        assertEquals(last.getLong("RaceTime") / 1000.0, finished.getDouble("RaceTime"), 0.001);

        returnTo(races, trackRequest, track);
        // Advances the main looper by a second so the course info screen that the race list starts
        // after a delay gets started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        CourseInfo info = next(races, CourseInfo.class);
        assertEquals("Island Run", ((TextView) info.findViewById(R.id.coursename)).getText().toString());
        // The finish is saved on the course, and it is marked posted once the service has
        // answered.
        assertTrue(app.getDatabase().getCourseById(course.getId()).isFinished());
        // the service's answer to the finish marks the course posted
        AppFlow.waitFor(() -> app.getDatabase().getCourseById(course.getId()).isPosted());
    }

    /**
     * Location access is asked for on the GPS row; refused, the app explains and opens nothing.
     * A race that creates results cannot be started before its start time.
     */
    @Test
    public void gpsRaceNeedsLocationAccessAndItsStartTime() throws Exception {
        ListView options = main.findViewById(R.id.options);
        // No location permission has been granted yet, so tapping the GPS row asks for it.
        AppFlow.clickRow(options, homeRowPosition(GPS_ROW));
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());
        // Both permissions are refused; -1 is Android's PERMISSION_DENIED.
        main.onRequestPermissionsResult(MainActivity.REQUEST_FINE_LOCATION_PERMISSIONS,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {-1, -1});
        AppFlow.idle();
        // The refusal is explained in a dialog titled with location_permission_denied, and no
        // screen opens.
        assertEquals(main.getString(R.string.location_permission_denied),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(main).peekNextStartedActivity());

        grantGps();
        long now = System.currentTimeMillis();
        // tracking opens on the start's day
        int raceId = organizerRace("Island Run", false, now + 26 * HOUR, now + 48 * HOUR, gpsOptions());
        siteRegisters(raceId);
        RaceList races = signedInRow(GPS_ROW, TrackedRaces.class, 0, RaceList.class);
        ListView rows = races.findViewById(R.id.races);
        AppFlow.waitForRows(rows, () -> true);
        AppFlow.clickRow(rows, 0);
        TrackRacer track = next(races, TrackRacer.class);
        track.findViewById(R.id.start_button).performClick();
        AppFlow.idle();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Only the first ten characters of too_early_for_tracking are compared, so only that
        // prefix of the message is checked.
        assertTrue(message, message.startsWith(track.getString(R.string.too_early_for_tracking).substring(0, 10)));
        // No location service was started and the start button stays enabled for a later try.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(track.findViewById(R.id.start_button).isEnabled());
    }

    // ------------------------------------------------------------------ 63: private GPX track

    /**
     * GPS tracked races > Create GPX file: a private course is tracked (with a pause) and kept
     * on the phone, named after its start; nothing is sent. Leaving an unused track drops it.
     */
    @Test
    public void recordPrivateGpxTrack() throws Exception {
        grantGps();
        TrackedRaces gps = homeRow(GPS_ROW, TrackedRaces.class);
        // Option 2 of the GPS row is Create GPX file; it asks for an account first.
        AppFlow.clickRow(gps.findViewById(R.id.options), 2);
        signIn(gps);
        TrackRacer track = next(gps, TrackRacer.class);
        // A private track has nothing to share, so the share button is gone and the GPS disclaimer
        // is shown instead.
        assertEquals(View.GONE, track.findViewById(R.id.share_button).getVisibility());
        assertEquals(View.VISIBLE, track.findViewById(R.id.gpsdisclaimer).getVisibility());

        startTracking(track);
        Course course = app.getDatabase().findCourses(app.getAccountId()).get(0);
        // The private course's name is shown on the tracking screen.
        assertTrue(course.isPrivate());
        assertEquals(course.getName(), ((TextView) track.findViewById(R.id.coursename)).getText().toString());
        shadowOf(locations).simulateLocation(fix(59.3300, 18.0600, 1000));
        shadowOf(locations).simulateLocation(fix(59.3310, 18.0610, 2000));
        // The second argument to getCourseById loads the course's saved locations; both positions
        // must be stored before pausing.
        waitWithClock(() -> app.getDatabase().getCourseById(course.getId(), true).getLocations().size() >= 2);

        // pause, then go on
        track.findViewById(R.id.pause_button).performClick();
        // Pausing relabels the button to resume tracking and saves the course as paused.
        AppFlow.idle();
        assertEquals(track.getString(R.string.resume_tracking), ((TextView) track.findViewById(R.id.pause_button)).getText().toString());
        assertTrue(app.getDatabase().getCourseById(course.getId()).isPaused());
        // Pausing stops the location service, so its stop is consumed here before tracking
        // resumes.
        stopLocationService();
        // Resuming goes through the same pause button, which starts the location service again.
        startTracking(track, R.id.pause_button);
        shadowOf(locations).simulateLocation(fix(59.3320, 18.0620, 3000));
        waitWithClock(() -> app.getDatabase().getCourseById(course.getId(), true).getLocations().size() >= 3);

        track.findViewById(R.id.stop_button).performClick();
        AppFlow.idle();
        // Confirms stopping; the screen finishes and stops the service.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        stopLocationService();
        assertTrue(track.isFinishing());
        Course recorded = app.getDatabase().getCourseById(course.getId(), true);
        assertTrue(recorded.isFinished());
        // A private track is finished but never posted.
        assertFalse(recorded.isPosted());
        ArrayList<RacerLocation> kept = recorded.getLocations();
        assertEquals(59.3300, kept.get(0).getLatitude(), 1e-6);
        // The kept track runs from the first position before the pause to the one after it.
        assertEquals(59.3320, kept.get(kept.size() - 1).getLatitude(), 1e-6);

        // an unused track is not kept
        back(gps);
        // Opening Create GPX file again creates a second course straight away, since the account
        // is already signed in.
        AppFlow.clickRow(gps.findViewById(R.id.options), 2);
        TrackRacer unused = next(gps, TrackRacer.class);
        assertEquals(2, app.getDatabase().findCourses(app.getAccountId()).size());
        unused.findViewById(R.id.leftBtn_layout).performClick();
        AppFlow.idle();
        // Leaving a track that was never started deletes its course, leaving only the recorded
        // one.
        assertEquals(1, app.getDatabase().findCourses(app.getAccountId()).size());
    }

    // ------------------------------------------------------------------ 64: GPS archive

    /** My GPS archive > a private track: save it as a GPX file, e-mail it, delete it. */
    @Test
    public void gpsArchiveSavesEmailsAndDeletesTrack() throws Exception {
        grantGps();
        TrackedRaces gps = homeRow(GPS_ROW, TrackedRaces.class);
        // Option 3 of the GPS row is My GPS archive.
        AppFlow.clickRow(gps.findViewById(R.id.options), 3);
        signIn(gps);
        // The track is saved after sign-in but before the archive screen is built, so the archive
        // lists it when it loads.
        Course course = recordedTrack("Morning jog", 0, false);
        RecordedCourses archive = next(gps, RecordedCourses.class);
        ListView list = archive.findViewById(R.id.courselist);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(row(list, 0).contains("Morning jog"));

        // Save GPX file: the user picks where the document goes
        AppFlow.clickRow(list, 0);
        // Items are picked by their text from the app's option array; index 1 is Save GPX file.
        clickItem(archive.getResources().getStringArray(R.array.gps_race_option)[1]);
        Intent create = shadowOf(archive).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("Morning jog.gpx", create.getStringExtra(Intent.EXTRA_TITLE));
        // The chosen file is reported back as a file URI in the cache folder; the app writes the
        // GPX document to it.
        File picked = new File(archive.getCacheDir(), "picked.gpx");
        shadowOf(archive).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AppFlow.idle();
        String gpx = Files.readString(picked.toPath());
        assertTrue(gpx, gpx.contains("<name>Morning jog</name>"));
        // Track points are written with six decimal places, matching the positions saved by
        // recordedTrack.
        assertTrue(gpx, gpx.contains("<trkpt lat=\"59.330000\" lon=\"18.060000\">"));
        assertTrue(gpx, gpx.contains("<trkpt lat=\"59.332000\" lon=\"18.062000\">"));

        // Email GPX file: the file goes to the mail app through the file provider
        AppFlow.clickRow(list, 0);
        // Index 0 of the option array is Email GPX file.
        clickItem(archive.getResources().getStringArray(R.array.gps_race_option)[0]);
        Intent mail = shadowOf(archive).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("Morning jog", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The attachment is read back through the content resolver, which resolves it through the
        // FileProvider roots cleared in setUp.
        try (InputStream in = app.getContentResolver().openInputStream(attached.get(0))) {
            // Time elements are removed from both documents before comparing, so only the rest of
            // the content has to match.
            assertEquals(gpx.replaceAll("<time>[^<]*</time>", ""), new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<time>[^<]*</time>", ""));
        }

        // Delete
        AppFlow.clickRow(list, 0);
        // Index 2 deletes the course at once; the list becomes empty and the database no longer
        // has it.
        clickItem(archive.getResources().getStringArray(R.array.gps_race_option)[2]);
        assertEquals(0, list.getAdapter().getCount());
        assertNull(app.getDatabase().getCourseById(course.getId()));
    }

    /**
     * My GPS archive > a GPS race whose locations never reached the service: its info screen
     * posts them, links to the results and deletes the course.
     */
    @Test
    public void gpsArchivePostsRaceLocationsAndDeletesIt() throws Exception {
        grantGps();
        long now = System.currentTimeMillis();
        int raceId = organizerRace("Island Run", false, now - HOUR, now + 24 * HOUR, gpsOptions());
        TrackedRaces gps = homeRow(GPS_ROW, TrackedRaces.class);
        AppFlow.clickRow(gps.findViewById(R.id.options), 3);
        signIn(gps);
        // A finished race track with results, none of its locations posted.
        Course course = recordedTrack("Island Run", raceId, true);
        RecordedCourses archive = next(gps, RecordedCourses.class);
        AppFlow.clickRow(archive.findViewById(R.id.courselist), 0);
        CourseInfo info = next(archive, CourseInfo.class);
        ListView options = info.findViewById(R.id.options);

        // Option 3 posts the locations; the status bar then shows locations_posted.
        AppFlow.clickRow(options, 3);   // Post results
        AppFlow.waitFor(() -> statusText(info).equals(info.getString(R.string.locations_posted)));
        JSONObject racer = waitForRacerAtService(raceId, r -> r.optInt("Finished") == 1);
        // All three locations saved by recordedTrack reach the service under this racer's user id.
        assertEquals(3, racer.getJSONArray("Locations").length());
        assertEquals(racerId, racer.getInt("UserId"));
        assertTrue(app.getDatabase().getCourseById(course.getId()).isPosted());

        AppFlow.clickRow(options, 2);   // View results on the web
        AppFlow.waitFor(() -> shadowOf(info).peekNextStartedActivity() != null);
        Intent browse = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        // The results link is resultUrl with the course's result id and the racer's e-mail.
        assertTrue(browse.getDataString(), browse.getDataString().startsWith(FenraroApplication.resultUrl() + course.getWsResultId() + "&emailaddress=" + racerEmail));

        AppFlow.clickRow(options, 4);   // Delete
        // The negative button cancels deleting; the course is still there.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppFlow.idle();
        assertNotNull(app.getDatabase().getCourseById(course.getId()));
        AppFlow.clickRow(options, 4);
        // Confirming deletes the course and closes the info screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        assertTrue(info.isFinishing());
        assertNull(app.getDatabase().getCourseById(course.getId()));
    }

    // ------------------------------------------------------------------ the organizer's side

    /**
     * The organizer's race on the service, as its web site makes it: the header the app's own
     * JsonBuilder gives for such a race under the organizer's account, with what only the site
     * sets (online registration, timing point codes, close time, GPS options).
     */
    private int organizerRace(String name, boolean selfTimed, long open, long close, JSONObject site) throws Exception {
        // The header is built while the organizer's account is set in the app, so the race is made
        // under that account.
        return asOrganizer(() -> {
            // The local race only serves to build the header; the finally block deletes it so it
            // does not remain among the app's races.
            Race race = Race.createNewRace(name, Race.StartType.Individual);
            try {
                race.setSport("Running");
                race.setLocation("Stockholm, Sweden");
                race.setRaceDate(open);
                race.setSelfTimed(selfTimed);
                // Exactly one of self-timing and GPS tracking is set.
                race.setGpsTracking(!selfTimed);
                JSONObject header = new JSONObject(new JsonBuilder().raceHeaderToString(race, 0, true));
                // StartTime gets the open time, and EndTime the close time with its time zone.
                header.put("StartTime", Dates.toStringISOTime(open));
                header.put("EndTime", Dates.toStringWithTimeZone(close));
                header.put("OnlineRegistration", 1);
                // Every self-timed race gets a two-point lap list, Start with code HC-START and
                // Finish with code HC-FINISH, unless site replaces it.
                if (selfTimed) {
                    header.put("QRLapNames", 1);
                    header.put("RaceLapNames", new JSONArray()
                            .put(new JSONObject().put("LapNumber", 0).put("LapName", "Start").put("QRCode", "HC-START"))
                            .put(new JSONObject().put("LapNumber", 1).put("LapName", "Finish").put("QRCode", "HC-FINISH")));
                }
                // The site's options are put last, so a key given in site overrides the same key
                // set above.
                for (Iterator<String> keys = site.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    header.put(key, site.get(key));
                }
                // The service's answer carries the new race's id.
                return AppFlow.post("race", header).getInt("RaceId");
            } finally {
                Race.deleteRace(race);
            }
        });
    }

    /** The options of a GPS race with results, its course and a start and a finish check point. */
    private static JSONObject gpsOptions() throws Exception {
        // The course has three points; the Start check point lies on the first and the Finish
        // check point on the last, each with a 30 radius.
        return new JSONObject().put("CourseMap", 1).put("CreateResults", 1).put("LocationReportFreq", 30)
                .put("Course", new JSONObject()
                        .put("CoursePoints", new JSONArray().put(point(59.3300, 18.0600)).put(point(59.3350, 18.0650)).put(point(59.3400, 18.0700)))
                        .put("CheckPoints", new JSONArray()
                                .put(point(59.3300, 18.0600).put("Number", 0).put("Radius", 30).put("Name", "Start"))
                                .put(point(59.3400, 18.0700).put("Number", 1).put("Radius", 30).put("Name", "Finish"))));
    }

    /** The site's registration form done: the racer joins the race's start list. */
    private void siteRegisters(int raceId) throws Exception {
        asOrganizer(() -> {
            // A temporary race holding only the racer's entry, posted with the organizer's race id
            // so the service adds the racer to that race.
            Race race = Race.createNewRace("start list", Race.StartType.Individual);
            try {
                race.setWsRaceId(raceId);
                Racer racer = race.createNewRacer("Ada Lind", 7, false, false);
                // The e-mail and user id let the service and the app match this entry to the
                // signed-in racer.
                racer.setEmail(racerEmail);
                racer.setUserId(racerId);
                return AppFlow.post("racer", new JSONObject(new JsonBuilder().racersToString(race, race.getRacers(), 0, 100, 0, false)));
            } finally {
                Race.deleteRace(race);
            }
        });
    }

    /** Runs the app's own builders under the organizer's account, then puts the user's back. */
    private <T> T asOrganizer(Callable<T> work) throws Exception {
        // The racer's account name and password are kept so they can be restored afterwards.
        String name = app.getAccountName();
        String password = app.getAccountPassword();
        app.setAccountName(organizerEmail);
        app.setAccountPassword(PASSWORD);
        try {
            return work.call();
        } finally {
            app.setAccountName(name);
            app.setAccountPassword(password);
        }
    }

    /**
     * A finished track as the location service leaves it: three fixes, the last one the finish,
     * for the GPS race raceId (0: a private track); none of them sent.
     */
    private Course recordedTrack(String name, int raceId, boolean results) {
        // The track started an hour ago.
        long start = System.currentTimeMillis() - HOUR;
        Course course = Course.createCourse(name, raceId, app.getAccountId(), start, 0, 30, false, results, false);
        // A race id of 0 marks the track as private.
        course.setPrivate(raceId == 0);
        course.setTime(start);
        course.setStarted(true);
        course.setFinished(true);
        // The finish lies ten minutes after the start, the race time of the last location.
        course.setFinishTime(start + 600_000L);
        course.save();
        // These positions are the ones the GPX and posting checks expect.
        double[][] track = {{59.3300, 18.0600}, {59.3310, 18.0610}, {59.3320, 18.0620}};
        for (int i = 0; i < track.length; i++) {
            // Locations are five minutes apart: start, start plus 300000 ms and start plus 600000
            // ms.
            RacerLocation location = new RacerLocation(course.getId(), track[i][0], track[i][1], 12, start + i * 300_000L);
            // The first location is the start (type 1), the last is the finish (type 4), and the
            // one between is type 0.
            location.setType(i == 0 ? 1 : i == track.length - 1 ? 4 : 0);
            location.setRaceTime(i * 300_000L);
            location.setTimeStamp(start + i * 300_000L);
            location.save();
        }
        return course;
    }

    // ------------------------------------------------------------------ driving the app

    private int homeRowPosition(String label) {
        // Home rows are found by their label, so a change in their order does not move the tests.
        return AppFlow.rowOf(main.findViewById(R.id.options), label);
    }

    private <T extends Activity> T homeRow(String label, Class<T> expected) {
        AppFlow.clickRow(main.findViewById(R.id.options), homeRowPosition(label));
        return next(main, expected);
    }

    /** A home row's screen, one of its options (signing in there), and the screen that option opens. */
    private <T extends Activity> T signedInRow(String label, Class<? extends Activity> screen, int option, Class<T> expected) {
        // The home row's screen asks for an account when the option is chosen, and signIn returns
        // to it before the option's own screen starts.
        Activity rows = homeRow(label, screen);
        AppFlow.clickRow(rows.findViewById(R.id.options), option);
        signIn(rows);
        return next(rows, expected);
    }

    /** Location and notifications allowed, battery restrictions off: the GPS row opens at once. */
    private void grantGps() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        // Ignoring battery optimisations keeps the GPS row from asking the user about them.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    /** The screen asked for an account: sign in there, then Done returns to it. */
    private void signIn(Activity from) {
        // The screen must have started MyAccount; any other started screen fails here.
        Intent request = shadowOf(from).getNextStartedActivity();
        assertEquals(MyAccount.class.getName(), request.getComponent().getClassName());
        leave(from);
        MyAccount account = launch(MyAccount.class, request);
        AppFlow.signInDialog(account, racerEmail, PASSWORD);
        // Waits until the app holds a valid account before pressing Done.
        AppFlow.waitFor(app::hasValidAccount);
        // The right button is Done; it sets MyAccount's result, which returnTo hands back to the
        // waiting screen.
        account.findViewById(R.id.rightBtn_layout).performClick();
        AppFlow.idle();
        returnTo(from, request, account);
    }

    /** QR code self-timed races > My upcoming races (signing in) > the race > its timing points. */
    private SelfTimeTimingPoints openUpcomingQrRace() {
        RaceList upcoming = signedInRow(QR_ROW, SelfTimedRaces.class, 0, RaceList.class);
        ListView rows = upcoming.findViewById(R.id.races);
        waitForRegistrations(rows);
        AppFlow.clickRow(rows, 0);
        // Choosing the race starts the main screen, which opens the QR screen and then the race's
        // timing points.
        AppFlow.waitFor(() -> shadowOf(upcoming).peekNextStartedActivity() != null);
        MainActivity home = next(upcoming, MainActivity.class);
        SelfTimedRaces qr2 = next(home, SelfTimedRaces.class);
        return next(qr2, SelfTimeTimingPoints.class);
    }

    /**
     * My upcoming races fills from the database as the race updater downloads the registrations;
     * the list's own update pass then replaces them. Waits until that is over.
     */
    private void waitForRegistrations(ListView rows) {
        // The first fill shows at least one row read from the database.
        AppFlow.waitFor(() -> rows.getAdapter().getCount() > 0);
        // The race updater runs in threads named RaceUpdater; the wait lasts until none started
        // during this test is alive.
        AppFlow.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("RaceUpdater") && !earlierThreads.contains(t)));
        // After the update pass, the first row's race must exist in the database before it is
        // opened.
        AppFlow.waitFor(() -> rows.getAdapter().getCount() > 0
                && app.getDatabase().getRaceById(((RaceHeader) rows.getAdapter().getItem(0)).getId(), 127) != null);
    }

    /** Taps a timing point's row and shows the scanner the code. */
    private void scan(SelfTimeTimingPoints timing, ListView points, int row, String code) {
        AppFlow.clickRow(points, row);
        Intent request = shadowOf(timing).getNextStartedActivity();
        // A null request means tapping the row started no scanner.
        assertNotNull(request);
        leave(timing);
        QRCodeScanner scanner = launch(QRCodeScanner.class, request);
        assertTrue(decode(scanner, code));
        AlertDialog correct = ShadowAlertDialog.getLatestAlertDialog();
        // Each scanned code must be accepted as correct before the dialog is confirmed and the
        // result returned.
        assertEquals(scanner.getString(R.string.code_correct), shadowOf(correct).getMessage().toString());
        correct.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        returnTo(timing, request, scanner);
    }

    /**
     * The race clock starts with the first scan and the live updater a little later; its first
     * upload gives the racer a service id, then it waits for the next change.
     */
    private void waitForFirstLiveUpdate() {
        Racer racer = app.getCurrentRace().getRacers(true).get(0);
        // The first upload has happened once the racer has a service id and this test's liveThread
        // is in a timed wait.
        waitWithClock(() -> racer.getWsRacerId() != 0 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("liveThread") && !earlierThreads.contains(t) && t.getState() == Thread.State.TIMED_WAITING));
    }

    private static boolean decode(QRCodeScanner scanner, String code) {
        // The return value tells whether the scanner took the code; after a wrong code it stays
        // false until Scan again.
        boolean decoded = ((com.budiyev.android.codescanner.CodeScannerView) scanner.findViewById(R.id.scanner_view)).decode(code);
        AppFlow.idle();
        return decoded;
    }

    /** Start on the tracking screen; the location service runs as Android would run it. */
    private void startTracking(TrackRacer track) {
        startTracking(track, R.id.start_button);
    }

    private void startTracking(TrackRacer track, int button) {
        // The service is built and created here, since Robolectric does not run services that the
        // app starts.
        locationService = Robolectric.buildService(LocationService.class).create();
        Intent bind = new Intent(app, LocationService.class);
        // Binding the app's intent for LocationService returns this service's binder, so the
        // tracking screen talks to the instance created above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), locationService.get().onBind(bind));
        track.findViewById(button).performClick();
        AppFlow.idle();
        // the start, not a binding (which Robolectric also lists as started)
        Intent start;
        // Robolectric also lists bindings among started services; only the start intent carries
        // CourseId.
        do {
            start = shadowOf(app).getNextStartedService();
        } while (start != null && !start.hasExtra("CourseId"));
        assertEquals(LocationService.class.getName(), start.getComponent().getClassName());
        // Delivers the start intent to the service with flags 0 and start id 1, as onStartCommand
        // would get it.
        locationService.withIntent(start).startCommand(0, 1);
        // Tracking has begun once the service asked the GPS provider for updates.
        AppFlow.waitFor(() -> !shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    /** The screen stopped the location service: Android destroys it. */
    private void stopLocationService() {
        // The screen must have stopped the service; Robolectric only records the stop, so the
        // service is destroyed here.
        Intent stop = shadowOf(app).getNextStoppedService();
        assertEquals(LocationService.class.getName(), stop.getComponent().getClassName());
        locationService.destroy();
        locationService = null;
        // Destroying the service must remove its GPS requests.
        waitWithClock(() -> shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    private static void typeRaceId(SearchRaces search, String id) {
        View pad = search.findViewById(R.id.numpad);
        // Ten presses of delete clear any earlier entry of up to ten digits.
        for (int i = 0; i < 10; i++)
            pad.findViewById(R.id.delete).performClick();
        for (char digit : id.toCharArray())
            AppFlow.findTagged(pad, digit - '0').performClick();
        pad.findViewById(R.id.enter).performClick();
        AppFlow.idle();
    }

    private static void clickItem(String item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are compared as text; with no match an AssertionError names the missing item.
            if (item.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                shadowOf(dialog).clickOnItem(i);
                AppFlow.idle();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    private static String statusText(Activity activity) {
        return ((TextView) activity.findViewById(R.id.statusbar)).getText().toString();
    }

    private static String row(ListView list, int position) {
        // Builds a fresh row view from the adapter with no view to reuse, so rows off screen can
        // be read too.
        return AppFlow.texts(list.getAdapter().getView(position, null, list));
    }

    /** The rows a list shows now, from its adapter. */
    private static String rows(ListView list) {
        StringBuilder text = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        // Header views are skipped; they sit before the adapter's own rows.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++)
            text.append(row(list, i));
        // Runs of line breaks are joined, so "A\n\nB\n" becomes "A\nB\n".
        return text.toString().replaceAll("\n+", "\n");
    }

    /** Builds the screen from started, stopping from as Android does. */
    private <T extends Activity> T next(Activity from, Class<T> expected) {
        // The started intent must be for the expected class; the current screen is stopped before
        // the next is built, as Android does.
        Intent intent = AppFlow.startedIntent(from, expected);
        leave(from);
        return launch(expected, intent);
    }

    private <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // Each launched screen's controller is kept in screens for later lifecycle steps.
        return AppFlow.launch(cls, intent, controller -> screens.put(controller.get(), controller));
    }

    private void leave(Activity from) {
        ActivityController<? extends Activity> controller = screens.get(from);
        // A finishing screen is not paused or stopped again.
        if (controller != null && !from.isFinishing())
            controller.pause().stop();
    }

    /** Back on a stopped screen (the ones above it closed). */
    private void back(Activity to) {
        // The screen must have been built by launch, and it is restarted and resumed as when
        // returning to it.
        screens.get(to).restart().resume();
        AppFlow.idle();
    }

    /** Returns to to with the result of screen, which it started with request. */
    private void returnTo(Activity to, Intent request, Activity screen) {
        ActivityController<? extends Activity> controller = screens.get(to);
        // The result is delivered between restart and resume, as Android delivers it before
        // onResume.
        if (controller != null)
            controller.restart();
        shadowOf(to).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        if (controller != null)
            controller.resume();
        AppFlow.idle();
    }

    /** As AppFlow.waitFor, with the clock of the app's handlers going on meanwhile. */
    private static void waitWithClock(BooleanSupplier condition) {
        // Unlike AppFlow.waitFor, the handler clock moves on while waiting, so delayed posts and
        // timers in the app run.
        AppFlow.runUntil(condition, 20, 100);
    }

    /** A fix later by offset ms than now. */
    private static Location fix(double latitude, double longitude, long offset) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // An accuracy of 5 is given to every position.
        location.setAccuracy(5);
        // Later offsets give later times, so positions simulated in order carry rising times.
        location.setTime(System.currentTimeMillis() + offset);
        return location;
    }

    private static JSONObject point(double latitude, double longitude) throws Exception {
        return new JSONObject().put("Latitude", latitude).put("Longitude", longitude);
    }

    /** FileProvider keeps the roots it resolved in a static cache, but each test has its own data folder. */
    private static void forgetFileProviderRoots() throws Exception {
        // The cache is a private static field of FileProvider, read through reflection; the null
        // owner is used because it is static.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    // ------------------------------------------------------------------ the web service stand-in

    private interface JsonCheck {
        /**
         * Unlike Predicate, a check may throw, so JSON lookups can be used inside it.
         */
        boolean test(JSONObject object) throws Exception;
    }

    /**
     * The racer's self-timed race as the service keeps it (the race the app posts it as, which
     * names the organizer's race as its template), once check holds for its racer.
     */
    private static JSONObject waitForSelfTimedPost(Race race, JsonCheck check) {
        // The array carries the matching race out of the lambda.
        JSONObject[] found = new JSONObject[1];
        waitWithClock(() -> {
            try {
                // The race has no service id until the app's first upload; until then there is
                // nothing to read.
                JSONObject posted = race.getWsRaceId() == 0 ? null : standInRace(race.getWsRaceId());
                // Only the first racer of the posted race is checked, since the app posts the run
                // with the one racer.
                if (posted == null || posted.getJSONArray("Racers").length() == 0 || !check.test(posted.getJSONArray("Racers").getJSONObject(0)))
                    return false;
                found[0] = posted;
                return true;
            } catch (Exception e) {
                // Any failure becomes an AssertionError, which ends the wait and fails the test.
                throw new AssertionError(e);
            }
        });
        return found[0];
    }

    /** The registered racer as the service keeps it in raceId, once check holds. */
    private JSONObject waitForRacerAtService(int raceId, JsonCheck check) {
        JSONObject[] found = new JSONObject[1];
        waitWithClock(() -> {
            try {
                JSONArray racers = standInRace(raceId).getJSONArray("Racers");
                for (int i = 0; i < racers.length(); i++) {
                    JSONObject racer = racers.getJSONObject(i);
                    // Racers are matched by user id, so other entries in the same race are passed
                    // over.
                    if (racer.optInt("UserId") == racerId && check.test(racer)) {
                        found[0] = racer;
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return found[0];
    }

    /** A race as the service hands it out, or null if it has none with that id. */
    private static JSONObject standInRace(int raceId) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(AppFlow.webService() + "results?raceid=" + raceId).openConnection();
        // A 404 means the service has no race with that id yet; any other answer is read as JSON.
        if (connection.getResponseCode() == 404)
            return null;
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static JSONObject get(String methodAndQuery) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(AppFlow.webService() + methodAndQuery).openConnection();
        // Unlike standInRace, any answer other than 200 fails the test here.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}

/*
 * Robolectric tests that drive the app's screens end to end: posting results and start lists to
 * the web service and downloading them back, live results during a race, export to files and
 * e-mail, a posted race's link, and erasing from the web. Each test calls start() first, builds
 * its races directly with the app's Race and Racer classes, then walks the screens with next(),
 * which builds the screen the previous one started and stops that previous one. What reached the
 * service is checked with standIn(), a plain HTTP GET against the same base address the app uses.
 * The screens map and the stopped set are shared by next(), returnResult() and closeScreens(), and
 * the @After methods undo timers, live posting and the FileProvider cache so that nothing carries
 * into the next test.
 */
package com.fenraro.webscorerforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Map;
import java.lang.reflect.Field;

import standin.web.WebServiceStandIn;

/**
 * Posting results and start lists to the web service stand-in and downloading them
 * back, live results during a race, export to files and e-mail, a race's link, erasing from the
 * web. The app is in its limited (expired) mode throughout, as the stand-in leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishingJobsTest {
    /**
     * One password for every account made here and for the account written into the service's data
     * file, so signIn() can pass the same value.
     */
    private static final String PASSWORD = "secret99";
    /**
     * Index i gives the racer bib i + 1 and, in finishedRace(), a race time of 1200000 + i * 15000
     * ms, so the list order is also the finishing order.
     */
    private static final String[] NAMES = {"Ada Lind", "Bo Kerr", "Cy Moss"};

    /**
     * Set only by start(); the helpers that read main or app need start() to have run first.
     */
    private MainActivity main;
    /**
     * Null until start() runs, which is why closeScreens() checks it before stopping live updates
     * or timers.
     */
    private FenraroApplication app;
    /** The screens this test opened, to stop the one left as Android does. */
    private final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();
    /**
     * Screens that next() has already paused and stopped; closeScreens() skips pause/stop for
     * these, and returnResult() removes an entry when it restarts that screen.
     */
    private final Set<Activity> stopped = new HashSet<>();

    /**
     * Must run before any other helper, because they read main and app; the series test calls it
     * only after the service has been restarted with its data file.
     */
    private void start() {
        main = AppFlow.launchMain();
        app = FenraroApplication.getInstance();
    }

    /** Screens left open would keep their timers running, a live race would go on posting. */
    @After
    public void closeScreens() {
        // Screens that are still running are paused and stopped first, so that every controller
        // goes through the lifecycle in order before destroy.
        for (Map.Entry<Activity, ActivityController<? extends Activity>> screen : screens.entrySet()) {
            if (!stopped.contains(screen.getKey()))
                screen.getValue().pause().stop();
            screen.getValue().destroy();
        }
        // app stays null when a test fails before start(), so both clean-up steps check it first.
        if (app != null && app.getRaceTimer() != null)
            app.getRaceTimer().stopLiveUpdates();
        // a tap's correction timer (5 s) fired later would save its racer into the next test's database
        if (app != null && app.getCurrentRace() != null)
            for (Racer racer : app.getCurrentRace().getRacers(false))
                if (racer.getTimer() != null)
                    racer.getTimer().cancel();
    }

    /**
     * FileProvider keeps the roots it resolved in a static cache; each test has its own data
     * folder, so the cache must not outlive a test.
     */
    @Before
    @After
    public void forgetFileProviderRoots() throws Exception {
        // Reflection on the private static field sCache; if the library has no field of that name,
        // getDeclaredField throws and every test fails in setup.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so it has to be made accessible before get(null) can read the
        // static map.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    // ------------------------------------------------------------------ 51: post and download

    @Test
    public void postResultsPrivatelyThenDownloadThemBack() throws Exception {
        // Start the app first: main and app are null until this call.
        start();
        // Three racers with times of 20:00, 20:15 and 20:30 (1200000, 1215000 and 1230000 ms).
        Race race = finishedRace("Spring Five");
        // Home > Race archive > My results > the race > post race, ending on PostResults.
        PostResults post = postResultsFromArchive(race);
        // pickSport() asserts that the options are hidden before a sport is chosen; this line then
        // checks that choosing one shows them.
        pickSport(post);
        assertEquals(View.VISIBLE, post.findViewById(R.id.options).getVisibility());
        // Picks the option row whose text contains "(private)".
        clickText(post.findViewById(R.id.options), "(private)");
        // no account yet: the app asks for one, and the post goes on after it
        signUp(post, "poster");
        // signUp() hands the account result back to post and, for PostResults, waits until post
        // has started its next screen, which is PostToWeb.
        PostToWeb web = next(post, PostToWeb.class);
        EditText notes = web.findViewById(R.id.racenotes);
        notes.requestFocus();
        notes.setText("Windy, dry course");
        // The post is sent in the background, so the test must wait for PostCompleted to be
        // started before it can build that screen.
        web.findViewById(R.id.post_button).performClick();
        AppFlow.waitFor(() -> shadowOf(web).peekNextStartedActivity() != null);
        PostCompleted done = next(web, PostCompleted.class);

        // Reloaded from the database, because the web race id is written to the stored race and
        // the race object held here does not carry it.
        Race posted = app.getDatabase().getRaceById(race.getId(), 127);
        assertTrue(posted.getWsRaceId() > 0);
        // The link shown on PostCompleted must equal the URL saved with the race.
        String link = ((TextView) done.findViewById(R.id.post_details)).getText().toString();
        assertEquals(posted.getUrl(), link);
        // Reads the service's stored copy of the race directly by its web race id.
        JSONObject stored = new JSONObject(standIn("results?raceid=" + posted.getWsRaceId()));
        assertEquals("Spring Five", stored.getString("Name"));
        assertEquals("Running", stored.getString("SportType"));
        assertEquals("Windy, dry course", stored.getString("Description"));
        // 0 because the "(private)" option was chosen.
        assertEquals(0, stored.getInt("IsPublic"));
        // Times go up in seconds: 1200000 ms for the first racer becomes 1200.0, and 1230000 ms
        // for the third becomes 1230.0.
        assertEquals(1200.0, racer(stored, "Ada Lind").getDouble("RaceTime"), 0.001);
        assertEquals(1230.0, racer(stored, "Cy Moss").getDouble("RaceTime"), 0.001);
        // the confirmation offers to e-mail the link
        AppFlow.clickRow(done.findViewById(R.id.options), 0);
        Intent mail = shadowOf(done).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(link, mail.getStringExtra(Intent.EXTRA_TEXT));

        // download them back: Home > Download races > My posted results
        RaceInfo info = downloadPosted(R.string.mypostedresults, "Spring Five");
        // Downloading makes a new local race current; a different id from the posted race shows
        // that it is a copy and not the original.
        Race copy = app.getCurrentRace();
        assertTrue(copy.getId() != race.getId());
        assertTrue(copy.isDownloaded());
        assertEquals("Spring Five", copy.getRaceName());
        ArrayList<String> names = new ArrayList<>();
        for (Racer r : copy.getRacers())
            names.add(r.getName());
        assertTrue(names.containsAll(Arrays.asList(NAMES)));
        // The second racer's 1215000 ms (1200000 + 1 * 15000) survives the upload in seconds and
        // the download back unchanged.
        assertEquals(1215000L, findRacer(copy, "Bo Kerr").getRaceTime());
        // rows() joins the texts of every option row, so this only checks that the label appears
        // somewhere in the list.
        assertTrue(rows(info.findViewById(R.id.options)).contains(main.getString(R.string.viewonlyresults)));
    }

    @Test
    public void postStartListPubliclyThenDownloadItBack() throws Exception {
        start();
        // startRaceScreen() makes the race current and launches StartRace through launch(), so its
        // controller is tracked for teardown.
        StartRace startRace = startRaceScreen(startListRace("Harbour 10K"));
        // The toolbar item with this label opens PostResults for the start list.
        AppFlow.toolbar(startRace, main.getString(R.string.post_start_list));
        PostResults post = next(startRace, PostResults.class);
        pickSport(post);
        // a start list may be posted publicly in the limited mode
        clickText(post.findViewById(R.id.options), "(public)");
        PostToWeb web = next(post, PostToWeb.class);
        // The post button's label shows that this PostToWeb is posting a start list.
        assertEquals(main.getString(R.string.post_startlist_to_web), ((TextView) web.findViewById(R.id.post_button)).getText().toString());
        web.findViewById(R.id.post_button).performClick();
        // Here the account is asked for only after the post button is clicked, so signUp() follows
        // the click; for PostToWeb, signUp() does not wait for the next screen, hence the wait on
        // the following line.
        signUp(web, "starter");
        AppFlow.waitFor(() -> shadowOf(web).peekNextStartedActivity() != null);
        PostCompleted done = next(web, PostCompleted.class);
        assertEquals(main.getString(R.string.startlist_post_succeeded), ((TextView) done.findViewById(R.id.results_posted)).getText().toString());

        // the start list went up as its own object: a template holding the racers
        String link = ((TextView) done.findViewById(R.id.post_details)).getText().toString();
        // The part of the link from "results?" onwards is the method path that standIn() adds to
        // the service's base address.
        JSONObject stored = new JSONObject(standIn(link.substring(link.indexOf("results?"))));
        // A positive Template value marks the stored object as a start-list template and not as
        // results.
        assertTrue(stored.getInt("Template") > 0);
        assertEquals(1, stored.getInt("IsPublic"));
        assertEquals(3, stored.getJSONArray("Racers").length());
        // The second name in NAMES got bib 2 in startListRace().
        assertEquals(2, racer(stored, "Bo Kerr").getInt("Bib"));

        // The same download path as for results, but through the posted start lists entry.
        downloadPosted(R.string.mypostedstartlists, "Harbour 10K");
        Race copy = app.getCurrentRace();
        // The downloaded copy must come back as a start list with all three racers.
        assertTrue(copy.isStartList());
        assertEquals(3, copy.getRacers().size());
    }

    @Test
    public void postIntoAnOpenSeriesOfTheAccount() throws Exception {
        // The organiser's account and open series exist on the service (made on its web site,
        // which the app cannot do): they are the stand-in's data file, written here.
        String email = "organiser" + System.nanoTime() + "@example.com";
        // A temporary file holds the service's starting data and is deleted when the JVM exits.
        File data = File.createTempFile("standin", ".json");
        data.deleteOnExit();
        // The account record is keyed by its e-mail address and carries UserId 7001, the owner
        // value used by series 44 below.
        JSONObject account = new JSONObject().put("EmailAddress", email).put("Password", PASSWORD)
                .put("UserId", 7001).put("FirstName", "Ola").put("LastName", "Organiser").put("Devices", new JSONObject());
        // Series 44 belongs to user 7001 and series 45 to user 1, so only 44 should be offered to
        // this account.
        Files.writeString(data.toPath(), new JSONObject()
                .put("Ids", new JSONObject().put("User", 7001))
                .put("Accounts", new JSONObject().put(email, account))
                .put("Series", new JSONObject().put("44", new JSONObject().put("Name", "Coast Cup").put("Owner", 7001))
                        .put("45", new JSONObject().put("Name", "Somebody Else's Cup").put("Owner", 1)))
                .toString());
        // The base address is read before stopping, so the service can be started again on the
        // same port and the app's configured address still reaches it.
        String base = AppFlow.webService();
        WebServiceStandIn.stop();
        // The service is restarted with the data file written above before start(), so the app
        // sees the account and its series from its first request.
        WebServiceStandIn.start(new URL(base).getPort(), data.getPath());
        start();

        PostResults post = postResultsFromArchive(finishedRace("Coast Sprint"));
        pickSport(post);
        clickText(post.findViewById(R.id.options), "(private)");
        // The account already exists on the service, so this test signs in instead of signing up.
        signIn(post, email);
        RaceSeriesSelection selection = next(post, RaceSeriesSelection.class);
        ((WsSwitch) selection.findViewById(R.id.addtoseries)).getOnOff().performClick();
        ListView series = selection.findViewById(R.id.list);
        // Two rows: a header and series 44; series 45, owned by user 1, is left out.
        assertEquals(2, series.getAdapter().getCount());   // the header row and the own series
        // with the switch on, going on needs a chosen series
        assertEquals(View.INVISIBLE, selection.findViewById(R.id.rightlabel).getVisibility());
        clickText(series, "Coast Cup");
        selection.findViewById(R.id.rightBtn_layout).performClick();
        // Lets the queued click handling run before the started PostToWeb is read.
        AppFlow.idle();
        PostToWeb web = next(selection, PostToWeb.class);
        web.findViewById(R.id.post_button).performClick();
        AppFlow.waitFor(() -> shadowOf(web).peekNextStartedActivity() != null);
        next(web, PostCompleted.class);

        // The web race id is read from the current race, which is the race that was posted.
        JSONObject stored = new JSONObject(standIn("results?raceid=" + app.getCurrentRace().getWsRaceId()));
        assertEquals("Coast Sprint", stored.getString("Name"));
        // 44 is the series chosen above; the service stored the race in it.
        assertEquals(44, stored.getInt("SeriesId"));
        // the app keeps the series the service took the race into
        assertTrue(app.getDatabase().getRaceById(app.getCurrentRace().getId(), 127).isMemberOfSeries());
    }

    @Test
    public void publicResultsPostIsAProFeatureInTheLimitedMode() {
        start();
        PostResults post = postResultsFromArchive(finishedRace("Public Try"));
        pickSport(post);
        clickText(post.findViewById(R.id.options), "(public)");
        // Choosing "(public)" for results shows an offer dialog instead of going on to PostToWeb.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.post_feature), shadowOf(offer).getMessage().toString());
        // Nothing has been started yet: the offer blocks the post until it is answered.
        assertNull(shadowOf(post).peekNextStartedActivity());
        // Purchase opens the subscription page in the app's web panel
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.waitFor(() -> shadowOf(post).peekNextStartedActivity() != null);
        WebPagePanel page = next(post, WebPagePanel.class);
        // The panel receives its page as the "Url" extra, and that page begins with the app's
        // subscription address.
        assertTrue(page.getIntent().getStringExtra("Url").startsWith(FenraroApplication.subscriptionUrl()));
    }

    @Test
    public void postWithAnAccountDeletedElsewhereFailsAndAsksToSignInAgain() {
        start();
        // An account is made from Home, so posting later does not ask for one.
        signUpFromHome("gone");
        // the account is deleted from another device of the user
        WebMethodResult deleted = new WebMethodResult();
        new WebMethod(deleted, true).deleteAccount(app.getAccountName(), app.getAccountPassword());
        AppFlow.waitFor(() -> deleted.done);

        StartRace startRace = startRaceScreen(startListRace("Lost Account"));
        AppFlow.toolbar(startRace, main.getString(R.string.post_start_list));
        PostResults post = next(startRace, PostResults.class);
        pickSport(post);
        // The app still holds the deleted account, so no sign-up is asked for and PostToWeb
        // follows at once.
        clickText(post.findViewById(R.id.options), "(private)");
        PostToWeb web = next(post, PostToWeb.class);
        web.findViewById(R.id.post_button).performClick();
        AppFlow.waitFor(() -> shadowOf(web).peekNextStartedActivity() != null);
        PostCompleted done = next(web, PostCompleted.class);
        // The service refuses the deleted account; PostCompleted reports the failure, and its
        // details begin with the invalid-password message.
        assertEquals(main.getString(R.string.post_failed), ((TextView) done.findViewById(R.id.results_posted)).getText().toString());
        assertTrue(((TextView) done.findViewById(R.id.post_details)).getText().toString().startsWith(main.getString(R.string.invalid_password)));
        // With the post failed, the follow-up options (such as e-mailing a link) are hidden.
        assertEquals(View.GONE, done.findViewById(R.id.options).getVisibility());
        // the stored password is dropped and signing in again is offered
        assertFalse(app.hasValidAccount());
        // The last dialog shown is the offer to sign in again; its positive button opens
        // MyAccount.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        Intent signIn = shadowOf(done).getNextStartedActivity();
        assertEquals(MyAccount.class.getName(), signIn.getComponent().getClassName());
        // MyAccount is told through the "InvalidPassword" extra why it was opened.
        assertTrue(signIn.getBooleanExtra("InvalidPassword", false));
    }

    @Test
    public void raceNameEditKeepsOnlyNamesOfFourOrMoreCharacters() {
        start();
        Race race = finishedRace("Spring Five");
        PostResults post = postResultsFromArchive(race);
        // The edit button shows the race name field; the right-hand button saves it. A sport is
        // not picked here, since renaming does not need one.
        post.findViewById(R.id.edit).performClick();
        EditText name = post.findViewById(R.id.editracename);
        // "Fo" has 2 characters, fewer than the minimum of 4, so the save is refused with the
        // message from RaceUtils.minLengthError.
        name.setText("Fo");
        post.findViewById(R.id.rightBtn_layout).performClick();
        AppFlow.idle();
        assertEquals(RaceUtils.minLengthError("Race name", 4), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused name never reaches the database.
        assertEquals("Spring Five", app.getDatabase().getRaceById(race.getId(), 127).getRaceName());

        post.findViewById(R.id.edit).performClick();
        // Surrounding spaces are trimmed: "  Spring Five K  " is saved as "Spring Five K", 13
        // characters.
        name.setText("  Spring Five K  ");
        post.findViewById(R.id.rightBtn_layout).performClick();
        AppFlow.idle();
        assertEquals("Spring Five K", ((TextView) post.findViewById(R.id.racename)).getText().toString());
        assertEquals("Spring Five K", app.getDatabase().getRaceById(race.getId(), 127).getRaceName());
    }

    // ------------------------------------------------------------------ 52: live results

    @Test
    public void liveResultsOnTheWebFollowTheTaps() throws Exception {
        start();
        // startListRace() makes a race that has racers and bibs but has not started; there is no
        // account yet at this point.
        Race race = startListRace("Harbour Live");
        StartRace startRace = startRaceScreen(race);
        LiveSetup live = openLiveSetup(startRace);
        // Turning live on with no account makes LiveSetup ask for one, which signUp() answers; for
        // a LiveSetup it does not wait for a further screen.
        setSwitch(live, R.id.live_switch);
        signUp(live, "live");
        assertTrue(app.getCurrentRace().liveRace());
        // the limited mode keeps live results private
        assertTrue(((WsSwitch) live.findViewById(R.id.private_switch)).isChecked());
        // A live race needs a sport; this opens the sport picker and pickFirst() takes its first
        // entry.
        live.findViewById(R.id.sport_type).findViewById(R.id.sv_selection).performClick();
        AppFlow.idle();
        pickFirst(live);
        // The left-hand button leaves LiveSetup, which is allowed now that a sport is set.
        live.findViewById(R.id.leftBtn_layout).performClick();
        AppFlow.idle();
        assertTrue(live.isFinishing());

        // Starting the race opens the timing screen, RaceFinish.
        startRace.findViewById(R.id.startrace).performClick();
        AppFlow.idle();
        RaceFinish finish = next(startRace, RaceFinish.class);
        // the live updater starts a moment after the start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The web race id stays 0 until the first live post has returned.
        AppFlow.waitFor(() -> app.getCurrentRace().getWsRaceId() != 0);
        int raceId = app.getCurrentRace().getWsRaceId();
        // The third name appearing on the service shows that the racers have been uploaded, not
        // only the race.
        AppFlow.waitFor(() -> standIn("results?raceid=" + raceId).contains(NAMES[2]));
        JSONObject stored = new JSONObject(standIn("results?raceid=" + raceId));
        assertEquals(1, stored.getInt("LiveUpdates"));
        assertEquals(0, stored.getInt("IsPublic"));
        // Before any tap, the second racer is stored as not finished.
        assertEquals(0, racer(stored, NAMES[1]).getInt("Finished"));

        Racer bo = findRacer(app.getCurrentRace(), NAMES[1]);
        // Each racer's tap view has an id equal to the racer id cast to int.
        AppFlow.tap(finish.findViewById((int) bo.getId()));
        // The tap is handled asynchronously, so the test waits until the racer reads as finished
        // before taking its time.
        AppFlow.waitFor(() -> findRacer(app.getCurrentRace(), NAMES[1]).finished());
        long raceTime = findRacer(app.getCurrentRace(), NAMES[1]).getRaceTime();
        // live actions go up at the next post interval (10 s by default)
        try {
            AppFlow.waitFor(() -> standIn("results?raceid=" + raceId).contains("\"Finished\":1"));
        } catch (AssertionError slow) {
            AppFlow.waitFor(() -> standIn("results?raceid=" + raceId).contains("\"Finished\":1"));
        }
        stored = new JSONObject(standIn("results?raceid=" + raceId));
        assertEquals(1, racer(stored, NAMES[1]).getInt("Finished"));
        // The stored time is in seconds; the tolerance of 0.0011 allows for rounding to
        // milliseconds, for example 1234567 ms against 1234.567 s.
        assertEquals(raceTime / 1000.0, racer(stored, NAMES[1]).getDouble("RaceTime"), 0.0011);
        assertEquals(0, racer(stored, NAMES[0]).getInt("Finished"));
        // One tap so far, so exactly one entry in FastTaps.
        assertEquals(1, stored.getJSONArray("FastTaps").length());
    }

    @Test
    public void turningLiveOffDuringTheRaceErasesItFromTheWeb() throws Exception {
        // Signs up, starts a live race with the sport already set, and returns once the race is on
        // the service.
        RaceFinish finish = startedLiveRace("liveoff", "Live Off");
        int raceId = app.getCurrentRace().getWsRaceId();

        // Race control > Live results, during the race
        raceControl(finish, main.getString(R.string.Live_results));
        LiveSetup live = next(finish, LiveSetup.class);
        // The race URL is shown because the race is already on the web.
        assertEquals(View.VISIBLE, live.findViewById(R.id.raceurl).getVisibility());
        setSwitch(live, R.id.live_switch);
        assertFalse(app.getCurrentRace().liveRace());
        // Leaving LiveSetup with live off is what removes the race from the service.
        live.findViewById(R.id.leftBtn_layout).performClick();
        AppFlow.idle();
        // standIn() returns "status body" for refused requests, so a "404" prefix means the race
        // is gone.
        AppFlow.waitFor(() -> standIn("results?raceid=" + raceId).startsWith("404"));
    }

    @Test
    public void liveControlsOfRaceControlShowTheLiveRaceAndTurnItOff() throws Exception {
        RaceFinish finish = startedLiveRace("controls", "Live Controls");
        int raceId = app.getCurrentRace().getWsRaceId();

        // Race control > a long press on Live results
        controlButton(finish, main.getString(R.string.Live_results)).performLongClick();
        // Advances the looper 300 ms so the dialog is built before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        AlertDialog controls = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(controls.isShowing());
        TextView url = controls.findViewById(R.id.raceurl);
        TextView status = controls.findViewById(R.id.livestatus);
        // The status line is filled in after the dialog opens, so the test waits for it to have
        // text.
        AppFlow.waitFor(() -> status.getText().length() > 0);
        assertEquals("URL: " + app.getCurrentRace().getUrl(), url.getText().toString());
        // The race URL ends with the method path that standIn() uses for the same race.
        assertTrue(app.getCurrentRace().getUrl().endsWith("results?raceid=" + raceId));
        assertTrue(status.getText().toString().startsWith(main.getString(R.string.last_update)));

        ((WsSwitch) controls.findViewById(R.id.live_switch)).getOnOff().performClick();
        AppFlow.idle();
        assertFalse(app.getCurrentRace().liveRace());
        // Switching live off hides the URL line at once, before Apply is pressed.
        assertEquals(View.GONE, url.getVisibility());
        controls.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        // Apply sends the change but leaves the dialog open; the race then disappears from the
        // service.
        assertTrue(controls.isShowing());   // Apply keeps the dialog open
        AppFlow.waitFor(() -> standIn("results?raceid=" + raceId).startsWith("404"));
    }

    @Test
    public void liveSetupChecksTheSportAndTheRacersEmail() {
        start();
        // An account is made first, so switching live on does not open a sign-up.
        signUpFromHome("checks");
        Race race = startListRace("Checked Live");
        LiveSetup live = openLiveSetup(startRaceScreen(race));
        setSwitch(live, R.id.live_switch);
        assertTrue(app.getCurrentRace().liveRace());
        // results e-mails need a racer with an address
        setSwitch(live, R.id.email_switch);
        assertEquals(main.getString(R.string.error_no_email), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(((WsSwitch) live.findViewById(R.id.email_switch)).isChecked());
        assertFalse(app.getCurrentRace().isSendEmail());
        // private cannot be turned off in the limited mode
        setSwitch(live, R.id.private_switch);
        assertTrue(((WsSwitch) live.findViewById(R.id.private_switch)).isChecked());
        assertTrue(app.getCurrentRace().isPrivate());
        // a live race cannot be left without its sport
        live.findViewById(R.id.leftBtn_layout).performClick();
        AppFlow.idle();
        assertFalse(live.isFinishing());
        assertEquals(main.getString(R.string.error_no_sport), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        Racer ada = findRacer(app.getCurrentRace(), NAMES[0]);
        // Saving an address for the first racer is enough for the e-mail switch to be accepted on
        // the next try.
        ada.setEmail("ada@example.com");
        ada.save(false);
        setSwitch(live, R.id.email_switch);
        assertTrue(app.getCurrentRace().isSendEmail());
        // Once e-mails are on, the choice of their language is shown.
        assertEquals(View.VISIBLE, live.findViewById(R.id.email_language).getVisibility());
    }

    // ------------------------------------------------------------------ 53: files and e-mail

    @Test
    public void emailResultsAsTextAndCsvAttachments() throws Exception {
        start();
        PostResults post = postResultsFromArchive(finishedRace("Mail Race"));
        pickSport(post);
        // The e-mail text option sends the results as attachments and not as a link.
        clickText(post.findViewById(R.id.options), main.getString(R.string.emailtext));
        // waitForStarted() takes the started intent, so a later call waits for a new one.
        Intent send = waitForStarted(post);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("Mail Race Results", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The read grant lets the receiving mail app open the content URIs of the attachments.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Two attachments, the .csv first and the .txt second, both under the app's FileProvider
        // authority.
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        for (Uri uri : files)
            assertEquals("com.fenraro.fileprovider", uri.getAuthority());
        // read() opens each URI through the content resolver, as the receiving app would.
        String csv = read(files.get(0));
        String txt = read(files.get(1));
        assertTrue(files.get(0).getPath().endsWith("Mail Race.csv"));
        assertTrue(files.get(1).getPath().endsWith("Mail Race.txt"));
        // Comma-separated rows ending in CRLF; 1200000 ms is written as 0:20:00.0, and the
        // following racers add 15 s each.
        assertTrue(csv.contains("Place,Bib,Name,Time\r\n1,1,Ada Lind,0:20:00.0\r\n2,2,Bo Kerr,0:20:15.0\r\n3,3,Cy Moss,0:20:30.0"));
        // The .txt file holds the same table with tabs between the columns.
        assertTrue(txt.contains("Place\tBib\tName\tTime\r\n1\t1\tAda Lind\t0:20:00.0\r\n2\t2\tBo Kerr\t0:20:15.0"));
        // the attachments are removed once the screen is gone
        File dir = FileUtils.getFilesDir(post);
        assertTrue(new File(dir, "Mail Race.txt").exists());
        // Removed from screens before destroying, so closeScreens() does not destroy this screen a
        // second time.
        screens.remove(post).pause().stop().destroy();
        assertFalse(new File(dir, "Mail Race.txt").exists());
    }

    @Test
    public void resultFilesKeepTheInfoColumnUnderItsHeader() throws Exception {
        start();
        Race race = finishedRace("Info Race");
        // Info 2 is set only for bib 1; the other rows get an empty cell in that column.
        race.findRacerByBib(1).setInfo2("Hares");
        race.findRacerByBib(1).save(false);
        PostResults post = postResultsFromArchive(race);
        pickSport(post);
        clickText(post.findViewById(R.id.options), main.getString(R.string.emailtext));
        ArrayList<Uri> files = waitForStarted(post).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        String txt = read(files.get(1));
        // Bib 2 has no info, so two tabs follow its name; the text is passed as the assertion
        // message so that a failure shows the whole file.
        assertTrue(txt, txt.contains("Place\tBib\tName\tInfo 2\tTime\r\n1\t1\tAda Lind\tHares\t0:20:00.0\r\n2\t2\tBo Kerr\t\t0:20:15.0"));
    }

    @Test
    public void saveResultsToAFileTheUserPicks() throws Exception {
        start();
        PostResults post = postResultsFromArchive(finishedRace("File Race"));
        pickSport(post);
        clickText(post.findViewById(R.id.options), main.getString(R.string.savetofile));
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the file-type list is .csv, which the intent's type and title then reflect.
        shadowOf(types).clickOnItem(1);   // .csv
        AppFlow.idle();
        // Saving to a file asks the system document picker for a location, for a result.
        Intent create = shadowOf(post).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("text/csv", create.getType());
        assertEquals("File Race.csv", create.getStringExtra(Intent.EXTRA_TITLE));
        // the document picker hands back a writable location
        File picked = new File(FileUtils.getFilesDir(post), "picked.csv");
        Uri uri = FileProvider.getUriForFile(post, "com.fenraro.fileprovider", picked);
        // Delivering RESULT_OK with that URI makes the screen write the file in the background.
        shadowOf(post).receiveResult(create, Activity.RESULT_OK, new Intent().setData(uri));
        // The file grows once the write is done.
        AppFlow.waitFor(() -> picked.length() > 0);
        // only the progress dialog was shown, and it is gone: no error alert
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog; if it is still the latest alert, no error alert was
        // shown after it.
        assertTrue(last instanceof ProgressDialog);
        assertFalse(last.isShowing());
        // The saved CSV contains the same rows as the e-mailed one.
        assertTrue(Files.readString(picked.toPath()).contains("2,2,Bo Kerr,0:20:15.0\r\n3,3,Cy Moss,0:20:30.0"));
    }

    @Test
    public void saveAStartListLocally() {
        start();
        Race race = startListRace("Local Copy");
        StartRace startRace = startRaceScreen(race);
        AppFlow.toolbar(startRace, main.getString(R.string.post_start_list));
        PostResults post = next(startRace, PostResults.class);
        pickSport(post);
        // Saving locally keeps a copy in the app's own archive instead of posting.
        clickText(post.findViewById(R.id.options), main.getString(R.string.savelocally));
        // String.valueOf keeps the check from throwing while the latest dialog has no message.
        AppFlow.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && main.getString(R.string.startlist_saved_locally).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Home > Race archive > My start lists shows the copy, with its racers
        AppFlow.clickRow(main.findViewById(R.id.options), 6);
        RaceArchive archive = next(main, RaceArchive.class);
        AppFlow.clickRow(archive.findViewById(R.id.options), 1);
        RaceList list = next(archive, RaceList.class);
        ListView races = list.findViewById(R.id.races);
        AppFlow.waitFor(() -> races.getAdapter().getCount() > 0);
        clickText(races, "Local Copy");
        next(list, RaceInfo.class);
        Race copy = app.getCurrentRace();
        assertTrue(copy.isStartList());
        // The saved copy is a new race with its own id, not the race it came from.
        assertTrue(copy.getId() != race.getId());
        assertEquals(3, copy.getRacers().size());
    }

    @Test
    public void exportFileNamesDropSlashesAndNeverOverwrite() {
        start();
        // The slash in "Relay 4/2" cannot be part of a file name, so the name becomes "Relay 42".
        PostResults post = postResultsFromArchive(finishedRace("Relay 4/2"));
        pickSport(post);
        clickText(post.findViewById(R.id.options), main.getString(R.string.emailtext));
        ArrayList<Uri> first = waitForStarted(post).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The second export finds "Relay 42.txt" and "Relay 42.csv" already there and adds "-2"
        // instead of overwriting them.
        clickText(post.findViewById(R.id.options), main.getString(R.string.emailtext));
        ArrayList<Uri> second = waitForStarted(post).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(first.get(1).getPath().endsWith("/Relay 42.txt"));
        assertTrue(first.get(0).getPath().endsWith("/Relay 42.csv"));
        assertTrue(second.get(1).getPath().endsWith("/Relay 42-2.txt"));
        assertTrue(second.get(0).getPath().endsWith("/Relay 42-2.csv"));
    }

    // ------------------------------------------------------------------ 54: a race's link

    @Test
    public void emailAndOpenThePostedRacesLink() throws Exception {
        start();
        signUpFromHome("link");
        // postedRace() posts in the background and returns the stored copy, which holds the URL
        // and web race id.
        Race race = postedRace(finishedRace("Linked Race"));
        // Row 0 of the archive is My results.
        RaceInfo info = raceInfoFromArchive(race, 0);
        clickText(info.findViewById(R.id.options), main.getString(R.string.emailresults));
        ViewEmailUrl view = next(info, ViewEmailUrl.class);
        // The screen shows the race URL after a "URL: " prefix.
        assertEquals("URL: " + race.getUrl(), ((TextView) view.findViewById(R.id.url)).getText().toString());

        // Row 0 e-mails the plain race URL under the race results subject.
        AppFlow.clickRow(view.findViewById(R.id.options), 0);
        Intent mail = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(race.getUrl(), mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(main.getString(R.string.Raceresults), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Row 1 opens the page; the link is built after a call to the service, hence the wait.
        AppFlow.clickRow(view.findViewById(R.id.options), 1);
        AppFlow.waitFor(() -> shadowOf(view).peekNextStartedActivity() != null);
        Intent browse = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        Uri page = browse.getData();
        // With a valid account, the page address is the race URL followed by the account's e-mail
        // address and a token.
        assertTrue(page.toString().startsWith(race.getUrl() + "&emailaddress=" + app.getAccountName() + "&token="));
        assertTrue(page.getQueryParameter("token").length() > 8);
        // the link leads to the race on the stand-in
        assertEquals("Linked Race", new JSONObject(standIn(page.toString().substring(page.toString().indexOf("results?")))).getString("Name"));
    }

    @Test
    public void linkOpensWithoutATokenWhenTheServiceRefusesTheAccount() {
        start();
        signUpFromHome("token");
        Race race = postedRace(finishedRace("Tokenless"));
        String email = app.getAccountName();
        WebMethodResult deleted = new WebMethodResult();
        // The account is deleted on the service only; the app still holds it.
        new WebMethod(deleted, true).deleteAccount(email, app.getAccountPassword());
        AppFlow.waitFor(() -> deleted.done);

        RaceInfo info = raceInfoFromArchive(race, 0);
        clickText(info.findViewById(R.id.options), main.getString(R.string.emailresults));
        ViewEmailUrl view = next(info, ViewEmailUrl.class);
        AppFlow.clickRow(view.findViewById(R.id.options), 1);
        AppFlow.waitFor(() -> shadowOf(view).peekNextStartedActivity() != null);
        // With the account refused, the link has no token: only the URL and the e-mail address.
        assertEquals(race.getUrl() + "&emailaddress=" + email, shadowOf(view).getNextStartedActivity().getData().toString());
    }

    // ------------------------------------------------------------------ 55: erase from the web

    @Test
    public void eraseResultsFromTheWeb() throws Exception {
        start();
        signUpFromHome("eraser");
        Race race = postedRace(finishedRace("Erase Me"));
        int raceId = race.getWsRaceId();
        // A body starting with "{" is the race's JSON, returned only with status 200.
        assertTrue(standIn("results?raceid=" + raceId).startsWith("{"));
        RaceInfo info = raceInfoFromArchive(race, 0);
        clickText(info.findViewById(R.id.options), main.getString(R.string.eraseresults));
        EraseResults erase = next(info, EraseResults.class);
        assertEquals(race.getUrl(), ((TextView) erase.findViewById(R.id.url)).getText().toString());
        erase.findViewById(R.id.erase).performClick();
        // The button is disabled as soon as it is clicked, while the erase is in progress.
        assertFalse(erase.findViewById(R.id.erase).isEnabled());
        TextView status = erase.findViewById(R.id.status);
        AppFlow.waitFor(() -> status.getVisibility() == View.VISIBLE);
        assertEquals("Results for Erase Me erased from the web.", status.getText().toString());
        assertTrue(standIn("results?raceid=" + raceId).startsWith("404"));
        // After a successful erase the stored race no longer has a URL.
        assertNull(app.getDatabase().getRaceById(race.getId(), 127).getUrl());
    }

    @Test
    public void eraseAStartListFromTheWeb() throws Exception {
        start();
        signUpFromHome("listeraser");
        // The start list is saved as a template, and it is that template race which is posted.
        Race template = startListRace("Erase List").saveAsTemplate(false);
        Race race = postedRace(template);
        // Row 1 of the archive is My start lists, where the template is found.
        RaceInfo info = raceInfoFromArchive(race, 1);
        clickText(info.findViewById(R.id.options), main.getString(R.string.erasestartlist));
        EraseResults erase = next(info, EraseResults.class);
        assertEquals(main.getString(R.string.erase_start_list), ((TextView) erase.findViewById(R.id.erase)).getText().toString());
        erase.findViewById(R.id.erase).performClick();
        TextView status = erase.findViewById(R.id.status);
        AppFlow.waitFor(() -> status.getVisibility() == View.VISIBLE);
        // Only the end of the message is checked; the start names what was erased.
        assertTrue(status.getText().toString().endsWith("for Erase List erased from the web."));
        assertTrue(standIn("results?raceid=" + race.getWsRaceId()).startsWith("404"));
    }

    @Test
    public void erasingAnotherAccountsRaceIsRefusedAndOffersSignIn() throws Exception {
        start();
        signUpFromHome("owner");
        // Posted by the first account; the rest of the test tries to erase it as a second account.
        Race race = postedRace(finishedRace("Not Yours"));
        // the user signs out and into another account
        MyAccount account = openMyAccount();
        account.findViewById(R.id.signout).performClick();
        // Confirms the sign-out question.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        assertFalse(app.hasValidAccount());
        // The left-hand button leaves MyAccount, returning to Home before the second sign-up.
        account.findViewById(R.id.leftBtn_layout).performClick();
        signUpFromHome("other");

        RaceInfo info = raceInfoFromArchive(race, 0);
        clickText(info.findViewById(R.id.options), main.getString(R.string.eraseresults));
        EraseResults erase = next(info, EraseResults.class);
        erase.findViewById(R.id.erase).performClick();
        TextView status = erase.findViewById(R.id.status);
        AppFlow.waitFor(() -> status.getVisibility() == View.VISIBLE);
        // The service refuses the erase; the status reports the failure and the button is enabled
        // again for another try.
        assertTrue(status.getText().toString().startsWith(main.getString(R.string.erase_failed)));
        assertTrue(erase.findViewById(R.id.erase).isEnabled());
        // The race is still on the service, and the local URL is kept.
        assertTrue(standIn("results?raceid=" + race.getWsRaceId()).startsWith("{"));
        assertEquals(race.getUrl(), app.getDatabase().getRaceById(race.getId(), 127).getUrl());
        // the refusal offers to sign in again: OK signs out and opens My account
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // OK on the offer signs out and opens MyAccount flagged with "InvalidPassword".
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        assertFalse(app.hasValidAccount());
        Intent next = shadowOf(erase).getNextStartedActivity();
        assertEquals(MyAccount.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("InvalidPassword", false));
    }

    // ------------------------------------------------------------------ races made through the app's classes

    /** A finished mass-start race with three racers: 20:00, 20:15 and 20:30. */
    private static Race finishedRace(String name) {
        // Built directly through the app's classes, without any screens; a mass start with a start
        // list and bibs.
        Race race = Race.createNewRace(name, Race.StartType.Mass);
        race.setUseStartList(true);
        race.setUseBibs(true);
        for (int i = 0; i < NAMES.length; i++) {
            Racer racer = race.addRacer(NAMES[i], i + 1);
            // i = 0, 1, 2 gives 1200000, 1215000 and 1230000 ms, that is 20:00, 20:15 and 20:30.
            racer.setRaceTime(1200000L + i * 15000L);
            racer.setFinished(true);
            racer.save(false);
        }
        // The race is marked finished only after every racer is saved.
        race.finish();
        race.save(true);
        return race;
    }

    /** A race with a start list of three racers (bibs 1-3), not started. */
    private Race startListRace(String name) {
        Race race = Race.createNewRace(name, Race.StartType.Mass);
        race.setUseStartList(true);
        race.setUseBibs(true);
        for (int i = 0; i < NAMES.length; i++)
            race.addRacer(NAMES[i], i + 1).save(false);
        race.save(true);
        return race;
    }

    /** Posts a race as PostToWeb does (PostRace), with the signed-in account. */
    private Race postedRace(Race race) {
        // Posts the same way PostToWeb does, using the account the test signed in with.
        new PostRace(race).asyncPost();
        // Both the URL and the web race id are written when the post has gone through; the wait
        // needs both.
        AppFlow.waitFor(() -> {
            Race stored = app.getDatabase().getRaceById(race.getId(), 127);
            return stored.getUrl() != null && stored.getWsRaceId() > 0;
        });
        // The reloaded copy is returned, so callers read the URL and web race id that the post
        // stored.
        return app.getDatabase().getRaceById(race.getId(), 127);
    }

    // ------------------------------------------------------------------ walking the screens

    /** Home > Race archive > My results (0) or My start lists (1) > the race > RaceInfo. */
    private RaceInfo raceInfoFromArchive(Race race, int listRow) {
        // Home row 6 opens the race archive; listRow picks results (0) or start lists (1).
        AppFlow.clickRow(main.findViewById(R.id.options), 6);
        RaceArchive archive = next(main, RaceArchive.class);
        AppFlow.clickRow(archive.findViewById(R.id.options), listRow);
        RaceList list = next(archive, RaceList.class);
        ListView races = list.findViewById(R.id.races);
        // Waits for at least one row before looking for the race name.
        AppFlow.waitFor(() -> races.getAdapter().getCount() > 0);
        clickText(races, race.getRaceName());
        return next(list, RaceInfo.class);
    }

    /** Home > Download races > one of the account's posted lists (listLabel) > the race name; its RaceInfo. */
    private RaceInfo downloadPosted(int listLabel, String name) {
        // Home row 7 opens Download races.
        AppFlow.clickRow(main.findViewById(R.id.options), 7);
        DownloadRaces downloads = next(main, DownloadRaces.class);
        clickText(downloads.findViewById(R.id.options), main.getString(listLabel));
        RaceList list = next(downloads, RaceList.class);
        ListView races = list.findViewById(R.id.races);
        AppFlow.waitForRows(races, () -> true);
        clickText(races, name);
        // The race is downloaded before RaceInfo is started, so the test waits for that start.
        AppFlow.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        return next(list, RaceInfo.class);
    }

    private PostResults postResultsFromArchive(Race race) {
        RaceInfo info = raceInfoFromArchive(race, 0);
        // The post race option on RaceInfo opens PostResults.
        clickText(info.findViewById(R.id.options), main.getString(R.string.postrace));
        return next(info, PostResults.class);
    }

    /**
     * Signed up as who, a live race (start list) started from StartRace; returns the timing
     * screen once the race is on the web.
     */
    private RaceFinish startedLiveRace(String who, String name) {
        start();
        signUpFromHome(who);
        Race race = startListRace(name);
        // Live and the sport are set on the race directly, which skips LiveSetup; without a sport
        // a live race cannot be left (see liveSetupChecksTheSportAndTheRacersEmail).
        race.setLiveRace(true);
        race.setSport("Running");
        race.save(false);
        StartRace startRace = startRaceScreen(race);
        startRace.findViewById(R.id.startrace).performClick();
        AppFlow.idle();
        RaceFinish finish = next(startRace, RaceFinish.class);
        // As in liveResultsOnTheWebFollowTheTaps: 3 s for the delayed live updater, then waits for
        // the web race id and for the race's JSON on the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppFlow.waitFor(() -> app.getCurrentRace().getWsRaceId() != 0);
        int raceId = app.getCurrentRace().getWsRaceId();
        AppFlow.waitFor(() -> standIn("results?raceid=" + raceId).startsWith("{"));
        return finish;
    }

    /** StartRace as the start list screen opens it, for the race made current. */
    private StartRace startRaceScreen(Race race) {
        // The race must be current before launch, since the intent names no race.
        app.setCurrentRace(race);
        return launch(StartRace.class, new Intent(main, StartRace.class));
    }

    private LiveSetup openLiveSetup(StartRace startRace) {
        // The selector inside the live race row opens LiveSetup.
        startRace.findViewById(R.id.live_race_layout).findViewById(R.id.sv_selection).performClick();
        return next(startRace, LiveSetup.class);
    }

    /** The sport selector of the screen, then its first sport (Running). */
    private static void pickSport(PostResults post) {
        // Fails if the options are already visible, so it can only be used once on a fresh
        // PostResults.
        assertEquals(View.GONE, post.findViewById(R.id.options).getVisibility());
        post.findViewById(R.id.sport).findViewById(R.id.sv_selection).performClick();
        AppFlow.idle();
        pickFirst(post);
    }

    private static void pickFirst(Activity activity) {
        // The picker is a framework fragment tagged "name_picker"; if it is missing, getView()
        // throws a NullPointerException.
        NamePicker picker = (NamePicker) activity.getFragmentManager().findFragmentByTag("name_picker");
        // Row 0 is the first sport; the picker's right-hand button confirms the choice.
        AppFlow.clickRow(picker.getView().findViewById(R.id.list), 0);
        picker.getView().findViewById(R.id.rightBtn_layout).performClick();
        AppFlow.idle();
    }

    private MyAccount openMyAccount() {
        // The toolbar item is found by its English label.
        AppFlow.toolbar(main, "My account");
        return next(main, MyAccount.class);
    }

    /** Home toolbar > My account > Create account. */
    private void signUpFromHome(String who) {
        MyAccount account = openMyAccount();
        createAccount(account, who);
        // Done returns to Home; nothing here waits for a screen to be started afterwards.
        account.findViewById(R.id.rightBtn_layout).performClick();
        AppFlow.idle();
    }

    /** The screen asked for an account: create one there and return to the screen with Done. */
    private void signUp(Activity from, String who) {
        // The request is peeked, not taken, so returnResult() can pass the same intent to
        // receiveResult.
        Intent request = shadowOf(from).peekNextStartedActivity();
        MyAccount account = next(from, MyAccount.class);
        createAccount(account, who);
        account.findViewById(R.id.rightBtn_layout).performClick();
        AppFlow.idle();
        returnResult(from, request, account);
        // Only PostResults starts another screen after the account result arrives, so only then is
        // there a start to wait for.
        if (from instanceof PostResults)
            AppFlow.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
    }

    /** As signUp, signing in to an existing account instead. */
    private void signIn(Activity from, String email) {
        Intent request = shadowOf(from).peekNextStartedActivity();
        MyAccount account = next(from, MyAccount.class);
        AppFlow.signInDialog(account, email, PASSWORD);
        // Signing in is finished when the app holds a valid account.
        AppFlow.waitFor(app::hasValidAccount);
        account.findViewById(R.id.rightBtn_layout).performClick();
        AppFlow.idle();
        returnResult(from, request, account);
        // Both callers of signIn() start a further screen afterwards, so the wait is unconditional
        // here.
        AppFlow.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
    }

    private void createAccount(MyAccount account, String who) {
        account.findViewById(R.id.createaccount).performClick();
        AppFlow.idle();
        // The create-account form is the latest dialog after the click.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.fname)).setText("Pat");
        ((EditText) dialog.findViewById(R.id.lname)).setText("Poster");
        ((EditText) dialog.findViewById(R.id.email)).setText(who + System.nanoTime() + "@example.com");
        ((EditText) dialog.findViewById(R.id.password)).setText(PASSWORD);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the service has accepted the account and the app holds it.
        AppFlow.waitFor(app::hasValidAccount);
    }

    /**
     * Builds the screen that from started, as Android would, and stops from (AppFlow.next leaves
     * it running, so its broadcast receivers would still answer).
     */
    private <T extends Activity> T next(Activity from, Class<T> expected) {
        // The intent from must have started, expected as the class; read before from is stopped.
        Intent intent = AppFlow.startedIntent(from, expected);
        ActivityController<? extends Activity> previous = screens.get(from);
        // from is stopped once only; recording it in stopped keeps closeScreens() and later calls
        // from stopping it again.
        if (previous != null && !stopped.contains(from)) {
            previous.pause().stop();
            stopped.add(from);
        }
        return launch(expected, intent);
    }

    private <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // Every screen launched is recorded in screens with its controller, so it can be stopped
        // and destroyed later.
        return AppFlow.launch(cls, intent, controller -> screens.put(controller.get(), controller));
    }

    /** Returns to from with the result of the screen it started for a result. */
    private void returnResult(Activity from, Intent request, Activity screen) {
        ActivityController<? extends Activity> controller = screens.get(from);
        // stopped.remove returns true only if from had been stopped, so only a stopped screen is
        // restarted before its result arrives.
        if (controller != null && stopped.remove(from))
            controller.restart();
        // The result code and intent are whatever the returning screen set, delivered against the
        // original request.
        shadowOf(from).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Resumed after the result, in the same order as Android: result first, then resume.
        if (controller != null)
            controller.resume();
        AppFlow.idle();
    }

    private static void setSwitch(Activity activity, int id) {
        ((WsSwitch) activity.findViewById(id)).getOnOff().performClick();
        AppFlow.idle();
    }

    private static String rows(ListView list) {
        StringBuilder text = new StringBuilder();
        // getView is called with no view to reuse, so every row is built afresh to read its texts.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            text.append(AppFlow.texts(list.getAdapter().getView(i, null, list)));
        return text.toString();
    }

    private static void clickText(ListView list, String text) {
        // The row index comes from the row's text, so list order changes do not break the tests.
        AppFlow.clickRow(list, AppFlow.rowOf(list, text));
    }

    /** Race control in the timing screen's toolbar, then one of its controls. */
    private static void raceControl(RaceFinish finish, String control) {
        controlButton(finish, control).performClick();
        // 300 ms of looper time lets the control's reaction run before the caller looks at the
        // result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Race control in the timing screen's toolbar, and the button of one of its controls. */
    private static View controlButton(RaceFinish finish, String control) {
        // Race control is opened first, so the control buttons exist in the window.
        AppFlow.toolbar(finish, finish.getString(R.string.race_control_tb));
        View button = null;
        ArrayList<View> found = new ArrayList<>();
        finish.getWindow().getDecorView().findViewsWithText(found, control, View.FIND_VIEWS_WITH_TEXT);
        // From each view holding the text, the parents are walked up to the first ControlButton;
        // the loop stops once one is found.
        for (View view : found)
            for (View v = view; v != null && button == null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
                if (v instanceof ControlButton)
                    button = v;
        // Fails with the control's label when no ControlButton holds it.
        assertNotNull("control " + control, button);
        return button;
    }

    private static Intent waitForStarted(Activity activity) {
        AppFlow.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity takes the intent, so the next call waits for a newly started one.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Racer findRacer(Race race, String name) {
        for (Racer racer : race.getRacers())
            if (name.equals(racer.getName()))
                return racer;
        // A missing name fails as a test assertion and not with a null.
        throw new AssertionError("no racer " + name);
    }

    private static JSONObject racer(JSONObject race, String name) throws Exception {
        // Names are matched exactly against each racer's "Name" in the service's JSON.
        JSONArray racers = race.getJSONArray("Racers");
        for (int i = 0; i < racers.length(); i++)
            if (name.equals(racers.getJSONObject(i).getString("Name")))
                return racers.getJSONObject(i);
        throw new AssertionError("no racer " + name);
    }

    private static String read(Uri uri) throws Exception {
        // The stream comes from the app's content resolver, so FileProvider URIs can be read; the
        // content is decoded as UTF-8.
        try (InputStream in = FenraroApplication.getInstance().getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** What the stand-in holds: the body of a GET, or "status body" when it is refused. */
    private static String standIn(String method) {
        try {
            // The method path is added to the same base address the app posts to.
            HttpURLConnection connection = (HttpURLConnection) new URL(AppFlow.webService() + method).openConnection();
            int status = connection.getResponseCode();
            // A non-200 response has its body in the error stream, which is read instead.
            try (InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // A refused request gives, for example, "404 " followed by the body; callers test
                // the prefix with startsWith.
                return status == 200 ? body : status + " " + body;
            }
        } catch (Exception e) {
            // Any failure, including a connection error, becomes a test failure carrying the
            // cause.
            throw new AssertionError(e);
        }
    }

    /** A WebMethod caller standing for another device of the user. */
    private static final class WebMethodResult implements WebMethod.WebMethodCallback {
        /**
         * volatile, so a write from whichever thread runs the callback is seen by the waitFor
         * lambda that polls it.
         */
        volatile boolean done;

        @Override
        public void webMethodCompleted(WebMethod webMethod, Object response) {
            done = true;
        }

        @Override
        public void webMethodFailed(WebMethod webMethod, String message, int status) {
            // Failure also sets done, so callers stop waiting either way and do not learn which
            // callback ran.
            done = true;
        }
    }
}

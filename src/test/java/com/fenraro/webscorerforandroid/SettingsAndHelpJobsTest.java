/*
 * Drives the app's settings, help and feedback screens as a user would, under Robolectric on a
 * phone-sized screen: it clicks views, then launches each next activity from the intent the
 * previous screen started. Every test begins at the home screen launched in setUp. Each screen
 * opened through next or launch has its controller kept in screens, and leaveScreens closes those
 * newest first, so no clock or timer carries into the next test. Checks read the stored
 * preferences, Robolectric shadows of the sound pool, web view and dialogs, and the log lines of
 * web requests. They also read the running WebServiceStandIn's store, reached by reflection. Timed
 * steps such as countdowns wait through runUntil, so the main looper's clock follows real time.
 */
package com.fenraro.webscorerforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.web.WebServiceStandIn;

/**
 * Settings, and the screens that read them; help pages, tutorials with their version check at
 * the web service, bug reports and feature requests.
 */
@RunWith(RobolectricTestRunner.class)
// a phone screen: the timing screen fits its racer boxes and keypad
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SettingsAndHelpJobsTest {
    /**
     * The home screen every test starts from, launched afresh in setUp; it is not kept in screens.
     */
    private MainActivity main;
    /**
     * The application singleton, which holds the preferences, race timer, database and held
     * objects that the checks read.
     */
    private FenraroApplication app;
    /**
     * Controllers of every screen opened through launch, in the order they were opened;
     * leaveScreens depends on that order.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        main = AppFlow.launchMain();
        app = FenraroApplication.getInstance();
    }

    /** The user leaves the app: its screens stop, and with them their clocks and timers. */
    @After
    public void leaveScreens() {
        // Walks backwards so each screen is stopped before the screen that opened it, as leaving
        // the app does.
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<?> screen = screens.get(i);
            // A screen the test already destroyed is skipped, since its controller cannot pause it
            // again.
            if (!screen.get().isDestroyed())
                screen.pause().stop().destroy();
        }
        // Lets the messages posted by the stopping screens run before the next test starts.
        AppFlow.idle();
    }

    // ---------------------------------------------------------------- settings

    /**
     * Home > Settings: the keypad and box layout are stored at once and shown again on the next
     * visit; the timing screen's keypad then has 7 8 9 on top, and its keys still type their own
     * digits.
     */
    @Test
    public void keypadLayoutFromSettingsChangesTheTimingKeypad() {
        Settings settings = openSettings(main);
        ListView names = settings.findViewById(R.id.names).findViewById(R.id.list);
        // The names list holds six rows.
        assertEquals(6, names.getAdapter().getCount());
        // there is no switch to hide waves, and the distance needs a tablet screen
        assertEquals(View.GONE, settings.findViewById(R.id.statusswitch).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.hidewavesswitch).getVisibility());
        // Each radio click is stored at once, with no save step; the reads below default to true,
        // so a missing key would also fail them.
        radio(settings, R.id.keypadlayout, R.id.onoff_off);
        radio(settings, R.id.boxlayout, R.id.onoff_off);
        SharedPreferences prefs = app.getPreferences();
        assertFalse(prefs.getBoolean("Phone", true));
        assertFalse(prefs.getBoolean("Vertical", true));
        // The right button closes the settings screen.
        settings.findViewById(R.id.rightBtn_layout).performClick();
        AppFlow.idle();
        assertTrue(settings.isFinishing());

        // A fresh settings screen reads the stored values back into its two switches.
        Settings again = openSettings(main);
        assertEquals("7 8 9 on top", checkedRadio(again, R.id.keypadlayout));
        assertEquals("Horizontal", checkedRadio(again, R.id.boxlayout));

        // Three racers, so bib 3 exists for the keypad to type.
        Race race = AppFlow.race(Race.StartType.Mass, 3);
        RaceFinish finish = startedFinish();
        // The fast tap view gives the single button that records a tap with no bib yet.
        AppFlow.clickTool(finish, R.string.fast_tap_view);
        finish.findViewById(R.id.singlebutton).performClick();
        // the timer thread takes it as a time waiting for its bib
        runUntil(() -> app.getRaceTimer().getFirstUnassignedTap() != null);
        AppFlow.idle();
        AppFlow.clickTool(finish, R.string.keypad_view);
        // the top left key is 7 now, and the 3 is the bottom right digit key
        assertEquals("7", shownKey(finish, R.id.key1).getText().toString());
        // The key with id key9 sits at the bottom right; with 7 8 9 on top it shows 3, which
        // proves the layout flipped while each key types the digit it shows.
        Button three = shownKey(finish, R.id.key9);
        assertEquals("3", three.getText().toString());
        // Typing 3 and then Enter gives the waiting tap to bib 3.
        three.performClick();
        shownKey(finish, R.id.enter).performClick();
        AppFlow.idle();
        Racer third = race.findRacerByBib(3);
        // The racer finishes off the main thread, so the test waits for it before comparing times.
        runUntil(third::finished);
        // The racer's race time is the time of the first tap, the one recorded before the bib was
        // typed.
        assertEquals(race.getTaps().get(0).getTapTime(), third.getRaceTime());
    }

    /**
     * Start screen > Settings: the beep switch reaches the open start screen at once (there is no
     * save step, Cancel keeps it), and the countdown then starts the race without a sound.
     */
    @Test
    public void beepSwitchedOffSilencesTheOpenStartScreensCountdown() throws Exception {
        Race race = AppFlow.race(Race.StartType.Mass, 2);
        StartRace start = startRace();
        Settings settings = openSettings(start);
        // A single click turns the switch from its default on to off.
        switchOf(settings, R.id.beepswitch).performClick();
        AppFlow.idle();
        assertFalse(app.getPreferences().getBoolean("AudibleBeep", true));
        // Left button: the value stored by the click above survives leaving this way.
        settings.findViewById(R.id.leftBtn_layout).performClick();
        AppFlow.idle();
        assertFalse(app.getPreferences().getBoolean("AudibleBeep", true));

        // Taken before the countdown, so countdownStart can clear the button's own click sound and
        // leave only the countdown's sounds to check.
        ShadowSoundPool sounds = AppFlow.loadedSounds();
        countdownStart(race, start, 2, sounds);
        assertFalse(sounds.wasResourcePlayed(R.raw.beep));
        assertFalse(sounds.wasResourcePlayed(R.raw.longbeep));
    }

    /** The beep is on until it is switched off: the countdown beeps its last seconds and the start. */
    @Test
    public void countdownBeepsWhileTheBeepIsOn() throws Exception {
        Race race = AppFlow.race(Race.StartType.Mass, 2);
        StartRace start = startRace();
        Settings settings = openSettings(start);
        // The switch is on by default, with nothing stored.
        assertTrue(switchOf(settings, R.id.beepswitch).isChecked());
        ShadowSoundPool sounds = AppFlow.loadedSounds();
        countdownStart(race, start, 2, sounds);
        // beep is played for the last seconds, and longbeep for the start itself.
        assertTrue(sounds.wasResourcePlayed(R.raw.beep));
        assertTrue(sounds.wasResourcePlayed(R.raw.longbeep));
    }

    /**
     * Hiding the racers of waves not yet started has no switch (the settings screen never shows
     * it): the timing screen keeps to its default and shows only the started wave's racers.
     */
    @Test
    public void timingScreenHidesWavesNotStarted() {
        // Four racers, split two and two between the waves below.
        Race race = AppFlow.race(Race.StartType.Wave, 4);
        Wave elite = race.createWave("Elite");
        Wave open = race.createWave("Open");
        List<Racer> racers = race.getRacers();
        racers.get(0).addToWave(elite);
        racers.get(1).addToWave(elite);
        racers.get(2).addToWave(open);
        racers.get(3).addToWave(open);
        // Saved before the start screen opens, so the start screen lists both waves.
        race.save(true);
        StartRace start = startRace();
        ListView waves = start.findViewById(R.id.startlist);
        // Only Elite is picked and started; Open stays unstarted.
        AppFlow.clickRow(waves, AppFlow.rowOf(waves, "Elite"));
        start.<Button>findViewById(R.id.startrace).performClick();
        // The wave starts off the main thread, so the test waits for it.
        runUntil(elite::started);
        // the Timing button
        start.findViewById(R.id.rightBtn_layout).performClick();
        AppFlow.idle();
        RaceFinish finish = next(start, RaceFinish.class);
        List<String> shown = new ArrayList<>();
        List<RacerBox> boxes = new ArrayList<>();
        // Gathers every RacerBox in the window, including hidden or empty ones; the filter below
        // keeps only those shown with a racer.
        AppFlow.collect(finish.getWindow().getDecorView(), RacerBox.class, boxes);
        for (RacerBox box : boxes)
            if (box.isShown() && box.getRacer() != null)
                shown.add(box.getRacer().getDisplayName());
        // The exact list, in screen order, is the two Elite racers: none from Open shows.
        assertEquals(List.of(racers.get(0).getDisplayName(), racers.get(1).getDisplayName()), shown);
    }

    /**
     * Settings as the account screen, with its "MyAccount" extra (no screen of the app sends it;
     * launched as an activity of the app): the subscription rows show instead of the settings, and
     * Pricing info opens the bundled pricing page.
     */
    @Test
    public void subscriptionRowsOfTheAccountSettingsOpenThePricingPage() {
        Settings account = launch(Settings.class, new Intent(app, Settings.class).putExtra("MyAccount", true));
        // With the extra, the settings fragment is never added.
        assertEquals(null, account.getFragmentManager().findFragmentById(R.id.settings));
        android.app.Fragment rows = account.getFragmentManager().findFragmentById(R.id.buysubscription);
        ListView list = rows.getView().findViewById(R.id.list);
        // The first subscription row is the year extension.
        assertEquals(account.getString(R.string.buy_year_extension), list.getAdapter().getItem(0));
        // Row 1 is Pricing info.
        AppFlow.clickRow(list, 1);
        Intent page = AppFlow.startedIntent(account, WebViewPanel.class);
        // The page's file name is the HelpResources.keys entry with ".htm" added, and the Pricing
        // flag marks it as the pricing page.
        assertEquals(HelpResources.keys[14] + ".htm", page.getStringExtra("FileName"));
        assertTrue(page.getBooleanExtra("Pricing", false));
    }

    /**
     * Settings > Live results refresh: the picked interval is stored as its index and the live
     * split view of a web race counts down from it.
     */
    @Test
    public void liveRefreshIntervalSetsTheLiveSplitViewCountdown() {
        Settings settings = openSettings(main);
        SelectionView refresh = settings.findViewById(R.id.liveupdate);
        assertEquals("30 seconds", refresh.getSelectionView().getText().toString());
        refresh.getSelectionView().performClick();
        AppFlow.idle();
        // The picker is only asked for; Robolectric does not start it, so the test launches it
        // from this intent.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        ListPicker picker = launch(ListPicker.class, pick);
        ListView rows = picker.findViewById(R.id.list);
        AppFlow.clickRow(rows, AppFlow.rowOf(rows, "10 seconds"));
        picker.findViewById(R.id.rightBtn_layout).performClick();
        AppFlow.idle();
        assertTrue(picker.isFinishing());
        // The picker's result goes back to settings as the system would deliver it, and settings
        // stores it and updates its row.
        shadowOf(settings).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppFlow.idle();
        // "10 seconds" is the first choice, so index 0 is stored; the default of 1 makes a missing
        // key fail.
        assertEquals(0, app.getPreferences().getInt("UpdateInterval", 1));
        assertEquals("10 seconds", refresh.getSelectionView().getText().toString());

        // a live web race, as the download of a live race leaves it, opened as RaceInfo opens it
        Race race = AppFlow.race(Race.StartType.Mass, 2);
        race.setType(1);
        race.setLiveRace(true);
        race.save(false);
        Intent live = new Intent(app, SplitView.class).putExtra("LiveResults", true);
        SplitView splits = launch(SplitView.class, live);
        TextView countdown = splits.findViewById(R.id.refresh);
        // The countdown text starts empty and is filled in once the view starts counting.
        runUntil(() -> countdown.getText().length() > 0);
        int shown = Integer.parseInt(countdown.getText().toString());
        // Counting down from 10 can lose a second or two before it is read, so 8 to 10 is
        // accepted.
        assertTrue("countdown " + shown, shown <= 10 && shown >= 8);
    }

    // ---------------------------------------------------------------- help and feedback

    /** Home toolbar > Help: the bundled tutorial, copied to the app's files and shown. */
    @Test
    public void helpButtonShowsTheBundledTutorial() {
        toolbar(main, "Help");
        WebViewPanel help = next(main, WebViewPanel.class);
        // The last HTML given to the web view through loadDataWithBaseURL, with its base URL.
        ShadowWebView.LoadDataWithBaseURL page = page(help);
        assertEquals("file:///android_asset/", page.baseUrl);
        assertTrue(page.data, page.data.contains("<h1>Help</h1>"));
        // The tutorial is copied into the app's files under ProTutorials.htm before it is shown.
        assertTrue(help.getFileStreamPath("ProTutorials.htm").exists());
        // a help page keeps no version and asks the service for none
        assertFalse(app.getPreferences().contains("ProTutorials"));
        assertFalse(sentMethods().contains("versions"));
        help.findViewById(R.id.rightBtn_layout).performClick();
        assertTrue(help.isFinishing());
    }

    /**
     * Home > Help and resources > a tutorial: the bundled page at its version, and the web
     * service's list of newer versions asked for and answered (it lists none, so the page stays).
     */
    @Test
    public void tutorialFromHelpResourcesChecksForANewerVersion() {
        HelpResources resources = openHelpResources();
        ListView rows = resources.findViewById(R.id.list);
        // Row 5 is the getting-started tutorial.
        assertEquals("Tutorial: getting started", rows.getAdapter().getItem(5));
        AppFlow.clickRow(rows, 5);
        WebViewPanel tutorial = next(resources, WebViewPanel.class);
        assertTrue(page(tutorial).data.contains("<h1>Getting started</h1>"));
        // Opening the tutorial stores the bundled page's version at once.
        assertEquals("1.0", app.getPreferences().getString("TutorialIntro", null));
        // Waits until the versions request has been logged and no AsyncWebRequest is still held,
        // so its answer has been handled before the page and version are checked again.
        AppFlow.waitFor(() -> sentMethods().contains("versions") && pendingRequests().isEmpty());
        // No newer version is listed, so neither the page nor the stored version changes.
        assertTrue(page(tutorial).data.contains("<h1>Getting started</h1>"));
        assertEquals("1.0", app.getPreferences().getString("TutorialIntro", null));
    }

    /**
     * A page brought up to date from the web earlier is shown instead of the bundled one, until
     * the bundled page is newer than that update.
     */
    @Test
    public void updatedPageIsKeptUntilTheBundledOneIsNewer() throws Exception {
        // The app's files hold a page that differs from the bundled one.
        writePage("VersionHistory.htm", "<p>Updated from the web</p>");
        // The stored version equals HelpResources.versions[12], so the bundled page is not newer
        // and the written file is shown unchanged.
        app.getPreferences().edit().putString("VersionHistory", HelpResources.versions[12]).apply();
        HelpResources resources = openHelpResources();
        ListView rows = resources.findViewById(R.id.list);
        AppFlow.clickRow(rows, AppFlow.rowOf(rows, "Version history"));
        // The raw text of the written file, not the bundled page's heading.
        assertEquals("<p>Updated from the web</p>", page(next(resources, WebViewPanel.class)).data);

        // an update older than the bundled page
        app.getPreferences().edit().putString("VersionHistory", "2.0").apply();
        AppFlow.clickRow(rows, AppFlow.rowOf(rows, "Version history"));
        // The bundled page replaces the written one.
        assertTrue(page(next(resources, WebViewPanel.class)).data.contains("<h1>Version history</h1>"));
        // The bundled page's version is stored again after it replaces the older update.
        assertEquals(HelpResources.versions[12], app.getPreferences().getString("VersionHistory", null));
    }

    /**
     * Help and resources > Report a bug, then Request a feature: each is sent to the web service,
     * which stores it and numbers it; the number is shown.
     */
    @Test
    public void bugReportAndFeatureRequestAreNumberedByTheService() throws Exception {
        HelpResources resources = openHelpResources();
        ListView rows = resources.findViewById(R.id.list);
        AppFlow.clickRow(rows, AppFlow.rowOf(rows, main.getString(R.string.report_bug)));
        FeedbackPanel bug = next(resources, FeedbackPanel.class);
        // The submit button turns on only when there is description text.
        Button submit = bug.findViewById(R.id.submit);
        // nothing to send without a description
        assertFalse(submit.isEnabled());
        ((EditText) bug.findViewById(R.id.editemail)).setText("ann@example.com");
        ((EditText) bug.findViewById(R.id.feedback)).setText("The clock stops after midnight.");
        assertTrue(submit.isEnabled());
        submit.performClick();
        // The answer comes back from the web service off the main thread; its dialog shows the
        // number given.
        AppFlow.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The number is taken from the dialog's digits and used as the key into the stored Bugs
        // list.
        int bugId = numberIn(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        JSONObject stored = standInList("Bugs").getJSONObject(String.valueOf(bugId));
        assertEquals("The clock stops after midnight.", stored.getString("Description"));
        assertEquals("ann@example.com", stored.getString("EmailAddress"));
        // sent once: the button waits for new text
        assertFalse(submit.isEnabled());

        // Clears the bug's dialog, so the next wait sees only the feature request's dialog.
        ShadowAlertDialog.reset();
        AppFlow.clickRow(rows, AppFlow.rowOf(rows, main.getString(R.string.request_feature)));
        FeedbackPanel feature = next(resources, FeedbackPanel.class);
        ((EditText) feature.findViewById(R.id.feedback)).setText("Export to a spreadsheet.");
        feature.findViewById(R.id.submit).performClick();
        AppFlow.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("Thank you. Your feature request"));
        JSONObject features = standInList("Features");
        JSONObject request = features.getJSONObject(String.valueOf(numberIn(message)));
        assertEquals("Export to a spreadsheet.", request.getString("Description"));
        // no e-mail typed: none is sent
        assertFalse(request.has("EmailAddress"));
    }

    /** Offline, a report is not sent: the screen says so and the text stays to send later. */
    @Test
    public void reportWithoutNetworkIsNotSent() throws Exception {
        HelpResources resources = openHelpResources();
        ListView rows = resources.findViewById(R.id.list);
        AppFlow.clickRow(rows, AppFlow.rowOf(rows, main.getString(R.string.report_bug)));
        FeedbackPanel bug = next(resources, FeedbackPanel.class);
        // The number of stored bugs before sending, to show that nothing was added.
        int before = standInList("Bugs").length();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the panel refuses to send.
        shadowOf(network).setActiveNetworkInfo(null);
        ((EditText) bug.findViewById(R.id.feedback)).setText("Crash on start.");
        bug.findViewById(R.id.submit).performClick();
        AppFlow.idle();
        // The status bar shows the no-network error string.
        assertEquals(main.getString(R.string.error_no_network), ((TextView) bug.findViewById(R.id.statusbar)).getText().toString());
        // No thank-you dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The button stays on and the text stays, so the report can be sent later.
        assertTrue(bug.findViewById(R.id.submit).isEnabled());
        assertEquals(before, standInList("Bugs").length());
    }

    // ---------------------------------------------------------------- helpers

    private Settings openSettings(Activity from) {
        // Opened through the toolbar button labelled Settings, which both the home and start
        // screens have.
        toolbar(from, "Settings");
        return next(from, Settings.class);
    }

    private HelpResources openHelpResources() {
        // The home screen's options list, where Help and resources is a row.
        ListView home = main.findViewById(R.id.options);
        AppFlow.clickRow(home, AppFlow.rowOf(home, "Help and resources"));
        return next(main, HelpResources.class);
    }

    /** As AppFlow.next, keeping the screen to stop it at the end. */
    private <T extends Activity> T next(Activity from, Class<T> expected) {
        // The intent the from screen started for the expected class is launched, and its
        // controller is kept in screens.
        return launch(expected, AppFlow.startedIntent(from, expected));
    }

    private <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // The controller of the new screen is added to screens, so leaveScreens stops it.
        return AppFlow.launch(cls, intent, screens::add);
    }

    /** The start list as the set-up wizard opens it, and its Start button. */
    private StartRace startRace() {
        // Opened directly with a bare intent, as the set-up wizard opens it.
        StartList list = launch(StartList.class, new Intent(app, StartList.class));
        list.findViewById(R.id.rightBtn_layout).performClick();
        // The start list opens the start screen later, not within the click, so the test waits for
        // the started intent.
        runUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
        return next(list, StartRace.class);
    }

    /**
     * Starts the race at once with the Start button and follows it to the timing screen.
     */
    private RaceFinish startedFinish() {
        StartRace start = startRace();
        start.<Button>findViewById(R.id.startrace).performClick();
        return next(start, RaceFinish.class);
    }

    /**
     * The race clock row set to a countdown of seconds, then Begin countdown, until the race
     * starts; the sounds played after the button's click sound are left in sounds.
     */
    private void countdownStart(Race race, StartRace start, int seconds, ShadowSoundPool sounds) {
        ((SelectionView) start.findViewById(R.id.start_time_layout)).getSelectionView().performClick();
        AppFlow.idle();
        // The clock row's click opens this dialog, so the latest dialog is the picker.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) picker.findViewById(R.id.sspinner)).setSelection(seconds);
        picker.findViewById(R.id.radio_countdown).performClick();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        // Taken just before the Start click, as the lower bound for the race's start time.
        long clicked = System.currentTimeMillis();
        start.<Button>findViewById(R.id.startrace).performClick();
        AppFlow.idle();
        // the button's own click sound, whatever the setting
        assertTrue(sounds.wasResourcePlayed(R.raw.beep));
        // Clears the played list, so a caller's checks see only sounds from the countdown itself.
        sounds.clearPlayed();
        // The timing screen opens only when the countdown ends, so the test waits for it in real
        // time.
        runUntil(() -> shadowOf(start).peekNextStartedActivity() != null);
        next(start, RaceFinish.class);
        long startTime = app.getDatabase().getRaceById(race.getId(), 127).getStartTime();
        // The start is at least the countdown after the click, with 100 ms of leeway; for 2
        // seconds that is clicked plus 1900 ms.
        assertTrue(startTime >= clicked + seconds * 1000 - 100);
    }

    /** Clicks the radio button of a two-way switch on the settings screen, as a finger does. */
    private static void radio(Activity activity, int switchId, int buttonId) {
        activity.findViewById(switchId).findViewById(buttonId).performClick();
        AppFlow.idle();
    }

    private static String checkedRadio(Activity activity, int switchId) {
        BinarySwitch binary = activity.findViewById(switchId);
        // The id of the switch's checked radio button; its label, such as "Horizontal", is
        // returned.
        int checked = binary.getOnOff().getCheckedRadioButtonId();
        return ((RadioButton) binary.findViewById(checked)).getText().toString();
    }

    private static android.widget.Switch switchOf(Activity activity, int id) {
        return ((WsSwitch) activity.findViewById(id)).getOnOff();
    }

    private static Button shownKey(Activity activity, int id) {
        // Both keypad layouts can hold views with the same id, so only the key that is shown is
        // returned.
        for (View key : activity.getWindow().getDecorView().getTouchables())
            if (key.getId() == id && key.isShown())
                return (Button) key;
        // The failure names the key by its resource entry name.
        throw new AssertionError("no key " + activity.getResources().getResourceEntryName(id));
    }

    private static void toolbar(Activity activity, String label) {
        List<ToolbarButton> buttons = new ArrayList<>();
        // Gathers the ToolbarButtons under the toolbar and matches them by their first text line.
        AppFlow.collect(activity.findViewById(R.id.toolbar), ToolbarButton.class, buttons);
        for (ToolbarButton button : buttons) {
            if (label.equals(button.getText1().getText().toString())) {
                button.performClick();
                AppFlow.idle();
                return;
            }
        }
        // No button has that label.
        throw new AssertionError("no toolbar button " + label);
    }

    private static ShadowWebView.LoadDataWithBaseURL page(WebViewPanel panel) {
        WebView web = panel.findViewById(R.id.webview);
        // The last content handed to the panel's web view through loadDataWithBaseURL.
        return shadowOf(web).getLastLoadDataWithBaseURL();
    }

    /** The page as the app's download of a newer version leaves it in its files. */
    private void writePage(String name, String text) throws Exception {
        // Private to the app, in the same files directory the help pages are read from;
        // try-with-resources closes the stream.
        try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Web requests the app still holds (each is released when its answer or failure comes). */
    private List<Object> pendingRequests() {
        List<Object> pending = new ArrayList<>();
        // An AsyncWebRequest still among the application's objects has not had its answer or
        // failure yet.
        for (Object object : app.getObjects())
            if (object instanceof AsyncWebRequest)
                pending.add(object);
        return pending;
    }

    /** The web service methods the app's requests have called (each logs its start). */
    private static List<String> sentMethods() {
        List<String> methods = new ArrayList<>();
        // Only log lines of tag DIBG that begin "async web request '" count.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DIBG"))
            if (item.msg.startsWith("async web request '"))
                methods.add(item.msg.split("'")[1]);
        return methods;
    }

    /**
     * What the web service stand-in stored under one of its lists ("Bugs", "Features"), keyed by
     * the number it gave each entry.
     */
    private static JSONObject standInList(String name) throws Exception {
        // The running service is read from WebServiceStandIn's private static field running, then
        // its store field, then the store's db field.
        Field running = WebServiceStandIn.class.getDeclaredField("running");
        running.setAccessible(true);
        Object standIn = running.get(null);
        Field storeField = standIn.getClass().getDeclaredField("store");
        storeField.setAccessible(true);
        Object store = storeField.get(standIn);
        Field dbField = store.getClass().getDeclaredField("db");
        dbField.setAccessible(true);
        // Read while holding the store's monitor, and returned as a copy made through toString, so
        // later writes by the service do not change what the test holds.
        synchronized (store) {
            return new JSONObject(((JSONObject) dbField.get(store)).getJSONObject(name).toString());
        }
    }

    private static int numberIn(String message) {
        // Keeps only the digits; "Bug 42 stored" gives 42.
        return Integer.parseInt(message.replaceAll("[^0-9]", ""));
    }

    /** Like AppFlow.waitFor, letting the main looper's clock move on with real time (countdowns). */
    private static void runUntil(BooleanSupplier condition) {
        AppFlow.runUntil(condition, 50, 50);
    }
}

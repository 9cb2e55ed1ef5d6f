/*
 * Robolectric tests that drive the race setup wizard the way a user would, screen by screen, and
 * then read the race back from the database to check what each choice stored. Each test starts
 * from the home screen opened in the setup method. It moves on by tapping list rows, radio
 * buttons, switches and the nav bar's buttons, and takes each newly started screen from the one
 * before it through AppFlow.next. After most taps the main looper is idled, so that posted work
 * and saves finish before anything is asserted. Dialogs and name pickers are found as the latest
 * one shown, so each helper has to run straight after the tap that opened it. Shared state is the
 * app field, which restartProcess replaces, and startListId, which storedStartList writes for the
 * start-list reuse tests.
 */
package com.fenraro.webscorerforandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Robolectric runs each test against a simulated Android framework on the JVM, so the activities,
 * dialogs, fragments and main looper used below are driven through its shadows and controllers.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardJobsTest {
    /**
     * The application whose current race, database and preferences the assertions read.
     * restartProcess swaps in a new instance, so always reach the application through this field
     * rather than a saved local.
     */
    private FenraroApplication app;
    /**
     * The home screen. Several tests come back to it and tap its option rows again, relying on it
     * being the same instance throughout the test.
     */
    private MainActivity main;

    @Before
    public void start() {
        // The home screen is launched first and the application instance is read after it, so the
        // field refers to the instance the launched screens work with.
        main = AppFlow.launchMain();
        app = FenraroApplication.getInstance();
    }

    /** Home row "Time a race with a start list", then "New race" on SelectTemplate. */
    private AdvancedSetup newRace() {
        // Row 1 of the home options opens the template selection. Row 0 of that list is "New
        // race", which creates a new current race and opens AdvancedSetup.
        AppFlow.clickRow(main.findViewById(R.id.options), 1);
        SelectTemplate select = AppFlow.next(main, SelectTemplate.class);
        AppFlow.clickRow(select.findViewById(R.id.list), 0);
        return AppFlow.next(select, AdvancedSetup.class);
    }

    private static void right(BaseActivity a) {
        a.navBar.getRightButtonView().performClick();
        AppFlow.idle();
    }

    /** The nav bar's right button (Next), and the screen it opens. */
    private static <T extends Activity> T nextStep(BaseActivity screen, Class<T> expected) {
        // Same as right, but it also returns the screen this tap started, cast to the expected
        // class. Use it only where the tap moves on; where the right button acts as Done, call
        // right instead.
        right(screen);
        return AppFlow.next(screen, expected);
    }

    private Race stored() {
        // Re-reads the current race from the database by its id, rather than using the in-memory
        // object, so that the assertions see what was actually saved. Full reads pass 127 as the
        // second argument throughout this class, while checks for whether a race exists pass 0.
        return app.getDatabase().getRaceById(app.getCurrentRace().getId(), 127);
    }

    private static void click(Activity activity, int id) {
        // Searches from the window's decor view, so any id in the activity's layout can be found.
        click(activity.getWindow().getDecorView(), id);
    }

    private static void click(View parent, int id) {
        // Looks up the id only inside parent. Several ids, such as radio_interval, appear in more
        // than one group, so the group must be given to reach the intended button.
        parent.findViewById(id).performClick();
        AppFlow.idle();
    }

    /** A new race gets its name and each start type, each stored in the database. */
    @Test
    public void createRaceOfEachStartType() {
        AdvancedSetup setup = newRace();
        EditText name = setup.findViewById(R.id.editracename);
        // The name is entered by focusing the field, typing, and then pressing the nav bar's right
        // button as Done. The same sequence is used for every race name in these tests.
        name.requestFocus();
        name.setText("Spring Classic 10K");
        right(setup); // Done
        assertEquals("Spring Classic 10K", stored().getRaceName());

        // The start types are split over two radio groups. The checks below switch back and forth
        // between the groups and expect exactly one stored type after each click.
        View typesA = setup.findViewById(R.id.radiogrp_starttypea);
        View typesB = setup.findViewById(R.id.radiogrp_starttypeb);
        click(typesA, R.id.radio_wave);
        assertEquals(Race.StartType.Wave, stored().getStartType());
        click(typesA, R.id.radio_individual);
        assertEquals(Race.StartType.Individual, stored().getStartType());
        click(typesB, R.id.radio_interval);
        assertEquals(Race.StartType.Interval, stored().getStartType());
        click(typesB, R.id.radio_pursuit);
        assertEquals(Race.StartType.Pursuit, stored().getStartType());
        click(typesA, R.id.radio_mass);
        assertEquals(Race.StartType.Mass, stored().getStartType());

        // relay: the relay switch on the next screen (lap setup)
        DetailSetup detail = nextStep(setup, DetailSetup.class);
        // Relay is not a start type. Turning the relay switch on leaves the stored type at Mass.
        flip(detail, R.id.relay_switch);
        assertTrue(stored().relayRace());
        assertEquals(Race.StartType.Mass, stored().getStartType());
    }

    /** Taps a selection row and sets the number picker dialog it opens. */
    private static void pickNumber(SelectionView row, int value) {
        // The number picker dialog is taken as the latest dialog shown, so this helper must be
        // called right after nothing else has opened one. The value must fall inside the picker's
        // range for setValue to take effect.
        row.getSelectionView().performClick();
        AppFlow.idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.NumberPicker) picker.findViewById(R.id.picker)).setValue(value);
        // Only the positive button commits the picked value to the race. Without it, the stored
        // value stays as it was.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
    }

    private static String alertMessage() {
        // The latest alert dialog shown in this test. The assertion fails the test with a clear
        // message when no alert was ever shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("an alert is shown", dialog);
        // String.valueOf turns a null message into text, so a comparison fails instead of
        // throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Rules: too short a name is refused; pursuit resets the interval settings; wave picks its type. */
    @Test
    public void startTypeRules() {
        AdvancedSetup setup = newRace();
        EditText name = setup.findViewById(R.id.editracename);
        name.requestFocus();
        name.setText("5K");
        right(setup);
        // "5K" is two characters, under the minimum of 4 given to minLengthError, so Done shows
        // that error and the stored name is not changed.
        assertEquals(RaceUtils.minLengthError("Race name", 4), alertMessage());
        assertNotEquals("5K", stored().getRaceName());

        // interval start: 3 racers every interval, set in the interval options
        click(setup.findViewById(R.id.radiogrp_starttypeb), R.id.radio_interval);
        // Picking 3 in the interval options' number picker means 3 racers start together at each
        // interval.
        pickNumber(setup.findViewById(R.id.interval_layout), 3);
        assertEquals(3, stored().getRacersPerInterval());

        click(setup.findViewById(R.id.radiogrp_starttypeb), R.id.radio_pursuit);
        // Switching to pursuit resets both interval settings, so the 3 set above becomes 1, and
        // the start interval becomes 1 as well.
        assertEquals(1, stored().getRacersPerInterval());
        assertEquals(1, stored().getStartInterval());

        // a wave start without distances or categories gets custom waves
        click(setup.findViewById(R.id.radiogrp_starttypea), R.id.radio_wave);
        // A fresh race has neither distances nor categories, so the only wave type left for it is
        // Custom.
        assertEquals(Race.WaveType.Custom, stored().getWaveType());
    }

    /** A mass start shows its options, and recording bibs at the finish is stored. */
    @Test
    public void massStartOptions() {
        AdvancedSetup setup = newRace();
        // A new race already starts as Mass, as newRaceReplacingUnfinishedRace asserts. Interval
        // is chosen first so that the following Mass click is a real change of type.
        click(setup.findViewById(R.id.radiogrp_starttypeb), R.id.radio_interval);
        click(setup.findViewById(R.id.radiogrp_starttypea), R.id.radio_mass);
        click(setup, R.id.radio_record_bibs);
        // Choosing to record bibs at the finish goes together with having no start list, as the
        // next assertion checks.
        assertTrue(stored().recordBibsAtFinish());
        assertFalse(stored().useStartList());
    }

    /** The unfinished race is continued from the select screen. */
    @Test
    public void continueUnfinishedRace() {
        AdvancedSetup setup = newRace();
        EditText name = setup.findViewById(R.id.editracename);
        name.requestFocus();
        name.setText("Harbour Run 5K");
        right(setup);
        // The id is captured while the race is current, so that continuing it later can be checked
        // against it.
        long id = app.getCurrentRace().getId();
        // back to the home screen
        setup.navBar.getLeftButtonView().performClick();
        assertTrue(setup.isFinishing());

        AppFlow.clickRow(main.findViewById(R.id.options), 1);
        SelectTemplate select = AppFlow.next(main, SelectTemplate.class);
        // With an unfinished race present, row 1 of the template list continues that race instead
        // of creating a new one.
        AppFlow.clickRow(select.findViewById(R.id.list), 1); // Continue race
        AdvancedSetup again = AppFlow.next(select, AdvancedSetup.class);
        assertEquals(id, app.getCurrentRace().getId());
        // The continued screen shows the name read back from storage, not text left over from the
        // previous screen instance.
        assertEquals("Harbour Run 5K", ((EditText) again.findViewById(R.id.editracename)).getText().toString());
    }

    /**
     * The process ends and Android starts it again: a fresh application object (nothing kept in
     * memory; preferences and database stay), then the task's top screen is created anew.
     */
    private FenraroApplication restartProcess() {
        // A fresh application object holds nothing of the old one's in-memory state.
        FenraroApplication fresh = new FenraroApplication();
        // Calls the framework's Application.attach through reflection, giving it the existing base
        // context. The new instance therefore works on the same preferences and database files, as
        // a restarted process would.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.app.Application.class, fresh, "attach",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.content.Context.class,
                        org.robolectric.RuntimeEnvironment.getApplication().getBaseContext()));
        // onCreate runs after attach, in the same order Android uses when a process starts.
        fresh.onCreate();
        // The field is switched so that stored() and the assertions use the restarted application
        // from now on.
        app = fresh;
        return fresh;
    }

    /** After a restart the app goes back through the persisted screens to the unfinished race. */
    @Test
    public void resumeAfterRestart() {
        AdvancedSetup setup = newRace();
        EditText name = setup.findViewById(R.id.editracename);
        name.requestFocus();
        name.setText("Lake Relay 2025");
        right(setup);
        click(setup.findViewById(R.id.radiogrp_starttypea), R.id.radio_wave);
        DetailSetup detail = nextStep(setup, DetailSetup.class);
        nextStep(detail, RacerSetup.class);
        // The current race id is taken before the restart, so it can be compared with the race the
        // restarted app resumes.
        long id = app.getCurrentRace().getId();

        restartProcess();
        // After the restart no race is current in memory; it has to be brought back from storage.
        assertNull(app.getCurrentRace());
        // Android recreates the task's top screen first. Here that is RacerSetup, started directly
        // as it would be after the process ended.
        Intent top = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), RacerSetup.class);
        RacerSetup recreated = AppFlow.launch(RacerSetup.class, top);
        // With no current race, the recreated RacerSetup finishes itself and starts the home
        // screen instead.
        assertTrue(recreated.isFinishing()); // it hands over to the home screen
        // Each screen on the way starts the next one in turn: home, template selection,
        // AdvancedSetup, DetailSetup and finally RacerSetup. This rebuilds the back stack the user
        // had before the restart.
        MainActivity home = AppFlow.next(recreated, MainActivity.class);
        SelectTemplate select = AppFlow.next(home, SelectTemplate.class);
        AdvancedSetup advanced = AppFlow.next(select, AdvancedSetup.class);
        DetailSetup lapSetup = AppFlow.next(advanced, DetailSetup.class);
        RacerSetup racers = AppFlow.next(lapSetup, RacerSetup.class);
        // The RacerSetup reached at the end of the walk stays open, unlike the one recreated
        // first.
        assertFalse(racers.isFinishing());
        // canResume is false once the walk has reached its target screen.
        assertFalse(app.canResume());
        assertEquals(id, app.getCurrentRace().getId());
        assertEquals("Lake Relay 2025", app.getCurrentRace().getRaceName());
        assertEquals(Race.StartType.Wave, app.getCurrentRace().getStartType());
    }

    /** Rules: "New race" drops an untouched race, but asks before replacing a set-up one. */
    @Test
    public void newRaceReplacingUnfinishedRace() {
        AppFlow.clickRow(main.findViewById(R.id.options), 1);
        SelectTemplate select = AppFlow.next(main, SelectTemplate.class);
        AppFlow.clickRow(select.findViewById(R.id.list), 0);
        AdvancedSetup first = AppFlow.next(select, AdvancedSetup.class);
        // This race is left untouched: the setup screen is closed without any change.
        long untouched = app.getCurrentRace().getId();
        first.navBar.getLeftButtonView().performClick();

        AppFlow.clickRow(select.findViewById(R.id.list), 0);
        AdvancedSetup second = AppFlow.next(select, AdvancedSetup.class);
        // Opening "New race" again drops the untouched race without asking, so even a read with 0
        // finds nothing for its id.
        assertNull(app.getDatabase().getRaceById(untouched, 0));
        long setUp = app.getCurrentRace().getId();
        // A single change of start type makes this race count as set up.
        click(second.findViewById(R.id.radiogrp_starttypeb), R.id.radio_interval);
        second.navBar.getLeftButtonView().performClick();

        AppFlow.clickRow(select.findViewById(R.id.list), 0);
        // For a race that has been set up, "New race" starts no screen but shows a dialog of
        // choices first.
        assertNull(shadowOf(select).getNextStartedActivity());
        // Item 1 keeps the old race as a start list. After that the setup screen opens for a
        // brand-new race.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // save it as a start list
        AppFlow.idle();
        AppFlow.next(select, AdvancedSetup.class);
        Race kept = app.getDatabase().getRaceById(setUp, 127);
        // The kept race is stored as a Startlist and keeps its Interval start type, while the new
        // current race has another id and the default Mass start.
        assertEquals(RaceHeader.ObjectType.Startlist, kept.getObjectType());
        assertEquals(Race.StartType.Interval, kept.getStartType());
        assertNotEquals(setUp, app.getCurrentRace().getId());
        assertEquals(Race.StartType.Mass, stored().getStartType());
    }

    /** A quick race without a start list is named, set to names only and started. */
    @Test
    public void quickRaceWithoutStartList() {
        // Row 2 of the home options is the quick race.
        AppFlow.clickRow(main.findViewById(R.id.options), 2);
        SimpleRace simple = AppFlow.next(main, SimpleRace.class);
        EditText name = simple.findViewById(R.id.editracename);
        name.requestFocus();
        name.setText("Club Time Trial");
        right(simple);
        // Names only: neither a start list nor bibs are used, as the two assertions after it
        // check.
        click(simple, R.id.radio_names);
        assertFalse(stored().useStartList());
        assertFalse(stored().useBibs());
        assertEquals("Club Time Trial", stored().getRaceName());

        // Starting the race opens RaceFinish and marks the race started in storage.
        click(simple, R.id.startrace);
        RaceFinish finish = AppFlow.next(simple, RaceFinish.class);
        assertFalse(finish.isFinishing());
        Race race = stored();
        assertTrue(race.isStarted());
        // The started race is the database's first unfinished race, so it is the one found when
        // the app looks for a race to resume.
        assertEquals(race.getId(), app.getDatabase().getFirstUnfinishedRace());
    }

    /** A quick race's countdown runs on when its screen is left for a moment and shown again. */
    @Test
    public void quickRaceCountdownRunsOnAfterTheScreenReturns() {
        AppFlow.clickRow(main.findViewById(R.id.options), 2);
        // The controller of the launched screen is collected here so the test can drive its
        // lifecycle below.
        List<ActivityController<SimpleRace>> screen = new ArrayList<>();
        // The screen is launched through a controller, using the intent the home screen started,
        // instead of being taken with AppFlow.next, so that it can later be paused and resumed.
        SimpleRace simple = AppFlow.launch(SimpleRace.class, AppFlow.startedIntent(main, SimpleRace.class), screen::add);
        // the race clock row: a countdown of 2 s, begun
        ((SelectionView) simple.findViewById(R.id.start_time_layout)).getSelectionView().performClick();
        AppFlow.idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) picker.findViewById(R.id.sspinner)).setSelection(2);
        picker.findViewById(R.id.radio_countdown).performClick();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(simple, R.id.startrace);
        // During the countdown the race does not start yet, so RaceFinish has not been started.
        assertNull(shadowOf(simple).peekNextStartedActivity());

        // half a second on, the user leaves the screen and comes back; the race starts on time
        long back = System.currentTimeMillis() + 500;
        AppFlow.runUntil(() -> System.currentTimeMillis() >= back, 50, 50);
        // Pause, stop, restart and resume stand for the user leaving the screen and coming back to
        // it.
        screen.get(0).pause().stop().restart().resume();
        // The loop ends only once RaceFinish is started, which happens only if the countdown kept
        // running through the lifecycle change.
        AppFlow.runUntil(() -> shadowOf(simple).peekNextStartedActivity() != null, 50, 50);
        AppFlow.next(simple, RaceFinish.class);
    }

    /**
     * Rules: a set-up start-list race is not silently replaced by a quick race; the user
     * may continue it (back into the wizard) or discard it (a fresh quick race).
     */
    @Test
    public void quickRaceAsksAboutUnfinishedStartListRace() {
        AdvancedSetup setup = newRace();
        // Choosing a start type makes this start-list race count as set up, so a quick race may
        // not simply replace it.
        click(setup.findViewById(R.id.radiogrp_starttypea), R.id.radio_individual);
        long setUp = app.getCurrentRace().getId();

        AppFlow.clickRow(main.findViewById(R.id.options), 2);
        // Tapping the quick race row starts no screen; a dialog of choices appears first.
        assertNull(shadowOf(main).getNextStartedActivity());
        // Item 2 continues the set-up race, reopening template selection and then AdvancedSetup
        // with the same race current.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // continue it
        SelectTemplate select = AppFlow.next(main, SelectTemplate.class);
        AppFlow.next(select, AdvancedSetup.class);
        assertEquals(setUp, app.getCurrentRace().getId());

        AppFlow.clickRow(main.findViewById(R.id.options), 2);
        // Item 0 discards the set-up race: it is deleted and a new quick race without a start list
        // becomes current.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // discard it
        AppFlow.next(main, SimpleRace.class);
        assertNull(app.getDatabase().getRaceById(setUp, 0));
        assertNotEquals(setUp, app.getCurrentRace().getId());
        assertFalse(stored().useStartList());
    }

    private static void flip(Activity activity, int switchId) {
        ((WsSwitch) activity.findViewById(switchId)).getOnOff().performClick();
        // Idling lets the switch's handlers save the race before the caller reads it back.
        AppFlow.idle();
    }

    private DetailSetup lapSetup() {
        AdvancedSetup setup = newRace();
        // DetailSetup is the lap setup screen that follows AdvancedSetup.
        return nextStep(setup, DetailSetup.class);
    }

    /** A 4-lap race with named laps and lap 1 excluded from the results. */
    @Test
    public void lapsLapNamesAndExcludedLaps() {
        DetailSetup detail = lapSetup();
        flip(detail, R.id.lap_switch);
        pickNumber(detail.findViewById(R.id.lapcount_layout), 4);
        // Excluding laps also turns custom lap names on, so the LapNames screen comes next.
        flip(detail, R.id.excludelaps_switch); // also turns custom lap names on

        LapNames names = nextStep(detail, LapNames.class);
        android.view.ViewGroup rows = names.findViewById(R.id.lapnames);
        // One name row for each of the 4 laps.
        assertEquals(4, rows.getChildCount());
        // Child index 1 is lap 2, because the rows are counted from 0.
        EditText lap2 = ((LapNameControl) rows.getChildAt(1)).getEditName();
        lap2.setText("Hill climb");
        // The keyboard's Done action commits the typed name; setting the text alone stores
        // nothing.
        lap2.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);

        ExcludeLaps exclude = nextStep(names, ExcludeLaps.class);
        // Row 0 is lap 1; tapping it marks that lap as excluded.
        AppFlow.clickRow(exclude.findViewById(R.id.list), 0);
        nextStep(exclude, RacerSetup.class);

        Race race = stored();
        assertTrue(race.multiLap());
        assertEquals(4, race.getLapCount());
        assertEquals("Hill climb", race.getLapNameForLap(2).getName());
        // Lap 3 was never renamed, so it keeps its default name "Lap 3".
        assertEquals("Lap 3", race.getLapNameForLap(3).getName());
        // The excluded laps are stored as lap numbers counted from 1, so excluding lap 1 gives the
        // list [1].
        assertEquals(java.util.Arrays.asList(1), race.getDefaultDistance().getExcludedLaps());
    }

    /** In a name list screen's edit mode: "+" and the name typed in the dialog it opens. */
    private static void addNamedRow(RaceClassSetup screen, String name) {
        // Name lists such as distances and categories use the objects list and draw it from row 0.
        addRow(screen, R.id.objects, 0, name);
    }

    /**
     * In a list screen's edit mode: "+", the rows of the list listId from firstRow drawn, and the
     * name typed in the dialog it opens.
     */
    private static void addRow(BaseActivity screen, int listId, int firstRow, String name) {
        // In edit mode the left nav button is "+".
        screen.navBar.getLeftButtonView().performClick();
        AppFlow.idle();
        ListView list = screen.findViewById(listId);
        // The rows from firstRow on are built through the adapter by hand, as the helper's
        // description says they are drawn. Wave lists start at 1 to pass over their first row.
        for (int i = firstRow; i < list.getAdapter().getCount(); i++)
            list.getAdapter().getView(i, null, list);
        AppFlow.idle();
        // The name dialog is taken as the latest dialog once the looper has idled.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText(name);
        // The positive button adds the typed name; a refused name shows an alert instead, which
        // the callers check.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
    }

    /** Sets the laps of a distance row: its lap arrow and the number picker it opens. */
    private static void setLaps(DistanceSetup screen, String distance, int laps) {
        ListView list = screen.findViewById(R.id.objects);
        // The search starts at row 1, so row 0 is never taken as a distance.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A distance row's text begins with its name followed by a line break. Matching name
            // plus "\n" keeps, for example, "Half" from matching a row named "Half marathon".
            if (AppFlow.texts(row).startsWith(distance + "\n")) {
                // The lap arrow on the row opens the number picker for that distance's laps.
                row.findViewById(R.id.lapimage).performClick();
                AppFlow.idle();
                AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
                ((android.widget.NumberPicker) picker.findViewById(R.id.picker)).setValue(laps);
                picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                AppFlow.idle();
                return;
            }
        }
        // Fails the test when no row carries that distance name.
        fail("no row " + distance);
    }

    /** A relay over two distances, with their legs (laps) set per distance. */
    @Test
    public void relayDistancesAndLegs() {
        DetailSetup detail = lapSetup();
        flip(detail, R.id.relay_switch);
        flip(detail, R.id.multi_distance_switch);
        DistanceSetup distances = nextStep(detail, DistanceSetup.class);
        // The toolbar's Edit item puts the list into edit mode, so the left nav button becomes "+"
        // for addNamedRow.
        AppFlow.toolbar(distances, distances.getString(R.string.edit));
        addNamedRow(distances, "Sprint relay");
        addNamedRow(distances, "Marathon relay");
        // Here the right button ends edit mode; it does not move on, which is why the distances
        // can still be edited below.
        right(distances); // Done
        // In a relay the laps of a distance are its legs, so the sprint relay gets 3 legs and the
        // marathon relay 5.
        setLaps(distances, "Sprint relay", 3);
        setLaps(distances, "Marathon relay", 5);
        RacerSetup teams = nextStep(distances, RacerSetup.class);
        // In a relay race the racer screen is titled for team setup.
        assertEquals(teams.getString(R.string.team_setup), teams.navBar.getTitle());

        Race race = stored();
        assertTrue(race.relayRace());
        assertTrue(race.multiDistance());
        assertEquals(3, race.findDistance("Sprint relay")._getLapCount());
        assertEquals(5, race.findDistance("Marathon relay")._getLapCount());
    }

    /** Two distances of 2 and 4 laps; the first lap of the long one is left out of its results. */
    @Test
    public void excludedLapsPerDistance() {
        DetailSetup detail = lapSetup();
        flip(detail, R.id.lap_switch);
        flip(detail, R.id.multi_distance_switch);
        flip(detail, R.id.excludelaps_switch);
        DistanceSetup distances = nextStep(detail, DistanceSetup.class);
        AppFlow.toolbar(distances, distances.getString(R.string.edit));
        addNamedRow(distances, "Half");
        addNamedRow(distances, "Full");
        right(distances); // Done
        setLaps(distances, "Half", 2);
        setLaps(distances, "Full", 4);
        // With excluded laps turned on, LapNames is shown even though no lap name is changed.
        LapNames names = nextStep(distances, LapNames.class); // excluded laps come with lap names

        DistanceConfig config = nextStep(names, DistanceConfig.class);
        ListView rows = config.findViewById(R.id.distances);
        // Tapping the "Full" row starts a ListPicker for a result, which lists that distance's
        // laps.
        AppFlow.clickRow(rows, row(rows, "Full"));
        Intent request = shadowOf(config).getNextStartedActivityForResult().intent;
        // The picker is launched by hand with the same intent, because a screen started for a
        // result does not run on its own here.
        ListPicker laps = AppFlow.launch(ListPicker.class, request);
        // One row for each of Full's 4 laps.
        assertEquals(4, ((ListView) laps.findViewById(R.id.list)).getAdapter().getCount());
        AppFlow.clickRow(laps.findViewById(R.id.list), 0);
        right(laps);
        // The picker's result code and intent are handed back to DistanceConfig by hand, as
        // Android would deliver them on return.
        shadowOf(config).receiveResult(request, shadowOf(laps).getResultCode(), shadowOf(laps).getResultIntent());
        AppFlow.idle();
        nextStep(config, RacerSetup.class);

        Race race = stored();
        assertTrue(race.excludedLaps());
        assertEquals(java.util.Arrays.asList(1), race.findDistance("Full").getExcludedLaps());
        // Only Full had a lap excluded, so Half's excluded-lap list stays empty.
        assertTrue(race.findDistance("Half").getExcludedLaps().isEmpty());
        assertEquals(4, race.findDistance("Full")._getLapCount());
    }

    /** Rules: no duplicate distance or lap name; not every lap may be excluded. */
    @Test
    public void lapAndDistanceRules() {
        DetailSetup detail = lapSetup();
        flip(detail, R.id.multi_distance_switch);
        DistanceSetup distances = nextStep(detail, DistanceSetup.class);
        AppFlow.toolbar(distances, distances.getString(R.string.edit));
        addNamedRow(distances, "10K");
        // "10k" differs from "10K" only in case, so it is refused as a duplicate. The alert names
        // the refused entry, and only one distance is stored.
        addNamedRow(distances, "10k");
        assertTrue(alertMessage().contains("10k"));
        right(distances);
        assertEquals(1, stored().raceDistances().size());
        // Back to DetailSetup, which is still open under DistanceSetup.
        distances.navBar.getLeftButtonView().performClick();

        // Multiple distances are turned off again, so the lap steps below apply to the default
        // distance.
        flip(detail, R.id.multi_distance_switch);
        flip(detail, R.id.lap_switch);
        pickNumber(detail.findViewById(R.id.lapcount_layout), 2);
        flip(detail, R.id.excludelaps_switch);
        LapNames names = nextStep(detail, LapNames.class);
        android.view.ViewGroup rows = names.findViewById(R.id.lapnames);
        EditText lap2 = ((LapNameControl) rows.getChildAt(1)).getEditName();
        // "Lap 1" is already the default name of lap 1, so giving it to lap 2 is refused and lap 2
        // keeps "Lap 2".
        lap2.setText("Lap 1");
        lap2.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertTrue(alertMessage().contains("Lap 1"));
        assertEquals("Lap 2", stored().getLapNameForLap(2).getName());

        ExcludeLaps exclude = nextStep(names, ExcludeLaps.class);
        AppFlow.clickRow(exclude.findViewById(R.id.list), 0);
        // Selecting lap 2 as well would exclude both of the 2 laps. This is refused with the
        // cannot-select-all alert, so only lap 1 stays excluded.
        AppFlow.clickRow(exclude.findViewById(R.id.list), 1);
        assertEquals(exclude.getString(R.string.cannot_select_all), alertMessage());
        right(exclude);
        assertEquals(java.util.Arrays.asList(1), stored().getDefaultDistance().getExcludedLaps());
    }

    private RacerSetup racerSetup() {
        DetailSetup detail = lapSetup();
        return nextStep(detail, RacerSetup.class);
    }

    /** From racer setup on through hardware and result options to category setup. */
    private CategorySetup categorySetup(RacerSetup racers) {
        // Passes racers, hardware and result options with their defaults. CategorySetup follows
        // ResultOptions only when categories are on, so every caller turns the category switch on
        // first.
        HardwareSetup hardware = nextStep(racers, HardwareSetup.class);
        ResultOptions results = nextStep(hardware, ResultOptions.class);
        return nextStep(results, CategorySetup.class);
    }

    /** The racer fields to record, and the race's categories. */
    @Test
    public void racerFieldsAndCategories() {
        RacerSetup racers = racerSetup();
        flip(racers, R.id.bib_switch);
        // Choosing off inside the bib type switch selects alphanumeric bibs.
        click(racers.findViewById(R.id.bib_type), R.id.onoff_off); // alphanumeric bibs
        flip(racers, R.id.age_switch);
        flip(racers, R.id.gender_switch);
        flip(racers, R.id.thirdgender_switch);
        EditText third = ((InputView) racers.findViewById(R.id.third_gender)).getSelectionView();
        // The trailing space is dropped when the name is committed, so "Open class" is stored.
        third.setText("Open class ");
        third.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        flip(racers, R.id.category_switch);
        flip(racers, R.id.checkin_switch);

        CategorySetup categories = categorySetup(racers);
        AppFlow.toolbar(categories, categories.getString(R.string.edit));
        addNamedRow(categories, "Juniors");
        addNamedRow(categories, "Masters 40+");
        // The right button ends edit mode here; nextStep then moves on to StartList.
        right(categories); // Done
        nextStep(categories, StartList.class);

        Race race = stored();
        assertTrue(race.useNames());
        assertTrue(race.useBibs());
        assertTrue(race.isAlphaNumBibs());
        assertTrue(race.racerAge());
        assertTrue(race.racerGender());
        assertTrue(race.customThirdGender());
        assertEquals("Open class", race.getThirdGender());
        assertTrue(race.checkInRequired());
        assertTrue(race.multiCategory());
        // Category and gender results are found on, even though ResultOptions was passed without
        // changes, so they follow from the racer fields chosen on RacerSetup.
        assertTrue(race.categoryResults());
        assertTrue(race.genderResults());
        assertNotNull(race.findCategory("Juniors"));
        assertNotNull(race.findCategory("Masters 40+"));
    }

    /**
     * Rules: bibs and names cannot both be off; age and birth year exclude each other; a
     * duplicate category is refused; a later race picks categories from the saved ones.
     */
    @Test
    public void racerFieldRules() {
        RacerSetup racers = racerSetup();
        // A new race has names on and bibs off. Turning names off would leave neither field, so
        // bibs are turned on instead.
        flip(racers, R.id.name_switch); // names off while bibs are off: bibs come on
        assertFalse(stored().useNames());
        assertTrue(stored().useBibs());
        flip(racers, R.id.age_switch);
        // Turning birth year on turns age off, both in storage and in the age switch shown on
        // screen.
        flip(racers, R.id.year_switch);
        assertTrue(stored().racerBirthYear());
        assertFalse(stored().racerAge());
        assertFalse(((WsSwitch) racers.findViewById(R.id.age_switch)).isOn());
        // Names go back on and categories on, so that the category screen follows.
        flip(racers, R.id.name_switch);
        flip(racers, R.id.category_switch);

        CategorySetup categories = categorySetup(racers);
        AppFlow.toolbar(categories, categories.getString(R.string.edit));
        addNamedRow(categories, "Elite");
        // "ELITE" matches "Elite" apart from case, so it is refused and only one category is
        // stored.
        addNamedRow(categories, "ELITE");
        assertTrue(alertMessage().contains("ELITE"));
        right(categories);
        assertEquals(1, stored().getCategories().size());

        // a second race: its category screen offers the saved category names
        categories.navBar.getLeftButtonView().performClick();
        AppFlow.clickRow(main.findViewById(R.id.options), 1);
        SelectTemplate select = AppFlow.next(main, SelectTemplate.class);
        AppFlow.clickRow(select.findViewById(R.id.list), 0);
        // The first race is set up, so "New race" asks first; item 0 discards it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // discard the first race
        AdvancedSetup setup = AppFlow.next(select, AdvancedSetup.class);
        DetailSetup detail = nextStep(setup, DetailSetup.class);
        RacerSetup second = nextStep(detail, RacerSetup.class);
        flip(second, R.id.category_switch);
        CategorySetup saved = categorySetup(second);
        ListView list = saved.findViewById(R.id.objects);
        // Two rows: row 0, and the category name saved with the earlier race.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(AppFlow.texts(list.getAdapter().getView(1, null, list)).startsWith("Elite"));
        // Tapping the saved name adds that category to the new race.
        AppFlow.clickRow(list, 1);
        assertNotNull(stored().findCategory("Elite"));
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock by ms, which runs delayed tasks that fall due within
        // that time; a plain idle runs only tasks due already.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** Picks the row starting with text in the name picker an activity shows. */
    private static void pickName(Activity activity, String text) {
        // The name picker is a fragment added under the tag "name_picker", so it is looked up by
        // that tag and not by view id.
        android.app.Fragment picker = activity.getFragmentManager().findFragmentByTag("name_picker");
        assertNotNull("name picker shown", picker);
        ListView list = picker.getView().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (AppFlow.texts(list.getAdapter().getView(i, null, list)).startsWith(text)) {
                AppFlow.clickRow(list, i);
                // The 300 ms wait lets a picker that closes itself when a row is picked do so
                // before the check below.
                idleFor(300);
                // A picker that is still attached after the wait needs its own Done button to
                // close it.
                if (picker.isAdded()) { // a picker without pick-to-close: its Done button
                    ((NavigationBar) picker.getView().findViewById(R.id.navbar)).getRightButtonView().performClick();
                    AppFlow.idle();
                }
                return;
            }
        }
        // Fails the test when no row starts with the text.
        fail("no row " + text);
    }

    private HardwareSetup hardwareSetup() {
        RacerSetup racers = racerSetup();
        return nextStep(racers, HardwareSetup.class);
    }

    /** A chip reader system and a trigger button are chosen for the race. */
    @Test
    public void chooseTimingHardware() {
        HardwareSetup hardware = hardwareSetup();
        flip(hardware, R.id.chiptiming_switch);
        ((SelectionView) hardware.findViewById(R.id.chip_settings)).getSelectionView().performClick();
        AppFlow.idle();
        pickName(hardware, "MyLaps Active");

        flip(hardware, R.id.trigger_switch);
        ((SelectionView) hardware.findViewById(R.id.trigger_type)).getSelectionView().performClick();
        // The trigger type row starts a ListPicker for a result; the test launches it from the
        // same intent and returns its result by hand.
        Intent request = shadowOf(hardware).getNextStartedActivityForResult().intent;
        ListPicker triggers = AppFlow.launch(ListPicker.class, request);
        AppFlow.clickRow(triggers.findViewById(R.id.list), 1); // Flic button
        // The wait lets the picker finish itself after the tap, which the next assertion requires.
        idleFor(300);
        assertTrue(triggers.isFinishing());
        shadowOf(hardware).receiveResult(request, shadowOf(triggers).getResultCode(), shadowOf(triggers).getResultIntent());
        AppFlow.idle();

        // With chip timing on, the step after hardware setup is RfidSetup.
        nextStep(hardware, RfidSetup.class);
        Race race = stored();
        assertTrue(race.chipTiming());
        assertTrue(race.isChipTimingInitialized());
        assertEquals(RFIDReader.ReaderType.MyLaps, race.getChipTimingSystem());
        assertTrue(race.useExternalTrigger());
        assertTrue(race.useFlicButton());
    }

    /**
     * Rules: no next screen before a reader system is chosen; chip timing and a photocell
     * exclude each other; a photocell leads to the timer setup.
     */
    @Test
    public void timingHardwareRules() {
        HardwareSetup hardware = hardwareSetup();
        flip(hardware, R.id.chiptiming_switch);
        // Next with chip timing on but no reader system chosen shows this error and starts no
        // screen.
        right(hardware);
        assertEquals(hardware.getString(R.string.error_no_chip_timing_system), alertMessage());
        assertNull(shadowOf(hardware).getNextStartedActivity());

        // A photocell cannot be used while chip timing is on: the switch is refused, the alert is
        // shown, and the switch stays off both stored and on screen.
        flip(hardware, R.id.timer_switch);
        assertEquals(hardware.getString(R.string.error_photocell_chiptiming), alertMessage());
        assertFalse(stored().useExternalTimer());
        assertFalse(((WsSwitch) hardware.findViewById(R.id.timer_switch)).isOn());

        // Chip timing is turned off first, so the photocell switch is now accepted.
        flip(hardware, R.id.chiptiming_switch);
        flip(hardware, R.id.timer_switch);
        ((SelectionView) hardware.findViewById(R.id.photo_system)).getSelectionView().performClick();
        AppFlow.idle();
        android.app.Fragment picker = hardware.getFragmentManager().findFragmentByTag("name_picker");
        ListView list = picker.getView().findViewById(R.id.list);
        // The first line of the first row's text is the name of the first photocell type offered,
        // whatever the list holds.
        String first = AppFlow.texts(list.getAdapter().getView(0, null, list)).split("\n")[0];
        pickName(hardware, first);
        // With a photocell chosen, hardware setup leads to ExternalTimerSetup.
        nextStep(hardware, ExternalTimerSetup.class);
        Race race = stored();
        assertFalse(race.chipTiming());
        assertTrue(race.useExternalTimer());
        assertTrue(race.isPhotoCellInitialized());
        // The stored photocell type matches the row picked, parsed from that same text.
        assertEquals(PhotoCellTimer.PhotoCellType.fromString(first), race.getPcType());
        assertTrue(race.getAccuracy() >= 100);
    }

    /** Chip timing switched off again is stored off. */
    @Test
    public void chipTimingSwitchedOff() {
        HardwareSetup hardware = hardwareSetup();
        flip(hardware, R.id.chiptiming_switch);
        ((SelectionView) hardware.findViewById(R.id.chip_settings)).getSelectionView().performClick();
        AppFlow.idle();
        // Once a reader system is picked, chip timing is stored on, which is what the switch-off
        // below is checked against.
        pickName(hardware, "MyLaps Active");
        assertTrue(stored().chipTiming());
        flip(hardware, R.id.chiptiming_switch);
        assertFalse(stored().chipTiming());
    }

    private ResultOptions resultOptions() {
        HardwareSetup hardware = hardwareSetup();
        return nextStep(hardware, ResultOptions.class);
    }

    private static void select(Activity activity, int selectionId, String choice) {
        ((SelectionView) activity.findViewById(selectionId)).getSelectionView().performClick();
        AppFlow.idle();
        // Opens the selection row's name picker and picks the row whose text starts with choice.
        pickName(activity, choice);
    }

    /** Results order, timing precision and gender results. */
    @Test
    public void chooseResultOptions() {
        ResultOptions options = resultOptions();
        select(options, R.id.results_order, "Slowest time first");
        select(options, R.id.precision, "1/100 second");
        // Turning gender results on also turns on recording the racers' gender.
        flip(options, R.id.gender_results);

        Race race = stored();
        assertEquals(Race.ResultsOrder.SlowestTime, race.getResultsOrder());
        // The "1/100 second" choice is stored as an accuracy of 100.
        assertEquals(100, race.getAccuracy());
        assertTrue(race.genderResults());
        assertTrue(race.racerGender()); // gender results need the racers' gender
        assertTrue(race.overallResults());
        // The row shows the chosen precision as "0.01 secs", not as the picker's wording.
        assertEquals("0.01 secs", ((SelectionView) options.findViewById(R.id.precision)).getSelection());
        assertEquals("Slowest time first", ((SelectionView) options.findViewById(R.id.results_order)).getSelection());
    }

    /**
     * Rules: at least one kind of results stays on; predicted-time order takes penalties
     * and handicaps away.
     */
    @Test
    public void resultOptionRules() {
        ResultOptions options = resultOptions();
        // Turning this switch off would leave no kind of results, so it is refused and the switch
        // stays on.
        flip(options, R.id.distance_results); // overall off: the only results left
        assertTrue(stored().overallResults());
        assertTrue(((WsSwitch) options.findViewById(R.id.distance_results)).isOn());

        flip(options, R.id.penalties);
        flip(options, R.id.handicaps);
        assertTrue(stored().penalties());
        // Predicted-time order clears penalties and handicaps and hides the penalties row. A
        // predicted-time fragment is added in its place.
        select(options, R.id.results_order, "Predicted time");
        Race race = stored();
        assertEquals(Race.ResultsOrder.PredictedTime, race.getResultsOrder());
        assertFalse(race.penalties());
        assertFalse(race.handicaps());
        assertEquals(View.GONE, options.findViewById(R.id.penalties).getVisibility());
        assertNotNull(options.getFragmentManager().findFragmentById(R.id.predicted_container));
    }

    private TeamScoringSetup teamScoringSetup() {
        ResultOptions options = resultOptions();
        // Turning team scoring on makes TeamScoringSetup the next step.
        flip(options, R.id.team_scoring);
        return nextStep(options, TeamScoringSetup.class);
    }

    /** The user picks this file in the document picker the screen opened. */
    private static void pickFile(Activity activity, String name, String content) throws java.io.IOException {
        // Takes the document-open request the screen just started and checks it is
        // ACTION_OPEN_DOCUMENT; it must be the most recent request started for a result.
        org.robolectric.shadows.ShadowActivity.IntentForResult request =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        java.io.File file = new java.io.File(activity.getCacheDir(), name);
        // Writes the content as a UTF-8 file in the app's cache directory, so that the screen can
        // read it through a file Uri.
        java.nio.file.Files.write(file.toPath(), content.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // Delivers the file Uri as an RESULT_OK result, as the system picker would.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(file)));
        AppFlow.idle();
    }

    /** Team scoring by custom points read from a text file, 3 scorers a team. */
    @Test
    public void teamScoringWithPointsFile() throws Exception {
        TeamScoringSetup team = teamScoringSetup();
        select(team, R.id.scoretype, team.getString(R.string.Custompoints_team));
        SelectionView points = team.findViewById(R.id.custompoints);
        assertEquals(team.getString(R.string.choose_file), points.getSelection());
        points.getSelectionView().performClick();
        // The file has a header line, pairs separated by a comma, a space and a tab, and a blank
        // line at the end. Four place/points pairs are expected from it, as the assertions below
        // check.
        pickFile(team, "points.txt", "Place,Points\n1,25\n2,18\n3 15\n4\t12\n\n");
        // The row's summary shows the first three points followed by an ellipsis.
        assertEquals("25,18,15 \u2026", points.getSelection());
        // At most 3 members of each team are counted toward the team score.
        pickNumber(team.findViewById(R.id.scorersperteam), 3);
        nextStep(team, StartList.class);

        Race race = stored();
        assertTrue(race.teamScores());
        TeamScoring scoring = race.getTeamScoring();
        assertEquals(2, scoring.getType());
        assertTrue(scoring.customHighPoints());
        assertFalse(scoring.isPlaceOverall());
        assertEquals(3, scoring.getScoringMembers());
        android.util.SparseIntArray custom = scoring.getCustomPoints();
        // Places 1 to 4 map to 25, 18, 15 and 12: the header and the blank line add nothing.
        assertEquals(4, custom.size());
        assertEquals(25, custom.get(1));
        assertEquals(18, custom.get(2));
        assertEquals(15, custom.get(3));
        assertEquals(12, custom.get(4));
    }

    /**
     * Rules: no next screen without the points; a file without any place/points line is
     * refused; high points need the points for first place.
     */
    @Test
    public void teamScoringRules() throws Exception {
        TeamScoringSetup team = teamScoringSetup();
        select(team, R.id.scoretype, team.getString(R.string.Custompoints_overall));
        // Next without a points file shows this error and starts no screen.
        right(team);
        assertEquals(team.getString(R.string.error_missing_custompoints), alertMessage());
        assertNull(shadowOf(team).getNextStartedActivity());

        ((SelectionView) team.findViewById(R.id.custompoints)).getSelectionView().performClick();
        // No line in this file reads as a place and points, so the file is refused with an alert
        // naming it.
        pickFile(team, "notes.txt", "first place gets a medal\nwinner,gold\n");
        assertEquals(team.getString(R.string.invalid_points_file, "notes.txt"), alertMessage());
        TeamScoring scoring = stored().getTeamScoring();
        // After a refused file the custom points are either null or empty; both count as no
        // points.
        assertTrue(scoring.getCustomPoints() == null || scoring.getCustomPoints().size() == 0);

        // High points scoring needs the points for first place before the setup can go on.
        select(team, R.id.scoretype, team.getString(R.string.Highpoints_team));
        right(team);
        assertEquals(team.getString(R.string.error_missing_pointsfor1st), alertMessage());
        // With 50 points for first place stored, Next is no longer blocked.
        select(team, R.id.pointsforfirst, "50");
        assertEquals(50, stored().getTeamScoring().getPointsForFirst());
        nextStep(team, StartList.class);
    }

    private PenaltySetup penaltySetup() {
        ResultOptions options = resultOptions();
        flip(options, R.id.penalties);
        // Penalties and handicaps are both on, so PenaltySetup comes next and HandicapSetup
        // follows it.
        flip(options, R.id.handicaps);
        return nextStep(options, PenaltySetup.class);
    }

    /** Two time penalties per racer, and age and gender grading on the 10 km table. */
    @Test
    public void penaltiesAndAgeGrading() {
        PenaltySetup penalties = penaltySetup();
        // Two time penalties per racer, stored as the default distance's penalty count.
        pickNumber(penalties.findViewById(R.id.time_entries), 2);
        HandicapSetup handicaps = nextStep(penalties, HandicapSetup.class);
        // This row is tapped directly to open the handicap system picker.
        handicaps.findViewById(R.id.handicap_system).performClick();
        AppFlow.idle();
        pickName(handicaps, "Age and gender adjusted");
        // The option row lists the tables of the handicap database asset.
        select(handicaps, R.id.handicap_option, "10 km"); // a table of the handicap database asset
        nextStep(handicaps, StartList.class);

        Race race = stored();
        assertTrue(race.penalties());
        assertEquals(Penalty.PENALTY_TYPE_TIME, race.getPenalty().getType());
        assertEquals(2, race.getDefaultDistance().getPenaltyCount());
        assertTrue(race.handicaps());
        assertEquals(Handicap.AGEGENDER_HANDICAP, race.getHandicap().getType());
        // Age and gender grading turns on recording the racers' age.
        assertTrue(race.racerAge()); // age grading needs the racers' age
        HandicapDatabaseHelper tables = app.getHandicapDatabase();
        // The default distance stores the chosen table's event id, which the handicap database
        // maps back to "10 km".
        assertEquals("10 km", tables.getEventName(race.getDefaultDistance().getEventId()));
        // Looks up the factor for a 50-year-old man in that table, which checks that the stored
        // event id resolves to a real table.
        assertEquals(0.9019, tables.getHandicapForEvent(race.getDefaultDistance().getEventId(), Racer.Gender.Male, 50), 1e-9);
    }

    /** Rules: the setup cannot go on while a penalty time, the handicap system or its table is missing. */
    @Test
    public void penaltyAndHandicapRules() {
        PenaltySetup penalties = penaltySetup();
        // Choosing on inside the penalty type switch selects numeric penalties and adds the
        // numeric options fragment.
        click(penalties.findViewById(R.id.penalty_layout), R.id.onoff_on); // numeric penalties
        assertEquals(Penalty.PENALTY_TYPE_NUMERIC, stored().getPenalty().getType());
        assertNotNull(penalties.getFragmentManager().findFragmentById(R.id.numeric_container));
        pickNumber(penalties.findViewById(R.id.numeric_entries), 3);
        // With numeric penalties the time adjustment switch is on.
        assertTrue(((WsSwitch) penalties.findViewById(R.id.adjust_switch)).isOn());
        // Numeric penalties that adjust the time need a penalty time, so Next is refused and no
        // screen starts.
        right(penalties); // time adjustment on, but no penalty time given
        assertEquals(penalties.getString(R.string.error_missing_penalty_time), alertMessage());
        assertNull(shadowOf(penalties).getNextStartedActivity());
        // With time adjustment off, nothing else is needed and the setup may go on.
        flip(penalties, R.id.adjust_switch);
        assertFalse(stored().getPenalty().adjustTime());

        HandicapSetup handicaps = nextStep(penalties, HandicapSetup.class);
        // Next is refused while no handicap system is chosen.
        right(handicaps);
        assertEquals(handicaps.getString(R.string.error_handicap_system), alertMessage());
        handicaps.findViewById(R.id.handicap_system).performClick();
        AppFlow.idle();
        // An age-adjusted system still needs a table, so the next Next is refused as well.
        pickName(handicaps, "Age adjusted");
        right(handicaps);
        assertEquals(handicaps.getString(R.string.error_handicap_table), alertMessage());
        assertNull(shadowOf(handicaps).getNextStartedActivity());
        assertEquals(3, stored().getDefaultDistance().getPenaltyCount());
        assertEquals(Handicap.AGEADJUSTED_HANDICAP, stored().getHandicap().getType());
    }

    /** Sets minutes and seconds in the time picker dialog just shown and presses Done. */
    private static void pickTime(int minutes, int seconds) {
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.Spinner) picker.findViewById(R.id.mspinner)).setSelection(minutes);
        ((android.widget.Spinner) picker.findViewById(R.id.sspinner)).setSelection(seconds);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
    }

    /** A wave race with interval waves and the categories Women and Men, set up up to category setup. */
    private CategorySetup waveRaceWithCategories() {
        AdvancedSetup setup = newRace();
        click(setup.findViewById(R.id.radiogrp_starttypea), R.id.radio_wave);
        // This radio_interval lies in the wave options inside details_container, not in the start
        // type group, so the click has to be made inside that container.
        click(setup.findViewById(R.id.details_container), R.id.radio_interval); // waves start at intervals
        DetailSetup detail = nextStep(setup, DetailSetup.class);
        RacerSetup racers = nextStep(detail, RacerSetup.class);
        flip(racers, R.id.category_switch);
        CategorySetup categories = categorySetup(racers);
        AppFlow.toolbar(categories, categories.getString(R.string.edit));
        addNamedRow(categories, "Women");
        addNamedRow(categories, "Men");
        // The right button ends the category edit mode; the caller moves on from CategorySetup.
        right(categories); // Done
        return categories;
    }

    /** Racers with their categories, as picked names become racers (RacerSetup) and get a category. */
    private void racers(String... nameCategory) {
        // Adds racers straight to the in-memory current race, as if they had been picked on the
        // racer screen. Arguments come in pairs of name and category name, and each category must
        // already exist.
        Race race = app.getCurrentRace();
        for (int i = 0; i < nameCategory.length; i += 2)
            race.addRacer(nameCategory[i], null).addToCategory(race.findCategory(nameCategory[i + 1]));
    }

    /** Taps the wave's row in the wave start times and picks its start, minutes after the first. */
    private static void setWaveStart(WaveStartTimes screen, String wave, int minutes) {
        ListView list = screen.findViewById(R.id.wavestartlist);
        // Row 0 is passed over; wave rows are matched by their name followed by a line break.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            if (AppFlow.texts(list.getAdapter().getView(i, null, list)).startsWith(wave + "\n")) {
                AppFlow.clickRow(list, i);
                // The time picker opens on the row tap. Minutes count from the first wave's start,
                // with seconds set to 0.
                pickTime(minutes, 0);
                return;
            }
        }
        fail("no wave " + wave);
    }

    /** One wave per category, the men's wave starting 5 minutes after the women's. */
    @Test
    public void wavesAndStartTimes() {
        CategorySetup categories = waveRaceWithCategories();
        racers("Ann Lee", "Women", "Bea Moss", "Women", "Carl Nye", "Men");
        WaveSetup waves = nextStep(categories, WaveSetup.class);
        // This choice makes one wave per category.
        click(waves, R.id.radio_distance); // waves by category
        ListView rows = waves.findViewById(R.id.wavelist);
        // A header row, then one row per category wave.
        assertEquals(3, rows.getAdapter().getCount()); // header, Men, Women
        StartList startList = nextStep(waves, StartList.class);

        WaveStartTimes startTimes = nextStep(startList, WaveStartTimes.class);
        setWaveStart(startTimes, "Women", 0);
        setWaveStart(startTimes, "Men", 5);
        nextStep(startTimes, StartRace.class);

        Race race = stored();
        assertEquals(Race.StartType.Wave, race.getStartType());
        assertTrue(race.isIntervalWaveStart());
        assertEquals(Race.WaveType.Category, race.getWaveType());
        Wave women = race.findWave("Women");
        Wave men = race.findWave("Men");
        assertEquals(2, women.getRacers().size());
        assertEquals(1, men.getRacers().size());
        // The stored intervals in seconds are the offsets from the first wave: 0 for Women, and 5
        // minutes times 60 for Men, which gives 300.
        assertEquals(0, race.getIntervalSeconds(women.getInterval()));
        assertEquals(300, race.getIntervalSeconds(men.getInterval()));
    }

    /**
     * Rules: a custom wave name may not be used twice; the race cannot start before every
     * wave has its start time.
     */
    @Test
    public void waveRules() {
        CategorySetup categories = waveRaceWithCategories();
        racers("Ann Lee", "Women", "Carl Nye", "Men");
        WaveSetup waves = nextStep(categories, WaveSetup.class);
        click(waves, R.id.radio_distance);
        AppFlow.toolbar(waves, waves.getString(R.string.custom_waves));
        addWave(waves, "Relay teams");
        // "RELAY TEAMS" differs from "Relay teams" only in case, so it is refused.
        addWave(waves, "RELAY TEAMS");
        assertTrue(alertMessage().contains("RELAY TEAMS"));
        right(waves); // Done
        assertNotNull(stored().findWave("Relay teams"));
        // Only the custom wave is stored at this point; the category waves are added with the next
        // step.
        assertEquals(1, stored().getWaves().size()); // the category waves come with the next step
        StartList startList = nextStep(waves, StartList.class);

        WaveStartTimes startTimes = nextStep(startList, WaveStartTimes.class);
        ListView list = startTimes.findViewById(R.id.wavestartlist);
        assertEquals(3, list.getAdapter().getCount()); // header and the two waves with racers
        // Only the Men wave is given a start time.
        setWaveStart(startTimes, "Men", 2);
        right(startTimes);
        // The Women wave has no start time yet, so the race cannot go on and no screen starts.
        assertEquals(startTimes.getString(R.string.waves_not_configured), alertMessage());
        assertNull(shadowOf(startTimes).getNextStartedActivity());
        // A wave without a start time keeps an interval of -1.
        assertEquals(-1, stored().findWave("Women").getInterval());
    }

    /** In the wave screen's edit mode: "+" and the wave name typed in the dialog it opens. */
    private static void addWave(WaveSetup screen, String name) {
        // Wave lists are drawn from row 1.
        addRow(screen, R.id.wavelist, 1, name);
    }

    /** The whole wizard with its defaults, up to the race start screen. */
    private StartRace raceStart() {
        // Passes every screen with its defaults; StartList follows ResultOptions when neither
        // categories nor team scoring are on.
        ResultOptions options = resultOptions();
        StartList startList = nextStep(options, StartList.class);
        return nextStep(startList, StartRace.class);
    }

    /** The start screen's "Timing mode" row. */
    private TimingModeSetup timingModeSetup() {
        StartRace start = raceStart();
        select(start, R.id.timing_mode_layout);
        // The timing mode row on the start screen starts TimingModeSetup, which is taken from the
        // screen it started.
        return AppFlow.next(start, TimingModeSetup.class);
    }

    private static void select(Activity activity, int selectionId) {
        ((SelectionView) activity.findViewById(selectionId)).getSelectionView().performClick();
        AppFlow.idle();
    }

    /** Types a race id into the race id field and presses Done on the keyboard. */
    private static void typeRaceId(Activity activity, String id) {
        EditText raceId = activity.findViewById(R.id.raceguid);
        raceId.requestFocus();
        raceId.setText(id);
        // The keyboard's Done action hands the typed id to the screen's check before it is stored.
        raceId.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        AppFlow.idle();
    }

    /** Split timing at the start and finish points, under a race id typed in. */
    @Test
    public void splitTimingPointsAndRaceId() {
        TimingModeSetup timing = timingModeSetup();
        // Choosing multiple devices sets split-time mode and adds the race id fragment.
        click(timing, R.id.radio_multidevice);
        assertEquals(Race.TimingMode.SplitTime, stored().getTimingMode());
        assertNotNull(timing.getFragmentManager().findFragmentById(R.id.raceguid_layout));

        timing.findViewById(R.id.timing_points).performClick();
        Intent request = shadowOf(timing).getNextStartedActivityForResult().intent;
        ListPicker points = AppFlow.launch(ListPicker.class, request);
        // Start and finish are chosen as the timing points.
        AppFlow.clickRow(points.findViewById(R.id.list), 0); // Start
        AppFlow.clickRow(points.findViewById(R.id.list), 1); // Finish
        // The left button returns the picker's choice, which the test delivers to the timing
        // screen by hand.
        points.navBar.getLeftButtonView().performClick();
        shadowOf(timing).receiveResult(request, shadowOf(points).getResultCode(), shadowOf(points).getResultIntent());
        AppFlow.idle();
        // The timing points row lists the chosen points joined by a comma and a space.
        assertEquals(timing.getString(R.string.Start) + ", " + timing.getString(R.string.Finish),
                ((android.widget.TextView) timing.findViewById(R.id.timing_points)).getText().toString());

        typeRaceId(timing, "0a1b2c3d4e5f");
        // While the race id is being edited, the first back tap only ends the edit and the screen
        // stays open.
        timing.navBar.getLeftButtonView().performClick(); // the first tap ends the race id edit
        assertFalse(timing.isFinishing());
        timing.navBar.getLeftButtonView().performClick(); // back to the start screen
        assertTrue(timing.isFinishing());

        Race race = stored();
        assertEquals(Race.TimingMode.SplitTime, race.getTimingMode());
        assertEquals(Race.DeviceRole.Standalone, race.getRole());
        assertTrue(race.recordRaceStart());
        // Recording the race start and the lap list [1] are what the start and finish points are
        // stored as.
        assertEquals(java.util.Arrays.asList(1), race.getRecordedLaps());
        // The typed short id is stored as the last part of the race's full id, as the check after
        // it confirms.
        assertEquals("0a1b2c3d4e5f", RaceUtils.UUIDToShortString(race.getGuid()));
        assertTrue(race.getGuid().endsWith("-0a1b2c3d4e5f"));
    }

    /** This device as master with helpers, then as a helper, synced through the web service. */
    @Test
    public void deviceRole() {
        TimingModeSetup timing = timingModeSetup();
        // Turning on the helper switch makes this device the master (Server role) and shows the
        // master mode options.
        flip(timing, R.id.helper_switch);
        assertEquals(Race.DeviceRole.Server, stored().getRole());
        android.app.Fragment roleFragment = timing.getFragmentManager().findFragmentById(R.id.helper_layout);
        assertNotNull(roleFragment);
        assertEquals(View.VISIBLE, timing.findViewById(R.id.radiogrp_mastermode).getVisibility());

        // Syncing through the web service also adds the race id fragment.
        click(timing, R.id.radio_fenraro);
        assertEquals(Race.SynchMode.Fenraro, stored().getSynchMode());
        assertNotNull(timing.getFragmentManager().findFragmentById(R.id.raceguid_layout));

        roleFragment = timing.getFragmentManager().findFragmentById(R.id.helper_layout);
        // The role radio group is the first child of the role fragment's view; child 1 is the
        // helper role.
        RadioGroup roles = (RadioGroup) ((android.view.ViewGroup) roleFragment.getView()).getChildAt(0);
        roles.getChildAt(1).performClick(); // Helper
        AppFlow.idle();
        Race race = stored();
        // As a helper the device gets the Client role and normal timing mode, and the options
        // shown switch from master mode to automatic mode.
        assertEquals(Race.DeviceRole.Client, race.getRole());
        assertEquals(Race.TimingMode.Normal, race.getTimingMode());
        assertEquals(View.VISIBLE, timing.findViewById(R.id.radiogrp_automode).getVisibility());
        assertEquals(View.GONE, timing.findViewById(R.id.radiogrp_mastermode).getVisibility());
    }

    /**
     * Rules: split time needs its timing points before leaving; name sync is refused for an
     * individual start; a malformed race id is refused.
     */
    @Test
    public void timingModeRules() {
        AdvancedSetup setup = newRace();
        click(setup, R.id.radio_individual);
        Activity screen = setup;
        // Presses Next through every screen with its defaults, keeping the individual start, up to
        // the start screen.
        for (Class<? extends Activity> next : java.util.Arrays.asList(DetailSetup.class, RacerSetup.class,
                HardwareSetup.class, ResultOptions.class, StartList.class, StartRace.class)) {
            right((BaseActivity) screen);
            screen = AppFlow.next(screen, next);
        }
        select(screen, R.id.timing_mode_layout);
        TimingModeSetup timing = AppFlow.next(screen, TimingModeSetup.class);

        // Name sync is refused for an individual start, and the timing mode stays Normal.
        click(timing, R.id.radio_namesync);
        assertEquals(timing.getString(R.string.error_sync_individual, timing.getString(R.string.name_sync)), alertMessage());
        assertEquals(Race.TimingMode.Normal, stored().getTimingMode());

        click(timing, R.id.radio_multidevice);
        String raceId = stored().getGuid();
        // "12345" is refused as a short race id, the alert names it, and the stored id is
        // unchanged.
        typeRaceId(timing, "12345");
        assertEquals(timing.getString(R.string.error_invalid_shortguid, "12345"), alertMessage());
        assertEquals(raceId, stored().getGuid());
        // The first back tap ends the race id edit. The second is refused because split time has
        // no timing points yet, so the screen stays open.
        timing.navBar.getLeftButtonView().performClick(); // ends the edit
        timing.navBar.getLeftButtonView().performClick();
        assertEquals(timing.getString(R.string.must_select_timing_points), alertMessage());
        assertFalse(timing.isFinishing());
    }

    /**
     * The timing mode screen recreated (rotation) in split time. Its findFragment looks
     * the race id fragment up under R.id.guid_layout, while the fragment sits in
     * R.id.raceguid_layout; onStart puts a new race id fragment in place before the screen is
     * used, so the race id is still shown, edited and stored.
     */
    @Test
    public void timingModeRecreatedKeepsRaceId() {
        StartRace start = raceStart();
        select(start, R.id.timing_mode_layout);
        Intent intent = shadowOf(start).getNextStartedActivity();
        // Built directly with Robolectric so the test holds the controller and can recreate the
        // activity.
        org.robolectric.android.controller.ActivityController<TimingModeSetup> controller =
                org.robolectric.Robolectric.buildActivity(TimingModeSetup.class, intent).setup();
        click(controller.get(), R.id.radio_multidevice);
        String raceId = RaceUtils.UUIDToShortString(stored().getGuid());

        // recreate destroys the screen and builds a new instance, as a rotation would; the new
        // instance is read from the controller again.
        controller.recreate();
        AppFlow.idle();
        TimingModeSetup timing = controller.get();
        assertEquals(raceId, ((EditText) timing.findViewById(R.id.raceguid)).getText().toString());
        // A race id typed into the recreated screen still reaches the stored race once the edit
        // ends.
        typeRaceId(timing, "00000000abcd");
        timing.navBar.getLeftButtonView().performClick(); // ends the edit
        assertFalse(timing.isFinishing());
        assertEquals("00000000abcd", RaceUtils.UUIDToShortString(stored().getGuid()));
    }

    /** The race id screen, reached through "Post start list", edits the device's race id. */
    @Test
    public void raceIdScreen() {
        TimingModeSetup timing = timingModeSetup();
        AppFlow.toolbar(timing, timing.getString(R.string.post_start_list));
        PostResults post = AppFlow.next(timing, PostResults.class);
        AppFlow.toolbar(post, post.getString(R.string.device_race_id_tb));
        RaceGuid raceGuid = AppFlow.next(post, RaceGuid.class);
        EditText raceId = raceGuid.findViewById(R.id.raceguid);
        assertEquals(RaceUtils.UUIDToShortString(stored().getGuid()), raceId.getText().toString());

        raceId.requestFocus();
        raceId.setText("feedc0ffee42");
        // The first right tap ends the edit and stores the id; the second one closes the screen.
        right(raceGuid); // Done ends the edit and keeps the id
        assertFalse(raceGuid.isFinishing());
        assertEquals("feedc0ffee42", RaceUtils.UUIDToShortString(stored().getGuid()));
        right(raceGuid);
        assertTrue(raceGuid.isFinishing());
    }

    /**
     * A race "Autumn Classic" (individual start, bibs, two racers) stored as a start list: set up
     * through the wizard, then kept as a start list when a new race is begun. Returns the select
     * screen and leaves the new race's setup closed again.
     */
    private long startListId;

    /**
     * Writes startListId, the id of the race that is kept as a start list, for the reuse tests to
     * read.
     */
    private SelectTemplate storedStartList() {
        AppFlow.clickRow(main.findViewById(R.id.options), 1);
        SelectTemplate select = AppFlow.next(main, SelectTemplate.class);
        AppFlow.clickRow(select.findViewById(R.id.list), 0);
        AdvancedSetup setup = AppFlow.next(select, AdvancedSetup.class);
        EditText name = setup.findViewById(R.id.editracename);
        name.requestFocus();
        name.setText("Autumn Classic");
        right(setup);
        click(setup, R.id.radio_individual);
        DetailSetup detail = nextStep(setup, DetailSetup.class);
        RacerSetup racers = nextStep(detail, RacerSetup.class);
        // Bibs are turned on before racers with bibs 11 and 12 are added directly to the current
        // race.
        flip(racers, R.id.bib_switch);
        Race race = app.getCurrentRace();
        race.addRacer("Ann Lee", null).setBib(11);
        race.addRacer("Bo Li", null).setBib(12);
        // The racers are saved explicitly, because they were added to the in-memory race rather
        // than through a screen.
        race.save(true);
        startListId = race.getId();
        setup.navBar.getLeftButtonView().performClick();

        // The race is set up, so "New race" asks first; item 1 keeps it as a start list.
        AppFlow.clickRow(select.findViewById(R.id.list), 0); // New race
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // keep it as a start list
        // The new race's setup is closed untouched, so it is current but has not been set up.
        AppFlow.next(select, AdvancedSetup.class).navBar.getLeftButtonView().performClick();
        return select;
    }

    /** Opens the first race of a race list once its rows are loaded. */
    private static void openFirstRace(RaceList list) {
        ListView races = list.findViewById(R.id.races);
        // The race list loads its rows in the background, so the test waits until at least one row
        // is there.
        AppFlow.waitFor(() -> races.getAdapter().getCount() > 0);
        // Only the stored start list exists, so row 0 has to be it.
        assertTrue(AppFlow.texts(races.getAdapter().getView(0, null, races)).contains("Autumn Classic"));
        AppFlow.clickRow(races, 0);
    }

    /** A stored start list is cloned into a new race through "Use a local start list". */
    @Test
    public void reuseStoredStartListAsTemplate() {
        SelectTemplate select = storedStartList();
        // Row 2 of the template list leads to the local start lists in the race archive.
        AppFlow.clickRow(select.findViewById(R.id.list), 2); // Use a local start list
        RaceArchive archive = AppFlow.next(select, RaceArchive.class);
        AppFlow.clickRow(archive.findViewById(R.id.options), RaceArchive.MY_STARTLISTS);
        RaceList list = AppFlow.next(archive, RaceList.class);
        openFirstRace(list);
        // Opening a start list copies it and then starts the home screen, which happens once the
        // copy has been made.
        AppFlow.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);

        // As after a restart, each screen starts the next until the new race's setup is open.
        MainActivity home = AppFlow.next(list, MainActivity.class);
        SelectTemplate again = AppFlow.next(home, SelectTemplate.class);
        AdvancedSetup setup = AppFlow.next(again, AdvancedSetup.class);
        assertEquals("Autumn Classic", ((EditText) setup.findViewById(R.id.editracename)).getText().toString());

        Race race = stored();
        // The copy is a Race with the start list's type, bibs and racers. It is not completed, is
        // current in memory and in the preferences, and has its own id.
        assertEquals(RaceHeader.ObjectType.Race, race.getObjectType());
        assertEquals(Race.StartType.Individual, race.getStartType());
        assertTrue(race.useBibs());
        assertEquals(2, race.getRacers().size());
        assertNotNull(race.findRacerByBib(11));
        assertFalse(race.completed());
        assertEquals(race.getId(), app.getPreferences().getLong("CurrentRace", 0));
        assertNotEquals(startListId, race.getId());
        // The original start list is left in place, unchanged.
        Race original = app.getDatabase().getRaceById(startListId, 127);
        assertEquals(RaceHeader.ObjectType.Startlist, original.getObjectType());
        assertEquals(2, original.getRacers().size());
        // A reused start list gets a new race id unless the user chooses to keep it.
        assertNotEquals(original.getGuid(), race.getGuid()); // a new race id
    }

    private static int row(ListView list, String text) {
        // Returns the first row whose text starts with text, and fails with an AssertionError when
        // no row does.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (AppFlow.texts(list.getAdapter().getView(i, null, list)).startsWith(text))
                return i;
        throw new AssertionError("no row " + text);
    }

    /**
     * Rules: a split-time start list reused from the race archive may keep its race id;
     * the unfinished race in the way is discarded on request, and the app walks the persisted
     * screens of the new race on to its timing mode setup.
     */
    @Test
    public void reuseSplitTimeStartListWithItsRaceId() {
        storedStartList();
        Race startList = app.getDatabase().getRaceById(startListId, 127);
        // as the timing mode screen leaves a split-time race: start and finish points
        startList.setTimingMode(Race.TimingMode.SplitTime);
        startList.setRecordRaceStart(true);
        startList.setRecordedLaps(new java.util.ArrayList<>(java.util.Arrays.asList(1)));
        startList.save(false);
        // The current race here is the untouched new race left by storedStartList.
        long unfinished = app.getCurrentRace().getId();

        // Row 6 of the home options is the race archive.
        AppFlow.clickRow(main.findViewById(R.id.options), 6); // Race archive
        RaceArchive archive = AppFlow.next(main, RaceArchive.class);
        AppFlow.clickRow(archive.findViewById(R.id.options), RaceArchive.MY_STARTLISTS);
        RaceList list = AppFlow.next(archive, RaceList.class);
        openFirstRace(list);
        RaceInfo info = AppFlow.next(list, RaceInfo.class);
        ListView options = info.findViewById(R.id.options);
        AppFlow.clickRow(options, row(options, info.getString(R.string.useasstartlist)));
        AlertDialog raceIdChoice = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 keeps the start list's race id for the new race.
        shadowOf(raceIdChoice).clickOnItem(0); // keep the same race id
        // The copy is made in the background. The test waits until a different dialog, one with a
        // list, has been shown.
        AppFlow.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != raceIdChoice // the copy is made
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog unfinishedChoice = ShadowAlertDialog.getLatestAlertDialog();
        // The second dialog is the choice about the unfinished race already present, and item 0 is
        // the discard option.
        assertEquals(info.getResources().getStringArray(R.array.existing_startlist_option)[0],
                unfinishedChoice.getListView().getAdapter().getItem(0).toString());
        shadowOf(unfinishedChoice).clickOnItem(0); // discard the unfinished race
        AppFlow.idle();
        // Discarding deletes the unfinished race from the database.
        assertNull(app.getDatabase().getRaceById(unfinished, 0));

        // The persisted screens of the split-time race are walked from the home screen to its
        // timing mode setup.
        Activity screen = AppFlow.next(info, MainActivity.class);
        for (Class<? extends Activity> next : java.util.Arrays.asList(SelectTemplate.class, AdvancedSetup.class,
                DetailSetup.class, RacerSetup.class, HardwareSetup.class, ResultOptions.class, StartList.class,
                StartRace.class, TimingModeSetup.class))
            screen = AppFlow.next(screen, next);
        // canResume is false once the walk has reached its last screen.
        assertFalse(app.canResume());

        Race race = stored();
        assertNotEquals(startListId, race.getId());
        assertEquals(RaceHeader.ObjectType.Race, race.getObjectType());
        // The new race has its own database id but keeps the start list's race id and split-time
        // mode.
        assertEquals(startList.getGuid(), race.getGuid());
        assertEquals(Race.TimingMode.SplitTime, race.getTimingMode());
        assertEquals("Autumn Classic", race.getRaceName());
        assertEquals(race.getId(), app.getPreferences().getLong("CurrentRace", 0));
    }

    /** A new race picks its racers from the names saved with an earlier race. */
    @Test
    public void racersPickedFromSavedNames() {
        SelectTemplate select = storedStartList(); // saves the names Ann Lee and Bo Li
        // The current race from storedStartList was never set up, so "New race" drops it without
        // asking.
        AppFlow.clickRow(select.findViewById(R.id.list), 0);
        AdvancedSetup setup = AppFlow.next(select, AdvancedSetup.class);
        Activity screen = setup;
        // With everything at its defaults, the walk stops at ResultOptions, where the right button
        // offers the saved name list.
        for (Class<? extends Activity> next : java.util.Arrays.asList(DetailSetup.class, RacerSetup.class,
                HardwareSetup.class, ResultOptions.class)) {
            right((BaseActivity) screen);
            screen = AppFlow.next(screen, next);
        }
        assertEquals(screen.getString(R.string.name_list), ((BaseActivity) screen).navBar.getRightButtonText());
        right((BaseActivity) screen);
        // Picking "Bo Li" from the saved names adds that one racer, after which StartList opens.
        pickName(screen, "Bo Li");
        AppFlow.next(screen, StartList.class);
        Race race = stored();
        assertEquals(1, race.getRacers().size());
        assertEquals("Bo Li", race.getRacers().get(0).getName());
    }
}

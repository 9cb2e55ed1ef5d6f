/*
 * Runs the results screens end to end under Robolectric. Each test builds a five-racer race with
 * startedRace or timedRace and taps the timing screen. It then walks the screens from
 * ResultSelection by clicking list rows and toolbar buttons. Finally, it compares the rendered
 * rows with lists built from that race's own tap times. The fields race, main, app and organizer
 * are shared by the helpers, so a race must be timed before time, tapTime, lapTap or publish are
 * used. The web tests post races with publish after signUpOrganizer, sign out, and download them
 * again through downloadRow. The printing test replaces WebView and PrintManager with the nested
 * shadows.
 */
package com.fenraro.webscorerforandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The results: a race timed through StartRace and RaceFinish (taps on the racers'
 * boxes), then its results, top finishers, team scores, laps, taps, printing, the archive, the
 * web service's published races, series standings and live results. Expected places and times
 * are worked out from the taps' own times.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultsJobsTest {
    /**
     * Indexed by bib minus one, so bib 1 is Ann Lee and bib 5 is Eve Day. Odd bibs become Female,
     * Open and Red; even bibs become Male, Masters and Blue.
     */
    private static final String[] NAMES = {"Ann Lee", "Bob Ray", "Cat Fox", "Dan Poe", "Eve Day"};
    /**
     * Bibs in tap order. Every one-lap race therefore places Cat (3), Ann (1), Dan (4), Bob (2)
     * and Eve (5), which is the order resultRows(3, 1, 4, 2, 5) expects.
     */
    private static final int[] ORDER = {3, 1, 4, 2, 5};

    private MainActivity main;
    private FenraroApplication app;
    /**
     * Set by startedRace and read by every time helper. It stays null in a test that times no
     * race.
     */
    private Race race;
    /**
     * Zero means no penalty. A test sets it before timedRace, and startedRace then turns penalties
     * on and gives that bib a 1 s penalty.
     */
    private int penaltyBib;
    /**
     * The email signUpOrganizer made. The live test signs in again with it to post the finished
     * race.
     */
    private String organizer;

    /**
     * The timing screen gives each tapped racer a 5 s correction timer that saves the racer when
     * it fires; one left running would write this test's racers into the next test's database.
     */
    @After
    public void cancelCorrectionTimers() {
        // race is null when the test timed nothing, as in startListFilterKeepsItsFeature.
        if (race != null)
            for (Racer racer : race.getRacers(false))
                if (racer.getTimer() != null)
                    racer.getTimer().cancel();
    }

    /** The result groups of a timed race, the racers' places and times, racer details, bib search. */
    @Test
    public void resultsOverallByGenderAndCategoryWithRacerDetails() {
        // A one-lap race, tapped in ORDER and finished. The finish screen has already started
        // ResultSelection.
        RaceFinish finish = timedRace(1);
        ResultSelection selection = AppFlow.next(finish, ResultSelection.class);
        ListView sets = selection.findViewById(R.id.results);
        // Row 0 is the Categories heading, so the indexes below are: 1 Overall, 3 Open under
        // Female, and 5 Masters under Male.
        assertEquals(Arrays.asList("Categories|", "Overall|", "Female|", "Open|", "Male|", "Masters|"), rowTexts(sets));

        AppFlow.clickRow(sets, 1);
        RaceResults overall = AppFlow.next(selection, RaceResults.class);
        assertEquals(resultRows(3, 1, 4, 2, 5), rowTexts(overall.findViewById(R.id.results)));
        AppFlow.clickRow(sets, 3);
        RaceResults femaleOpen = AppFlow.next(selection, RaceResults.class);
        // The female Open racers are the odd bibs, kept in tap order: 3, then 1, then 5.
        assertEquals(resultRows(3, 1, 5), rowTexts(femaleOpen.findViewById(R.id.results)));
        AppFlow.clickRow(sets, 5);
        RaceResults maleMasters = AppFlow.next(selection, RaceResults.class);
        assertEquals(resultRows(4, 2), rowTexts(maleMasters.findViewById(R.id.results)));
        // Only bibs 4 and 2 are male Masters, so the status bar reports a count of two.
        assertTrue(text(maleMasters, R.id.statusbar).contains("2"));

        // the second finisher's details
        AppFlow.clickRow(overall.findViewById(R.id.results), 2);
        RacerInfo details = AppFlow.next(overall, RacerInfo.class);
        assertEquals("2", text(details, R.id.place));
        assertEquals(time(1), text(details, R.id.time));
        assertEquals("Ann Lee", ((ComboBox) details.findViewById(R.id.name)).getText());

        // bib 4 found by the keypad search of the overall list: third
        toolbar(overall, "Search by bib");
        SearchByBib search = AppFlow.next(overall, SearchByBib.class);
        key(search, "4");
        search.findViewById(R.id.enter).performClick();
        AppFlow.idle();
        RacerInfo found = AppFlow.next(search, RacerInfo.class);
        // Bib 4 was tapped third, so it is placed third.
        assertEquals("3", text(found, R.id.place));
        assertEquals(time(4), text(found, R.id.time));
    }

    /**
     * A bib nobody wears is reported, a race name under four letters is refused, and the limited
     * mode adds no racer past its limit.
     */
    @Test
    public void unknownBibShortRaceNameAndRacerLimitAreRefused() {
        RaceFinish finish = timedRace(1);
        ResultSelection selection = AppFlow.next(finish, ResultSelection.class);
        AppFlow.clickRow(selection.findViewById(R.id.results), 1);
        RaceResults overall = AppFlow.next(selection, RaceResults.class);
        toolbar(overall, "Search by bib");
        SearchByBib search = AppFlow.next(overall, SearchByBib.class);
        // Bibs 1 to 5 exist, so 9 matches nobody. No details screen may start, and the alert must
        // name the bib.
        key(search, "9");
        search.findViewById(R.id.enter).performClick();
        AppFlow.idle();
        assertNull(shadowOf(search).getNextStartedActivity());
        assertTrue(alertText().contains("9"));

        overall.findViewById(R.id.edit).performClick();
        ((android.widget.EditText) overall.findViewById(R.id.editracename)).setText(" 5K ");
        overall.findViewById(R.id.rightBtn_layout).performClick();
        AppFlow.idle();
        assertTrue(alertText().contains("4"));
        // The race is read back from the database, so this checks the refused name was never
        // saved.
        assertEquals("Spring 5K", app.getDatabase().getRaceById(race.getId(), 127).getRaceName());

        // the limited mode: no racer can be added to results that already have the limit's 5
        toolbar(overall, "Add racer");
        assertNull(shadowOf(overall).peekNextStartedActivity());
        // The alert text is also passed as the failure message, so a mismatch shows what the
        // dialog said.
        assertTrue(alertText(), alertText().contains(String.valueOf(app.getPromoRacerLimit())));
        assertEquals(5, app.getPromoRacerLimit());
    }

    /** Adjusted times add a racer's time penalty: the first finisher with a 1 s penalty drops to last. */
    @Test
    public void adjustedTimesAddPenalties() {
        // This must be set before timedRace, because startedRace reads it while building the
        // racers.
        penaltyBib = 3;
        RaceFinish finish = timedRace(1);
        ResultSelection selection = AppFlow.next(finish, ResultSelection.class);
        AppFlow.clickRow(selection.findViewById(R.id.results), 1);
        RaceResults overall = AppFlow.next(selection, RaceResults.class);
        assertEquals(resultRows(3, 1, 4, 2, 5), rowTexts(overall.findViewById(R.id.results)));
        toolbar(overall, "Adjusted time");
        // The list has six rows: the header plus five racers.
        List<String> adjusted = rowTexts(overall.findViewById(R.id.results));
        assertEquals(6, adjusted.size());
        // Index 5 is the last place. The time shown is the tap time plus 1000 ms; for example, a
        // tap at 2340 ms shows fmt(3340), which is 0:03.3.
        assertTrue(adjusted.get(5), adjusted.get(5).startsWith("5|3|Cat Fox||Open|" + fmt(tapTime(3) + 1000)));
        // With Cat pushed down, Ann moves up to first and keeps her own unpenalized time.
        assertTrue(adjusted.get(1), adjusted.get(1).startsWith("1|1|Ann Lee||Open|" + time(1)));
    }

    /** The top three of each group and the team scores (low points: place sums of the best two). */
    @Test
    public void topFinishersAndTeamScores() {
        RaceFinish finish = timedRace(1);
        ResultSelection selection = AppFlow.next(finish, ResultSelection.class);
        toolbar(selection, "View top 3");
        RaceWinners winners = AppFlow.next(selection, RaceWinners.class);
        List<String> top = rowTexts(winners.findViewById(R.id.results));
        List<String> expected = new ArrayList<>();
        expected.add("Overall|");
        expected.addAll(resultRows(3, 1, 4));
        // A "|" row is the blank separator the view puts after each group.
        expected.addAll(Arrays.asList("|", "Female - Overall|"));
        expected.addAll(resultRows(3, 1, 5));
        expected.addAll(Arrays.asList("|", "Female - Open|"));
        expected.addAll(resultRows(3, 1, 5));
        expected.addAll(Arrays.asList("|", "Male - Overall|"));
        // Male groups hold only bibs 4 and 2, so they list two rows instead of three.
        expected.addAll(resultRows(4, 2));
        expected.addAll(Arrays.asList("|", "Male - Masters|"));
        expected.addAll(resultRows(4, 2));
        expected.add("|");
        assertEquals(expected, top);

        toolbar(selection, "Team scores");
        TeamResults teams = AppFlow.next(selection, TeamResults.class);
        ListView teamList = teams.findViewById(R.id.results);
        // Red: places 1 and 2 (bibs 3, 1); Blue: places 3 and 4 (bibs 4, 2)
        assertEquals(Arrays.asList("Pl|Team|Points|", "1|Red|3|", "2|Blue|7|"), rowTexts(teamList));
        AppFlow.clickRow(teamList, 1);
        TeamMembers members = AppFlow.next(teams, TeamMembers.class);
        // Eve Day (5th) is Red's third finisher: a displacer without points
        assertEquals(Arrays.asList("Pl|Bib|Name|||Points|", "1|3|Cat Fox|||1|", "2|1|Ann Lee|||2|", "5|5|Eve Day|||-|"),
                rowTexts(members.findViewById(R.id.members)));
    }

    /** Standings after a lap, the times of one lap, and the splits view of a two-lap race. */
    @Test
    public void lapStandingsLapTimesAndSplits() {
        // Two laps, so each racer is tapped twice in ORDER and the race has ten taps.
        RaceFinish finish = timedRace(2);
        ResultSelection selection = AppFlow.next(finish, ResultSelection.class);
        toolbar(selection, "Lap times");
        ResultSelection lapSets = AppFlow.next(selection, ResultSelection.class);
        AppFlow.clickRow(lapSets.findViewById(R.id.results), 1);
        LapSelection laps = AppFlow.next(lapSets, LapSelection.class);
        ListView lapList = laps.findViewById(R.id.results);
        // Rows are counted from 0, so row 2 is "Situation after lap 1" and row 4 is "Lap times for
        // lap 2".
        assertEquals(Arrays.asList("Situation after each lap|", "Situation after lap 2|", "Situation after lap 1|",
                "Lap times|", "Lap times for lap 2|", "Lap times for lap 1|"), rowTexts(lapList));

        Map<Integer, Long> afterLap1 = new HashMap<>();
        Map<Integer, Long> lap2 = new HashMap<>();
        // afterLap1 holds the first lap's tap time. lap2 holds the gap between the two taps; for
        // example, taps at 1200 and 2950 ms give a second lap of 1750 ms.
        for (int bib : ORDER) {
            afterLap1.put(bib, lapTap(bib, 1));
            lap2.put(bib, lapTap(bib, 2) - lapTap(bib, 1));
        }
        AppFlow.clickRow(lapList, 2);
        LapResults situation = AppFlow.next(laps, LapResults.class);
        assertEquals("Situation after lap 1", text(situation, R.id.resultstitle));
        assertEquals(lapRows(afterLap1), rowTexts(situation.findViewById(R.id.results)));
        AppFlow.clickRow(lapList, 4);
        LapResults lapTimes = AppFlow.next(laps, LapResults.class);
        assertEquals("Lap times for lap 2", text(lapTimes, R.id.resultstitle));
        assertEquals(lapRows(lap2), rowTexts(lapTimes.findViewById(R.id.results)));

        toolbar(selection, "Show splits");
        SplitView splits = AppFlow.next(selection, SplitView.class);
        // The title names Cat Fox because bib 3 leads after the last lap.
        assertEquals("Cat Fox: position after lap 2", text(splits, R.id.title));
        assertEquals(resultRows(3, 1, 4, 2, 5), rowTexts(splits.findViewById(R.id.splits)));
    }

    /**
     * The taps of a running race, an unassigned no-bib tap given to a new racer (a bib
     * already worn is refused first), and the taps saved to a file.
     */
    @Test
    public void tapsViewedAssignedAndSaved() throws Exception {
        // Only bibs 1 to 4 are created. The taps are 3, 1, the no-bib box, 4, then 2, so the race
        // has five taps and bib 5 does not exist yet.
        RaceFinish finish = startedRace(1, 4, 3, 1, 0, 4, 2);
        // The right button opens ResultSelection without finishing the race, unlike finishRace's
        // left button.
        finish.findViewById(R.id.rightBtn_layout).performClick();
        AppFlow.idle();
        ResultSelection selection = AppFlow.next(finish, ResultSelection.class);
        toolbar(selection, "Taps recorded");
        TapsRecorded tapsScreen = AppFlow.next(selection, TapsRecorded.class);
        ListView list = tapsScreen.findViewById(R.id.list);
        // Index 2 is the third tap, the one made on the no-bib box.
        long noBibTime = race.getTaps().get(2).getTapTime();
        assertEquals(Arrays.asList("Seq|Bib|Name|Tap|Time|Bib time|", tapRow(1, 3), tapRow(2, 1),
                "3|||Finish|" + fmt(noBibTime) + "||", tapRow(4, 4), tapRow(5, 2)), rowTexts(list));

        // Row 3 is the no-bib tap, because row 0 is the header.
        AppFlow.clickRow(list, 3);
        // The request is kept so RacerInfo's result can be handed back to tapsScreen by hand
        // below. Robolectric does not deliver results between activities itself.
        Intent infoIntent = shadowOf(tapsScreen).peekNextStartedActivityForResult().intent;
        RacerInfo info = AppFlow.next(tapsScreen, RacerInfo.class);
        assertEquals(fmt(noBibTime), text(info, R.id.time));
        // Bib 1 is already worn by Ann Lee, so the alert must name it.
        enter(info, R.id.bib, "1");
        assertTrue(alertText().contains("1"));
        enter(info, R.id.bib, "5");
        enter(info, R.id.name, "Eve Day");
        // a new racer needs a category and a gender in this race: Done is refused until they are given
        info.findViewById(R.id.rightBtn_layout).performClick();
        AppFlow.idle();
        AlertDialog refused = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Could not add the racer", String.valueOf(shadowOf(refused).getTitle()));
        // This answers the refusal dialog. RacerInfo must stay open so the missing fields can be
        // given.
        shadowOf(refused).clickOnItem(1);
        AppFlow.idle();
        assertFalse(info.isFinishing());
        enter(info, R.id.category, "Open");
        enter(info, R.id.gender, "Female");
        info.findViewById(R.id.rightBtn_layout).performClick();
        AppFlow.idle();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(info).getResultCode());
        shadowOf(tapsScreen).receiveResult(infoIntent, android.app.Activity.RESULT_OK, shadowOf(info).getResultIntent());
        Racer eve = race.findRacerByBib(5);
        // The tap is assigned after the result arrives, so the test waits until Eve is finished.
        AppFlow.waitFor(eve::isFinished);
        assertEquals(noBibTime, eve.getRaceTime());
        // The former no-bib row now carries bib 5 and Eve's name at the same time.
        assertEquals("3|5|Eve Day|Finish|" + fmt(noBibTime) + "||", rowTexts(list).get(3));

        toolbar(tapsScreen, "Save taps");
        // The save asks for a document through the system picker; the result below stands in for
        // the user's choice.
        Intent create = shadowOf(tapsScreen).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("Spring 5K.txt", create.getStringExtra(Intent.EXTRA_TITLE));
        java.io.File file = new java.io.File(tapsScreen.getFilesDir(), "taps.txt");
        // A file URI in the app's files directory is returned as the picked document.
        shadowOf(tapsScreen).receiveResult(create, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        // The file is written after the result is received, so the test waits until it has
        // content.
        AppFlow.waitFor(() -> file.length() > 0);
        String saved = new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        // Lines may end in CRLF or LF.
        String[] lines = saved.split("\r?\n");
        // Six lines: the header plus the five taps.
        assertEquals(6, lines.length);
        assertTrue(lines[0], lines[0].startsWith("Seq #\tBib\tName\t"));
        // This is the tap order, with Eve's assigned tap in third place.
        int[] bibs = {3, 1, 5, 4, 2};
        for (int i = 0; i < bibs.length; i++) {
            String[] cells = lines[i + 1].split("\t");
            assertEquals(String.valueOf(i + 1), cells[0]);
            assertEquals(String.valueOf(bibs[i]), cells[1]);
            assertEquals(NAMES[bibs[i] - 1], cells[2]);
            // Column 10 holds the time with hours. Prefixing "0:0" turns "0:01.2" into
            // "0:00:01.2", which matches only while times stay under ten minutes.
            assertEquals("0:0" + time(bibs[i]), cells[10]);
        }
    }

    /**
     * Home > Race archive > My results lists the timed race and an older one, sorts them
     * by name, opens the timed race's results, and deletes the older race.
     */
    @Test
    public void archiveListsSortsOpensAndDeletesRaces() {
        RaceFinish finish = timedRace(1);
        Race spring = race;
        Race autumn = Race.createNewRace("Autumn 10K", Race.StartType.Mass);
        // The 30L keeps the product a long: 30 × 24 × 3600 × 1000 is 2,592,000,000, above the int
        // maximum of 2,147,483,647.
        autumn.setRaceDate(spring.getRaceDate() - 30L * 24 * 3600 * 1000);
        // The older race gets a single racer, bib 1, and is saved finished.
        autumn.addRacer("Ann Lee", 1).save(false);
        autumn.finish();
        autumn.save(true);

        // Home row 6 is Race archive, and archive row 0 is My results.
        AppFlow.clickRow(main.findViewById(R.id.options), 6);
        RaceArchive archive = AppFlow.next(main, RaceArchive.class);
        AppFlow.clickRow(archive.findViewById(R.id.options), 0);
        RaceList list = AppFlow.next(archive, RaceList.class);
        ListView races = list.findViewById(R.id.races);
        // The list loads asynchronously, so the test waits for both races.
        AppFlow.waitFor(() -> races.getAdapter().getCount() == 2);
        // The unsorted list puts the newer race first.
        assertEquals(Arrays.asList("Spring 5K", "Autumn 10K"), raceNames(races));
        toolbar(list, "Sort list");
        assertEquals(Arrays.asList("Autumn 10K", "Spring 5K"), raceNames(races));

        // After the sort, index 1 is Spring 5K.
        AppFlow.clickRow(races, 1);
        RaceInfo info = AppFlow.next(list, RaceInfo.class);
        ListView options = info.findViewById(R.id.options);
        assertEquals(main.getString(R.string.viewresults), rowTexts(options).get(0).replace("|", ""));
        AppFlow.clickRow(options, 0);
        ResultSelection selection = AppFlow.next(info, ResultSelection.class);
        ListView sets = selection.findViewById(R.id.results);
        // As in the first test, there are six groups: the heading plus five.
        AppFlow.waitFor(() -> sets.getAdapter() != null && sets.getAdapter().getCount() == 6);
        AppFlow.clickRow(sets, 1);
        RaceResults overall = AppFlow.next(selection, RaceResults.class);
        ListView rows = overall.findViewById(R.id.results);
        AppFlow.waitFor(() -> rows.getAdapter() != null);
        assertEquals(resultRows(3, 1, 4, 2, 5), rowTexts(rows));

        // delete the older race: Delete, the row's minus, then its delete button
        toolbar(list, main.getString(R.string.delete));
        // Row views are built again after each click, so the delete button's new visibility can be
        // seen.
        View row = races.getAdapter().getView(0, null, races);
        row.findViewById(R.id.minus).performClick();
        row = races.getAdapter().getView(0, null, races);
        assertEquals(View.VISIBLE, row.findViewById(R.id.delete).getVisibility());
        row.findViewById(R.id.delete).performClick();
        // This advances the main looper 100 ms so the posted deletion runs before the list is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals(Arrays.asList("Spring 5K"), raceNames(races));
        // The race is read from the database again: the older race must be gone and the timed one
        // kept.
        assertNull(app.getDatabase().getRaceById(autumn.getId(), 127));
        assertNotNull(app.getDatabase().getRaceById(spring.getId(), 127));
    }

    /**
     * Races an organizer published (the app's own PostRace, another account) are found
     * under Download races > Recent results, filtered by sport, and downloaded with their
     * results; Search results finds one by its race id.
     */
    @Test
    public void publishedRacesFoundFilteredAndDownloaded() {
        // the results screen the finished race opens is not visited here
        assertNotNull(shadowOf(timedRace(1)).getNextStartedActivity());
        Race spring = race;
        // The two races get different sports so the sport filter has something to exclude.
        spring.setSport("Running");
        spring.save(false);
        Race autumn = Race.createNewRace("Autumn Ride", Race.StartType.Mass);
        autumn.setSport("Cycling");
        autumn.addRacer("Bob Ray", 7).save(false);
        autumn.finish();
        autumn.save(true);
        signUpOrganizer();
        int springId = publish(spring);
        int autumnId = publish(autumn);
        // After sign-out, the lists below are read without the organizer's account.
        app.signOut();

        RaceList recent = downloadRow(R.string.recentresults, 5, RaceList.class);
        ListView races = recent.findViewById(R.id.races);
        // (other tests' public races share the stand-in)
        AppFlow.waitForRows(races, () -> webIds(races).containsAll(Arrays.asList(springId, autumnId)));

        // filter: Running only
        recent.findViewById(R.id.filter_layout).performClick();
        // The request is kept so the filter's result can be delivered to recent by hand.
        Intent filterRequest = shadowOf(recent).peekNextStartedActivityForResult().intent;
        RaceFilters filters = AppFlow.next(recent, RaceFilters.class);
        // The sport selector opens a ListPicker, whose result must reach filters by hand as well.
        filters.findViewById(R.id.sport).findViewById(R.id.sv_selection).performClick();
        AppFlow.idle();
        Intent pickRequest = shadowOf(filters).peekNextStartedActivityForResult().intent;
        ListPicker picker = AppFlow.next(filters, ListPicker.class);
        ListView sports = picker.findViewById(R.id.list);
        // The row is found by its text, so the list order of sports does not matter.
        int running = rowTexts(sports).indexOf("Running|");
        AppFlow.clickRow(sports, running);
        picker.findViewById(R.id.rightBtn_layout).performClick();
        AppFlow.idle();
        shadowOf(filters).receiveResult(pickRequest, android.app.Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        filters.findViewById(R.id.rightBtn_layout).performClick();
        AppFlow.idle();
        // The chosen sport is stored in preferences before the filter screen returns.
        assertEquals("Running", app.getPreferences().getString("SearchSport", null));
        shadowOf(recent).receiveResult(filterRequest, android.app.Activity.RESULT_OK, null);
        // Calling onStart makes the list load again, now with the stored sport filter.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStart(recent);
        AppFlow.waitForRows(races, () -> webIds(races).contains(springId));
        assertFalse(webIds(races).contains(autumnId));
        // Every row that remains must be a Running race, including races from other tests.
        for (int i = 0; i < races.getAdapter().getCount(); i++)
            assertEquals("Running", ((RaceHeader) races.getAdapter().getItem(i)).getSport());

        // download it
        AppFlow.clickRow(races, webIds(races).indexOf(springId));
        AppFlow.waitFor(() -> shadowOf(recent).peekNextStartedActivity() != null);
        RaceInfo info = AppFlow.next(recent, RaceInfo.class);
        // The download leaves the copy as the current race, linked to the posted race id.
        Race copy = app.getCurrentRace();
        assertTrue(copy.isDownloaded());
        assertEquals(springId, copy.getWsRaceId());
        ListView options = info.findViewById(R.id.options);
        assertEquals("View results|", rowTexts(options).get(0));
        AppFlow.clickRow(options, 0);
        ResultSelection selection = AppFlow.next(info, ResultSelection.class);
        ListView sets = selection.findViewById(R.id.results);
        AppFlow.waitFor(() -> sets.getAdapter() != null && sets.getAdapter().getCount() > 1);
        AppFlow.clickRow(sets, 1);
        RaceResults overall = AppFlow.next(selection, RaceResults.class);
        ListView rows = overall.findViewById(R.id.results);
        AppFlow.waitFor(() -> rows.getAdapter() != null);
        assertEquals(resultRows(3, 1, 4, 2, 5), rowTexts(rows));
    }

    /** A filter of Recent start lists on a feature late in the list is kept as picked. */
    @Test
    public void startListFilterKeepsItsFeature() {
        // This test times no race, so it launches the home screen itself.
        main = AppFlow.launchMain();
        app = FenraroApplication.getInstance();
        RaceList recent = downloadRow(R.string.recentstartlists, 6, RaceList.class);
        recent.findViewById(R.id.filter_layout).performClick();
        Intent filterRequest = shadowOf(recent).peekNextStartedActivityForResult().intent;
        RaceFilters filters = AppFlow.next(recent, RaceFilters.class);
        filters.findViewById(R.id.features).findViewById(R.id.sv_selection).performClick();
        AppFlow.idle();
        Intent pickRequest = shadowOf(filters).peekNextStartedActivityForResult().intent;
        ListPicker picker = AppFlow.next(filters, ListPicker.class);
        ListView features = picker.findViewById(R.id.list);
        // The row is found by its text; Check-in sits late in the features list.
        AppFlow.clickRow(features, rowTexts(features).indexOf("Check-in|"));
        picker.findViewById(R.id.rightBtn_layout).performClick();
        AppFlow.idle();
        shadowOf(filters).receiveResult(pickRequest, android.app.Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        filters.findViewById(R.id.rightBtn_layout).performClick();
        AppFlow.idle();

        // the filter opened again shows the feature picked
        RaceFilters again = AppFlow.launch(RaceFilters.class, filterRequest);
        assertEquals("Check-in", ((SelectionView) again.findViewById(R.id.features)).getSelection());
    }

    /** Search results by race id downloads the race; an id the service does not know is reported. */
    @Test
    public void searchByRaceIdDownloadsTheRace() {
        // This takes the results screen the finish started, which the test does not visit.
        assertNotNull(shadowOf(timedRace(1)).getNextStartedActivity());
        signUpOrganizer();
        int raceId = publish(race);
        app.signOut();

        SearchRaces search = downloadRow(R.string.searchresults, 8, SearchRaces.class);
        // raceId plus 50 is an id this test never posted.
        searchRaceId(search, raceId + 50);
        // the service answers 404: the search screen shows it and stays
        AppFlow.waitFor(() -> text(search, R.id.statusbar).equals("Not Found"));
        assertNull(shadowOf(search).peekNextStartedActivity());

        searchRaceId(search, raceId);
        AppFlow.waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        RaceInfo info = AppFlow.next(search, RaceInfo.class);
        Race copy = app.getCurrentRace();
        assertTrue(copy.isDownloaded());
        assertEquals(raceId, copy.getWsRaceId());
        assertEquals("Spring 5K", copy.getRaceName());
        // Each racer's time must come back unchanged to the millisecond.
        for (int bib : ORDER)
            assertEquals(tapTime(bib), copy.findRacerByBib(bib).getRaceTime());
    }

    /** A two-lap race downloaded by its race id keeps each lap at its tap time. */
    @Test
    public void searchByRaceIdDownloadsTheLapsOfATwoLapRace() {
        assertNotNull(shadowOf(timedRace(2)).getNextStartedActivity());
        signUpOrganizer();
        int raceId = publish(race);
        app.signOut();

        SearchRaces search = downloadRow(R.string.searchresults, 8, SearchRaces.class);
        searchRaceId(search, raceId);
        AppFlow.waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        Race copy = app.getCurrentRace();
        assertEquals(raceId, copy.getWsRaceId());
        for (int bib : ORDER) {
            Racer racer = copy.findRacerByBib(bib);
            for (int lap = 1; lap <= 2; lap++)
                assertEquals(lapTap(bib, lap), racer.getLap(lap).getTapTime() - racer.getStartTime());
        }
    }

    /** Search results by race id: the race id option, the id keyed in, and Enter. */
    private void searchRaceId(SearchRaces search, int raceId) {
        // Choosing the race id option lets the keypad enter an id. Callers wait for the answer
        // themselves, since nothing idles after Enter.
        search.findViewById(R.id.radio_raceid).performClick();
        AppFlow.idle();
        key(search, String.valueOf(raceId));
        search.findViewById(R.id.enter).performClick();
    }

    /**
     * A live race on the web, downloaded by its id while three racers have finished; its
     * splits view polls the web service and shows the other two once the organizer posts them.
     */
    @Test
    public void liveResultsOfAWebRaceFollowThePolls() {
        // Five racers are created, but only bibs 3, 1 and 4 are tapped, so just three taps exist
        // when the race is posted.
        RaceFinish finish = startedRace(1, 5, 3, 1, 4);
        // The live flag is saved before the first post so the web copy is marked live.
        race.setLiveRace(true);
        race.save(false);
        Race organizers = race;
        signUpOrganizer();
        int raceId = publish(organizers);
        app.signOut();
        // Bibs 2 and 5 are tapped only after the first post, so the web still shows three
        // finishers.
        for (int bib : new int[] {2, 5})
            tap(finish, bib);
        finishRace(finish);
        assertNotNull(shadowOf(finish).getNextStartedActivity());

        // Home row 7 is Download races, and its row 8 is Search results.
        AppFlow.clickRow(main.findViewById(R.id.options), 7);
        DownloadRaces downloads = AppFlow.next(main, DownloadRaces.class);
        AppFlow.clickRow(downloads.findViewById(R.id.options), 8);
        SearchRaces search = AppFlow.next(downloads, SearchRaces.class);
        searchRaceId(search, raceId);
        AppFlow.waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        RaceInfo info = AppFlow.next(search, RaceInfo.class);
        assertTrue(app.getCurrentRace().isLiveResults());
        ListView options = info.findViewById(R.id.options);
        int splits = rowTexts(options).indexOf(main.getString(R.string.viewsplits) + "|");
        AppFlow.clickRow(options, splits);
        SplitView live = AppFlow.next(info, SplitView.class);
        ListView rows = live.findViewById(R.id.splits);
        // The downloaded view shows the header plus the three finishers from the first post.
        assertEquals(resultRows(3, 1, 4), rowTexts(rows));

        // the organizer posts the finished race; the user picks the 10 s refresh in the settings
        app.setAccountName(organizer);
        app.setAccountPassword("secret99");
        app.commitAccount();
        publish(organizers);
        app.signOut();
        app.getPreferences().edit().putInt("UpdateInterval", 0).apply();
        // The settings-changed broadcast makes the open splits view pick up the new interval.
        app.sendBroadcast(new Intent(Settings.class.getName()).putExtra("eventtype", RaceEvent.EVENT_TYPE_SETTINGS_CHANGED));
        // The next poll brings the header plus all five racers.
        AppFlow.waitFor(() -> rowTexts(rows).size() == 6);
        assertEquals(resultRows(3, 1, 4, 2, 5), rowTexts(rows));
        // the final version is completed: the view stops polling
        assertFalse(app.getCurrentRace().isLiveResults());
        // leaving the view stops its refresh countdown
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStop(live);
    }

    /**
     * Series standings. The organizer's open series is on the web service (series are
     * made on its web site: the stand-in's data file); two timed races are posted into it as
     * PostToWeb posts a race into the series chosen (PostRace with its SeriesId), the service
     * works out the standings from their results (a point a place), and the app downloads the
     * series from Download races > My posted results: selection, standings, one racer's races.
     */
    @Test
    public void seriesStandingsDownloadedFromTheWebService() throws Exception {
        // A unique address, so repeated runs never clash on the account key.
        String email = "organizer-" + java.util.UUID.randomUUID() + "@example.com";
        java.io.File data = java.io.File.createTempFile("standin", ".json");
        data.deleteOnExit();
        // The user id 7001 matches both the Ids entry and the series Owner, so the account owns
        // series 900.
        org.json.JSONObject account = new org.json.JSONObject().put("EmailAddress", email).put("Password", "secret99")
                .put("UserId", 7001).put("FirstName", "Ora").put("LastName", "Ganizer").put("Devices", new org.json.JSONObject());
        java.nio.file.Files.writeString(data.toPath(), new org.json.JSONObject()
                .put("Ids", new org.json.JSONObject().put("User", 7001))
                .put("Accounts", new org.json.JSONObject().put(email, account))
                .put("Series", new org.json.JSONObject().put("900", new org.json.JSONObject()
                        .put("Name", "Spring Series").put("Owner", 7001).put("NumRaces", 3)))
                .toString());
        // The service is restarted on the same port so the app's base address still reaches it,
        // now serving this data file.
        String base = AppFlow.webService();
        standin.web.WebServiceStandIn.stop();
        standin.web.WebServiceStandIn.start(new java.net.URL(base).getPort(), data.getPath());

        // the first race: places Cat, Ann, Dan, Bob, Eve
        assertNotNull(shadowOf(timedRace(1)).getNextStartedActivity());
        Race spring = race;
        String annSpring = time(1);
        // The app signs in with the seeded account, including its id 7001, before posting into the
        // series.
        app.setAccountName(email);
        app.setAccountPassword("secret99");
        app.setAccountId(7001);
        app.commitAccount();
        publish(spring, 900);
        // the second: Ann, Bob, Cat, Dan, Eve
        RaceFinish second = startedRace(1, NAMES.length, 1, 2, 3, 4, 5);
        finishRace(second);
        assertNotNull(shadowOf(second).getNextStartedActivity());
        race.setRaceName("Summer 5K");
        race.save(false);
        // Ann's time is read from the second race now that race points to it.
        String annSummer = time(1);
        publish(race, 900);

        AppFlow.clickRow(main.findViewById(R.id.options), 7);
        DownloadRaces downloads = AppFlow.next(main, DownloadRaces.class);
        ListView lists = downloads.findViewById(R.id.options);
        AppFlow.clickRow(lists, rowTexts(lists).indexOf(main.getString(R.string.mypostedresults) + "|"));
        RaceList list = AppFlow.next(downloads, RaceList.class);
        ListView races = list.findViewById(R.id.races);
        // Three rows: the series and its two posted races.
        AppFlow.waitForRows(races, () -> races.getCount() == 3);
        assertTrue(raceNames(races).containsAll(Arrays.asList("Spring Series", "Spring 5K", "Summer 5K")));
        AppFlow.clickRow(races, raceNames(races).indexOf("Spring Series"));
        AppFlow.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        RaceInfo info = AppFlow.next(list, RaceInfo.class);
        // Downloading the series row leaves a Series as the current race, with web id 900.
        assertTrue(app.getCurrentRace() instanceof Series);
        assertEquals(900, app.getCurrentRace().getWsRaceId());
        ListView options = info.findViewById(R.id.options);
        assertEquals("View standings|", rowTexts(options).get(0));
        AppFlow.clickRow(options, 0);
        SeriesResultSelection selection = AppFlow.next(info, SeriesResultSelection.class);
        ListView sets = selection.findViewById(R.id.results);
        // This race has category results only, so there are no gender groups.
        assertEquals(Arrays.asList("Categories|", "Overall|", "Masters|", "Open|"), rowTexts(sets));
        AppFlow.clickRow(sets, 1);
        SeriesStandings standings = AppFlow.next(selection, SeriesStandings.class);
        ListView rows = standings.findViewById(R.id.results);
        // Ann 2+1, Cat 1+3, Bob 4+2, Dan 3+4, Eve 5+5
        assertEquals(Arrays.asList("Pl|Name|Total points|", "1|Ann Lee|3.00|", "2|Cat Fox|4.00|", "3|Bob Ray|6.00|",
                "4|Dan Poe|7.00|", "5|Eve Day|10.00|"), rowTexts(rows));
        // places among the Open racers: Ann 2+1, Cat 1+2 share the lead, Eve 3+3
        AppFlow.clickRow(sets, 3);
        SeriesStandings open = AppFlow.next(selection, SeriesStandings.class);
        assertEquals(Arrays.asList("Pl|Name|Total points|", "1|Ann Lee|3.00|", "1|Cat Fox|3.00|", "3|Eve Day|6.00|"),
                rowTexts(open.findViewById(R.id.results)));

        // Ann Lee's races: 2nd in the first, 1st in the second
        AppFlow.clickRow(rows, 1);
        SeriesRanks ranks = AppFlow.next(standings, SeriesRanks.class);
        assertEquals(Arrays.asList("#|race|Pl|Time|Points|", "1|Spring 5K|2|" + annSpring + "|2.00|", "2|Summer 5K|1|" + annSummer + "|1.00|"),
                rowTexts(ranks.findViewById(R.id.list)));
        // The status bar sums Ann's points: 2 plus 1.
        assertEquals("Ann Lee: place 1, Points 3.00", text(ranks, R.id.statusbar));
    }

    /**
     * Share / print of the results hands the results page to a WebView and, once it is
     * loaded, its print adapter to Android's PrintManager.
     */
    @Test
    @Config(shadows = {LoadingWebView.class, RecordingPrintManager.class})
    public void resultsPrintedThroughPrintManager() {
        RaceFinish finish = timedRace(1);
        ResultSelection selection = AppFlow.next(finish, ResultSelection.class);
        AppFlow.clickRow(selection.findViewById(R.id.results), 1);
        RaceResults overall = AppFlow.next(selection, RaceResults.class);
        // The recording lists are static and shared by all tests, so they are emptied first.
        RecordingPrintManager.jobs.clear();
        toolbar(overall, "Share / print");
        assertEquals(Arrays.asList(overall.getString(R.string.app_name) + " Document"), RecordingPrintManager.jobs);
        // The same instance proves the WebView's adapter was handed to PrintManager unchanged.
        assertSame(LoadingWebView.adapter, RecordingPrintManager.adapters.get(0));
        String html = LoadingWebView.html;
        assertTrue(html.contains("<b>Spring 5K</b>"));
        // at is the position of the previous matched row. Each indexOf(row, at) > at means every
        // row lies after the previous one, so the places appear in ORDER.
        int at = 0;
        int place = 1;
        for (int bib : ORDER) {
            String row = "<tr><td>" + place++ + "</td><td>" + bib + "</td><td>" + NAMES[bib - 1] + "</td><td>"
                    + (bib % 2 == 1 ? "Open" : "Masters") + "</td><td>" + time(bib) + "</td></tr>";
            assertTrue(row, html.indexOf(row, at) > at);
            at = html.indexOf(row, at);
        }
    }

    /**
     * Stands in for the browser engine of a WebView: a loaded page is finished at once, and its
     * print adapter is a marker the test can find again.
     */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        /**
         * The last page handed to any WebView, kept static so the test can read it.
         */
        static String html;
        static PrintDocumentAdapter adapter;
        @RealObject
        private WebView real;

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            html = data;
            // The client is called right away, so the app's print step runs inside the toolbar
            // click. The app must have set a WebViewClient first.
            getWebViewClient().onPageFinished(real, "about:blank");
        }

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
            // Both callbacks do nothing; only this instance's identity is checked.
            adapter = new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
                }
            };
            return adapter;
        }
    }

    /** Android's print service: records the jobs handed to PrintManager. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * These lists are static and never cleared here, so each test clears them before printing.
         */
        static final List<String> jobs = new ArrayList<>();
        static final List<PrintDocumentAdapter> adapters = new ArrayList<>();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobs.add(printJobName);
            adapters.add(documentAdapter);
            // No PrintJob is built; the caller gets null.
            return null;
        }
    }

    /** The finish time of a bib's last tap, as the results show it. */
    private String time(int bib) {
        return fmt(tapTime(bib));
    }

    private long tapTime(int bib) {
        // This takes the latest tap of the bib, so a two-lap race gives the second lap's time. A
        // bib with no tap gives 0.
        long time = 0;
        for (Tap tap : race.getTaps())
            if (tap.getRacer() != null && tap.getRacer().getIntBib() == bib)
                time = Math.max(time, tap.getTapTime());
        return time;
    }

    /** m:ss.t, tenths rounded half up (the race's accuracy). */
    private static String fmt(long ms) {
        // For example, 65432 ms gives (65432 + 50) / 100 = 654 tenths, shown as 654 / 600 = 1
        // minute, 65 % 60 = 05 seconds and 4 tenths, which is "1:05.4". A value of 150 ms rounds
        // up to 0:00.2.
        long tenths = (ms + 50) / 100;
        return String.format(Locale.US, "%d:%02d.%d", tenths / 600, tenths / 10 % 60, tenths % 10);
    }

    private String tapRow(int seq, int bib) {
        // The trailing empty cell is the Bib time column.
        return seq + "|" + bib + "|" + NAMES[bib - 1] + "|Finish|" + time(bib) + "||";
    }

    /** Types into a ComboBox of RacerInfo and presses the keyboard's Done. */
    private static void enter(android.app.Activity activity, int id, String value) {
        android.widget.EditText box = ((ComboBox) activity.findViewById(id)).getEditBox();
        box.setText(value);
        // Pressing Done is what makes RacerInfo take the typed value.
        box.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        AppFlow.idle();
    }

    private long lapTap(int bib, int lap) {
        for (Tap tap : race.getTaps())
            if (tap.getRacer() != null && tap.getRacer().getIntBib() == bib && tap.getLapNumber() == lap)
                return tap.getTapTime();
        // Failing loudly here catches a race that was built with fewer laps than the test asks
        // for.
        throw new AssertionError("no lap " + lap + " tap of bib " + bib);
    }

    /**
     * Lap result rows for the given times, fastest first; a time within 0.1 s of the one before
     * that shows the same tenth shares its place.
     */
    private static List<String> lapRows(Map<Integer, Long> times) {
        List<Integer> bibs = new ArrayList<>(times.keySet());
        // Racers are sorted fastest first. Equal times keep their map order.
        bibs.sort((a, b) -> Long.compare(times.get(a), times.get(b)));
        List<String> rows = new ArrayList<>();
        rows.add("Pl|Bib|Name|Category|Laps|Time|");
        int place = 0;
        for (int i = 0; i < bibs.size(); i++) {
            long t = times.get(bibs.get(i));
            // A racer shares the previous racer's place only if the times are less than 100 ms
            // apart and format the same. For example, 12300 and 12340 ms are both 0:12.3 and share
            // a place, while 12340 and 12380 ms differ (0:12.3 and 0:12.4) and do not. Places then
            // run 1, 1, 3.
            if (i == 0 || !(t - times.get(bibs.get(i - 1)) < 100 && fmt(t).equals(fmt(times.get(bibs.get(i - 1))))))
                place = i + 1;
            int bib = bibs.get(i);
            rows.add(place + "|" + bib + "|" + NAMES[bib - 1] + "|" + (bib % 2 == 1 ? "Open" : "Masters") + "|" + fmt(t) + "|");
        }
        return rows;
    }

    /** The header row and one row per bib in the given order, placed 1, 2, ... */
    private List<String> resultRows(int... bibs) {
        List<String> rows = new ArrayList<>();
        rows.add("Place|Bib|Name|Distance|Category|Time|");
        for (int i = 0; i < bibs.length; i++)
            rows.add((i + 1) + "|" + bibs[i] + "|" + NAMES[bibs[i] - 1] + "||" + (bibs[i] % 2 == 1 ? "Open" : "Masters") + "|" + time(bibs[i]) + "|");
        return rows;
    }

    /**
     * The organizer's account, made on the web service through the app's own WebMethod (one
     * stand-in serves all tests, so each test has its own address).
     */
    private void signUpOrganizer() {
        organizer = "organizer-" + java.util.UUID.randomUUID() + "@example.com";
        // An array lets the callback write the id: 0 is pending, -1 is failure, and above 0 is the
        // new user id.
        int[] userId = {0};
        WebMethod create = new WebMethod(new WebMethod.WebMethodCallback() {
            @Override
            public void webMethodCompleted(WebMethod wm, Object result) {
                userId[0] = ((WebMethod.CreateAccountResponse) result).UserId;
            }

            @Override
            public void webMethodFailed(WebMethod wm, String msg, int e) {
                userId[0] = -1;
            }
        }, true);
        create.createAccount(organizer, "secret99", "Ora", "Ganizer", true);
        // The account is created asynchronously, so the test waits until either callback has run.
        AppFlow.waitFor(() -> userId[0] != 0);
        assertTrue(userId[0] > 0);
        app.setAccountName(organizer);
        app.setAccountPassword("secret99");
        app.setAccountId(userId[0]);
        // The account is committed so the posts that follow are sent as this organizer.
        app.commitAccount();
    }

    /** Posts the race as the organizer's app does (PostRace), returning its race id on the web. */
    private int publish(Race posted) {
        return publish(posted, 0);
    }

    /** As publish, into the organizer's series seriesId (0: none), as PostToWeb sends it. */
    private int publish(Race posted, int seriesId) {
        boolean[] done = {false};
        android.content.BroadcastReceiver receiver = new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                // The |= means a broadcast for another race can never clear a match that was
                // already seen. The race is matched by its local id.
                done[0] |= intent.getLongExtra("raceid", 0) == posted.getId();
            }
        };
        // The receiver is registered before posting so the completion broadcast cannot be missed.
        app.registerReceiver(receiver, new android.content.IntentFilter(PostRace.class.getName()), android.content.Context.RECEIVER_NOT_EXPORTED);
        PostRace post = new PostRace(posted);
        // Only a nonzero series id adds the SeriesId extra to the post.
        if (seriesId != 0) {
            java.util.Hashtable<String, Object> extras = new java.util.Hashtable<>();
            extras.put("SeriesId", seriesId);
            post.setExtras(extras);
        }
        post.asyncPost();
        AppFlow.waitFor(() -> done[0]);
        app.unregisterReceiver(receiver);
        // A race id above 0 shows the service accepted the race and the app stored its web id.
        assertTrue(posted.getWsRaceId() > 0);
        return posted.getWsRaceId();
    }

    /** Home > Download races, then its row at position, which must read label; the screen it opens. */
    private <T extends android.app.Activity> T downloadRow(int label, int position, Class<T> expected) {
        AppFlow.clickRow(main.findViewById(R.id.options), 7);
        DownloadRaces downloads = AppFlow.next(main, DownloadRaces.class);
        // Checking the label guards the fixed position against a reordered list.
        assertEquals(main.getString(label) + "|", rowTexts(downloads.findViewById(R.id.options)).get(position));
        AppFlow.clickRow(downloads.findViewById(R.id.options), position);
        return AppFlow.next(downloads, expected);
    }

    private static List<Integer> webIds(ListView races) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < races.getAdapter().getCount(); i++)
            ids.add(((RaceHeader) races.getAdapter().getItem(i)).getWsRaceId());
        return ids;
    }

    private static List<String> raceNames(ListView races) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < races.getAdapter().getCount(); i++)
            names.add(((RaceHeader) races.getAdapter().getItem(i)).getRaceName());
        return names;
    }

    private static List<String> rowTexts(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(AppFlow.texts(list.getAdapter().getView(i, null, list)).replace("\n", "|").replace("\t", ""));
        return rows;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    private static String alertText() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Failing here means the screen raised no dialog at all.
        assertNotNull(dialog);
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void toolbar(android.app.Activity activity, String label) {
        ToolbarButton button = AppFlow.findView(activity.findViewById(R.id.toolbar), ToolbarButton.class,
                b -> AppFlow.texts(b).replace("\n", " ").trim().equals(label));
        assertNotNull(label, button);
        // The button's listener is called directly instead of dispatching a click.
        button.getOnClick().onClick(button);
        AppFlow.idle();
    }

    /** Presses the keypad digits of a screen's NumPad. */
    private static void key(android.app.Activity activity, String digits) {
        for (char c : digits.toCharArray()) {
            View key = AppFlow.findView(activity.findViewById(R.id.numpad), android.widget.Button.class,
                    b -> String.valueOf(c).equals(String.valueOf(b.getTag())));
            key.performClick();
        }
        AppFlow.idle();
    }

    /** A mass-start race of five racers timed through StartRace and RaceFinish, then finished. */
    private RaceFinish timedRace(int laps) {
        // All five racers are tapped in ORDER, once per lap.
        RaceFinish finish = startedRace(laps, NAMES.length, ORDER);
        finishRace(finish);
        return finish;
    }

    /**
     * Makes the race with the first racerCount racers, starts it on StartRace and taps the boxes
     * of RaceFinish lap by lap in the given bib order (0: the no-bib box).
     */
    private RaceFinish startedRace(int laps, int racerCount, int... order) {
        // Each race starts from a freshly launched home screen and the current application object.
        main = AppFlow.launchMain();
        app = FenraroApplication.getInstance();
        race = Race.createNewRace("Spring 5K", Race.StartType.Mass);
        race.setUseBibs(true);
        race.setRacerGender(true);
        race.setMultiCategory(true);
        race.setCategoryResults(true);
        race.setGenderResults(true);
        race.setTeamScores(true);
        // Points scoring ranks teams by the sum of their members' places.
        race.getTeamScoring().setType(TeamScoring.SCORING_METHOD_POINTS);
        race.getTeamScoring().save();
        // Only races of more than one lap set a lap count, on the default distance.
        if (laps > 1) {
            race.setMultiLap(true);
            race.getDefaultDistance().setLapCount(laps);
            race.getDefaultDistance().save();
        }
        Category open = race.createCategory("Open");
        Category masters = race.createCategory("Masters");
        Team red = race.createTeam("Red", Team.TeamType.Team);
        Team blue = race.createTeam("Blue", Team.TeamType.Team);
        if (penaltyBib > 0)
            race.setPenalties(true);
        for (int i = 0; i < racerCount; i++) {
            // Bibs run from 1 to racerCount, matching NAMES by index.
            Racer r = race.createNewRacer(NAMES[i], Integer.valueOf(i + 1), false, false);
            r.setGender(i % 2 == 0 ? Racer.Gender.Female : Racer.Gender.Male);
            r.addToCategory(i % 2 == 0 ? open : masters);
            r.addToTeam(i % 2 == 0 ? red : blue);
            r.save(false);
            // The penalty is added after the racer is saved, and only to penaltyBib.
            if (penaltyBib == i + 1)
                r.addNewPenalty(1, 1.0);
        }
        race.save(true);
        // The race is made current and its id stored before StartRace opens, since the timing
        // screens work on the current race.
        app.setCurrentRace(race);
        app.saveCurrentRaceId(race);
        // The activity state is pushed before the launch so StartRace is opened as if from the
        // app's own flow.
        app.pushActivityState(StartRace.class.getName(), 0);
        StartRace start = AppFlow.launch(StartRace.class, new Intent(app, StartRace.class));
        start.findViewById(R.id.startrace).performClick();
        AppFlow.idle();
        // Starting the race opens RaceFinish, where the boxes are tapped.
        RaceFinish finish = AppFlow.next(start, RaceFinish.class);
        for (int lap = 1; lap <= laps; lap++) {
            if (lap > 1) {
                // Before the next lap, the test waits until every tapped racer's 5 s correction
                // timer has fired and cleared.
                AppFlow.waitFor(() -> race.getRacers(false).stream().allMatch(r -> r.getTimer() == null));
                AppFlow.idle();
            }
            for (int bib : order)
                tap(finish, bib);
        }
        // Taps are saved asynchronously; for example, two laps of five bibs must reach ten taps.
        AppFlow.waitFor(() -> race.getTaps().size() == laps * order.length);
        return finish;
    }

    /** Finish on the timing screen's left button, confirmed. */
    private void finishRace(RaceFinish finish) {
        // Finishing is only tried once every racer is finished, so a one-lap race cannot lose a
        // late tap.
        AppFlow.waitFor(() -> race.getRacers(false).stream().allMatch(Racer::isFinished));
        finish.findViewById(R.id.leftBtn_layout).performClick();
        // Finishing asks for confirmation, and the positive button accepts it.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        AppFlow.waitFor(() -> shadowOf(finish).peekNextStartedActivity() != null);
        // The race must be completed before results are read.
        assertTrue(race.completed());
    }

    /** Touches the racer's box on the timing screen, then lets the clock move on a little. */
    private static void tap(RaceFinish finish, int bib) {
        // Bib 0 selects the no-bib box; any other bib selects the box of the racer wearing it.
        RacerBox box = AppFlow.findView(finish.getWindow().getDecorView(), RacerBox.class, b -> bib == 0
                ? b.getType() == RacerBox.BUTTON_TYPE_NOBIB : b.getRacer() != null && b.getRacer().getIntBib() == bib);
        long t = System.currentTimeMillis();
        // A down then an up event make one touch, as a finger would.
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AppFlow.idle();
        // The 150 ms wait puts consecutive taps in different tenths: for example, 1000 and 1151 ms
        // round to 10 and 12 tenths. Places and times are therefore never tied.
        AppFlow.waitFor(() -> System.currentTimeMillis() > t + 150);
    }

    private static void clickDialog(int button) {
        // This assumes the dialog to answer is the most recent one shown.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        AppFlow.idle();
    }
}

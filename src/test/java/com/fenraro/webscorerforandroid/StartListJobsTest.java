/*
 * Drives the app's start-list screens end to end under Robolectric and checks each outcome against
 * the race reread from the database. Each test reaches a screen through home and SelectTemplate,
 * or launches it directly, then acts on its widgets through the private helpers at the bottom.
 * newRaceFromHome stores the wizard's AdvancedSetup in the field setup, so tests that click its
 * radio buttons must call it first. The web tests post lists through an account that post creates
 * on its first call and keeps in organizer. The Bluetooth tests feed bytes made by PeerSerializer
 * into the server socket that RecordingBluetoothAdapter captured.
 */
package com.fenraro.webscorerforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The start list, from the home screen's "Time a race with a start list". */
@RunWith(RobolectricTestRunner.class)
public class StartListJobsTest {
    /**
     * Home screen launched in setUp; every flow that starts from home's options list begins here.
     */
    private MainActivity main;
    private FenraroApplication app;
    /**
     * Set only by newRaceFromHome and null until then, so autoAssignStartTimes and
     * dnsInAWaveBeforeItStarts must create the race before clicking its radio buttons.
     */
    private AdvancedSetup setup;
    /**
     * Email of the organizer account that post creates on its first call. JUnit makes a new
     * instance for each test, so this starts null in every test, and later posts in the same test
     * reuse the account.
     */
    private String organizer;

    @Before
    public void setUp() {
        // Each test starts from a freshly launched home screen and the application singleton that
        // holds the database and the current race.
        main = AppFlow.launchMain();
        app = FenraroApplication.getInstance();
    }

    // ------------------------------------------------------------------ racers entered in the app

    @Test
    public void addAndEditRacerFromStartList() {
        // newRaceFromHome turns bibs on and saves the race, so the bib field the racer screen
        // shows is accepted.
        Race race = newRaceFromHome();
        StartList list = openStartList();
        // clickTool finds the toolbar button by its image's resource name and calls its listener
        // directly.
        clickTool(list, "addracer");
        RacerInfo info = AppFlow.next(list, RacerInfo.class);
        type(info, R.id.name, "Ann Lee");
        type(info, R.id.bib, "7");
        // Saving finishes RacerInfo. A freshly opened start list reads the racer from the
        // database, so the row clicked next is the stored racer and not a cached one.
        clickRight(info);
        list = openStartList();
        // Row 0 of the start list is the column header, so position 1 is the first racer.
        clickListRow(list, R.id.startlist, 1);
        info = AppFlow.next(list, RacerInfo.class);
        type(info, R.id.name, "Ann Smith");
        clickRight(info);

        // stored rereads the race from the database. One racer, now carrying the new name and the
        // old bib 7, shows that the edit changed the racer instead of adding a second one.
        List<Racer> stored = stored(race).getRacers();
        assertEquals(1, stored.size());
        assertEquals("Ann Smith", stored.get(0).getName());
        assertEquals("7", stored.get(0).bibToString());
    }

    /** The title menu of a start list right above home goes home; the list itself is no entry. */
    @Test
    public void titleMenuRightAboveHomeOffersOnlyHome() {
        AppFlow.race(Race.StartType.Mass, 2);
        StartList list = openStartList();
        list.findViewById(R.id.titleButton).performClick();
        // The title button opens a popup menu, and the shadow returns the popup shown most
        // recently.
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertEquals(1, menu.size());
        assertEquals(list.getString(R.string.home), menu.getItem(0).getTitle().toString());
    }

    @Test
    public void relayTeamWithMembers() {
        // A two-leg relay race whose new team setup screen already carries the typed team name.
        RelayTeamSetup team = newRelayTeam(2, "Hares");
        Race race = app.getCurrentRace();
        // Row 0 is the header, so row 1 opens the member of leg 1, which memberForLeg(1) reads
        // back below.
        clickListRow(team, R.id.memberlist, 1);
        MemberConfig member = AppFlow.next(team, MemberConfig.class);
        type(member, R.id.name, "Bo Berg");
        type(member, R.id.bib, "21");
        clickRight(member);
        // The member screen saves first; the team screen then saves the team with that member.
        clickRight(team);

        List<Racer> stored = stored(race).getRacers();
        assertEquals(1, stored.size());
        // The team is stored among the racers, and the cast holds only if it comes back as a
        // RelayTeam.
        RelayTeam hares = (RelayTeam) stored.get(0);
        assertEquals("Hares", hares.getName());
        assertEquals("Bo Berg", hares.memberForLeg(1).getName());
        assertEquals("21", hares.memberForLeg(1).bibToString());
    }

    @Test
    public void relayTeamGetsAMemberForEveryLeg() {
        RelayTeamSetup team = newRelayTeam(4, "Owls");
        Race race = app.getCurrentRace();
        // The team is saved with no member edited, yet each of the four legs must still have a
        // member.
        clickRight(team);

        RelayTeam owls = (RelayTeam) stored(race).getRacers().get(0);
        // The message names the leg, so a failure shows which of legs 1 to 4 has no member.
        for (int leg = 1; leg <= 4; leg++)
            assertNotNull("leg " + leg, owls.memberForLeg(leg));
    }

    /** The bib selector of a leg steps with its arrows through all legs, not just the members. */
    @Test
    public void legBibSelectorStepsThroughEveryLeg() {
        RelayTeamSetup team = newRelayTeam(3, "Owls");
        // leg 3 loses its member: the team has 2 members for 3 legs
        ListView legs = team.findViewById(R.id.memberlist);
        // Builds the row view of leg 3 (row 0 is the header) and taps its delete image. The
        // positive button then confirms the delete in the dialog that follows.
        legs.getAdapter().getView(3, null, legs).findViewById(R.id.delimage).performClick();
        AppFlow.clickLatestDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppFlow.idle();
        clickListRow(team, R.id.memberlist, 1);
        MemberConfig member = AppFlow.next(team, MemberConfig.class);
        // The image inside the bib combo box opens the bib selector for this member's leg.
        member.findViewById(R.id.bib).findViewById(R.id.cb_image).performClick();
        BibSelector bibs = AppFlow.next(member, BibSelector.class);
        PageHeader header = bibs.findViewById(R.id.header);
        // The right arrow shows while a later leg exists. After three taps it is gone, and the
        // returned leg is 3, which has no member, so the arrows also stop on legs without members.
        assertTrue(header.isRightArrowVisible());
        for (int tap = 0; tap < 3; tap++)
            header.findViewById(R.id.rightarrow).performClick();
        assertTrue(!header.isRightArrowVisible());
        clickRight(bibs);
        // The default 0 makes a missing "Leg" extra fail the check.
        assertEquals(3, shadowOf(bibs).getResultIntent().getIntExtra("Leg", 0));
    }

    @Test
    public void racersFromBibRange() {
        Race race = newRaceFromHome();
        // ResultOptions opens it for a race with bibs and no racers: startActivity(BibRange.class, 0)
        app.pushActivityState(BibRange.class.getName(), 0);
        // AppFlow.launch starts the screen directly instead of going through ResultOptions, so the
        // state pushed above stands in for the one startActivity would record.
        BibRange range = AppFlow.launch(BibRange.class, new Intent(app, BibRange.class));
        range.findViewById(R.id.firstitem).performClick();
        // The first-bib row opens a decimal picker; pickDecimal sets its digit spinners to 101 and
        // presses Done. The last-bib row does the same for 104.
        pickDecimal(range, 101);
        range.findViewById(R.id.lastitem).performClick();
        pickDecimal(range, 104);
        clickRight(range);
        // After Done, BibRange moves on to the start list. AppFlow.next fails if another screen
        // started.
        AppFlow.next(range, StartList.class);

        List<Racer> stored = stored(race).getRacers();
        // The range 101 to 104 is inclusive: 104 - 101 + 1 = 4 racers.
        assertEquals(4, stored.size());
        List<String> bibs = new ArrayList<>();
        for (Racer racer : stored)
            bibs.add(racer.bibToString());
        // containsAll ignores the order racers come back in, and the message prints the bibs found
        // if one is missing.
        assertTrue(bibs.toString(), bibs.containsAll(List.of("101", "102", "103", "104")));
    }

    @Test
    public void racerEntryChecks() {
        Race race = newRaceFromHome();
        // The racer with bib 7 is created in the model directly, not through the screens.
        race._createNewRacer("Cy Dunn", 7, false);
        StartList list = openStartList();
        clickTool(list, "addracer");
        RacerInfo info = AppFlow.next(list, RacerInfo.class);
        // a bib another racer has is refused
        type(info, R.id.bib, "7");
        // Pressing Done in the bib field checks the bib at once, before anything is saved, and
        // shows the duplicate message.
        assertEquals(info.getString(R.string.duplicate_bib, "7"), alertText());
        dismissAlert();
        // a new racer with a bib but no name is not taken
        type(info, R.id.bib, "8");
        clickRight(info);
        assertEquals(info.getString(R.string.empty_name), alertText());
        // The screen stays open after the refusal, so the user can still fix the entry.
        assertTrue(!info.isFinishing());
        dismissAlert();
        // The left button leaves without saving. The count stays 1, which shows that bib 8 was not
        // stored.
        info.findViewById(R.id.leftBtn_layout).performClick();
        AppFlow.idle();
        assertEquals(1, stored(race).getRacers().size());

        // the limited (promo) mode: no sixth racer
        for (int bib = 8; bib <= 11; bib++)
            race._createNewRacer("Racer " + bib, bib, false);
        list = openStartList();
        clickTool(list, "addracer");
        // contains is used because the dialog may carry more text around the limit message, which
        // is built from the app's promo racer limit.
        assertTrue(alertText().contains(list.getString(R.string.promo_startlist_limit, app.getPromoRacerLimit())));
        // No screen was started and the count is still 5, so the add was refused before RacerInfo
        // opened.
        assertEquals(null, shadowOf(list).getNextStartedActivity());
        assertEquals(5, stored(race).getRacers().size());
    }

    @Test
    public void bibRangeFirstAfterLastIsRefused() {
        Race race = newRaceFromHome();
        app.pushActivityState(BibRange.class.getName(), 0);
        BibRange range = AppFlow.launch(BibRange.class, new Intent(app, BibRange.class));
        range.findViewById(R.id.firstitem).performClick();
        // The first bib is set to 20 and the last to 10, so first is greater than last.
        pickDecimal(range, 20);
        range.findViewById(R.id.lastitem).performClick();
        pickDecimal(range, 10);
        clickRight(range);
        assertEquals(range.getString(R.string.error_first_less_last), alertText());
        // On refusal, nothing starts and no racers are stored.
        assertEquals(null, shadowOf(range).getNextStartedActivity());
        assertEquals(0, stored(race).getRacers().size());
    }

    /** Done on the number picker returns the picked value; Cancel returns nothing. */
    @Test
    public void numberPickerDoneReturnsValueAndCancelDoesNot() {
        // The picker reads its title, range and start value from these extras; "SelectedValue" is
        // also the extra it returns.
        Intent intent = new Intent(app, GenericNumberPicker.class).putExtra("Title", "Laps")
                .putExtra("MinValue", 1).putExtra("MaxValue", 10).putExtra("SelectedValue", 2);
        GenericNumberPicker picker = AppFlow.launch(GenericNumberPicker.class, intent);
        ((NumberPicker) picker.findViewById(R.id.picker_racer_count)).setValue(5);
        clickRight(picker);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(5, shadowOf(picker).getResultIntent().getIntExtra("SelectedValue", 0));
        // A second picker is launched from the same intent. Its left button must finish with
        // RESULT_CANCELED and no value.
        picker = AppFlow.launch(GenericNumberPicker.class, intent);
        picker.findViewById(R.id.leftBtn_layout).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    public void racerPenaltyPointsAndHandicap() {
        Race race = newRaceFromHome();
        // Turns on percent handicaps and numeric penalties that take another value, and sets two
        // penalties on the default distance. Each part is saved before the race itself is saved.
        race.setHandicaps(true);
        race.getHandicap().setType(Handicap.PERCENT_HANDICAP);
        race.getHandicap().save();
        race.setPenalties(true);
        race.getPenalty().setType(Penalty.PENALTY_TYPE_NUMERIC);
        race.getPenalty().setValueOther(true);
        race.getPenalty().save();
        // A penalty count of 2 gives the penalty screen two PenaltyControl children, at indexes 0
        // and 1.
        race.getDefaultDistance().setPenaltyCount(2);
        race.getDefaultDistance().save();
        race.save(false);
        race._createNewRacer("Ann Lee", 7, false);
        StartList list = openStartList();
        clickListRow(list, R.id.startlist, 1);
        RacerInfo info = AppFlow.next(list, RacerInfo.class);
        info.findViewById(R.id.penalties).findViewById(R.id.cb_image).performClick();
        AppFlow.idle();
        // The penalty picker is a fragment found by its tag once idling has let it attach.
        RacerPenalties penalties = (RacerPenalties) info.getFragmentManager().findFragmentByTag("penalty_picker");
        ViewGroup controls = penalties.getView().findViewById(R.id.penalties);
        ((PenaltyControl) controls.getChildAt(1)).getPenaltyValue().performClick();
        typeOnNumPad(penalties.getView(), "3");
        // The picker's right button applies the penalties to the racer on screen; idling lets the
        // fragment close.
        penalties.getView().findViewById(R.id.rightBtn_layout).performClick();
        AppFlow.idle();
        info.findViewById(R.id.handicap).findViewById(R.id.cb_image).performClick();
        AppFlow.idle();
        // The handicap picker fragment attaches under its own tag after the handicap combo's image
        // is tapped.
        RacerHandicap handicap = (RacerHandicap) info.getFragmentManager().findFragmentByTag("handicap_picker");
        // the pad opens with the racer's handicap (100%): delete it, then type the new one
        for (int i = 0; i < 3; i++)
            handicap.getView().findViewById(R.id.numpad).findViewById(R.id.delete).performClick();
        typeOnNumPad(handicap.getView(), "95");
        handicap.getView().findViewById(R.id.rightBtn_layout).performClick();
        AppFlow.idle();
        // Saving the racer screen stores the handicap and the penalties together.
        clickRight(info);

        // A delta of 0.0 requires exactly 95.
        assertEquals(95.0, stored(race).findRacerByBib(7).getHandicap(), 0.0);
        List<Double> values = new ArrayList<>();
        // The penalties are read from the database for the stored racer, one value per penalty
        // slot.
        for (RacerPenalty penalty : app.getDatabase().getPenalties(stored(race).findRacerByBib(7)))
            values.add(penalty.getValue());
        assertEquals(List.of(0.0, 3.0), values);
    }

    // ------------------------------------------------------------------ import from files

    @Test
    public void importTabSeparatedText() throws Exception {
        // The first line names the columns. The file name without its extension becomes the race
        // name, which is checked below.
        File file = write("Spring Run.txt", "Name\tBib\tGender\tAge\nAnn Lee\t7\tF\t34\nBo Berg\t8\tM\t41\n");
        Race race = importFile(file);
        assertEquals("Spring Run", race.getName());
        Race stored = stored(race);
        assertEquals(2, stored.getRacers().size());
        assertEquals("Ann Lee", stored.findRacerByBib(7).getName());
        // The gender column's F is read as Female.
        assertEquals(Racer.Gender.Female, stored.findRacerByBib(7).getGender());
        assertEquals(41, stored.findRacerByBib(8).getAge());
    }

    @Test
    public void importCsvWithQuotedFields() throws Exception {
        // Quoted fields keep their commas, and the "Team Name" column puts the racer on a team
        // with that name.
        File file = write("Club Cup.csv", "Bib,Name,Team Name\n3,\"Lee, Ann\",Hares\n4,Bo Berg,\"Owls, North\"\n");
        Race stored = stored(importFile(file));
        assertEquals("Lee, Ann", stored.findRacerByBib(3).getName());
        assertEquals("Owls, North", stored.findRacerByBib(4).getTeam().getName());
    }

    @Test
    public void importXlsx() throws Exception {
        // Builds a real spreadsheet with Apache POI in the app's files directory, the same place
        // write puts text files.
        File file = new File(app.getFilesDir(), "Hill Climb.xlsx");
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
             java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet();
            // Row 0 is the header. Bibs are Integers so they become numeric cells, while the other
            // values are strings.
            Object[][] rows = {{"First Name", "Last Name", "Bib", "Category"}, {"Ann", "Lee", 11, "Open"}, {"Bo", "Berg", 12, "Junior"}};
            for (int r = 0; r < rows.length; r++)
                for (int c = 0; c < rows[r].length; c++) {
                    // The sheet has one sheet at index 0, so this is sheet. On a row's first cell
                    // the row is null and is created; later cells of that row reuse it through
                    // getRow.
                    org.apache.poi.ss.usermodel.Cell cell = book.getSheetAt(0).getRow(r) == null
                            ? sheet.createRow(r).createCell(c) : sheet.getRow(r).createCell(c);
                    if (rows[r][c] instanceof Integer)
                        cell.setCellValue((Integer) rows[r][c]);
                    else
                        cell.setCellValue((String) rows[r][c]);
                }
            // The workbook must be written before try-with-resources closes the stream and the
            // workbook.
            book.write(out);
        }
        Race stored = stored(importFile(file));
        assertEquals("Hill Climb", stored.getName());
        // The first and last name columns are joined with a space into one name.
        assertEquals("Ann Lee", stored.findRacerByBib(11).getName());
        assertEquals("Junior", stored.findRacerByBib(12).getCategory().getName());
    }

    @Test
    public void importRefusesBadFiles() throws Exception {
        DocumentBrowser browser = pickFile(write("Bad.txt", "Name\tShoe size\nAnn Lee\t38\n"));
        assertEquals("Error on line 1\n\n" + browser.getString(R.string.unrecognized_column, "shoe size"), alertText());
        dismissAlert();
        // The browser stays open after the refused file, so pickFile reuses it instead of going
        // through home again.
        browser = pickFile(write("Twice.txt", "Name\tBib\nAnn Lee\t7\nBo Berg\t7\n"));
        assertEquals("Error on line 3\n\n" + browser.getString(R.string.error_bib_already_assigned, "7", "Ann Lee"), alertText());
        assertTrue(!browser.isFinishing());
        // No race template was set, so neither file made a race.
        assertEquals(null, app.getRaceTemplate());
    }

    @Test
    public void importRefusesFilesWithoutNamesOrWithTooLargeBibs() throws Exception {
        DocumentBrowser browser = pickFile(write("Bibs.txt", "Bib\tAge\n7\t34\n"));
        // endsWith because the message starts with the "Error on line" header before the
        // missing-name text.
        assertTrue(alertText().endsWith(browser.getString(R.string.missing_name_column)));
        dismissAlert();
        // the bib error stands although a warning (the age) follows on the same row
        browser = pickFile(write("Big.txt", "Name\tBib\tAge\nAnn Lee\t100000\tx\n"));
        assertEquals("Error on line 2\n\n" + browser.getString(R.string.error_bib_too_large, 100000), alertText());
        assertEquals(null, app.getRaceTemplate());
    }

    // ------------------------------------------------------------------ download from the web service

    @Test
    public void downloadStartListClearingDns() throws Exception {
        // The nanoTime suffix makes the name unique, so the row found by name in the web list is
        // the one this run posted and not an older one.
        String name = "Lake Run " + System.nanoTime();
        postToWeb(name, RaceHeader.ObjectType.Startlist, true);
        // openWebList picks source row 6 of DownloadRaces and then the race with this name. It
        // returns with the keep-DNS question showing.
        RaceList list = openWebList(name, 6);
        // a racer was marked DNS in the posted list: the app asks, and the marks are cleared
        assertTrue(alertText().startsWith(list.getString(R.string.keep_dns)));
        // The first item of the keep-DNS question is chosen. The stored racer with bib 8 then has
        // no DNS mark, although it was posted with one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppFlow.idle();
        Race race = followHome(list);
        assertEquals(name, race.getName());
        assertEquals(Race.SourceType.StartList, race.getSourceType());
        Race stored = stored(race);
        assertEquals("Ann Lee", stored.findRacerByBib(7).getName());
        assertEquals("Bo Berg", stored.findRacerByBib(8).getName());
        // The racer posted with DNS, now stored without it.
        assertTrue(!stored.findRacerByBib(8).DNS());
    }

    @Test
    public void downloadRegistrationList() throws Exception {
        String name = "Club Entries " + System.nanoTime();
        // A registration list; post adds the OnlineRegistration extra for it.
        postToWeb(name, RaceHeader.ObjectType.Registration, false);
        Race race = followHome(openWebList(name, 7));
        assertEquals(Race.SourceType.Registration, race.getSourceType());
        Race stored = stored(race);
        assertEquals(2, stored.getRacers().size());
        assertEquals("Ann Lee", stored.findRacerByBib(7).getName());
    }

    @Test
    public void searchStartListByRaceId() throws Exception {
        String name = "Coast Run " + System.nanoTime();
        // The list is posted, the id the service gave it is kept, and the local copy is deleted,
        // so the search can only find it on the web.
        Race organizers = organizerList(name, RaceHeader.ObjectType.Startlist, false);
        post(organizers);
        int raceId = organizers.getWsRaceId();
        Race.deleteRace(organizers);

        // Home row 1, SelectTemplate row 4 and DownloadRaces row 9 lead to the search screen.
        AppFlow.clickRow(main.findViewById(R.id.options), 1);
        SelectTemplate select = AppFlow.next(main, SelectTemplate.class);
        AppFlow.clickRow(select.findViewById(R.id.list), 4);
        DownloadRaces sources = AppFlow.next(select, DownloadRaces.class);
        AppFlow.clickRow(sources.findViewById(R.id.options), 9);
        SearchRaces search = AppFlow.next(sources, SearchRaces.class);
        search.findViewById(R.id.radio_raceid).performClick();
        AppFlow.idle();
        // an id the service does not know: the screen stays and shows the service's answer
        android.widget.TextView status = search.findViewById(R.id.statusbar);
        // The status text before the search, kept so the wait below ends as soon as the service's
        // answer replaces it.
        String prompt = status.getText().toString();
        // An id offset from the real one by 1000, which the existing comment treats as unknown to
        // the service.
        String unknown = String.valueOf(raceId + 1000);
        search.findViewById(R.id.raceid).performClick();
        typeOnNumPad(search, unknown);
        AppFlow.waitFor(() -> !status.getText().toString().equals(prompt));
        assertEquals("Not Found", status.getText().toString());
        assertTrue(!search.isFinishing());
        assertEquals(null, app.getRaceTemplate());

        search.findViewById(R.id.raceid).performClick();
        // One delete per digit typed clears the field before the real id is entered.
        for (int i = 0; i < unknown.length(); i++)
            search.findViewById(R.id.numpad).findViewById(R.id.delete).performClick();
        typeOnNumPad(search, String.valueOf(raceId));
        // A known id downloads the race and finishes the screen.
        AppFlow.waitFor(search::isFinishing);
        Race race = followHome(search);
        assertEquals(name, race.getName());
        assertEquals("Bo Berg", stored(race).findRacerByBib(8).getName());
    }

    // ------------------------------------------------------------------ receive over Bluetooth

    @Test
    @Config(shadows = RecordingBluetoothAdapter.class)
    public void receiveStartListOverBluetooth() throws Exception {
        // Bytes another device would send for a start list with racers at bibs 7 and 8, made
        // before the screen starts listening.
        byte[] sent = peerStartList("Trail Race", peer -> {
            peer._createNewRacer("Ann Lee", 7, false);
            peer._createNewRacer("Bo Berg", 8, false);
        });
        AppFlow.clickRow(main.findViewById(R.id.options), 1);
        SelectTemplate select = AppFlow.next(main, SelectTemplate.class);
        // Both Bluetooth permissions are granted before the receive row is clicked, so the screen
        // proceeds to the discoverable request.
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_ADVERTISE, android.Manifest.permission.BLUETOOTH_CONNECT);
        AppFlow.clickRow(select.findViewById(R.id.list), 5);
        // Answers the discoverable request with yes; the app then opens the server socket that
        // sendFromPeer connects to.
        allowDiscoverable(select);
        sendFromPeer(sent);
        // The screen finishes only after it has received the list and made the race.
        AppFlow.waitFor(select::isFinishing);

        Race race = followHome(select);
        assertEquals("Trail Race", race.getName());
        // The int at offset 16 of the sent bytes is used as the peer id. The race stored under it
        // must be the one the wizard now has.
        assertEquals(race.getId(), app.getDatabase().getRaceByPeerId(java.nio.ByteBuffer.wrap(sent).getInt(16), 0).getId());
        Race stored = stored(race);
        assertEquals(2, stored.getRacers().size());
        assertEquals("Bo Berg", stored.findRacerByBib(8).getName());
    }

    @Test
    @Config(shadows = RecordingBluetoothAdapter.class)
    public void receiveRefusesAnOlderProtocol() throws Exception {
        byte[] sent = peerStartList("Old Phone", peer -> peer._createNewRacer("Ann Lee", 7, false));
        // the peer speaks protocol version 6, older than the app reads
        java.nio.ByteBuffer.wrap(sent).putInt(4, 6);
        AppFlow.clickRow(main.findViewById(R.id.options), 1);
        SelectTemplate select = AppFlow.next(main, SelectTemplate.class);
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_ADVERTISE, android.Manifest.permission.BLUETOOTH_CONNECT);
        AppFlow.clickRow(select.findViewById(R.id.list), 5);
        allowDiscoverable(select);
        // The receiver fragment is present while the app listens. Its removal below marks the end
        // of the handling.
        assertNotNull(select.getFragmentManager().findFragmentByTag("Bluetoothreceiver"));
        sendFromPeer(sent);
        AppFlow.waitFor(() -> select.getFragmentManager().findFragmentByTag("Bluetoothreceiver") == null);

        // On refusal the screen stays, no template is set and no race is stored under the peer's
        // id.
        assertTrue(!select.isFinishing());
        assertEquals(null, app.getRaceTemplate());
        int peerId = java.nio.ByteBuffer.wrap(sent).getInt(16);
        assertEquals(null, app.getDatabase().getRaceByPeerId(peerId, 0));
    }

    // ------------------------------------------------------------------ merge start lists

    @Test
    @Config(shadows = RecordingBluetoothAdapter.class)
    public void mergeStartListFromNearbyDevice() throws Exception {
        Race race = newRaceFromHome();
        // The local race has category Open, uses several categories, and has the racer with bib 7
        // in Open.
        Category open = race.createCategory("Open");
        race.setMultiCategory(true);
        race.save(false);
        race._createNewRacer("Ann Lee", 7, false).addToCategory(open);
        // The peer's list holds the same bib 7 racer, now checked in, a new racer with bib 9 in
        // Open, and a racer with bib 10 in no category.
        byte[] sent = peerStartList("Helper list", peer -> {
            Category peerOpen = peer.createCategory("Open");
            peer.setMultiCategory(true);
            Racer ann = peer._createNewRacer("Ann Lee", 7, false);
            ann.addToCategory(peerOpen);
            ann.setCheckedIn(true);
            ann.save(false);
            peer._createNewRacer("Cy Dunn", 9, false).addToCategory(peerOpen);
            peer._createNewRacer("Di Fox", 10, false);
        });
        StartList list = openStartList();
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_ADVERTISE, android.Manifest.permission.BLUETOOTH_CONNECT);
        clickTool(list, "mergestartlists");
        // The first item of the merge dialog leads, in this flow, to the discoverable request
        // answered next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppFlow.idle();
        allowDiscoverable(list);
        sendFromPeer(sent);
        // Waits until the merge has stored two racers: bib 7 kept and bib 9 added. Bib 10 is
        // refused for having no category.
        AppFlow.waitFor(() -> stored(race).getRacers().size() == 2);
        // a racer without the category this race needs is not merged
        assertEquals(list.getString(R.string.error_missing_bib, "Di Fox", list.getString(R.string.Category).toLowerCase()), alertText());

        Race stored = stored(race);
        assertEquals(2, stored.getRacers().size());
        // The merge carries the peer's check-in over to the existing racer.
        assertTrue(stored.findRacerByBib(7).checkedIn());
        assertEquals("Cy Dunn", stored.findRacerByBib(9).getName());
        assertEquals("Open", stored.findRacerByBib(9).getCategory().getName());
        // The list on screen shows the merged racers in this order.
        assertEquals(List.of("Ann Lee", "Cy Dunn"), shownNames(list));
    }

    @Test
    public void mergeUpdatesFromTheWebStartList() throws Exception {
        String name = "River Run " + System.nanoTime();
        Race organizers = organizerList(name, RaceHeader.ObjectType.Startlist, false);
        post(organizers);
        // Downloads the organizer's first posting, with bibs 7 and 8, into a local race through
        // source row 6.
        Race race = followHome(openWebList(name, 6));
        // the organizer adds a racer and posts the list again
        organizers._createNewRacer("Cy Dunn", 9, false);
        post(organizers);
        Race.deleteRace(organizers);

        StartList list = openStartList();
        clickTool(list, "mergestartlists");
        // The third item of the merge dialog merges from the web list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Two racers plus the one added on the web gives three.
        AppFlow.waitFor(() -> stored(race).getRacers().size() == 3);
        AppFlow.idle();
        assertEquals(List.of("Ann Lee", "Bo Berg", "Cy Dunn"), shownNames(list));
        assertEquals("Cy Dunn", stored(race).findRacerByBib(9).getName());
    }

    // ------------------------------------------------------------------ auto-assign bibs and start times

    @Test
    public void autoAssignBibsInStartListOrder() {
        Race race = newRaceFromHome();
        for (String name : List.of("Zoe Ash", "Al Berg", "Mo Cruz"))
            race._createNewRacer(name, null, false);
        StartList list = openStartList();
        clickTool(list, "autobib");
        AutoAssign assign = AppFlow.next(list, AutoAssign.class);
        // The order the assign screen shows (row 0 skipped as header) is the order the bibs are
        // expected in.
        List<String> order = shownNames(assign, R.id.list);
        assign.findViewById(R.id.firstitem).performClick();
        pickDecimal(assign, 50);
        clickRight(assign);
        // AutoAssign's result reaches the start list only through deliverResult, and the list
        // applies it.
        deliverResult(list, assign);

        Race stored = stored(race);
        for (int i = 0; i < order.size(); i++)
            assertEquals(order.get(i), stored.findRacerByBib(50 + i).getName());
    }

    @Test
    public void autoAssignStartTimes() {
        Race race = newRaceFromHome();
        // The wizard's interval start is chosen, and the race's interval is set to 30 seconds.
        setup.findViewById(R.id.radio_interval).performClick();
        race.setStartInterval(30);
        race.save(false);
        for (String name : List.of("Zoe Ash", "Al Berg", "Mo Cruz"))
            race._createNewRacer(name, null, false);
        StartList list = openStartList();
        clickTool(list, "autotime");
        AutoAssign assign = AppFlow.next(list, AutoAssign.class);
        List<String> order = shownNames(assign, R.id.list);
        assign.findViewById(R.id.firstitem).performClick();
        // A first start of 1 minute 0 seconds, that is 60 seconds.
        pickTime(assign, 1, 0);
        clickRight(assign);
        deliverResult(list, assign);

        Race stored = stored(race);
        for (int i = 0; i < order.size(); i++)
            assertEquals(60 + 30 * i, stored.findRacerByName(order.get(i)).getIntervalSeconds());
    }

    @Test
    public void autoAssignBibsByCategory() {
        Race race = newRaceFromHome();
        Category men = race.createCategory("Men");
        Category women = race.createCategory("Women");
        race.setMultiCategory(true);
        race.save(false);
        // Bib 101 already belongs to the racer in Women; the two racers in Men have no bib.
        race._createNewRacer("Zoe Ash", 101, false).addToCategory(women);
        race._createNewRacer("Al Berg", null, false).addToCategory(men);
        race._createNewRacer("Mo Cruz", null, false).addToCategory(men);
        StartList list = openStartList();
        clickTool(list, "autobib");
        AutoAssign assign = AppFlow.next(list, AutoAssign.class);
        assign.findViewById(R.id.radio_bycategory).performClick();
        AppFlow.idle();
        // Row 1 of the category list opens the category whose racers are checked next, the two in
        // Men.
        clickListRow(assign, R.id.dclist, 1);
        AssignByCategory byCategory = AppFlow.next(assign, AssignByCategory.class);
        assertEquals(List.of("Al Berg", "Mo Cruz"), shownNames(byCategory, R.id.list));
        // bib 101 belongs to a racer of the other category: picking it is ignored
        byCategory.findViewById(R.id.select_first).findViewById(R.id.sv_selection).performClick();
        BibSelector bibs = AppFlow.next(byCategory, BibSelector.class);
        // Position 101 in the bib list holds a bib of another category and is ignored; position
        // 102 is chosen as the first bib.
        clickListRow(bibs, R.id.list, 101);
        clickListRow(bibs, R.id.list, 102);
        clickRight(bibs);
        // Results pass back up three screens in turn: bib selector to category screen, category
        // screen to assign screen, assign screen to start list.
        deliverResult(byCategory, bibs);
        clickRight(byCategory);
        deliverResult(assign, byCategory);
        clickRight(assign);
        deliverResult(list, assign);

        Race stored = stored(race);
        assertEquals("Zoe Ash", stored.findRacerByBib(101).getName());
        assertEquals("Al Berg", stored.findRacerByBib(102).getName());
        // Counting up from first bib 102 in the order shown, the second racer in Men gets 103.
        assertEquals("Mo Cruz", stored.findRacerByBib(103).getName());
    }

    // ------------------------------------------------------------------ check-in, DNS, sort and search

    @Test
    public void checkInDnsDeleteSortAndSearchByBib() {
        Race race = newRaceFromHome();
        // With check-in required, check-in mode and the start rules apply to this race.
        race.setCheckInRequired(true);
        race.save(false);
        race._createNewRacer("Zoe Ash", 1, false);
        race._createNewRacer("Al Berg", 2, false);
        race._createNewRacer("Mo Cruz", 3, false);
        StartList list = openStartList();
        assertEquals(List.of("Zoe Ash", "Al Berg", "Mo Cruz"), shownNames(list));

        // Each toolbar mode is turned on, one row is clicked and the mode is turned off: row 1 is
        // checked in and row 2 marked DNS. Row 3 is then selected in delete mode, and the control
        // button asks for confirmation.
        clickTool(list, "racercheckin");
        clickListRow(list, R.id.startlist, 1);
        clickTool(list, "racercheckin");
        clickTool(list, "dns");
        clickListRow(list, R.id.startlist, 2);
        clickTool(list, "dns");
        clickTool(list, "deleteracer");
        clickListRow(list, R.id.startlist, 3);
        clickControlButton(list);
        // The confirmation names racers with the plural form obtained for a quantity of 10.
        assertEquals(list.getString(R.string.confirm_delete_selected, list.getResources().getQuantityString(R.plurals.racer, 10)), alertText());
        // The positive button confirms the delete of the selected racer with bib 3.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.idle();

        Race stored = stored(race);
        assertEquals(2, stored.getRacers().size());
        assertTrue(stored.findRacerByBib(1).checkedIn());
        assertTrue(stored.findRacerByBib(2).DNS());
        assertEquals(null, stored.findRacerByBib(3));

        // After the delete, sorting shows the remaining two racers in the order checked.
        clickTool(list, "sortlist");
        assertEquals(List.of("Al Berg", "Zoe Ash"), shownNames(list));

        clickTool(list, "searchbybib");
        SearchByBib search = AppFlow.next(list, SearchByBib.class);
        // Bib 3 was deleted, so searching for it shows the not-found message.
        typeOnNumPad(search, "3");
        assertEquals(search.getString(R.string.search_bib_not_found, "3"), alertText());
        dismissAlert();
        // Bib 2 exists, so the search opens that racer's screen.
        typeOnNumPad(search, "2");
        RacerInfo info = AppFlow.next(search, RacerInfo.class);
        assertEquals("Al Berg", ((ComboBox) info.findViewById(R.id.name)).getText());
    }

    @Test
    public void checkInAndStartRules() {
        Race race = newRaceFromHome();
        race.setCheckInRequired(true);
        race.save(false);
        race._createNewRacer("Zoe Ash", 1, false);
        race._createNewRacer("Al Berg", null, false);
        StartList list = openStartList();
        // a racer without a bib cannot be checked in
        clickTool(list, "racercheckin");
        // The shown names skip the header row, so 1 is added to get the list position.
        int noBib = shownNames(list).indexOf("Al Berg") + 1;
        clickListRow(list, R.id.startlist, noBib);
        assertEquals(list.getString(R.string.racer_cannot_checkin), alertText());
        assertTrue(!stored(race).findRacerByName("Al Berg").checkedIn());
        dismissAlert();
        clickTool(list, "racercheckin");
        // the start waits while racers are not checked in
        clickRight(list);
        assertTrue(alertText().startsWith(list.getString(R.string.racers_not_checkedin)));
        assertEquals(null, shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void dnsInAWaveBeforeItStarts() {
        Race race = newRaceFromHome();
        // The wizard's wave start is chosen before the wave is created and racers are added to it.
        setup.findViewById(R.id.radio_wave).performClick();
        AppFlow.idle();
        Wave wave = race.createWave("Wave A");
        race._createNewRacer("Zoe Ash", 1, false).addToWave(wave);
        race._createNewRacer("Al Berg", null, false).addToWave(wave);
        race.save(false);
        // StartRace's wave list opens a wave with its id
        Intent intent = new Intent(app, WaveMembers.class).putExtra("WID", wave.getId());
        WaveMembers members = AppFlow.launch(WaveMembers.class, intent);
        List<String> shown = shownNames(members, R.id.list);
        clickTool(members, "dns");
        // In DNS mode, the racer with bib 1 is marked and then the racer without a bib. Clicking
        // the second one again tries to clear its mark.
        clickListRow(members, R.id.list, shown.indexOf("Zoe Ash") + 1);
        clickListRow(members, R.id.list, shown.indexOf("Al Berg") + 1);
        assertTrue(stored(race).findRacerByBib(1).DNS());
        // a racer without a bib keeps its DNS mark
        clickListRow(members, R.id.list, shown.indexOf("Al Berg") + 1);
        // A racer without a bib keeps DNS: the clear is refused and the mark stays stored.
        assertEquals(members.getString(R.string.racer_cannot_cleardns), alertText());
        assertTrue(stored(race).findRacerByName("Al Berg").DNS());
    }

    @Test
    public void startListByCategory() {
        Race race = newRaceFromHome();
        Category men = race.createCategory("Men");
        Category women = race.createCategory("Women");
        race.setMultiCategory(true);
        race.setCategoryResults(true);
        race.save(false);
        race._createNewRacer("Zoe Ash", 1, false).addToCategory(women);
        race._createNewRacer("Al Berg", 2, false).addToCategory(men);
        race._createNewRacer("Mo Cruz", 3, false).addToCategory(men);
        // RaceInfo's "view start list" row for a race with several groups
        Intent intent = new Intent(app, StartlistSelection.class).putExtra("Archive", 1);
        StartlistSelection selection = AppFlow.launch(StartlistSelection.class, intent);
        ListView groups = selection.findViewById(R.id.startlist);
        // Scans every row's texts for "Men". menRow stays -1 if no row has it, and the click then
        // fails.
        int menRow = -1;
        for (int i = 0; i < groups.getAdapter().getCount(); i++)
            if (AppFlow.texts(groups.getAdapter().getView(i, null, groups)).contains("Men"))
                menRow = i;
        AppFlow.clickRow(groups, menRow);
        StartList list = AppFlow.next(selection, StartList.class);
        // The list opened for Men shows only the two racers in that category.
        assertEquals(List.of("Al Berg", "Mo Cruz"), shownNames(list));
    }

    // ------------------------------------------------------------------ saved names

    @Test
    public void savedNamesFromSettingsPickedForARacer() {
        // From home's toolbar settings button to the settings screen and its names fragment. Its
        // row 0 opens the name picker, which edit_tb switches to editing.
        clickTool(main, "settings_tb");
        Settings settings = AppFlow.next(main, Settings.class);
        android.app.Fragment names = settings.getFragmentManager().findFragmentById(R.id.names);
        AppFlow.clickRow(names.getView().findViewById(R.id.list), 0);
        NamePicker picker = (NamePicker) settings.getFragmentManager().findFragmentByTag("name_picker");
        clickTool(picker.getView().findViewById(R.id.toolbar), "edit_tb", settings);
        addName(settings, picker, "Eve Nash");
        // the same name again is refused
        addName(settings, picker, "eve nash");
        assertEquals(settings.getString(R.string.error_duplicate, "eve nash"), alertText());
        dismissAlert();
        // The picker's right button is pressed twice before the names are read back. Only the
        // first name is stored.
        picker.getView().findViewById(R.id.rightBtn_layout).performClick();
        picker.getView().findViewById(R.id.rightBtn_layout).performClick();
        AppFlow.idle();
        List<String> saved = new ArrayList<>();
        // Reads the saved names back from the database.
        for (NameObject name : app.getDatabase().getNames(0))
            saved.add(name.getName());
        assertEquals(List.of("Eve Nash"), saved);

        // a new racer takes the saved name from the picker
        Race race = newRaceFromHome();
        StartList list = openStartList();
        clickTool(list, "addracer");
        RacerInfo info = AppFlow.next(list, RacerInfo.class);
        type(info, R.id.bib, "5");
        // The image of the name combo opens the name picker that holds the saved names.
        info.findViewById(R.id.name).findViewById(R.id.cb_image).performClick();
        AppFlow.idle();
        NamePicker choose = (NamePicker) info.getFragmentManager().findFragmentByTag("name_picker");
        ListView rows = choose.getView().findViewById(R.id.list);
        // rowNamed finds the saved name's row wherever it sits in the list.
        AppFlow.clickRow(rows, rowNamed(rows, "Eve Nash"));
        choose.getView().findViewById(R.id.rightBtn_layout).performClick();
        AppFlow.idle();
        clickRight(info);
        assertEquals("Eve Nash", stored(race).findRacerByBib(5).getName());
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Home "Time a race with a start list" -> SelectTemplate -> new race: the race the wizard sets
     * up, with bibs and names on (RacerSetup's switches).
     */
    private Race newRaceFromHome() {
        // Home row 1 leads to SelectTemplate, whose row 0 makes a new race and opens the wizard.
        AppFlow.clickRow(main.findViewById(R.id.options), 1);
        SelectTemplate select = AppFlow.next(main, SelectTemplate.class);
        AppFlow.clickRow(select.findViewById(R.id.list), 0);
        // Kept in the field for tests that click the wizard's radio buttons.
        setup = AppFlow.next(select, AdvancedSetup.class);
        Race race = app.getCurrentRace();
        // Bibs are turned on and saved, so bib fields and findRacerByBib work for the tests.
        race.setUseBibs(true);
        race.save(false);
        return race;
    }

    private File write(String name, String text) throws java.io.IOException {
        // Files.writeString writes UTF-8 text, replacing any file of that name in the app's files
        // directory.
        File file = new File(app.getFilesDir(), name);
        java.nio.file.Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * SelectTemplate "use a local file" -> DocumentBrowser -> the system file picker, answered
     * with file.
     */
    private DocumentBrowser pickFile(File file) {
        DocumentBrowser browser;
        // Reuses a browser still open after a refused file. Otherwise it goes home, then
        // SelectTemplate row 3.
        if (!(app.getCurrentActivity() instanceof DocumentBrowser)) {
            AppFlow.clickRow(main.findViewById(R.id.options), 1);
            SelectTemplate select = AppFlow.next(main, SelectTemplate.class);
            AppFlow.clickRow(select.findViewById(R.id.list), 3);
            browser = AppFlow.next(select, DocumentBrowser.class);
        } else
            browser = (DocumentBrowser) app.getCurrentActivity();
        // Row 0 of the browser must start the system picker with ACTION_OPEN_DOCUMENT.
        AppFlow.clickRow(browser.findViewById(R.id.list), 0);
        Intent pick = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Answers the picker as if the user had chosen this file.
        shadowOf(browser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        // browser is assigned in two branches, so it is not effectively final; this copy lets the
        // lambda use it.
        DocumentBrowser shown = browser;
        // The import ends either by finishing the screen or by showing a dialog, such as an error.
        // A progress dialog does not count.
        AppFlow.waitFor(() -> shown.isFinishing() || answerShown());
        return browser;
    }

    /** Imports a file and follows the app back home and on into the wizard with the new race. */
    private Race importFile(File file) {
        return followHome(pickFile(file));
    }

    /**
     * Another organizer's device posts a list: an account made through the stand-in's own
     * createaccount, signed in, and the app's PostRace; then that device's copy is gone and its
     * account signed out, so the list comes only from the web.
     */
    private void postToWeb(String name, RaceHeader.ObjectType type, boolean withDns) throws Exception {
        // The organizer's list is built, posted, then deleted locally, so only the web copy
        // remains.
        Race race = organizerList(name, type, withDns);
        post(race);
        Race.deleteRace(race);
    }

    private Race organizerList(String name, RaceHeader.ObjectType type, boolean withDns) {
        // A mass-start race with bibs and two racers, 7 and 8. The racer with bib 8 is marked DNS
        // when withDns is set.
        Race race = Race.createNewRace(name, Race.StartType.Mass);
        race.setObjectType(type);
        race.setUseBibs(true);
        race._createNewRacer("Ann Lee", 7, false);
        race._createNewRacer("Bo Berg", 8, false).setDNS(withDns);
        race.save(true);
        return race;
    }

    /** The organizer signs in, posts the race with the app's PostRace, and signs out. */
    private void post(Race race) throws Exception {
        // The account is created only on the first post of a test and reused after that.
        if (organizer == null) {
            organizer = "organizer" + System.nanoTime() + "@example.com";
            org.json.JSONObject account = new org.json.JSONObject().put("EmailAddress", organizer).put("Password", "secret1")
                    .put("FirstName", "Ola").put("LastName", "Org");
            // The service must answer the account request with Status 0.
            assertEquals(0, new org.json.JSONObject(httpsPost(AppFlow.webService() + "createaccount", account.toString())).getInt("Status"));
        }
        // The account is set on the app for the post and cleared afterwards.
        app.setAccountName(organizer);
        app.setAccountPassword("secret1");
        // A one-element array lets the anonymous receiver write a flag the wait reads.
        boolean[] done = {false};
        android.content.BroadcastReceiver receiver = new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                // Each broadcast overwrites the flag, and only the completed event sets it true.
                done[0] = intent.getIntExtra("eventtype", 0) == PostRace.EVENT_POST_COMPLETED;
            }
        };
        // Listens for broadcasts whose action is PostRace's class name.
        app.registerReceiver(receiver, new android.content.IntentFilter(PostRace.class.getName()), android.content.Context.RECEIVER_EXPORTED);
        PostRace post = new PostRace(race);
        // A registration list is posted with the OnlineRegistration extra set to 1.
        if (race.isRegistration()) {
            java.util.Hashtable<String, Object> extras = new java.util.Hashtable<>();
            extras.put("OnlineRegistration", 1);
            post.setExtras(extras);
        }
        post.asyncPost();
        // The receiver is removed only after completion, so no broadcast during the post is
        // missed.
        AppFlow.waitFor(() -> done[0]);
        app.unregisterReceiver(receiver);
        app.setAccountName("");
        app.setAccountPassword("");
    }

    private static String httpsPost(String url, String body) throws java.io.IOException {
        // Posts the body as UTF-8 over HTTPS and returns the reply as text. getInputStream throws
        // IOException on an error status.
        javax.net.ssl.HttpsURLConnection connection = (javax.net.ssl.HttpsURLConnection) new java.net.URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.getOutputStream().write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        try (java.io.InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** SelectTemplate "download from the web" -> DownloadRaces row -> RaceList -> the named race. */
    private RaceList openWebList(String name, int row) {
        // Home row 1, then SelectTemplate row 4 opens the download sources, and row picks the
        // source.
        AppFlow.clickRow(main.findViewById(R.id.options), 1);
        SelectTemplate select = AppFlow.next(main, SelectTemplate.class);
        AppFlow.clickRow(select.findViewById(R.id.list), 4);
        DownloadRaces sources = AppFlow.next(select, DownloadRaces.class);
        AppFlow.clickRow(sources.findViewById(R.id.options), row);
        RaceList list = AppFlow.next(sources, RaceList.class);
        ListView races = list.findViewById(R.id.races);
        // The list fills from the service, so this waits until a row with the name appears.
        AppFlow.waitForRows(races, () -> rowNamed(races, name) >= 0);
        AppFlow.clickRow(races, rowNamed(races, name));
        // Returns when the list finishes or a dialog, such as the keep-DNS question, shows.
        AppFlow.waitFor(() -> list.isFinishing() || answerShown());
        return list;
    }

    /**
     * Returns the first row whose texts contain the name, or -1 if none does.
     */
    private static int rowNamed(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (AppFlow.texts(list.getAdapter().getView(i, null, list)).contains(name))
                return i;
        return -1;
    }

    /** The app goes home with the new race as template, and on into the wizard with it. */
    private Race followHome(Activity from) {
        // The screen must already be finishing. Home then opens SelectTemplate, which opens the
        // wizard with the new race.
        assertTrue(from.isFinishing());
        MainActivity home = AppFlow.next(from, MainActivity.class);
        SelectTemplate select = AppFlow.next(home, SelectTemplate.class);
        AppFlow.next(select, AdvancedSetup.class);
        Race race = app.getCurrentRace();
        // The new race must also be saved as the current race in the preferences.
        assertEquals(race.getId(), app.getPreferences().getLong("CurrentRace", 0));
        return race;
    }

    /**
     * The bytes the other device's BluetoothSender sends for a start list: its race, made with
     * the app's classes and serialized by PeerSerializer, then gone from this device.
     */
    private static byte[] peerStartList(String name, java.util.function.Consumer<Race> racers) {
        // The race is built with the app's own classes, serialized as a peer would send it, and
        // then deleted from this device.
        Race race = Race.createNewRace(name, Race.StartType.Mass);
        race.setUseBibs(true);
        racers.accept(race);
        race.save(true);
        com.fenraro.llrplib.DataBuffer buffer = new PeerSerializer().serializeRace(race, false, true);
        // Only the bytes up to the buffer's position are kept, dropping the unused tail of the
        // backing array.
        byte[] bytes = java.util.Arrays.copyOf(buffer.getBuffer().array(), buffer.position());
        Race.deleteRace(race);
        return bytes;
    }

    /** Answers the system's "make discoverable" request that the screen sent, with yes. */
    private static void allowDiscoverable(Activity activity) {
        // The screen's next started intent must be the discoverable request. The test answers it
        // with result code 120, which the request reports as the discoverable duration, not a
        // cancel.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
        shadowOf(activity).receiveResult(request, 120, null);
        AppFlow.idle();
    }

    /** The other device connects to the socket the app listens on and sends its bytes. */
    private static void sendFromPeer(byte[] bytes) throws Exception {
        // Waits for the server socket the app opened. It is cleared after connecting so a later
        // wait cannot use it again.
        AppFlow.waitFor(() -> RecordingBluetoothAdapter.lastServerSocket != null);
        android.bluetooth.BluetoothDevice peer = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        android.bluetooth.BluetoothSocket socket = shadowOf(RecordingBluetoothAdapter.lastServerSocket).deviceConnected(peer);
        RecordingBluetoothAdapter.lastServerSocket = null;
        java.io.OutputStream out = shadowOf(socket).getInputStreamFeeder();
        // The bytes are written on their own thread, leaving the test thread free to idle while
        // the app reads them.
        Thread writer = new Thread(() -> {
            try {
                out.write(bytes);
                out.flush();
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        writer.start();
    }

    /** The start list as the wizard opens it: startActivity(StartList.class, 0). */
    private StartList openStartList() {
        // Pushes the activity state the wizard's startActivity would record, then launches the
        // list directly.
        app.pushActivityState(StartList.class.getName(), 0);
        return AppFlow.launch(StartList.class, new Intent(app, StartList.class));
    }

    /** A relay race of that many legs, made from home, and the setup of its new team so named. */
    private RelayTeamSetup newRelayTeam(int legs, String name) {
        // A relay race whose lap count is the number of legs, saved before the list opens its team
        // setup.
        Race race = newRaceFromHome();
        race.setRelayRace(true);
        race.getDefaultDistance().setLapCount(legs);
        race.getDefaultDistance().save();
        race.save(false);
        StartList list = openStartList();
        clickTool(list, "addteam");
        RelayTeamSetup team = AppFlow.next(list, RelayTeamSetup.class);
        type(team, R.id.name, name);
        return team;
    }

    private Race stored(Race race) {
        // Rereads the race by id, so assertions see what was saved and not the object the test
        // holds.
        return app.getDatabase().getRaceById(race.getId(), 127);
    }

    private static void type(Activity activity, int comboId, String text) {
        ComboBox box = activity.findViewById(comboId);
        // The text is set and then the Done action is fired, so the combo handles it as typed
        // input.
        box.getEditBox().requestFocus();
        box.getEditBox().setText(text);
        box.getEditBox().onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppFlow.idle();
    }

    /** All text of the dialog shown last: title, custom title, message, items. */
    private static String alertText() {
        // Idles first so a dialog posted by the last click exists. It fails if there is no dialog
        // and returns the dialog's texts joined and trimmed.
        AppFlow.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        org.robolectric.shadows.ShadowAlertDialog shadow = shadowOf(dialog);
        StringBuilder text = new StringBuilder();
        if (shadow.getTitle() != null && shadow.getTitle().length() > 0)
            text.append(shadow.getTitle()).append('\n');
        if (shadow.getCustomTitleView() != null)
            text.append(AppFlow.texts(shadow.getCustomTitleView()));
        if (shadow.getMessage() != null)
            text.append(shadow.getMessage());
        // Items are added only when the dialog has a list with an adapter.
        if (dialog.getListView() != null && dialog.getListView().getAdapter() != null)
            for (CharSequence item : shadow.getItems())
                text.append('\n').append(item);
        return text.toString().trim();
    }

    /** Whether a dialog other than a progress dialog is showing. */
    private static boolean answerShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A ProgressDialog is also an AlertDialog, so it is excluded; otherwise a loading spinner
        // would end the waits early.
        return dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog);
    }

    private static void dismissAlert() {
        // The reset clears the shadow's latest dialog, so the next alertText cannot read a stale
        // one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowAlertDialog.reset();
        AppFlow.idle();
    }

    /** Names in the rows a list shows (row 0 is the column header). */
    private static List<String> shownNames(Activity activity) {
        return shownNames(activity, R.id.startlist);
    }

    private static List<String> shownNames(Activity activity, int listId) {
        AppFlow.idle();
        ListView list = activity.findViewById(listId);
        List<String> names = new ArrayList<>();
        // Starts at 1 to skip the header row and reads the name view of each row built by the
        // adapter.
        for (int i = 1; i < list.getAdapter().getCount(); i++)
            names.add(((android.widget.TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
        return names;
    }

    /** Presses the button of the control panel a list screen has open. */
    private static void clickControlButton(Activity activity) {
        // Takes the first ControlButton in the control panel, then lets delayed main-thread work
        // run for 300 ms.
        ControlButton button = AppFlow.findView(activity.findViewById(R.id.controldlg), ControlButton.class, b -> true);
        assertNotNull("no control button", button);
        button.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
    }

    /** Taps the digits and Enter on the screen's number pad. */
    private static void typeOnNumPad(Activity activity, String digits) {
        typeOnNumPad(activity.getWindow().getDecorView(), digits);
    }

    private static void typeOnNumPad(View screen, String digits) {
        NumPad pad = screen.findViewById(R.id.numpad);
        for (char digit : digits.toCharArray())
            AppFlow.findTagged(pad, digit - '0').performClick();
        pad.findViewById(R.id.enter).performClick();
        AppFlow.idle();
    }

    private static void clickRight(Activity activity) {
        activity.findViewById(R.id.rightBtn_layout).performClick();
        AppFlow.idle();
    }

    private static void clickListRow(Activity activity, int listId, int position) {
        AppFlow.clickRow(activity.findViewById(listId), position);
    }

    /** Hands the result a finished screen set back to the screen that started it. */
    private static void deliverResult(Activity parent, Activity child) {
        AppFlow.idle();
        assertTrue(child.isFinishing());
        // Returns the child's own start intent, result code and data to the parent, as the system
        // would when the child finishes.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        AppFlow.idle();
    }

    /** Sets minutes and seconds in the TimePickerDialog the activity shows and presses Done. */
    private static void pickTime(Activity activity, int minutes, int seconds) {
        AppFlow.idle();
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("timepicker");
        assertNotNull("no time picker", picker);
        android.app.Dialog dialog = picker.getDialog();
        ((Spinner) dialog.findViewById(R.id.mspinner)).setSelection(minutes);
        ((Spinner) dialog.findViewById(R.id.sspinner)).setSelection(seconds);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
    }

    /** Sets the digits of the DecimalPicker the activity shows and presses Done. */
    private static void pickDecimal(Activity activity, int value) {
        AppFlow.idle();
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("decimalpicker");
        assertNotNull("no decimal picker", picker);
        android.app.Dialog dialog = picker.getDialog();
        int[] ids = {R.id.tenkspinner, R.id.thousandspinner, R.id.hundredspinner, R.id.tenspinner, R.id.onespinner};
        // The digits of value, from ten-thousands to ones. For 101 that gives 0, 0, 1, 0, 1.
        // Spinners without an adapter are skipped.
        int[] digits = {value / 10000 % 10, value / 1000 % 10, value / 100 % 10, value / 10 % 10, value % 10};
        for (int i = 0; i < ids.length; i++) {
            Spinner spinner = dialog.findViewById(ids[i]);
            if (spinner.getAdapter() != null)
                spinner.setSelection(digits[i]);
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
    }

    /** In an editable NamePicker: the add button, a name typed into the EditDialog, Done. */
    private static void addName(Activity activity, NamePicker picker, String name) {
        // The picker's left button opens the EditDialog where the name is typed.
        picker.getView().findViewById(R.id.leftBtn_layout).performClick();
        AppFlow.idle();
        DialogFragment edit = (DialogFragment) activity.getFragmentManager().findFragmentByTag("editdialog");
        ((android.widget.EditText) edit.getDialog().findViewById(R.id.edittext)).setText(name);
        ((AlertDialog) edit.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
    }

    /** Clicks the toolbar button the app added with this image name. */
    private static void clickTool(Activity activity, String image) {
        clickTool(activity.findViewById(R.id.toolbar), image, activity);
    }

    private static void clickTool(View toolbar, String image, Activity activity) {
        // Matches the button whose image resource name, with "_large" removed, equals image. For
        // example, "addracer_large" matches "addracer". Buttons without a resource id are skipped.
        ToolbarButton button = AppFlow.findView(toolbar, ToolbarButton.class, b -> b.getResourceId() != 0
                && activity.getResources().getResourceEntryName(b.getResourceId()).replace("_large", "").equals(image));
        assertNotNull("no toolbar button " + image, button);
        // The listener is called directly instead of performClick, and idling then lets its
        // effects run.
        button.getOnClick().onClick(button);
        AppFlow.idle();
    }
}

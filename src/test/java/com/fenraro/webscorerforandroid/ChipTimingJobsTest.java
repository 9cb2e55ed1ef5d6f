package com.fenraro.webscorerforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.FeibotReaderStandIn;
import standin.GenericReaderStandIn;
import standin.LlrpReaderStandIn;
import standin.LynxListenerStandIn;
import standin.MyLapsDecoderStandIn;
import standin.OrbiterStandIn;
import standin.RaceResultStandIn;
import standin.StandIn;
import standin.UltraReaderStandIn;

/**
 * Chip readers set up and watched through the app's screens, tags from the reader
 * stand-ins (127.0.0.1) becoming taps in a running race, NFC chips, chip programming and the Lynx
 * feed; and a chip-start race's chip and gun times in the results. Each test starts the
 * app as the launcher does; the race the setup wizard and start list screens would make is made
 * with the app's own classes, and each test's screens are driven from there.
 */
@RunWith(RobolectricTestRunner.class)
public class ChipTimingJobsTest {
    /** The standard LLRP port: the LAN scan probes it for LLRP readers and the tag writer connects to it. */
    private static final int LLRP_PORT = 5084;
    /** The port OrbiterReader listens on for Orbiter readers. */
    private static final int ORBITER_PORT = 5588;
    /**
     * The chip ID that the NFC tests give to bib 2. UID_BYTES holds the same seven bytes, so the
     * mock tag and the APDU reply report this exact ID.
     */
    private static final String UID = "04A1B2C3D4E5F6";
    private static final byte[] UID_BYTES = {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6};

    /**
     * Set in setUp only after launchMain, because getInstance is read from the application that
     * the launch created.
     */
    private FenraroApplication app;
    /**
     * Filled by start before each StandIn binds, so tearDown closes every socket even when a test
     * fails partway through.
     */
    private final List<StandIn> standIns = new ArrayList<>();
    /**
     * Set only by startRaceNow. The NFC tests send their tag intents through it, and tearDown
     * destroys it when a test leaves it running.
     */
    private ActivityController<RaceFinish> finishController;
    /** The tag writer screen, stopped at the end as when the user leaves it: that ends its reader link. */
    private ActivityController<TagWriter> tagWriterScreen;

    @Before
    public void setUp() {
        // Every test begins from the launcher state, so the app singleton and its settings exist
        // before any race is built.
        AppFlow.launchMain();
        app = FenraroApplication.getInstance();
    }

    @After
    public void tearDown() {
        // left open, the writer would reconnect to 127.0.0.1:5084 every second into later tests
        if (tagWriterScreen != null && !tagWriterScreen.get().isDestroyed())
            tagWriterScreen.pause().stop().destroy();
        // the timing screen is left first: the status a reader sends as it stops then finds no
        // screen to show it on once this test's app is gone
        if (finishController != null && !finishController.get().isDestroyed())
            finishController.pause().stop().destroy();
        // getRaceTimer is null when a test never started a race, so stopExternalDevice is called
        // only when a timer exists.
        RaceTimer timer = app.getRaceTimer();
        if (timer != null)
            timer.stopExternalDevice();
        // The StandIns close last, after the screens and the timer have stopped on the app side.
        for (StandIn standIn : standIns)
            standIn.close();
    }

    // ---- configure and monitor a reader, LAN scan ----

    @Test
    public void configureReaderThroughSetupScreens() throws Exception {
        // Port 0 lets the StandIn bind any free port; start returns the bound port, and the test
        // types it into the address and compares the stored value with it.
        int port = start(new LlrpReaderStandIn(0, passings()));
        Race race = newRace();

        // HardwareSetup is launched directly on the current race that newRace stored.
        HardwareSetup hardware = AppFlow.launch(HardwareSetup.class, new Intent(app, HardwareSetup.class));
        ((WsSwitch) hardware.findViewById(R.id.chiptiming_switch)).getOnOff().performClick();
        AppFlow.idle();
        clickSelection(hardware, R.id.chip_settings);
        // pick matches rows by prefix, and picking is what writes the system and the initialized
        // flag into the in-memory race, as the next two asserts show.
        pick(fragment(hardware, "name_picker"), "RFID-LLRP");
        assertEquals(RFIDReader.ReaderType.LLRP, race.getChipTimingSystem());
        assertTrue(race.isChipTimingInitialized());
        clickNav(hardware.findViewById(R.id.navbar), true);
        RfidSetup rfid = AppFlow.next(hardware, RfidSetup.class);

        enterReaderAddress(rfid, -1, "127.0.0.1:" + port);
        clickSelection(rfid, R.id.start_delay);
        // The time picker is accepted with its default value, which is stored as a chip read delay
        // of 0 (checked below).
        positive(this.<TimePickerDialog>fragment(rfid, "timepicker").getDialog());
        assertEquals("127.0.0.1", ((SelectionView) rfid.findViewById(R.id.address)).getSelection());

        // the toolbar's connection test reaches the reader stand-in
        clickToolbar(rfid, rfid.getString(R.string.test_connection));
        // The connection dialog's message changes while the test runs, so the check polls until it
        // starts with the connected text instead of reading it once.
        AlertDialog test = ShadowAlertDialog.getLatestAlertDialog();
        AppFlow.waitFor(() -> message(test).startsWith(rfid.getString(R.string.connecting_connected)));
        positive(test);

        clickNav(rfid.findViewById(R.id.navbar), true);
        AppFlow.next(rfid, ResultOptions.class);

        // The race is reloaded so that the checks cover what the Next button saved, not the live
        // object.
        Race saved = stored(race);
        assertEquals(RFIDReader.ReaderType.LLRP, saved.getChipTimingSystem());
        assertEquals(1, saved.getReaderAddresses().length);
        assertEquals("127.0.0.1", saved.getReaderAddresses()[0].address);
        assertEquals(port, saved.getReaderAddresses()[0].port);
        assertEquals(0, saved.getChipReadDelay());
        // the app keeps the reader settings for the next race
        assertTrue(app.getChipTimingSettings().contains("\"Address\":\"127.0.0.1\",\"Port\":" + port));

        // a new race without readers of its own starts from these settings
        Race next = readerRace(RFIDReader.ReaderType.LLRP);
        AppFlow.launch(RfidSetup.class, new Intent(app, RfidSetup.class));
        assertEquals("127.0.0.1", stored(next).getReaderAddresses()[0].address);
        assertEquals(port, stored(next).getReaderAddresses()[0].port);
    }

    @Test
    public void chipSettingsRefuseIncompleteOrWrongEntries() {
        // Each wrong entry is checked through the latest alert's text. The last line checks that
        // none of these attempts ever reached the next screen.
        Race race = readerRace(RFIDReader.ReaderType.LLRP);
        RfidSetup rfid = AppFlow.launch(RfidSetup.class, new Intent(app, RfidSetup.class));
        View navBar = rfid.findViewById(R.id.navbar);

        clickNav(navBar, true);
        // The missing address is the first thing Next reports, before any start-delay check.
        assertEquals(rfid.getString(R.string.error_no_reader_address), alertText());

        // a host name is not an IP address; the same address twice is refused
        enterReaderAddress(rfid, -1, "reader.local");
        assertEquals(rfid.getString(R.string.error_invalid_ipaddress, "reader.local"), alertText());
        // The refused host name leaves the race's address array null, not an empty array.
        assertNull(race.getReaderAddresses());
        enterReaderAddress(rfid, -1, "127.0.0.1:6000");
        enterReaderAddress(rfid, -1, "127.0.0.1:6000");
        assertEquals(rfid.getString(R.string.error_duplicate, "127.0.0.1:6000"), alertText());
        assertEquals(1, race.getReaderAddresses().length);

        clickNav(navBar, true);
        // With an address in place, Next now stops at the missing start delay, which shows the
        // order of the checks.
        assertEquals(rfid.getString(R.string.error_specify_start_delay), alertText());
        clickSelection(rfid, R.id.start_delay);
        positive(this.<TimePickerDialog>fragment(rfid, "timepicker").getDialog());

        // partial chip ID switched on without a length
        WsSwitch partial = rfid.findViewById(R.id.partial_chip);
        partial.getOnOff().performClick();
        clickNav(navBar, true);
        assertEquals(rfid.getString(R.string.error_specify_chipid_length), alertText());
        // Partial chip ID is switched off again so that the next Next reaches the Lynx check.
        partial.getOnOff().performClick();

        // Lynx switched on without its address
        ((WsSwitch) rfid.findViewById(R.id.use_lynx)).getOnOff().performClick();
        clickNav(navBar, true);
        assertEquals(rfid.getString(R.string.error_no_lynx_address), alertText());

        assertNull(shadowOf(rfid).getNextStartedActivity());
    }

    @Test
    public void detectModeShowsWhenTheSystemBecomesLlrp() {
        // With Ultra as the system, detect mode is hidden. Switching the system to LLRP in place
        // shows it without leaving the screen.
        readerRace(RFIDReader.ReaderType.Ultra);
        RfidSetup rfid = AppFlow.launch(RfidSetup.class, new Intent(app, RfidSetup.class));
        View detectMode = rfid.findViewById(R.id.detect_mode);
        assertEquals(View.GONE, detectMode.getVisibility());
        clickSelection(rfid, R.id.chip_settings);
        pick(fragment(rfid, "name_picker"), "RFID-LLRP");
        assertEquals(View.VISIBLE, detectMode.getVisibility());
    }

    @Test
    public void lanScanFindsReaderOnLoopbackOnly() throws Exception {
        setWifiAddress("127.0.0.1");
        start(new LlrpReaderStandIn(LLRP_PORT, passings()));
        Race race = readerRace(RFIDReader.ReaderType.LLRP);
        RfidSetup rfid = AppFlow.launch(RfidSetup.class, new Intent(app, RfidSetup.class));

        AlertDialog scan = runScan(rfid);
        // The scan counts as finished when its start button is enabled again. The label is checked
        // as well, because both change when the scan ends.
        AppFlow.waitFor(() -> scanDone(scan) && rfid.getString(R.string.found_reader).contentEquals(progressLabel(scan)));
        ListView found = scan.findViewById(R.id.readers);
        // Header rows are left out of the count. The items are the address strings found, one
        // here.
        assertEquals(1, found.getAdapter().getCount() - found.getHeaderViewsCount());
        assertEquals("127.0.0.1", found.getAdapter().getItem(found.getHeaderViewsCount()));
        positive(scan);

        Race saved = stored(race);
        assertEquals(1, saved.getReaderAddresses().length);
        assertEquals("127.0.0.1", saved.getReaderAddresses()[0].address);
        // A scanned reader is stored with port 0, because the scan supplies an address only.
        assertEquals(0, saved.getReaderAddresses()[0].port);
        // with a reader found, the address editor opens at once
        assertNotNull(fragment(rfid, "name_picker"));
    }

    @Test
    public void lanScanWithoutReaderReportsNoneFound() throws Exception {
        // No StandIn is started, so the probe finds nothing. Both a null and an empty address
        // array count as "none stored".
        setWifiAddress("127.0.0.1");
        Race race = readerRace(RFIDReader.ReaderType.Ultra);
        RfidSetup rfid = AppFlow.launch(RfidSetup.class, new Intent(app, RfidSetup.class));

        AlertDialog scan = runScan(rfid);
        AppFlow.waitFor(() -> scanDone(scan) && rfid.getString(R.string.reader_not_found).contentEquals(progressLabel(scan)));
        positive(scan);

        Race.IpAddress[] addresses = stored(race).getReaderAddresses();
        assertTrue(addresses == null || addresses.length == 0);
        assertNull(fragment(rfid, "name_picker"));
    }

    @Test
    public void monitorAndChangeReaderDuringRace() throws Exception {
        // Runs one LLRP reader through pausing and reconnecting from ReaderStatus, then moves the
        // race to a second reader and checks that tags are now taken from that one.
        int port = start(new LlrpReaderStandIn(0, passings()));
        Race race = addressRace(RFIDReader.ReaderType.LLRP, port);
        RaceFinish finish = startRaceNow();
        waitConnected(race);

        clickToolbar(finish, finish.getString(R.string.race_control_tb));
        // Control 19 in race control is the one that leads to ReaderStatus, as the AppFlow.next
        // check on the following lines shows.
        controlButton(finish.getWindow().getDecorView(), 19).performClick();
        // idleFor moves the main looper's clock forward by 300 ms, so delayed posts from the click
        // run before the next screen is looked for.
        idleFor(300);
        ReaderStatus status = AppFlow.next(finish, ReaderStatus.class);
        ListView readers = status.findViewById(R.id.readerlist);
        // Position 1 of the list is the reader's row, with its address and then its state on the
        // next line.
        assertTrue(readerRow(readers).contains("127.0.0.1\n" + status.getString(R.string.online)));

        // pause and connect again from the reader's row; the reader first takes back its ROSpec,
        // then closes the connection, and only then shows as paused
        readers.getAdapter().getView(1, null, readers).findViewById(R.id.action).performClick();
        AppFlow.waitFor(() -> readerRow(readers).contains(status.getString(R.string.paused)));
        // The same action button that paused the reader connects it again.
        readers.getAdapter().getView(1, null, readers).findViewById(R.id.action).performClick();
        waitConnected(race);
        assertTrue(readerRow(readers).contains(status.getString(R.string.online)));

        // move the race to another reader: the app restarts the reader on leaving the settings
        int port2 = start(new LlrpReaderStandIn(0, passings()));
        clickToolbar(status, status.getString(R.string.chip_settings_tb));
        RfidSetup rfid = AppFlow.next(status, RfidSetup.class);
        // Row 0 edits the existing address instead of adding a second one.
        enterReaderAddress(rfid, 0, "127.0.0.1:" + port2);
        // The left nav button finishes RfidSetup. The reader restart then runs in delayed work,
        // which the 500 ms idle and the connection wait give time to finish.
        clickNav(rfid.findViewById(R.id.navbar), false);
        assertTrue(rfid.isFinishing());
        idleFor(500);
        waitConnected(race);
        assertEquals(port2, stored(race).getReaderAddresses()[0].port);

        standIns.get(1).add(new StandIn.Passing(tag(2), race.getStartTime() + 3000));
        // Bib 2's finish can come only through the new reader, because only the StandIn at port2
        // received the passing.
        assertChipFinish(race, 2, tag(2), "127.0.0.1", 3000, 100);
    }

    // ---- LLRP reader ----

    @Test
    public void llrpReaderTagsBecomeTaps() throws Exception {
        // LLRP: the StandIn listens and the app dials its port. A 100 ms tolerance covers the time
        // the read takes to travel.
        timeWith(RFIDReader.ReaderType.LLRP, new LlrpReaderStandIn(0, passings()), true, "127.0.0.1", 100);
    }

    @Test
    public void llrpUnknownAndRepeatedReads() throws Exception {
        StandIn reader = new LlrpReaderStandIn(0, passings());
        Race race = addressRace(RFIDReader.ReaderType.LLRP, start(reader));
        startRaceNow();
        waitConnected(race);
        long start = race.getStartTime();
        reader.add(new StandIn.Passing(tag(2), start + 2000));
        reader.add(new StandIn.Passing(tag(99), start + 2500));   // a chip no racer has
        reader.add(new StandIn.Passing(tag(2), start + 4000));    // read again within the shortest lap
        reader.add(new StandIn.Passing(tag(2), start + 20000));   // read again after finishing
        reader.add(new StandIn.Passing(tag(3), start + 21000));
        assertChipFinish(race, 3, tag(3), "127.0.0.1", 21000, 100);

        Race saved = stored(race);
        assertEquals(3, saved.getTaps().size());
        assertEquals(2000, saved.findRacerByBib(2).getRaceTime(), 100);
        Tap unknown = tapFor(saved, tag(99));
        // A chip that no racer has is still stored as a tap, with racer ID 0 and its read time.
        assertEquals(0, unknown.getRacerId());
        assertEquals(2500, unknown.getTapTime(), 100);
    }

    @Test
    public void llrpReadsInsideStartDelayAreIgnored() throws Exception {
        StandIn reader = new LlrpReaderStandIn(0, passings());
        Race race = addressRace(RFIDReader.ReaderType.LLRP, start(reader));
        // Saved before the start so the running race uses the delay. Here 60 means 60 s: reads at
        // 30 s are dropped, and a read at 61 s is timed.
        race.setChipReadDelay(60);
        race.save(false);
        startRaceNow();
        waitConnected(race);
        reader.add(new StandIn.Passing(tag(2), race.getStartTime() + 30000));
        reader.add(new StandIn.Passing(tag(99), race.getStartTime() + 30000));
        reader.add(new StandIn.Passing(tag(3), race.getStartTime() + 61000));
        assertChipFinish(race, 3, tag(3), "127.0.0.1", 61000, 100);

        Race saved = stored(race);
        assertFalse(saved.findRacerByBib(2).finished());
        // Only bib 3's tap exists; the unknown chip read inside the delay was dropped as well.
        assertEquals(1, saved.getTaps().size());
    }

    // ---- other decoders ----

    @Test
    public void myLapsDecoderPassingsBecomeTaps() throws Exception {
        timeWith(RFIDReader.ReaderType.MyLaps, new MyLapsDecoderStandIn(0, passings()), true, "127.0.0.1", 100);
    }

    @Test
    public void ultraReaderTagsBecomeTaps() throws Exception {
        timeWith(RFIDReader.ReaderType.Ultra, new UltraReaderStandIn(0, passings()), true, "127.0.0.1", 100);
    }

    @Test
    public void raceResultDecoderPassingsBecomeTaps() throws Exception {
        timeWith(RFIDReader.ReaderType.RaceResult, new RaceResultStandIn(0, passings()), true, "127.0.0.1", 100);
    }

    @Test
    public void genericWtpReaderTagsBecomeTaps() throws Exception {
        // GenericReader reports its reads without a reader address
        timeWith(RFIDReader.ReaderType.WTP, new GenericReaderStandIn(0, passings()), true, null, 100);
    }

    @Test
    public void feibotReaderTagsBecomeTaps() throws Exception {
        timeWith(RFIDReader.ReaderType.Feibot, new FeibotReaderStandIn(0, passings()), true, "127.0.0.1", 100);
    }

    @Test
    public void orbiterReaderTagsBecomeTaps() throws Exception {
        // the app listens on its Orbiter port and the reader connects; its clock is set to whole
        // seconds, so its times may be up to a second off
        timeWith(RFIDReader.ReaderType.Orbiter, new OrbiterStandIn(ORBITER_PORT, passings()), false, "127.0.0.1", 1100);
    }

    // ---- NFC chips ----

    @Test
    public void phoneNfcTagBecomesTap() {
        // Declares NFC hardware, the NFC feature and an enabled adapter, so the app treats the
        // phone as able to read tags.
        enablePhoneNfc();
        Race race = newRace();
        // Bib 2's chip is replaced by the NFC UID, so a read of the mock tag must match bib 2 and
        // no other racer.
        race.findRacerByBib(2).setRfidTag(UID);
        race.findRacerByBib(2).save(false);

        HardwareSetup hardware = AppFlow.launch(HardwareSetup.class, new Intent(app, HardwareSetup.class));
        ((WsSwitch) hardware.findViewById(R.id.chiptiming_switch)).getOnOff().performClick();
        AppFlow.idle();
        clickSelection(hardware, R.id.chip_settings);
        // The picker row is found by the enum's toString text. Choosing NFC leaves the chip read
        // delay at 0.
        pick(fragment(hardware, "name_picker"), RFIDReader.ReaderType.NFC.toString());
        assertEquals(RFIDReader.ReaderType.NFC, race.getChipTimingSystem());
        assertEquals(0, race.getChipReadDelay());

        RaceFinish finish = startRaceNow();
        // A mock tag with UID_BYTES and no tech lists is delivered as a new intent to RaceFinish,
        // the way the system hands a discovered tag to the foreground activity.
        android.nfc.Tag chip = android.nfc.Tag.createMockTag(UID_BYTES, new int[0], new android.os.Bundle[0], 0L);
        finishController.newIntent(new Intent(android.nfc.NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(android.nfc.NfcAdapter.EXTRA_TAG, chip));
        // Time -1 skips the race-time check. Only the finish, the tap's racer and the reader name
        // "local" are compared.
        assertChipFinish(race, 2, UID, "local", -1, 0);

        // race control, long press on chip timing: the NFC status
        clickToolbar(finish, finish.getString(R.string.race_control_tb));
        // A long press on control 11 opens the ChipTimingStatus dialog; a short press on the same
        // control opens RfidSetup, as the battery test shows.
        controlButton(finish.getWindow().getDecorView(), 11).performLongClick();
        idleFor(300);
        ChipTimingStatus status = fragment(finish, "chipstatus");
        assertTrue(AppFlow.texts(status.getDialog().getWindow().getDecorView()).contains(finish.getString(R.string.enabled)));
    }

    @Test
    public void phoneNfcWithBibAsChipIdReadsNdefText() {
        enablePhoneNfc();
        Race race = readerRace(RFIDReader.ReaderType.NFC);
        // With bibIsChipId set, the chip ID comes from the tag's NDEF text. That is why the bare
        // UID read records nothing and the text "3" finishes bib 3.
        race.setChipReadDelay(0);
        race.setBibIsChipId(true);
        race.save(false);
        startRaceNow();

        android.nfc.Tag chip = android.nfc.Tag.createMockTag(UID_BYTES, new int[0], new android.os.Bundle[0], 0L);
        // without NDEF data the bib cannot be read: nothing is recorded
        finishController.newIntent(new Intent(android.nfc.NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(android.nfc.NfcAdapter.EXTRA_TAG, chip));
        android.nfc.NdefMessage text = new android.nfc.NdefMessage(android.nfc.NdefRecord.createTextRecord("en", "3"));
        finishController.newIntent(new Intent(android.nfc.NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(android.nfc.NfcAdapter.EXTRA_TAG, chip)
                .putExtra(android.nfc.NfcAdapter.EXTRA_NDEF_MESSAGES, new android.os.Parcelable[]{text}));
        assertChipFinish(race, 3, "3", "local", -1, 0);
        // The read without NDEF data left no tap, so exactly one tap is stored.
        assertEquals(1, stored(race).getTaps().size());
    }

    @Test
    public void acsBluetoothNfcReaderTagBecomesTap() {
        Race race = bnfcRace();
        RaceFinish finish = startRaceNow();
        // connectAcsReader plays the reader's side of the link, so the app sees a connected
        // ACR1255U-J1 before any card arrives.
        com.acs.bluetooth.BluetoothReader reader = connectAcsReader();

        clickToolbar(finish, finish.getString(R.string.race_control_tb));
        controlButton(finish.getWindow().getDecorView(), 11).performLongClick();
        idleFor(300);
        ChipTimingStatus status = fragment(finish, "chipstatus");
        View statusView = status.getDialog().getWindow().getDecorView();
        // The status dialog is polled until it shows connected, because the reader link reports
        // its state after the dialog opens.
        AppFlow.waitFor(() -> AppFlow.texts(statusView).contains(finish.getString(R.string.connected)));

        // a card comes into the field, is powered and its UID read
        reader.cardStatusChanged(2);
        idleFor(100);
        reader.cardStatusAvailable(3, 0);
        // uidResponse is the reply to the app's UID request. The tap must then carry UID and
        // reader name "ACS1".
        reader.responseApduAvailable(uidResponse(), 0);
        assertChipFinish(race, 2, UID, "ACS1", -1, 0);
        // the status dialog traces the reader's steps (posted to the screen after the tap)
        AppFlow.waitFor(() -> AppFlow.texts(statusView).contains("Tag Id:" + UID));
    }

    @Test
    public void acsBluetoothNfcReaderBatteryShownInRaceSettings() {
        bnfcRace();
        RaceFinish finish = startRaceNow();
        com.acs.bluetooth.BluetoothReader reader = connectAcsReader();

        clickToolbar(finish, finish.getString(R.string.race_control_tb));
        // A short press on control 11 opens the chip settings screen, where battery levels are
        // listed.
        controlButton(finish.getWindow().getDecorView(), 11).performClick();
        idleFor(300);
        RfidSetup rfid = AppFlow.next(finish, RfidSetup.class);
        ((com.acs.bluetooth.Acr1255uj1Reader) reader).batteryLevelAvailable(85, 0);
        AppFlow.idle();
        ListView levels = rfid.findViewById(R.id.readerlist);
        // Once a level arrives, the reader list becomes visible with one row, and its text is the
        // formatted battery string.
        assertEquals(View.VISIBLE, levels.getVisibility());
        assertEquals(1, levels.getAdapter().getCount() - levels.getHeaderViewsCount());
        assertEquals(rfid.getString(R.string.reader_battery_level, 85),
                AppFlow.texts(levels.getAdapter().getView(levels.getHeaderViewsCount(), null, levels)).trim());
    }

    // ---- program chips ----

    @Test
    public void programChipThroughLlrpReader() throws Exception {
        // Uses the fixed LLRP_PORT because openTagWriter stores the address without a port, so the
        // writer connects on LLRP_PORT.
        LoggedLlrpReader reader = new LoggedLlrpReader(LLRP_PORT);
        start(reader);
        TagWriter writer = openTagWriter(reader);

        String chip = tag(77);
        readChip(writer, reader, chip, chip);
        ((EditText) writer.findViewById(R.id.new_tag)).setText("1234");
        writeChip(writer, reader, chip);
        assertEquals("000000000000000000001234", ((EditText) writer.findViewById(R.id.new_tag)).getText().toString());

        // read again: the chip now carries the new ID
        readChip(writer, reader, chip, "000000000000000000001234");
    }

    @Test
    public void tagWriterRefusesBadIdAndStopsAtPromoLimit() throws Exception {
        LoggedLlrpReader reader = new LoggedLlrpReader(LLRP_PORT);
        start(reader);
        TagWriter writer = openTagWriter(reader);
        EditText newId = writer.findViewById(R.id.new_tag);
        TextView result = writer.findViewById(R.id.status);

        readChip(writer, reader, tag(70), tag(70));
        newId.setText("XYZ");
        // A non-numeric ID is refused at once with a status message, and nothing is sent to the
        // reader.
        writer.findViewById(R.id.write_button).performClick();
        assertEquals(writer.getString(R.string.write_failed_newtag), result.getText().toString());

        // the limited mode programs five chips; the ID goes up by one for each new chip
        newId.setText("100");
        writeChip(writer, reader, tag(70));
        for (int i = 1; i < 5; i++) {
            readChip(writer, reader, tag(70 + i), tag(70 + i));
            assertEquals(Integer.toString(100 + i), newId.getText().toString());
            writeChip(writer, reader, tag(70 + i));
        }
        assertEquals(5, app.getTagWriteCount());

        // The sixth write is refused with an alert naming the limit of 5, and the write count
        // stays at 5.
        readChip(writer, reader, tag(75), tag(75));
        writer.findViewById(R.id.write_button).performClick();
        AppFlow.idle();
        assertEquals(writer.getString(R.string.promo_write_limit_exceeded, 5), alertText());
        assertEquals(5, app.getTagWriteCount());
    }

    @Test
    public void readingTheSameChipAgainKeepsItsNewId() throws Exception {
        LoggedLlrpReader reader = new LoggedLlrpReader(LLRP_PORT);
        start(reader);
        TagWriter writer = openTagWriter(reader);
        EditText newId = writer.findViewById(R.id.new_tag);

        readChip(writer, reader, tag(80), tag(80));
        newId.setText("200");
        // After a write, the next chip's read advances the ID by one, from 200 to 201.
        writeChip(writer, reader, tag(80));
        readChip(writer, reader, tag(81), tag(81));
        assertEquals("201", newId.getText().toString());

        // Stop, then Read again with the same chip in the field: it still gets the next ID
        int mark = reader.mark();
        writer.findViewById(R.id.read_button).performClick();
        reader.await(mark, "GET_READER_CONFIG");
        readChip(writer, reader, tag(81), tag(81));
        // Reading chip 81 again does not advance the ID; it stays 201.
        assertEquals("201", newId.getText().toString());
    }

    @Test
    public void readingGoesOnWhenTagWriterComesBack() throws Exception {
        LoggedLlrpReader reader = new LoggedLlrpReader(LLRP_PORT);
        start(reader);
        TagWriter writer = openTagWriter(reader);
        int mark = reader.mark();
        writer.findViewById(R.id.read_button).performClick();
        reader.await(mark, "ENABLE_ROSPEC");

        // the user leaves the screen while reading and comes back to it
        mark = reader.mark();
        // Stopping the activity closes the reader connection, and the test waits for
        // CLOSE_CONNECTION before coming back.
        tagWriterScreen.pause().stop();
        reader.await(mark, "CLOSE_CONNECTION");
        mark = reader.mark();
        tagWriterScreen.restart().resume();
        // On resume the writer reads the config again and re-enables its ROSpec without a click,
        // in that order, which the chained await requires.
        reader.await(reader.await(mark, "GET_READER_CONFIG"), "ENABLE_ROSPEC");
        reader.add(StandIn.Passing.parse(tag(90)));
        EditText current = writer.findViewById(R.id.current_tag);
        AppFlow.waitFor(() -> tag(90).contentEquals(current.getText()));
    }

    // ---- FinishLynx ----

    @Test
    public void finishLynxReceivesSyncAndSplits() throws Exception {
        // The list is synchronized because the StandIn logs from its own thread while the test
        // reads it; contains locks the list while streaming it.
        List<String> lynxLines = Collections.synchronizedList(new ArrayList<>());
        // The anonymous subclass copies each log line into lynxLines and still calls the StandIn's
        // own logging.
        int lynxPort = start(new LynxListenerStandIn(0, passings()) {
            @Override
            protected void log(String text) {
                lynxLines.add(text);
                super.log(text);
            }
        });
        StandIn reader = new LlrpReaderStandIn(0, passings());
        Race race = addressRace(RFIDReader.ReaderType.LLRP, start(reader));

        RfidSetup rfid = AppFlow.launch(RfidSetup.class, new Intent(app, RfidSetup.class));
        ((WsSwitch) rfid.findViewById(R.id.use_lynx)).getOnOff().performClick();
        AppFlow.idle();
        clickSelection(rfid, R.id.lynx_address);
        LynxSetup lynx = AppFlow.next(rfid, LynxSetup.class);
        // enter types each value and presses Done; each field is stored at once, as the stored
        // race shows before Next is clicked.
        enter(lynx.findViewById(R.id.ipaddress), "127.0.0.1");
        enter(lynx.findViewById(R.id.port), Integer.toString(lynxPort));
        Race.IpAddress settings = stored(race).findLynxSettings();
        assertEquals("127.0.0.1", settings.lynxAddress);
        assertEquals(lynxPort, settings.lynxPort);
        clickNav(rfid.findViewById(R.id.navbar), true);
        AppFlow.next(rfid, ResultOptions.class);

        startRaceNow();
        // The Lynx listener gets a time sync as the race starts, before the reader is even
        // connected.
        AppFlow.waitFor(() -> contains(lynxLines, "internal time sync "));
        waitConnected(race);
        reader.add(new StandIn.Passing(tag(2), race.getStartTime() + 3000));
        AppFlow.waitFor(() -> contains(lynxLines, "split "));
        assertChipFinish(race, 2, tag(2), "127.0.0.1", 3000, 100);
        String split = lynxLines.stream().filter(l -> l.startsWith("split ")).findFirst().get();
        // The split reports transponder 2 and ends with "(not synced)".
        assertTrue(split, split.endsWith(" transponder 2 (not synced)"));
    }

    // ---- chip time and gun time in the results ----

    /**
     * A chip-start race: a read on the start mat inside the start window moves the racer's start,
     * so the results rank on chip times; their gun time button ranks on times from the gun.
     */
    @Test
    public void chipStartResultsShowChipTimeOrGunTime() throws Exception {
        // Chip start with a 10 s read delay: bib 2's read at 8 s falls inside it and moves that
        // racer's start.
        StandIn reader = new LlrpReaderStandIn(0, passings());
        Race race = addressRace(RFIDReader.ReaderType.LLRP, start(reader));
        race.setChipStart(true);
        race.setChipReadDelay(10);
        race.save(false);
        // with chip start the start screen starts the reader first, then the race
        StartRace start = AppFlow.launch(StartRace.class, new Intent(app, StartRace.class));
        // With chip start, the reader is started and connected before the race starts, so
        // start-mat reads can be caught.
        start.findViewById(R.id.startreader).performClick();
        waitConnected(race);
        start.findViewById(R.id.startrace).performClick();
        AppFlow.idle();
        RaceFinish finish = AppFlow.next(start, RaceFinish.class);
        assertTrue(race.isStarted());
        long gun = race.getStartTime();
        // bib 2 crosses the start mat 8 s after the gun; bib 3 is not read there
        reader.add(new StandIn.Passing(tag(2), gun + 8000));
        // (reads of one tag in one reader report count as one: the finish read goes out later)
        AppFlow.waitFor(() -> race.findRacerByBib(2).isStartTimeUpdated());
        // Bib 3 has no start read, so its chip time and gun time are both 20 s.
        reader.add(new StandIn.Passing(tag(3), gun + 20000));
        reader.add(new StandIn.Passing(tag(2), gun + 25000));
        assertChipFinish(race, 3, tag(3), "127.0.0.1", 20000, 100);
        // Bib 2's chip time is its 25 s finish minus its 8 s start: 25000 - 8000 = 17000.
        assertChipFinish(race, 2, tag(2), "127.0.0.1", 17000, 100);
        Racer second = stored(race).findRacerByBib(2);
        assertEquals(8000, second.getStartTime(), 100);

        // The right nav button on RaceFinish asks for RaceResults. The intent is then launched by
        // hand, because Robolectric only records started activities.
        clickNav(finish.getWindow().getDecorView(), true);
        Intent intent = shadowOf(finish).getNextStartedActivity();
        assertEquals(RaceResults.class.getName(), intent.getComponent().getClassName());
        RaceResults results = AppFlow.launch(RaceResults.class, intent);
        ListView list = results.findViewById(R.id.results);
        // Result rows are filled after launch, so the test waits for at least the two finishers.
        AppFlow.waitFor(() -> resultRows(list).size() >= 2);
        String chipTime = Racer.formatTimeWithSign(second.getRaceTime(), race.getAccuracy(), false);
        // The gun time adds the start back onto the race time: 17000 + 8000 = 25000 ms, formatted
        // the same way as the chip time.
        String gunTime = Racer.formatTimeWithSign(second.getRaceTime() + second.getStartTime(), race.getAccuracy(), false);
        // chip times: bib 2 (17 s) before bib 3 (20 s)
        List<String> rows = resultRows(list);
        // Rows are "place|bib|name|…" with an empty bib field, hence the "||" after the place.
        assertTrue(rows.get(0), rows.get(0).startsWith("1||Racer 2|") && rows.get(0).contains(chipTime));
        assertTrue(rows.get(1), rows.get(1).startsWith("2||Racer 3|"));

        // The finish-time button switches the ranking to gun times, after which a chip-time button
        // is offered to switch back.
        clickToolbar(results, results.getString(R.string.finish_time));
        assertNotNull(toolbarButton(results.findViewById(R.id.toolbar), results.getString(R.string.chip_time)));
        // gun times: bib 3 (20 s) before bib 2 (25 s)
        rows = resultRows(list);
        assertTrue(rows.get(0), rows.get(0).startsWith("1||Racer 3|"));
        assertTrue(rows.get(1), rows.get(1).startsWith("2||Racer 2|") && rows.get(1).contains(gunTime));
        // In gun-time mode bib 2's row shows only 25 s, not its chip time.
        assertFalse(rows.get(1).contains(chipTime));
    }

    // ---- helpers ----

    private static List<StandIn.Passing> passings() {
        // A fresh mutable list for each StandIn; tests add passings later through add, not through
        // this list.
        return new ArrayList<>();
    }

    private int start(StandIn standIn) throws Exception {
        // Recorded before start so tearDown closes the StandIn even if start throws.
        standIns.add(standIn);
        return standIn.start();
    }

    private static String tag(int number) {
        // %02d pads the number to two digits: tag(2) gives E20034120000000000000002, 24 characters
        // like the IDs the writer produces.
        return String.format("E200341200000000000000%02d", number);
    }

    /** A mass start race with a start list and three racers, each with a chip, as the setup wizard leaves it. */
    private Race newRace() {
        // Racers are saved before race.save(true). setCurrentRace and saveCurrentRaceId make this
        // the race every screen launched afterwards works on.
        Race race = Race.createNewRace("Chip race", Race.StartType.Mass);
        race.setUseStartList(true);
        for (int bib = 1; bib <= 3; bib++) {
            Racer racer = race.createNewRacer("Racer " + bib, Integer.valueOf(bib), false, false);
            racer.setRfidTag(tag(bib));
            racer.save(false);
        }
        race.save(true);
        app.setCurrentRace(race);
        app.saveCurrentRaceId(race);
        return race;
    }

    /** The race as HardwareSetup leaves it with a chip timing system chosen. */
    private Race readerRace(RFIDReader.ReaderType type) {
        Race race = newRace();
        race.setChipTiming(true);
        race.setChipTimingSystem(type);
        race.setChipTimingInitialized(true);
        race.save(false);
        return race;
    }

    /** The race with the reader settings as ChipTimingOptionsFragment stores them: 127.0.0.1, the port, no start delay. */
    private Race addressRace(RFIDReader.ReaderType type, int port) {
        // saveAddresses stores the reader list before save(false) stores the other fields.
        Race race = readerRace(type);
        race.setChipReadDelay(0);
        Race.IpAddress address = new Race.IpAddress();
        address.address = "127.0.0.1";
        address.port = port;
        race.setReaderAddresses(new Race.IpAddress[]{address});
        race.saveAddresses();
        race.save(false);
        return race;
    }

    private Race stored(Race race) {
        // Reloads from the database so asserts see what was saved; the live Race can hold changes
        // that were never stored.
        return app.getDatabase().getRaceById(race.getId(), 127);
    }

    /** Starts the race from StartRace and opens the timing screen it starts. */
    private RaceFinish startRaceNow() {
        // The timing screen is built from the intent StartRace asked for, because Robolectric does
        // not start it on its own. Keeping its controller lets NFC intents and tearDown reach it.
        StartRace start = AppFlow.launch(StartRace.class, new Intent(app, StartRace.class));
        start.findViewById(R.id.startrace).performClick();
        AppFlow.idle();
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(RaceFinish.class.getName(), intent.getComponent().getClassName());
        finishController = Robolectric.buildActivity(RaceFinish.class, intent).setup();
        AppFlow.idle();
        assertTrue(app.getCurrentRace().isStarted());
        return finishController.get();
    }

    private static void waitConnected(Race race) {
        // The reader object is created only after the race starts, so the wait checks for null
        // before asking isConnected.
        AppFlow.waitFor(() -> race.getRfidReader() != null && race.getRfidReader().isConnected(true));
    }

    /** One passing of bib 2's chip, 3 s after the start: it must be bib 2's finish. */
    private void timeWith(RFIDReader.ReaderType type, StandIn reader, boolean readerListens, String readerName, long tolerance) throws Exception {
        int port = start(reader);
        // A listening StandIn gets its port stored in the race. Otherwise 0 is stored and the app
        // waits for the reader to connect.
        Race race = addressRace(type, readerListens ? port : 0);
        startRaceNow();
        waitConnected(race);
        reader.add(new StandIn.Passing(tag(2), race.getStartTime() + 3000));
        assertChipFinish(race, 2, tag(2), readerName, 3000, tolerance);
        // Exactly one tap shows that the single passing was not recorded twice.
        assertEquals(1, stored(race).getTaps().size());
    }

    /** The racer finished on the chip's tap, in the running race and in the stored race. */
    private void assertChipFinish(Race race, int bib, String chip, String reader, long time, long tolerance) {
        // The in-memory racer finishes first, then the stored one, so the second wait covers the
        // save that follows the tap.
        AppFlow.waitFor(() -> race.findRacerByBib(bib).finished());
        AppFlow.waitFor(() -> stored(race).findRacerByBib(bib).finished());
        Race saved = stored(race);
        Racer racer = saved.findRacerByBib(bib);
        // A negative time skips the race-time check; the tap's racer and reader are always
        // checked.
        if (time >= 0)
            assertEquals(time, racer.getRaceTime(), tolerance);
        Tap tap = tapFor(saved, chip);
        assertEquals(racer.getId(), tap.getRacerId());
        assertEquals(reader, tap.getReader());
    }

    private static Tap tapFor(Race race, String chip) {
        // Returns the first tap whose chip matches and fails the test if none does.
        for (Tap tap : race.getTaps())
            if (chip.equals(tap.getRfidTag()))
                return tap;
        throw new AssertionError("no tap for " + chip);
    }

    /** The result rows' texts (place|bib|name|...; this race shows no bibs), the header left out. */
    private static List<String> resultRows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
            rows.add(AppFlow.texts(list.getAdapter().getView(i, null, list)).replace("\n", "|"));
        return rows;
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock, which runs posts delayed by up to ms; AppFlow.idle
        // runs only work that is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void clickNav(View navBar, boolean right) {
        navBar.findViewById(right ? R.id.rightBtn_layout : R.id.leftBtn_layout).performClick();
        AppFlow.idle();
    }

    private static void clickSelection(Activity activity, int id) {
        ((SelectionView) activity.findViewById(id)).getSelectionView().performClick();
        AppFlow.idle();
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T fragment(Activity activity, String tag) {
        // Pending transactions are run first so a dialog committed by the last click can be found.
        // The result is null if no fragment has the tag, and a wrong type fails only where the
        // caller uses it.
        activity.getFragmentManager().executePendingTransactions();
        return (T) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static void positive(android.app.Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
    }

    private static String message(AlertDialog dialog) {
        // String.valueOf turns a missing message into "null" instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private static String alertText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert has been shown.
        return dialog == null ? null : message(dialog);
    }

    /** Picks the row that starts with text in a picker that closes on its own. */
    private static void pick(NamePicker picker, String text) {
        ListView list = picker.getView().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (AppFlow.texts(list.getAdapter().getView(i, null, list)).startsWith(text)) {
                AppFlow.clickRow(list, i);
                // The picker closes itself after a row is chosen, and the 300 ms idle lets that
                // delayed close run.
                idleFor(300);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * The reader address editor of the chip settings: edits row (or adds one when row is -1),
     * types the address and closes the editor with Done.
     */
    private void enterReaderAddress(RfidSetup rfid, int row, String address) {
        clickSelection(rfid, R.id.address);
        NamePicker editor = fragment(rfid, "name_picker");
        ListView list = editor.getView().findViewById(R.id.list);
        // The editor's left button adds an empty row. Its index is then the last data row: with
        // one header and one address, the count becomes 3 and row = 3 - 1 - 1 = 1.
        if (row < 0) {
            clickNav(editor.getView(), false);
            row = list.getAdapter().getCount() - list.getHeaderViewsCount() - 1;
        }
        // The edit dialog opens from the row's inner rowview, with the header offset added back to
        // the index.
        list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list).findViewById(R.id.rowview).performClick();
        AppFlow.idle();
        EditDialog edit = fragment(rfid, "editdialog");
        ((EditText) edit.getDialog().findViewById(R.id.edittext)).setText(address);
        positive(edit.getDialog());
        // The editor's right button is Done, which closes it with the new address in place.
        clickNav(editor.getView(), true);
    }

    private static void clickToolbar(Activity activity, String label) {
        String[] lines = label.split("\n");
        // For a two-line label only the second line is compared with the button's first text; a
        // one-line label is compared whole.
        ToolbarButton button = toolbarButton(activity.findViewById(R.id.toolbar), lines.length > 1 ? lines[1] : lines[0]);
        if (button == null)
            throw new AssertionError("no toolbar button " + label);
        button.performClick();
        AppFlow.idle();
    }

    private static ToolbarButton toolbarButton(View view, String text) {
        // A depth-first search that returns the first ToolbarButton whose first text equals text
        // exactly, or null.
        if (view instanceof ToolbarButton && text.contentEquals(((ToolbarButton) view).getText1().getText()))
            return (ToolbarButton) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ToolbarButton button = toolbarButton(((ViewGroup) view).getChildAt(i), text);
                if (button != null)
                    return button;
            }
        }
        return null;
    }

    private static ControlButton controlButton(View view, int controlId) {
        ControlButton button = findControlButton(view, controlId);
        if (button == null)
            throw new AssertionError("no control button " + controlId);
        return button;
    }

    private static ControlButton findControlButton(View view, int controlId) {
        // Searches depth-first by control ID; controlButton above turns a null result into a
        // failed test.
        if (view instanceof ControlButton && ((ControlButton) view).getControlId() == controlId)
            return (ControlButton) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ControlButton button = findControlButton(((ViewGroup) view).getChildAt(i), controlId);
                if (button != null)
                    return button;
            }
        }
        return null;
    }

    private static String readerRow(ListView readers) {
        // Position 1 holds the reader's row, and the row is rebuilt on each call, so polling sees
        // the current state.
        return AppFlow.texts(readers.getAdapter().getView(1, null, readers));
    }

    private static void enter(InputView input, String value) {
        input.getSelectionView().setText(value);
        // Done is sent after setText so that the field's editor listener stores the value, as it
        // would when the user presses Done.
        input.getSelectionView().onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppFlow.idle();
    }

    private static boolean contains(List<String> lines, String prefix) {
        synchronized (lines) {
            // A synchronizedList has to be locked by hand while streaming, because the StandIn
            // keeps adding lines from its thread.
            return lines.stream().anyMatch(l -> l.startsWith(prefix));
        }
    }

    /** The device's Wi-Fi address, which the LAN scan takes its network from. */
    private static void setWifiAddress(String address) throws Exception {
        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) FenraroApplication.getContext()
                .getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(java.net.InetAddress.getByName(address));
        shadowOf(wifi).setConnectionInfo(info);
        // Checking RaceUtils.localIPAddress shows the app reads the address that was just set.
        assertEquals(address, RaceUtils.localIPAddress());
    }

    /** Opens the scan dialog from the chip settings and starts the scan. */
    private AlertDialog runScan(RfidSetup rfid) {
        // The first click opens the scan dialog; the dialog's own start button begins probing.
        rfid.findViewById(R.id.startscan).performClick();
        AppFlow.idle();
        ReaderScanFragment scan = fragment(rfid, "scandialog");
        AlertDialog dialog = (AlertDialog) scan.getDialog();
        dialog.findViewById(R.id.startscan_btn).performClick();
        AppFlow.idle();
        return dialog;
    }

    private static boolean scanDone(AlertDialog scan) {
        // The start button is disabled while scanning, so an enabled button means the scan has
        // ended.
        return scan.findViewById(R.id.startscan_btn).isEnabled();
    }

    private static CharSequence progressLabel(AlertDialog scan) {
        return ((TextView) scan.findViewById(R.id.progress_label)).getText();
    }

    private void enablePhoneNfc() {
        // Three layers have to agree: the NFC hardware exists, the package manager reports the
        // feature, and the default adapter is enabled.
        org.robolectric.shadows.ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        shadowOf(android.nfc.NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    /** A race timed with one ACR1255U-J1 reader, as HardwareSetup sets it up; bib 2 has a card. */
    private Race bnfcRace() {
        // The Bluetooth permissions and an enabled adapter are set before the race is made.
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(bluetoothAdapter()).setEnabled(true);
        Race race = readerRace(RFIDReader.ReaderType.BNFC);
        race.setChipReadDelay(0);
        // One antenna, and bib 2 gets the NFC UID so the card read matches that racer.
        race.setAntennaCount(1);
        race.save(false);
        race.findRacerByBib(2).setRfidTag(UID);
        race.findRacerByBib(2).save(false);
        return race;
    }

    private android.bluetooth.BluetoothAdapter bluetoothAdapter() {
        return ((android.bluetooth.BluetoothManager) app.getSystemService(android.content.Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * The reader's side of the link: it advertises, connects, and answers the app's set-up
     * (notifications, authentication, buzzer, polling, sleep time) as an ACR1255U-J1 does.
     */
    private com.acs.bluetooth.BluetoothReader connectAcsReader() {
        android.bluetooth.BluetoothAdapter adapter = bluetoothAdapter();
        // The device's name is what the app matches on, and it is reported through the single LE
        // scan callback the app has registered.
        android.bluetooth.BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("ACR1255U-J1-001234");
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
        AppFlow.idle();
        shadowOf(device).simulateGattConnectionChange(android.bluetooth.BluetoothGatt.GATT_SUCCESS, android.bluetooth.BluetoothProfile.STATE_CONNECTED);
        AppFlow.idle();
        // The reader object is fetched for the first GATT connection the app opened, and the test
        // then answers the app's set-up steps on it.
        com.acs.bluetooth.BluetoothReader reader = com.acs.bluetooth.BluetoothReaderManager.getReader(shadowOf(device).getBluetoothGatts().get(0));
        reader.enableNotificationComplete(android.bluetooth.BluetoothGatt.GATT_SUCCESS);
        AppFlow.idle();
        reader.authenticationComplete(0);
        // These three escape responses answer the app's set-up commands in the order it sends
        // them, before connection is asserted.
        reader.escapeResponseAvailable(new byte[]{(byte) 0xE1, 0, 0, 0x21, 0x01, (byte) 0x8F}, 0);
        reader.escapeResponseAvailable(new byte[]{(byte) 0xE1, 0, 0, 0x40, 0x01}, 0);
        reader.escapeResponseAvailable(new byte[]{(byte) 0xE1, 0, 0, 0x48, 0x04}, 0);
        AppFlow.idle();
        assertTrue(app.getBluetoothNFC().isConnected());
        return reader;
    }

    /** The UID followed by status 90 00. */
    private static byte[] uidResponse() {
        // Two bytes longer than the UID. The final byte keeps the zero that new byte[] gives it,
        // so the reply ends 90 00.
        byte[] response = new byte[UID_BYTES.length + 2];
        System.arraycopy(UID_BYTES, 0, response, 0, UID_BYTES.length);
        response[UID_BYTES.length] = (byte) 0x90;
        return response;
    }

    /** Chip settings with tag writing on, then the Program button: the writer connected to the reader at 127.0.0.1. */
    private TagWriter openTagWriter(LoggedLlrpReader reader) {
        Race race = readerRace(RFIDReader.ReaderType.LLRP);
        // The address has no port set, so the writer's connection depends on the LLRP port, and
        // the tests put the StandIn there.
        Race.IpAddress address = new Race.IpAddress();
        address.address = "127.0.0.1";
        race.setReaderAddresses(new Race.IpAddress[]{address});
        race.saveAddresses();
        RfidSetup rfid = AppFlow.launch(RfidSetup.class, new Intent(app, RfidSetup.class));
        ((WsSwitch) rfid.findViewById(R.id.write_tags)).getOnOff().performClick();
        AppFlow.idle();
        assertTrue(stored(race).isWriteTags());
        clickNav(rfid.findViewById(R.id.navbar), true);
        // The mark is taken before the writer is built, so the awaits below see only this
        // connection's commands.
        int mark = reader.mark();
        Intent intent = shadowOf(rfid).getNextStartedActivity();
        assertEquals(TagWriter.class.getName(), intent.getComponent().getClassName());
        tagWriterScreen = Robolectric.buildActivity(TagWriter.class, intent).setup();
        AppFlow.idle();
        TagWriter writer = tagWriterScreen.get();
        TextView status = writer.findViewById(R.id.reader_status);
        AppFlow.waitFor(() -> "Connected".contentEquals(status.getText()));
        // "Connected" shows on the reader's first message; Read works once the writer has
        // cleared the reader's specs and read its config
        reader.await(mark, "GET_READER_CONFIG");
        return writer;
    }

    /** Read: the chip in the field (known to the reader as chip) shows as shown. */
    private static void readChip(TagWriter writer, LoggedLlrpReader reader, String chip, String shown) {
        EditText current = writer.findViewById(R.id.current_tag);
        // The mark taken before the click means await matches only the ENABLE_ROSPEC this Read
        // sends, not an older one.
        int mark = reader.mark();
        writer.findViewById(R.id.read_button).performClick();
        reader.await(mark, "ENABLE_ROSPEC");
        reader.add(StandIn.Passing.parse(chip));
        AppFlow.waitFor(() -> shown.contentEquals(current.getText()));
    }

    /**
     * Write: the chip stays in the field until the reader reports the write. The writer then
     * clears the reader's specs and reads its config again, and only then can Read start anew.
     */
    private static void writeChip(TagWriter writer, LoggedLlrpReader reader, String chip) {
        TextView result = writer.findViewById(R.id.status);
        int mark = reader.mark();
        writer.findViewById(R.id.write_button).performClick();
        // The app must send ENABLE_ACCESSSPEC and then ENABLE_ROSPEC, in that order. The index
        // after the second is kept so that GET_READER_CONFIG is looked for only after it.
        int enabled = reader.await(reader.await(mark, "ENABLE_ACCESSSPEC"), "ENABLE_ROSPEC");
        reader.add(StandIn.Passing.parse(chip));
        AppFlow.waitFor(() -> writer.getString(R.string.write_completed).contentEquals(result.getText()));
        reader.await(enabled, "GET_READER_CONFIG");
    }

    /** The LLRP reader stand-in, with what it did kept so a test can wait for the app's reader commands. */
    private static class LoggedLlrpReader extends LlrpReaderStandIn {
        /**
         * The StandIn logs from its own thread, so every access to lines locks on the list itself.
         */
        private final List<String> lines = new ArrayList<>();

        LoggedLlrpReader(int port) {
            super(port, passings());
        }

        @Override
        protected void log(String text) {
            synchronized (lines) {
                lines.add(text);
            }
            super.log(text);
        }

        int mark() {
            // The current size is the index the next log line will take, which await uses as its
            // starting point.
            synchronized (lines) {
                return lines.size();
            }
        }

        /** Waits for a line starting with prefix from line from on; returns the line after it. */
        int await(int from, String prefix) {
            // A one-element array, because the lambda can only capture effectively final locals.
            // Returning i + 1 lets a chained await look only past the line already found.
            int[] found = {-1};
            AppFlow.waitFor(() -> {
                synchronized (lines) {
                    for (int i = from; i < lines.size(); i++) {
                        if (lines.get(i).startsWith(prefix)) {
                            found[0] = i + 1;
                            return true;
                        }
                    }
                }
                return false;
            });
            return found[0];
        }
    }
}

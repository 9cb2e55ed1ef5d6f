package com.fenraro.webscorerforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fenraro.llrplib.DataBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Several devices. Timing with a master and helpers (through the web service's
 * WebSocket relay and over Bluetooth), sharing a race with a peer, collecting split times and
 * merging results. The other device is always the app's own code: its message client or server,
 * its serializer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MultiDeviceJobsTest {
    private FenraroApplication app;
    private Race race;
    private Race helperRace;
    private WebSocketClient webHelper;
    private BluetoothServer btMaster;
    private WebSocketServer webMaster;
    private final List<String> atMaster = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final List<String> atHelper = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final List<Race> timed = new ArrayList<>();

    @Before
    public void setUp() {
        RecordingBluetoothAdapter.lastServerSocket = null;
        AppFlow.launchMain();
        app = FenraroApplication.getInstance();
    }

    /**
     * The other devices hang up, and so does the app's timer. The racers' tap correction timers
     * (5 s) are ended: fired later they would save these racers into the next test's database.
     */
    @After
    public void tearDown() {
        for (Race timedRace : timed)
            for (Racer racer : timedRace.getRacers())
                if (racer.getTimer() != null)
                    racer.getTimer().cancel();
        RecordingBluetoothAdapter.lastServerSocket = null;
        if (webHelper != null)
            webHelper.stop(true);
        if (webMaster != null)
            webMaster.stop();
        if (app.getRaceTimer() != null) {
            app.getRaceTimer().stopMessageClient();
            app.getRaceTimer().stopMessageServer();
        }
    }

    // ---- a master and helpers ----

    @Test
    public void helperFinishReachesTheMasterThroughTheWebRelay() {
        masterOnTheWeb(false);
        helperSends(2, 65432);
        Racer second = race.findRacerByBib(2);
        runUntil(second::finished);
        assertEquals(65432, second.getRaceTime());
        assertFalse(race.findRacerByBib(1).finished());
    }

    @Test
    public void masterKeepsTheFirstFinishAndRecordsUnknownBibsAsUnassigned() {
        masterOnTheWeb(false);
        helperSends(2, 65432);
        runUntil(race.findRacerByBib(2)::finished);
        // a second helper times bib 2 again, and bib 9, who is not on the list
        helperSends(2, 70000);
        helperSends(9, 71000);
        runUntil(() -> unassigned("9") != null);
        assertEquals(71000, unassigned("9").getTapTime());
        assertEquals(65432, race.findRacerByBib(2).getRaceTime());
        assertEquals(1, race.getTaps().stream().filter(t -> t.getRacer() == race.findRacerByBib(2)).count());
    }

    @Test
    public void masterInSyncBackModeSendsItsFinishesToTheHelpers() {
        RaceFinish finish = masterOnTheWeb(true);
        Racer first = race.findRacerByBib(1);
        AppFlow.tap(AppFlow.box(finish, first));
        runUntil(() -> !atHelper.isEmpty());
        assertEquals(List.of("1@" + first.getRaceTime()), atHelper);
    }

    @Test
    public void helperOnTheWebJoinsByRaceIdAndSendsWhenTold() throws Exception {
        race = race();
        // the master device: the app's WebSocket server with its copy of the race, taking data
        Race masterRace = copyOf(race);
        masterRace.setGuid(RaceUtils.newUUID().toString());
        masterRace.setMasterAcceptData(true);
        masterRace.save(false);
        webMaster = new WebSocketServer();
        webMaster.setRace(masterRace);
        webMaster.start((bib, racer, time, lap, client) -> atMaster.add(bib + "@" + (time - masterRace.getStartTime())));
        runUntil(webMaster::isConnected);
        // a third device on the race id reads the timing data the relay passes on
        List<String> relayed = new java.util.concurrent.CopyOnWriteArrayList<>();
        MessageWebSocket other = MessageWebSocket.createWithUrl(MessageWebSocket.urlToWSUrl(FenraroApplication.webServiceUrl));
        other.setReceiveListener(relayed::add);
        assertTrue(other.connectBlocking());
        other.send("{\"RequestCode\":100,\"Master\":0,\"Guid\":\"" + masterRace.getGuid() + "\"}");

        // this device: helper through the web service, sending by hand, on the master's race id
        ActivityController<StartRace> start = startRace();
        TimingModeSetup setup = openTimingMode(start);
        setup.<WsSwitch>findViewById(R.id.helper_switch).getOnOff().performClick();
        AppFlow.idle();
        radioLabelled(setup, setup.getString(R.string.helper)).performClick();
        setup.findViewById(R.id.radio_fenraro).performClick();
        ((android.widget.RadioGroup) setup.findViewById(R.id.radiogrp_automode)).getChildAt(1).performClick();
        AppFlow.idle();
        android.widget.EditText raceId = setup.findViewById(R.id.raceguid);
        typeDone(raceId, "12345");
        assertEquals(setup.getString(R.string.error_invalid_shortguid, "12345"), alertMessage());
        typeDone(raceId, RaceUtils.UUIDToShortString(masterRace.getGuid()));
        // the first "back" ends the edit, the second leaves
        setup.findViewById(R.id.leftBtn_layout).performClick();
        assertFalse(setup.isFinishing());
        leave(setup, start);
        assertEquals(masterRace.getGuid(), stored().getGuid());

        // "connect to master"; the master starts the race: the helper starts with it
        start.get().findViewById(R.id.startreader).performClick();
        // connected once the helper has sent its registration for the race id
        runUntil(() -> start.get().getString(R.string.connected_to_master).equals(ShadowToast.getTextOfLatestToast()));
        masterRace.setStartTime(System.currentTimeMillis());
        webMaster.sendStart(0);
        runUntil(() -> shadowOf(start.get()).peekNextStartedActivity() != null);
        RaceFinish finish = AppFlow.next(start.get(), RaceFinish.class);

        // two finishes wait on the helper until "Send data"; they go in one message
        Racer first = race.findRacerByBib(1), third = race.findRacerByBib(3);
        AppFlow.tap(AppFlow.box(finish, first));
        AppFlow.tap(AppFlow.box(finish, third));
        runUntil(() -> app.getDatabase().getClientQueueTaps().size() == 2);
        assertTrue(atMaster.isEmpty());
        AppFlow.clickTool(finish, "Send data");
        runUntil(() -> atMaster.size() == 2);
        assertEquals(List.of("1@" + first.getRaceTime(), "3@" + third.getRaceTime()), atMaster);
        runUntil(() -> finish.getString(R.string.sent_to_master).equals(ShadowToast.getTextOfLatestToast()));
        // the two finishes go with their tap sequence numbers, 1 and 2
        org.json.JSONObject timing = new org.json.JSONObject(relayed.stream().filter(m -> m.contains("PartialData")).findFirst().get());
        org.json.JSONArray data = timing.getJSONArray("PartialData");
        assertEquals(List.of(1, 2), List.of(data.getJSONObject(0).getInt("Sequence"), data.getJSONObject(1).getInt("Sequence")));
        other.close();
    }

    @Test
    @Config(shadows = RecordingBluetoothAdapter.class)
    public void helperTimesWithTheMasterOverBluetooth() throws Exception {
        RaceFinish finish = helperOverBluetooth(false);
        // the helper times bib 2: in auto mode the finish goes to the master at once
        Racer second = race.findRacerByBib(2);
        AppFlow.tap(AppFlow.box(finish, second));
        runUntil(() -> !atMaster.isEmpty());
        assertEquals(List.of("2@" + second.getRaceTime()), atMaster);
        // the master ends the race: so does the helper
        btMaster.sendEnd(0);
        runUntil(() -> stored().isCompleted());
        btMaster.stop();
    }

    @Test
    @Config(shadows = RecordingBluetoothAdapter.class)
    public void manualHelperSendsWhenToldAndSaysWhyNot() throws Exception {
        RaceFinish finish = helperOverBluetooth(true);
        Racer first = race.findRacerByBib(1);
        AppFlow.tap(AppFlow.box(finish, first));
        runUntil(first::finished);
        runUntil(() -> app.getDatabase().getClientQueueTaps().size() == 1);
        assertTrue(atMaster.isEmpty());

        AppFlow.clickTool(finish, "Send data");
        runUntil(() -> !atMaster.isEmpty());
        assertEquals(List.of("1@" + first.getRaceTime()), atMaster);
        runUntil(() -> finish.getString(R.string.sent_to_master).equals(ShadowToast.getTextOfLatestToast()));
        // nothing left to send
        AppFlow.clickTool(finish, "Send data");
        runUntil(() -> finish.getString(R.string.no_data_to_send).equals(ShadowToast.getTextOfLatestToast()));
        // the master closes: the helper has no one to send to
        btMaster.stop();
        runUntil(() -> !app.getRaceTimer().isMessageClientConnected());
        AppFlow.clickTool(finish, "Send data");
        runUntil(() -> finish.getString(R.string.no_master).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Two helpers that report the same name: when the master stops, it closes both links. */
    @Test
    @Config(shadows = RecordingBluetoothAdapter.class)
    public void masterClosesBothHelpersOfTheSameName() throws Exception {
        btMaster = new BluetoothServer();
        btMaster.setRace(race());
        btMaster.start((bib, racer, time, lap, client) -> atMaster.add(bib));
        runUntil(() -> RecordingBluetoothAdapter.lastServerSocket != null);
        org.robolectric.shadows.ShadowBluetoothServerSocket listening = shadowOf(RecordingBluetoothAdapter.lastServerSocket);
        List<BluetoothSocket> helpers = new ArrayList<>();
        for (String address : List.of("66:77:88:99:AA:BB", "66:77:88:99:AA:CC")) {
            BluetoothSocket socket = listening.deviceConnected(device(address, "Helper phone"));
            // the shadow's socket counts as connected once connect() is called
            socket.connect();
            helpers.add(socket);
            // the master greets each helper that it has taken
            java.io.InputStream greeting = shadowOf(socket).getOutputStreamSink();
            runUntil(() -> {
                try {
                    return greeting.available() > 0;
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            });
        }
        btMaster.stop();
        assertFalse(helpers.get(0).isConnected());
        assertFalse(helpers.get(1).isConnected());
    }

    // ---- share a race or start list with a peer ----

    @Test
    public void shareTimedRaceWithAPeer() throws Exception {
        RaceResults results = screen(timedRace(3, 1, 2), RaceResults.class);
        results.findViewById(R.id.rightBtn_layout).performClick();
        AppFlow.idle();
        PostResults post = AppFlow.next(results, PostResults.class);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT);
        clickOption(post, R.string.sharewithpeer);
        Race got = peerReceives(post, Race.UseAs.AsIs);

        assertEquals("Club race", got.getName());
        assertTrue(got.isCompleted());
        assertEquals(3, got.getRacers().size());
        for (Racer racer : race.getRacers()) {
            Racer copy = got.findRacerByBib(racer.getIntBib());
            assertEquals(racer.getName(), copy.getName());
            assertTrue(copy.finished());
            assertEquals(racer.getRaceTime(), copy.getRaceTime());
        }
    }

    /** A peer takes a shared two-lap race as its template: each racer keeps its own chip tag. */
    @Test
    public void lapRaceSharedAsATemplateKeepsEachRacersTag() throws Exception {
        Intent taps = splitTimedRace(1, 0, 3, 1, 2);
        for (Racer racer : race.getRacers()) {
            racer.setRfidTag("E2003412000000000000000" + racer.getIntBib());
            racer.save(false);
        }
        TapsRecorded recorded = screen(taps, TapsRecorded.class);
        recorded.findViewById(R.id.rightBtn_layout).performClick();
        AppFlow.idle();
        PostResults post = AppFlow.next(recorded, PostResults.class);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT);
        clickOption(post, R.string.sharewithpeer);
        Race got = peerReceives(post, Race.UseAs.Template);

        for (Racer racer : race.getRacers())
            assertEquals(racer.getRfidTag(), got.findRacerByBib(racer.getIntBib()).getRfidTag());
    }

    @Test
    public void shareStartListAsksToTurnBluetoothOnFirst() throws Exception {
        race = race();
        race.setSport("Running");
        race.save(false);
        TimingModeSetup setup = openTimingMode(startRace());
        AppFlow.clickTool(setup, setup.getString(R.string.post_start_list));
        PostResults post = AppFlow.next(setup, PostResults.class);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT);
        clickOption(post, R.string.sharewithpeer);
        // the system asks to turn Bluetooth on; the user says yes
        Intent enable = shadowOf(post).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(post).receiveResult(enable, android.app.Activity.RESULT_OK, null);
        AppFlow.idle();
        Race got = peerReceives(post, Race.UseAs.Template);

        assertEquals(3, got.getRacers().size());
        assertEquals("Racer 2", got.findRacerByBib(2).getName());
        assertFalse(got.isStarted());
    }

    // ---- collect split times from other devices ----

    @Test
    @Config(shadows = RecordingBluetoothAdapter.class)
    public void collectLapOneSplitsFromTheDeviceOnCourse() throws Exception {
        // the device on the course timed lap 1 of the two-lap race: its race as its sender sends it
        splitTimedRace(1, 0, 3, 1, 2);
        Race course = race;
        java.util.Map<Integer, Long> splits = new java.util.HashMap<>();
        for (Racer racer : course.getRacers())
            splits.put(racer.getIntBib(), racer.getLap(1).getTime());
        byte[] sent = serialized(course, true);
        Race.deleteRace(course);

        // this device timed the finish (lap 2), later on the race clock; it collects the splits
        Intent taps = splitTimedRace(2, java.util.Collections.max(splits.values()) + 100, 3, 1, 2);
        PostResults post = collectSplits(screen(taps, TapsRecorded.class));
        sendToListener(sent);
        runUntil(() -> app.getCurrentRace().getId() != race.getId());

        Race collected = app.getCurrentRace();
        assertEquals("Club race - results", collected.getName());
        assertEquals(List.of(1, 2), collected.getCollectedLaps());
        for (Racer racer : collected.getRacers()) {
            long finish = race.findRacerByBib(racer.getIntBib()).getRaceTime();
            assertEquals((long) splits.get(racer.getIntBib()), racer.getLap(1).getTime());
            assertEquals(finish - splits.get(racer.getIntBib()), racer.getLap(2).getTime());
            assertEquals(finish, racer.getRaceTime());
        }
        // the race start was recorded by nobody
        assertEquals(post.getString(R.string.collect_ok, post.getString(R.string.start)), alertMessage());
    }

    @Test
    @Config(shadows = RecordingBluetoothAdapter.class)
    public void cancelledCollectionLeavesNoCopy() {
        collectSplits(screen(splitTimedRace(2, 0, 3, 1, 2), TapsRecorded.class));
        assertEquals(1, racesNamed("Club race - results"));
        AlertDialog receiver = (AlertDialog) ShadowDialog.getLatestDialog();
        receiver.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        AppFlow.idle();
        assertEquals(0, racesNamed("Club race - results"));
        assertEquals(race.getId(), app.getCurrentRace().getId());
    }

    // ---- merge results across devices ----

    @Test
    @Config(shadows = RecordingBluetoothAdapter.class)
    public void mergeResultsFromAnotherFinishDevice() throws Exception {
        // the other finish device timed all three: its race as its BluetoothSender sends it
        timedRace(3, 1, 2);
        Race other = race;
        long otherTime = other.findRacerByBib(2).getRaceTime();
        byte[] sent = serialized(other, true);
        Race.deleteRace(other);

        // this device missed bib 2, who is DNF here
        RaceResults results = screen(timedRace(3, 1), RaceResults.class);
        assertTrue(stored().findRacerByBib(2).DNF());
        long[] own = {race.findRacerByBib(3).getRaceTime(), race.findRacerByBib(1).getRaceTime()};
        receiveMerge(results, sent);

        runUntil(() -> stored().findRacerByBib(2).finished());
        Race merged = stored();

        assertFalse(merged.findRacerByBib(2).DNF());
        assertEquals(otherTime, merged.findRacerByBib(2).getRaceTime());
        // this device's own times stay
        assertEquals(own[0], merged.findRacerByBib(3).getRaceTime());
        assertEquals(own[1], merged.findRacerByBib(1).getRaceTime());
    }

    @Test
    @Config(shadows = RecordingBluetoothAdapter.class)
    public void mergeRefusesResultsOfARaceWithOtherCategories() throws Exception {
        RaceResults results = screen(timedRace(3, 1), RaceResults.class);
        Race other = copyOf(race);
        other.setMultiCategory(true);
        other.createCategory("Open");
        other.save(true);
        byte[] sent = serialized(other, true);
        Race.deleteRace(other);

        receiveMerge(results, sent);
        runUntil(() -> results.getString(R.string.error_category_count).equals(alertMessage()));
        assertTrue(stored().findRacerByBib(2).DNF());
        assertFalse(stored().findRacerByBib(2).finished());
    }

    /**
     * This device as master through the web service: helpers on in the timing mode setup,
     * "receive via the web service", accept data, sync back or not; "activate master"; the helper device (the app's
     * WebSocket client with its own copy of the race, same race id) connects; the master starts
     * the race and the helper is told.
     */
    private RaceFinish masterOnTheWeb(boolean syncBack) {
        race = race();
        ActivityController<StartRace> start = startRace();
        TimingModeSetup setup = openTimingMode(start);
        setup.<WsSwitch>findViewById(R.id.helper_switch).getOnOff().performClick();
        setup.findViewById(R.id.radio_fenraro).performClick();
        setup.findViewById(R.id.radio_accept).performClick();
        if (syncBack)
            setup.findViewById(R.id.radio_syncback).performClick();
        leave(setup, start);
        assertEquals(syncBack, stored().isMasterAutoMode());
        assertEquals(Race.DeviceRole.Server, stored().getRole());
        assertEquals(Race.SynchMode.Fenraro, stored().getSynchMode());

        start.get().findViewById(R.id.startreader).performClick();
        MessageClientInterface master = (MessageClientInterface) app.getRaceTimer().getMessageServer();
        runUntil(master::isConnected);

        helperRace = copyOf(race);
        List<Intent> helperEvents = listen(BluetoothClient.class.getName());
        webHelper = new WebSocketClient();
        webHelper.setRace(helperRace);
        webHelper.start(MessageWebSocket.urlToWSUrl(FenraroApplication.webServiceUrl),
                (bib, racer, time, lap, client) -> atHelper.add(bib + "@" + (time - helperRace.getStartTime())));
        // connected once it has sent its registration for the race id
        runUntil(() -> helperEvents.stream().anyMatch(e -> e.getIntExtra("eventtype", 0) == RaceEvent.EVENT_TYPE_CLIENT_CONNECTED));

        start.get().findViewById(R.id.startrace).performClick();
        RaceFinish finish = AppFlow.next(start.get(), RaceFinish.class);
        runUntil(() -> helperEvents.stream().anyMatch(e -> e.getIntExtra("eventtype", 0) == RaceEvent.EVENT_TYPE_CLIENT_STARTRACE));
        // the helper's race clock starts when the master's start reaches it
        Intent started = helperEvents.stream().filter(e -> e.getIntExtra("eventtype", 0) == RaceEvent.EVENT_TYPE_CLIENT_STARTRACE).findFirst().get();
        assertEquals(0, started.getLongExtra("adjustment", -1));
        helperRace.setStartTime(started.getLongExtra("time", 0));
        return finish;
    }

    /** The web helper times a bib at a race time and sends it, as its client updater does. */
    private void helperSends(int bib, long raceTime) {
        Racer racer = helperRace.findRacerByBib(bib);
        if (racer == null)
            racer = helperRace._createNewRacer("Racer " + bib, bib, false);
        Tap tap = helperRace.createTap(raceTime, racer);
        tap.save();
        ArrayList<Tap> taps = new ArrayList<>();
        taps.add(tap);
        assertTrue(webHelper.sendTags(taps));
    }

    private Tap unassigned(String bib) {
        for (Tap tap : race.getTaps())
            if (tap.getRacer() == null && bib.equals(tap.getRfidTag()))
                return tap;
        return null;
    }

    /**
     * This device as helper over Bluetooth: helpers on, role "helper" (sending by hand when
     * manual), "connect to master" and the master picked among the devices found. The master is
     * the app's Bluetooth server with its copy of the race; it starts the race.
     */
    private RaceFinish helperOverBluetooth(boolean manual) throws Exception {
        race = race();
        ActivityController<StartRace> start = startRace();
        TimingModeSetup setup = openTimingMode(start);
        setup.<WsSwitch>findViewById(R.id.helper_switch).getOnOff().performClick();
        AppFlow.idle();
        radioLabelled(setup, setup.getString(R.string.helper)).performClick();
        AppFlow.idle();
        if (manual)
            ((android.widget.RadioGroup) setup.findViewById(R.id.radiogrp_automode)).getChildAt(1).performClick();
        leave(setup, start);
        assertEquals(Race.DeviceRole.Client, stored().getRole());
        assertEquals(Race.SynchMode.Bluetooth, stored().getSynchMode());
        assertEquals(!manual, stored().isHelperAutoMode());

        Race masterRace = copyOf(race);
        masterRace.setMasterAcceptData(true);
        btMaster = new BluetoothServer();
        btMaster.setRace(masterRace);
        btMaster.start((bib, racer, time, lap, client) -> atMaster.add(bib + "@" + (time - masterRace.getStartTime())));
        runUntil(() -> RecordingBluetoothAdapter.lastServerSocket != null);

        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT);
        start.get().findViewById(R.id.startreader).performClick();
        AppFlow.idle();
        BluetoothDevice masterDevice = device("00:11:22:33:44:55", "Master phone");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, masterDevice));
        AppFlow.idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppFlow.texts(picker.getWindow().getDecorView()).contains("Master phone"));
        AppFlow.clickRow(picker.findViewById(R.id.list), 0);
        link(masterDevice);
        runUntil(() -> app.getRaceTimer().isMessageClientConnected());
        assertEquals("00:11:22:33:44:55", app.getPreferences().getString("BluetoothServerAddress", null));

        masterRace.setStartTime(System.currentTimeMillis());
        btMaster.sendStart(0);
        runUntil(() -> shadowOf(start.get()).peekNextStartedActivity() != null);
        RaceFinish finish = AppFlow.next(start.get(), RaceFinish.class);
        assertTrue(stored().isStarted());
        return finish;
    }

    // ---- helpers ----

    /** This device's race, mass start, racers 1-3 on the start list, as the current race. */
    private Race race() {
        Race race = AppFlow.race(Race.StartType.Mass, 3);
        timed.add(race);
        return race;
    }

    /** The other device's copy of the race: same race id and racers, made with the app's classes. */
    private static Race copyOf(Race race) {
        Race copy = Race.createNewRace(race.getName(), race.getStartType());
        copy.setUseStartList(true);
        copy.setUseBibs(true);
        for (Racer racer : race.getRacers())
            copy.createNewRacer(racer.getName(), racer.getIntBib(), false, false);
        copy.setGuid(race.getGuid());
        copy.save(true);
        return copy;
    }

    /** The start list as the wizard opens it and its Start button; StartRace keeps its lifecycle. */
    private ActivityController<StartRace> startRace() {
        StartList list = AppFlow.launch(StartList.class, new Intent(app, StartList.class));
        list.findViewById(R.id.rightBtn_layout).performClick();
        runUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(StartRace.class.getName(), intent.getComponent().getClassName());
        ActivityController<StartRace> start = Robolectric.buildActivity(StartRace.class, intent).setup();
        AppFlow.idle();
        return start;
    }

    /** StartRace's timing mode row opens the setup screen; StartRace goes to the background. */
    private static TimingModeSetup openTimingMode(ActivityController<StartRace> start) {
        SelectionView row = start.get().findViewById(R.id.timing_mode_layout);
        row.getSelectionView().performClick();
        AppFlow.idle();
        start.pause().stop();
        return AppFlow.next(start.get(), TimingModeSetup.class);
    }

    /** The setup screen's back button ("Start"), and StartRace comes to the front again. */
    private static void leave(TimingModeSetup setup, ActivityController<StartRace> start) {
        setup.findViewById(R.id.leftBtn_layout).performClick();
        AppFlow.idle();
        assertTrue(setup.isFinishing());
        start.restart().resume();
        AppFlow.idle();
    }

    /** Builds the screen the app asked for with this intent. */
    private static <T extends android.app.Activity> T screen(Intent intent, Class<T> expected) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return AppFlow.launch(expected, intent);
    }

    /** Keeps every broadcast of this action the app sends. */
    private List<Intent> listen(String action) {
        List<Intent> received = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        return received;
    }

    /**
     * A race timed with the app: StartRace, the bibs tapped at the finish in this order, the race
     * finished (racers still out marked DNF); the screen the timing screen opens next (the other
     * device's race is timed this way too, and does not go on to it).
     */
    private Intent timedRace(int... bibs) {
        race = race();
        race.setSport("Running");
        race.save(false);
        ActivityController<StartRace> start = startRace();
        start.get().findViewById(R.id.startrace).performClick();
        RaceFinish finish = AppFlow.next(start.get(), RaceFinish.class);
        for (int bib : bibs) {
            Racer racer = race.findRacerByBib(bib);
            AppFlow.tap(AppFlow.box(finish, racer));
            runUntil(racer::finished);
        }
        finish.findViewById(R.id.leftBtn_layout).performClick();
        AppFlow.idle();
        AppFlow.clickLatestDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        AppFlow.idle();
        if (bibs.length < 3) {
            // racers still out: DNS or DNF
            AppFlow.clickRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 1);
        }
        runUntil(() -> shadowOf(finish).peekNextStartedActivity() != null);
        assertTrue(race.isCompleted());
        // the timer has stored the end of the race (finishes, DNF) before the results open
        runUntil(() -> stored().getRacers().stream().allMatch(r -> r.finished() || r.DNF()));
        return shadowOf(finish).getNextStartedActivity();
    }

    private static void clickOption(PostResults post, int label) {
        android.widget.ListView options = post.findViewById(R.id.options);
        for (int i = 0; i < options.getAdapter().getCount(); i++)
            if (post.getString(label).equals(options.getAdapter().getItem(i))) {
                AppFlow.clickRow(options, i);
                return;
            }
        throw new AssertionError("no option " + post.getString(label));
    }

    /**
     * The peer shows up in the sender's device list and is picked; it reads what the app's
     * BluetoothSender writes on the link and makes a race of it with the app's PeerSerializer, as
     * the receiving device does.
     */
    private Race peerReceives(android.app.Activity sender, Race.UseAs usage) throws Exception {
        BluetoothDevice peer = device("00:11:22:33:44:66", "Peer tablet");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, peer));
        AppFlow.idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppFlow.texts(picker.getWindow().getDecorView()).contains("Peer tablet"));
        BluetoothSocket socket = peer.createRfcommSocketToServiceRecord(java.util.UUID.fromString(BluetoothManager.RECEIVER_SERVICE_RECORD_UUID));
        java.io.DataInputStream in = new java.io.DataInputStream(shadowOf(socket).getOutputStreamSink());
        java.util.concurrent.CompletableFuture<byte[]> bytes = java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            try {
                byte[] head = new byte[4];
                in.readFully(head);
                int length = new DataBuffer(head).getInt();
                byte[] all = java.util.Arrays.copyOf(head, length);
                in.readFully(all, 4, length - 4);
                return all;
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
        AppFlow.clickRow(picker.findViewById(R.id.list), 0);
        runUntil(bytes::isDone);
        Race got = new PeerSerializer().deserializeRace(new DataBuffer(bytes.get()), usage);
        assertTrue(got != null);
        return got;
    }

    /** The bytes a device's BluetoothSender sends for its race (PeerSerializer). */
    private static byte[] serialized(Race race, boolean results) {
        DataBuffer buffer = new PeerSerializer().serializeRace(race, results, true);
        return java.util.Arrays.copyOf(buffer.getBuffer().array(), buffer.position());
    }

    /**
     * RaceResults' "Merge results", "receive from another device", the system's discoverable
     * request answered yes; the other device connects and sends its race.
     */
    private void receiveMerge(RaceResults results, byte[] sent) throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_ADVERTISE, android.Manifest.permission.BLUETOOTH_CONNECT);
        AppFlow.clickTool(results, results.getString(R.string.merge_results));
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choice).clickOnItem(0);
        AppFlow.idle();
        Intent request = shadowOf(results).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
        shadowOf(results).receiveResult(request, 120, null);
        AppFlow.idle();
        sendToListener(sent);
    }

    /**
     * A two-lap split-time race timed with the app on a device that records one lap: StartRace
     * (started at the gun), the bibs tapped at its point, the race finished; the screen the timing
     * screen opens next.
     */
    private Intent splitTimedRace(int lap, long after, int... bibs) {
        race = AppFlow.splitTime(race(), lap);
        ActivityController<StartRace> start = startRace();
        start.get().findViewById(R.id.startrace).performClick();
        RaceFinish finish = AppFlow.next(start.get(), RaceFinish.class);
        runUntil(() -> System.currentTimeMillis() - race.getStartTime() > after);
        for (int bib : bibs) {
            Racer racer = race.findRacerByBib(bib);
            AppFlow.tap(AppFlow.box(finish, racer));
            runUntil(() -> racer.getLap(lap) != null && racer.getLap(lap).getTime() > 0);
        }
        finish.findViewById(R.id.leftBtn_layout).performClick();
        AppFlow.idle();
        AppFlow.clickLatestDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        runUntil(() -> shadowOf(finish).peekNextStartedActivity() != null);
        assertTrue(race.isCompleted());
        return shadowOf(finish).getNextStartedActivity();
    }

    /** TapsRecorded's "Post", PostResults' "Collect splits", the discoverable request answered yes. */
    private PostResults collectSplits(TapsRecorded taps) {
        taps.findViewById(R.id.rightBtn_layout).performClick();
        AppFlow.idle();
        PostResults post = AppFlow.next(taps, PostResults.class);
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_ADVERTISE, android.Manifest.permission.BLUETOOTH_CONNECT);
        clickOption(post, R.string.collectsplits);
        Intent request = shadowOf(post).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
        shadowOf(post).receiveResult(request, 120, null);
        AppFlow.idle();
        return post;
    }

    private static void typeDone(android.widget.EditText field, String text) {
        field.requestFocus();
        field.setText(text);
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        AppFlow.idle();
    }

    private long racesNamed(String name) {
        return app.getDatabase().findRaces(0, -2, 0, 0).stream().filter(r -> name.equals(r.getName())).count();
    }

    /** The message of the alert shown last ("" when none). */
    private static String alertMessage() {
        AlertDialog alert = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        return alert == null ? "" : String.valueOf(shadowOf(alert).getMessage());
    }

    /** The other device connects to the socket the app listens on and sends its bytes. */
    private void sendToListener(byte[] sent) {
        runUntil(() -> RecordingBluetoothAdapter.lastServerSocket != null);
        BluetoothSocket socket = shadowOf(RecordingBluetoothAdapter.lastServerSocket).deviceConnected(device("00:11:22:33:44:77", "Other phone"));
        RecordingBluetoothAdapter.lastServerSocket = null;
        java.io.OutputStream out = shadowOf(socket).getInputStreamFeeder();
        Thread writer = new Thread(() -> {
            try {
                out.write(sent);
                out.flush();
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
        writer.start();
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Carries the Bluetooth link between the two devices: what the app's client socket writes
     * reaches the socket the master's server accepted, and the other way round.
     */
    private static void link(BluetoothDevice master) throws Exception {
        BluetoothSocket client = master.createRfcommSocketToServiceRecord(java.util.UUID.fromString(BluetoothManager.MASTER_SERVICE_RECORD_UUID));
        BluetoothSocket server = shadowOf(RecordingBluetoothAdapter.lastServerSocket).deviceConnected(device("66:77:88:99:AA:BB", "Helper phone"));
        RecordingBluetoothAdapter.lastServerSocket = null;
        pump(shadowOf(client).getOutputStreamSink(), shadowOf(server).getInputStreamFeeder());
        pump(shadowOf(server).getOutputStreamSink(), shadowOf(client).getInputStreamFeeder());
    }

    private static void pump(java.io.InputStream from, java.io.OutputStream to) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                for (int n; (n = from.read(buffer)) > 0; ) {
                    to.write(buffer, 0, n);
                    to.flush();
                }
            } catch (java.io.IOException e) {
                // one side closed its socket
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static android.widget.RadioButton radioLabelled(android.app.Activity activity, String label) {
        List<android.widget.RadioButton> radios = new ArrayList<>();
        AppFlow.collect(activity.getWindow().getDecorView(), android.widget.RadioButton.class, radios);
        for (android.widget.RadioButton radio : radios)
            if (radio.isShown() && label.equalsIgnoreCase(radio.getText().toString()))
                return radio;
        throw new AssertionError("no radio button " + label);
    }

    private Race stored() {
        return app.getDatabase().getRaceById(race.getId(), 127);
    }

    /** Like AppFlow.waitFor, and lets the main looper's clock move on with real time. */
    private static void runUntil(BooleanSupplier condition) {
        AppFlow.runUntil(condition, 20, 20);
    }
}

package com.fenraro.webscorerforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Timing a race: start it from StartRace; time finishes in RaceFinish (racer boxes, fast
 * tap, keypad, beep); bibs at the finish synced through the web stand-in or over Bluetooth;
 * corrections and racer states, also from the taps screen; race control, also by wave; lap and
 * split times in LapRanks; camera and wedge scanners; trigger keys and Flic buttons; a Wi-Fi
 * photocell (the photocell stand-in). Races are made with the app's own classes
 * and opened from the start list, as the wizard leaves them; results are read from the database.
 */
@RunWith(RobolectricTestRunner.class)
// a phone screen: the timing screen fits its racer boxes and an open panel in it
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class TimingJobsTest {
    private FenraroApplication app;
    private Race race;

    private final List<ActivityController<?>> screens = new ArrayList<>();
    /** Screens another one covers: paused and stopped. */
    private final List<ActivityController<?>> covered = new ArrayList<>();
    /** The current race of each screen opened, whose racers' boxes may be tapped. */
    private final List<Race> shownRaces = new ArrayList<>();

    private MainActivity main;

    @Before
    public void setUp() {
        main = AppFlow.launchMain();
        app = FenraroApplication.getInstance();
    }

    /** The user leaves the app: its screens stop, and with them their clocks and timers. */
    @After
    public void leaveScreens() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<?> screen = screens.get(i);
            if (screen.get().isDestroyed())
                continue;
            if (!covered.contains(screen))
                screen.pause().stop();
            screen.destroy();
        }
        // a photocell link stays up until the race is done with it: end it as the app does
        if (race != null && race.getPcTimer() != null)
            app.getRaceTimer().stopPhotocell();
        // a tapped box's 5 s correction timer would fire in the next test and save its racer there
        for (Race shown : shownRaces)
            for (Racer racer : shown.getRacers())
                racer.cancelTimer();
        AppFlow.idle();
    }

    // ---- start the race ----

    @Test
    public void startNowFromStartListOpensTiming() {
        race = AppFlow.race(Race.StartType.Mass, 3);
        StartRace start = startRace();
        Button startButton = start.findViewById(R.id.startrace);
        assertEquals(start.getString(R.string.start_race), startButton.getText().toString());
        long before = System.currentTimeMillis();
        startButton.performClick();
        RaceFinish finish = next(start, RaceFinish.class);
        assertNotNull(finish);

        Race stored = storedWhen(r -> r.isStarted() && r.getRacers().size() == 3);
        assertTrue(stored.getStartTime() >= before && stored.getStartTime() <= System.currentTimeMillis());
        for (Racer racer : stored.getRacers()) {
            assertTrue(racer.started());
            assertEquals(0, racer.getStartTime());
        }
    }

    @Test
    public void startListOverTheTrialLimitStartsOnlyAfterRemovingRacers() {
        int limit = app.getPromoRacerLimit();
        race = AppFlow.race(Race.StartType.Mass, limit + 1);
        StartList list = launch(StartList.class, new Intent(app, StartList.class));
        list.findViewById(R.id.rightBtn_layout).performClick();
        runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, shadowOf(list).peekNextStartedActivity());
        // the limited mode offers to remove the racers over its limit, then starts
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        AppFlow.clickRow(choice.getListView(), 1);
        runUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
        next(list, StartRace.class);
        assertEquals(limit, race.getRacers().size());
    }

    @Test
    public void countdownStartsTheRaceWhenItRunsOut() {
        race = AppFlow.race(Race.StartType.Mass, 2);
        StartRace start = startRace();
        // the race clock row: a countdown of 2 s
        AlertDialog picker = openTimePicker(start);
        ((Spinner) picker.findViewById(R.id.sspinner)).setSelection(2);
        picker.findViewById(R.id.radio_countdown).performClick();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        assertEquals(2, race.getCountDownTime());
        Button startButton = start.findViewById(R.id.startrace);
        assertEquals(start.getString(R.string.begin_countdown), startButton.getText().toString());

        // a second press stops a running countdown
        startButton.performClick();
        startButton.performClick();
        AppFlow.idle();
        assertEquals(start.getString(R.string.begin_countdown), startButton.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(race.isStarted());

        long clicked = System.currentTimeMillis();
        startButton.performClick();
        AppFlow.idle();
        assertFalse(race.isStarted());
        runUntil(() -> shadowOf(start).peekNextStartedActivity() != null);
        next(start, RaceFinish.class);
        assertTrue(storedWhen(Race::isStarted).getStartTime() >= clicked + 1900);
    }

    @Test
    public void adjustedStartMakesTheRaceStartedSomeTimeAgo() {
        race = AppFlow.race(Race.StartType.Mass, 2);
        StartRace start = startRace();
        // "since race started": the race began 1 min 30 s ago
        AlertDialog picker = openTimePicker(start);
        ((Spinner) picker.findViewById(R.id.mspinner)).setSelection(1);
        ((Spinner) picker.findViewById(R.id.sspinner)).setSelection(30);
        picker.findViewById(R.id.radio_starttime).performClick();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        assertEquals(90000, race.getTimeAdjustment());
        Button startButton = start.findViewById(R.id.startrace);
        assertEquals(start.getString(R.string.start_race_with_adjustment), startButton.getText().toString());

        long clicked = System.currentTimeMillis();
        startButton.performClick();
        next(start, RaceFinish.class);
        long startTime = storedWhen(Race::isStarted).getStartTime();
        assertTrue(startTime <= clicked - 90000 + 1000 && startTime >= clicked - 91000);
    }

    @Test
    public void manualWavesStartOneByOne() {
        race = AppFlow.race(Race.StartType.Wave, 4);
        Wave elite = race.createWave("Elite");
        Wave open = race.createWave("Open");
        List<Racer> racers = race.getRacers();
        racers.get(0).addToWave(elite);
        racers.get(1).addToWave(elite);
        racers.get(2).addToWave(open);
        racers.get(3).addToWave(open);
        race.save(true);
        StartRace start = startRace();
        Button startButton = start.findViewById(R.id.startrace);
        // no wave selected: the start button waits for a selection
        assertFalse(startButton.isEnabled());

        ListView waves = start.findViewById(R.id.startlist);
        AppFlow.clickRow(waves, AppFlow.rowOf(waves, "Elite"));
        assertTrue(startButton.isEnabled());
        startButton.performClick();
        runUntil(() -> elite.started());
        // the first wave starts the race and its racers; the other wave waits
        assertTrue(race.isStarted());
        assertTrue(racers.get(0).started() && racers.get(1).started());
        assertFalse(racers.get(2).started());
        assertFalse(open.started());
        assertTrue(elite.getStartTime() >= 0);
    }

    @Test
    public void individualStartsRacerByRacerAtTheFinish() {
        race = AppFlow.race(Race.StartType.Individual, 2);
        StartRace start = startRace();
        start.<Button>findViewById(R.id.startrace).performClick();
        RaceFinish finish = next(start, RaceFinish.class);
        assertTrue(race.isStarted());
        Racer first = race.getRacers().get(0);
        assertFalse(first.started());

        // in an individual start, the first tap on a racer starts that racer, the next times it
        AppFlow.tap(AppFlow.box(finish, first));
        runUntil(first::started);
        assertFalse(first.finished());
    }

    // ---- time finishes by tapping ----

    @Test
    public void tappingRacerBoxesRecordsFinishesWithTheBeep() throws Exception {
        race = AppFlow.race(Race.StartType.Mass, 3);
        RaceFinish finish = startedFinish();
        ShadowSoundPool sounds = AppFlow.loadedSounds();
        Racer second = race.getRacers().get(1), first = race.getRacers().get(0);

        AppFlow.tap(AppFlow.box(finish, second));
        AppFlow.tap(AppFlow.box(finish, first));
        runUntil(() -> second.finished() && first.finished());
        assertTrue(sounds.wasResourcePlayed(R.raw.beep));

        Race stored = storedWhen(r -> r.getTaps().size() == 2 && r.getTaps().stream().allMatch(t -> t.getRacerId() != 0)
                && r.findRacerByBib(2).finished());
        List<Tap> taps = stored.getTaps();
        assertEquals(2, taps.get(0).getRacer().getBib());
        assertEquals(1, taps.get(1).getRacer().getBib());
        assertTrue(taps.get(0).getTapTime() > 0 && taps.get(0).getTapTime() <= taps.get(1).getTapTime());
        Racer storedSecond = stored.findRacerByBib(2);
        assertTrue(storedSecond.finished());
        assertEquals(taps.get(0).getTapTime(), storedSecond.getRaceTime());
        assertFalse(stored.findRacerByBib(3).finished());
    }

    @Test
    public void raceWithoutStartListFromHomeKeysBibsUpToTheTrialLimit() {
        // from the home screen: time a race without a start list, start it, key bibs at the finish
        ListView home = main.findViewById(R.id.options);
        AppFlow.clickRow(home, AppFlow.rowOf(home, main.getResources().getStringArray(R.array.pro_homescreen)[2]));
        SimpleRace simple = next(main, SimpleRace.class);
        // racers are known by bibs
        simple.findViewById(R.id.radio_bibs).performClick();
        simple.<Button>findViewById(R.id.startrace).performClick();
        RaceFinish finish = next(simple, RaceFinish.class);
        race = app.getCurrentRace();
        assertTrue(race.isStarted());
        assertFalse(race.useStartList());
        // the keypad is up at once: each bib keyed makes its racer, the time button finishes it
        int limit = app.getPromoRacerLimit();
        for (int bib = 1; bib <= limit; bib++) {
            key(finish, keyId(bib));
            key(finish, R.id.enter);
            finish.findViewById(R.id.singlebutton).performClick();
            AppFlow.idle();
        }
        runUntil(() -> race.getRacers().size() == limit && race.getRacers().stream().allMatch(Racer::finished));
        // the limited (trial) mode stops at its racer limit
        key(finish, keyId(limit + 1));
        key(finish, R.id.enter);
        assertTrue(latestAlertText().contains(String.valueOf(limit)));
        AppFlow.idle();
        assertEquals(limit, race.getRacers().size());
        storedWhen(r -> r.getRacers().size() == limit);
    }

    @Test
    public void fastTapTimeThenKeypadBib() {
        race = AppFlow.race(Race.StartType.Mass, 3);
        RaceFinish finish = startedFinish();
        AppFlow.clickTool(finish, R.string.fast_tap_view);
        // the big time button records a time with no racer yet
        finish.findViewById(R.id.singlebutton).performClick();
        // the timer thread takes it as a time waiting for its bib
        runUntil(() -> app.getRaceTimer().getFirstUnassignedTap() != null);
        AppFlow.idle();
        Tap time = race.getTaps().get(0);
        assertTrue(time.getTapTime() > 0);
        assertEquals(null, time.getRacer());

        // the keypad gives that time its bib
        AppFlow.clickTool(finish, R.string.keypad_view);
        key(finish, R.id.key3);
        key(finish, R.id.enter);
        Racer third = race.findRacerByBib(3);
        runUntil(third::finished);
        assertEquals(time.getTapTime(), third.getRaceTime());
        // the timer thread saves the tap after it updates the racer
        runUntil(() -> stored().getTaps().get(0).getRacerId() == third.getId());
    }

    @Test
    public void keypadBibFirstWaitsForItsTime() {
        race = AppFlow.race(Race.StartType.Mass, 3);
        RaceFinish finish = startedFinish();
        AppFlow.clickTool(finish, R.string.fast_tap_view);
        AppFlow.clickTool(finish, R.string.keypad_view);
        key(finish, R.id.key2);
        key(finish, R.id.enter);
        Racer second = race.findRacerByBib(2);
        runUntil(second::isTimePending);
        assertFalse(second.finished());
        // hide the keypad and tap the time: it goes to the waiting bib
        AppFlow.clickTool(finish, R.string.fast_tap_view);
        finish.findViewById(R.id.singlebutton).performClick();
        runUntil(second::finished);
        storedWhen(r -> r.getTaps().size() == 1 && r.getTaps().get(0).getRacerId() == second.getId());
    }

    @Test
    public void keypadRefusesBibsNotOnTheStartList() {
        race = AppFlow.race(Race.StartType.Mass, 3);
        RaceFinish finish = startedFinish();
        AppFlow.clickTool(finish, R.string.fast_tap_view);
        AppFlow.clickTool(finish, R.string.keypad_view);
        // bib 0 is no bib
        key(finish, R.id.key0);
        key(finish, R.id.enter);
        assertTrue(latestAlertText().contains("0"));
        AppFlow.clickLatestDialogButton(AlertDialog.BUTTON_POSITIVE);
        // bib 9 is not on the start list
        key(finish, R.id.delete);
        key(finish, R.id.key9);
        key(finish, R.id.enter);
        AppFlow.idle();
        assertTrue(latestAlertText().contains("9"));
        for (Racer racer : race.getRacers())
            assertFalse(racer.finished() || racer.isTimePending());
    }

    // ---- bibs at the finish, synced through the web service or over Bluetooth ----

    @Test
    public void bibsRecordedAtTheFinishReachTheTimerThroughOrderData() {
        String guid = java.util.UUID.randomUUID().toString();
        // the bib recorder: bibs at finish, synced through the web service
        race = AppFlow.race(Race.StartType.Mass, 3);
        race.setTimingMode(Race.TimingMode.BibsAtFinish);
        race.setSynchMode(Race.SynchMode.Fenraro);
        race.setGuid(guid);
        race.save(false);
        RaceFinish bibs = startedFinish();
        AppFlow.clickTool(bibs, R.string.keypad_view);
        key(bibs, R.id.key2);
        key(bibs, R.id.enter);
        key(bibs, R.id.key3);
        key(bibs, R.id.enter);
        Race recorder = race;
        runUntil(() -> recorder.findRacerByBib(3).finished());
        AppFlow.clickTool(bibs, R.string.send_bibs);
        // both bibs stored and marked sent (an empty list would match at once)
        runUntil(() -> stored().getTaps().size() == 2 && stored().getTaps().stream().allMatch(Tap::isSynched));

        // the timer: times only, same race id
        race = AppFlow.race(Race.StartType.Mass, 3);
        race.setSynchMode(Race.SynchMode.Fenraro);
        race.setGuid(guid);
        race.save(false);
        RaceFinish timer = startedFinish();
        View time = timer.findViewById(R.id.singlebutton);
        time.performClick();
        time.performClick();
        // once the timer thread has both waiting for bibs, the fast tap button is Receive bibs
        runUntil(() -> app.getRaceTimer().getPendingTaps().size() == 2);
        AppFlow.idle();
        runUntil(() -> AppFlow.toolButton(timer, R.string.receive_bibs) != null);
        AppFlow.clickTool(timer, R.string.receive_bibs);
        Racer second = race.findRacerByBib(2), third = race.findRacerByBib(3);
        runUntil(() -> second.finished() && third.finished());
        // in order: the first time is bib 2's, the second bib 3's
        assertTrue(second.getRaceTime() <= third.getRaceTime());
        assertEquals(race.getTaps().get(0).getTapTime(), second.getRaceTime());
        assertFalse(race.findRacerByBib(1).finished());
        // the recorder's event loop went on for the timer's race; no second loop takes its events
        RaceTimer raceTimer = app.getRaceTimer();
        long idleAt = System.currentTimeMillis() + 300;
        runUntil(() -> loopsWaitingOn(raceTimer) > 0 && System.currentTimeMillis() > idleAt);
        assertEquals(1, loopsWaitingOn(raceTimer));
    }

    private static long loopsWaitingOn(RaceTimer raceTimer) {
        return java.util.Arrays.stream(java.lang.management.ManagementFactory.getThreadMXBean().dumpAllThreads(true, false))
                .filter(t -> t.getThreadName().equals("RaceTimer") && t.getLockInfo() != null
                        && t.getLockInfo().getIdentityHashCode() == System.identityHashCode(raceTimer))
                .count();
    }

    @Test
    @Config(shadows = RecordingBluetoothAdapter.class)
    public void bibsRecordedAtTheFinishReachTheTimerOverBluetooth() throws Exception {
        RecordingBluetoothAdapter.lastServerSocket = null;
        // the timer: times only, bibs from the recorder over Bluetooth
        race = AppFlow.race(Race.StartType.Mass, 3);
        race.setSynchMode(Race.SynchMode.Bluetooth);
        race.save(false);
        RaceFinish timer = startedFinish();
        View time = timer.findViewById(R.id.singlebutton);
        time.performClick();
        time.performClick();
        runUntil(() -> app.getRaceTimer().getPendingTaps().size() == 2);
        AppFlow.idle();
        runUntil(() -> AppFlow.toolButton(timer, R.string.receive_bibs) != null);
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_ADVERTISE, android.Manifest.permission.BLUETOOTH_CONNECT);
        AppFlow.clickTool(timer, R.string.receive_bibs);
        // the system asks to make the device discoverable; the user allows it for 120 s
        Intent request = shadowOf(timer).getNextStartedActivity();
        assertEquals(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
        shadowOf(timer).receiveResult(request, 120, null);
        AppFlow.idle();

        // the recorder's device, with the app's classes: bibs 2 and 3 keyed at the finish
        Race recorder = Race.createNewRace("Club race", Race.StartType.Mass);
        recorder.setUseStartList(true);
        recorder.setUseBibs(true);
        recorder.setTimingMode(Race.TimingMode.BibsAtFinish);
        for (int i = 1; i <= 3; i++)
            recorder.createNewRacer("Racer " + i, Integer.valueOf(i), false, false);
        recorder.setStartTime(race.getStartTime());
        recorder.save(true);
        ArrayList<Tap> keyed = new ArrayList<>();
        keyed.add(recorder.createTap(0, recorder.findRacerByBib(2)));
        keyed.add(recorder.createTap(0, recorder.findRacerByBib(3)));
        // it connects; the timer asks for the taps up to its last sequence, it sends them
        runUntil(() -> RecordingBluetoothAdapter.lastServerSocket != null);
        android.bluetooth.BluetoothDevice device = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(device).setName("Recorder phone");
        android.bluetooth.BluetoothSocket socket = shadowOf(RecordingBluetoothAdapter.lastServerSocket).deviceConnected(device);
        RecordingBluetoothAdapter.lastServerSocket = null;
        java.io.InputStream fromTimer = shadowOf(socket).getOutputStreamSink();
        java.io.OutputStream toTimer = shadowOf(socket).getInputStreamFeeder();
        PeerSerializer serializer = new PeerSerializer();
        PartialRequestHeader[] asked = new PartialRequestHeader[2];
        Thread recorderDevice = new Thread(() -> {
            try {
                asked[0] = serializer.deserializePartialRequestHeader(readMessage(fromTimer));
                com.fenraro.llrplib.DataBuffer sent = serializer.serializePartialResults(recorder, keyed);
                toTimer.write(sent.getBuffer().array(), 0, sent.position());
                toTimer.flush();
                asked[1] = serializer.deserializePartialRequestHeader(readMessage(fromTimer));
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
        recorderDevice.start();
        Racer second = race.findRacerByBib(2), third = race.findRacerByBib(3);
        runUntil(() -> second.finished() && third.finished());
        recorderDevice.join(20000);
        assertEquals(PeerSerializer.MERGE_REQUEST, asked[0].requestCode);
        assertEquals(2, asked[0].lastSequence);
        // the timer reports the taps synced (status 0)
        assertEquals(PeerSerializer.MERGE_STATUS, asked[1].requestCode);
        assertEquals(0, asked[1].count);
        // in order: the first time is bib 2's, the second bib 3's
        Race stored = storedWhen(r -> r.getTaps().size() == 2 && r.getTaps().stream().allMatch(t -> t.getRacerId() != 0));
        assertEquals(second.getId(), stored.getTaps().get(0).getRacerId());
        assertEquals(third.getId(), stored.getTaps().get(1).getRacerId());
        assertEquals(stored.getTaps().get(0).getTapTime(), second.getRaceTime());
        assertFalse(race.findRacerByBib(1).finished());
    }

    /** One message of the peer exchange: its leading int is its whole length. */
    private static com.fenraro.llrplib.DataBuffer readMessage(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        while (bytes.size() < 4 || bytes.size() < new com.fenraro.llrplib.DataBuffer(bytes.toByteArray()).getInt(0)) {
            int n = in.read(chunk);
            if (n < 0)
                throw new java.io.EOFException();
            bytes.write(chunk, 0, n);
        }
        return new com.fenraro.llrplib.DataBuffer(bytes.toByteArray());
    }

    // ---- correct taps and racer states ----

    @Test
    public void swapMovesATapToTheRightRacer() {
        race = AppFlow.race(Race.StartType.Mass, 3);
        RaceFinish finish = startedFinish();
        Racer first = race.findRacerByBib(1), second = race.findRacerByBib(2);
        recordTap(finish, first);
        // wrong racer: a second tap on the box while its correction window is open brings up the
        // racer box panel
        AppFlow.tap(AppFlow.box(finish, first));
        control(finish, R.string.Swap_Tap);
        AppFlow.tap(AppFlow.box(finish, second));
        runUntil(() -> second.finished() && !first.finished());
        Tap moved = race.getTaps().get(0);
        assertEquals(moved.getTapTime(), second.getRaceTime());
        storedWhen(r -> r.getTaps().stream().anyMatch(t -> t.getRacerId() == second.getId())
                && r.findRacerByBib(2).finished() && !r.findRacerByBib(1).finished());
    }

    @Test
    public void cancelTapUndoesAnAccidentalFinish() {
        race = AppFlow.race(Race.StartType.Mass, 2);
        RaceFinish finish = startedFinish();
        Racer first = race.findRacerByBib(1);
        recordTap(finish, first);
        AppFlow.tap(AppFlow.box(finish, first));
        control(finish, R.string.Cancel_Tap);
        // the app asks first
        AppFlow.clickLatestDialogButton(AlertDialog.BUTTON_POSITIVE);
        // the tap is gone and the racer is out on the course again
        runUntil(() -> stored().getTaps().isEmpty() && !stored().findRacerByBib(1).finished());
        assertFalse(first.finished());
    }

    @Test
    public void markRacersDnsDnfDsq() {
        race = AppFlow.race(Race.StartType.Mass, 3);
        RaceFinish finish = startedFinish();
        Racer first = race.findRacerByBib(1), second = race.findRacerByBib(2), third = race.findRacerByBib(3);
        // the panel arms DNS first, and closes after each racer
        AppFlow.clickTool(finish, R.string.mark_racer);
        AppFlow.tap(AppFlow.box(finish, first));
        runUntil(() -> first.DNS() && !panelOpen(finish));
        AppFlow.clickTool(finish, R.string.mark_racer);
        control(finish, R.string.DNF);
        AppFlow.tap(AppFlow.box(finish, second));
        runUntil(() -> second.DNF() && !panelOpen(finish));
        AppFlow.clickTool(finish, R.string.mark_racer);
        control(finish, R.string.DSQ);
        AppFlow.tap(AppFlow.box(finish, third));
        runUntil(third::DSQ);
        runUntil(() -> {
            Race stored = stored();
            return stored.findRacerByBib(1).DNS() && stored.findRacerByBib(2).DNF() && stored.findRacerByBib(3).DSQ();
        });
    }

    @Test
    public void missedLapMovesTheRacerOnALap() {
        race = AppFlow.race(Race.StartType.Mass, 2);
        race.setMultiLap(true);
        race.setLapCount(3);
        race.save(false);
        RaceFinish finish = startedFinish();
        Racer first = race.findRacerByBib(1);
        // lap control: racer 1 went through lap 1 untapped
        AppFlow.clickTool(finish, R.string.lap_control);
        control(finish, R.string.Move_to_next);
        AppFlow.tap(AppFlow.box(finish, first));
        runUntil(() -> first.getCurrentLap() == 2);
        assertFalse(first.finished());
        // lap 1 is kept as a lap without a time
        List<Lap> laps = storedWhen(r -> r.findRacerByBib(1).getCurrentLap() == 2).findRacerByBib(1).getLaps();
        assertEquals(1, laps.size());
        assertEquals(0, laps.get(0).getTapTime());
    }

    @Test
    public void editSequencePutsABibInItsFinishOrder() {
        // bibs recorded at the finish in the order 2, 3, 1; bib 1 really finished first
        race = AppFlow.race(Race.StartType.Mass, 3);
        race.setTimingMode(Race.TimingMode.BibsAtFinish);
        race.save(false);
        RaceFinish finish = startedFinish();
        AppFlow.clickTool(finish, R.string.keypad_view);
        for (int bib : new int[] {2, 3, 1}) {
            key(finish, keyId(bib));
            key(finish, R.id.enter);
        }
        runUntil(() -> race.findRacerByBib(1).finished());
        // keypad away (its button reads Fast tap view while it shows)
        AppFlow.clickTool(finish, R.string.fast_tap_view);
        // the sequence cell of bib 1's row opens the correction panel
        ListView list = finish.findViewById(R.id.fasttaplist);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof Tap && ((Tap) list.getAdapter().getItem(i)).getSequenceNumber() == 3)
                row = i;
        list.getAdapter().getView(row, null, list).findViewById(R.id.sequence).performClick();
        AppFlow.idle();
        control(finish, R.string.Edit_Seq);
        RecordSequence sequence = next(finish, RecordSequence.class);
        // only sequences of this race's taps are taken
        key(sequence, R.id.longdelete);
        key(sequence, R.id.key9);
        key(sequence, R.id.enter);
        assertTrue(latestAlertText().contains(sequence.getString(R.string.sequence_range, 1, 3)));
        assertFalse(sequence.isFinishing());
        key(sequence, R.id.key1);
        key(sequence, R.id.enter);
        // its result goes back to the timing screen
        back(sequence, finish);
        runUntil(() -> {
            Race stored = stored();
            return seqOf(stored, 1) == 1 && seqOf(stored, 2) == 2 && seqOf(stored, 3) == 3;
        });
    }

    private static int seqOf(Race race, int bib) {
        Racer racer = race.findRacerByBib(bib);
        for (Tap tap : race.getTaps())
            if (tap.getRacerId() == racer.getId())
                return tap.getSequenceNumber();
        return -1;
    }

    @Test
    public void correctATapTimeFromTapsRecorded() {
        // a split-time race: this device times lap 1 of 2
        race = AppFlow.splitTime(AppFlow.race(Race.StartType.Mass, 3), 1);
        RaceFinish finish = startedFinish();
        Racer first = race.findRacerByBib(1);
        AppFlow.tap(AppFlow.box(finish, first));
        runUntil(() -> first.getLap(1) != null && first.getLap(1).getTime() > 0);
        long tapped = first.getLap(1).getTime();
        assertTrue(tapped < 60000);
        // the timing screen's right button: the taps recorded so far; a tap's row opens its racer
        finish.findViewById(R.id.rightBtn_layout).performClick();
        AppFlow.idle();
        TapsRecorded taps = next(finish, TapsRecorded.class);
        AppFlow.clickRow(taps.findViewById(R.id.list), 1);
        RacerInfo info = next(taps, RacerInfo.class);
        // the tap time is editable there: 2:0x.x, entered, then Done
        info.findViewById(R.id.time).performClick();
        AppFlow.idle();
        info.findViewById(R.id.m1).performClick();
        key(info, R.id.two);
        key(info, R.id.enter);
        info.findViewById(R.id.rightBtn_layout).performClick();
        AppFlow.idle();
        back(info, taps);
        Race stored = storedWhen(r -> r.getTaps().get(0).getTapTime() >= 120000 && r.findRacerByBib(1).getLap(1).getTime() >= 120000);
        assertEquals(120000 + tapped % 60000, stored.getTaps().get(0).getTapTime(), 100);
        assertEquals(first.getId(), stored.getTaps().get(0).getRacerId());
        assertEquals(stored.getTaps().get(0).getTapTime(), stored.findRacerByBib(1).getLap(1).getTime());
    }

    // ---- race control ----

    @Test
    public void finishRaceFromRaceControl() {
        race = AppFlow.race(Race.StartType.Mass, 2);
        RaceFinish finish = startedFinish();
        Racer first = race.findRacerByBib(1), second = race.findRacerByBib(2);
        AppFlow.tap(AppFlow.box(finish, first));
        AppFlow.tap(AppFlow.box(finish, second));
        runUntil(() -> first.finished() && second.finished());
        AppFlow.clickTool(finish, R.string.race_control_tb);
        control(finish, R.string.Finish_race);
        AppFlow.clickLatestDialogButton(AlertDialog.BUTTON_POSITIVE);
        runUntil(() -> shadowOf(finish).peekNextStartedActivity() != null);
        next(finish, RaceResults.class);
        storedWhen(Race::completed);
    }

    @Test
    public void finishWithRacersOutMarksThemDnf() {
        race = AppFlow.race(Race.StartType.Mass, 2);
        RaceFinish finish = startedFinish();
        Racer first = race.findRacerByBib(1);
        AppFlow.tap(AppFlow.box(finish, first));
        runUntil(first::finished);
        AppFlow.clickTool(finish, R.string.race_control_tb);
        control(finish, R.string.Finish_race);
        // racer 2 is still out: the app offers DNS or DNF
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        AppFlow.clickRow(options.getListView(), 1);
        Race stored = storedWhen(r -> r.completed() && r.getRacers().size() == 2);
        assertTrue(stored.findRacerByBib(2).DNF());
        assertTrue(stored.findRacerByBib(1).finished());
    }

    @Test
    public void restartRaceClearsTheStart() {
        race = AppFlow.race(Race.StartType.Mass, 2);
        RaceFinish finish = startedFinish();
        AppFlow.clickTool(finish, R.string.race_control_tb);
        control(finish, R.string.Restart_race);
        AppFlow.clickLatestDialogButton(AlertDialog.BUTTON_POSITIVE);
        // the timing screen closes, back to the start screen; the race is not started any more
        runUntil(finish::isFinishing);
        Race stored = storedWhen(r -> !r.isStarted() && r.getRacers().size() == 2);
        for (Racer racer : stored.getRacers())
            assertFalse(racer.started());
    }

    @Test
    public void restartSavingResultsKeepsTheFinishesInTheSavedCopy() {
        race = AppFlow.race(Race.StartType.Mass, 2);
        RaceFinish finish = startedFinish();
        recordTap(finish, race.findRacerByBib(1));
        AppFlow.clickTool(finish, R.string.race_control_tb);
        control(finish, R.string.Restart_race);
        // a time is recorded: the app offers to save the results, then restart
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        AppFlow.clickRow(options.getListView(), 0);
        // the results are kept in a copy of the race, stored as a completed race of its own
        Race[] saved = new Race[1];
        runUntil(() -> app.getDatabase().findRaces(0, -2, 0, 0).stream().filter(r -> r.getId() != race.getId())
                .map(r -> saved[0] = app.getDatabase().getRaceById(r.getId(), 127))
                .anyMatch(r -> r.completed() && r.getRacers().size() == 2 && r.findRacerByBib(2).DNF()));
        assertTrue(saved[0].findRacerByBib(1).finished());
        assertFalse(saved[0].findRacerByBib(1).DNF());
    }

    @Test
    public void restartAWaveFromTheStartScreen() {
        race = AppFlow.race(Race.StartType.Wave, 4);
        Wave elite = race.createWave("Elite");
        Wave open = race.createWave("Open");
        List<Racer> racers = race.getRacers();
        racers.get(0).addToWave(elite);
        racers.get(1).addToWave(elite);
        racers.get(2).addToWave(open);
        racers.get(3).addToWave(open);
        race.save(true);
        StartRace start = startRace();
        ListView waves = start.findViewById(R.id.startlist);
        AppFlow.clickRow(waves, AppFlow.rowOf(waves, "Elite"));
        start.<Button>findViewById(R.id.startrace).performClick();
        runUntil(elite::started);
        AppFlow.clickRow(waves, AppFlow.rowOf(waves, "Open"));
        start.<Button>findViewById(R.id.startrace).performClick();
        runUntil(open::started);

        // race control on the start screen: restart the Open wave (false start)
        AppFlow.clickTool(start, R.string.race_control_tb);
        control(start, R.string.Restart_wave);
        ListPicker picker = next(start, ListPicker.class);
        ListView pickList = picker.findViewById(R.id.list);
        AppFlow.clickRow(pickList, AppFlow.rowOf(pickList, "Open"));
        picker.findViewById(R.id.rightBtn_layout).performClick();
        back(picker, start);
        runUntil(() -> !open.started());
        assertTrue(elite.started());
        assertFalse(racers.get(2).started());
    }

    @Test
    public void finishAndUnfinishAWave() {
        // waves are finished on their own only in time-limited multi-distance races: two
        // time-limited distances, as DetailSetup and DistanceSetup leave them, each its own wave
        race = AppFlow.race(Race.StartType.Wave, 4);
        race.setMultiLap(true);
        race.setMultiDistance(true);
        race.setTimeLimited(true);
        Distance shortRun = race.createDistance("5K"), longRun = race.createDistance("10K");
        Wave elite = race.createWave("Elite"), open = race.createWave("Open");
        List<Racer> racers = race.getRacers();
        for (int i = 0; i < 4; i++) {
            Distance distance = i < 2 ? longRun : shortRun;
            distance.setTimeLimited(true);
            distance.save();
            racers.get(i).addToDistance(distance);
            racers.get(i).addToWave(i < 2 ? elite : open);
        }
        race.save(true);
        StartRace start = startRace();
        ListView waves = start.findViewById(R.id.startlist);
        AppFlow.clickRow(waves, AppFlow.rowOf(waves, "Elite"));
        start.<Button>findViewById(R.id.startrace).performClick();
        runUntil(elite::started);
        // the last wave started opens the timing screen
        AppFlow.clickRow(waves, AppFlow.rowOf(waves, "Open"));
        start.<Button>findViewById(R.id.startrace).performClick();
        runUntil(() -> shadowOf(start).peekNextStartedActivity() != null);
        RaceFinish finish = next(start, RaceFinish.class);
        Racer first = racers.get(0), second = racers.get(1);
        // racer 1 has done a lap of the 10K, racer 2 none
        recordTap(finish, first);

        // race control: finish the Elite wave
        pickWave(finish, R.string.Finish_wave, "Elite");
        assertTrue(latestAlertText().contains("Elite"));
        AppFlow.clickLatestDialogButton(AlertDialog.BUTTON_POSITIVE);
        Race stored = storedWhen(r -> r.findRacerByBib(1).finished() && r.findRacerByBib(2).DNS());
        assertEquals(first.getRaceTime(), stored.findRacerByBib(1).getRaceTime());
        assertFalse(stored.findRacerByBib(3).done() || stored.findRacerByBib(4).done());

        // and unfinish it: racer 1 is out on the course again with the lap done; a DNS stays
        pickWave(finish, R.string.Unfinish_wave, "Elite");
        AppFlow.clickLatestDialogButton(AlertDialog.BUTTON_POSITIVE);
        stored = storedWhen(r -> !r.findRacerByBib(1).done());
        assertEquals(2, stored.findRacerByBib(1).getCurrentLap());
        assertTrue(stored.findRacerByBib(2).DNS());
        assertTrue(second.DNS());
    }

    /** Race control, the wave button, then the wave picked in the list it opens. */
    private void pickWave(RaceFinish finish, int control, String wave) {
        AppFlow.clickTool(finish, R.string.race_control_tb);
        control(finish, control);
        ListPicker picker = next(finish, ListPicker.class);
        ListView pickList = picker.findViewById(R.id.list);
        AppFlow.clickRow(pickList, AppFlow.rowOf(pickList, wave));
        picker.findViewById(R.id.rightBtn_layout).performClick();
        back(picker, finish);
    }

    // ---- edit lap and split times ----

    @Test
    public void editALapTimeInLapRanks() {
        race = AppFlow.race(Race.StartType.Mass, 2);
        RaceFinish finish = startedFinish();
        Racer first = race.findRacerByBib(1);
        recordTap(finish, first);
        long tapped = first.getRaceTime();
        assertTrue(tapped < 60000);

        // the racer's lap times: the lap time becomes 2:0x.x
        editInLapRanks(first, R.string.edit_laps);
        long edited = storedWhen(r -> r.findRacerByBib(1).getRaceTime() >= 120000).findRacerByBib(1).getRaceTime();
        assertEquals(120000 + tapped % 60000, edited, 100);
    }

    @Test
    public void editASplitInLapRanks() {
        race = AppFlow.splitTime(AppFlow.race(Race.StartType.Mass, 3), 1);
        RaceFinish finish = startedFinish();
        Racer first = race.findRacerByBib(1);
        AppFlow.tap(AppFlow.box(finish, first));
        runUntil(() -> first.getLap(1) != null && first.getLap(1).getTime() > 0);
        long split = first.getLap(1).getTime();
        assertTrue(split < 60000);

        // the racer's split times: the split at lap 1 becomes 2:0x.x
        editInLapRanks(first, R.string.edit_splits);
        // the timer saves the split before the time at this timing point, which follows it
        Race stored = storedWhen(r -> r.findRacerByBib(1).getLap(1).getTime() >= 120000
                && r.findRacerByBib(1).getRaceTime() == r.findRacerByBib(1).getLap(1).getTime());
        assertEquals(120000 + split % 60000, stored.findRacerByBib(1).getLap(1).getTime(), 100);
    }

    @Test
    public void lapRanksOfTheLastLapCancelsItsTimeAndConfirmsTheNewTime() {
        race = AppFlow.race(Race.StartType.Mass, 2);
        RaceFinish finish = startedFinish();
        Racer first = race.findRacerByBib(1);
        recordTap(finish, first);

        // the racer's last lap in the running race: its time can be cancelled from the start
        LapRanks laps = lapRanks(first);
        assertNotNull(AppFlow.toolLabels(laps), AppFlow.toolButton(laps, R.string.cancel_time_tb));
        // a new lap time is confirmed as a time, not as a DNF for a lap without a time
        editInLapRanks(laps, R.string.edit_laps);
        AppFlow.idle();
        assertTrue(AppFlow.alertMessage(), AppFlow.alertMessage().startsWith("Change the time to "));
    }

    @Test
    public void splitViewTimeEditorMovedToAnotherRowEditsThatRow() {
        race = AppFlow.race(Race.StartType.Mass, 3);
        RaceFinish finish = startedFinish();
        Racer first = race.findRacerByBib(1), second = race.findRacerByBib(2);
        recordTap(finish, first);
        recordTap(finish, second);
        long firstTime = first.getRaceTime(), secondTime = second.getRaceTime();
        assertTrue(secondTime < 60000);

        // the time editor opens on racer 1's time in the split view, then racer 2's time is
        // tapped: its time becomes 2:0x.x
        AppFlow.clickTool(finish, R.string.show_splits_tb);
        clickSplitTime(finish, first);
        clickSplitTime(finish, second);
        finish.findViewById(R.id.m1).performClick();
        key(finish, R.id.two);
        key(finish, R.id.enter);
        Race stored = storedWhen(r -> r.findRacerByBib(2).getRaceTime() >= 120000);
        assertEquals(120000 + secondTime % 60000, stored.findRacerByBib(2).getRaceTime(), 100);
        assertEquals(firstTime, stored.findRacerByBib(1).getRaceTime());
    }

    @Test
    public void splitViewSortedByBibKeepsTheTappedRowHighlighted() {
        race = AppFlow.race(Race.StartType.Mass, 3);
        RaceFinish finish = startedFinish();
        Racer third = race.findRacerByBib(3);
        recordTap(finish, third);
        recordTap(finish, race.findRacerByBib(2));
        recordTap(finish, race.findRacerByBib(1));

        // sorted by bib, racer 3's row is the last one; tapping it puts the list back in time
        // order, where racer 3 leads, and its row stays the highlighted one
        AppFlow.clickTool(finish, R.string.show_splits_tb);
        AppFlow.clickTool(finish, R.string.sort_list);
        ListView splits = finish.findViewById(R.id.splitlist);
        splits.performItemClick(null, 1, 1);
        AppFlow.idle();
        ListView leader = finish.findViewById(R.id.leaderlist);
        // the leader list starts with its header row
        assertEquals(third, ((LapResult) leader.getAdapter().getItem(1)).getRacer());
        View row = leader.getAdapter().getView(1, null, leader);
        assertEquals(finish.getColor(R.color.white_gray), ((ColorDrawable) row.getBackground()).getColor());
    }

    /** Taps the time cell of the racer's row in the timing screen's split view (leader row or list). */
    private void clickSplitTime(RaceFinish finish, Racer racer) {
        for (int id : new int[] {R.id.leaderlist, R.id.splitlist}) {
            ListView list = finish.findViewById(id);
            // the leader list starts with its header row, which holds no result
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object result = list.getAdapter().getItem(i);
                if (result instanceof LapResult && ((LapResult) result).getRacer() == racer) {
                    list.getAdapter().getView(i, null, list).findViewById(R.id.time).performClick();
                    AppFlow.idle();
                    return;
                }
            }
        }
        throw new AssertionError("no split row for " + racer.getDisplayName());
    }

    private void editInLapRanks(Racer racer, int editTool) {
        editInLapRanks(lapRanks(racer), editTool);
    }

    /** The racer's lap or split times, opened from racer info as RacerInfo opens them. */
    private LapRanks lapRanks(Racer racer) {
        return launch(LapRanks.class, new Intent(app, LapRanks.class)
                .putExtra("DID", racer.getDistanceId()).putExtra("CID", 0L)
                .putExtra("Gender", Racer.Gender.None.toInteger()).putExtra("Lap", 1)
                .putExtra("RID", racer.getId()).putExtra("RacerInfo", true).putExtra("ViewOnly", false)
                .putExtra("RacerPlace", "1").putExtra("leaderlap", 1));
    }

    /**
     * The edit tool: the first time becomes 2:0x.x (minutes field, then 2, 0 for the tens of
     * seconds), and Done, whose change is confirmed first.
     */
    private void editInLapRanks(LapRanks laps, int editTool) {
        AppFlow.clickTool(laps, editTool);
        laps.findViewById(R.id.m1).performClick();
        key(laps, R.id.two);
        laps.findViewById(R.id.rightBtn_layout).performClick();
        AppFlow.idle();
        AppFlow.clickLatestDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    // ---- scan bibs ----

    @Test
    public void cameraScannerReadsBibCodes() {
        race = AppFlow.race(Race.StartType.Mass, 3);
        // the hardware set-up for a phone camera scanner: the code is the bib
        race.setUseScanner(true);
        race.setScannerType(Race.ScannerType.Phone);
        race.setBibIsChipId(true);
        race.save(false);
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        // a scanner race opens the timing screen with the scanner showing
        RaceFinish finish = startedFinish();
        com.budiyev.android.codescanner.CodeScannerView camera = finish.findViewById(R.id.qrscanner_view);
        assertTrue(camera.decode("2"));
        Racer second = race.findRacerByBib(2);
        runUntil(second::finished);
        // the scanner is ready again; a code that is no bib of the start list finishes nobody
        AppFlow.idle();
        assertTrue(camera.decode("77"));
        AppFlow.idle();
        storedWhen(r -> r.findRacerByBib(2).finished());
        assertFalse(race.findRacerByBib(1).finished() || race.findRacerByBib(3).finished());
    }

    @Test
    public void keyboardWedgeScannerTypesBibs() {
        race = AppFlow.race(Race.StartType.Mass, 3);
        race.setUseScanner(true);
        race.setScannerType(Race.ScannerType.External);
        race.save(false);
        RaceFinish finish = startedFinish();
        // the wedge types the code into the scanner field and ends it with Enter
        android.widget.EditText field = finish.findViewById(R.id.edittext);
        field.setText("0003");
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        AppFlow.idle();
        Racer third = race.findRacerByBib(3);
        runUntil(third::finished);
        assertEquals("", field.getText().toString());
    }

    // ---- trigger buttons ----

    @Test
    @Config(qualifiers = "+qwerty")
    public void arrowKeyStartsAndTimes() {
        race = AppFlow.race(Race.StartType.Mass, 2);
        race.setUseKbdButton(true);
        race.save(false);
        StartRace start = startRace();
        pressKey(start, android.view.KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        // trigger races time in the fast tap view, which opens by itself
        RaceFinish finish = next(start, RaceFinish.class);
        assertTrue(race.isStarted());
        pressKey(finish, android.view.KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        runUntil(() -> stored().getTaps().size() == 1 && stored().getTaps().get(0).getTapTime() > 0);
    }

    @Test
    @Config(qualifiers = "+qwerty")
    public void hidButtonNeedsItsKeyAndModifiers() {
        race = AppFlow.race(Race.StartType.Mass, 2);
        race.setUsePushButton(true);
        race.setButtonKey(android.view.KeyEvent.KEYCODE_F5);
        race.setAltShiftCtrl(4);
        race.save(false);
        StartRace start = startRace();
        // the key without Ctrl does nothing
        pressKey(start, android.view.KeyEvent.KEYCODE_F5, 0);
        assertFalse(race.isStarted());
        pressKey(start, android.view.KeyEvent.KEYCODE_F5, android.view.KeyEvent.META_CTRL_ON);
        RaceFinish finish = next(start, RaceFinish.class);
        pressKey(finish, android.view.KeyEvent.KEYCODE_F5, android.view.KeyEvent.META_CTRL_ON);
        runUntil(() -> stored().getTaps().size() == 1 && stored().getTaps().get(0).getTapTime() > 0);
    }

    @Test
    public void flicButtonStartsAndTimes() {
        race = AppFlow.race(Race.StartType.Mass, 2);
        // a first-generation Flic button (the trigger options' Flic, not Flic 2)
        race.setUseFlicButton(true);
        race.setIsFlic2Button(false);
        race.save(false);
        StartRace start = startRace();
        // the Flic app hands back the grabbed button
        start.onActivityResult(io.flic.lib.FlicManager.GRAB_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra(io.flic.lib.FlicManager.EXTRA_BUTTON_ID, "flic-1"));
        app.sendBroadcast(io.flic.lib.FlicBroadcastReceiver.buttonUpOrDownIntent("flic-1", false, 0, false, true));
        AppFlow.idle();
        RaceFinish finish = next(start, RaceFinish.class);
        assertTrue(race.isStarted());
        app.sendBroadcast(io.flic.lib.FlicBroadcastReceiver.buttonUpOrDownIntent("flic-1", false, 0, false, true));
        AppFlow.idle();
        runUntil(() -> stored().getTaps().size() == 1 && stored().getTaps().get(0).getTapTime() > 0);
    }

    @Test
    public void flic2ButtonPairsStartsAndTimes() {
        io.flic.flic2libandroid.Flic2Manager flic2 = io.flic.flic2libandroid.Flic2Manager.getInstance();
        for (io.flic.flic2libandroid.Flic2Button paired : flic2.getButtons())
            flic2.forgetButton(paired);
        race = AppFlow.race(Race.StartType.Mass, 2);
        race.setUseFlicButton(true);
        race.setIsFlic2Button(true);
        race.save(false);
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT);
        StartRace start = startRace();
        // no button paired yet: the app asks to press it, then scans
        AppFlow.clickLatestDialogButton(AlertDialog.BUTTON_POSITIVE);
        AppFlow.idle();
        io.flic.flic2libandroid.Flic2Button button = new io.flic.flic2libandroid.Flic2Button("80:E4:DA:00:00:01", "F2");
        flic2.completeScan(0, 0, button);
        button.ready(1000);
        AppFlow.idle();
        button.upOrDown(false, false, 1000, false, true);
        AppFlow.idle();
        RaceFinish finish = next(start, RaceFinish.class);
        assertTrue(race.isStarted());
        button.upOrDown(false, false, 1000, false, true);
        runUntil(() -> stored().getTaps().size() == 1 && stored().getTaps().get(0).getTapTime() > 0);
        assertEquals(1, flic2.getButtons().size());
    }

    // ---- photocell over Wi-Fi TCP ----

    @Test
    public void wifiPhotocellTimesFinishesAndReportsItsStatus() throws Exception {
        try (standin.PhotoCellStandIn photocell = new standin.PhotoCellStandIn(0, new ArrayList<>())) {
            int port = photocell.start();
            race = AppFlow.race(Race.StartType.Mass, 3);
            // the hardware set-up: an ALGE photocell at the finish, over Wi-Fi
            race.setUseExternalTimer(true);
            race.setUseStartGate(false);
            race.setPcType(PhotoCellTimer.PhotoCellType.AlgeTiming);
            race.setPcConnectionType(1);
            race.setPcIpAddress("127.0.0.1");
            race.setPcPort(port);
            race.setAccuracy(100);
            race.save(false);
            RaceFinish finish = startedFinish();
            runUntil(() -> race.getPcTimer() != null && race.getPcTimer().isConnected(true));

            // the status dialog: a long press on race control's photocell button
            photoCellStatus(finish);
            assertTrue(latestAlertText().contains(finish.getString(R.string.connected)));
            AppFlow.clickLatestDialogButton(AlertDialog.BUTTON_POSITIVE);
            AppFlow.idle();

            // a runner breaks the beam: a time without a bib
            photocell.add(standin.StandIn.Passing.parse("C1"));
            runUntil(() -> app.getRaceTimer().getFirstUnassignedTap() != null);
            AppFlow.idle();
            Tap beam = race.getTaps().get(0);
            assertTrue(beam.getTapTime() > 0);
            assertEquals(null, beam.getRacer());
            assertEquals(PhotoCellTimer.PhotoCellChannel.Finish, beam.getChannel());
            // the keypad gives it bib 2
            AppFlow.clickTool(finish, R.string.keypad_view);
            key(finish, R.id.key2);
            key(finish, R.id.enter);
            Racer second = race.findRacerByBib(2);
            runUntil(second::finished);
            assertEquals(beam.getTapTime(), second.getRaceTime());
        }
    }

    @Test
    public void startGateImpulseStartsTheRace() throws Exception {
        try (standin.PhotoCellStandIn gate = new standin.PhotoCellStandIn(0, new ArrayList<>())) {
            int port = gate.start();
            race = AppFlow.race(Race.StartType.Mass, 2);
            // photocells at start (channel C0) and finish, over Wi-Fi
            race.setUseExternalTimer(true);
            race.setPcType(PhotoCellTimer.PhotoCellType.AlgeTiming);
            race.setPcConnectionType(1);
            race.setPcIpAddress("127.0.0.1");
            race.setPcPort(port);
            race.setAccuracy(100);
            race.save(false);
            StartRace start = startRace();
            assertEquals(start.getString(R.string.start_from_timer), start.<Button>findViewById(R.id.startrace).getText().toString());
            runUntil(() -> race.getPcTimer() != null && race.getPcTimer().isConnected(true));
            long before = System.currentTimeMillis();
            gate.add(standin.StandIn.Passing.parse("C0"));
            runUntil(() -> shadowOf(start).peekNextStartedActivity() != null);
            next(start, RaceFinish.class);
            Race stored = storedWhen(Race::isStarted);
            assertTrue(Math.abs(stored.getStartTime() - before) < 5000);
            for (Racer racer : stored.getRacers())
                assertTrue(racer.started());
        }
    }

    @Test
    public void photocellStatusTellsWhenNothingAnswers() throws Exception {
        int port;
        try (java.net.ServerSocket free = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        race = AppFlow.race(Race.StartType.Mass, 2);
        race.setUseExternalTimer(true);
        race.setUseStartGate(false);
        race.setPcType(PhotoCellTimer.PhotoCellType.AlgeTiming);
        race.setPcConnectionType(1);
        race.setPcIpAddress("127.0.0.1");
        race.setPcPort(port);
        race.setAccuracy(100);
        race.save(false);
        RaceFinish finish = startedFinish();
        photoCellStatus(finish);
        String status = latestAlertText();
        assertTrue(status.contains(finish.getString(R.string.disconnected)));
        assertTrue(status.contains(finish.getString(R.string.check_photocell_connection)));
        AppFlow.clickLatestDialogButton(AlertDialog.BUTTON_POSITIVE);
        AppFlow.idle();
    }

    // ---- helpers ----

    /**
     * As AppFlow.next, with the lifecycle Android gives the two screens: the one that started the
     * next pauses, the next comes up, then the first stops. Screens are kept to stop them at the end.
     */
    private <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = AppFlow.startedIntent(from, expected);
        ActivityController<?> previous = null;
        for (ActivityController<?> screen : screens)
            if (screen.get() == from)
                previous = screen;
        if (previous != null)
            previous.pause();
        T next = launch(expected, intent);
        if (previous != null) {
            previous.stop();
            covered.add(previous);
            AppFlow.idle();
        }
        return next;
    }

    /**
     * The top screen has finished with a result: Android pauses it, hands the result to the screen
     * below, brings that one back and ends the top one.
     */
    private void back(Activity top, Activity below) {
        assertTrue(top.isFinishing());
        ActivityController<?> topScreen = null, belowScreen = null;
        for (ActivityController<?> screen : screens) {
            if (screen.get() == top)
                topScreen = screen;
            if (screen.get() == below)
                belowScreen = screen;
        }
        topScreen.pause();
        shadowOf(below).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
        belowScreen.restart().resume();
        covered.remove(belowScreen);
        topScreen.stop().destroy();
        AppFlow.idle();
    }

    private <T extends Activity> T launch(Class<T> cls, Intent intent) {
        T screen = AppFlow.launch(cls, intent, screens::add);
        if (app.getCurrentRace() != null)
            shownRaces.add(app.getCurrentRace());
        return screen;
    }

    /** The start list as the wizard opens it, and its Start button. */
    private StartRace startRace() {
        StartList list = launch(StartList.class, new Intent(app, StartList.class));
        list.findViewById(R.id.rightBtn_layout).performClick();
        runUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
        return next(list, StartRace.class);
    }

    /** Starts the race from StartRace as the user does and returns the timing screen. */
    private RaceFinish startedFinish() {
        StartRace start = startRace();
        start.<Button>findViewById(R.id.startrace).performClick();
        return next(start, RaceFinish.class);
    }

    /** Race control, then a long press on the photocell's button opens its status. */
    private void photoCellStatus(RaceFinish finish) {
        AppFlow.clickTool(finish, R.string.race_control_tb);
        List<ControlButton> buttons = new ArrayList<>();
        AppFlow.collect(finish.getWindow().getDecorView(), ControlButton.class, buttons);
        for (ControlButton button : buttons) {
            if (button.isShown() && race.getPcType().toString().equals(button.getTitle().toString()))
                button.performLongClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /** Clicks the button of the open control panel (racer box panel, race or lap control). */
    static void control(Activity activity, int title) {
        String wanted = activity.getString(title);
        List<ControlButton> buttons = new ArrayList<>();
        AppFlow.collect(activity.getWindow().getDecorView(), ControlButton.class, buttons);
        for (ControlButton button : buttons) {
            if (button.isShown() && wanted.equals(button.getTitle().toString())) {
                button.performClick();
                // the panel reports the click 200 ms later
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                return;
            }
        }
        StringBuilder shown = new StringBuilder();
        for (ControlButton button : buttons)
            shown.append("[").append(button.getTitle()).append(button.isShown() ? "" : " hidden").append("]");
        throw new AssertionError("no control " + wanted + " in " + shown);
    }

    /** A hardware key press (down and up) as the keyboard or HID button sends it. */
    static void pressKey(Activity activity, int keyCode, int meta) {
        long now = android.os.SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new android.view.KeyEvent(now, now, android.view.KeyEvent.ACTION_DOWN, keyCode, 0, meta));
        activity.dispatchKeyEvent(new android.view.KeyEvent(now, now, android.view.KeyEvent.ACTION_UP, keyCode, 0, meta));
        AppFlow.idle();
    }

    static boolean panelOpen(Activity activity) {
        List<ControlButton> buttons = new ArrayList<>();
        AppFlow.collect(activity.getWindow().getDecorView(), ControlButton.class, buttons);
        return buttons.stream().anyMatch(View::isShown);
    }

    static int keyId(int digit) {
        return new int[] {R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4, R.id.key5,
                R.id.key6, R.id.key7, R.id.key8, R.id.key9}[digit];
    }

    static void key(Activity activity, int id) {
        List<View> keys = new ArrayList<>();
        View root = activity.getWindow().getDecorView();
        for (View key : root.getTouchables())
            if (key.getId() == id && key.isShown())
                keys.add(key);
        if (keys.isEmpty())
            throw new AssertionError("no key " + activity.getResources().getResourceEntryName(id));
        keys.get(0).performClick();
        AppFlow.idle();
    }

    static String latestAlertText() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return AppFlow.texts(dialog.getWindow().getDecorView());
    }

    private Race stored() {
        return app.getDatabase().getRaceById(race.getId(), 127);
    }

    /**
     * The stored race once it holds the condition. The timer thread saves racers and taps while
     * the test reads, so a read can fall between two writes of one change.
     */
    private Race storedWhen(java.util.function.Predicate<Race> condition) {
        Race[] found = new Race[1];
        runUntil(() -> condition.test(found[0] = stored()));
        return found[0];
    }

    private AlertDialog openTimePicker(StartRace start) {
        SelectionView clock = start.findViewById(R.id.start_time_layout);
        clock.getSelectionView().performClick();
        AppFlow.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Taps the racer's box and waits until the timer thread has taken the tap and the screen has
     * its answer: the box shows the racer's new time. (The tap row is stored with the racer at
     * once, on the tap itself, so the database does not tell that the timer thread has handled
     * it; an answer that comes after a further tap on the box ends the correction that tap opened.)
     */
    private void recordTap(RaceFinish finish, Racer racer) {
        int lap = racer.getCurrentLap();
        RacerBox box = AppFlow.box(finish, racer);
        AppFlow.tap(box);
        runUntil(() -> racer.getCurrentLap() > lap && racer.getCurrentTime() > 0
                && AppFlow.texts(box).contains(racer.formatCurrentTime()));
    }

    /**
     * Like AppFlow.waitFor, and lets the main looper's clock move on with real time, so delayed
     * posts (countdown ticks, the start list's account check) run.
     */
    private static RuntimeException lastFailure;

    /** A condition on state the timer thread is still changing may throw: that is "not yet". */
    private static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (RuntimeException e) {
            lastFailure = e;
            return false;
        }
    }

    static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out", lastFailure);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}

package com.fenraro.webscorerforandroid;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class RaceTimer implements WebRequest.WebRequestListener {

	private Race race;
    private boolean running = false;
	private boolean exit;
    private final ArrayList<RaceEvent> eventQueue;
	private final ArrayList<Racer> resultList;
	private final ArrayList<Racer> startList;
    private Handler msgHandler;
    private Timer timer;
    private Thread thread;
    private MessageClientInterface messageClient;
    private final ArrayList<Tap> taps;
    private final ArrayList<Tap> pendingTaps;
    private int lastSynchedSequence;
    private final ArrayList<ArrayList<LapResult>> lapResults;
    private boolean moveToFirstLap;
    private boolean noLapResultSort;
    private int updateInterval;
    /**
     * Milliseconds; the last entry is Integer.MAX_VALUE, about 24.8 days.
     */
    private final int[] updateIntervals = {10*1000, 30*1000, 60 * 1000, Integer.MAX_VALUE};
    private boolean useSameTimeOption;
    public final Object synchObject;
    public final Object racerListSynchObject;

	/**
	 * Starts timing, or resumes timing of a race already marked started; a second call while
	 * running is ignored. The first branch sets up clocks and lists from scratch, the second
	 * rebuilds them from stored racers and taps.
	 */
	public void startRace(long startTime) {
        if (running) {
            return;
        }
        lastSynchedSequence = 0;
		running = true;
		exit = false;
        eventQueue.clear();

        FenraroApplication app = FenraroApplication.getInstance();
        // Index into updateIntervals, capped at 3 (the last entry); the default 1 selects 30 s.
        updateInterval = Math.min(app.getPreferences().getInt("UpdateInterval", 1), updateIntervals.length - 1);
        useSameTimeOption = app.getPreferences().getBoolean("ShowOnlySameTime", false);

        registerSettingsReceiver();

        long now;
        if (!race.isRaceStarted()) {
            clear(false);

            // A startTime of 0 means start now; the time adjustment is then subtracted.
            now = startTime == 0 ? System.currentTimeMillis() : startTime;
            now -= race.getTimeAdjustment();

            race.setTimedWithFan(!app.isPro());
            race.setOriginalTimingMode(race.getTimingMode());

            if (race.isSynchRaceClocks())
                race.setRaceDate(System.currentTimeMillis());
            else
                race.setRaceDate(now);

            if (!race.isSynchTimes()) {
                // A zero start time, or one equal to the start gate's external clock delta, is
                // still only an offset; adding now makes it an absolute clock time.
                if (race.getStartTime() == 0 || (race.useStartGate() && race.getStartTime() == race.getExternalClockDelta()))
                    race.setStartTime(race.getStartTime() + now);
            } else {
                // With synched times all times count from local midnight, so the start time is
                // today's midnight, not the tap moment.
                now = RaceUtils.milliSecondsAtMidnight(System.currentTimeMillis());
                race.setStartTime(now);
            }
            race.setRaceStartTime(now);

            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
            Log.d("START", String.format("Race clock:%s, start time:%s", sdf.format(new Date(race.getStartTime())), sdf.format(new Date(race.getRaceStartTime()))));

            if (race.useStartList()) {
                if (race.isIntervalOrPursuit()) {
                    // Interval and pursuit races put every racer, done or not, in the start list,
                    // ordered by interval.
                    startList.addAll(race.getRacers());
                    Collections.sort(startList, new RacerIntervalComparator());
                } else {
                    for (Racer r : race.getRacers()) {
                        if (r.done()) {
                            resultList.add(r);
                        } else {
                            startList.add(r);
                        }
                    }
                    Collections.sort(resultList, new RacerTimeComparator());
                }
            }
            race.save(false);

            if (race.isSplitTime() && ((race.skippedLaps() && race.isIndividualStart()) || (race.isIndividualStart() && !race.recordRaceStart() || race.isMassStart()) && ((!race.recordRaceStart() || !race.hasChipStart())))) {
                moveRacersToFirstRecordedLap();

                if (msgHandler != null) {
                    Message msg = Message.obtain();
                    msg.what = 200;
                    sendMessage(msg);
                }
            }

            if (race.chipTiming() && !race.isNFCChipTiming() && race.getChipTimingSystem() != RFIDReader.ReaderType.BRFID) {
                if (!race.multiLap()) {
                    // Non-multilap chip timing keeps a shortest lap of at least 10.
                    race.setShortestLap(Math.max(race.getShortestLap(), 10));
                    race.save(false);
                }
                initRfidReader();
            } else if (race.getRfidReader() != null) {
                stopRfidReader();
            }

            if (race.useExternalTimer()) {
                initPhotoCellTimer();
            } else if (race.getPcTimer() != null) {
                stopPhotocell();
            }
            if (msgHandler != null) {
                sendResponse(1000, 0, null, 0);
            }

            Intent intent = new Intent(RaceTimer.class.getName());
            intent.putExtra("eventtype", 1000);
            FenraroApplication.getInstance().sendBroadcast(intent);

        } else {
            for (Racer r : race.getRacers()) {
                if (r.done()) {
                    resultList.add(r);
                } else {
                    if (race.useStartList()) {
                        startList.add(r);
                    }
                }
            }
            Collections.sort(resultList, new RacerTimeComparator());
            if (race.isIntervalOrPursuit())
                Collections.sort(startList, new RacerIntervalComparator());

            taps.addAll(race.getTaps());
            Collections.sort(taps, new TapSequenceComparator());

            if (taps.size() > 0) {
                Tap tap = taps.get(taps.size() - 1);
                // New taps continue after the highest stored sequence, e.g. last tap 41 gives 42;
                // this relies on the sort by sequence just above.
                race.setSequence(tap.getSequenceNumber() + 1);
            }

            if (!race.isAtFinishTimingMode()) {
                for (Tap tap : taps) {
                    // Kept pending when the tap has no time yet but carries a lap, or a bib time
                    // without chip start, or when it has no racer and is not marked unknown.
                    if ((tap.getTapTime() == 0 && (tap.getLapNumber() != 0 || (!race.hasChipStart() && tap.getBibTime() != 0))) || (tap.getRacerId() == 0 && !tap.isUnknown())) {
                        synchronized (synchObject) {
                            pendingTaps.add(tap);
                        }
                    }
                }
            } else {
                // Walks backwards so removing an entry does not shift the ones still to be
                // visited.
                for (int i = taps.size() - 1; i >= 0; --i) {
                    Tap tap = taps.get(i);
                    if (tap.isSynched())
                        taps.remove(i);
                }
            }
            initLapResults();

            if (race.chipTiming() && !race.isNFCChipTiming() && race.getChipTimingSystem() != RFIDReader.ReaderType.BRFID) {
                initRfidReader();
            }

            if (race.useExternalTimer()) {
                initPhotoCellTimer();
            }
        }

        if (race.getRole() == Race.DeviceRole.Server || race.isSyncStartMaster())
            initMessageServer();
        else if (race.getRole() == Race.DeviceRole.Client || race.isSyncStartClient()) {
            // A client is created only when none exists or the existing one has no device.
            if (messageClient == null || messageClient.getDevice() == null) {
                if (race.getSynchMode() == Race.SynchMode.Bluetooth) {
                    String address = app.getPreferences().getString("BluetoothServerAddress", null);
                    if (address != null && BluetoothAdapter.checkBluetoothAddress(address)) {
                        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                        if (adapter != null) {
                            BluetoothDevice device = adapter.getRemoteDevice(address);
                            if (device != null)
                                initMessageClient(device);
                        }
                    }
                } else {
                    // The websocket client needs Android 7.0 (API 24); on older versions no client
                    // is created.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        String url = MessageWebSocket.urlToWSUrl(FenraroApplication.webServiceUrl);
                        initMessageClient(url);
                    } else {
                        Log.d("START", "Websocket requires Android 7.0+");
                    }
                }
            }
        }

        // Daemon thread, so it does not keep the process alive on its own.
        thread = new Thread(this::runRace);
        thread.setDaemon(true);
        thread.setName("RaceTimer");
        thread.start();

        timer = null;

        if (race.hasIntervals() || (race.hasChipStart() && !race.isIndividualStart() && !race.isReadDelayExpired())) {
            startTimerTask();
        }

        if (race.liveRace()) {
            // Delay between 500 and 2400 ms.
            int delay = (int)(100 + 1900 * Math.random()) + 500;
            Log.d("START", String.format("Start live updater with delay %d", delay));
            new Handler().postDelayed(this::startLiveUpdates, delay);
        }
	}

    private void startTimerTask() {
        if (timer != null)
            return;

        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                RaceEvent e = new RaceEvent(1);
                addEvent(e);
            }
        };

        // First run is immediate, then every 250 ms; each run queues an event of type 1. The null
        // check above keeps this to one timer at a time.
        timer.scheduleAtFixedRate(task, 0, 250);
    }

    public void restartRace(RaceEvent e) {
		clear(true);
		race.setExternalClockDelta(0);
		race.setStartTime(0);
		race.setRaceStartTime(0);
		race.setTimeAdjustment(0);
		race.resetSequence();
		race.setPaused(false);
		race.setReadDelayExpired(false);
		race.setScannerView(false);
		race.setSignalStart(false);
		race.resetSeriesIds();
		startList.clear();

		DatabaseOpenHelper dh = FenraroApplication.getInstance().getDatabase();
		// Changes are committed only if setTransactionSuccessful is reached; endTransaction runs
		// in every case.
		dh.beginTransaction();
        try {
            if (race.isSplitTime()) {
                if (race.recordRaceStart()) {
                    race.deleteTaps();
                }
                if (race.timeLimited()) {
                    race.resetRecordedLaps();
                }
            }
            // Option 32 keeps the racers, waves and distances exactly as they are.
            if (!e.isOptionSet(32)) {
                if (race.useStartList()) {
                    ArrayList<Racer> deleteList = new ArrayList<>();
                    // Unknown racers are collected first and deleted after the loop, so the racer
                    // list is not changed while it is iterated.
                    for (Racer racer : race._getRacers()) {
                        if (racer.isUnknownRacer()) {
                            deleteList.add(racer);
                        } else {
                            racer.restart(false, true);
                        }
                    }
                    for (Racer racer : deleteList) {
                        race.deleteRacer(racer);
                    }
                    for (Wave w : race.getWaves()) {
                        w.restart(false);
                        // Restores the interval saved before any pause shift; a negative value
                        // means the wave was never shifted.
                        if (w.getOriginalInterval() >= 0) {
                            w.setInterval(w.getOriginalInterval());
                        }
                        w.save();
                    }
                    for (Distance d : race.getDistances()) {
                        d.restart();
                    }
                } else {
                    race.deleteAllRacers(0);
                }
            }

            race.save(false);
            dh.setTransactionSuccessful();
        }
		finally
        {
            dh.endTransaction();
        }

        if (race.liveRace()) {
            eraseLiveData();
            if (race.isSplitTime()) {
                stopStatusUpdates();
            }
        }

		stopExternalDevice();

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		// Cleared only after the devices are stopped and the timer is cancelled.
		running = false;
		exit = true;

		if (msgHandler != null) {
			Message msg = Message.obtain();
			msg.what = e.getEventType();
            // The event context is narrowed to int for the message.
            msg.arg1 = (int) e.getContext();
			sendMessage(msg);
		}

        unregisterSettingsReceiver();

        Intent intent = new Intent(RaceTimer.class.getName());
        intent.putExtra("eventtype", e.getEventType());
        FenraroApplication.getInstance().sendBroadcast(intent);
	}

    public void pauseRace(RaceEvent e) {
        race.setPaused(true);
        race.save(false);

        if (msgHandler != null) {
            Message msg = Message.obtain();
            msg.what = e.getEventType();
            sendMessage(msg);
        }

        Intent intent = new Intent(RaceTimer.class.getName());
        intent.putExtra("eventtype", e.getEventType());
        FenraroApplication.getInstance().sendBroadcast(intent);
    }

    public void resumeRace(RaceEvent e) {
        recalcStartTimes();
        race.setPaused(false);
        race.save(false);

        if (msgHandler != null) {
            Message msg = Message.obtain();
            msg.what = e.getEventType();
            sendMessage(msg);
        }

        Intent intent = new Intent(RaceTimer.class.getName());
        intent.putExtra("eventtype", e.getEventType());
        FenraroApplication.getInstance().sendBroadcast(intent);
    }

    public void loadRace(Race race) {
		// Selecting the race that is already running does nothing.
		if (race == this.race && running)
			return;

		this.race = race;
		loadRace();
	}

	public void loadRace() {
		Log.d("LOAD", String.format("Load current race %s", race.getName()));
        long startTime = System.currentTimeMillis();

		running = true;
		exit = false;
        eventQueue.clear();
		clear(false);
		startList.clear();

        registerSettingsReceiver();

        resultList.addAll(race.getRacers());
		synchronized (racerListSynchObject) {
			Collections.sort(resultList, new RacerTimeComparator());
			if (race.reverseResults()) {
				Collections.reverse(resultList);
			}
            try {
                // The flag stays set for the whole rebuild and is cleared in finally even on an
                // exception; sorting is then done once explicitly.
                noLapResultSort = true;
                initLapResults();
                sortLapResults();
            } finally {
                noLapResultSort = false;
            }
        }

		taps.clear();
		taps.addAll(race.getTaps());
		sortTaps(9);

        Log.d("LOAD", String.format("Load (%d) complete:%f", resultList.size(), (System.currentTimeMillis() - startTime) / 1000d));

        thread = new Thread(this::runRace);
        thread.setDaemon(true);
        thread.setName("RaceTimer");
        thread.start();
	}

    public void reloadRace(RaceEvent e) {
        race = e.getRace();
        FenraroApplication.getInstance().replaceCurrentRace(race);
        synchronized (synchObject) {
            taps.clear();
            resultList.clear();
            resultList.addAll(race.getRacers());
            Collections.sort(resultList, new RacerTimeComparator());
            if (race.reverseResults()) {
                Collections.reverse(resultList);
            }
            try {
                noLapResultSort = true;
                initLapResults();
                sortLapResults();
            } finally {
                noLapResultSort = false;
            }
        }
        taps.addAll(race.getTaps());
        sortTaps(9);

        Intent intent = new Intent(RaceTimer.class.getName());
        intent.putExtra("eventtype", 200);
        FenraroApplication.getInstance().sendBroadcast(intent);
    }

    private void recalcStartTimes() {
        int startInterval = race.getStartInterval();

        if (race.isIntervalStart()) {
            Racer firstRacer = null;
            for (Racer r : startList) {
                if (r.started() || r.DNS())
                    continue;

                if (firstRacer == null
                        || r.getInterval() < firstRacer.getInterval())
                    firstRacer = r;
            }
            // Seconds since the race clock started.
            long runningTime = (System.currentTimeMillis() - race.getStartTime()) / 1000;
            if (firstRacer != null && (runningTime + startInterval > firstRacer.getIntervalSeconds())) {
                // Example: startInterval 30, 100 s elapsed, first unstarted racer due at 90 s:
                // delta = (100-90)/30 + 2 = 2, so every unstarted racer moves two intervals later.
                int delta = (int)((runningTime - firstRacer.getIntervalSeconds()) / startInterval + 2);
                for (Racer r : startList) {
                    if (r.started())
                        continue;
                    // A negative original interval means none was stored, so only the first shift
                    // records it and later shifts keep the true original.
                    if (r.getOriginalInterval() < 0) {
                        r.setOriginalInterval(r.getInterval());
                    }
                    r.setInterval(r.getInterval() + delta);
                    r.save(false);
                }
            }
        } else if (race.isIntervalWaveStart()) {
            Wave firstWave = null;
            // Waves are pushed out to at least 20 s ahead, even when the start interval is
            // shorter.
            long intervalOffset = Math.max(20, startInterval);
            for (Wave w : race.getWaves()) {
                if (w.started())
                    continue;

                if (firstWave == null
                        || w.getInterval() < firstWave.getInterval()) {
                    firstWave = w;
                }
            }
            long runningTime = (System.currentTimeMillis() - race.getStartTime()) / 1000;
            if (firstWave != null && (runningTime + intervalOffset > (long) firstWave.getInterval() * startInterval)) {
                // Shifts waves far enough ahead that the first unstarted wave starts at least
                // intervalOffset seconds from now. Example: startInterval 10, offset 20, 200 s
                // elapsed, first wave at interval 19 (190 s): delta = 10/10 + 20/10 = 3, so that
                // wave moves to interval 22 (220 s).
                int delta = (int)((runningTime - (long) firstWave.getInterval() * startInterval) / startInterval + intervalOffset / startInterval);
                for (Wave w : race.getWaves()) {
                    if (w.started())
                        continue;

                    if (w.getOriginalInterval() < 0) {
                        w.setOriginalInterval(w.getInterval());
                    }

                    w.setInterval(w.getInterval() + delta);
                    w.save();
                }
            }
        }
    }

    private void initLapResults() {
		lapResults.clear();
		for (Racer r : race.getRacers()) {
			Lap lap;
			int lapnum = 0;
			// Laps are numbered from 1, so this visits laps 1 to size.
			while (lapnum < r.getLaps().size()) {
				lapnum++;
				lap = r.getLap(lapnum);
				saveLapTime(r, lap, false);
			}
		}
		Intent intent = new Intent(RaceTimer.class.getName());
		intent.putExtra("eventtype", 201);
		FenraroApplication.getInstance().sendBroadcast(intent);
	}

	private void moveRacersToFirstRecordedLap() {
		DatabaseOpenHelper dh = FenraroApplication.getInstance().getDatabase();
		dh.beginTransaction();
        try {
            // The flag is cleared in finally, even when the transaction fails.
            moveToFirstLap = true;
            for (Racer r : race.getRacers()) {
                if (!race.isIndividualStart() || !race.recordRacerStart(r)) {
                    moveRacerToFirstRecordedLap(r);
                }
            }
            dh.setTransactionSuccessful();
        }
		finally {
            dh.endTransaction();
            moveToFirstLap = false;
        }
		sortLapResults();
		Collections.sort(resultList, new RacerTimeComparator());
	}

	private void moveRacerToFirstRecordedLap(Racer r) {
		// Capped at lapCount + 1 so a racer whose first recorded lap lies beyond the distance
		// lands past the last lap and is finished below. Example: 3 laps, firstLap 5 gives 4.
		int firstLapToRecord = Math.min(r.firstLap(), r.getDistance().getLapCount() + 1);
		if ((firstLapToRecord > 1 && r.getCurrentLap() < firstLapToRecord) ||
				(!r.started() && race.isIndividualStart() && !race.recordRacerStart(r))) {
			if (r.started()) {
				// Absolute time of the lap being closed: racer start plus elapsed current time.
				long lapTime = r.getStartTime() + r.getCurrentTime();
				saveLapTime(r, r.createNewLap(r.getCurrentLap(), 0, lapTime));
                r.setCurrentLap(moveRacerToNextLap(r, lapTime));
			} else {
				r.setStarted(true);
				// Start time is stored relative to the race clock: the recorded race start minus
				// the clock start.
				r.setStartTime(race.getRaceStartTime() - race.getStartTime());
				r.setCurrentTime(0);
                r.setCurrentLap(moveRacerToNextLap(r, r.getStartTime()));
			}
			// Past the last lap, the racer finishes at its start with race time 0 and moves from
			// the start list to the results.
			if (r.getCurrentLap() > r.getDistance().getLapCount()) {
				r.setFinished(true);
				r.setFinishTime(r.getStartTime());
				r.setRaceTime(0);
				startList.remove(r);
				resultList.add(r);
			}
			r.save(false);
		}
	}
}

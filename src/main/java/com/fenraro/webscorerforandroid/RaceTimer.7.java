package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class RaceTimer implements WebRequest.WebRequestListener {
    private final ArrayList<Tap> taps;
    // Accessed in synchronized blocks on racerListSynchObject
    private final ArrayList<Racer> startList;
    private final HashMap<String, Integer> unassignedTags;
    public final Object racerListSynchObject;
    private Race race;
    // Accessed in synchronized blocks on racerListSynchObject
    private final ArrayList<Racer> resultList;
    private Handler msgHandler;
    private boolean startOnly;
    private int firstLap;

    private void updateRaceStartTime(RaceEvent event) {
        long startTime = System.currentTimeMillis();
        long newStartTime = event.getTime();
        // Positive diff means the start moved earlier, so every elapsed time grows by diff. With
        // an old start of 10000 and a new one of 8000, diff is 2000 and the racers' current times
        // gain 2000 ms.
        long diff = race.getStartTime() - newStartTime;
        if (Math.abs(diff) >= 500) {
            // Don't change start time if this is a synchronized clock for a mass start
            if (race.getStartType() != Race.StartType.Mass || !race.isSynchRaceClocks()) {
                // If both start fields were equal, they stay equal. Otherwise raceStartTime is
                // shifted by the same amount so the gap between them is kept.
                if (race.getStartTime() == race.getRaceStartTime()) {
                    race.setRaceStartTime(newStartTime);
                } else
                    race.setRaceStartTime(race.getRaceStartTime() - diff);
                race.setStartTime(newStartTime);
                // Change the race date to match the new race start time
                race.setRaceDate(newStartTime);
            }
            // These locals shadow the fields of the same names. This method never calls
            // adjustRacerStartTime, so the fields are left as they were.
            boolean startOnly = race.recordStartOnly();
            int firstLap = race.firstRecordedLap();
            boolean hasChipStart = race.hasChipStart();
            DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
            db.beginTransaction();
            try {
                for (Racer racer : race.getRacers()) {
                    // Only racers past the first recorded lap in a race that records more than
                    // starts have times to shift. Others keep their stored values.
                    if (racer.started() && !startOnly && racer.getCurrentLap() > firstLap) {
                        // A chip start that was updated per racer keeps its race time; only the
                        // start is moved by diff.
                        if (hasChipStart && racer.isStartTimeUpdated())
                            racer.setStartTime(racer.getStartTime() + diff);
                        else {
                            racer.setCurrentTime(racer.getCurrentTime() + diff);
                            if (racer.getRaceTime() > 0)
                                racer.setRaceTime(racer.getRaceTime() + diff);
                            // Synchronized mass clocks leave the race start fields untouched
                            // above, so the shift is applied to the racer's own start instead.
                            if (race.getStartType() == Race.StartType.Mass && race.isSynchRaceClocks())
                                racer.setStartTime(racer.getStartTime() - diff);
                            Lap lap = racer.getLap(racer.firstLap());
                            if (lap != null) {
                                lap.setTime(lap.getTime() + diff);
                                lap.save();
                            }
                        }
                        for (Lap lap : racer.getLaps()) {
                            lap.setTapTime(lap.getTapTime() + diff);
                            lap.save();
                        }
                        racer.save(false);
                    }
                }
                // Runs inside the same transaction, so racer, lap and tap shifts commit or roll
                // back together.
                adjustTapTimes(diff);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            Log.d("URST", String.format("Completed:%f", (System.currentTimeMillis() - startTime) / 1000.0));
            // Saved after the transaction has ended, so it isn't rolled back with it.
            race.save(false);
            initLapResults();
        }
        // The response is sent even when the change was under 500 ms and nothing was altered.
        if (msgHandler != null)
            sendResponse(200, event.getCategory(), null, 0, 0L);
        if (event.isOptionSet(16)) {
            // Broadcast this status update
            Intent serviceIntent = new Intent(RaceTimer.class.getName());
            serviceIntent.putExtra("eventtype", 200);
            FenraroApplication.getInstance().sendBroadcast(serviceIntent);
        }
    }

    private void updateRacerStartTime(RaceEvent event) {
        Racer racer = event.getRacer();
        long eventTime = event.getTime();

        long diff;
        int perInterval = race.getRacersPerInterval();
        if (race.isIntervalOrPursuit() && !race.useStartGate()) {
            // Use the new racer order (interval), if necessary, to adjust start time (interval).
            diff = (long) (racer.getInterval() / perInterval - event.getSequence() / perInterval) * race.getStartInterval() * 1000L;
        } else {
            // Get the difference between this racer's start time and the new start time.
            diff = racer.getStartTime() - eventTime;
        }

        Lap lap = null;
        long firstLapTime = -1;
        // firstLapTime stays -1 when there is no first lap or the race uses lap order, which
        // disables the second test below.
        if (race.multiLap() && !race.lapOrder() && (lap = racer.getLap(1)) != null)
            // Get the time for the first lap.
            firstLapTime = lap.getTime();
        // Rejected when a finished racer's finish is before the new start, or when lap 1 would
        // become zero or negative. For example, lap 1 at 20000 with diff -25000 gives -5000.
        if (racer.finished() && ((racer.getFinishTime() < eventTime && !race.recordStartOnly()) ||
                (firstLapTime >= 0 && firstLapTime + diff <= 0))) {
            // The new start time would give a negative time, so only force it if asked to
            String errorMessage = null;
            // With option 2097152 the start time is written anyway, but lap and race times are not
            // recomputed. An error is still reported unless an interval or pursuit sequence is
            // supplied.
            if (event.isOptionSet(2097152)) {
                racer.setStartTime(eventTime);
                if (race.isIntervalOrPursuit() && event.getSequence() >= 0) {
                    // Since we forced it, we need to update the interval as well
                    racer.setInterval(event.getSequence());
                } else {
                    errorMessage = FenraroApplication.getContext().getString(R.string.error_negative_time);
                }
            } else {
                errorMessage = FenraroApplication.getContext().getString(R.string.error_negative_time);
            }

            if (errorMessage != null && event.isOptionSet(16)) {
                // Broadcast an error
                Intent serviceIntent = new Intent(RaceTimer.class.getName());
                serviceIntent.putExtra("eventtype", 4000);
                serviceIntent.putExtra("errormessage", errorMessage);
                FenraroApplication.getInstance().sendBroadcast(serviceIntent);
            }
        } else if (Math.abs(diff) >= race.getTimeDelta()) {
            if (racer.started()) {
                // Must be set before adjustRacerStartTime, which reads these fields.
                startOnly = race.recordStartOnly();
                firstLap = race.firstRecordedLap();

                // If the adjustment succeeded, adjust the start tap time, if any, as well
                if (adjustRacerStartTime(racer, eventTime, diff)) {
                    // The interval follows the new sequence only when the time adjustment
                    // succeeded.
                    if (race.isIntervalOrPursuit() && event.getSequence() >= 0)
                        racer.setInterval(event.getSequence());
                    if (!race.isCompleted() && (race.isIndividualStart() || race.isIntervalOrPursuit() && race.useStartGate())) {
                        Tap tap = findRacerTap(racer, 0);
                        if (tap != null) {
                            tap.setTapTime(eventTime);
                            tap.save();
                        }
                    }
                    if (race.mixedRelayRace()) {
                        MemberUpdater updater = new MemberUpdater(racer, 10);
                        updater.time = eventTime;
                        updater.diff = diff;
                        updater.doUpdate();
                    }
                    initLapResults();
                }
            } else {
                // A racer not yet started gets only a new order; both interval fields are set so
                // the original matches the new slot.
                if (race.isIntervalOrPursuit() && event.getSequence() >= 0) {
                    racer.setInterval(event.getSequence());
                    racer.setOriginalInterval(event.getSequence());
                }
            }
            // If an interval start, need to re-sort
            if (race.isStarted() && race.isIntervalOrPursuit()) {
                synchronized (racerListSynchObject) {
                    Collections.sort(startList, new RacerIntervalComparator());
                }
            }
            // Saved even when adjustRacerStartTime refused the change.
            racer.save(false);
        }

        if (msgHandler != null)
            sendUpdate(event.getContext(), racer, 0);
        if (event.isOptionSet(16)) {
            // Broadcast this status update
            Intent serviceIntent = new Intent(RaceTimer.class.getName());
            serviceIntent.putExtra("eventtype", 4);
            serviceIntent.putExtra("racerid", racer.getId());
            FenraroApplication.getInstance().sendBroadcast(serviceIntent);
        }
    }

    private void updateWaveStartTime(RaceEvent event) {
        Wave wave = event.getWave();
        long newStartTime = event.getTime();
        // Set for adjustRacerStartTime below.
        startOnly = race.recordStartOnly();
        firstLap = race.firstRecordedLap();
        boolean hasChipStart = race.hasChipStart();
        long diff = wave.getStartTime() - newStartTime;
        // Waves use half the racer threshold, e.g. a delta of 1000 accepts changes of 500 and up.
        if (Math.abs(diff) >= race.getTimeDelta() / 2) {
            // A negative time moves the race start back, sets this wave to 0:00
            // and shifts the other started waves forward by the same amount.
            long timeChange = 0;
            // A negative new start moves the race start earlier by its size. With -3000 the race
            // start drops 3000 ms, all taps and other started waves move +3000, and this wave
            // becomes 0.
            if (newStartTime < 0) {
                // Change the race start time (plus update other wave start times)
                DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
                db.beginTransaction();
                try {
                    timeChange = Math.abs(newStartTime);
                    if (race.getStartTime() == race.getRaceStartTime())
                        race.setRaceStartTime(race.getRaceStartTime() + newStartTime);
                    race.setStartTime(race.getStartTime() + newStartTime);
                    // Change the race date to match the new race start time
                    race.setRaceDate(race.getStartTime());
                    // Adjust all existing tap times
                    adjustTapTimes(-newStartTime);
                    race.save(false);
                    // Adjust the start times of existing waves (but not the one we're changing)
                    for (Wave waveData : race.getWaves()) {
                        // This wave is skipped because it is set to 0 afterwards.
                        if (waveData != wave && waveData.started()) {
                            waveData.setStartTime(waveData.getStartTime() + timeChange);
                            for (Racer racerData : waveData.getRacers()) {
                                if (racerData.started()) {
                                    // Chip-start racers keep their own offset; the others snap to
                                    // the wave start.
                                    if (hasChipStart && racerData.isStartTimeUpdated())
                                        racerData.setStartTime(racerData.getStartTime() + timeChange);
                                    else
                                        racerData.setStartTime(waveData.getStartTime());
                                    // Shift the lap tap times by the same amount
                                    if (!startOnly && racerData.getCurrentLap() > firstLap) {
                                        for (Lap lap : racerData.getLaps()) {
                                            lap.setTapTime(lap.getTapTime() + timeChange);
                                            lap.save();
                                        }
                                    }
                                    racerData.save(false);
                                }
                            }
                            waveData.save();
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                // diff keeps the old value minus the negative time, e.g. old 0 and new -3000 gives
                // diff 3000. The wave's racers below are therefore shifted by 3000 to start at 0.
                newStartTime = 0;
            }
            wave.setStartTime(newStartTime);
            wave.save();
            DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
            db.beginTransaction();
            try {
                // Change all wave racer (and possibly lap) start times to match new wave start time.
                for (Racer racer : wave.getRacers()) {
                    if (racer.started()) {
                        if (hasChipStart && racer.isStartTimeUpdated()) {
                            // In this wave, chip-start racers move only when the race start itself
                            // moved.
                            if (timeChange > 0)
                                // Increase this racer's start time to adjust for wave start time change
                                racer.setStartTime(racer.getStartTime() + timeChange);
                        } else {
                            adjustRacerStartTime(racer, newStartTime, diff);
                        }
                        // Shift the lap tap times by the same amount
                        if (!startOnly && racer.getCurrentLap() > firstLap) {
                            for (Lap lap : racer.getLaps()) {
                                lap.setTapTime(lap.getTapTime() + timeChange);
                                lap.save();
                            }
                        }
                        racer.save(false);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            initLapResults();
        }
        if (msgHandler != null)
            sendResponse(200, event.getCategory(), null, 0, 0L);
    }

    private void adjustWaveStartTimes(long timeDiff) {
        // Only forward shifts are applied. Racer starts are overwritten with the wave start,
        // replacing any per-racer offset.
        if (timeDiff <= 0)
            return;
        for (Wave wave : race.getWaves()) {
            if (wave.started()) {
                wave.setStartTime(wave.getStartTime() + timeDiff);
                wave.save();
                for (Racer racer : wave.getRacers()) {
                    if (racer.started()) {
                        racer.setStartTime(wave.getStartTime());
                        racer.save(false);
                    }
                }
            }
        }
    }

    private void reconfigRacer(RaceEvent event) {
        // Change the wave, if any, and start time. Optionally finish.
        Racer racer = event.getRacer();
        Wave wave = event.getWave();
        startOnly = race.recordStartOnly();
        firstLap = race.firstRecordedLap();
        if (wave != null && race.isWaveStart()) {
            if (wave.started() && racer.started()) {
                // Option 8192 snaps the start to the wave and keeps the race time: wave start
                // 60000 and race time 300000 give a finish of 360000.
                if (event.isOptionSet(8192)) {
                    racer.setStartTime(wave.getStartTime());
                    if (racer.finished() && racer.getRaceTime() > 0) {
                        racer.setFinishTime(racer.getStartTime() + racer.getRaceTime());
                    }
                } else {
                    long diff = racer.getStartTime() - wave.getStartTime();
                    if (Math.abs(diff) >= race.getTimeDelta()) {
                        adjustRacerStartTime(racer, wave.getStartTime(), diff);
                    }
                }
            } else if (wave.started() && !racer.started()) {
                startRacer(racer, wave.getStartTime(), null);
            } else if (!wave.started() && racer.started()) {
                // A started racer in an unstarted wave is reset and returned to the start list.
                racer.restart(false, false);
                synchronized (racerListSynchObject) {
                    if (resultList.contains(racer)) {
                        resultList.remove(racer);
                        startList.add(racer);
                        if (race.isIntervalOrPursuit())
                            Collections.sort(startList, new RacerIntervalComparator());
                    }
                }
            }
        }
        long distanceId = event.getDistance();
        // A distance id of 0 leaves the distance unchanged.
        if (distanceId != 0) {
            Distance distance = race.getDistance(distanceId);
            if (distance != null) {
                // The racer is past the last lap of the new distance. With 3 laps and currentLap
                // 5, the finish becomes lap 3's tap time, lap 4 is deleted and currentLap becomes
                // 4. Lap 3 must exist, since its result is used without a null check.
                if (distance.getLapCount() < racer.getCurrentLap() && !racer.done()) {
                    // If they were previously on the course and are now finished
                    racer.setFinished(true);
                    long lapTime = racer.getLap(distance.getLapCount()).getTapTime();
                    racer.setFinishTime(lapTime);
                    racer.setRaceTime(lapTime - racer.getStartTime());
                    racer.setCurrentTime(racer.getRaceTime());
                    for (int lapNumber = racer.getCurrentLap() - 1; lapNumber > distance.getLapCount(); --lapNumber) {
                        Lap lap = racer.getLap(lapNumber);
                        if (lap != null)
                            racer.deleteLap(lap);
                    }
                    racer.setCurrentLap(distance.getLapCount() + 1);
                    // The lists are moved only while the race is active.
                    if (race.isRaceActive()) {
                        synchronized (racerListSynchObject) {
                            startList.remove(racer);
                            resultList.add(racer);
                            Collections.sort(resultList, new RacerTimeComparator());
                        }
                    }
                } else if (distance.getLapCount() >= racer.getCurrentLap() && racer.finished()) {
                    // If they were previously finished and are now on the course
                    racer.setFinished(false);
                    racer.setZombie(false);
                    racer.setRaceTime(0);
                    if (race.isRaceActive()) {
                        synchronized (racerListSynchObject) {
                            resultList.remove(racer);
                            startList.add(racer);
                            if (race.isIntervalOrPursuit())
                                Collections.sort(startList, new RacerIntervalComparator());
                        }
                    }
                }
            }
        }
        racer.save(false);
        initLapResults();
        if (msgHandler != null)
            sendUpdate(event.getContext(), racer, 0);
        if (event.isOptionSet(16)) {
            // Broadcast this status update
            Intent serviceIntent = new Intent(RaceTimer.class.getName());
            serviceIntent.putExtra("eventtype", 4);
            serviceIntent.putExtra("racerid", racer.getId());
            FenraroApplication.getInstance().sendBroadcast(serviceIntent);
        }
    }

    private void assignChipDetectsToRacers(RaceEvent event) {
        if (taps.isEmpty())
            return;
        Racer currentRacer = event.getRacer();
        if (currentRacer != null) {
            // Find chip detects to assign to this racer
            assignChipDetectsToRacer(event, currentRacer);
        } else {
            // Try to assign chip detects to every racer still on the start list
            synchronized (racerListSynchObject) {
                // Walks backwards because assignChipDetectsToRacer can remove the current racer
                // from startList, and removing behind the index keeps the remaining indices valid.
                // The lock is reentrant, so the nested synchronized blocks don't deadlock.
                for (int i = startList.size() - 1; i >= 0; --i) {
                    currentRacer = startList.get(i);
                    if (!currentRacer.done())
                        assignChipDetectsToRacer(event, currentRacer);
                }
            }
        }
    }

    private void assignChipDetectsToRacer(RaceEvent event, Racer racer) {
        String oldRfidTag = null;
        String newRfidTag = null;
        String oldRfidTag2 = null;
        oldRfidTag = racer.getRfidTag();
        if (race.getTagCount() > 1)
            oldRfidTag2 = racer.getRfidTag2();
        // Option 536870912 drops all earlier assignments so detections are matched again from
        // scratch.
        if (event.isOptionSet(536870912))
            unassignRacerChipDetects(racer);
        boolean changed = false;
        if (racer.isFinished() && racer.getCurrentLap() > racer.getDistance().getLapCount()) {
            // Already finished, no more taps to assign
        } else {
            for (Tap tap : taps) {
                // The racer's finished state and lap are re-read for every tap rather than once
                // before the loop. A tap must be unassigned, carry a tag and be at or after the
                // racer's start. Matching is by team in relays, by the racer's tag or tags, or by
                // bib when the bib is the chip id.
                if (tap.getRacer() == null && tap.getRfidTag() != null && tap.getTapTime() >= racer.getStartTime() &&
                        !racer.finished() && racer.getCurrentLap() <= racer.getDistance().getLapCount() &&
                        (race.relayRace() ?
                                race.findTeamByTag(tap.getRfidTag()) == racer :
                                !race.bibIsChipId() ?
                                        race.rfidTagMatch(tap.getRfidTag(), oldRfidTag) ||
                                                race.rfidTagMatch(tap.getRfidTag(), oldRfidTag2) :
                                        race.rfidTagMatch(tap.getRfidTag(), racer.getBib()))) {
                    newRfidTag = tap.getRfidTag();
                    racer.clearDnsDnfDsq();
                    // Individual-start races are not started from a chip detection.
                    if (!racer.started() && !race.isIndividualStart()) {
                        startRacer(racer);
                    }
                    tap.setRacer(racer);
                    tap.save();
                    RaceEvent e = new RaceEvent(2);
                    e.setTap(tap);
                    e.addOption(65540);
                    addTap(e, true, false);
                    unassignedTags.remove(newRfidTag);
                    changed = true;
                }
            }
        }
        if (changed) {
            // In a completed race, a racer who still has not finished is marked DNF.
            if (race.isCompleted() && !racer.isFinished()) {
                racer.setDNF(true);
                // Also add DNFS to result list, for display
                synchronized (racerListSynchObject) {
                    startList.remove(racer);
                    if (!resultList.contains(racer)) {
                        resultList.add(racer);
                        Collections.sort(resultList, new RacerTimeComparator());
                    }
                }
            }
            racer.save(true);
            if (event.isOptionSet(16)) {
                // Broadcast this status update
                Intent serviceIntent = new Intent(RaceTimer.class.getName());
                serviceIntent.putExtra("eventtype", 4);
                serviceIntent.putExtra("racerid", racer.getId());
                FenraroApplication.getInstance().sendBroadcast(serviceIntent);
            }
            if (msgHandler != null)
                sendUpdate(event.getContext(), racer, 1, 512L);
        }
    }

    private void unassignRacerChipDetects(Racer racer) {
        Log.d("RT", String.format("Unassign racer '%s' chip detects", racer.getDisplayName()));

        // The lap count is read once, so cancelRacerLap is called once for every lap present at
        // entry.
        for (int i = racer._getLaps().size() - 1; i >= 0; --i)
            cancelRacerLap(racer);
        for (Tap tap : taps) {
            if (tap.getRacer() == racer) {
                tap.setRacer(null);
                tap.setUnknown(true);
                // A tag seen on several taps keeps the lap number of the last one processed.
                unassignedTags.put(tap.getRfidTag(), tap.getLapNumber());
                tap.save();
            }
        }
        racer.clearDnsDnfDsq();
        racer.save(true);
    }

    /**
     * Reads the startOnly and firstLap fields, so every caller must set them from the race first.
     * Returns false only when a finished racer's race time would go negative; every other path
     * saves and returns true.
     */
    private boolean adjustRacerStartTime(Racer racer, long newStartTime, long diff) {
        if (!startOnly && racer.getCurrentLap() > firstLap && racer.getRaceTime() > 0 && racer.getRaceTime() + diff < 0)
            // Not a valid start time adjustment. It would give a negative finish time.
            return false;
        // The right side is the time elapsed since the local race start. A new start still in the
        // future resets an interval or pursuit racer so the timer starts them again. Other start
        // types change nothing here but still return true.
        if (newStartTime > (System.currentTimeMillis() - race.getLocalStartTime())) {
            if (race.isIntervalOrPursuit()) {
                // Start time has changed. Set the racer back to a starting state so the timer will
                // start again for this racer at the new start time
                racer.restart(true, false);
                startTimerTask();
            }
        } else {
            racer.setStartTime(newStartTime);
            if (!startOnly && racer.getCurrentLap() > firstLap) {
                racer.setCurrentTime(racer.getCurrentTime() + diff);
                if (racer.getRaceTime() > 0)
                    racer.setRaceTime(racer.getRaceTime() + diff);
                Lap lap = racer.getLap(racer.firstLap());
                if (lap != null) {
                    lap.setTime(lap.getTime() + diff);
                    lap.save();
                }
            }
        }
        racer.save(false);
        return true;
    }

    private void adjustTapTimes(long timeChange) {
        for (Tap tap : taps) {
            if (tap.getTapTime() > 0) {
                // The bib time moves only when it matched the tap time. Taps at 0 or below are
                // left as they are.
                if (tap.getBibTime() == tap.getTapTime())
                    tap.setBibTime(tap.getBibTime() + timeChange);
                tap.setTapTime(tap.getTapTime() + timeChange);
                tap.save();
            }
        }
    }

    public void startExternalDevice(Activity activity) {
        if (race.chipTiming()) {
            // NFC and BRFID systems need setup only for BNFC; other chip systems use the RFID
            // reader.
            if (race.isNFCChipTiming() || race.getChipTimingSystem() == RFIDReader.ReaderType.BRFID) {
                if (race.getChipTimingSystem() == RFIDReader.ReaderType.BNFC)
                    initNFCReader(activity);
            } else
                initRfidReader();
        } else if (race.useExternalTimer())
            initPhotoCellTimer();
    }

    public void stopExternalDevice() {
        if (race.chipTiming()) {
            if (race.isNFCChipTiming() || race.getChipTimingSystem() == RFIDReader.ReaderType.BRFID) {
                if (race.getChipTimingSystem() == RFIDReader.ReaderType.BNFC)
                    stopNfcReader();
            } else
                stopRfidReader();
        } else if (race.useExternalTimer())
            stopPhotocell();
    }

    public boolean isExternalDeviceConnected() {
        if (race.chipTiming()) {
            // NFC other than BNFC, and BRFID, report connected without any check.
            if (race.isNFCChipTiming()) {
                if (race.getChipTimingSystem() == RFIDReader.ReaderType.BNFC) {
                    final FenraroApplication app = FenraroApplication.getInstance();
                    return app.getBluetoothNFC() != null ? app.getBluetoothNFC().isConnected() : false;
                } else
                    return true;
            } else if (race.getRfidReader() != null)
                return race.getRfidReader().isConnected(true);
            else if (race.getChipTimingSystem() == RFIDReader.ReaderType.BRFID)
                return true;
        } else if (race.getPcTimer() != null) {
            return race.getPcTimer().isConnected(true);
        }
        return false;
    }

    public boolean isChipTimingStarted() {
        if (race.chipTiming()) {
            if (race.isNFCChipTiming()) {
                if (race.getChipTimingSystem() == RFIDReader.ReaderType.BNFC)
                    return FenraroApplication.getInstance().getBluetoothNFC() != null;
            } else if (race.getChipTimingSystem() == RFIDReader.ReaderType.BRFID)
                return true;
            else
                return race.getRfidReader() != null;
        }
        // Also reached by non-chip races and by NFC other than BNFC.
        return true;
    }

    public long getExternalTime() {
        if (race.getRfidReader() != null)
            return race.getRfidReader().getTime();
        return 0;
    }

    // Return an array list of readers we're not connected to
    public ArrayList<String> unconnectedDeviceList() {
        if (race.getRfidReader() != null)
            return race.getRfidReader().unconnectedReaders();
        return new ArrayList<>(0);
    }

    public void initRfidReader() {
        // Without reader addresses, neither the reader nor Lynx is started.
        if (race.getReaderAddresses() != null && race.getReaderAddresses().length != 0) {
            if (race.getRfidReader() == null) {
                race.setRfidReader(RFIDReader.Factory.createReader(race.getChipTimingSystem(), race.getReaderAddresses(), false, race));
                race.getRfidReader().addListener(new RFIDReader.OnDetectedListener() {
                    @Override
                    public long getId() {
                        return race.getId();
                    }

                    @Override
                    public void onTagDetected(RFIDReader reader, String rfidTag, long detectTime, Racer racer,
                                              String bibNumber, int lap, int status, int reads) {
                        if (race.isRaceActive())
                            tagDetected(rfidTag, detectTime, racer, bibNumber, lap, status, reads, -1, null);
                        else {
                            // Race isn't active, so let the reader forget this tag
                            race.getRfidReader().forgetTag(rfidTag);
                            if (racer != null)
                                // Forget the complementary tag, as well
                                race.getRfidReader().forgetTag(racer.getOtherTag(rfidTag));
                        }
                    }

                    @Override
                    public void onConnected(RFIDReader reader, String address) {
                    }

                    @Override
                    public void onDisconnected(RFIDReader reader, String address) {
                    }
                }, false);
                race.getRfidReader().start(0L, true);
            } else if (!race.getRfidReader().isStarted(true)) {
                race.getRfidReader().setAddresses(race.getReaderAddresses());
                race.getRfidReader().start(0L, true);
            }
            // Created once and only when Lynx settings are found; its epoch is the race start
            // time.
            if (race.useLynx() && race.getLynxConnector() == null) {
                Race.IpAddress address = race.findLynxSettings();
                if (address != null) {
                    LynxConnector lynx = new LynxConnector(
                            address.lynxAddress, address.lynxPort, address.lynxSyncType);
                    lynx.setEpochTime(race.getStartTime());
                    lynx.start();
                    race.setLynxConnector(lynx);
                }
            }
        }
    }

    public void stopRfidReader() {
        if (race.getRfidReader() != null) {
            // The reference is dropped, so the next initRfidReader builds a new reader and
            // listener.
            race.getRfidReader().clearListeners();
            race.getRfidReader().stop(true);
            race.setRfidReader(null);
        }
        if (race.getLynxConnector() != null) {
            race.getLynxConnector().stop();
            race.setLynxConnector(null);
        }
    }

    public void initNFCReader(Activity activity) {
        final FenraroApplication app = FenraroApplication.getInstance();
        // A new reader is kept only if initialization succeeds; an existing one is dropped when
        // re-init fails.
        if (app.getBluetoothNFC() == null) {
            final BluetoothNFC nfcReader = new BluetoothNFC(activity, race);
            if (nfcReader.initNFC(this, false))
                app.setBluetoothNFC(nfcReader);
        } else {
            app.getBluetoothNFC().setActivity(activity);
            if (!app.getBluetoothNFC().initNFC(this, false))
                app.setBluetoothNFC(null);
        }
    }
}

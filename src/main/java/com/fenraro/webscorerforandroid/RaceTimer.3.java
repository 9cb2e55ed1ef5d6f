package com.fenraro.webscorerforandroid;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;

public class RaceTimer implements
        WebRequest.WebRequestListener {
    private final ArrayList<Tap> taps;
    private final ArrayList<Tap> pendingTaps;
    private final ArrayList<Racer> resultList;
    private final ArrayList<Racer> startList;
    private final Hashtable<String,Object> responseCache;
    private Race race;
    private Timer timer;
    private LiveUpdater liveUpdater;
    private String liveAbort;
    private Handler msgHandler;
    private MessageServerInterface messageServer;
    private ClientUpdater clientUpdater;
    public final Object synchObject;
    public final Object racerListSynchObject;
    private boolean running = false;
    private boolean exit;

    public enum EndOption {
        Normal(0),
        DNS(1),
        DNF(2),
        LapsDown(3),
        Unknown(4);

        private static final Map<Integer,EndOption> intToEnum = new HashMap<>();
        private final int intValue;

        static {
            for( EndOption option : values() ) {
                intToEnum.put(option.toInteger(), option);
            }
        }

        EndOption(int intValue) {
            this.intValue = intValue;
        }

        public int toInteger() {
            return this.intValue;
        }

        /**
         * Returns null for any value with no constant, e.g. -1 or 5.
         */
        public static EndOption fromInteger(int value) {
            return intToEnum.get(value);
        }

        /**
         * Unknown (4) is outside this range, so it never counts as a valid end option.
         */
        public static boolean isValidEndOption(int value) {
            return value >= Normal.intValue && value <= LapsDown.intValue;
        }
    }

    public void finishRace(RaceEvent msg) {
        final String TAG = "FINISH";

        Log.d(TAG, String.format("Finish race '%s'", this.race.getName()));

        final DatabaseOpenHelper dbHelper = FenraroApplication.getInstance().getDatabase();

        // All racer, tap, distance and race changes below are committed together; if any step
        // throws, endTransaction runs without success and none are committed.
        dbHelper.beginTransaction();
        try {
            final EndOption endOption = EndOption.fromInteger(msg.getOptions());
            final boolean timeLimited = this.race.timeLimited();
            final boolean waveStart = this.race.isWaveStart();
            final boolean individualStart = this.race.isIndividualStart();
            final boolean lapOrder = this.race.lapOrder();
            final Map<String,Integer> leaders = new HashMap<>();

            // Set the race finish time only once
            if(!this.race.completed() || this.race.getFinishTime() == 0) {
                this.race.setFinishTime(System.currentTimeMillis());
                this.race.setPaused(false);
                this.race.save(false);
            }

            // Clients are told the race ended only when the event carries a nonzero context.
            if( msg.getContext() != 0 ) {
                // Notify the connected clients that the race has ended
                if(this.messageServer != null) {
                    this.messageServer.sendEnd( msg.getOptions() );
                }
            }

            if( this.race.chipTiming() ) {
                this.stopRfidReader();
            }

            if( this.race.useExternalTimer() ) {
                this.stopPhotocell();
            }

            this.stopMessageClient();
            this.stopMessageServer();

            // Mark every racer still on the start list as finished, DNS or DNF depending on
            // the end option and the race type, then move the racer to the result list.
            for (int i= this.startList.size()-1; i >= 0; i--) {
                final Racer racer = this.startList.get(i);

                if( endOption == EndOption.Normal && this.race.hasChipStart() && !this.race.timeLimited() ) {
                    // Chip start: a racer without a recorded start did not start
                    if( waveStart ) {
                        // A racer whose start time differs from the wave start had a start of
                        // their own recorded and is DNF; otherwise the racer is DNS.
                        if( racer.getWave() != null && racer.getWave().getStartTime() != racer.getStartTime() ) {
                            racer.setDNF(true);
                        } else {
                            racer.setDNS(true);
                        }
                    } else if( racer.getStartTime() <= 0 ) {
                        racer.setDNS(true);
                    } else {
                        racer.setDNF(true);
                    }
                } else if( (endOption != null && endOption != EndOption.Normal && !this.race.timeLimited()
                        && (!lapOrder || racer.getCurrentLap() <= racer.firstLap()))
                        || endOption == EndOption.Unknown ) {
                    if(endOption == EndOption.DNS) {
                        racer.setDNS(true);
                    } else if ((endOption == EndOption.DNF || endOption == EndOption.LapsDown)) {
                        if( racer.started() &&
                            (!this.race.multiLap() ||
                             racer.getCurrentLap() > 1 ||
                             (individualStart && racer.started()))) {
                            // Racer has started and actually run a lap
                            racer.setDNF(true);
                            if( endOption == EndOption.LapsDown ) {
                                // Example: a lap count of 5 with current lap 3 gives 2 completed
                                // laps and 5 - 2 = 3 laps behind.
                                racer.setLapsBehind(racer.getDistance().getLapCount() - (racer.getCurrentLap()-1) );
                            }
                        } else {
                            racer.setDNS(true);
                        }
                    } else if( endOption == EndOption.Unknown ) {
                        racer.setFinished(true);
                        racer.setUnknown(true);
                        racer.setRaceTime(racer.getCurrentTime());
                        racer.setFinishTime(racer.getStartTime() + racer.getCurrentTime());
                        if( this.race.timeLimited() && this.race.isSplitTime() && this.race.recordAnyLap()) {
                            racer.setCurrentLap(this.race.previousRecordedLap(racer.getCurrentLap())+1);
                        }
                    }
                } else if( !timeLimited && !lapOrder ) {
                    if( racer.started() ) {
                        // Racer started but did not finish
                        racer.setDNF(true);
                    } else {
                        // Racer did not start
                        racer.setDNS(true);
                    }
                } else if( timeLimited ) {
                    // A racer who has completed more laps than the leader lap of the distance is finished
                    final Distance distance = racer.getDistance();
                    // Leader laps are cached by distance name so each distance is looked up only
                    // once across the loop.
                    Integer maxLap = leaders.get(distance.getName());
                    if(maxLap == null) {
                        maxLap = getLeaderLap(distance, null, Racer.Gender.None);
                        leaders.put(distance.getName(), maxLap);
                    }

                    // Only racers past the leader lap finish. A leader lap of 0 means no leader,
                    // so nobody finishes through this branch.
                    if( racer.getCurrentLap() > maxLap && maxLap > 0 ) {
                        racer.setFinished(true);
                        racer.setRaceTime(racer.getCurrentTime());
                        racer.setFinishTime(racer.getStartTime() + racer.getCurrentTime());
                    } else if( waveStart && (racer.getWave() == null || !racer.getWave().started()) ) {
                        // Wave has not started
                        racer.setDNS(true);
                    } else if( racer.getCurrentLap() <= racer.firstLap() && endOption == EndOption.DNS ) {
                        racer.setDNS(true);
                    } else if( individualStart && !racer.started() && endOption != EndOption.DNF ) {
                        racer.setDNS(true);
                    } else {
                        racer.setDNF(true);
                    }
                } else {
                    // Lap order race: a racer who has started is finished
                    if(racer.started()) {
                        racer.setFinished(true);
                        racer.setRaceTime(racer.getCurrentTime());
                        racer.setFinishTime(racer.getStartTime() + racer.getCurrentTime());
                    } else {
                        racer.setDNS(true);
                    }
                }

                this.resultList.add(racer);
                this.startList.remove(i);
                racer.save(false);
            }

            if( this.race.recordBibsAtFinish() ) {
                // Assign a new racer to any tap that has no racer yet
                for( Tap tap : this.taps ) {
                    if(tap.getRacer() == null) {
                        // A tap still without a racer gets a new racer with an empty bib, so every
                        // recorded time ends up in the results.
                        final Racer racer = this.synchCreateRacer("", 0, null, true);
                        tap.setRacer(racer);
                        this.addLapToRacer(racer, tap, false);
                        tap.setUnknown(false);
                        tap.setBibIncomplete(false);
                        tap.save();
                    }
                }
            }

            if( timeLimited ) {
                // For distances that are not completed yet, set the lap count from the leader lap,
                // then update the racers who have or have not reached that number of laps.
                for( Distance distance : race.raceDistances() ) {
                    if( !distance.isCompleted() ) {
                        // Distances whose racers all left the start list earlier have no cached
                        // entry and are looked up here.
                        Integer maxLap = leaders.get(distance.getName());
                        if(maxLap == null) {
                            maxLap = this.getLeaderLap(distance, null, Racer.Gender.None);
                        }
                        if( maxLap != 0 ) {
                            // Example: a leader lap of 4 gives a lap count of 4. Max keeps the
                            // count at least 1 when the leader lap is negative.
                            distance.setLapCount(Math.max(maxLap, 1));
                        } else {
                            // No leader lap for the distance
                            distance.setLapCount(1);
                        }

                        if( race.lapPenalties() ) {
                            distance.setPenaltyCount(distance._getLapCount());
                        }

                        distance.setCompleted(true);
                        distance.save();
                    }
                }

                // Racers are rechecked against the final lap count: finished racers at or below it
                // become DNF, and DNF racers past it become finished.
                for( Racer racer : this.resultList ) {
                    if( racer.finished() && racer.getCurrentLap() <= racer.getDistance().getLapCount() ) {
                        racer.setFinished(false);
                        racer.setDNF(true);
                        racer.save(false);
                    } else if( racer.DNF() && racer.getCurrentLap() > racer.getDistance().getLapCount() ) {
                        racer.setDNF(false);
                        racer.setFinished(true);
                        racer.setRaceTime(racer.getCurrentTime());
                        racer.setFinishTime(racer.getStartTime() + racer.getCurrentTime());
                        racer.save(false);
                    }
                }
            }

            this.race.setCompleted(true);
            this.race.save(false);
            dbHelper.setTransactionSuccessful();
        } finally {
            dbHelper.endTransaction();
        }

        if(msgHandler != null) {
            final Message message = Message.obtain();
            message.what = msg.getEventType();
            sendMessage(message);
        }

        // Receivers of this broadcast read the event type from the "eventtype" extra.
        final Intent intent = new Intent(RaceTimer.class.getName());
        intent.putExtra("eventtype", msg.getEventType());
        FenraroApplication.getInstance().sendBroadcast(intent);

        this.unregisterSettingsReceiver();

        if( timer != null) {
            timer.cancel();
            timer = null;
        }

        this.liveAbort = null;

        // If in live mode, send final result update to the live timing site
        if(this.race.liveRace() || this.race.isLiveAborted()) {
            if(this.race.liveRace()) {
                if( liveUpdater != null) {
                    liveUpdater.setStopAfterUpdate(true);
                }
                updateNow(true);
                if( this.race.isSplitTime() ) {
                    stopStatusUpdates();
                }
            } else {
                Log.d(TAG, "Live updates aborted, sending final update");
                this.sendFinalUpdate();
            }
        }

        // pendingTaps is shared with code that locks synchObject, so it is cleared under the same
        // lock.
        synchronized( synchObject ) {
            // Unprocessed taps
            pendingTaps.clear();
        }

        // Set completed flag to exit thread
        this.running = false;
        this.exit = true;
    }

    public void unloadRace(RaceEvent msg) {
        this.clear(false);
        this.startList.clear();
        this.running = false;
        this.exit = true;
    }

    public void racerPosition(RaceEvent msg) {
        final LapResult lapResult = getRacerPosition(msg.getRacer(), (int) msg.getContext());
        // The result is cached under the event key before the message is sent, so the receiver can
        // look it up with the "Key" value in the bundle.
        this.responseCache.put(msg.getKey(), lapResult);
        Message message = Message.obtain();
        message.what = 999;
        Bundle bundle = new Bundle();
        bundle.putInt("Command", msg.getEventType());
        bundle.putLong("RacerId", msg.getRacer().getId());
        bundle.putString("Key", msg.getKey());
        message.setData(bundle);
        sendMessage(message);
    }

    /**
     * Create a new tap and add it to the taps and pending taps lists.
     */

    public Tap synchCreateTap() {
        final Tap tap = race.createTap(0, null);
        tap.setBibIncomplete(true); // Mark tap as not bib complete since no bib has been assigned yet

        // Both lists change under one lock, so a holder of synchObject never sees the tap in one
        // list but not the other.
        synchronized( synchObject ) {
            this.taps.add(tap);
            this.pendingTaps.add(tap);
        }
        return tap;
    }

    public Tap synchCreateTap(int sequenceNumber) {
        final Tap tap = race.createTapWithSequence(sequenceNumber, 0, null);
        tap.setBibIncomplete(true);                  // Mark tap as not bib complete since no bib has been assigned yet

        synchronized( synchObject ) {
            this.taps.add(tap);
            this.pendingTaps.add(tap);
        }
        return tap;
    }

    public void synchDeleteTap(Tap tap) {
        this.race.deleteTap(tap);
        this.removeTap(tap, true);
    }

    public Racer synchAddRacer(Racer racer, boolean forResults) {
        // A racer already on the target list is returned unchanged and not added a second time.
        if( forResults && this.resultList.contains(racer)) {
            return racer;
        }
        if( !forResults && this.startList.contains(racer)) {
            return racer;
        }

        this.addRacerToRace(racer, forResults);
        return racer;
    }

    public Racer synchCreateRacer(String bib, Object tag, Distance distance, boolean forResults) {
        Racer racer;
        racer = this.race.createNewRacer(bib, tag, false, false);
        if( distance != null ) {
            racer.addToDistance(distance);
        }
        if( this.race.isWaveStart() && this.race.getWaveType() != Race.WaveType.Custom ) {
            // Assign the racer to a wave automatically
            racer.autoAssignWave();
        }
        racer.setRecordActions(true);
        this.addRacerToRace(racer, forResults);

        return racer;
    }

    private void addRacerToRace(Racer racer, boolean forResults) {
        if( !this.race.completed() && !forResults ) {
            if( this.race.isRaceStarted() ) {
                // Racer added to a running race
                synchronized (this.racerListSynchObject) {
                    if( this.race.useStartList() && !racer.done() ) {
                        // Don't put racers who are done back on the start list
                        this.startList.add(racer);
                    }
                    if( this.race.isIntervalOrPursuit() ) {
                        // Interval and pursuit start lists are re-sorted after each add so they
                        // stay in start order.
                        Collections.sort(this.startList, new RacerIntervalComparator());
                    }
                }

                if( this.race.isMassStart() ) {
                    // Racer added to an already running mass start race, start the racer
                    // at the start time of the race
                    racer.setStarted(true);
                    // The racer's start time is the race start time minus the race's start time.
                    // Example: 36,000,000 - 35,000,000 gives 1,000,000.
                    racer.setStartTime(this.race.getRaceStartTime() - this.race.getStartTime());
                    racer.setCurrentLap(Math.max(1, racer.getCurrentLap()));
                    this.moveRacerToFirstRecordedLap(racer);
                } else if( !this.race.isIndividualStart() ) {
                    if( racer.shouldHaveStarted() && !racer.started() ) {
                        // The racer should already have started, start the racer now
                        this.startRacer(racer);
                    } else if( racer.started() ) {
                        racer.setCurrentLap(Math.max(1, racer.getCurrentLap()));
                    }
                } else {
                    // Individual start race
                    racer.setCurrentLap(Math.max(0, racer.getCurrentLap()));
                    if( this.race.isSplitTime() ) {
                        if( !this.race.recordRacerStart(racer) ) {
                            this.moveRacerToFirstRecordedLap(racer);
                        }
                    }
                }
            }
        } else {
            // Completed race or racer added for results
            if (!racer.started()) {
                racer.setStarted(true);

                if (forResults && this.race.checkInRequired()) {
                    racer.setCheckedIn(true);
                }

                if (this.race.isWaveStart() && racer.getWave() != null) {
                    // Use the wave start time as the racer start time
                    racer.setStartTime(racer.getWave().getStartTime());
                } else if( !this.race.isIndividualStart() && this.race.getRaceStartTime() > 0 ) {
                    racer.setStartTime(this.race.getRaceStartTime() - this.race.getStartTime());
                } else {
                    racer.setStartTime(0);
                }
            }
            // Lap numbers begin at 1 before laps are added.
            if( racer.getCurrentLap() <= 0 ) {
                racer.setCurrentLap(1);
            }
            if( !racer.done() ) {
                this.addLapToRacer(racer, null, true);
                // Laps are added until the racer is finished. In a running time-limited race only
                // the one lap above is added.
                if (this.race.completed() || !this.race.timeLimited()) {
                    while (!racer.finished()) {
                        addLapToRacer(racer, null, true);
                    }
                }
            }
        }

        racer.save(false);
    }

    private void addTap(RaceEvent msg, boolean external, boolean visible) {
        Tap tap = msg.getTap();
        Racer racer = tap.getRacer();

        long status = 0;
        boolean addToList;
        boolean skipSave = false;

        final boolean isMaster = msg.isOptionSet(4);

        // Each option bit copied here sets its own bit in the status that is later sent with the
        // update; the bits are independent, so their order does not matter.
        if( msg.isOptionSet(512) ) {
            status |= 32L;
        }
        if( msg.isOptionSet(16384) ) {
            status = status | 0x400L;
        }
        if( msg.isOptionSet(268435456) ) {
            status = status | 0x2000L;
        }

        // A server device fills in its own name when the tap names no client, so every tap a
        // server records names the device that sent it.
        if( this.race.getRole() == Race.DeviceRole.Server && TextUtils.isEmpty(tap.getClient()) ) {
            tap.setClient(FenraroApplication.getDeviceName());
        }

        if( race.isAtFinishTimingMode() ) {
            // In this mode only master taps count as external, so taps from other devices take the
            // non-external path further down.
            if(external) {
                external = isMaster;
            }

            // Use the bib time as tap time when no tap time is set
            if( tap.getTapTime() == 0 ) {
                tap.setTapTime(tap.getBibTime());
                status |= 1L;
            }
        }

        if( external ) {
            if( !isMaster ) {
                // With sequence matching the racer may only go to the tap with the same sequence
                // number; if none exists, the incoming tap is dropped with no update or save.
                final boolean matchBySequence = msg.isOptionSet(64);
                Tap unassignedTap = null;

                if( racer != null && tap.getTapTime() == 0 ) {
                    // Racer is known, tap time is zero: assign the racer to an unassigned tap
                    if (!matchBySequence) {
                        unassignedTap = getFirstUnassignedTap();
                    } else {
                        unassignedTap = this.findTap(tap.getSequenceNumber());
                    }

                    if (unassignedTap == null ) {
                        if( matchBySequence ) {
                            return;
                        }
                        addToList = true;
                    } else {
                        // The existing unassigned tap keeps its time and takes the racer. It
                        // leaves the pending queue because it now has both racer and time.
                        unassignedTap.setRacer(racer);
                        racer.setPendingTap(unassignedTap);
                        status = status | 1L;

                        synchronized( synchObject ) {
                            pendingTaps.remove(unassignedTap);
                        }

                        // Without sequence matching the incoming tap is a separate record whose
                        // racer has been moved to the unassigned tap, so it is deleted.
                        if( !matchBySequence ) {
                            this.race.deleteTap(tap);
                        }

                        tap = unassignedTap;
                        addToList = false;
                    }
                } else if( racer == null && tap.getTapTime() > 0 ) {
                    // Time without racer: set the time on a pending tap

                    if( this.race.useStartGate() && this.race.isIntervalOrPursuit() && msg.getChannel() == PhotoCellTimer.PhotoCellChannel.Start) {
                        // Start gate for interval or pursuit starts: assign the next racer to start
                        racer = getNextRacerToStart();
                        // A racer found through the start gate leaves unassignedTap null, so this
                        // tap is added to the list as the racer's lap 0 start.
                        if(racer != null) {
                            tap.setRacer(racer);
                            tap.setLapNumber(0);
                        }
                    }

                    if( racer == null ) {
                       // Find pending tap
                       unassignedTap = getFirstPendingTap();
                    }

                    if( unassignedTap == null) {
                       addToList = true;
                    } else {
                       // The time moves onto the oldest pending tap and the incoming tap is
                       // deleted. An unknown pending tap keeps no racer, so racer stays null.
                       unassignedTap.setTapTime(tap.getTapTime());
                       status |= 1L;

                       synchronized( synchObject ) {
                          pendingTaps.remove(unassignedTap);
                       }

                       this.race.deleteTap(tap);

                       if( !unassignedTap.isUnknown() ) {
                          racer = unassignedTap.getRacer();
                          if( racer != null ) {
                             racer.setPendingTap(unassignedTap);
                             racer.setTimePending(false);
                          }
                       }

                       tap = unassignedTap;
                       addToList = false;
                    }
                } else {
                    addToList = true;
                }

                if( this.race.getSynchMode() != Race.SynchMode.None ) {
                    if( this.isPendingQueueEmpty() ) {
                        status = status | 4L;
                    }
                }
            } else {
                // Master external taps are not added to the list here; they are only taken off the
                // pending queue after processing.
                addToList = false;
            }
        } else {
            addToList = true;
        }

        if( addToList ) {
            this.asynchAddTap(tap, visible);
            if( !visible ) {
                status = status | 0x80L;
            }
        }

        long tapTime = tap.getTapTime();

        if( (racer != null || tap.isUnknown()) && tapTime > 0 ) {
            // Tap with a time that can be processed
            if( racer != null ) {
                // The shortest-lap check applies only from lap 2 on and only when a shortest lap
                // is set. A tap that fails it is removed from the list and the database, and the
                // return skips both the update and the save.
                if( this.race.multiLap() && this.race.useScanner() && this.race.getShortestLap() > 0 && racer.getCurrentLap() > 1) {
                    if( !racer.isNextLapTimeValid(tapTime) ) {
                        Log.d("addTap", String.format("Ignore tap, lap time < %d", this.race.getShortestLap()));
                        asynchRemoveTap(tap, true);
                        this.race.deleteTap(tap);
                        return;
                    }
                }

                // A tap for a racer who has already finished is dropped unless option bit 16384 is
                // set. The save is skipped because the tap has just been deleted.
                if( race.chipTiming() && external && racer.finished() && !msg.isOptionSet(16384) ) {
                    // Racer has already finished, drop the tap
                    if( tap != null ) {
                        Log.d("addTap", String.format("Racer %s has finished, delete tap %d", racer.getDisplayName(), tap.getSequenceNumber() ));
                        asynchRemoveTap(tap, true);
                        this.race.deleteTap(tap);
                    }
                    skipSave = true;
                } else {
                    if( this.addLapToRacer(racer, tap, false, false) ) {
                        if (this.race.mixedRelayRace()) {
                            final MemberUpdater memberUpdater = new MemberUpdater(racer, 1);
                            memberUpdater.tap = tap;
                            memberUpdater.option = false;
                            memberUpdater.doUpdate();
                        }

                        tap.setUnknown(false);
                        tap.setBibIncomplete(false);

                        // With option bit 65536 a racer who is not finished is moved from the
                        // results back to the start list. The contains check keeps the start list
                        // free of duplicates.
                        if (msg.isOptionSet(65536) &&
                                !this.race.isCompleted() &&
                                !racer.isFinished()) {
                            // Put the racer back on the start list while the race is in progress
                            synchronized (this.racerListSynchObject) {
                                this.resultList.remove(racer);

                                if (this.race.useStartList() && !this.startList.contains(racer)) {
                                    this.startList.add(racer);
                                }
                            }
                        }
                        if (insertClientQItem(msg)) {
                            FenraroApplication.getInstance().getDatabase().insertTapToClientQueue(tap);

                            // && binds tighter than ||, so this reads as (client in helper auto
                            // mode) or (server in master auto mode).
                            if (this.race.getRole() == Race.DeviceRole.Client && this.race.isHelperAutoMode() ||
                                    this.race.getRole() == Race.DeviceRole.Server && this.race.isMasterAutoMode()) {
                                clientUpdater.updateNow(false);
                            }
                        }
                    } else {
                        Log.d("addTap", String.format("Tap (# %d, time %d) not valid", tap.getSequenceNumber(), tap.getTapTime()));

                        // An invalid tap either becomes an unknown tap with no racer, or is
                        // inserted among the racer's earlier laps. The error goes out only when
                        // the tap is an existing one reused above, not one added to the list here.
                        if( (msg.isOptionSet(16384) ||
                                this.race.isSplitTime() ||
                                (racer.getDistance().getLapCount() <= 1 && !this.race.isIndividualStart()))) {
                            tap.setUnknown(true);
                            tap.setRacer(null);

                            if (!addToList) {
                                sendError(FenraroApplication.getContext().getString(R.string.error_negative_time), racer.getId());
                            }
                        } else {
                            // Insert the tap among the racer's existing laps
                            this.insertTapForRacer(racer, tap);
                            status = status | 0x1000L;
                        }
                    }
                }
            }

            if (external && isMaster) {
                // remove tap from pending queue
                synchronized( synchObject ) {
                    final int index = pendingTaps.indexOf(tap);
                    if( index != -1 ) {
                        pendingTaps.remove(index);
                    }
                }
            }
        } else {
            synchronized( synchObject ) {
                // The contains check stops a tap from entering the pending queue twice; temporary
                // taps never enter it.
                if( !tap.isTemporary() && !pendingTaps.contains(tap) ) {
                    this.pendingTaps.add(tap);
                }
            }

            if(racer != null) {
                racer.setTimePending(true);
                // The tap is tagged with the lap the racer is on, so the time that arrives later
                // counts for that lap.
                tap.setLapNumber(racer.getCurrentLap());
                tap.setBibIncomplete(false);
                tap.setUnknown(false);
                racer.save(false);
            } else if (this.race.getSynchMode() != Race.SynchMode.None) {
                // No racer for the tap
                status = status | 2L;
            }
        }

        if( this.msgHandler != null ) {
            final int info = tap.getSequenceNumber();
            // Set pending bit
            status = status | (multiplePendingTaps() ? 8L : 16L);
            this.sendUpdate(msg.getContext(), racer, info, status | 0x100L);
        }

        if( !skipSave ) {
            tap.save();
        }
    }

    private boolean insertClientQItem(RaceEvent msg) {
        boolean insert = false;

        // Nothing is queued for a standalone device, without a client updater, or when option bit
        // 134217728 is set.
        if( this.clientUpdater != null && this.race.getRole() != Race.DeviceRole.Standalone && !msg.isOptionSet(134217728) ) {
            if( this.race.getRole() == Race.DeviceRole.Client ) {
                // A client queues every tap unless it is in helper auto mode with neither chip
                // timing nor a scanner.
                insert = !(this.race.isHelperAutoMode() && !this.race.chipTiming() && !this.race.useScanner());
            } else if(this.race.isMasterAutoMode() && (this.race.chipTiming() || this.race.useScanner())) {
                insert = true;
            }
        }

        return insert;
    }

    // Inserts a tap into the racer's laps at the position given by its time and moves the
    // lap numbers of the racer's later taps up by one lap.
    private void insertTapForRacer(Racer racer, Tap tap) {
        int maxLap;
        // In an individual start race, a tap earlier than the racer's start time is treated as lap
        // 0.
        if( this.race.isIndividualStart() && tap.getTapTime() < racer.getStartTime() ) {
            // Tap before the racer's start time
            maxLap = 0;
        } else {
            maxLap = racer.lapAfterTime(tap.getTapTime());
        }

        boolean saveAll = false;

        Lap lap;
        long lastTapTime;

        if( maxLap == 0 ) {
            // Tap prior to start time: the tap becomes the start time
            final long startTime = racer.getStartTime();
            // The tap becomes the new start, and the old start is recorded as lap 1. Example:
            // start 10,000 and tap 9,000 give start 9,000 and lap 1 with lap time 1,000 at time
            // 10,000.
            final long laptime = startTime - tap.getTapTime();
            racer.setStartTime(tap.getTapTime());
            lap = racer.createLapOnly(1, laptime, startTime);
        } else {
            if( maxLap == 1 ) {
                // The first lap is timed from the racer's start; later laps from the previous
                // lap's tap. Example: previous lap tap 50,000 and tap 62,000 give a lap time of
                // 12,000.
                lastTapTime = tap.getTapTime() - racer.getStartTime();
            } else {
                final Lap previousLap = racer.getLap(racer.previousLap(maxLap));
                lastTapTime = tap.getTapTime() - previousLap.getTapTime();
            }
            lap = racer.createLapOnly(
                    maxLap,
                    lastTapTime,
                    tap.getTapTime());
        }
        this.insertLapForRacer(racer, lap, maxLap == 0, saveAll);


        if( this.race.mixedRelayRace() ) {
            final MemberUpdater memberUpdater = new MemberUpdater(racer, 13 );
            memberUpdater.tap = tap;
            memberUpdater.lap = lap;
            memberUpdater.option = maxLap == 0;
            memberUpdater.doUpdate();
        }

        tap.setLapNumber( maxLap );
        tap.setUnknown(false);

        // Later taps of the same racer, or of a teammate in a mixed relay, move up one lap. The
        // inserted tap already carries maxLap and is skipped, so it is not moved.
        for(int i = 0; i < this.taps.size(); i++) {
            final Tap startTap = this.taps.get(i);
            if( startTap != tap && startTap.getRacer() != null && startTap.getLapNumber() >= maxLap && (startTap.getRacer() == racer || (this.race.mixedRelayRace() && racer.sameTeam((startTap.getRacer())))) ) {
                startTap.setLapNumber(racer.nextLap(startTap.getLapNumber()));
                startTap.save();
            }
        }
    }


}

package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.LongSparseArray;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Stack;
import java.util.Timer;

public class RaceTimer implements WebRequest.WebRequestListener {

    private long lastStartGateSignal;
    private int lastSynchedSequence;
    private long nextTimerTick;
    private Timer timer;

    private boolean running = false;

    private Race race;

    private Handler msgHandler;
    private boolean exit;

    private final ArrayList<RaceEvent> eventQueue;
    private final Stack<Handler> handlerStack;
    private final ArrayList<Tap> taps;
    private final ArrayList<Tap> pendingTaps;
    private final ArrayList<Racer> resultList;
    private final ArrayList<Racer> startList;
    private final HashMap<String, Integer> unassignedTags;

    public final Object synchObject;
    public final Object racerListSynchObject;

    public int syncTapsFromPartialResults(ArrayList<PartialResult> list) {
        int lastSequence = 0;
        for (PartialResult pr : list) {
            RaceEvent event = null;
            Racer racer = null;

            if (!pr.isUnknown()) {
                event = new RaceEvent(2);
                if (race.useBibs()) {
                    Object bib = race.isAlphaNumBibs() ? pr.bibText : pr.bib;
                    racer = race.findRacerByBib(bib);
                } else {
                    racer = race.findRacerByName(pr.name);
                }

                // A known entry with no matching racer is queued as event type 9.
                if (racer == null) {
                    event.setEventType(9);
                } else if (racer.done() || racer.getCurrentLap() > pr.lap) {
                    continue;
                }
            } else {
                event = new RaceEvent(9);
            }

            Tap tap = new Tap(pr.sequenceNumber);
            tap.setRace(race);
            tap.setTapTime(0);
            tap.setBibTime(pr.tapTime);

            if (racer != null) {
                tap.setRacer(racer);
            }

            event.setOptions(576);
            event.setTap(tap);
            addEvent(event);

            lastSequence = Math.max(lastSequence, pr.sequenceNumber);
        }

        // An empty list, or one where every entry is skipped, returns 0 and leaves
        // lastSynchedSequence unchanged.
        if (lastSequence > 0) {
            lastSynchedSequence = lastSequence;
        }

        return lastSequence;
    }

    private void sendTaps(RaceEvent event)
    {
        ArrayList<Tap> listToSend = getTapsToSync(0, Integer.MAX_VALUE);

        // With nothing to send, completion is reported at once with a null error and no request is
        // made.
        if (listToSend.size() == 0) {
            sendReceiveTapsCompleted(300, null);
            return;
        }

        WebRequest webRequest = new WebRequest(FenraroApplication.webServiceUrl, this);

        webRequest.setParseResponse(true);
        webRequest.setRequestType(1);
        webRequest.setPostData(new JsonBuilder().buildOrderData(race, listToSend, 1));
        // The sent list rides along as the request context.
        webRequest.setContext(listToSend);
        webRequest.setArgument(RaceUtils.addAccountDeviceToQueryArgs(""));
        webRequest.setMethod("orderdata");

        Thread thread = new Thread(webRequest);

        // Daemon thread, so a pending request never keeps the process alive.
        thread.setDaemon(true);
        thread.setName("SendOrderData");
        thread.start();
    }

    /**
     * Reports both to the current handler, if any, and by broadcast. error may be null.
     */
    private void sendReceiveTapsCompleted(int evtType, String error)
    {
        if (msgHandler != null) {
            Message msg = Message.obtain();
            msg.what = evtType;
            Bundle data = new Bundle();
            data.putString("Error", error);
            msg.setData(data);
            sendMessage(msg);
        }
        Intent intent = new Intent(RaceTimer.class.getName());
        intent.putExtra("eventtype", evtType);
        intent.putExtra("error", error);
        FenraroApplication.getInstance().sendBroadcast(intent);
    }

    private void receiveTaps(RaceEvent event)
    {
        if (isPendingQueueEmpty()) {
            sendReceiveTapsCompleted(301, null);
            return;
        }

        WebRequest webRequest = new WebRequest(FenraroApplication.webServiceUrl, this);

        webRequest.setParseResponse(true);
        webRequest.setRequestType(2);
        // The requested range runs from the first to the last pending tap's sequence number,
        // cancelled taps included. It assumes pendingTaps is in sequence order.
        Tap firstTap = pendingTaps.get(0);
        Tap lastTap = pendingTaps.get(pendingTaps.size() - 1);
        webRequest.setPostData(
                new JsonBuilder().buildReceiveOrderData(race, firstTap.getSequenceNumber(), lastTap.getSequenceNumber(),
                2));
        webRequest.setArgument(RaceUtils.addAccountDeviceToQueryArgs(""));
        webRequest.setMethod("orderdata");

        Thread thread = new Thread(webRequest);

        thread.setDaemon(true);
        thread.setName("ReceiveOrderData");
        thread.start();
    }

    private void tapsSynched(RaceEvent event)
    {
        ArrayList<Tap> list = (ArrayList<Tap>)event.getObj();

        synchronized (synchObject) {
            for (Tap tap : list) {
                // Unknown taps are neither marked nor removed, so they stay in taps.
                if (tap.isUnknown()) continue;

                // mark tap as synched
                tap.setSyched(true);
                tap.save();

                taps.remove(tap);
            }
        }
    }

    private void processOrderData(RaceEvent event)
    {
        int lastSequence = syncTapsFromPartialResults((ArrayList<PartialResult>)event.getObj());

        if (msgHandler != null) {
            Message msg = Message.obtain();
            msg.what = event.getEventType();
            Bundle data = new Bundle();
            data.putInt("LastSequence", lastSequence);
            msg.setData(data);
            sendMessage(msg);
        }
    }

    private Racer getNearestRacerToInterval(long targetTime)
    {
        Racer racer = null;
        ArrayList<Racer> moveList = new ArrayList<Racer>();

        for (Racer next : startList) {
            long diff;

            if (next.DNS()) {
                moveList.add(next);
                continue;
            } else if (next.started() && next.getStartTime() != next.getIntervalTime()) {
                continue;
            }

            diff = next.getIntervalTime() - targetTime;
            // A racer matches if the scheduled time is within 3,000 ms either side of the target.
            if (Math.abs(diff) <= 3000L) {
                racer = next;
                Log.d("getNearest", String.format("Match %s (%d)", racer.getDisplayName(), diff));
                break;
            } else if (diff > 3000L) {
                // give up search since this won't get any closer
                break;
            }
        }

        // move any DNS racers in case more than one...
        if (!moveList.isEmpty()) {
            // DNS racers are moved after the scan, because removing from startList inside the
            // for-each would throw ConcurrentModificationException.
            synchronized (racerListSynchObject) {
                for (Racer item : moveList) {
                    startList.remove(item);
                    resultList.add(item);
                }
                Collections.sort(resultList, new RacerTimeComparator());
            }
        }

        return racer;
    }

    public Racer getLastStartedRacer()
    {
        Racer racer = null;

        for (int i = startList.size() - 1; i >= 0; --i) {
            if (startList.get(i).started() && !startList.get(i).DNS()) {
                racer = startList.get(i);
                break;
            }
        }

        return racer;
    }

    private Racer getNextRacerToStart()
    {
        Racer racer = null;
        ArrayList<Racer> moveList = new ArrayList<Racer>();

        for (Racer next : startList) {
            if (!next.started()) {
                if (!next.DNS()) {
                    // Only DNS racers before the first startable racer are moved.
                    racer = next;
                    break;
                } else {
                    moveList.add(next);
                }
            }
        }

        // move any DNS racers...
        if (!moveList.isEmpty()) {
            synchronized (racerListSynchObject) {
                for (Racer item : moveList) {
                    startList.remove(item);
                    resultList.add(item);
                }
                Collections.sort(resultList, new RacerTimeComparator());
            }
        }

        return racer;
    }

    private void startNextWave(long offsetTime)
    {
        long timeStamp = System.currentTimeMillis();
        Wave eligibleWave = null;

        for (Wave wave : race.getWaves()) {
            if (wave.started()) continue;
            // Starts the first unstarted wave and every following unstarted wave with the same
            // interval. It stops at the first wave whose interval differs. All of them share one
            // timestamp.
            if (eligibleWave != null && wave.getInterval() != eligibleWave.getInterval()) break;

            if (eligibleWave == null) {
                eligibleWave = wave;
            }

            RaceEvent event = new RaceEvent(50);

            event.setTimeStamp(timeStamp);
            event.setTime(offsetTime);
            event.setWave(wave);
            startWave(event);
        }
    }

    private void timerEvent(RaceEvent event)
    {
        boolean timerDone = true;

        if (timer != null)
        {
            // The next tick is expected 250 ms from now while the timer exists.
            nextTimerTick = System.currentTimeMillis() + 250;
        }

        if (race.hasIntervals())
        {
            // A paused race skips this tick entirely, including the done broadcast and the
            // chip-start check below.
            if (race.isPaused()) {
                return;
            }

            long now = System.currentTimeMillis();
            long offsetTime = now - race.getLocalStartTime();

            // Truncated to whole seconds, e.g. 12,750 ms gives 12.
            long amtSecElapsed = (offsetTime / 1000);
            int intervalTime = race.getStartInterval();

            if (!race.isIntervalWaveStart())
            {
                ArrayList<Racer> moveList = new ArrayList<Racer>();

                synchronized (racerListSynchObject) {
                    for (Racer next : startList) {
                        if (next.started()) continue;

                        // Stops at the first racer not yet due. This relies on startList being in
                        // ascending interval-time order.
                        if (!next.DNS() && next.getIntervalTime() > offsetTime) {
                            timerDone = false;
                            break;
                        }

                        if (!next.DNS()) {
                            startRacer(next, next.getIntervalTime(), moveList);
                            long gateTime = lastStartGateSignal - race.getStartTime();
                            // The gate signal is paired with this racer only if it lies within
                            // (interval - 3) seconds of the scheduled start. With a 30 s interval
                            // that is under 27,000 ms. The signal is then zeroed, so only one
                            // racer takes it.
                            if (race.useStartGate() && gateTime > 0 &&
                                Math.abs(next.getIntervalTime() - gateTime) < (intervalTime - 3) * 1000L)
                            {
                                next.setGateTime(gateTime);
                                lastStartGateSignal = 0;

                                Log.d("timerEvent", String.format("Racer '%s' started, gate time:%d", next.getDisplayName(), gateTime));
                            }
                        } else {
                            moveList.add(next);
                        }

                        if (race.liveRace()) {
                            incrementLiveVersion();
                        }

                        if (msgHandler != null) {
                            sendUpdate(event.getContext(), next, 0, 2048L);
                        }
                    }

                    // move the collected racers to the result list
                    if (!moveList.isEmpty()) {
                        for (Racer item : moveList) {
                            startList.remove(item);
                            resultList.add(item);
                        }
                        Collections.sort(resultList, new RacerTimeComparator());
                    }
                }
            }
            else
            {
                for (Wave wave : race.getWaves())
                {
                    // waves with a negative interval are not started by the timer
                    if (wave.started() || wave.getInterval() < 0) continue;

                    // The cast keeps the product in long. Example: wave interval 2 and start
                    // interval 30 make 60, so the wave starts once 60 whole seconds have passed,
                    // at time 60,000 ms.
                    if ((long) wave.getInterval() * intervalTime > amtSecElapsed)
                    {
                        timerDone = false;
                        continue;
                    }

                    RaceEvent startWaveEvent = new RaceEvent(50);

                    startWaveEvent.setTimeStamp(now);
                    startWaveEvent.setTime(wave.getInterval() * (intervalTime * 1000L));
                    startWaveEvent.setWave(wave);
                    startWave(startWaveEvent);

                    if (race.liveRace()) {
                        incrementLiveVersion();
                    }
                }
            }

            if (timerDone) {
                Intent intent = new Intent(RaceTimer.class.getName());
                intent.putExtra("eventtype", 1001);
                FenraroApplication.getInstance().sendBroadcast(intent);
                // With a chip start the timer keeps ticking until the read delay has expired, so
                // the chip-start block can still run.
                if (!race.hasChipStart() || race.isReadDelayExpired()) {
                    stopTimer();
                }
            }
        }

        // Runs on every tick, with or without start intervals.
        if (race.hasChipStart() && !race.isIndividualStart()) {
            boolean readDelayExpired = race.hasChipReadDelayExpired();
            boolean startTimeExpired = false;

            if (race.isWaveStart()) {
                startTimeExpired = race.hasAnyNewWaveExpired();
            }

            if (readDelayExpired || startTimeExpired) {
                if (readDelayExpired && timerDone) {
                    stopTimer();
                }

                boolean updateStartTime = true;

                if (race.isSplitTime()) {
                    updateStartTime = race.recordRaceStart();
                }

                if (!race.isWaveStart()) {
                    Log.d("timerEvent", "Chip-start expired");
                    if (updateStartTime) {
                        for (Racer racer : startList) {
                            // Only started, non-DNS racers whose start time was not yet updated
                            // get a start-time event.
                            if (racer.started() && !racer.isStartTimeUpdated() && !racer.DNS()) {
                                RaceEvent evt = new RaceEvent(18);
                                evt.setRacer(racer);
                                evt.setTime(racer.getStartTime());
                                evt.setOptions(16777216);
                                addEvent(evt);
                            }
                        }
                    }
                } else {
                    for (Wave wave : race.getWaves()) {
                        if (!wave.chipStartExpired() && wave.hasChipStartTimeExpired()) {
                            Log.d("timerEvent", String.format("Wave %s chip-start expired", wave.getName()));
                            if (updateStartTime) {
                                for (Racer racer : wave.getRacers()) {
                                    if (racer.started() && !racer.isStartTimeUpdated() && !racer.DNS()) {
                                        RaceEvent evt = new RaceEvent(18);
                                        evt.setRacer(racer);
                                        evt.setTime(racer.getStartTime());
                                        evt.setOptions(16777216);
                                        addEvent(evt);
                                    }
                                }
                            }
                            // Flagged and saved so each wave's chip-start expiry is handled only
                            // once.
                            wave.setChipStartExpired(true);
                            wave.save();
                        }
                    }
                }

                if (readDelayExpired) {
                    Log.d("timerEvent", "Chip-start completed");
                    race.setReadDelayExpired(true);
                    race.save(false);
                }

                Intent intent = new Intent(RaceTimer.class.getName());
                intent.putExtra("eventtype", 1008);
                intent.putExtra("race", readDelayExpired);
                FenraroApplication.getInstance().sendBroadcast(intent);
            }
        }
    }

    private void stopTimer()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
            nextTimerTick = 0;
            Log.d("timerEvent", "Done");
        }
    }

    private void processEvent(RaceEvent event)
    {
        // A listener can consume the event by marking it handled, and then no built-in handling
        // runs.
        if (event.getEventListener() != null)
        {
            event.getEventListener().onRaceEvent(event);
            if (event.isHandled()) {
                return;
            }
        }

        switch (event.getEventType())
        {
        case 2:
        {
            // While other taps are pending, each of them gets a copy of
            // this tap with the same times.
            boolean checkPending = event.isOptionSet(256);
            boolean cascade = false;

            // This pass repeats only while option 256 is set and multiplePendingTaps() still finds
            // more than one pending tap. Every repeat adds a fresh tap with the same tap and bib
            // times and sets option 268435456 on the event.
            do
            {
                if (checkPending) {
                    cascade = multiplePendingTaps();
                }
                addTap(event, true, false);
                // If other taps were pending, clone another tap
                if (cascade)
                {
                    Tap cloneTap = race.createTap(event.getTap().getTapTime());
                    cloneTap.setBibTime(event.getTap().getBibTime());
                    event.setTap(cloneTap);
                    event.setOptions(268435456);
                }
            } while (cascade);
            break;
        }
        case 5:
            cancelTap(event);
            break;
        case 18:
            createStartTap(event);
            break;
        case 11:
            cancelSkipLap(event);
            break;
        case 9:
            noBib(event);
            break;
        case 15:
            moveRacersToLap(event);
            break;
        case 56:
            moveRacersToLeadLap(event);
            break;
        case 12:
            updateTapTime(event);
            break;
        case 13:
            updateRacerStartTime(event);
            break;
        case 10:
            setStatus(event);
            break;
        case 19:
            completeSwap(event);
            break;
        case 17:
            changeTapSequence(event);
            break;
        case 55:
            setDistanceLastLap(event);
            break;
        case 57:
            unfinishDistance(event);
            break;
        case 52:
            startRacer(event);
            break;
        case 14:
            cancelRacerLastLap(event);
            break;
        case 60:
            unfinishWave(event);
            break;
        case 3:
            swapTap(event);
            break;
        case 16:
            deleteRacerLap(event);
            break;
        case 50:
            startWave(event);
            break;
        case 59:
            finishWave(event);
            break;
        case 54:
            finishDistance(event);
            break;
        case 51:
            restartWave(event);
            break;
        case 100:
            updateRaceTime(event);
            break;
        case 101:
            updateLapTime(event);
            break;
        case 102:
            updateRaceStartTime(event);
            break;
        case 103:
            updateWaveStartTime(event);
            break;
        case 104:
            deleteRacer(event);
            break;
        case 53:
            restartRacer(event);
            break;
        case 105:
            reconfigRacer(event);
            break;
        case 106:
            assignChipDetectsToRacers(event);
            break;
        case 58:
            markRacersDns(event);
            break;
        case 7:
        case 8:
            skipLap(event);
            break;
        }

        // Runs for every event reaching the switch, including unmatched types. It is skipped only
        // when the listener handled the event.
        incrementLiveVersion();
    }

    private void runRace()
    {
        RaceEvent event;

        Log.d("runRace", "Starting");

        // exit is read only after an event is taken, so a loop blocked in getNextEvent() ends only
        // once another event is queued.
        while (!exit)
        {
            event = getNextEvent();

            // A failing event is logged and dropped, so one exception never stops the loop.
            try
            {
                switch (event.getEventType())
                {
                case 0:
                    if (msgHandler != null)
                    {
                        Message msg = Message.obtain();
                        msg.what = event.getEventType();
                        sendMessage(msg);
                    }
                    if (event.isOptionSet(16))
                    {
                        Intent intent = new Intent(RaceTimer.class.getName());
                        intent.putExtra("eventtype", event.getEventType());
                        FenraroApplication.getInstance().sendBroadcast(intent);
                    }
                    break;
                case 1:
                    timerEvent(event);
                    break;
                case 2000:
                    racerPosition(event);
                    break;
                case 1002:
                    finishRace(event);
                    break;
                case 1006:
                    pauseRace(event);
                    break;
                case 1007:
                    resumeRace(event);
                    break;
                case 1003:
                    restartRace(event);
                    break;
                case 1004:
                    unloadRace(event);
                    break;
                case 1005:
                    reloadRace(event);
                    break;
                case 300:
                    sendTaps(event);
                    break;
                case 301:
                    receiveTaps(event);
                    break;
                case 303:
                    processOrderData(event);
                    break;
                case 302:
                    tapsSynched(event);
                    break;
                default:
                    processEvent(event);
                    break;
                }
            }
            catch (Exception e)
            {
                Log.d("runRace", e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }

        // Notify caller that the event loop has exited
        if (msgHandler != null)
        {
            Message msg = Message.obtain();
            msg.what = 5000;
            sendMessage(msg);
        }

        Log.d("runRace", "Exiting");
    }

    private RaceEvent getNextEvent()
    {
        RaceEvent event;

        synchronized (this)
        {
            // The wait runs in a loop so a wakeup with an empty queue goes back to waiting. An
            // interrupt is swallowed, so this call returns only with an event.
            while (eventQueue.size() == 0)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                }
            }
            event = eventQueue.remove(0);
        }

        return event;
    }

    public synchronized int addEvent(RaceEvent event)
    {
        int numEntries = eventQueue.size();
        eventQueue.add(event);
        // notify the waiting thread that event has been added
        notify();
        // Returns the queue length including the new event, e.g. 3 if two events were waiting.
        return numEntries + 1;
    }

    public void addEventAfterDelay(final RaceEvent event, long delay)
    {
        if (delay > 0) {
            // new Handler() binds to the calling thread's Looper, so this needs a Looper thread,
            // and the delayed add runs there.
            new Handler().postDelayed(() -> addEvent(event), delay);
        } else {
            addEvent(event);
        }
    }

    public Handler getMsgHandler() {
        return msgHandler;
    }

    public void removeMsgHandler(Handler msgHandler)
    {
        synchronized (this)
        {
            // Cleared only if it is still the current handler, so a stale owner cannot remove a
            // newer one.
            if (this.msgHandler == msgHandler) {
                this.msgHandler = null;
            }
        }
    }

    public void setMsgHandler(Handler handler)
    {
        synchronized (this)
        {
            msgHandler = handler;
        }
    }

    public void pushMsgHandler(Handler handler)
    {
        // A null handler is never pushed, so popping an empty stack leaves no handler.
        if (msgHandler != null) {
            handlerStack.push(msgHandler);
        }

        setMsgHandler(handler);
    }

    public void popMsgHandler()
    {
        if (handlerStack.isEmpty()) {
            setMsgHandler(null);
        } else {
            setMsgHandler(handlerStack.pop());
        }
    }

    public Race getRace()
    {
        return race;
    }

    public void setRace(Race race)
    {
        // Passing the same race keeps the loop and the lists as they are.
        if (race != this.race)
        {
            // terminate runRace thread
            exit = true;
            running = false;
            clear(false);
            startList.clear();
        }

        this.race = race;
    }

    public boolean isRunning() {
        return running;
    }

    public Tap getFirstUnassignedTap() {
        Tap firstTap = null;
        synchronized (synchObject) {
            for (Tap tap : pendingTaps) {
                // A racer id of 0 marks the tap as unassigned.
                if (tap.getRacerId() == 0 && !tap.isUnknown() && !tap.isCancelled()) {
                    firstTap = tap;
                    break;
                }
            }
        }
        return firstTap;
    }

    public Tap getFirstPendingTap() {
        Tap firstTap = null;
        synchronized (synchObject) {
            for (Tap tap : pendingTaps) {
                // A tap time of 0 marks the tap as still pending.
                if (!tap.isCancelled() && tap.getTapTime() == 0) {
                    firstTap = tap;
                    break;
                }
            }
        }
        return firstTap;
    }

    public boolean multiplePendingTaps() {
        int count = 0;
        synchronized (synchObject) {
            for (Tap tap : pendingTaps) {
                if (!tap.isCancelled() && tap.getTapTime() == 0) {
                    // Returns as soon as a second pending tap is found.
                    if (++count > 1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isPendingQueueEmpty()
    {
        boolean result = true;

        synchronized (synchObject) {
            for (Tap tap : pendingTaps)
            {
                // Cancelled taps do not count, so a list holding only cancelled taps is empty.
                if (!tap.isCancelled())
                {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    /*
     * Returns true if this is the last tap in a sequence for the specified
     * racer. This could be the last lap, but not necessarily the current lap.
     */
    public boolean isLastTap(Racer racer, Tap tap)
    {
        // Example: current lap 3 with a time pending gives 4. If nextLap() returns 4 for this
        // tap's lap, 4 <= 4 is true.
        return (racer.getCurrentLap() +
                        (racer.isTimePending() ? 1 : 0) <= racer.nextLap(tap.getLapNumber()));
    }

    public boolean isLastDetect(Tap tap)
    {
        boolean result = true;

        // Without chip timing or without a tag the tap is always the last detect. With one, it is
        // not the last while its lap is below the tag's stored lap limit.
        if (race.chipTiming() && !TextUtils.isEmpty(tap.getRfidTag())) {
            Integer lapLimit = unassignedTags.get(tap.getRfidTag());
            if (lapLimit != null && tap.getLapNumber() < lapLimit) {
                result = false;
            }
        }

        return result;
    }

    public ArrayList<Distance> getDistancesAfterLap(int lapNum)
    {
        ArrayList<Distance> distances = new ArrayList<>(race.raceDistances());
        LongSparseArray<Distance> distanceSparseArray = new LongSparseArray<>();

        for (Distance distance : distances) {
            // The sparse array keys by distance id, so each distance is added at most once.
            if (distanceSparseArray.indexOfKey(distance.getId()) < 0) {
                for (Racer racer : distance.getRacers()) {
                    if (racer.getCurrentLap() > lapNum) {
                        distanceSparseArray.put(distance.getId(), distance);
                        break;
                    }
                }
            }
        }
        ArrayList<Distance> resultList = new ArrayList<>(distanceSparseArray.size());
        for (int index = 0; index < distanceSparseArray.size(); index++) {
            resultList.add(distanceSparseArray.valueAt(index));
        }
        // The result is ordered by distance name, whatever the order in raceDistances().
        Collections.sort(resultList, new DistanceNameComparator());
        return resultList;
    }
}

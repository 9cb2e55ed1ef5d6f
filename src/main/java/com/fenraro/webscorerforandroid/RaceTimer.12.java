package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

// Nested helpers of RaceTimer: applying member updates to the other racers of a team,
// the background client sync loop, toasts, and polling the server for status changes.
public class RaceTimer implements WebRequest.WebRequestListener {
    public static class ToastRunnable implements Runnable {
        private final String message;

        public ToastRunnable(String message) {
            this.message = message;
        }

        private void showToast(String message, boolean longToast) {
            int gravity;
            // Inflated from the application context with no parent, since no activity is available
            // here.
            LayoutInflater inflater = (LayoutInflater) FenraroApplication.getContext()
                    .getSystemService (Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate (R.layout.custom_toast,  null);
            TextView text = (TextView)layout.findViewById(R.id.tag);
            text.setText (message);
            Toast toast = new Toast(FenraroApplication.getContext());
            if (longToast) {
                gravity = Gravity.FILL;
            }
            else {
                gravity = Gravity.CENTER_VERTICAL;
            }
            toast.setGravity (gravity, 0, 0);
            toast.setDuration (Toast.LENGTH_SHORT);
            toast.setView (layout);
            toast.show();
        }

        @Override
        public void run() {
            // Always uses the long form, which fills the screen. Duration is LENGTH_SHORT in both
            // forms.
            showToast(message, true);
        }
    }

    public enum EndOption {
        Normal(0),
        DNS(1),
        DNF(2),
        LapsDown(3),
        Unknown(4);

        private final int intValue;
        private static final Map<Integer,EndOption> intToEnum =
                new HashMap<Integer, EndOption>();

        EndOption (int val) { intValue  = val; }
        public int toInteger() { return intValue; }

        public static EndOption fromInteger(int value) {
            // Returns null for integers with no matching option.
            return intToEnum.get(value);
        }

        /**
         * Unknown (4) is deliberately outside the valid range, even though fromInteger maps it.
         */
        public static boolean isValidEndOption(int option) { return (option >= EndOption.Normal.intValue &&
                option <= EndOption.LapsDown.intValue); }

        static {
            for (EndOption type : EndOption.values()) {
                intToEnum.put(type.toInteger(), type);
            }
        }
    }

    /**
     * Copies a change made to one racer onto every other member of its team. Set the fields used
     * by the chosen updateCode before calling doUpdate().
     */
    private class MemberUpdater {

        public static final int DELETE_LAP = 11;
        public static final int UPDATE_TAP_TIME = 12;
        public static final int UPDATE_START_TIME = 10;
        public static final int CREATE_START_TAP = 15;
        public static final int REMOVE_LAP = 14;
        public static final int INSERT_LAP = 13;
        public static final int ADD_TIMELIMITED_LAP = 17;
        public static final int RESURRECT = 16;

        public static final int CLEAR_STATUS = 6;
        public static final int SET_STATUS = 5;
        public static final int CLEAR_LAPS_BEHIND = 4;
        public static final int SET_LAPS_BEHIND = 3;
        public static final int CANCEL_LAP  = 2;
        public static final int ADD_LAP = 1;
        public static final int SKIP_LAPS = 7;
        public static final int UPDATE_LAP_TIME = 8;
        public static final int UPDATE_TIME_LIMITED_STATE = 9;
        public final Racer racer;
        public final Team team;
        public final int updateCode;
        public RaceEvent event;
        public Tap tap;
        public Lap lap;
        public boolean option;
        public int status;
        public int lapNumber;
        public long diff;
        public long time;

        public MemberUpdater(Racer racer, int updateCode) {
            this.racer = racer;
            // The team is read once, at construction. A racer without a team makes doUpdate() do
            // nothing.
            this.team = racer.getTeam();
            this.updateCode = updateCode;
        }

        public void doUpdate() {
            if (team == null) {
                return;
            }

            for (Racer aRacer : team.getMembers()) {
                if (aRacer == racer) {
                    continue;
                }

                switch (updateCode) {
                    case ADD_LAP:
                        addLapToRacer (aRacer, tap, option, true);
                        // UI updates go out only when a handler is attached. Start-time, tap-time,
                        // laps-behind and time-limited updates never send one.
                        if (msgHandler != null) {
                            sendUpdate(0, aRacer, 0);
                        }
                        break;

                    case CANCEL_LAP:
                        // Only teammates who are further along than the source racer lose a lap.
                        if (aRacer.getCurrentLap() > racer.getCurrentLap()) {
                            cancelRacerLap (aRacer);
                            if (msgHandler != null) {
                                sendUpdate(0, aRacer, 0);
                            }
                        }
                        break;

                    case SET_STATUS:
                        setRacerStatus(aRacer, status);
                        if (option) {
                            // Example: a lap count of 5 with a current lap of 3 gives 5 - (3 - 1)
                            // = 3 laps behind.
                            aRacer.setLapsBehind(racer.getDistance().getLapCount() - (aRacer.getCurrentLap() - 1));
                        }
                        if (msgHandler != null) {
                            sendUpdate(0, aRacer, 0);
                        }
                        break;

                    case CLEAR_STATUS:
                        clearRacerStatus(aRacer, option);
                        if (msgHandler != null) {
                            sendUpdate(0, aRacer, 0);
                        }
                        break;

                    case UPDATE_START_TIME:
                        adjustRacerStartTime (aRacer, time, diff);
                        break;

                    case DELETE_LAP:
                        deleteRacerLap(aRacer, aRacer.getLap(lapNumber));
                        // With option set, the requested lap is deleted first, then every
                        // remaining lap from the last backwards until none are left.
                        if (option) {
                            Lap lastLap;
                            while ((lastLap = aRacer.getLastLap()) != null) {
                                deleteRacerLap(aRacer, lastLap);
                            }
                        }
                        break;

                    case UPDATE_TAP_TIME:
                        updateRacerLapsFromTap(aRacer, tap, diff);
                        break;

                    case INSERT_LAP:
                        insertLapForRacer(aRacer, lap, option, true);
                        if (msgHandler != null) {
                            sendUpdate(0, aRacer, 0);
                        }
                        break;

                    case REMOVE_LAP:
                        removeRacerLap(aRacer, lapNumber);
                        if (msgHandler != null) {
                            sendUpdate(0, aRacer, 0);
                        }
                        break;

                    case CLEAR_LAPS_BEHIND:
                        aRacer.setLapsBehind(0);
                        aRacer.save(false);
                        break;

                    case SET_LAPS_BEHIND:
                        setRacerLapsBehindState(aRacer, status);
                        aRacer.save(false);
                        break;

                    case ADD_TIMELIMITED_LAP:
                        addTimeLimitedLap(aRacer, lapNumber, time, option, true);
                        if (msgHandler != null) {
                            sendUpdate(0, aRacer, 0);
                        }
                        break;

                    case RESURRECT:
                        resurrectRacer(aRacer);
                        if (msgHandler != null) {
                            sendUpdate(0, aRacer, 0);
                        }
                        break;

                    case CREATE_START_TAP:
                        moveRacerToFirstRecordedLap(aRacer);
                        // A nonzero status additionally marks the teammate's start time as
                        // updated.
                        if (status != 0) {
                            aRacer.setStartTimeUpdated(true);
                            aRacer.save(false);
                        }
                        if (msgHandler != null) {
                            sendUpdate(0, aRacer, 0);
                        }
                        break;

                    case SKIP_LAPS:
                        skipLapsUntilRacerFinished(aRacer, tap, true);
                        if (msgHandler != null) {
                            sendUpdate(0, aRacer, 0);
                        }
                        break;

                    case UPDATE_LAP_TIME:
                        updateRacerLapFromLap (aRacer, lap, diff);
                        aRacer.save(true);
                        if (msgHandler != null) {
                            sendUpdate(0, aRacer, 0);
                        }
                        break;

                    case UPDATE_TIME_LIMITED_STATE:
                        updateTimeLimitedRacerState(aRacer);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    public class StatusPoller implements Runnable, WebRequest.WebRequestListener {
        private static final int FIRST_TIMEOUT = 10 * 1000;
        private static final String Race_Method = "race";
        private static final String SearchRacers_Method = "searchracers";
        private final int timeOut;
        private final Object signalObject = new Object();// Wait/notify object
        private final Race race;
        private final AtomicInteger startCount;
        private boolean firstRound;
        private boolean stopPolling;

        public StatusPoller(Race race, int pollingInterval) {
            this.timeOut = pollingInterval;
            this.race = race;
            // Reference count of starters: begins at 1 for the creator. Polling stops only when
            // stopUpdates() brings it down to 0; earlier calls just return the remaining count.
            startCount = new AtomicInteger(1);
            firstRound = true;
        }

        public int stopUpdates() {
            int count = decrementStartCount();
            if (count > 0) {
                return count;
            }

            stopPolling = true;
            synchronized (signalObject) {
                signalObject.notify();
            }

            return 0;
        }

        public void resetTimeout() {
            // Wakes the poller early so the next poll runs now instead of after the full interval.
            synchronized (signalObject) {
                signalObject.notify();
            }
        }

        public int incrementStartCount() {
            return startCount.incrementAndGet();
        }

        public int decrementStartCount() {
            return startCount.decrementAndGet();
        }

        @Override
        public void run() {
            try {
                while (!stopPolling) {
                    // The first round only waits FIRST_TIMEOUT (10 s) and does not poll. Later
                    // rounds poll first, then wait the polling interval.
                    if (firstRound == false) {
                        pollStatusUpdates();
                    }
                    synchronized (signalObject) {
                        try {
                            signalObject.wait(firstRound ? FIRST_TIMEOUT : timeOut);
                            firstRound = false;
                        } catch (InterruptedException e) {
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        private void pollStatusUpdates() {
            String qargs;
            // A race that has no server id (0) cannot be searched, so nothing is requested.
            if (race.getWsRaceId() == 0) {
                return;
            }

            WebRequest request = new WebRequest(FenraroApplication.webServiceUrl, this);
            qargs = "";
            qargs = RaceUtils.addOSInfoToQueryArgs(qargs);
            request.setMethod(SearchRacers_Method);
            request.setArgument(qargs);
            request.setPostData(new JsonBuilder().buildSearchRacers (race.getWsRaceId(),
                    "Completed", "DNS|DSQ|DNF", race.getLastWsRacerId()));
            request.setParseResponse (true);
            request.run();
        }

        @Override
        public void webRequestCompleted(WebRequest request, String responseString, Object responseData) {
        }


        @Override
        public Object webRequestParseJsonResponse(WebRequest request, String responseString) {
            long latest = System.currentTimeMillis();

            if (request.getMethod().equals(SearchRacers_Method)) {
                JsonParser jsonParser = new JsonParser();
                RacerList list = jsonParser.parseSearchResponse(responseString);

                // Starts as every local racer with a failed state. Whatever the response does not
                // list ends up cleared below.
                ArrayList<Racer> failedRacers = race.failedRacers();

                for (RacerList.RacerData racerData : list.getRacers()) {
                    final Race race = this.race;
                    // In relay races the server entry is matched by team id, otherwise by racer
                    // id.
                    Racer racer = race.findRacerByWsId(race.relayRace() ? racerData.getWsTeamId() : racerData.getWsRacerId());
                    if (racer != null) {
                        // Skip racers whose status was changed locally within the last 15 seconds
                        if (!racerData.isEqualState(racer) && latest - racer.getStatusUpdateTime() >= 15000) {
                            Log.d("StatusUpdate", String.format("%s:%s",
                                    TextUtils.isEmpty(racerData.getName()) ? Integer.toString(racerData.getBib()) : racerData.getName(),
                                    racerData.getCompleted()));

                            RaceEvent event = new RaceEvent(10);
                            event.setOptions (262144);
                            event.setRacer (racer);
                            // DNF maps to 16, DSQ to 8, and anything else to 4. The change is
                            // queued as an event rather than applied here.
                            event.setRacerStatus(racerData.isDNF()? 16 : racerData.isDSQ()? 8 : 4);
                            addEvent(event);
                        }
                        // Removed whether or not its state changed. Any racer the server still
                        // lists is therefore never cleared below.
                        failedRacers.remove (racer);
                    }
                }

                for (Racer racer : failedRacers) {

                    Log.d("StatusUpdate", String.format("%s:clear %s, dt %d", racer.getDisplayName(), racer.formatState(), (latest - racer.getStatusUpdateTime())));

                    // Skip racers whose status was changed locally within the last 15 seconds
                    if (latest - racer.getStatusUpdateTime() < 15000) {
                        continue;
                    }

                    // A racer already past the last recorded lap for its distance, or any racer in
                    // a start-only race, is finished directly. Others get a status-0 event so the
                    // clear goes through normal event handling.
                    if (race.recordStartOnly() || race.lastRecordedLapForDistance(racer.getDistance()) < racer.getCurrentLap()) {
                        racer.clearDnsDnfDsq();
                        racer.setFinished(true);
                        racer.save(false, false);
                    }
                    else {
                        RaceEvent event = new RaceEvent (10);
                        event.setOptions (262144);
                        event.setRacer (racer);
                        event.setRacerStatus(0);
                        addEvent(event);
                    }
                 }

                long latestId = jsonParser.parseSearchInfo (responseString);
                Log.d ("StatusUpdate", String.format ("Server last racer id %d, ours %d", latestId, race.getLastWsRacerId()));
                // The server knows racers newer than the highest one merged so far, so the start
                // list is downloaded from that id on.
                if (latestId > race.getLastWsRacerId()) {
                    requestRaceUpdate (race.getLastWsRacerId());
                }
                return list;
            }
            else {// Race download: merge the new racers into the local start list
                try {
                    Log.d("StatusUpdate", "Download race completed");
                    JsonParser jsonParser = new JsonParser();
                    Race wsRace = jsonParser.raceFromJsonString(responseString, Race.UseAs.AsIs);
                    if (wsRace != null) {
                        Log.d("StatusUpdate", String.format("Added %d new racers", mergeStartlistWith (wsRace)));
                        // The downloaded race is only a source for the merge and is deleted once
                        // its racers are copied.
                        Race.deleteRace(wsRace);
                    }
                }
                catch (Exception e) {
                    Log.d("StatusUpdate", String.format("Exception:%s", e.getMessage()));
                }
            }
            return null;
        }

        private void requestRaceUpdate(long lastRacerId) {
            String qargs="raceid=" + race.getWsRaceId() + "&objecttype=all&lastracerid=" + lastRacerId;
            qargs = RaceUtils.addAccountDeviceToQueryArgs(qargs);
            Log.d("StatusUpdate", String.format ("Download race %d", race.getWsRaceId()));
            WebRequest request = new WebRequest(FenraroApplication.webServiceUrl, this);
            request.setMethod(Race_Method);
            request.setArgument (qargs);
            request.setParseResponse (true);
            request.run();
        }

        @Override
        public void webRequestFailed(WebRequest request, String responseString, int resultCode) {
            Log.d("SearchFailed", String.format("Method:%s, failed:%s", request.getMethod(), responseString));
        }

        @Override
        public String webRequestGetPostData(WebRequest request) {
            return null;
        }

        private int mergeStartlistWith(Race wsRace) {
            int count = 0;
            Racer racer;
            Racer localRacer;
            final DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();

            // All inserts and the race save share one transaction. If anything throws,
            // endTransaction runs without success being set, so the whole merge is rolled back.
            database.beginTransaction();
            try {
                for (Racer machineRacer : wsRace._getRacers()) {
                    // Matching is by bib when the race uses bibs and the incoming racer has one;
                    // otherwise it is by name. Matched racers are left untouched.
                    localRacer = race.useBibs() && machineRacer.hasBib() ? race.findRacerByBib(machineRacer.getBib()) :
                            race.findRacerByName(machineRacer.getName());
                    if (localRacer == null) {
                        // The id high-water mark rises even for racers skipped below, so they are
                        // not requested again on the next poll.
                        race.setLastWsRacerId(Math.max(machineRacer.getWsRacerId(), race.getLastWsRacerId()));
                        // Skips a bibless racer once a bib race has started, a racer without a
                        // real distance in a multi-distance race, and a racer without a category
                        // in a multi-category race.
                        if (race.isStarted() && race.useBibs() && !machineRacer.hasBib()) {
                            continue;
                        }
                        if (race.multiDistance() && (machineRacer.getDistance() == null || machineRacer.getDistance().isDefault())) {
                            continue;
                        }
                        if (race.multiCategory() && machineRacer.getCategory() == null) {
                            continue;
                        }

                        Log.d("MERGE", String.format("Add racer:%s", machineRacer.getDisplayName()));
                        machineRacer.setInterval(-1);
                        racer = race.cloneRacer(race, machineRacer, false);
                        racer.setWsRacerId(machineRacer.getWsRacerId());
                        racer.setCheckedIn(machineRacer.checkedIn());
                        if (race.isWaveStart() && machineRacer.getWave() == null) {
                            racer.autoAssignWave();
                        }
                        racer.save(false);
                        ++count;
                        synchAddRacer (racer, false);
                        // The add is recorded as a live action first. Action recording on the new
                        // racer is switched on only after that.
                        LiveAction.recordLiveActionAndIncrementVersion (racer, LiveAction.ActionType.Update);
                        racer.setRecordActions (true);
                    }
                }

                race.save(false);
                database.setTransactionSuccessful();
            }
            finally {
                database.endTransaction();
            }
            // Notifications are sent only when something was added and the race is active.
            // Chip-timing races also get event 106.
            if (count > 0) {
                if (race.isRaceActive()) {
                    sendResponse(HttpURLConnection.HTTP_OK);
                    if (race.chipTiming()) {
                        addEvent(new RaceEvent(106));
                    }
                }
            }
            return count;
        }
    }

    private Thread clientThread;
    private Race race;
    private Handler msgHandler;
    private MessageClientInterface messageClient;


    public class ClientUpdater implements Runnable {
        private final Race race;
        private final Object signalObject;
        private boolean stop;
        private int updateCount;
        private long timeOut;
        private int lss;

        public ClientUpdater(Race race, boolean auto) {

            Log.d ("CLIU", String.format("ClientUpdater:auto=%b", auto));
            stop = false;
            updateCount = 0;
            timeOut = Long.MAX_VALUE;
            lss = 0;
            this.race = race;
            if (auto) {
                timeOut = 10000;
            }
            signalObject = new Object();
        }

        public void setAuto (boolean auto) {
            // Switching to auto triggers an immediate pass. Switching to manual does not interrupt
            // a wait already in progress.
            timeOut = auto ? 10000 : Long.MAX_VALUE;

            if (auto) {
                updateNow(false);
            }
        }

        public void updateNow(boolean forceUpdate) {
            // A non-forced call always wakes the thread. A forced call wakes it only while the
            // message client is connected; otherwise it broadcasts error 1 with the last confirmed
            // sequence.
            if (!forceUpdate || messageClient.isConnected()) {
                synchronized (signalObject) {
                    ++updateCount;
                    signalObject.notify();
                }
            } else {
                broadcastErrorMsg(1, lss);
            }
        }

        public void stop() {
            // stop() goes through updateNow(true), so it wakes the loop only when the client is
            // connected.
            lss = 0;
            stop = true;
            updateNow(true);
        }

        @Override
        public void run() {

            Log.d("CLIU", "Update thread started");

            while (!stop) {

                synchronized (signalObject) {
                    try {
                        // updateCount records notifies that arrive while this thread is busy, so
                        // an updateNow() call is never lost. Any pending count skips the wait and
                        // runs a pass immediately.
                        if (updateCount == 0) {
                            signalObject.wait(timeOut);
                        }
                        updateCount = 0;
                    } catch (InterruptedException e) {
                        Log.d("CLIU", e.toString());
                    }
                }

                try {
                    if (!stop) {
                        // timeOut of Long.MAX_VALUE is manual mode: each pass waits for
                        // updateNow(). Only manual mode broadcasts success (3004) and the
                        // empty-queue error (3). Auto mode pauses 250 ms before each drain.
                        if (timeOut < Long.MAX_VALUE) {
                            Thread.sleep (250);
                        }
                        DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
                        ArrayList<Number[]> list = db.getClientQueueTaps();
                        Number[] lastItem = {0l, 0};
                        ArrayList<Tap> listTaps = new ArrayList<Tap>(list.size());

                        if (list.size() > 0) {
                            Log.d("CLIU", String.format("Tap queue size %d", list.size()));
                            int lastSeq = 0;
                            for (Number[] item : list) {
                                // Consecutive queue rows with the same sequence number are sent
                                // once, but lastItem still advances so the repeats are deleted
                                // along with it. Because lastSeq starts at 0, a leading row with
                                // sequence 0 is also treated as a repeat.
                                if (item[1].intValue() == lastSeq) {// Skip all records with same lss
                                    lastItem = item;
                                    continue;
                                }

                                lastSeq = item[1].intValue();

                                Tap tap = findTap(item[1].intValue());

                                if (tap == null) {
                                    continue;
                                }

                                Racer racer = tap.getRacer();
                                if (racer == null) {
                                    continue;
                                }

                                if (messageClient.canDoBatch() && list.size() > 1) {
                                    listTaps.add(tap);
                                    lastItem = item;
                                } else {
                                    String tagName = race.useBibs() ? racer.bibToString() : racer.getName();
                                    boolean status = messageClient.sendTag(tap.getSequenceNumber(), tagName, tap.getTapTime(), tap.getLapNumber());
                                    // On the first failed send, lastItem stays on the last row
                                    // that was sent, so only rows up to that point are deleted.
                                    // The rest remain queued for the next pass.
                                    if (status == false) {
                                        break;
                                    }

                                    lastItem = item;
                                }
                            }

                            if (listTaps.size() > 0) {
                                // A batch is all or nothing: if it fails, lastItem is reset so no
                                // rows are deleted and error code 2 is broadcast.
                                if (!messageClient.sendTags(listTaps)) {
                                    lastItem = new Number[]{0l, 0};
                                }
                            }

                            // lastItem[0] is the queue row id and lastItem[1] its tap sequence. An
                            // id of 0 means nothing was confirmed sent. That happens when the
                            // first send fails or every row was skipped.
                            if ((long)lastItem[0] > 0) {
                                lss = (int)lastItem[1];
                                db.deleteClientQueueTaps((long) lastItem[0]);
                                if (timeOut == Long.MAX_VALUE) {
                                    Intent intent = new Intent(ClientUpdater.class.getName());
                                    intent.putExtra("eventtype", 3004);
                                    intent.putExtra("lastsequence", (int) lastItem[1]);
                                    FenraroApplication.getInstance().sendBroadcast(intent);
                                }
                            } else {// Broadcast the error
                                broadcastErrorMsg(2, lss);
                            }
                        } else if (timeOut == Long.MAX_VALUE) {
                            broadcastErrorMsg(3, lss);
                        }
                        sendStatusUpdates();
                    } // stop
                    } catch (Exception e) {
                        Log.d("CLIU", e.toString());
                        if (timeOut == Long.MAX_VALUE) {
                            broadcastErrorMsg(2, lss);
                        }
                    }
                }

            // Clears the reference so a new update thread can be started after this one exits.
            clientThread = null;
            Log.d("CLIU", "Update thread exiting");
        }

        private void sendStatusUpdates() {
            try {
                DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();

                ArrayList<ClientQStatus> list = db.getClientQueueStatusItems();
                Iterator it = list.iterator();
                long deleteId = 0;
                while (it.hasNext()) {
                    ClientQStatus qStatus = (ClientQStatus)it.next();
                    Racer racer = race.findRacer(qStatus.getRacerId());
                    if (racer != null) {
                        String name = race.useBibs() ? racer.bibToString() : racer.getName();
                        if (!messageClient.sendStatus(name, qStatus.getStatus())) {
                            break;
                        }
                    }
                    // deleteId also advances past items whose racer is no longer in the race, so
                    // those are discarded rather than retried. Items after a failed send keep
                    // their place in the queue.
                    deleteId = qStatus.getId();
                }
                if (deleteId > 0) {
                    db.deleteClientQueueStatusItems(deleteId);
                }
            }
            catch (Exception e) {
                Log.d("CLISU", e.toString());
            }
        }

        /**
         * Codes used here: 1 is a forced update while the message client is disconnected, 2 is a
         * failed or aborted send, and 3 is a manual update with nothing queued.
         */
        private void broadcastErrorMsg(int code, int lastSeq) {
            Intent intent = new Intent(ClientUpdater.class.getName());
            intent.putExtra("eventtype", 3005);
            intent.putExtra("code", code);
            intent.putExtra("lastsequence", lastSeq);
            FenraroApplication.getInstance().sendBroadcast(intent);
        }
    }
}

package com.fenraro.webscorerforandroid;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

public class Race extends RaceHeader {

    public enum StartType {
        Mass("Mass"),
        Individual("Individual"),
        Interval("Interval"),
        Pursuit("Pursuit"),
        Relay("Relay"),
        Wave("Wave");

        private final String displayName;

        private StartType(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String toString() {
            return displayName;
        }

        private static final Map<String, StartType> stringToEnum = new HashMap<String, StartType>();
        static {
            for (StartType type : StartType.values()) {
                stringToEnum.put(type.toString(), type);
            }
        }

        /**
         * Returns null for a name that matches no display name.
         */
        public static StartType fromString(String code) {
            return stringToEnum.get(code);
        }
    }

    public enum SynchMode {
        None(0),
        Bluetooth(1),
        Fenraro(2);

        private final int intValue;
        private static final Map<Integer, SynchMode> intToEnum = new HashMap<Integer, SynchMode>();

        private SynchMode(int intValue) { this.intValue = intValue; }

        public int toInteger() { return intValue; }

        static {
            for (SynchMode type : SynchMode.values()) {
                intToEnum.put(type.toInteger(), type);
            }
        }

        /**
         * Returns null for an unknown code.
         */
        public static SynchMode fromInteger(int code) {
            return intToEnum.get(code);
        }
    }

    public enum ResultsOrder {
        FastestTime(0), SlowestTime(1), FastestLap(2), SlowestLap(3), PredictedTime(4);

        private final int intValue;
        private static final Map<Integer, ResultsOrder> intToEnum = new HashMap<Integer, ResultsOrder>();

        private ResultsOrder(int intValue) { this.intValue = intValue; }

        public int toInteger() { return intValue; }

        static {
            for (ResultsOrder order : ResultsOrder.values()) {
                intToEnum.put(order.toInteger(), order);
            }
        }

        public static ResultsOrder fromInteger(int code) {
            return intToEnum.get(code);
        }
    }

    public enum TimingMode {
        Normal(0), BibsAtFinish(1), SplitTime(2), NamesAtFinish(3);

        private final int intValue;
        private static final Map<Integer, TimingMode> intToEnum = new HashMap<Integer, TimingMode>();

        private TimingMode(int intValue) { this.intValue = intValue; }

        public int toInteger() { return intValue; }

        static {
            for (TimingMode mode : TimingMode.values()) {
                intToEnum.put(mode.toInteger(), mode);
            }
        }

        public static TimingMode fromInteger(int code) {
            return intToEnum.get(code);
        }
    }

    private int type = 0;
    private TimingMode timingMode;
    private long templateId;
    private long templateStartTime;
    private long startTime;
    private long raceStartTime;
    private long finishTime;
    private String guid;
    private int timingPoints;
    private String _recordedLaps;
    private String _collectedLaps;
    private int nextTap;
    private final AtomicInteger tapSequence;
    private String _seriesIds;
    private boolean recordActions;
    private ArrayList<Integer> recordedLaps;
    private ArrayList<Integer> collectedLaps;
    private ArrayList<Integer> seriesIds;
    private IpAddress[] readerAddresses;
    private ArrayList<Distance> distances;
    private ArrayList<Wave> waves;
    private ArrayList<Category> categories;
    private TeamScoring teamScoring;
    private Penalty penalty;
    private Handicap handicap;
    private ArrayList<Racer> racers;
    private ArrayList<Tap> taps;
    private ArrayList<Team> teams;
    private ArrayList<Team> team2s;
    private ArrayList<LapName> lapNames;

    /**
     * Turns the race into a one-racer self-timed race owned by userId. Start and Finish lap names
     * are only set when fewer than two names exist. All other racers are deleted. If none is left,
     * a racer is created with 1 as its peer id when bibs are off, or as its bib when they are on.
     */
    public void initForSelfTiming(String name, int userId) {
        setSelfTimed(true);
        setStartType(Race.StartType.Individual);
        setTimingMode(TimingMode.Normal);
        setCustomLapNames(true);
        if (getLapNames().size() < 2) {
            setMultiLap(false);
            setLapNameForLap(0, "Start", "Start");
            setLapNameForLap(1, "Finish", "Finish");
        }

        deleteAllRacers(userId);
        if (racers.size() == 0) {
            Racer racer = createNewRacer(name, 1, !useBibs(), false);
            racer.setUserId(userId);
            if (multiDistance()) {
                ArrayList<Distance> distances = raceDistances();
                if (distances.size() > 0) {
                    racer.addToDistance(distances.get(0));
                }
            }
            if (multiCategory() && categories.size() > 0) {
                racer.addToCategory(categories.get(0));
            }
        }
        Racer racer = racers.get(0);
        if (racer.getUserId() == 0) {
            racer.setUserId(userId);
        }
        // A positive user id doubles as the peer id. Otherwise a random peer id from 1 to 99999 is
        // used.
        if (racer.getUserId() > 0) {
            racer.setPeerId(racer.getUserId());
        } else {
            racer.setPeerId(ThreadLocalRandom.current().nextInt(1, 100000));
        }
        racer.save(false);

        // Options the racer has no data for are switched off so they do not show as empty fields.
        if (useBibs() && !racer.hasBib())
            setUseBibs(false);
        if ((racerAge() || racerBirthYear()) && racer.getAge() == 0)
            setRacerAge(false);
        if (racerGender() && racer.getGender() == Racer.Gender.None)
            setRacerGender(false);
        setLiveRace(true);
        save(false);
    }

    @Override
    public void save(boolean updateRacers) {
        save(updateRacers, false);
    }

    /**
     * A race with id 0 is inserted, any other is updated. With updateRacers set, children whose
     * raceId is still 0 take this race's id before they are saved. Inside an async task only team
     * scoring, penalty, handicap, addresses, lap names and racers are written. Taps, distances,
     * categories, waves and teams are left out.
     */
    public void save(boolean updateRacers, boolean inAsyncTask) {
        DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();
        if (id == 0) {
            database.insertRace(this);
        } else {
            database.updateRace(this);
        }

        if (updateRacers) {
            if (teamScoring.getRaceId() == 0) {
                teamScoring.setRaceId(id);
            }
            teamScoring.save(true);
            if (penalty.getRaceId() == 0) {
                penalty.setRaceId(id);
            }
            penalty.save();
            if (handicap.getRaceId() == 0) {
                handicap.setRaceId(id);
            }
            handicap.save();
            saveAddresses();
            saveLapNames();
            if (!inAsyncTask) {
                for (Tap tap : taps) {
                    tap.save();
                }
                for (Distance distance : distances) {
                    if (distance.getRaceId() == 0) {
                        distance.setRaceId(id);
                    }
                    distance.save();
                }
                for (Category category : categories) {
                    if (category.getRaceId() == 0) {
                        category.setRaceId(id);
                    }
                    category.save();
                }
                for (Wave wave : waves) {
                    if (wave.getRaceId() == 0) {
                        wave.setRaceId(id);
                    }
                    wave.save();
                }
            }
            for (Racer racer : racers) {
                if (racer.getRaceId() == 0) {
                    racer.setRaceId(id);
                }
                racer.save(true);
            }
            if (!inAsyncTask) {
                for (Team team : teams) {
                    if (team.getRaceId() == 0) {
                        team.setRaceId(id);
                    }
                    team.save();
                }
                for (Team team2 : team2s) {
                    if (team2.getRaceId() == 0) {
                        team2.setRaceId(id);
                    }
                    team2.save();
                }
            }
        }

        // Signal data updated
        Intent intent = new Intent(Race.class.getName());
        intent.putExtra("eventtype", 3001);
        intent.putExtra("saveall", updateRacers);
        intent.putExtra("raceid", getId());
        FenraroApplication.getInstance().sendBroadcast(intent);
    }

    public void savePostChanges() {
        DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();
        database.updateRacePostData(this);
    }

    public boolean excludeIds() {
        return (isTemplate() && isDownloaded() || isRegistration()) && !reposted();
    }

    /**
     * A race linked to a local template replaces it. The new template takes over the old one's URL
     * and, with retainRemote, its remote race id and guid; then the old template is deleted. A
     * link to a remote template with no local copy passes the template id on as the remote id,
     * unless the race came from registration. Any other object keeps at most its guid. Forcing
     * retainRemote to false then stops a remote id from being set.
     */
    public Race saveAsTemplate(boolean retainRemote) {
        int newWsRaceId = 0;
        String newGuid = null;
        String newUrl = null;
        if (objectType == ObjectType.Race && templateId != 0) {
            DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();
            Race oldTemplate = !isWSTemplateId(templateId) ? database.getRaceById(templateId, 0) : null;
            if (oldTemplate != null) {
                newUrl = oldTemplate.getUrl();
                if (retainRemote) {
                    newWsRaceId = oldTemplate.getWsRaceId();
                    newGuid = oldTemplate.getGuid();
                }
                database.deleteRace(templateId);
            } else if (retainRemote && isEditable()) {
                if (!isOriginRegistration()) {
                    newWsRaceId = (int)templateId;
                }
                newGuid = getGuid();
            }
            templateId = 0;
        } else {
            if (retainRemote) {
                newGuid = getGuid();
            }
            retainRemote = false;
        }

        Race template = clone(false, newGuid, true);
        if (retainRemote) {
            template.setWsRaceId(newWsRaceId);
        }
        template.setUrl(newUrl);
        template.setObjectType(ObjectType.Startlist);

        template.setCompleted(true);
        template.setTemplateStartTime(templateStartTime);
        if (objectType == ObjectType.Race) {
            templateId = template.getId();
            template.setGuid(guid);
            save(false);
        }

        template.save(false);
        return template;
    }

    /**
     * A race finished without ever starting gets its start times set to now, so its start and
     * finish are about equal.
     */
    public void finish() {
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
            raceStartTime = System.currentTimeMillis();
        }
        finishTime = System.currentTimeMillis();
        setCompleted(true);
        save(false);
    }

    /**
     * Clears timing state and all taps. Recorded laps extended during a time-limited split-time
     * race are culled back to one cycle. Start-list races keep their racers, waves and distances
     * but reset them; other races lose all racers, since 0 excludes nobody.
     */
    public void restart(boolean isSelfTimed) {
        setStartTime(0);
        setRaceStartTime(0);
        setCompleted(false);
        setPaused(false);
        setReadDelayExpired(false);
        setScannerView(false);
        setFinishTime(0);
        setSignalStart(false);

        deleteTaps();
        resetSequence();
        resetSeriesIds();
        if (timeLimited() && isSplitTime()) {
            resetRecordedLaps();
        }
        if (useStartList()) {
            for (Racer racer : getRacers()) {
                racer.restart(isSelfTimed, true);
            }
            for (Wave wave : getWaves()) {
                wave.restart(false);
                wave.save();
            }
            for (Distance distance : getDistances()) {
                distance.restart();
            }
        } else {
            deleteAllRacers(0);
        }
        save(false);
    }

    /**
     * Empties only the lists held in memory; nothing is deleted from the database.
     */
    public void clearAll() {
        taps.clear();
        racers.clear();
        waves.clear();
        distances.clear();
        categories.clear();
        teams.clear();
        team2s.clear();
        lapNames.clear();
        readerAddresses = null;
    }

    /**
     * When the race is time limited but no distance is marked as such, every distance is marked
     * time limited.
     */
    public void upgradeToCurrent(boolean save) {
        if (timeLimited() && timeLimitedDistances() == 0) {
            for (Distance distance : distances) {
                distance.setTimeLimited(true);
                if (save) {
                    distance.save();
                }
            }
        }
    }

    public boolean isValidFanRace() {
        // Race does not have features an end user would need to set up/configure to use
        return isMassStart() && !multiDistance() && !multiCategory() && !multiLap() && !handicaps() && !penalties() &&
                !teamScores() && !checkInRequired() && !isSplitTime() && getResultsOrder() == ResultsOrder.FastestTime &&
                getSynchMode() == SynchMode.None && !isSelfTimed();
    }

    public int timeLimitedDistances() {
        int limitedDistances = 0;
        for (Distance distance : raceDistances()) {
            if (distance.isTimeLimited()) {
                limitedDistances++;
            }
        }
        return limitedDistances;
    }

    public void deleteTaps() {
        DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();
        for (Tap tap : taps) {
            database.deleteTap(tap.getId());
        }
        taps.clear();
    }

    /**
     * Racers are matched by identity, not by id. The first tap for the lap that is not cancelled
     * wins.
     */
    public Tap findRacerTap(Racer racer, int lapNumber) {
        for (int i = 0; i < taps.size(); i++) {
            Tap tap = taps.get(i);
            if (tap.getRacer() == racer && !tap.isCancelled() && tap.getLapNumber() == lapNumber) {
                return tap;
            }
        }
        return null;
    }

    public Racer newRacer(boolean recordActions) {
        return !relayRace() ? new Racer(this) : new RelayTeam(this, "", recordActions);
    }

    /**
     * The racer is saved before it is listed. List changes are synchronized on the race.
     */
    public void addRacer(Racer newRacer) {
        newRacer.save(false);
        synchronized (this) {
            racers.add(newRacer);
        }
    }

    public Racer addRacer(boolean recordActions) {
        return createNewRacer("", 0,false, recordActions);
    }

    /**
     * An existing racer is reused: found by bib when bibs are used outside relays, by name
     * otherwise. An empty name or a null bib always creates a new racer.
     */
    public Racer addRacer(String name, Object bibOrPeerId) {
        Racer racer;
        if (useBibs() && !relayRace()) {
            racer = bibOrPeerId != null ? findRacerByBib(bibOrPeerId) : null;
        } else {
            racer = !TextUtils.isEmpty(name) ? findRacerByName(name) : null;
        }
        return racer != null ? racer : createNewRacer(name, bibOrPeerId,false, true);
    }

    /**
     * With forPeerId and an Integer value, the value becomes the peer id; any other value becomes
     * the bib.
     */
    public Racer createNewRacer(String name, Object bibOrPeerId, boolean forPeerId, boolean recordActions) {
        Racer racer = !relayRace() ? new Racer(this) : new RelayTeam(this, name, true);
        racer.setRecordActions(recordActions);
        racer.setName(name);
        if (forPeerId && bibOrPeerId instanceof Integer) {
            racer.setPeerId((int)bibOrPeerId);
        } else {
            racer.setBib(bibOrPeerId);
        }

        // Need to associate with a distance
        if (!racer.addToDistance(getDefaultDistance())) {
            racer.save(false);
        }
        synchronized (this) {
            racers.add(racer);
        }

        // Save name for next time
        if (!TextUtils.isEmpty(name) && FenraroApplication.getInstance().isPro() &&
                type == 0) {
            NameObject.addNewName(name, relayRace() ? 1 : 0);
        }

        return racer;
    }

    public Racer _createNewRacer(String name, Object bib, boolean recordActions) {
        Racer racer = !relayRace() ? new Racer(this) : new RelayTeam(this, name, true);

        racer.setName(name);
        racer.setBib(bib);
        // When actions are recorded, an Integer bib also serves as the peer id.
        if (recordActions && bib instanceof Integer) {
            racer.setPeerId((int)bib);
        }
        // Need to associate with a distance
        racer._addToDistance(getDefaultDistance());
        racer._save();
        synchronized (this) {
            racers.add(racer);
        }

        // Save name for next time
        if (!TextUtils.isEmpty(name) && FenraroApplication.getInstance().isPro() &&
                type == 0) {
            NameObject.addNewName(name, relayRace() ? 1 : 0);
        }

        return racer;
    }

    public void deleteRacer(Racer racer) {
        deleteRacer(racer, true);
    }

    /**
     * Null and already deleted racers are ignored. The live delete action is recorded before the
     * database row goes, because it needs the racer's ids. Resetting the id to 0 keeps a second
     * call from touching the database.
     */
    public void deleteRacer(Racer racer, boolean removeList) {
        if (racer != null && !racer.isDeleted()) {
            racer.deleteAllLaps();
            racer.deleteAllPenalties();
            if (racer instanceof RelayTeam) {
                RelayTeam relayTeam = (RelayTeam)racer;
                relayTeam.deleteAllMembers();
                deleteTeam(relayTeam.getTeam());
            }
            racer.removeFromDistance(true);
            racer.removeFromCategory(true);
            racer.removeFromTeam(true);
            racer.removeFromTeam2(true);
            racer.removeFromWave(true);
            if (removeList) {
                Racer localRacer = findRacer(racer.getId());
                if (localRacer != null) {
                    synchronized (this) {
                        racers.remove(localRacer);
                    }
                }
            }
            if (racer.getId() != 0) {
                if (recordActions && racer.isRecordActions() && liveRace() && isRaceActive() && racer.getWsRacerId() != 0) {
                    LiveAction.recordLiveAction(racer.getId(), LiveAction.ActionType.Delete, racer.getWsRacerId());
                }
                FenraroApplication.getInstance().getDatabase().deleteRacer(racer.getId());
                save(false);
                racer.setId(0);
            }
        }
    }

    /**
     * An excludeUserId of 0 or less deletes every racer. A positive value keeps that user's racer,
     * and if several match, the last one. The whole pass runs under the race lock.
     */
    public void deleteAllRacers(int excludeUserId) {
        DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();
        synchronized (this) {
            Racer excludeRacer = null;
            for (Racer racer : racers) {
                if (excludeUserId > 0 && racer.getUserId() == excludeUserId) {
                    excludeRacer = racer;
                    continue;
                }
                racer.deleteAllLaps();
                racer.deleteAllPenalties();
                if (racer instanceof RelayTeam) {
                    RelayTeam relayTeam = (RelayTeam) racer;
                    relayTeam.deleteAllMembers();
                    deleteTeam(relayTeam.getTeam());
                }
                racer.removeFromDistance(true);
                racer.removeFromCategory(true);
                racer.removeFromTeam(true);
                racer.removeFromTeam2(true);
                racer.removeFromWave(true);
                database.deleteRacer(racer.getId());
            }
            racers.clear();
            if (excludeRacer != null) {
                racers.add(excludeRacer);
            }
            save(false);
        }
    }

    /**
     * Returns the first racer whose bib repeats one seen earlier, or null when all bibs are
     * distinct. Racers without a bib are skipped, and so are DNS racers when excludeDNS is set.
     * Bibs are compared as numbers or as text depending on the alphanumeric setting.
     */
    public Racer uniqueBibs(boolean excludeDNS) {
        SparseArray<Racer> uniqueBibs = new SparseArray<>();
        HashMap<String, Racer> txtBibs = new HashMap<String, Racer>();
        for (Racer racer : racers) {
            if (!racer.hasBib() || excludeDNS && racer.DNS()) {
                continue;
            }
            if (!isAlphaNumBibs()) {
                Racer uniqRacer = uniqueBibs.get(racer.getIntBib());
                if (uniqRacer != null) {
                    return racer;
                }
                uniqueBibs.put(racer.getIntBib(), racer);
            } else {
                Racer uniqRacer = txtBibs.get(racer.getTextBib());
                if (uniqRacer != null) {
                    return racer;
                }
                txtBibs.put(racer.getTextBib(), racer);
            }
        }

        return null;
    }

    /**
     * Rebuilds the working lists and the tap counter from their stored string forms. Changes to
     * the lists reach those strings only through deflate.
     */
    public void inflate() {
        tapSequence.set(nextTap);
        recordedLaps = RaceUtils.intArrayFromString(_recordedLaps);
        collectedLaps = RaceUtils.intArrayFromString(_collectedLaps);
        seriesIds = RaceUtils.intArrayFromString(_seriesIds);
    }

    public void deflate() {
        nextTap = currentSequence();
        _recordedLaps = RaceUtils.intArrayToString(recordedLaps);
        _collectedLaps = RaceUtils.intArrayToString(collectedLaps);
        _seriesIds = RaceUtils.intArrayToString(seriesIds);
    }

    public void recordedLapsBitVector(byte[] bits) {
        RaceUtils.intArrayToBitVector(recordedLaps, bits);
    }

    public void setRecordedLapsFromBitVector(byte[] bits) {
        recordedLaps = RaceUtils.intArrayFromBitVector(bits);
    }

    public void createGuid() {
        guid = RaceUtils.newUUID().toString();
    }

    /**
     * Split time mode counts only for type 0 races that either record some laps or record the race
     * start; with an empty lap list and no start recording, the race behaves as normal timing.
     */
    public boolean isSplitTime() {
        if (type == 0 && timingMode == TimingMode.SplitTime &&
                (recordedLaps != null && !recordedLaps.isEmpty() || recordRaceStart()))
        {
            return true;
        }
        return false;
    }

    /**
     * Outside split time mode the race start is always timed.
     */
    public boolean timeRaceStart() {
        return timingMode != TimingMode.SplitTime || recordRaceStart();
    }

    public boolean canCollectSplits() {
        return isRace() && isCompleted() && isSplitTime() && !allSplitsCollected();
    }

    public int collectedSplitCount() {
        return collectedLaps == null ? 0 : collectedLaps.size();
    }

    /**
     * Lap 0 holds the start times, so without intervals one extra collected entry is required. For
     * example, with 3 laps and no intervals, 4 entries are needed (0,1,2,3); with intervals, 3 are
     * enough.
     */
    public boolean allSplitsCollected() {
        if (!isSplitTime() || collectedLaps == null) {
            return false;
        }
        int lapCount = !timeLimited() ? getLapCount(true) : getTimingPoints();
        Log.d("COLLECT", String.format("maxLaps %d, collected laps %d", lapCount, collectedLaps.size()));
        return collectedLaps.size() >= lapCount && (hasIntervals() || collectedLaps.size() >= lapCount + 1);
    }

    /**
     * True once lap 0, the start times, has been collected.
     */
    public boolean startTimesCollected() {
        if (collectedLaps == null) {
            return false;
        }
        for (int i = 0; i < collectedLaps.size(); i++) {
            if (collectedLaps.get(i) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * A lap number already present is ignored and nothing is saved. Otherwise the list is kept
     * sorted ascending and persisted.
     */
    public void addCollectedLap(int lapNumber) {
        if (collectedLaps == null) {
            collectedLaps = new ArrayList<Integer>();
        }
        for (int i = 0; i < collectedLaps.size(); i++) {
            if (collectedLaps.get(i) == lapNumber) {
                return;
            }
        }
        collectedLaps.add(lapNumber);
        Collections.sort(collectedLaps);
        save(false);
    }

    /**
     * Returns the laps still to collect in ascending order. Lap 0 appears only when the race has
     * no intervals, matching the count in allSplitsCollected.
     */
    public ArrayList<Integer> getMissingLaps() {
        ArrayList<Integer> missingLaps = new ArrayList<Integer>();
        int maxLaps = !timeLimited() ? getLapCount(true) : getTimingPoints();
        // Lap 0 holds the start times
        if (!hasIntervals() && !isLapCollected(0)) {
            missingLaps.add(0);
        }
        for (int i = 1; i <= maxLaps; i++) {
            if (!isLapCollected(i)) {
                missingLaps.add(i);
            }
        }
        return missingLaps;
    }

    private boolean isLapCollected(int lapNumber) {
        if (collectedLaps == null) {
            return false;
        }
        for (int lap : collectedLaps) {
            if (lap == lapNumber) {
                return true;
            }
        }
        return false;
    }

    /**
     * Outside split time every lap is recorded. Inside it, only laps listed in recordedLaps count,
     * and a null entry never matches.
     */
    public boolean isRecordedLap(int lapNumber) {
        if (!isSplitTime()) {
            return true;
        }
        if (recordedLaps != null) {
            for (Integer recordedLap : recordedLaps) {
                if (recordedLap != null && recordedLap == lapNumber) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Outside split time mode all laps are always recorded.
     */
    public boolean recordAllLaps() {
        // recordedLaps only have meaning for split time
        return timingMode != TimingMode.SplitTime || !(recordedLaps != null &&
                !recordedLaps.isEmpty() || recordStartOnly());
    }

    /**
     * Repeats the last timing cycle of recorded laps one cycle further on. With timingPoints 3,
     * [1,3] becomes [1,3,4,6]; on the next call the last entry 6 is above 3, the entry exactly 3
     * below it (3) marks the start of the newest cycle, so only [4,6] is copied and the list
     * becomes [1,3,4,6,7,9]. Returns false and saves nothing when the list is empty.
     */
    public boolean addNextRecordedLaps() {
        if (recordedLaps == null || recordedLaps.isEmpty()) {
            return false;
        }

        int startIndex = 0;
        if (recordedLaps.get(recordedLaps.size() - 1) > timingPoints) {
            for (int i = recordedLaps.size() - 2; i >= 0; i--) {
                if (recordedLaps.get(recordedLaps.size() - 1) - recordedLaps.get(i) == timingPoints) {
                    startIndex = i + 1;
                    break;
                }
            }
        }

        // The size is read once so the entries appended inside the loop are not copied again,
        // which would keep the loop from ending.
        int numLaps = recordedLaps.size();
        for (int i = startIndex; i < numLaps; i++) {
            recordedLaps.add(recordedLaps.get(i) + timingPoints);
        }
        save(false);
        return true;
    }

    /**
     * Undoes addNextRecordedLaps. It keeps the leading entries up to timingPoints and drops the
     * rest, so with timingPoints 3, [1,3,4,6,7,9] becomes [1,3]. This relies on the list being
     * ascending.
     */
    public void resetRecordedLaps() {
        if (recordedLaps == null) {
            return;
        }

        // No new laps to cull
        if (recordedLaps.size() - 1 < 0 || recordedLaps.get(recordedLaps.size() - 1) <= timingPoints) {
            return;
        }

        ArrayList<Integer> endLaps = new ArrayList<>();
        for (Integer recordedLap : recordedLaps) {
            // The first entry past one cycle ends the kept part; everything after it is dropped
            // even if it is smaller.
            if (recordedLap > timingPoints) {
                break;
            }
            endLaps.add(recordedLap);
        }
        setRecordedLaps(endLaps);
    }
}

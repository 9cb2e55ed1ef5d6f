package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class Race extends RaceHeader {
    public enum StartType {
        Mass("Mass"),
        Individual("Individual"),
        Interval("Interval"),
        Pursuit("Pursuit"),
        Relay("Relay"),
        Wave("Wave");		

        private static final Map<String,StartType> stringToEnum = new HashMap<String, StartType>();
        static { 
            for(StartType type : values()) {
                stringToEnum.put(type.toString(), type);
            }
        }

        private final String displayName;

        StartType(String display) {
            displayName = display;
        }
        public String toString() {
            return displayName;
        }
        /**
         * Keyed by display name. Unknown or null strings return null.
         */
        public static StartType fromString(String str) {
            return stringToEnum.get(str);
        }
    }

    public enum WaveType { Undefined(0),
        Distance(1),
        Category(2),
        DistCat(3),
        Custom(4);

        private static final Map<Integer,WaveType> intToEnum = new HashMap<Integer, WaveType>();
        static { 
            for(WaveType type : values()) {
                intToEnum.put(type.toInteger(), type);
            }
        }

        private final int intValue;

        WaveType(int value) {
            intValue = value;
        }

        public int toInteger() {
            return intValue;
        }
        /**
         * Unknown values return null, so callers must handle a missing mapping.
         */
        public static WaveType fromInteger(int value) {
            return intToEnum.get(value);
        }
    }

    public enum ResultsOrder { FastestTime(0),
        SlowestTime(1),
        FastestLap(2),
        SlowestLap(3),
        PredictedTime(4);

        private static final Map<Integer,ResultsOrder> intToEnum = new HashMap<Integer, ResultsOrder>();
        static { 
            for(ResultsOrder type : values()) {
                intToEnum.put(type.toInteger(), type);
            }
        }

        private final int intValue;

        ResultsOrder(int value) {
            intValue = value;
        }

        public int toInteger() {
            return intValue;
        }
        public static ResultsOrder fromInteger(int value) {
            return intToEnum.get(value);
        }
    }

    public enum TimingMode { Normal(0),
        BibsAtFinish(1),
        SplitTime(2),
        NamesAtFinish(3);

        private static final Map<Integer,TimingMode> intToEnum = new HashMap<Integer, TimingMode>();
        static { 
            for(TimingMode type : values()) {
                intToEnum.put(type.toInteger(), type);
            }
        }

        private final int intValue;

        TimingMode(int value) {
            intValue = value;
        }

        public int toInteger() {
            return intValue;
        }
        public static TimingMode fromInteger(int value) {
            return intToEnum.get(value);
        }
    }

    public static class IpAddress {
        public long id;
        public String address;
        public int port;
        public String manufacturer;
        public int antennaPower;
        public int antennaCount;
		/**
		 * New addresses default to internal Lynx sync.
		 */
		public int lynxSyncType = LynxConnector.LynxSyncType.Internal.toInteger();
        public String lynxAddress;
        public int lynxPort;
    }

    private long options;
    private long displayOptions;
    private long startTime;
    private long raceStartTime;
    private int startInterval;
    private int racersPerInterval;
    private int excludeTopN;

    private long timeAdjustment;

    private IpAddress[] readerAddresses;
    private long postedTime;
    private String url;

    private WaveType waveType;
    private ResultsOrder resultsOrder;
    private TimingMode timingMode;
    private ArrayList<Team> teams, team2s;
    private ArrayList<Wave> waves;
    private ArrayList<Category> categories;
    private ArrayList<Distance> distances;
    private ArrayList<Racer> racers;
    private ArrayList<Tap> taps;
    private ArrayList<LapName> lapNames;
    private int type = 0;
    private String description;
    private String _recordedLaps;
    private ArrayList<Integer> recordedLaps;
    private String _collectedLaps;
    private ArrayList<Integer> collectedLaps;
    private StartType startType;
    private int nextTap;
    private long flags;
    private long finishTime;
    private String guid;

    private long externalClockDelta;


    /**
     * Turns recorded lap tap times into times relative to the racer's start, for split-time races
     * only. Races that record only the start are left alone. Each started racer is saved
     * afterwards, even if no lap changed.
     */
    public void lapTimesToRelativeTime() {
        if (!isSplitTime() || recordStartOnly()) return;
        boolean raceStart = (isManualStart()|| isMassStart());

        for (Racer r : racers) {
            if (!r.started()) continue;
            boolean recordStart = recordRacerStart(r);
            int last_rl = -1;
            int rl = 0;
            Lap l;
            do {
                rl = r.nextLap(rl);
                l = r.getLap(rl);

                if (l != null) {
                    // A jump of more than one race lap since the last lap found means this lap
                    // follows a gap, so its time is rebuilt from the raw tap time.
                    if (rl > last_rl+1) {
                        // Mass or manual starts whose racer start is not recorded keep the tap
                        // time as it is. Every other case subtracts the racer's own start time.
                        l.setTime(raceStart && !recordStart ? l.getTapTime(): l.getTapTime() - r.getStartTime());
                    }
                    else if (peerDownloaded()) {
                        // Peer-downloaded lap times arrive cumulative, so the sum of earlier
                        // splits is taken off. The sum < time guard stops a time that is already
                        // relative from reaching zero or going negative.
                        long sum = r.getSplitLapTimeSum(last_rl);
                        if (sum < l.getTime()) {
                            l.setTime(l.getTime() - sum);
                        }
                    }

                    last_rl = rl;
                }
            } while (l != null && rl <= r.getDistance().getLapCount());

            r.save(true);
        }
    }

    /**
     * Clears all web ids so the race, its racers, relay members and teams are treated as new.
     * Members are saved one by one, while teams are only reset in memory before the race save.
     */
    public void resetIds() {
        for (Racer r : racers) {
            r.setWsRacerId(0);
            if (r.isRelayTeam()) {
                for (Racer m: ((RelayTeam)r).getMembers()) {
                    m.setWsRacerId(0);
                    m.save(false);
                }
            }
        }
        for (Team t: getTeams()) {
            t.setWsTeamId(0);
        }
        for (Team t: getTeam2s()) {
            t.setWsTeamId(0);
        }
        setWsRaceId(0);
        save(true);
    }

    public void resetDNSRacers(boolean bibs, boolean intervals) {
        for (Racer r: racers) {
            // Only DNS racers are reset: bib 0 and interval -1 (unassigned).
            if (r.DNS()) {
                if (bibs) r.setBib(0);
                if (intervals) r.setInterval(-1);
            }
        }

        // If saving throws, the error is logged and setTransactionSuccessful is skipped, so
        // endTransaction closes the transaction without marking it successful.
        DatabaseOpenHelper d = FenraroApplication.getInstance().getDatabase();

        d.beginTransaction();
        try {
            save(true, true);
            d.setTransactionSuccessful();
        }
        catch (Exception e) {
            Log.d("ResetDNS", e.toString());
        }
        finally {
            d.endTransaction();
        }
    }

    private Tap findTap(Racer r, int lap) {
        for (Tap t:taps) {
            if (t.getRacer() == r && t.getLapNumber() == lap)
                return t;
        }
        return null;
    }

    /**
     * The reference is the last racer in list order that has an interval (>= 0) and is not DNS. If
     * there is none, nothing is changed or saved. For example, with the reference at 300 s and a
     * racer at 60 s, mode 2 gives 240 and mode 3 gives -240. Any other mode leaves handicaps as
     * they are but still saves.
     */
    public void recalcAutoHandicaps() {
        ArrayList<Racer> sortedRacers = _getRacers();
        int lastIndex = sortedRacers.size()-1;
        while (lastIndex >= 0 && (sortedRacers.get(lastIndex).getInterval() < 0 || sortedRacers.get(lastIndex).DNS())) {
            lastIndex--;
        }
        if (lastIndex<0)
            return;
        long startInterval = sortedRacers.get(lastIndex).getIntervalSeconds();

        for (Racer r:sortedRacers) {
            if (getHandicap().getAutoMode() == 1) { //from start
                r.setHandicap(r.getIntervalSeconds());
            }
            else if (getHandicap().getAutoMode() == 2) { //to last racer
                r.setHandicap(startInterval - r.getIntervalSeconds());
            }
            else if (getHandicap().getAutoMode() == 3) { //from last racer
                r.setHandicap(r.getIntervalSeconds() - startInterval);
            }
        }
        save(true);
    }

    /**
     * The reference is the wave that ends up last after sorting a copy of the list. Racers without
     * a wave keep their handicap, and with no waves nothing is saved.
     */
    public void recalcWaveAutoHandicaps() {
        ArrayList<Wave> sortedWaves = new ArrayList<Wave>(waves);
        if (sortedWaves.isEmpty()) return;
        Collections.sort(sortedWaves, new WaveIntervalComparator());
        long lastWaveInterval = sortedWaves.get(sortedWaves.size()-1).getInterval();

        for (Racer r:racers) {
            if (r.getWave() != null) {
                if (getHandicap().getAutoMode() == 1) { //from start
                    r.setHandicap(r.getWave().getInterval());
                }
                else if (getHandicap().getAutoMode() == 2) { //to last racer
                    r.setHandicap(lastWaveInterval - r.getWave().getInterval());
                }
                else if (getHandicap().getAutoMode() == 3) { //from last racer
                    r.setHandicap(r.getWave().getInterval() - lastWaveInterval);
                }
            }
        }
        save(true);
    }

    public StartType getStartType() {
        return startType;
    }


    /**
     * Any non-mass start turns the start list on. Switching back to mass does not turn it off.
     */
    public void setStartType(StartType value) {
        startType = value;
        if (!isMassStart())
            setUseStartList(true);


    }

    public int getType() {
        return type;
    }

    public void setType(int value) {
        type = value;
    }

    public ArrayList<Racer> _getRacers() {
        return racers;
    }

    public ArrayList<Racer> getRacers() {
        return getRacers(true);
    }

    /**
     * An empty list triggers a load, so a race with no racers hits the loader on every call. With
     * DNS included, the live list is returned; otherwise a new filtered list is built under the
     * lock.
     */
    public ArrayList<Racer> getRacers(boolean includeDns) {
        if (racers.isEmpty()) {
            loadRacers();
        }

        if (includeDns) return racers;

        ArrayList<Racer> raceRacers = new ArrayList<Racer>();
        synchronized (this) {
            for (Racer r: racers) {
                if (!r.DNS())
                    raceRacers.add(r);
            }
        }
        return raceRacers;
    }

    public int getRacerCount() {
        synchronized (this) {
            int count = 0;
            for (Racer r: racers) {
                if (!r.DNS())
                    count++;
            }
            return count;
        }
    }

    public void setRacers(ArrayList<Racer> value) {
        racers = value;
    }

    /**
     * Only racers of the given distance are checked, and racers without a category never match.
     */
    public boolean anyRacerInDistanceCategory(Distance d, Category c) {
        for (Racer r : d.getRacers()) {
            if (r.getCategory() != null && r.getCategoryId()==c.getId())
                return true;
        }
        return false;
    }

    /**
     * Without skipped laps, the start is recorded unless this is a split-time race that does not
     * record the race start. With skipped laps, a skipped distance lap 0 defers to whether its
     * matching race lap is recorded.
     */
    public boolean recordRacerStart(Racer r) {
        if (!skippedLaps()) {
            return timingMode == TimingMode.SplitTime && !recordRaceStart() ?false : true;
        }
        else {
            if (r.getDistance().isSkippedLap(0))
                return isRecordedLap(r.getDistance().distanceLapToRaceLap(0));

            if (!recordAllDistanceStarts()) {
                return r.getDistance().recordStart();
            }
            return recordRaceStart();
        }
    }

    public boolean anyInterval() {
        if (racers.size()==0) return false;
        for (Racer r : racers) {
            if (r.getInterval() >= 0)
                return true;
        }
        return false;
    }

    /**
     * The promo limit is compared differently in the two cases. With a start list the racer count
     * must exceed it, so with a limit of 10, 10 racers stay editable. Without one, maxRacers
     * reaching it is enough, so 10 is view-only.
     */
    public boolean areResultsViewOnly(int maxRacers) {
        FenraroApplication app = FenraroApplication.getInstance();
        return !isLocal() || isSelfTimed() || (app.isLimitedPromo() && useStartList() && racers.size() > app.getPromoRacerLimit()) || (app.isLimitedPromo() && !useStartList() && maxRacers >= app.getPromoRacerLimit());
    }

    public boolean isStarted() {
        return startTime > 0 && isRace();
    }

    public boolean isRaceStarted() {
        return raceStartTime > 0 && isRace();
    }

    /**
     * True while the clock runs but the race start has not yet been recorded.
     */
    public boolean raceClockStarted() {
        return startTime > 0 && raceStartTime == 0 && isRace();
    }

    public boolean isRaceActive() {
        return startTime > 0 && !completed();
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long value) {
        startTime = value;
    }

    public long getLocalStartTime() {
        return startTime-externalClockDelta;
    }

    /**
     * Intervals take precedence over racer start times. Before the race clock starts, the race
     * date is used instead.
     */
    public long getFirstRacerStartTime() {
        long t = startTime;
        if (t > 0) {
            if (hasIntervals()) {
                t += firstInterval();
            }
            else if ((isIndividualStart() || timingMode == TimingMode.SplitTime)) {
                //check racer start times
                t += firstStartTime();

            }
        }
        else {
            //use the race date
            t = raceDate;
        }

        return t;
    }

    /**
     * Converts to race-local time before formatting with the device's date and time formats.
     */
    public String formatFirstRacerStartTime(Context context) {
        long startTime = dateToRaceLocalTime(getFirstRacerStartTime());
        DateFormat shortDate = android.text.format.DateFormat.getMediumDateFormat(context);
        DateFormat shortTime = android.text.format.DateFormat.getTimeFormat(context);
        return String.format("%s, %s", shortDate.format(new Date(startTime)), shortTime.format(new Date(startTime)));

    }

    /**
     * Negative intervals mean none is assigned (resetDNSRacers uses -1). A 0 cannot be beaten, so
     * the search stops there. Returns 0 seconds when no racer qualifies.
     */
    public long firstInterval() {
        Racer raceFirst = null;
        for (Racer r: racers) {
            if (r.DNS() || r.getInterval() < 0) continue;
            if (raceFirst == null || r.getInterval() < raceFirst.getInterval()) raceFirst = r;
            if (raceFirst.getInterval() == 0) break;
        }
        if (raceFirst != null)
            return raceFirst.getIntervalSeconds();
        else
            return 0;
    }

    /**
     * Long.MAX_VALUE marks "none found", and that case returns 0. A non-positive start ends the
     * search early.
     */
    public long firstStartTime() {
        long startTime = Long.MAX_VALUE;
        for (Racer r: racers) {
            if (r.DNS() || !r.started()) continue;
            if (r.getStartTime() < startTime) {
                startTime = r.getStartTime();
                // a shared mass start time needs no further search
                if (startTime <= 0 || (isMassStart() && !hasChipStart()))
                    break;
            }
        }
        return startTime < Long.MAX_VALUE ? startTime: 0;
    }

    /**
     * Only acts when both the old and current interval lengths are non-zero, which avoids dividing
     * by zero. Racers with interval 0 or a negative interval are not touched.
     */
    public boolean recalcIntervals(int oldInterval, int oldRacersPerInterval) {
        if (oldInterval != 0 && getStartInterval() != 0) {
            boolean adjusted = false;
            for (Racer r : racers) {
                if (r.getInterval() > 0) {
                    int interval = r.getInterval() / oldInterval * oldRacersPerInterval;
                    r.setInterval(getIntervalFromSeconds(interval));
                    adjusted = true;
                }
            }
            return adjusted;
        }
        return false;
    }

    public ArrayList<Tap> getTaps() {
        if (taps.isEmpty()) {
            loadTaps();
        }
        return taps;
    }

    /**
     * Returns a copy taken under the lock and never triggers a load.
     */
    public ArrayList<Tap> getLoadedTaps() {
        synchronized (this) {
            return new ArrayList<Tap>(taps);
        }
    }

    public void setTaps(ArrayList<Tap> value) {
        taps = value;
    }

    public ArrayList<Distance> getDistances() {
        if (distances.isEmpty()) {
            loadDistances();
        }
        return distances;
    }

    /**
     * A single-distance race yields only the default distance. Otherwise every distance is
     * returned except the last one marked default.
     */
    public ArrayList<Distance> raceDistances() {
        if (distances.isEmpty()) {
            loadDistances();
        }
        ArrayList<Distance> dists = new ArrayList<Distance>();
        if (!multiDistance()) {
            dists.add(getDefaultDistance());
            return dists;
        }
        else {
            dists.addAll(distances);
        }

        for (int i=dists.size()-1;i>=0;i--) {
            if (dists.get(i).isDefault()) {
                dists.remove(i);
                break;
            }
        }


        return dists;
    }

    public ArrayList<? extends RaceClass> getDistanceClasses() {
        if (distances.isEmpty()) {
            loadDistances();
        }
        return distances;
    }

    /**
     * An id of 0 marks an address not yet stored, so it is inserted; any other id is updated.
     */
    public void saveAddresses() {
        DatabaseOpenHelper d = FenraroApplication.getInstance().getDatabase();
        if (readerAddresses != null) {
            for (IpAddress r: readerAddresses) {
                if (r.id == 0) {
                    d.insertAddress(this, r);
                }
                else {
                    d.updateAddress(this, r);
                }
            }
        }
    }

    public void deleteAddress(IpAddress address) {
        if (address.id != 0) {
            DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
            db.deleteAddress(address.id);
        }
    }

    /**
     * The in-memory array is dropped after the rows are deleted. Nothing happens when it is
     * already null.
     */
    public void deleteAllAddresses() {
        if (readerAddresses == null) return;
        DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
        db.deleteAllAddress(this);
        readerAddresses = null;
    }

    public void saveLapNames() {
        DatabaseOpenHelper d = FenraroApplication.getInstance().getDatabase();
        for (LapName l: lapNames) {
            if (l.getId() == 0) {
                d.insertLapName(l);
            }
            else {
                d.updateLapName(l);
            }
        }
    }

    /**
     * Time-limited races collapse every lap above 0 to 1, so lap 7 looks up name 1. Returns null
     * when custom lap names are off.
     */
    public LapName getLapNameForLap(int lap) {
        if (customLapNames()) {
            lap = !timeLimited() ? lap: (lap > 0 ? 1 : 0);

            for (LapName l : lapNames) {
                if (l.getNumber() == lap) {
                    return l;
                }
            }
        }
        return null;
    }

    public LapName setLapNameForLap(int lap, String name) {
        return setLapNameForLap(lap, name, null);
    }

    /**
     * When no match is found, a new entry is appended with the lap number as passed. The
     * two-argument form passes a null code, which replaces any existing code.
     */
    public LapName setLapNameForLap(int lap, String name, String code) {
        LapName lbl = getLapNameForLap(lap);
        if (lbl != null) {
            lbl.setName(name);
        }
        else {
            lbl = new LapName(getId(), lap, name);
            lapNames.add(lbl);
        }
        lbl.setCode(code);
        lbl.save();
        return lbl;
    }

    /**
     * Matching ignores case and returns the first hit. Null or empty input returns null.
     */
    public LapName findLapByName(String name) {
        if (TextUtils.isEmpty(name)) return null;
        for (LapName ln:lapNames) {
            if (name.equalsIgnoreCase(ln.getName()))
                return ln;
        }
        return null;
    }

    public LapName findLapByCode(String code) {
        if (TextUtils.isEmpty(code)) return null;
        for (LapName ln:lapNames) {
            if (code.equalsIgnoreCase(ln.getCode()))
                return ln;
        }
        return null;
    }

    public void setDefaultName() {
        name = "Race timed on " + FenraroApplication.getDeviceName();
    }

    public void setDistances(ArrayList<Distance> value) {
        distances = value;
    }

    public ArrayList<Team> getTeams() {
        return teams;
    }

    public void setTeams(ArrayList<Team> value) {
        teams = value;
    }

    public ArrayList<Category> getCategories() {
        if (categories.isEmpty()) {
            loadCategories();
        }
        return categories;
    }

    public ArrayList<? extends RaceClass> getCategoryClasses() {
        if (categories.isEmpty()) {
            loadCategories();
        }
        return categories;
    }

    public void setCategories(ArrayList<Category> value) {
        categories = value;
    }

    public ArrayList<Wave> getWaves() {
        if (waves.isEmpty()) {
            loadWaves();
        }
        return waves;
    }

    public boolean anyRestartableWaves() {
        for (Wave w : getWaves()) {
            if (w.canRestart()) return true;
        }
        return false;
    }

    public void setWaves(ArrayList<Wave> value) {
        waves = value;
    }

    public long getOptions() {
        return options;
    }

    public void setOptions(long value) {
        options = value;
    }


    public long getDisplayOptions() {
        return displayOptions;
    }

    public void setDisplayOptions(long value) {
        displayOptions = value;
    }

    public ResultsOrder getResultsOrder() {
        return resultsOrder;
    }

    public void setResultsOrder(ResultsOrder value) {
        resultsOrder = value;
    }

    public boolean reverseResults() {
        return (resultsOrder == ResultsOrder.SlowestTime || resultsOrder == ResultsOrder.SlowestLap);
    }

    public boolean lapOrder() {
        return (resultsOrder == ResultsOrder.FastestLap || resultsOrder == ResultsOrder.SlowestLap);
    }

    public TimingMode getTimingMode() {
        return timingMode;
    }

    public void setTimingMode(TimingMode value) {
        timingMode = value;
    }

    public boolean isAtFinishTimingMode() {
        return timingMode == TimingMode.BibsAtFinish || timingMode == TimingMode.NamesAtFinish;
    }

    public WaveType getWaveType() {
        return waveType;
    }

    public void setWaveType(WaveType value) {
        waveType = value;
    }

    public boolean hasDistanceWaves() {
        return (waveType == WaveType.Distance ||
                waveType == WaveType.DistCat);
    }

    public String _getRecordedLaps() {
        return _recordedLaps;
    }

    public void _setRecordedLaps(String value) {
        _recordedLaps = value;
    }

    public ArrayList<Integer> getRecordedLaps() {
        return recordedLaps;
    }

    /**
     * Besides storing the list, this recomputes and saves record-start for every race distance.
     * For individual starts, a first non-skipped lap of 0 falls back to the race-level setting.
     */
    public void setRecordedLaps(ArrayList<Integer> value) {
        recordedLaps = value;
        ArrayList<Distance> dist = raceDistances();
        for (Distance d: dist) {
            if (!isIndividualStart())
                d.setRecordStart(recordRaceStart());
            else {
                int recStart = d.firstNonSkippedLap();
                if (recStart == 0)
                    d.setRecordStart(recordRaceStart());
                else
                    d.setRecordStart(isRecordedLap(recStart));
            }
            Log.d("SRL", String.format("%s:record start %b", d.getName(), d.recordStart()));
            d.save();
        }
    }

    public String _getCollectedLaps() {
        return _collectedLaps;
    }

    public void _setCollectedLaps(String value) {
        _collectedLaps = value;
    }

    public ArrayList<Integer> getCollectedLaps() {
        return collectedLaps;
    }

    public void setCollectedLaps(ArrayList<Integer> value) {
        collectedLaps = value;
    }

    public int getNextTap() {
        return nextTap;
    }

    public void setNextTap(int value) {
        nextTap = value;
    }

    public long getFlags() {
        return flags;
    }
    public void setFlags(long value) {
        flags = value;
    }

    public long getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(long value) {
        finishTime = value;
    }

    public int getStartInterval() {
        return startInterval;
    }

    /**
     * Zero and negative values are ignored, so a stored interval is never replaced by one that
     * would divide by zero.
     */
    public void setStartInterval(int value) {
        if (value > 0)
            startInterval = value;
    }

    public int getRacersPerInterval() {
        return racersPerInterval;
    }

    public void setRacersPerInterval(int value) {
        racersPerInterval = value;
    }

    /**
     * Integer division runs first, so racers in the same group share a time. With 2 racers per
     * interval and 30 s spacing, intervals 4 and 5 both give 4/2*30 = 60 s. A racersPerInterval of
     * 0 throws ArithmeticException.
     */
    public int getIntervalSeconds(int interval) {
        return interval / getRacersPerInterval() * getStartInterval();
    }

    /**
     * This is the inverse of getIntervalSeconds and returns the first index of a group. With 30 s
     * spacing and 2 per interval, 60 s gives 60/30*2 = 4.
     */
    public int getIntervalFromSeconds(int intervalSeconds) {
        return intervalSeconds / getStartInterval() *getRacersPerInterval();
    }

    public int getExcludeTopN() {
        return excludeTopN;
    }

    public void setExcludeTopN(int value) {
        excludeTopN = value;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String value) {
        url = value;
    }

    public long getPostedTime() {
        return postedTime;
    }

    /**
     * Shifts the posted time by the gap between the device's offset at that instant and the race's
     * timeZone. For a device at +7,200,000 ms and a race at +3,600,000 ms, 3,600,000 ms is
     * subtracted.
     */
    public long getPostedLocalTime() {
        int localOffset = TimeZone.getDefault().getOffset(postedTime);
        return postedTime - (localOffset - timeZone);
    }
    public void setPostedTime(long value) {
        postedTime = value;
    }

    public ArrayList<Team> getTeam2s() {
        return team2s;
    }

    public void setTeam2s(ArrayList<Team> value) {
        team2s = value;
    }


    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        description = value;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String value) {
        guid = value;
    }

    public long getTimeAdjustment() {
        return timeAdjustment;
    }

    public void setTimeAdjustment(long value) {
        timeAdjustment = value;
    }
}

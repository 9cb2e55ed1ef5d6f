package com.fenraro.webscorerforandroid;
import android.content.res.Resources;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Race extends RaceHeader {

    public enum StartType {
        Mass("Mass"),
        Individual("Individual"),
        Interval("Interval"),
        Pursuit("Pursuit"),
        Relay("Relay"),
        Wave("Wave");

        private final String displayName;
        StartType(String s) {
            displayName = s;
        }

        /**
         * Keyed by display name, so fromString expects the same text toString returns, and unknown
         * text gives null.
         */
        private static final Map<String, StartType> m = new HashMap<String, StartType>();
        static {
            for (StartType type : StartType.values()) {
                m.put(type.toString(), type);
            }
        }

        @Override
        public String toString() {
            return displayName;
        }

        static public StartType fromString(String s) {
            return m.get(s);
        }

    }
    public enum SynchMode {
        None(0),
        Bluetooth(1),
        Fenraro(2);

        private final int intValue;
        SynchMode(int i) {
            intValue = i;
        }

        /**
         * Lookup by the stored number. An unknown number makes fromInteger return null, and
         * renumbering a constant changes what existing values map to.
         */
        private static final Map<Integer,SynchMode> m = new HashMap<Integer, SynchMode>();
        static {
            for (SynchMode type : SynchMode.values()) {
                m.put(type.toInteger(), type);
            }
        }

        public int toInteger() {
            return intValue;
        }

        public static SynchMode fromInteger(int i) {
            return m.get(i);
        }
    }
    public enum ResultsOrder {
        FastestTime(0),
        SlowestTime(1),
        FastestLap(2),
        SlowestLap(3),
        PredictedTime(4);

        private final int intValue;
        ResultsOrder(int i) {
            intValue = i;
        }

        private static final Map<Integer,ResultsOrder> m = new HashMap<Integer, ResultsOrder>();
        static {
            for (ResultsOrder type : ResultsOrder.values()) {
                m.put(type.toInteger(), type);
            }
        }

        public int toInteger() {
            return intValue;
        }

        public static ResultsOrder fromInteger(int i) {
            return m.get(i);
        }
    }

    public enum TimingMode {
        Normal(0),
        BibsAtFinish(1),
        SplitTime(2),
        NamesAtFinish(3);

        private final int intValue;
        TimingMode(int i) {
            intValue = i;
        }


        private static final Map<Integer,TimingMode> m = new HashMap<Integer, TimingMode>();
        static {
            for (TimingMode type : TimingMode.values()) {
                m.put(type.toInteger(), type);
            }
        }

        public int toInteger() {
            return intValue;
        }

        public static TimingMode fromInteger(int i) {
            return m.get(i);
        }
    }


    public boolean recordLastLap(Distance distance) {
        if (timingMode == TimingMode.SplitTime) {
            if (timeLimited()) {
                return false;
            } else if (recordedLaps != null && !recordedLaps.isEmpty()) {
                int lastLap = distance._getLapCount();
                for (int i = 0; i < recordedLaps.size(); ++i) {
                    if (lastLap == recordedLaps.get(i)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return true;
    }

    public boolean recordLastTimingPoint() {
        if (timingMode != TimingMode.SplitTime) {
            return true;
        }
        if (!timeLimited()) {
            // Races that are not time-limited decide this from lap counts instead of timing
            // points.
            return recordLastLap();
        }
        if (recordedLaps == null || recordedLaps.isEmpty()) {
            return false;
        } else {
            for (int i = 0; i < recordedLaps.size(); ++i) {
                int tm = recordedLaps.get(i);
                if (tm == getTimingPoints()) {
                    return true;
                } else if (tm > getTimingPoints()) {
                    return false;
                }
            }
            return false;
        }
    }


    public boolean recordLastLap() {
        if (timingMode == TimingMode.SplitTime) {
            if (timeLimited()) {
                return false;
            } else if (recordedLaps != null && !recordedLaps.isEmpty()) {

                // Only the last entry is checked, which holds only if recordedLaps is ascending.
                // With [1, 3, 5], a lap count of 5 gives true and a lap count of 6 gives false.
                return recordedLaps.get(recordedLaps.size()-1) >= getLapCount();
            } else {
                // With no listed laps, the last lap counts as recorded unless the race start is
                // recorded instead.
                return !recordRaceStart();
            }
        }
        return true;
    }

    public boolean recordAnyLap() {
        if (isSplitTime() && (recordedLaps == null || recordedLaps.isEmpty())) {
            return false;
        }
        return true;
    }

    public int firstRecordedLap() {
        if (timingMode == TimingMode.SplitTime && recordedLaps != null && !recordedLaps.isEmpty()) {
            return recordedLaps.get(0);
        }
        // Without a usable list of recorded laps, recording starts at lap 1.
        return 1;
    }

    public int nextRecordedLap(int lastLap) {
        if (recordAllLaps()) {
            return lastLap + 1;
        } else if (recordStartOnly()) {
            // Recording only the start leaves no later lap.
            return Integer.MAX_VALUE;
        }
        if (recordedLaps != null) {
            for (int i = 0; i < recordedLaps.size(); ++i) {
                Integer tm = recordedLaps.get(i);
                // The first entry above lastLap is taken as the next lap, so recordedLaps must be
                // kept in ascending order. Integer.MAX_VALUE from this method means no further lap
                // is recorded.
                if (tm != null && tm > lastLap) {
                    return tm;
                }
            }
            // time-limited races can extend the recorded laps and search again
            if (timeLimited() && timingPoints > 0 && lastLap < 1000000 && addNextRecordedLaps()) {
                return nextRecordedLap(lastLap);
            }
        }

        return Integer.MAX_VALUE;
    }

    public int previousRecordedLap(int lastLap) {
        if (recordAllLaps()) {
            // Clamped so that lap 0 never yields a negative lap.
            return Math.max(0, lastLap - 1);
        } else if (recordStartOnly()) {
            return 0;
        }
        if (recordedLaps != null) {
            for (int i = recordedLaps.size()-1; i >= 0; --i) {
                Integer tm = recordedLaps.get(i);
                // This is the mirror of nextRecordedLap: the highest entry below lastLap wins, and
                // 0 means there is no earlier lap.
                if (tm != null && tm < lastLap) {
                    return tm;
                }
            }
        }
        return 0;
    }

    public boolean recordStartOnly() {
        if (timingMode == TimingMode.SplitTime) {
            // The start-only case needs split time, no listed laps and a recorded race start.
            return (recordedLaps == null || recordedLaps.isEmpty()) && recordRaceStart();
        }
        return false;
    }

    public int lastRecordedLapForDistance(Distance distance) {
        if (timingMode != TimingMode.SplitTime) {
            return distance.getLapCount();
        } else if (recordStartOnly()) {
            return 0;
        } else if (recordedLaps != null) {
            for (int i = recordedLaps.size()-1; i >= 0; --i) {
                int tm = recordedLaps.get(i);

                // With skipped laps, race lap numbers are converted to this distance's own
                // numbering. Laps that map to zero or below do not exist for the distance and are
                // skipped.
                if (skippedLaps() && distance.skippedLapCount() > 0) {
                    tm = distance.raceLapToDistanceLap(tm);
                    if (tm <= 0) {
                        continue;
                    }
                }
                // Scanning from the end returns the highest recorded lap that fits within the
                // distance, or 0 when none does.
                if (tm <= distance.getLapCount()) {
                    return tm;
                }
            }
        }
        return 0;
    }

    public boolean validSplitTimePoints() {
        // Split time with no listed laps is valid only when the race start is recorded and the
        // race has no interval starts.
        if (timingMode == TimingMode.SplitTime && (recordedLaps == null || recordedLaps.isEmpty())
                && (!recordRaceStart() || hasIntervals())) {
            return false;
        }
        return true;
    }

    private String _seriesIds;

    private ArrayList<Distance> distances;
    private ArrayList<Category> categories;
    private ArrayList<Wave> waves;
    private ArrayList<Racer> racers;
    private ArrayList<Tap> taps;
    private ArrayList<Team> teams;
    private ArrayList<Team> team2s;
    private int timingPoints;
    private ArrayList<Integer> recordedLaps;
    private ArrayList<Integer> seriesIds;
    private int type = 0;
    private StartType startType;
    private SynchMode synchMode;
    private ResultsOrder resultsOrder;
    private TimingMode timingMode;
    private int accuracy;
    /**
     * Bit set of boolean settings. Bits used in this class are 0x1, 0x2, 0x10 through 0x2000,
     * 0x400000 through 0x10000000, and 0x40000000. Any new flag needs a bit not in that list.
     */
    private long flags;

    public boolean isMemberOfSeries() {
        return seriesIds != null && seriesIds.size() > 0;
    }

    public boolean modifiedSinceCreation() {
        // Reports whether any setting differs from the values a new race starts with, for example
        // an accuracy other than 10. racers must be non-null here.
        return !isMassStart() || relayRace() ||
                useBibs() || racerAge() || racerGender() || multiDistance() || multiCategory() || multiLap()
                || resultsOrder != ResultsOrder.FastestTime || accuracy != 10 || timingMode != TimingMode.Normal
                || handicaps() || penalties() || teamScores() || chipTiming() || useExternalHardware()
                || racers.size() > 0;
    }

    public boolean addSeriesId(int seriesId) {
        if (seriesIds == null) {
            seriesIds = new ArrayList<Integer>();
        }
        for (Integer i : seriesIds) {
            // The comparison unboxes the stored Integer, so ids are matched by value and
            // duplicates are rejected.
            if (i == seriesId) {
                return false;
            }
        }
        seriesIds.add(seriesId);
        // The string form is rebuilt on every add so it stays in step with the list.
        _seriesIds = RaceUtils.intArrayToString(seriesIds);
        return true;
    }

    public void resetSeriesIds() {
        seriesIds = null;
    }

    public void loadTaps() {
        DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
        synchronized (this) {
            // The old list is emptied before it is replaced, so any caller still holding it sees
            // an empty list. The field must be non-null before the first load.
            this.taps.clear();
            this.taps = db.getTaps(this);
            // Taps are kept in sequence order after every reload.
            Collections.sort(this.taps, new TapSequenceComparator());
        }
    }

    public void loadRacers() {
        DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
        synchronized (this) {
            this.racers.clear();
            this.racers = db.getRacers(this);
        }
    }

    public void loadDistances() {
        DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
        synchronized (this) {
            this.distances.clear();
            this.distances = db.getDistances(this);
        }
    }

    public void loadCategories() {
        DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
        synchronized (this) {
            this.categories.clear();
            this.categories = db.getCategories(this);
        }
    }

    public void loadWaves() {
        DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
        synchronized (this) {
            this.waves.clear();
            this.waves = db.getWaves(this);
        }
    }

    public void loadTeams(Team.TeamType type) {
        DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
        synchronized (this) {
            if (type == Team.TeamType.Team) {
                this.teams.clear();
                this.teams = db.getTeams(this, Team.TeamType.Team);
            } else {
                this.team2s.clear();
                this.team2s = db.getTeams(this, Team.TeamType.Team2);
            }
        }
    }

    public Distance getDefaultDistance() {
        return findDistance("Default");
    }

    public boolean allDistancesHaveLength() {
        if (!multiDistance()) {
            return getDefaultDistance().getLength() > 0.0;
        } else {
            for (Distance d : getDistances()) {
                // In multi-distance races the default distance is ignored. With no other distances
                // the check passes.
                if (! d.isDefault() && d.getLength() == 0.0) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean allDistancesHaveEvent() {
        if (!multiDistance()) {
            return getDefaultDistance().getEventId() > 0;
        } else {
            for (Distance d : getDistances()) {
                if (! d.isDefault() && d.getEventId() == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean allDistancesHavePenaltyCounts() {
        if (!multiDistance()) {
            return getDefaultDistance()._getPenaltyCount() > 0;
        } else {
            for (Distance d : getDistances()) {
                if (! d.isDefault() && d._getPenaltyCount() == 0) {
                    return false;
                }
            }
        }
        return true;
    }
    public boolean allDistancesHaveNoPenaltyCounts() {
        if (!multiDistance()) {
            return getDefaultDistance()._getPenaltyCount() == 0;
        } else {
            for (Distance d : getDistances()) {
                if (! d.isDefault() && d._getPenaltyCount() != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean allDistancesHavePenaltyTimes() {
        if (!multiDistance()) {
            // Integer.MIN_VALUE counts as no penalty time set.
            return getDefaultDistance().getPenaltyTime() != Integer.MIN_VALUE;
        } else {
            for (Distance d : getDistances()) {
                if (! d.isDefault() && d.getPenaltyTime() == Integer.MIN_VALUE) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean timeAllLaps() {
        // When no laps are excluded, every lap is timed.
        if (!excludedLaps()) {
            return true;
        }
        if (!multiDistance()) {
            return getDefaultDistance()._timeAllLaps();
        }
        for (Distance distance : getDistances()){
            if (!distance.isDefault() && !distance._timeAllLaps()) {
                return false;
            }
        }
        return true;
    }

    public int getLapCount() {
        return getLapCount(false);
    }

    public int getLapCount(boolean raw) {
        if (!multiLap()) {
            return 1;
        }
        if (!multiDistance()) {
            return getDefaultDistance().getLapCount();
        }
        // In multi-distance races the largest lap count among non-default distances wins, and the
        // result is never below 1. raw selects the uncorrected per-distance count.
        int lapCount = 1;
        for (Distance distance : getDistances()) {
            if (!distance.isDefault()) {
                lapCount = Math.max(lapCount, raw ? distance._getLapCount() : distance.getLapCount());
            }
        }
        return lapCount;
    }

    public void setLapCount(int lapCount) {
        // This has no effect unless the race is multi-lap with a single distance, and it then
        // saves the default distance at once.
        if (multiLap()) {
            if (!multiDistance()) {
                Distance distance = getDefaultDistance();
                distance.setLapCount(lapCount);
                distance.save();
            }
        }
    }

    public int getLeaderLap() {
        if (!multiLap()) {
            return 1;
        }
        int leaderLap = 0;
        for (Distance d : raceDistances()) {
            leaderLap = Math.max(leaderLap, d.getLeaderLap());
        }
        // This never returns below 1, even when no distance has a leader lap yet.
        return Math.max(1, leaderLap);
    }

    public ArrayList<Racer> reverseOrderResultList(ArrayList<Racer> list) {
        int index = list.size() - 1;
        // The loop walks back past entries without results and stops at index 0 at the latest. An
        // empty list passes -1.
        while (index > 0) {
            Racer racer = list.get(index);
            // A racer counts as having a result unless DSQ, DNS or without a positive race time.
            // DNF counts only when ordering by slowest lap.
            if (!racer.DSQ() && !racer.DNS() && !(racer.DNF() && resultsOrder != ResultsOrder.SlowestLap)
                    && racer.getRaceTime() > 0
                    ) {
                break;
            }
            --index;
        }
        // Only the range ending at the last entry with a result is reversed, so entries without
        // results keep their place at the tail.
        return RaceUtils.reverseSubArray(list, 0, index);
    }

    public ArrayList<LapResult> reverseOrderLapResultList( ArrayList<LapResult> list) {
        int index = list.size() - 1;
            while (index > 0) {
                LapResult result = list.get(index);
                // A lap result with no positive lap time is treated as having no result and stays
                // outside the reversed range.
                if (result.getLapTime() > 0) {
                    break;
                }
                --index;
            }
        return RaceUtils.reverseSubArray(list, 0, index);
    }

    public String multiResultStatusText(Resources resources, long distanceId, long categoryId, Racer.Gender gender) {
        return multiResultStatusText(resources,distanceId,categoryId,gender, -1);
    }

    public String multiResultStatusText(Resources resources, long distanceId, long categoryId, Racer.Gender gender, int numResults) {
        String statusText;
        String sn = "";
        // A negative numResults, as the overload passes, leaves out the racer count suffix.
        if (numResults >= 0) {
            sn = " | " + resources.getQuantityString(R.plurals.racers, numResults,numResults);
        }
        Distance distance = null;
        if (distanceId > 0) {
            distance = getDistance(distanceId);
        }
        Category category = null;
        if (categoryId > 0) {
            category = getCategory(categoryId);
        }
        // The default distance is treated as no distance selected, so its name is never shown.
        if (distance != null && distance.isDefault())
            distance = null;

        if (distance != null && category != null) {
            statusText = String.format("%s, %s", distance.getName(), category.getName());
        } else if (distance != null && gender != Racer.Gender.None) {
            statusText = String.format("%s, %s", distance.getName(), genderIdToString(gender));
        } else if (distance != null) {
            statusText = String.format("%s, %s", distance.getName(), resources.getString(R.string.overallresults));
        } else if (category != null) {
            statusText = String.format("%s", category.getName());
        } else if (gender != Racer.Gender.None) {
            statusText = String.format("%s", genderIdToString(gender));
        } else {
            statusText = String.format("%s", resources.getString(R.string.allracers));
        }
        statusText += sn;
        return statusText;
    }


    public boolean hasMultipleResultSets() {
        return useStartList() && ( multiDistance() || multiCategory() || genderResults());
    }

    public boolean hasMultipleStartlistGroups() {
        // A wave start always counts as grouped, even with a single distance and category.
        return ((multiDistance() && raceDistances().size() > 1) || (multiCategory() && categories.size() > 1))
                || isWaveStart();
    }

    public boolean isLocal() {
        // type 0 marks a local race and 1 a downloaded one. Other values are neither.
        return type == 0;
    }

    public boolean isDownloaded() {
        return type == 1;
    }

    public boolean isMassStart() {
        return startType == StartType.Mass;
    }

    public boolean isIntervalStart() {
        return startType == StartType.Interval;
    }

    public boolean isIndividualStart() {
        return startType == StartType.Individual;
    }

    public boolean isWaveStart() {
        return startType == StartType.Wave;
    }

    public boolean isPursuitStart() {
        return startType == StartType.Pursuit;
    }

    public boolean isManualStart() {
        return isIndividualStart() || isManualWaveStart();
    }

    public boolean isIntervalWaveStart() {
        return isWaveStart() && intervalWave();
    }

    public boolean isManualWaveStart() {
        return isWaveStart() && !intervalWave();
    }

    public boolean hasIntervals() {
        return isIntervalStart() || isPursuitStart() || isIntervalWaveStart();
    }

    public boolean isIntervalOrPursuit() {
        return isIntervalStart() || isPursuitStart();
    }

    public boolean adjustableTimes() {
        return handicaps() || (penalties() && getPenalty().adjustTime()) || resultsOrder == ResultsOrder.PredictedTime;
    }

    public boolean hasGunTimes() {
        return hasChipStart() && (isMassStart() || isWaveStart());
    }

    @Override
    public boolean isCompleted() {
        return completed();
    }

    public boolean completed() {
        return (flags & 1L) != 0;
    }

    @Override
    public void setCompleted(boolean completed) {
        if (completed) {
            flags |= 1L;
        } else {
            flags &= ~1L;
        }
    }

    public boolean reposted() {
        return (flags & 2L) != 0;
    }

    public void setReposted(boolean reposted) {
        if (reposted) {
            flags |= 2L;
        } else {
            flags &= ~2L;
        }
    }

    public boolean resultsDownloaded() {
        return (flags & 0x10L) != 0;
    }

    public void setResultsDownloaded(boolean downloaded) {
        if (downloaded) {
            flags |= 0x10L;
        } else {
            flags &= ~0x10L;
        }
    }

    public boolean peerDownloaded() {
        return (flags & 0x20L) != 0;
    }

    public void setPeerDownloaded(boolean downloaded) {
        if (downloaded) {
            flags |= 0x20L;
        } else {
            flags &= ~0x20L;
        }
    }

    public boolean timedWithFan() {
        return (flags & 0x40L) != 0;
    }

    public void setTimedWithFan(boolean timedWithFan) {
        if (timedWithFan) {
            flags |= 0x40L;
        } else {
            flags &= ~0x40L;
        }

    }

    public boolean isPaused() {
        return (flags & 0x80L) != 0;
    }

    public void setPaused(boolean paused) {
        if (paused) {
            flags |= 0x80L;
        } else {
            flags &= ~0x80L;
        }
    }

    public boolean isEditable() {
        return (flags & 0x1000L) != 0;
    }

    public void setEditable(boolean editable) {
        if (editable) {
            flags |= 0x1000L;
        } else {
            flags &= ~0x1000L;
        }

    }

    public boolean isOriginRegistration() {
        return (flags & 0x2000L) != 0;
    }

    public void setOriginRegistration(boolean originRegistration) {
        if (originRegistration) {
            flags |= 0x2000L;
        } else {
            flags &= ~0x2000L;
        }
    }

    public boolean isChipTimingInitialized() {
        return (flags & 0x100L) != 0;
    }

    public void setChipTimingInitialized(boolean initialized) {
        if (initialized) {
            flags |= 0x100L;
        } else {
            flags &= ~0x100L;
        }
    }

    public boolean isPhotoCellInitialized() {
        return (flags & 0x200L) != 0;
    }

    public void setPhotoCellInitialized(boolean initialized) {
        if (initialized) {
            flags |= 0x200L;
        } else {
            flags &= ~0x200L;
        }
    }

    public boolean isScannerTypeInitialized() {
        return (flags & 0x400000L) != 0;
    }

    public void setScannerTypeInitialized(boolean initialized) {
        if (initialized) {
            flags |= 0x400000L;
        } else {
            flags &= ~0x400000L;
        }
    }

    public boolean useExternalTrigger() {
        return (flags & 0x800000L) != 0;
    }

    public void setUseExternalTrigger(boolean useExternalTrigger) {
        if (useExternalTrigger) {
            flags |= 0x800000L;
        } else {
            flags &= ~0x800000L;
        }
    }

    public boolean useLapDistance() {
        return (flags & 0x400L) != 0;
    }

    public void setUseLapDistance(boolean useLapDistance) {
        if (useLapDistance) {
            flags |= 0x400L;
        } else {
            flags &= ~0x400L;
        }
    }

    public boolean scannerView() {
        return (flags & 0x800L) != 0;
    }

    public void setScannerView(boolean scannerView) {
        if (scannerView) {
            flags |= 0x800L;
        } else {
            flags &= ~0x800L;
        }
    }


    public boolean syncStart() {
        return (flags & 0x1000000L) != 0;
    }

    public void setSyncStart(boolean syncStart) {
        if (syncStart) {
            flags |= 0x1000000L;
        } else {
            flags &= ~0x1000000L;
        }

    }

    public boolean isSyncStartClient() {
        // A sync-start client is a device that times at the finish, or a split-time device that
        // does not record the start.
        return syncStart()
                && (isAtFinishTimingMode() || (timingMode == TimingMode.SplitTime && !recordRaceStart()));
    }

    public boolean isSyncStartMaster() {
        // A sync-start master is a device in normal mode with a sync mode set, or a split-time
        // device that records the start.
        return syncStart()
                && ((timingMode == TimingMode.Normal && synchMode != SynchMode.None)
                || (timingMode == TimingMode.SplitTime && recordRaceStart()));
    }

    public boolean isAgeYobOptional() {
        return (flags & 0x2000000L) != 0;
    }

    public void setAgeYobOptional(boolean ageYobOptional) {
        if (ageYobOptional) {
            flags |= 0x2000000L;
        } else {
            flags &= ~0x2000000L;
        }
    }
    public boolean isHelperAutoMode() {
        return (flags & 0x4000000L) != 0;
    }

    public void setHelperAutoMode(boolean helperAutoMode) {
        if (helperAutoMode) {
            flags |= 0x4000000L;
        } else {
            flags &= ~0x4000000L;
        }
    }

    public boolean isMasterAutoMode() {
        return (flags & 0x8000000L) != 0;
    }

    public void setMasterAutoMode(boolean masterAutoMode) {
        if (masterAutoMode) {
            flags |= 0x8000000L;
        } else {
            flags &= ~0x8000000L;
        }
    }

    public boolean isMasterAcceptData() {
        return (flags & 0x40000000L) != 0;
    }

    public void setMasterAcceptData(boolean masterAcceptData) {
        if (masterAcceptData) {
            flags |= 0x40000000L;
        } else {
            flags &= ~0x40000000L;
        }
    }
    public boolean isSignalStart() {
        return (flags & 0x10000000L) != 0;
    }

}

package com.fenraro.webscorerforandroid;

import java.util.HashMap;
import java.util.Map;

public class Race extends RaceHeader  {
    private int type = 0;
    /**
     * A 64-bit bitset, so masks above bit 30 need the L suffix. As an int, 0x80000000 is negative
     * and widens to 0xFFFFFFFF80000000, so OR-ing it would set all upper 32 bits and AND-ing its
     * complement would clear them.
     */
    private long options;
    /**
     * Bits 1, 2, 4 and 8 are the result views (category, overall, all racers, gender). Bits 16 to
     * 128 are ranking rules.
     */
    private long displayOptions;
    private TimingMode timingMode;
    /**
     * A separate 64-bit bitset from options. The same mask value means different settings in each,
     * e.g. 0x200000000 is race course here and skipped laps in options.
     */
    private long flags;

    public enum TimingMode {
        Normal(0),
        BibsAtFinish(1),
        SplitTime(2),
        NamesAtFinish(3);

        private final int intValue;
        private static final HashMap<Integer, TimingMode> intToEnum = new HashMap<Integer, TimingMode>();

        // build the inverse mapping
        static {
            // The maps are filled here rather than in the constructor because an enum constructor
            // may not touch its non-constant static fields. This block runs after every constant
            // exists, so values() is complete.
            for (TimingMode s : values()) {
                intToEnum.put(s.toInteger(), s);
            }
        }
        TimingMode(int intValue) {
            this.intValue = intValue;
        }
        public int toInteger() { return intValue; }

        public static TimingMode fromInteger(int i) {
            // Returns null for an integer with no matching constant.
            return intToEnum.get(i);
        }
    }

    public enum ScannerType {
        External(0,"External"),
        Phone(1,"Camera");

        private final int intValue;
        private final String myName;
        private static final HashMap<Integer, ScannerType> intToEnum = new HashMap<Integer, ScannerType>();
        private static final HashMap<String, ScannerType> stringToEnum = new HashMap<String, ScannerType>();

        // build the inverse mappings
        static {
            for (ScannerType s : values()) {
                intToEnum.put(s.toInteger(), s);
                stringToEnum.put(s.toString(), s);
            }
        }
        ScannerType(int intValue, String name) {
            this.intValue = intValue;
            myName = name;
        }

        public int toInteger() { return intValue; }

        public static ScannerType fromInteger(int i) {
            ScannerType scan = intToEnum.get(i);
            // Unknown integers fall back to External instead of null.
            return scan != null ? scan : External;
        }
        public String toShortString() { return myName; }
        @Override
        public String toString() { return myName; }
        /**
         * Keyed by display name, so Phone is found under "Camera", not "Phone". Unknown strings
         * return null.
         */
        public static ScannerType fromString(String s) {
            return stringToEnum.get(s);
        }
    }

    private  RFIDReader.ReaderType chipTimingSystem;
    private ScannerType scannerType;
    private Penalty penalty;

    public void setSignalStart(boolean signalStart) {
        if (signalStart) {
            flags |= 0x10000000L;
        } else {
            flags &= ~0x10000000L;
        }
    }

    public boolean isWriteTags() {
        return (flags & 0x20000000L) != 0L;
    }
    public void setWriteTags(boolean writeTags) {
        if (writeTags) {
            flags |= 0x20000000L;
        } else {
            flags &= ~0x20000000L;
        }
    }

    public boolean hasChipIds() {
        return (flags & 0x80000000L) != 0L;
    }

    public void setChipIds(boolean chipIds) {
        if (chipIds) {
            flags |= 0x80000000L;
        } else {
            flags &= ~0x80000000L;
        }
    }

    public boolean hasGpsTracking() {
        return (flags & 0x100000000L) != 0L;
    }

    public void setGpsTracking(boolean track) {
        if (track) {
            flags |= 0x100000000L;
        } else {
            flags &= ~0x100000000L;
        }
    }

    public boolean hasRaceCourse() {
        return (flags & 0x200000000L) != 0L;
    }

    public void setRaceCourse(boolean course) {
        if (course) {
            flags |= 0x200000000L;
        } else {
            flags &= ~0x200000000L;
        }
    }
    public boolean hasGPSResults() {
        return (flags & 0x400000000L) != 0L;
    }

    public void setGPSResults(boolean gpsResults) {
        if (gpsResults) {
            flags |= 0x400000000L;
        } else {
            flags &= ~0x400000000L;
        }
    }
    public boolean hideTracking() {
        return (flags & 0x800000000L) != 0L;
    }

    public void setHideTracking(boolean b) {
        if (b) {
            flags |= 0x800000000L;
        } else {
            flags &= ~0x800000000L;
        }
    }

    public boolean isLiveAborted() {
        return (flags & 0x1000000000L) != 0L;
    }

    public void setLiveAborted(boolean aborted) {
        if (aborted) {
            flags |= 0x1000000000L;
        } else {
            flags &= ~0x1000000000L;
        }
    }

    public boolean isTimerBlocked() {
        return (flags & 0x2000000000L) != 0L;
    }
    public void setTimerBlocked(boolean b) {
        if (b) {
            flags |= 0x2000000000L;
        } else {
            flags &= ~0x2000000000L;
        }
    }
    public boolean customThirdGender() {
        return (flags & 0x4000000000L) != 0L;
    }
    public void setCustomThirdGender(boolean customThirdGender) {
        if (customThirdGender) {
            flags |= 0x4000000000L;
        } else {
            flags &= ~0x4000000000L;
        }
    }


    /**
     * True only when scannerView() holds and the scanner is on with External selected.
     */
    public boolean externalScannerView() { return scannerView() && useExternalScanner();}

    public boolean cameraScannerView() { return scannerView() && usePhoneScanner();};


    /**
     * Bit 0x01 is also the start-list gate tested by recordBibsAtFinish and recordNamesAtFinish,
     * so setting it makes both false.
     */
    public boolean useStartList() { return (options & 0x0001L) != 0L; }
    public void setUseStartList(boolean start) {
        if (start) {
            options |= 0x0001L;
        } else {
            options &= ~0x0001L;
        }
    }

    public boolean isReadDelayExpired() { return (flags & 0x00004000L) != 0L; }
    public void setReadDelayExpired(boolean expired) {
        if (expired) {
            flags |= 0x00004000L;
        } else {
            flags &= ~0x00004000L;
        }
    }

    public boolean isShowGunTime() { return (flags & 0x00010000L) != 0L; }
    public void setShowGunTime(boolean showGunTime) {
        if (showGunTime) {
            flags |= 0x00010000L;
        } else {
            flags &= ~0x00010000L;
        }
    }

    public boolean isPractice() { return (flags & 0x00020000L) != 0L; }

    public void setPractice(boolean practice) {
        if (practice) {
            flags |= 0x00020000L;
        } else {
            flags &= ~0x00020000L;
        }
    }

    public boolean hasQRLapNames() { return (flags & 0x00040000L) != 0L; }

    public void setQRLapNames(boolean qRLapNames) {
        if (qRLapNames) {
            flags |= 0x00040000L;
        } else {
            flags &= ~0x00040000L;
        }
    }
    public boolean isQRShowCode() { return (flags&0x00080000L) != 0L; }

    public void setQRShowCode(boolean qRShowCode) {
        if (qRShowCode) {
            flags |= 0x00080000L;
        } else {
            flags &= ~0x00080000L;
        }
    }

    public boolean isQREditable() { return (flags&0x00100000L) != 0L; }

    public void setQREditable(boolean qREditable) {
        if (qREditable) {
            flags |= 0x00100000L;
        } else {
            flags &= ~0x00100000L;
        }
    }


    public boolean isLLRPTrace() { return (flags & 0x00200000L) != 0L; }

    public void setLLRPTrace(boolean lLRPTrace) {
        if (lLRPTrace) {
            flags |= 0x00200000L;
        } else {
            flags &= ~0x00200000L;
        }
    }

    public boolean recordBibsAtFinish() {
        // True only when the bibs bit 0x20 is set and the start-list bit 0x01 is clear. For
        // example, options 0x21 gives false and 0x20 gives true.
        return (options & (0x01L | 0x20L)) == 0x20L;
    }

    public boolean recordNamesAtFinish() {
        return (options & (0x01L | 0x40L)) == 0x40L;
    }

    public void setRecordBibsAtFinish(boolean bibsAtFinish) {
        if (bibsAtFinish) {
            // Clearing 0x41 drops the start-list and names bits, so bibs-at-finish and
            // names-at-finish can never both read true.
            options &= ~0x41L;
            options |= 0x20L;
        } else {
            // Turning this off only sets the start-list bit. That makes both at-finish checks
            // false while the bibs and names bits stay as they were.
            options |= 0x01L;
        }
    }

    public void setRecordNamesAtFinish(boolean namesAtFinish) {
        if (namesAtFinish) {
            // Clearing 0x21 drops the start-list and bibs bits, the mirror of
            // setRecordBibsAtFinish.
            options &= ~0x21L;
            options |= 0x40L;
        } else {
            options |= 0x01L;
        }
    }

    public boolean relayRace() { return (options & 0x02L) != 0L; }
    public void setRelayRace(boolean relay) {
        if (relay) {
            options |= 0x02L;
        } else {
            options &= ~0x02L;
        }
        // A relay always implies multi-lap, and setMultiLap(false) clears both relay kinds, so the
        // rule holds from either side. Clearing a relay never calls setMultiLap, so there is no
        // loop.
        if (relay) {
            setMultiLap(true);
        }
    }
    public boolean mixedRelayRace() {
        return (options & 0x2000000L) != 0L;
    }

    public void setMixedRelayRace(boolean mixedRelay) {
        if (mixedRelay) {
            options |= 0x2000000L;
        } else {
            options &= ~0x2000000L;
        }
        if (mixedRelay) {
            setMultiLap(true);
        }
    }


    public boolean multiDistance() { return (options & 4L) != 0L; }
    public void setMultiDistance(boolean multi) {
        if (multi) {
            options |= 4L;
        } else {
            options &= ~4L;
        }
    }

    public boolean multiCategory() { return (options & 8L) != 0L; }

    public void setMultiCategory(boolean multi) {
        if (multi) {
            options |= 8L;
        } else {
            options &= ~8L;
        }
    }

    public boolean multiLap() { return (options & 16L) != 0L; }
    @Override
    public void setMultiLap(boolean multi) {
        if (multi) {
            options |= 16L;
        } else {
            options &= ~16L;
        }
        // Relay and mixed relay depend on multi-lap, so they go off with it. Those setters only
        // call back here when turning on, so this cannot recurse.
        if (!multi) {
            setRelayRace(false);
            setMixedRelayRace(false);
        }
    }


    /**
     * Bit 32 (0x20) is the same bit recordBibsAtFinish tests.
     */
    public boolean useBibs() { return (options & 32L) != 0L; }
    public void setUseBibs(boolean bibs) {
        if (bibs) {
            options |= 32L;
        } else {
            options &= ~32L;
        }
    }
    /**
     * Bit 64 (0x40) is the same bit recordNamesAtFinish tests.
     */
    public boolean useNames() { return (options & 64L) != 0L; }
    public void setUseNames(boolean names) {
        if (names) {
            options |= 64L;
        } else {
            options &= ~64L;
        }
    }


    public boolean isLiveResults() {
        // The type field defaults to 0, and a type 0 race never reports live results, even when
        // live and not completed.
        return liveRace() && !completed() && type != 0;
    }
    @Override
    public boolean liveRace() { return (options & 128L) != 0L; }
    @Override
    public void setLiveRace(boolean live) {
        if (live) {
            options |= 128L;
            // Starting a live race clears the live-aborted flag bit read by isLiveAborted. Turning
            // live off leaves that flag as it was.
            flags &= ~0x1000000000L;
        } else {
            options &= ~128L;
        }
    }
    public boolean checkInRequired() { return (options & 256L) != 0L; }
    public void setCheckInRequired(boolean checkIn) {
        if (checkIn) {
            options |= 256L;
        } else {
            options &= ~256L;
        }
    }

    public boolean penalties() { return (options & 512L) != 0L; }
    public void setPenalties(boolean penalties) {
        if (penalties) {
            options |= 512L;
        } else {
            options &= ~512L;
        }
    }
    /**
     * Short-circuiting means penalty is only dereferenced when penalties are on. Once that bit is
     * set, penalty must not be null.
     */
    public boolean lapPenalties() { return penalties() && penalty.lapPenalty(); }

    public boolean handicaps() { return (options & 1024L) != 0L; }
    public void setHandicaps(boolean handicaps) {
        if (handicaps) {
            options |= 1024L;
        } else {
            options &= ~1024L;
        }
    }
    public boolean teamScores() { return (options & 2048L) != 0L; }
    public void setTeamScores(boolean score) {
        if (score) {
            options |= 2048L;
        } else {
            options &= ~2048L;
        }
    }

    public boolean excludedLaps() { return (options & 0x1000L) != 0L; }
    public void setExcludedLaps(boolean lap) {
        if (lap) {
            options |= 0x1000L;
        } else {
            options &= ~0x1000L;
        }
    }
    public boolean skippedLaps() { return (options & 0x200000000L) != 0L; }

    public void setSkippedLaps(boolean skippedLaps) {
        if (skippedLaps) {
            options |= 0x200000000L;
        } else {
            options &= ~0x200000000L;
        }
    }

    public boolean intervalWave() { return (options & 0x2000L) != 0L; }
    public void setIntervalWave(boolean wave) {
        if (wave) {
            options |= 0x2000L;
        } else {
            options &= ~0x2000L;
        }
    }
    public boolean timeLimited() { return (options & 0x4000L) != 0L; }
    @Override
    public void setTimeLimited(boolean limited) {
        if (limited) {
            options |= 0x4000L;
        } else {
            options &= ~0x4000L;
        }
    }


    public boolean recordRaceStart() { return (options & 0x8000L) != 0L; }
    public void setRecordRaceStart(boolean start) {
        if (start) {
            options |= 0x8000L;
        } else {
            options &= ~0x8000L;
        }
    }

    public boolean recordAnyDistanceStart() {
        // A null timingMode is not SplitTime, so it also returns true.
        if (timingMode != TimingMode.SplitTime)
        { // not a split timing race
            return true;     
        } else if ( skippedLaps() && timingMode == TimingMode.SplitTime && isIndividualStart()) {
            // skipped laps mean individual starts for each distance.
            for (Distance d : raceDistances()) {
                if (d.recordStart()) {
                    return true;
                }
            }
            // An empty distance list returns false here.
            return false;
        } else {
            return recordRaceStart();
        }
    }
    public boolean recordAllDistanceStarts() {
        if (timingMode != TimingMode.SplitTime)
        { // not a split timing race
            return true;     
        } else if ( skippedLaps() && timingMode == TimingMode.SplitTime && isIndividualStart()) {
            // skipped laps mean individual starts for each distance.
            for (Distance d : raceDistances()) {
                if (!d.recordStart()) {
                    return false;
                }
            }
            // An empty distance list returns true, since no distance fails the check.
            return true;
        } else {
            return recordRaceStart();
        }
    }

    public boolean racerBirthYear() {
        return (options & 0x10000L) != 0L;
    }

    public void setRacerBirthYear(boolean racerAge) {
        if (racerAge) {
            options |= 0x10000L;
            // Birth year and age exclude each other: setting one clears the other's bit, so at
            // most one is on.
            options &= ~0x100000L;
        } else {
            options &= ~0x10000L;
        }
    }

    public boolean racerAge() {
        return (options & 0x100000L) != 0L;
    }

    public void setRacerAge(boolean racerAge) {
        if (racerAge) {
            options |= 0x100000L;
            // Setting age clears the birth-year bit, the mirror of setRacerBirthYear.
            options &= ~0x10000L;
        } else {
            options &= ~0x100000L;
        }
    }

    public boolean ageOrYear() {
        return racerAge() || racerBirthYear();
    }

    public boolean racerGender() {
        return (options & 0x200000L) != 0L;
    }

    public void setRacerGender(boolean gender) {
        if (gender) {
            options |= 0x200000L;
        } else {
            options &= ~0x200000L;
        }
    }

    public boolean pace() {
        return (options & 0x20000L) != 0L;
    }

    public void setPace(boolean aPace) {
        if (aPace) {
            options |= 0x20000L;
        } else {
            options &= ~0x20000L;
        }
    }

    public boolean isPrivate() {
        return (options & 0x40000L) != 0L;
    }

    public void setPrivate(boolean aPrivate) {
        if (aPrivate) {
            options |= 0x40000L;
        } else {
            options &= ~0x40000L;
        }
    }

    public boolean nameSynchInAnyOrder() {
        return timingMode == TimingMode.NamesAtFinish && namesInAnyOrder();
    }

    public boolean bibSynchInAnyOrder() {
        // The names-in-any-order bit also governs the bibs-at-finish mode here.
        return timingMode == TimingMode.BibsAtFinish && namesInAnyOrder();
    }

    public boolean synchInAnyOrder() {
        return isAtFinishTimingMode() && namesInAnyOrder();
    }


    public boolean namesInAnyOrder() {
        return (options & 0x80000L) != 0L;
    }
    public void setNamesInAnyOrder(boolean namesInAnyOrder) {
        if (namesInAnyOrder) {
            options |= 0x80000L;
        } else {
            options &= ~0x80000L;
        }
        // Any-order names and multi-lap exclude each other. Through setMultiLap(false) this also
        // clears relay and mixed relay.
        if (namesInAnyOrder) {
            setMultiLap(false);
        }
    }

    public boolean overallResults() { return (displayOptions & 2L) != 0L; }
    public void setOverallResults(boolean overall) {
        if (overall) {
            displayOptions |= 2L;
        } else {
            displayOptions &= ~2L;
        }
    }
    public boolean categoryResults() { return (displayOptions & 1L) != 0L; }
    public void setCategoryResults(boolean category) {
        if (category) {
            displayOptions |= 1L;
        } else {
            displayOptions &= ~1L;
        }
    }
    public boolean genderResults() { return (displayOptions & 8L) != 0L; }
    public void setGenderResults(boolean gender) {
        if (gender) {
            displayOptions |= 8L;
        } else {
            displayOptions &= ~8L;
        }
    }
    public boolean allRacersResults() { return (displayOptions & 4L) != 0L; }
    public void setAllRacersResults(boolean all) {
        if (all) {
            displayOptions |= 4L;
        } else {
            displayOptions &= ~4L;
        }
    }
    public boolean anyDisplayOptionOn() {
        // 15 is 1|2|4|8, the four result-view bits. Ranking bits 16 and up do not count here.
        return (displayOptions & 15L) != 0L;
    }

    public boolean excludeTop() { return (displayOptions & 16L) != 0L; }
    public void setExcludeTop(boolean excludeTop) {
        if (excludeTop) {
            displayOptions |= 16L;
        } else {
            displayOptions &= ~16L;
        }
    }
    public boolean fasterDsq() { return (displayOptions & 32L) != 0L; }
    public void setFasterDsq(boolean fasterDsq) {
        if (fasterDsq) {
            displayOptions |= 32L;
        } else {
            displayOptions &= ~32L;
        }
    }
    public boolean fasterNegative() { return (displayOptions & 64L) != 0L; }
    public void setFasterNegative(boolean fasterNegative) {
        if (fasterNegative) {
            displayOptions |= 64L;
        } else {
            displayOptions &= ~64L;
        }
    }
    public boolean keepOrder() { return (displayOptions & 128L) != 0L; }
    public void setKeepOrder(boolean keepOrder) {
        if (keepOrder) {
            displayOptions |= 128L;
        } else {
            displayOptions &= ~128L;
        }
    }


    public boolean chipTiming() { return (options & 0x400000L) != 0L; }
    public void setChipTiming(boolean chipTiming) {
        if (chipTiming) {
            options |= 0x400000L;
        } else {
            options &= ~0x400000L;
        }
    }

    public boolean chipStart() { return (options & 0x100000000L) != 0L; }
    public void setChipStart(boolean b) {
        if (b) {
            options |= 0x100000000L;
        } else {
            options &= ~0x100000000L;
        }
    }
    /**
     * The chip-start bit alone is not enough; chip timing must also be on.
     */
    public boolean hasChipStart() { return chipTiming() && chipStart(); }
    public boolean bibIsChipId() { return (options & 0x800000L) != 0L; }
    public void setBibIsChipId(boolean bibIsChipId) {
        if (bibIsChipId) {
            options |= 0x800000L;
        } else {
            options &= ~0x800000L;
        }
    }
    public boolean chipIdHexEncoding() { return (options & 0x8000000L) != 0L; }
    public void setChipIdHexEncoding(boolean b) {
        if (b) {
            options |= 0x8000000L;
        } else {
            options &= ~0x8000000L;
        }
    }
    public boolean customLapNames() { return (options & 0x10000000L) != 0L; }
    public void setCustomLapNames(boolean b) {
        if (b) {
            options |= 0x10000000L;
        } else {
            options &= ~0x10000000L;
        }
    }
    /**
     * The mask covers two bits, the finish photo cell bit 0x1000000 and the start gate bit
     * 0x4000000. The getter is true when either is on, and the setter turns both on or both off
     * together.
     */
    public boolean useExternalTimer() { return (options & 0x5000000L) != 0L; }
    public void setUseExternalTimer(boolean useExternalTimer) {
        if (useExternalTimer) {
            options |= 0x5000000L;
        } else {
            options &= ~0x5000000L;
        }
    }
    public boolean useFinishPhotoCell() { return (options & 0x1000000L) != 0L; }
    public void setUseFinishPhotoCell(boolean b) {
        if (b) {
            options |= 0x1000000L;
        } else {
            options &= ~0x1000000L;
        }
    }
    public boolean useStartGate() { return (options & 0x4000000L) != 0L; }
    public void setUseStartGate(boolean useStartGate) {
        if (useStartGate) {
            options |= 0x4000000L;
        } else {
            options &= ~0x4000000L;
        }
    }
    public boolean isBestDetect() { return (options & 0x40000000L) != 0L; }
    public void setBestDetect(boolean bestDetect) {
        if (bestDetect) {
            options |= 0x40000000L;
        } else {
            options &= ~0x40000000L;
        }
    }

    /**
     * Decided only by reader type. The chipIdHexEncoding option bit is not consulted, and a null
     * reader type gives false.
     */
    public boolean isHexChipId() { return chipTimingSystem == RFIDReader.ReaderType.LLRP || chipTimingSystem == RFIDReader.ReaderType.BRFID ||
        chipTimingSystem == RFIDReader.ReaderType.RaceResult || chipTimingSystem == RFIDReader.ReaderType.Ultra;}

    public boolean isUnknownTagBeep() { return (options & 0x400000000L) != 0L; }
    public void setUnknownTagBeep(boolean unknownTagBeep) {
        if (unknownTagBeep) {
            options |= 0x400000000L;
        } else {
            options &= ~0x400000000L;
        }
    }

    public boolean useScanner() { return (options & 0x20000000L) != 0L; }

    public void setUseScanner(boolean useScanner) {
        if (useScanner) {
            options |= 0x20000000L;
        } else {
            options &= ~0x20000000L;
        }
    }

    public boolean useExternalScanner() { return useScanner() && scannerType == ScannerType.External; }
    /**
     * Both require useScanner, so with the scanner off neither is true, whatever scannerType
     * holds. A null scannerType makes both false.
     */
    public boolean usePhoneScanner() { return useScanner() && scannerType == ScannerType.Phone; }

    public boolean useFlicButton() { return (options & 0x80000000L) != 0L; };
    public void setUseFlicButton(boolean b) {
        if (b) {
            options |= 0x80000000L;
        } else {
            options &= ~0x80000000L;
        }
    };

    public boolean isFlic2Button() { return (options & 0x4000000000L) != 0L; };
    public void setIsFlic2Button(boolean b) {
        if (b) {
            options |= 0x4000000000L;
        } else {
            options &= ~0x4000000000L;
        }
    };

    public boolean useKbdButton() { return (options & 0x400000000000L) != 0L; }

    public void setUseKbdButton(boolean b) {
        if (b) {
            options |= 0x400000000000L;
        } else {
            options &= ~0x400000000000L;
        }
    }

    public boolean usePushButton() { return (options & 0x800000000000L) != 0L; }

    public void setUsePushButton(boolean b) {
        if (b) {
            options |= 0x800000000000L;
        } else {
            options &= ~0x800000000000L;
        }
    }

    public boolean useLynx() { return (options & 0x1000000000000L) != 0L; }

    public void setUseLynx(boolean b) {
        if (b) {
            options |= 0x1000000000000L;
        } else {
            options &= ~0x1000000000000L;
        }
    }

    /**
     * Cronopic counts only under useExternalTimer, which is true when either the photo cell or the
     * start gate bit is set.
     */
    public boolean hasExternalTimeTrigger() { return useKbdButton() || usePushButton() || useFlicButton() ||
            (useExternalTimer() && getPcType() == PhotoCellTimer.PhotoCellType.Cronopic);}

    public boolean useCronopic() { return useExternalTimer() && getPcType() == PhotoCellTimer.PhotoCellType.Cronopic;}

    public boolean isBnfcTagPopup() { return (options & 0x800000000L) != 0L; }
    /**
     * Shares options bit 0x800000000 with isBnfcTagPopup, so setBnfcTagPopup controls both. This
     * one is also false unless chip timing is on.
     */
    public boolean isChipDetectPopup() { return chipTiming() && (options & 0x800000000L) != 0L; }
    public void setBnfcTagPopup(boolean b) {
        if (b) {
            options |= 0x800000000L;
        } else {
            options &= ~0x800000000L;
        }
    }
    public boolean isBnfcCardBeep() { return (options & 0x1000000000L) != 0L; }
    public void setBnfcCardBeep(boolean b) {
        if (b) {
            options |= 0x1000000000L;
        } else {
            options &= ~0x1000000000L;
        }
    }
    public boolean isAlphaNumBibs() { return (options & 0x2000000000L) != 0L; };
    public void setAlphaNumBibs(boolean b) {
        if (b) {
            options |= 0x2000000000L;
        } else {
            options &= ~0x2000000000L;
        }
    }
    public boolean isSelfTimed() { return (options & 0x8000000000L) != 0L; };
    public void setSelfTimed(boolean b) {
        if (b) {
            options |= 0x8000000000L;
        } else {
            options &= ~0x8000000000L;
        }
    }
    public boolean isAnyOrder() { return (options & 0x10000000000L) != 0L; };
    public void setAnyOrder(boolean b) {
        if (b) {
            options |= 0x10000000000L;
        } else {
            options &= ~0x10000000000L;
        }
    }
    public boolean isMultiRun() { return (options & 0x20000000000L) != 0L; };
    public void setMultiRun(boolean b) {
        if (b) {
            options |= 0x20000000000L;
        } else {
            options &= ~0x20000000000L;
        }
    }
    public boolean isSendEmail() { return (options & 0x40000000000L) != 0L; };


}

/*
 * Holds the configuration, run-time state and child collections of one timed race, and derives
 * timing behaviour from them. Most settings are packed into three long bit fields: flags for
 * state, options for features and displayOptions for result views. Paired getter and setter
 * methods read and write single bits, and a few setters also change related bits. The constructor
 * fills in defaults. save hands the race, and optionally its distances, categories, waves, racers,
 * taps and teams, to the application's database helper and then broadcasts an intent. Several get
 * methods reload an empty list from that helper. For split timing the race keeps recordedLaps and
 * collectedLaps lists, which deflate turns into strings and inflate reads back, and mergeSplitData
 * folds another device's split race into this one. Adding to or removing from the lists
 * synchronizes on the race object, while several lookups instead retry on
 * ConcurrentModificationException.
 */
package com.fenraro.webscorerforandroid;

import android.os.Build;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;
import java.util.Collections;
import java.util.concurrent.ThreadLocalRandom;
import android.content.res.Resources;
import java.util.ConcurrentModificationException;
import android.content.Context;
import java.util.Iterator;
import java.text.DateFormat;
import java.util.Date;
import java.util.EnumSet;

/**
 * Fields such as name, id, raceDate, timeZone, objectType, sport, accountId, openTime and
 * closeTime are not declared here and come from RaceHeader. Several methods below (isCompleted,
 * setCompleted, liveRace, setLiveRace, setMultiLap, setTimeLimited, save) override RaceHeader's
 * versions.
 */
public class Race extends RaceHeader
{
    /**
     * Codes for lapMetric, which copyRaceSettings carries from race to race; nothing in this class
     * branches on them.
     */
    public static final int LAP_METRIC_NONE = 0;
    public static final int LAP_METRIC_KM = 1;
    public static final int LAP_METRIC_MILE = 2;

    /**
     * Accuracy values that setAccuracy stores. getTimeDelta turns them into a tolerance of half of
     * 1000 / accuracy: 1 gives 500, 10 gives 50 and 100 gives 5, while 1000 falls to the default
     * of 1. TIMING_ACCURACY has the same value as TIMING_ACCURACY_10, which is the constructor
     * default.
     */
    public static final int TIMING_ACCURACY_1 = 1;
    public static final int TIMING_ACCURACY = 10;
    public static final int TIMING_ACCURACY_10 = 10;
    public static final int TIMING_ACCURACY_100 = 100;
    public static final int TIMING_ACCURACY_1000 = 1000;

    /**
     * Length and count limits. updateName cuts names to MAX_RACENAME_LEGTH, tagToBib accepts only
     * bibs from 1 to MAX_BIBNUMBER, and nextRecordedLap stops extending time-limited recorded laps
     * once lastLap reaches TIMELIMITED_LAPS.
     */
    public static final int MIN_RACENAME_LEGTH = 4;
    public static final int MAX_RACENAME_LEGTH = 50;
    public static final int V1_MAX_RACENAME_LEGTH = 40;
    public static final int MAX_STARTYPE_LENGTH = 50;
    public static final int MAX_SPORTTYPE_LENGTH = 50;
    public static final int MAX_SHORTGENDER_LENGTH = 5;
    public static final int MAX_THIRDGENDER_LENGTH = 15;
    public static final int MAX_BIBNUMBER = 99999;
    public static final int MAX_LAPCOUNT = 200;
    public static final int MAX_LAPRANKS = 10000;
    public static final int MIN_TAPTIME_DIFF = 50;
    public static final int TIMELIMITED_LAPS = 1000000;

    /**
     * Values of the type field. isLocal tests for 0 and isDownloaded for 1, and split timing and
     * name saving are tied to type 0.
     */
    public static final int RACE_TYPE_LOCAL = 0;
    public static final int RACE_TYPE_DOWNLOAD = 1;

    /**
     * Values for pcConnectionType; the constructor starts every race at PC_CONNECTION_WIFI.
     */
    public static final int PC_CONNECTION_USB = 0;
    public static final int PC_CONNECTION_WIFI = 1;
    public static final int PC_CONNECTION_BLUETOOTH = 2;
    public static final int PC_CONNECTION_BLUETOOTH_LE = 3;

    public static final int TAG_HEUER_PORT = 7000;

    /**
     * The search bits are distinct powers of two, so a caller can OR several of them into one
     * mask.
     */
    public static final int RACE_SEARCH_RACE = 1;
    public static final int RACE_SEARCH_STARTLIST = 2;
    public static final int RACE_SEARCH_REGISTRATION = 4;
    public static final int RACE_SEARCH_SERIES = 8;
    public static final int RACE_SEARCH_SELFTIMED = 16;

    /**
     * Prefix of the generated name that the constructor uses when it gets a null race name;
     * setDefaultName builds the same text.
     */
    private static final String DEFAULT_NAME = "Race timed on ";

    // Race flags
    public static final long RACE_FLAG_COMPLETED            = 0x00000001L;
    /**
     * Each RACE_FLAG constant is one bit of the flags field. The declarations are not in bit
     * order, so check a new flag against every entry here to find a free bit. Values above
     * 0x7FFFFFFF must stay long literals to reach the upper half of the word.
     */
    private static final long RACE_FLAG_REPOSTED             = 0x00000002L;
    private static final long RACE_FLAG_PEERDOWNLOADED       = 0x00000020L;
    private static final long RACE_FLAG_RESULTSDOWNLOADED    = 0x00000010L;
    private static final long RACE_FLAG_TIMED_WITH_FAN       = 0x00000040L;

    private static final long RACE_FLAG_PAUSED                = 0x00000080L;
    private static final long RACE_FLAG_CHIPTIMING_INITIALIZED = 0x00000100L;
    private static final long RACE_FLAG_PHOTOCELL_INITIALIZED = 0x00000200l;

    private static final long RACE_FLAG_LAP_DISTANCE          = 0x00000400L;
    private static final long RACE_FLAG_EDITABLE              = 0x00001000L;
    private static final long RACE_FLAG_SCANNER_VIEW          = 0x00000800L;
    private static final long RACE_FLAG_ORIGIN_REGISTRATION   = 0x00002000L;
    private static final long RACE_FLAG_READ_DELAY_EXPIRED    = 0x00004000L;
    private static final long RACE_FLAG_SHOW_GUN_TIME         = 0x00010000L;

    private static final long RACE_FLAG_QRLAPNAMES            = 0x00040000L;
    private static final long RACE_FLAG_QRSHOWCODE            = 0x00080000L;
    private static final long RACE_FLAG_QREDITABLE            = 0x00100000L;
    private static final long RACE_FLAG_LLRP_TRACE            = 0x00200000L;
    private static final long RACE_FLAG_EXTERNAL_TRIGGER      = 0x00800000l;
    private static final long RACE_FLAG_AGEYOB_OPTIONAL       = 0x02000000L;
    private static final long RACE_FLAG_HIDE_TRACK            = 0x800000000L;

    private static final long RACE_FLAG_LIVE_ABORTED          = 0x1000000000L;


    private static final long RACE_FLAG_PRACTICE               = 0x00020000L;
    private static final long RACE_FLAG_SCANNERTYPE_INITIALIZED = 0x00400000L;
    private static final long RACE_FLAG_SYNC_START            = 0x01000000L;
    private static final long RACE_FLAG_HELPER_AUTOMODE       = 0x04000000L;
    private static final long RACE_FLAG_MASTER_UPDATES        = 0x08000000L;
    private static final long RACE_FLAG_SIGNAL_START          = 0x10000000L;
    private static final long RACE_FLAG_WRITE_TAGS            = 0x20000000L;
    private static final long RACE_FLAG_MASTER_ACCEPT_DATA    = 0x40000000L;
    private static final long RACE_FLAG_CHIPIDS               = 0x80000000L;
    private static final long RACE_FLAG_GPSTRACK              = 0x100000000L;
    private static final long RACE_FLAG_COURSE                = 0x200000000L;
    private static final long RACE_FLAG_CREATE_RESULTS        = 0x400000000L;
    private static final long RACE_FLAG_TIMER_BLOCKED         = 0x2000000000L;

    private static final long RACE_FLAG_CUSTOM3RD_GENDER      = 0x4000000000L;

    /**
     * Long.MIN_VALUE has only the sign bit set. createWSTemplateId sets that same bit and
     * isWSTemplateId tests it.
     */
    public static final long WS_TEMPLATEID = Long.MIN_VALUE;


    // Race options
    private static final long RACE_OPTION_START_LIST        = 0x000000000001L;
    /**
     * Each RACE_OPTION constant is one bit of options. The setters set or clear their bit, and
     * copyRaceSettings copies the whole word. The declarations are out of bit order, so check
     * every entry before using a bit; RACE_OPTION_USELYNX sits at bit 48.
     */
    private static final long RACE_OPTION_RELAY             = 0x000000000002L;
    private static final long RACE_OPTION_MULTI_DISTANCE    = 0x000000000004L;
    private static final long RACE_OPTION_MULTI_CATEGORY    = 0x000000000008L;
    private static final long RACE_OPTION_MULTI_LAP         = 0x000000000010L;
    private static final long RACE_OPTION_BIBS              = 0x000000000020L;
    private static final long RACE_OPTION_RACER_NAMES       = 0x000000000040L;
    private static final long RACE_OPTION_LIVE              = 0x000000000080L;
    private static final long RACE_OPTION_CHECKIN           = 0x000000000100L;
    private static final long RACE_OPTION_PENALTIES         = 0x000000000200L;
    private static final long RACE_OPTION_HANDICAPS         = 0x000000000400L;
    private static final long RACE_OPTION_TEAM_SCORES       = 0x000000000800L;
    private static final long RACE_OPTION_EXCLUDED_LAPS     = 0x000000001000L;
    private static final long RACE_OPTION_SKIPPED_LAPS      = 0x000200000000L;
    private static final long RACE_OPTION_TIME_LIMITED      = 0x000000004000L;
    private static final long RACE_OPTION_RECORD_START      = 0x000000008000L;
    private static final long RACE_OPTION_INTERVAL_WAVE     = 0x000000002000L;
    private static final long RACE_OPTION_BIRTH_YEAR        = 0x000000010000L;
    private static final long RACE_OPTION_PACE              = 0x000000020000L;
    private static final long RACE_OPTION_CHIP_TIMING       = 0x000000400000L;
    private static final long RACE_OPTION_PHOTO_CELL        = 0x000001000000L;
    private static final long RACE_OPTION_START_GATE        = 0x000004000000L;
    private static final long RACE_OPTION_MIXED_RACE        = 0x000002000000L;
    private static final long RACE_OPTION_AGE               = 0x000000100000L;
    private static final long RACE_OPTION_GENDER            = 0x000000200000L;
    private static final long RACE_OPTION_CHIP_START        = 0x000100000000L;
    private static final long RACE_OPTION_CHIPID_IS_BIB     = 0x000000800000L;
    private static final long RACE_OPTION_NAMES_INANY_ORDER = 0x000000080000L;
    private static final long RACE_OPTION_FLIC_BUTTON       = 0x000080000000L;
    private static final long RACE_OPTION_LAP_NAMES         = 0x000010000000L;
    private static final long RACE_OPTION_SCANNER           = 0x000020000000l;
    private static final long RACE_OPTION_USELYNX           = 0x1000000000000L;

    private static final long RACE_OPTION_PRIVATE           = 0x000000040000L;
    private static final long RACE_OPTION_BEST_DETECT       = 0x000040000000L;
    private static final long RACE_OPTION_CHIPID_HEX        = 0x000008000000L;

    private static final long RACE_OPTION_ANYORDER          = 0x010000000000L;

    private static final long RACE_OPTION_SELFTIMED         = 0x008000000000L;
    private static final long RACE_OPTION_BNFC_TAG_POPUP    = 0x000800000000L;
    private static final long RACE_OPTION_BNFC_CARD_BEEP    = 0x001000000000L;
    private static final long RACE_OPTION_ALPHANUM_BIBS     = 0x002000000000L;
    private static final long RACE_OPTION_RESULTSLINK       = 0x100000000000L;
    private static final long RACE_OPTION_KBDBUTTON         = 0x400000000000L;
    private static final long RACE_OPTION_UNKNOW_TAG_BEEP   = 0x000400000000L;
    private static final long RACE_OPTION_SYNCHTIME         = 0x080000000000L;

    private static final long RACE_OPTION_MULTIRUN          = 0x020000000000L;
    private static final long RACE_OPTION_SYNCRACECLOCKS    = 0x200000000000L;
    private static final long RACE_OPTION_PUSHBUTTON        = 0x800000000000L;
    private static final long RACE_OPTION_SENDEMAIL         = 0x040000000000L;
    private static final long RACE_OPTION_FLIC2_BUTTON      = 0x004000000000L;




    // Display options
    private static final long DISPLAY_OPTION_CATEGORY       = 0x000000000001L;
    /**
     * The DISPLAY_OPTION bits live in displayOptions. The constructor turns on only
     * DISPLAY_OPTION_OVERALL, and anyDisplayOptionOn looks only at the lowest four bits.
     */
    private static final long DISPLAY_OPTION_OVERALL        = 0x000000000002L;
    private static final long DISPLAY_OPTION_ALL_RACERS     = 0x000000000004L;
    private static final long DISPLAY_OPTION_GENDER         = 0x000000000008L;
    private static final long DISPLAY_OPTION_EXCLUDE_TOPX   = 0x000000000010L;
    private static final long DISPLAY_OPTION_FASTER_DSQ     = 0x000000000020L;
    private static final long DISPLAY_OPTION_FASTER_NEGATIVE= 0x000000000040L;
    private static final long DISPLAY_OPTION_KEEP_ORDER     = 0x000000000080L;

    /**
     * Bit masks that name the child collections. LOAD_ALL is 0x7F, the OR of the seven bits from 1
     * to 64.
     */
    public static final int LOAD_NOOBJECTS      = 0;
    public static final int LOAD_DISTANCES      = 1;
    public static final int LOAD_CATEGORIES     = 2;
    public static final int LOAD_WAVES          = 4;
    public static final int LOAD_RACERS         = 8;
    public static final int LOAD_TAPS           = 16;
    public static final int LOAD_TEAMS          = 32;
    public static final int LOAD_TEAM2S         = 64;

    public static final int LOAD_ALL            = 0x7F;


    public static final int CF_LOCAL_LIVE = 1;

    /**
     * Address settings for one reader, with optional Lynx connection values. copyRaceSettings
     * copies every field except id and manufacturer, so copied entries keep id 0 and saveAddresses
     * inserts them as new rows instead of updating existing ones.
     */
    public static class IpAddress {
        public long id;
        public int port;
        public String address;
        public String manufacturer;
        public String lynxAddress;
        public int lynxPort;
        public int antennaPower;
        /**
         * Defaults to the integer code of LynxSyncType.Internal.
         */
        public int lynxSyncType = LynxConnector.LynxSyncType.Internal.toInteger();
        public int antennaCount;
    }


    /**
     * Start modes. toString gives the display name, and fromString maps a display name back to its
     * constant, matching case exactly and returning null for anything it does not know.
     */
    public enum StartType {
        Mass("Mass"),
        Individual("Individual"),
        Interval("Interval"),
        Pursuit("Pursuit"),
        Relay("Relay"),
        Wave("Wave");

        private final String displayName;
        /**
         * Reverse lookup filled by the static block below. That block runs after every constant is
         * built, so values() is complete when the map is filled.
         */
        private static final Map<String, StartType> stringToEnum = new HashMap<String, StartType>();
        static {
            for (StartType startType : values()) {
                stringToEnum.put(startType.toString(), startType);
            }
        }

        StartType(String displayName) {
            this.displayName = displayName;
        }

        @Override public String toString() { return displayName; }

        public static StartType fromString(String displayName) {
            return stringToEnum.get(displayName);
        }
    }

    /**
     * Wave grouping modes used by findWave, autoAssignWaves, autoCreateWaves and
     * isAutoCreatedWave. fromInteger returns null for a code that has no constant, so callers that
     * read stored codes must handle null.
     */
    public enum WaveType
    {
        Undefined(0),
        Distance(1),
        Category(2),
        DistCat(3),
        Custom(4);

        private static final Map<Integer, WaveType> intToEnum = new HashMap<>();
        static {
            for (WaveType type: WaveType.values()) {
                intToEnum.put(type.toInteger(), type);
            }
        }

        private final int intValue;

        WaveType(int intValue) {
            this.intValue = intValue;
        }

        public int toInteger() {
            return intValue;
        }

        public static WaveType fromInteger(int val) {
            return intToEnum.get(val);
        }
    }

    /**
     * Synchronisation modes. isSynchOn is true for anything except None, and fromInteger returns
     * null for unknown codes.
     */
    public enum SynchMode
    {
        None(0),
        Bluetooth(1),
        Fenraro(2);

        private static final Map<Integer, SynchMode> intToEnum = new HashMap<>();
        static {
            for (SynchMode type: SynchMode.values()) {
                intToEnum.put(type.toInteger(), type);
            }
        }

        private final int intValue;

        SynchMode(int intValue) {
            this.intValue = intValue;
        }

        public int toInteger() {
            return intValue;
        }

        public static SynchMode fromInteger(int val) {
            return intToEnum.get(val);
        }
    }

    /**
     * Ordering choices for results. reverseResults is true for SlowestTime and SlowestLap, and
     * lapOrder for FastestLap and SlowestLap. reverseOrderResultList treats DNF racers as usable
     * only when the order is SlowestLap.
     */
    public enum ResultsOrder
    {
        FastestTime(0),
        SlowestTime(1),
        FastestLap(2),
        SlowestLap(3),
        PredictedTime(4);

        private static final Map<Integer, ResultsOrder> intToEnum = new HashMap<>();
        static {
            for (ResultsOrder type: ResultsOrder.values()) {
                intToEnum.put(type.toInteger(), type);
            }
        }

        private final int intValue;

        ResultsOrder(int intValue) {
            this.intValue = intValue;
        }

        public int toInteger() {
            return intValue;
        }

        public static ResultsOrder fromInteger(int val) {
            return intToEnum.get(val);
        }
    }

    /**
     * How times are taken. isAtFinishTimingMode covers BibsAtFinish and NamesAtFinish. SplitTime
     * drives the recorded-lap logic below, and mergeSplitData switches a race from SplitTime to
     * Normal once every split has been collected.
     */
    public enum TimingMode
    {
        Normal(0),
        BibsAtFinish(1),
        SplitTime(2),
        NamesAtFinish(3);

        private static final Map<Integer, TimingMode> intToEnum = new HashMap<>();
        static {
            for (TimingMode type: TimingMode.values()) {
                intToEnum.put(type.toInteger(), type);
            }
        }

        private final int intValue;

        TimingMode(int intValue) {
            this.intValue = intValue;
        }

        public int toInteger() {
            return intValue;
        }

        public static TimingMode fromInteger(int val) {
            return intToEnum.get(val);
        }
    }

    /**
     * Pace display choice. Off has code -1, so fromInteger(-1) yields Off while an unknown code
     * yields null; getPaceMetric maps a null field to Off.
     */
    public enum PaceMetric
    {
        Off(-1),
        TimePerKM(0),
        TimePerMile(1),
        KMPerHour(2),
        MilesPerHour(3),
        TimePer100M(4),
        TimePer100Y(5);

        private static final Map<Integer, PaceMetric> intToEnum = new HashMap<>();
        static {
            for (PaceMetric type: PaceMetric.values()) {
                intToEnum.put(type.toInteger(), type);
            }
        }

        private final int intValue;

        PaceMetric(int intValue) {
            this.intValue = intValue;
        }

        public int toInteger() {
            return intValue;
        }

        public static PaceMetric fromInteger(int val) {
            return intToEnum.get(val);
        }
    }

    /**
     * Where the race data came from. The constructor sets NewRace, and fromInteger returns null
     * for unknown codes.
     */
    public enum SourceType
    {
        NewRace(0),
        Results(1),
        StartList(2),
        Registration(3);

        private static final Map<Integer, SourceType> intToEnum = new HashMap<>();
        static {
            for (SourceType type: SourceType.values()) {
                intToEnum.put(type.toInteger(), type);
            }
        }

        private final int intValue;

        SourceType(int intValue) {
            this.intValue = intValue;
        }

        public int toInteger() {
            return intValue;
        }

        public static SourceType fromInteger(int val) {
            return intToEnum.get(val);
        }
    }

    private StartType startType;
    private String url;
    private String language;
    /**
     * Holds one of the TIMING_ACCURACY values. setAccuracy also pushes the value to the static
     * Racer.timingAccuracy; _setAccuracy does not.
     */
    private int accuracy;
    private WaveType waveType;
    private SynchMode synchMode;
    private ResultsOrder resultsOrder;
    /**
     * Feature bits from the RACE_OPTION constants, changed through the paired setters or wholesale
     * through setOptions.
     */
    private long options;
    private long displayOptions;
    private boolean suspendScrolling;
    private TimingMode timingMode;
    /**
     * The timing mode the race had before mergeSplitData turned a completed split race into a
     * Normal race. copyRaceSettings copies it.
     */
    private TimingMode originalTimingMode;
    private PaceMetric paceMetric;
    private String description;
    private long startTime;
    /**
     * Spacing between interval starts, used as a divisor in getIntervalFromSeconds.
     * setStartInterval ignores values of 0 or below, so the field stays at its positive start
     * value or a later positive one.
     */
    private int startInterval;
    /**
     * When this is positive, a clone made without data uses it as the copy's peerId.
     */
    private long gen0TemplateId;
    private long lastWsRacerId;
    private int racersPerInterval;
    private String image;
    private double latitude;
    private double longitude;

    /**
     * String forms of collectedLaps, recordedLaps and seriesIds. deflate writes them from the
     * lists and inflate rebuilds the lists from them, so lists and strings can differ in between.
     * addSeriesId is the one method that updates its string at once.
     */
    private String _collectedLaps;
    private String _recordedLaps;
    private String _seriesIds;
    private boolean adjustTimes;
    private int altShiftCtrl;
    private AssignmentMap amap;
    private int antennaPower;
    private int buttonKey;
    /**
     * Lap numbers whose split data has already been merged in, kept sorted and free of duplicates
     * by addCollectedLap.
     */
    private ArrayList<Integer> collectedLaps;
    private int contextFlags;
    private long countDownTime;
    private TeamScores currentTeamScores;
    private String emailNotes;
    /**
     * Remote clock minus local clock, set once by calculateExternalClockDelta while it is still 0.
     * getLocalStartTime subtracts it from startTime.
     */
    private long externalClockDelta;
    private long finishTime;
    private Flic2Listener flic2Listener;
    private int lapMetric;
    private LynxConnector lynxConnector;
    private PhotoCellTimer pcTimer;
    private long postedTime;
    /**
     * finish sets this together with startTime when the race never started. isRaceStarted and
     * raceClockStarted compare it with startTime, and in split time the chip read delay is
     * measured from it.
     */
    private long raceStartTime;
    private IpAddress[] readerAddresses;
    /**
     * Race lap numbers that this device records in a split-time race. nextRecordedLap and
     * recordLastTimingPoint scan it from the front and expect ascending order. addNextRecordedLaps
     * appends further cycles for time-limited races, and resetRecordedLaps removes them again.
     */
    private ArrayList<Integer> recordedLaps;
    private RFIDReader rfidReader;
    private ArrayList<Integer> seriesIds;
    /**
     * setRaceStartTime clears this whenever the race start time is reset to 0.
     */
    private long startButtonTap;
    /**
     * Id of the template that saveAsTemplate made. A value with the top bit set passes
     * isWSTemplateId and is not looked up in the local database.
     */
    private long templateId;
    private long templateStartTime;
    private String thirdGender;
    private String thirdGenderShort;
    private long timeAdjustment;
    private boolean timeOfDay;
    private int timingPoints;
    /**
     * 0 for a race created on this device and 1 for a downloaded one; see isLocal and
     * isDownloaded.
     */
    private int type = 0;
    private int excludeTopN;
    /**
     * Next tap sequence number to hand out, starting at 1. nextTap is its stored copy, and inflate
     * and deflate move the value between the two. Because the counter is atomic, nextSequence
     * works without taking the race lock.
     */
    private final AtomicInteger tapSequence;
    private int nextTap;
    private String deviceId;
    private String deviceType;
    private String appVersion;
    private String guid;
    private int peerId;
    /**
     * Bits from the RACE_FLAG constants. copyRaceSettings drops four of them when copying a race
     * and clears three more on the copy.
     */
    private long flags;
    private boolean recordActions;
    private SourceType sourceType;
    private DeviceRole role;
    private RFIDReader.ReaderType chipTimingSystem;
    /**
     * Chip-reading settings. In shortestLap, chipReadDelay and chipIdLength, -1 is the
     * constructor's unset value. findRacerByTag and rfidTagMatch trim tags only when chipIdLength
     * is above 0.
     */
    private int shortestLap;
    private int chipReadDelay;
    private int chipIdLength;
    private int tagCount;
    private int aggregatePeriod;
    private int antennaCount;
    private int readerTimeout;
    private PhotoCellTimer.PhotoCellType pcType;
    private int pcConnectionType;
    private String pcIpAddress;
    private int pcPort;
    private int pcDeadTime;
    private int scanCodeLength;
    private ScannerType scannerType;
    private TeamScoring teamScoring;
    private Penalty penalty;
    private Handicap handicap;
    /**
     * Child collections. Several get methods reload a list from the database when it is empty, and
     * methods that add or remove entries synchronize on this race; the plain finders iterate
     * without the lock.
     */
    private ArrayList<Distance> distances;
    private ArrayList<Category> categories;
    private ArrayList<Wave> waves;
    private ArrayList<Racer> racers;
    private ArrayList<Tap> taps;
    private ArrayList<Team> teams;
    private ArrayList<Team> team2s;
    private ArrayList<LapName> lapNames;

    public Race() {
        this(null, StartType.Mass, null);
    }

    public Race(String raceName, StartType startType) {
        this(raceName, startType, null);
    }

    /**
     * Builds an unsaved race with default settings. When rSource is not empty it becomes the guid
     * instead of a fresh UUID. createNewRace saves the race and adds the default distance
     * afterwards.
     */
    public Race(String raceName, StartType startType, String rSource) {
        super(raceName != null ? raceName :
                DEFAULT_NAME + FenraroApplication.getDeviceName());

        objectType = ObjectType.Race;
        this.startType = startType;
        language = "en";
        accuracy = TIMING_ACCURACY_10;
        waveType = WaveType.Undefined;
        synchMode = SynchMode.None;
        resultsOrder = ResultsOrder.FastestTime;
        // Default feature set: start list, racer names, recorded race start, best detect,
        // unknown-tag beep and results link. Every other option starts cleared.
        options = RACE_OPTION_START_LIST
                | RACE_OPTION_RACER_NAMES
                | RACE_OPTION_RECORD_START
                | RACE_OPTION_BEST_DETECT
                | RACE_OPTION_UNKNOW_TAG_BEEP
                | RACE_OPTION_RESULTSLINK
                ;

        displayOptions = DISPLAY_OPTION_OVERALL;
        timingMode = TimingMode.Normal;
        originalTimingMode = TimingMode.Normal;
        paceMetric = PaceMetric.Off;
        startTime = 0;
        startInterval = 1;
        racersPerInterval = 1;
        excludeTopN = 3;


        tapSequence = new AtomicInteger(1);
        nextTap = 1;

        // The race date is the moment of creation. The stored timeZone is the device's offset from
        // UTC at that instant, as TimeZone.getOffset reports it, so it includes any daylight
        // saving in force then.
        raceDate = System.currentTimeMillis();
        deviceId = FenraroApplication.getInstance().deviceId();
        deviceType = Build.MANUFACTURER + " " + Build.MODEL;
        appVersion =  FenraroApplication.getInstance().getAppVersion();
        guid = TextUtils.isEmpty(rSource) ? RaceUtils.newUUID().toString() : rSource;

        TimeZone timeZone = TimeZone.getDefault();
        this.timeZone = timeZone.getOffset(raceDate);

        // Random peer id for this race. Helpers start in auto mode, and masters accept data by
        // default.
        peerId = RaceUtils.getRandomId();
        flags |= RACE_FLAG_MASTER_ACCEPT_DATA
                | RACE_FLAG_HELPER_AUTOMODE;
        if (FenraroApplication.getInstance().isPromo())
            flags |= RACE_FLAG_TIMED_WITH_FAN;

        recordActions = true;
        sourceType = SourceType.NewRace;


        role = DeviceRole.Standalone;
        chipTimingSystem = RFIDReader.ReaderType.LLRP;
        // -1 marks these chip and scanner settings as unset. A tagCount of 1 makes chipIdMatch
        // check only each racer's first tag.
        shortestLap = -1;
        chipReadDelay = -1;
        chipIdLength = -1;
        tagCount = 1;
        aggregatePeriod = 500;
        antennaCount = 0;
        readerTimeout = 4;
        pcType = PhotoCellTimer.PhotoCellType.TagHeuer;
        pcConnectionType = PC_CONNECTION_WIFI;
        pcIpAddress = null;
        pcPort = 0;
        pcDeadTime = 0;
        scanCodeLength= -1;
        scannerType = ScannerType.External;

        // default to Flic 2 buttons
        setIsFlic2Button(true);


        // Each helper is built with a reference to this race. save writes the helpers only when
        // called with updateRacers true, and fills in their race id if it is still 0.
        teamScoring = new TeamScoring(this);
        penalty = new Penalty(this);
        handicap = new Handicap(this);

        distances = new ArrayList<Distance>();
        categories = new ArrayList<Category>();
        waves = new ArrayList<Wave>();
        racers = new ArrayList<Racer>();
        taps = new ArrayList<Tap>();
        teams = new ArrayList<Team>();
        team2s = new ArrayList<Team>();
        lapNames = new ArrayList<>();
    }

    /**
     * Creates the race's first distance with Distance.createDefault, adds it to the list and saves
     * it. createNewRace calls save(false) before this, so the race is written before its distance.
     */
    public void init()
    {
        Distance distance = Distance.createDefault(this);
        distances.add(distance);
        distance.save();
    }

    public static Race createNewRace()
    {
        return createNewRace(null, StartType.Mass);
    }

    /**
     * Creates, saves and initialises a race. clone also starts from here, so every copy begins
     * with its own default distance.
     */
    public static Race createNewRace(String raceName, StartType startType)
    {
        Race race = new Race(raceName, startType);
        race.save(false);
        race.init();
        return (race);
    }

    public static void deleteRace(Race race)
    {
        // A null race is ignored; otherwise the deletion is left to the database helper and the
        // object itself is not cleared.
        if (race == null)
            return;

        FenraroApplication.getInstance().getDatabase().deleteRace(race);
    }

    // Client devices append "(device name)" to the race name, shortening the name to fit
    public void updateName()
    {
        if (getRole() == DeviceRole.Client)
        {
            String suffix = String.format("(%s)", FenraroApplication.getDeviceName());
            String raceName = getRaceName();
            // The endsWith check stops the suffix from being added a second time when this runs
            // again.
            if (!raceName.endsWith(suffix))
            {
                String newName = String.format("%s %s", raceName, suffix);
                if (newName.length() > MAX_RACENAME_LEGTH)
                {
                    try
                    {
                        // Keeps only as much of the original name as lets the result be
                        // MAX_RACENAME_LEGTH long. Example: a 45-character name with suffix
                        // "(Tab)" makes 51 characters, so 44 characters stay and 44 + 1 + 5 = 50.
                        // If the cut length would be negative, the catch keeps the current name.
                        newName = String.format("%s %s", newName.substring(0, raceName.length() - (newName.length() - MAX_RACENAME_LEGTH)).trim(), suffix);
                    }
                    catch (IndexOutOfBoundsException e)
                    {
                        newName = getRaceName();
                    }
                }
                setRaceName(newName);
            }
        }
    }

    /**
     * Resets the race to an interval-start split-timing setup. The setup has no relay, chip,
     * scanner, button or external timer input and no lap extras, and uses TIMING_ACCURACY_1. Only
     * the race row is saved at the end; the distances changed on the way are saved one by one.
     */
    public void initForSplitTiming()
    {
        // Relay racers are RelayTeam objects, so they are removed while relayRace() is still true,
        // before setRelayRace(false) below.
        if (relayRace())
            deleteAllRacers(0);
        timingMode      = TimingMode.Normal;
        startType       = StartType.Interval;
        // A racersPerInterval of 1 or 2 is kept; anything larger falls back to 1.
        if (racersPerInterval > 2)
            racersPerInterval = 1;
        setUseStartList(true);
        setRelayRace(false);
        setMixedRelayRace(false);
        setChipTiming(false);
        setUseExternalTimer(false);
        setUseScanner(false);
        setUseFlicButton(false);
        setIsFlic2Button(false);
        // The distances of a time-limited race get a lap count of 0, and are saved, before the
        // time-limited option is cleared.
        if (timeLimited())
        {
            for (Distance distance : getDistances())
            {
                distance.setLapCount(0);
                distance.save();
            }
        }

        setTimeLimited(false);
        setExcludedLaps(false);
        setSkippedLaps(false);
        setCustomLapNames(false);
        resultsOrder = ResultsOrder.FastestTime;
        setAccuracy(TIMING_ACCURACY_1);
        setOverallResults(false);
        setAllRacersResults(false);
        setGenderResults(false);
        setLiveRace(false);
        setPace(false);
        setUseLapDistance(false);
        setCheckInRequired(false);
        setMixedRelayRace(false);
        setTeamScores(false);
        setPenalties(false);
        setHandicaps(false);
        setRacerAge(false);
        setRacerBirthYear(false);
        save(false);
    }
    /**
     * Builds on initForSplitTiming, then switches to a mass start with no start list, categories
     * or distances. It restores accuracy 10 and removes every racer, since an exclude id of 0
     * keeps nobody.
     */
    public void initSimpleRace()
    {
        initForSplitTiming();
        setRacerGender(false);
        setStartType(StartType.Mass);
        setUseStartList(false);
        setAccuracy(TIMING_ACCURACY_10);
        deleteAllRacers(0);
        setMultiCategory(false);
        setMultiDistance(false);
        save(false);
    }

    /**
     * Sets up a one-racer self-timed race for the given user: individual start, Start and Finish
     * lap names when fewer than two names exist, and live results on. The bib, age and gender
     * options are switched off when the kept racer has no such data.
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

        // Keeps the racer that belongs to userId when userId is positive. With 0 every racer goes,
        // and a new racer is created below.
        deleteAllRacers(userId);
        if (racers.size() == 0) {
            // With bibs off, the 1 becomes the new racer's peer id; with bibs on, it becomes bib
            // 1. The peer id is reassigned below either way.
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
        // racers is not empty here: either one racer survived deleteAllRacers or one was just
        // created.
        Racer racer = racers.get(0);
        if (racer.getUserId() == 0) {
            racer.setUserId(userId);
        }
        // The peer id follows the user id when there is one. Otherwise it is a random value from 1
        // to 99999, since the upper bound of nextInt is exclusive.
        if (racer.getUserId() > 0) {
            racer.setPeerId(racer.getUserId());
        } else {
            racer.setPeerId(ThreadLocalRandom.current().nextInt(1, 100000));
        }
        racer.save(false);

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
     * Inserts the race when id is 0 and updates it otherwise. With updateRacers it also writes the
     * helpers, reader addresses, lap names and racers, giving each one this race's id if it has
     * none yet. inAsyncTask skips taps, distances, categories, waves and both team lists, but
     * racers are still written. The broadcast at the end goes out in every case.
     */
    public void save(boolean updateRacers, boolean inAsyncTask) {
        DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();
        if (id == 0) {
            database.insertRace(this);
        } else {
            database.updateRace(this);
        }

        if (updateRacers) {
            // The constructor builds the helpers before the race has an id, so their race id is
            // filled in here before they are saved.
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
        // Listeners filter on the action Race.class.getName(). The extras say which race was saved
        // and whether its children were written.
        intent.putExtra("eventtype", RaceEvent.EVENT_TYPE_RACE_SAVED);
        intent.putExtra("saveall", updateRacers);
        intent.putExtra("raceid", getId());
        FenraroApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * Writes only the posting data through updateRacePostData, with no children and no broadcast.
     */
    public void savePostChanges() {
        DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();
        database.updateRacePostData(this);
    }

    /**
     * Java groups this as (template and downloaded) or registration, and then also requires the
     * race not to have been reposted.
     */
    public boolean excludeIds() {
        return (isTemplate() && isDownloaded() || isRegistration()) && !reposted();
    }

    /**
     * Copies this race's setup into a start-list template and returns the template. For a real
     * race whose templateId points to a stored template, the old template is deleted and its url
     * passes to the new one; with retainRemote, its ws race id and guid pass on as well. For
     * anything other than a race, or a race without templateId, retainRemote only decides whether
     * this race's guid is reused, and no ws race id is set.
     */
    public Race saveAsTemplate(boolean retainRemote) {
        int newWsRaceId = 0;
        String newGuid = null;
        String newUrl = null;
        if (objectType == ObjectType.Race && templateId != 0) {
            DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();
            // Ids with the top bit set are not looked up in the local database.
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

        // A copy without timing data that still carries each racer's DNS state. It gets newGuid,
        // or a fresh UUID when newGuid is null.
        Race template = clone(false, newGuid, true);
        if (retainRemote) {
            template.setWsRaceId(newWsRaceId);
        }
        template.setUrl(newUrl);
        template.setObjectType(ObjectType.Startlist);

        template.setCompleted(true);
        template.setTemplateStartTime(templateStartTime);
        // Only a real race links to the new template. The template then takes this race's guid,
        // replacing the one chosen above.
        if (objectType == ObjectType.Race) {
            templateId = template.getId();
            template.setGuid(guid);
            save(false);
        }

        template.save(false);
        return template;
    }

    /**
     * Marks the race completed now. A race that never started gets start and race start times of
     * now, so its duration is zero.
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
     * Returns the race to its unstarted state: clears the timing flags and times, deletes every
     * tap, resets the sequence to 1 and forgets the series ids. With a start list, racers, waves
     * and distances are restarted in place; without one, every racer is deleted.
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
        // Time-limited split races drop the recorded-lap cycles that addNextRecordedLaps appended
        // during the run.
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
     * Empties only the in-memory collections. No database rows are removed, and several get
     * methods reload their list on the next access.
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
     * A race marked time-limited that has no time-limited distance is upgraded by flagging every
     * distance, the default one included. save decides whether each distance is written.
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

    /**
     * Counts over raceDistances, which holds only the default distance for single-distance races
     * and leaves it out otherwise.
     */
    public int timeLimitedDistances() {
        int limitedDistances = 0;
        for (Distance distance : raceDistances()) {
            if (distance.isTimeLimited()) {
                limitedDistances++;
            }
        }
        return limitedDistances;
    }

    /**
     * Deletes the rows by id first and then empties the list; unlike loadTaps, it does not hold
     * the race lock.
     */
    public void deleteTaps() {
        DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();
        for (Tap tap : taps) {
            database.deleteTap(tap.getId());
        }
        taps.clear();
    }

    /**
     * Matches the racer by object identity, skips cancelled taps and returns the first hit in list
     * order, or null.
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

    /**
     * Returns an unsaved racer that is not added to the list. Relay races get a RelayTeam with an
     * empty name.
     */
    public Racer newRacer(boolean recordActions) {
        return !relayRace() ? new Racer(this) : new RelayTeam(this, "", recordActions);
    }

    /**
     * Saves the racer before adding it to the list under the lock.
     */
    public void addRacer(Racer newRacer) {
        newRacer.save(false);
        synchronized (this) {
            racers.add(newRacer);
        }
    }

    /**
     * Creates a racer with an empty name and an Integer 0, which goes to setBib because forPeerId
     * is false.
     */
    public Racer addRacer(boolean recordActions) {
        return createNewRacer("", 0,false, recordActions);
    }

    /**
     * Finds or creates a racer. Non-relay races that use bibs match on bib; all others match on
     * name, ignoring case. A null bib or an empty name skips the search, and a new racer gets
     * bibOrPeerId as its bib.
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
     * Builds, links and registers a racer. With forPeerId and an Integer, the value sets the peer
     * id instead of the bib; any other value, including null or a String, goes to setBib. The
     * racer joins the default distance. In local races on pro installs, a non-empty name is also
     * passed to NameObject.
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
            // When addToDistance returns false, the racer is saved directly here.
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

    /**
     * Variant that uses _addToDistance and _save and does not set recordActions on the racer. Here
     * recordActions instead makes an Integer bib double as the peer id.
     */
    public Racer _createNewRacer(String name, Object bib, boolean recordActions) {
        Racer racer = !relayRace() ? new Racer(this) : new RelayTeam(this, name, true);

        racer.setName(name);
        racer.setBib(bib);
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
     * Removes a racer in dependency order: laps, penalties, relay members and the relay's team,
     * then its group memberships. With removeList, the list entry is found by id and removed under
     * the lock. A stored racer then gets a live Delete action when live recording applies, is
     * deleted from the database and has its id reset to 0. Racers that report isDeleted are
     * skipped.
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
                // A Delete action is recorded only for a live, active race whose racer has a ws
                // racer id, and it is recorded before the row is removed.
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
     * Deletes every racer except the one whose user id equals excludeUserId, when excludeUserId is
     * positive. The whole method runs under the race lock. It removes each racer's laps,
     * penalties, memberships and row, then clears the list, re-adds the kept racer and saves the
     * race.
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
     * Returns the first racer whose bib repeats an earlier racer's bib, or null when all bibs are
     * unique. Example: bibs 5, 7, 5 return the third racer. Racers without a bib are ignored, and
     * so are DNS racers when excludeDNS is set. Text bibs are compared exactly, as HashMap keys.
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
     * Call this after loading the stored fields. It restores the tap counter from nextTap and
     * rebuilds the three lists from their strings; deflate does the reverse before storing.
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

    /**
     * Writes recordedLaps into the caller's array in RaceUtils' bit-vector form.
     * setRecordedLapsFromBitVector reads that form back and, unlike setRecordedLaps, does not
     * update the distances.
     */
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
     * Split time needs a local race in SplitTime mode with at least one recorded lap or a recorded
     * race start. A downloaded race is never treated as split time.
     */
    public boolean isSplitTime() {
        if (type == 0 && timingMode == TimingMode.SplitTime &&
                (recordedLaps != null && !recordedLaps.isEmpty() || recordRaceStart()))
        {
            return true;
        }
        return false;
    }

    public boolean timeRaceStart() {
        return timingMode != TimingMode.SplitTime || recordRaceStart();
    }

    /**
     * Splits can be collected once a split-time race is completed and still lacks some of them.
     */
    public boolean canCollectSplits() {
        return isRace() && isCompleted() && isSplitTime() && !allSplitsCollected();
    }

    public int collectedSplitCount() {
        return collectedLaps == null ? 0 : collectedLaps.size();
    }

    /**
     * Compares counts only. The race needs as many collected entries as laps (or timing points
     * when time-limited), plus one for the start times when the race has no intervals. Example: 3
     * laps with a mass start need 4 entries, such as 0, 1, 2 and 3; an interval start needs 3.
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
     * True once lap 0, the start-times entry, has been collected.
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
     * Adds a lap once, re-sorts the list in ascending order and saves the race. A repeated lap
     * returns without saving.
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
     * Lists the laps still to collect. Example: 3 laps, a mass start and collected laps 0 and 2
     * give 1 and 3. Interval starts never list 0.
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
     * Outside split time every lap counts as recorded. Otherwise the lap must appear in
     * recordedLaps, and null entries are ignored.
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

    public boolean recordAllLaps() {
        // recordedLaps only have meaning for split time
        return timingMode != TimingMode.SplitTime || !(recordedLaps != null &&
                !recordedLaps.isEmpty() || recordStartOnly());
    }

    /**
     * Extends a time-limited race's recorded laps by one more cycle of timingPoints laps and
     * saves; returns false when the list is empty. Example with timingPoints 3 and laps 1, 3: the
     * first call appends 4 and 6. The next call finds 3 (6 - 3) at index 1, starts after it and
     * appends 7 and 9.
     */
    public boolean addNextRecordedLaps() {
        if (recordedLaps == null || recordedLaps.isEmpty()) {
            return false;
        }

        int startIndex = 0;
        // Once cycles have been appended, only the entries after the one exactly timingPoints
        // below the last are repeated, so the latest cycle is copied rather than the whole list.
        if (recordedLaps.get(recordedLaps.size() - 1) > timingPoints) {
            for (int i = recordedLaps.size() - 2; i >= 0; i--) {
                if (recordedLaps.get(recordedLaps.size() - 1) - recordedLaps.get(i) == timingPoints) {
                    startIndex = i + 1;
                    break;
                }
            }
        }

        // The size is fixed before the loop, so the entries it appends are not copied again.
        int numLaps = recordedLaps.size();
        for (int i = startIndex; i < numLaps; i++) {
            recordedLaps.add(recordedLaps.get(i) + timingPoints);
        }
        save(false);
        return true;
    }

    /**
     * Drops appended cycles and keeps the leading entries up to timingPoints. Example:
     * timingPoints 3 and laps 1, 3, 4, 6 become 1, 3. Nothing changes when the list is empty or
     * already ends at or below timingPoints.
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
            if (recordedLap > timingPoints) {
                break;
            }
            endLaps.add(recordedLap);
        }
        // Goes through setRecordedLaps, so each distance's record-start setting is recomputed and
        // saved.
        setRecordedLaps(endLaps);
    }

    /**
     * For a split-time race with recorded laps, true only when the distance's raw lap count is
     * among them. Time-limited split races give false. A split race with no recorded laps gives
     * true, and so does any race outside split time.
     */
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

    /**
     * Time-limited split races ask whether timingPoints itself is recorded. The scan stops at the
     * first larger value and expects ascending order. Example: laps 1, 3, 4 with timingPoints 3
     * give true.
     */
    public boolean recordLastTimingPoint() {
        if (timingMode != TimingMode.SplitTime) {
            return true;
        }
        if (!timeLimited()) {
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


    /**
     * Split races that are not time-limited compare the last recorded lap with the race lap count,
     * so laps 2, 5 with a lap count of 5 give true. With no recorded laps, the result is the
     * opposite of recordRaceStart.
     */
    public boolean recordLastLap() {
        if (timingMode == TimingMode.SplitTime) {
            if (timeLimited()) {
                return false;
            } else if (recordedLaps != null && !recordedLaps.isEmpty()) {

                return recordedLaps.get(recordedLaps.size()-1) >= getLapCount();
            } else {
                return !recordRaceStart();
            }
        }
        return true;
    }

    /**
     * False only for a split race that records no laps, even if it records the start.
     */
    public boolean recordAnyLap() {
        if (isSplitTime() && (recordedLaps == null || recordedLaps.isEmpty())) {
            return false;
        }
        return true;
    }

    /**
     * The first recorded lap in split time when any are set, otherwise 1.
     */
    public int firstRecordedLap() {
        if (timingMode == TimingMode.SplitTime && recordedLaps != null && !recordedLaps.isEmpty()) {
            return recordedLaps.get(0);
        }
        return 1;
    }

    /**
     * Returns the next lap after lastLap that this device records, or Integer.MAX_VALUE when there
     * is none. Example with laps 2, 4: lastLap 2 gives 4, and lastLap 4 gives MAX_VALUE unless the
     * race is time-limited. In that case, with timingPoints 4, the list grows to 2, 4, 6, 8 and
     * the search is repeated, giving 6.
     */
    public int nextRecordedLap(int lastLap) {
        if (recordAllLaps()) {
            return lastLap + 1;
        } else if (recordStartOnly()) {
            return Integer.MAX_VALUE;
        }
        if (recordedLaps != null) {
            for (int i = 0; i < recordedLaps.size(); ++i) {
                Integer tm = recordedLaps.get(i);
                if (tm != null && tm > lastLap) {
                    return tm;
                }
            }
            // time-limited races can extend the recorded laps and search again
            if (timeLimited() && timingPoints > 0 && lastLap < TIMELIMITED_LAPS && addNextRecordedLaps()) {
                return nextRecordedLap(lastLap);
            }
        }

        return Integer.MAX_VALUE;
    }

    /**
     * Returns the nearest recorded lap below lastLap, scanning from the end, or 0 when there is
     * none. With all laps recorded it is lastLap - 1, but never below 0.
     */
    public int previousRecordedLap(int lastLap) {
        if (recordAllLaps()) {
            return Math.max(0, lastLap - 1);
        } else if (recordStartOnly()) {
            return 0;
        }
        if (recordedLaps != null) {
            for (int i = recordedLaps.size()-1; i >= 0; --i) {
                Integer tm = recordedLaps.get(i);
                if (tm != null && tm < lastLap) {
                    return tm;
                }
            }
        }
        return 0;
    }

    /**
     * Split time with no recorded laps but a recorded race start: only the start is timed.
     */
    public boolean recordStartOnly() {
        if (timingMode == TimingMode.SplitTime) {
            return (recordedLaps == null || recordedLaps.isEmpty()) && recordRaceStart();
        }
        return false;
    }

    /**
     * Returns the last lap of this distance that the device records. It scans the recorded laps
     * from the end; with skipped laps, each race lap is mapped to the distance's numbering and
     * laps that map to 0 or below are passed over. Example: laps 1, 2, 5 on a 3-lap distance give
     * 2.
     */
    public int lastRecordedLapForDistance(Distance distance) {
        if (timingMode != TimingMode.SplitTime) {
            return distance.getLapCount();
        } else if (recordStartOnly()) {
            return 0;
        } else if (recordedLaps != null) {
            for (int i = recordedLaps.size()-1; i >= 0; --i) {
                int tm = recordedLaps.get(i);

                if (skippedLaps() && distance.skippedLapCount() > 0) {
                    tm = distance.raceLapToDistanceLap(tm);
                    if (tm <= 0) {
                        continue;
                    }
                }
                if (tm <= distance.getLapCount()) {
                    return tm;
                }
            }
        }
        return 0;
    }

    /**
     * A split setup is invalid when no laps are recorded and either the race start is not recorded
     * or the race uses intervals.
     */
    public boolean validSplitTimePoints() {
        if (timingMode == TimingMode.SplitTime && (recordedLaps == null || recordedLaps.isEmpty())
                && (!recordRaceStart() || hasIntervals())) {
            return false;
        }
        return true;
    }

    public boolean isMemberOfSeries() {
        return seriesIds != null && seriesIds.size() > 0;
    }

    /**
     * True when any setting differs from what the constructor sets (mass start, fastest time,
     * accuracy 10, Normal timing), or any listed feature is on, or any racer exists.
     */
    public boolean modifiedSinceCreation() {
        return !isMassStart() || relayRace() ||
                useBibs() || racerAge() || racerGender() || multiDistance() || multiCategory() || multiLap()
                || resultsOrder != ResultsOrder.FastestTime || accuracy != TIMING_ACCURACY_10 || timingMode != TimingMode.Normal
                || handicaps() || penalties() || teamScores() || chipTiming() || useExternalHardware()
                || racers.size() > 0;
    }

    /**
     * Adds a series id only if it is not already present and refreshes _seriesIds right away;
     * returns false for a duplicate.
     */
    public boolean addSeriesId(int seriesId) {
        if (seriesIds == null) {
            seriesIds = new ArrayList<Integer>();
        }
        for (Integer i : seriesIds) {
            if (i == seriesId) {
                return false;
            }
        }
        seriesIds.add(seriesId);
        _seriesIds = RaceUtils.intArrayToString(seriesIds);
        return true;
    }

    /**
     * Only the list is cleared; _seriesIds keeps its old text until deflate runs.
     */
    public void resetSeriesIds() {
        seriesIds = null;
    }

    /**
     * Replaces the tap list with a fresh query result sorted by sequence number, under the race
     * lock. The old list object is emptied first, so code still holding it sees an empty list.
     */
    public void loadTaps() {
        DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
        synchronized (this) {
            this.taps.clear();
            this.taps = db.getTaps(this);
            Collections.sort(this.taps, new TapSequenceComparator());
        }
    }

    /**
     * Same pattern as loadTaps, for racers and without sorting.
     */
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

    /**
     * Reloads one of the two team lists; any type other than Team reloads team2s.
     */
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

    /**
     * Looks the default distance up by the name "Default", ignoring case; returns null when there
     * is none.
     */
    public Distance getDefaultDistance() {
        return findDistance("Default");
    }

    /**
     * Single-distance races check only the default distance. Multi-distance races check every
     * non-default distance, so a multi-distance race without any gives true. The four methods
     * below follow the same pattern.
     */
    public boolean allDistancesHaveLength() {
        if (!multiDistance()) {
            return getDefaultDistance().getLength() > 0.0;
        } else {
            for (Distance d : getDistances()) {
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

    /**
     * Integer.MIN_VALUE marks a distance with no penalty time set.
     */
    public boolean allDistancesHavePenaltyTimes() {
        if (!multiDistance()) {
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

    /**
     * With lap exclusion off, all laps are timed. Otherwise each relevant distance must report
     * _timeAllLaps.
     */
    public boolean timeAllLaps() {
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

    /**
     * Race-wide lap count. It is 1 without multi-lap and the default distance's count for a single
     * distance; otherwise it is the largest count over the non-default distances, at least 1. raw
     * chooses _getLapCount over getLapCount only in the multi-distance case. Example: distances of
     * 3 and 5 laps give 5.
     */
    public int getLapCount(boolean raw) {
        if (!multiLap()) {
            return 1;
        }
        if (!multiDistance()) {
            return getDefaultDistance().getLapCount();
        }
        int lapCount = 1;
        for (Distance distance : getDistances()) {
            if (!distance.isDefault()) {
                lapCount = Math.max(lapCount, raw ? distance._getLapCount() : distance.getLapCount());
            }
        }
        return lapCount;
    }

    /**
     * Applies only to multi-lap races with a single distance; in any other setup the call changes
     * nothing.
     */
    public void setLapCount(int lapCount) {
        if (multiLap()) {
            if (!multiDistance()) {
                Distance distance = getDefaultDistance();
                distance.setLapCount(lapCount);
                distance.save();
            }
        }
    }

    /**
     * The largest leader lap over the race distances, never below 1. Single-lap races always give
     * 1.
     */
    public int getLeaderLap() {
        if (!multiLap()) {
            return 1;
        }
        int leaderLap = 0;
        for (Distance d : raceDistances()) {
            leaderLap = Math.max(leaderLap, d.getLeaderLap());
        }
        return Math.max(1, leaderLap);
    }

    /**
     * Reverses the racers that have a usable time and leaves the rest at the end. Scanning from
     * the end, it stops at the first racer who is not DSQ or DNS, has a positive race time and is
     * not DNF; DNF is allowed when ordering by slowest lap. The range from 0 to that index goes to
     * reverseSubArray. The loop stops at index 0 even if that racer has no usable time.
     */
    public ArrayList<Racer> reverseOrderResultList(ArrayList<Racer> list) {
        int index = list.size() - 1;
        while (index > 0) {
            Racer racer = list.get(index);
            if (!racer.DSQ() && !racer.DNS() && !(racer.DNF() && resultsOrder != ResultsOrder.SlowestLap)
                    && racer.getRaceTime() > 0
                    ) {
                break;
            }
            --index;
        }
        return RaceUtils.reverseSubArray(list, 0, index);
    }

    /**
     * Same approach for lap results, with a positive lap time as the test.
     */
    public ArrayList<LapResult> reverseOrderLapResultList( ArrayList<LapResult> list) {
        int index = list.size() - 1;
            while (index > 0) {
                LapResult result = list.get(index);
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

    /**
     * Builds the heading for a results view, treating a default distance as no distance. The first
     * case that applies wins: distance and category, distance and gender, distance with the
     * overall label, category alone, gender alone, or the all-racers label. A numResults of 0 or
     * more appends " | " and the plural racer count. Example: distance 10K with category Open
     * gives "10K, Open".
     */
    public String multiResultStatusText(Resources resources, long distanceId, long categoryId, Racer.Gender gender, int numResults) {
        String statusText;
        String sn = "";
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


    /**
     * Separate result sets exist only for start-list races split by distance, category or gender.
     */
    public boolean hasMultipleResultSets() {
        return useStartList() && ( multiDistance() || multiCategory() || genderResults());
    }

    /**
     * Start-list groups exist when more than one real distance or category is in use, or for any
     * wave start.
     */
    public boolean hasMultipleStartlistGroups() {
        return ((multiDistance() && raceDistances().size() > 1) || (multiCategory() && categories.size() > 1))
                || isWaveStart();
    }

    /**
     * type 0 means created on this device and 1 means downloaded; any other value makes both
     * checks false.
     */
    public boolean isLocal() {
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

    /**
     * Racers are started by hand for individual starts and for wave starts without interval waves.
     */
    public boolean isManualStart() {
        return isIndividualStart() || isManualWaveStart();
    }

    public boolean isIntervalWaveStart() {
        return isWaveStart() && intervalWave();
    }

    public boolean isManualWaveStart() {
        return isWaveStart() && !intervalWave();
    }

    /**
     * Races whose racers start from a schedule of intervals: interval, pursuit, and wave starts
     * with interval waves.
     */
    public boolean hasIntervals() {
        return isIntervalStart() || isPursuitStart() || isIntervalWaveStart();
    }

    public boolean isIntervalOrPursuit() {
        return isIntervalStart() || isPursuitStart();
    }

    /**
     * Times can be adjusted after timing when handicaps apply, when penalties adjust time, or when
     * results are ordered by predicted time.
     */
    public boolean adjustableTimes() {
        return handicaps() || (penalties() && getPenalty().adjustTime()) || resultsOrder == ResultsOrder.PredictedTime;
    }

    /**
     * Gun times exist when chips time the start of a mass or wave start.
     */
    public boolean hasGunTimes() {
        return hasChipStart() && (isMassStart() || isWaveStart());
    }

    @Override
    public boolean isCompleted() {
        return completed();
    }

    /**
     * The flag getters and setters below each test, set or clear one bit of flags and leave the
     * other bits alone. isCompleted answers RaceHeader's check from this bit.
     */
    public boolean completed() {
        return (flags & RACE_FLAG_COMPLETED) != 0;
    }

    @Override
    public void setCompleted(boolean completed) {
        if (completed) {
            flags |= RACE_FLAG_COMPLETED;
        } else {
            flags &= ~RACE_FLAG_COMPLETED;
        }
    }

    public boolean reposted() {
        return (flags & RACE_FLAG_REPOSTED) != 0;
    }

    public void setReposted(boolean reposted) {
        if (reposted) {
            flags |= RACE_FLAG_REPOSTED;
        } else {
            flags &= ~RACE_FLAG_REPOSTED;
        }
    }

    public boolean resultsDownloaded() {
        return (flags & RACE_FLAG_RESULTSDOWNLOADED) != 0;
    }

    public void setResultsDownloaded(boolean downloaded) {
        if (downloaded) {
            flags |= RACE_FLAG_RESULTSDOWNLOADED;
        } else {
            flags &= ~RACE_FLAG_RESULTSDOWNLOADED;
        }
    }

    public boolean peerDownloaded() {
        return (flags & RACE_FLAG_PEERDOWNLOADED) != 0;
    }

    public void setPeerDownloaded(boolean downloaded) {
        if (downloaded) {
            flags |= RACE_FLAG_PEERDOWNLOADED;
        } else {
            flags &= ~RACE_FLAG_PEERDOWNLOADED;
        }
    }

    /**
     * 0x40L is the value of RACE_FLAG_TIMED_WITH_FAN, so these two methods use that flag's bit.
     */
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
        return (flags & RACE_FLAG_PAUSED) != 0;
    }

    public void setPaused(boolean paused) {
        if (paused) {
            flags |= RACE_FLAG_PAUSED;
        } else {
            flags &= ~RACE_FLAG_PAUSED;
        }
    }

    public boolean isEditable() {
        return (flags & RACE_FLAG_EDITABLE) != 0;
    }

    public void setEditable(boolean editable) {
        if (editable) {
            flags |= RACE_FLAG_EDITABLE;
        } else {
            flags &= ~RACE_FLAG_EDITABLE;
        }

    }

    public boolean isOriginRegistration() {
        return (flags & RACE_FLAG_ORIGIN_REGISTRATION) != 0;
    }

    public void setOriginRegistration(boolean originRegistration) {
        if (originRegistration) {
            flags |= RACE_FLAG_ORIGIN_REGISTRATION;
        } else {
            flags &= ~RACE_FLAG_ORIGIN_REGISTRATION;
        }
    }

    public boolean isChipTimingInitialized() {
        return (flags & RACE_FLAG_CHIPTIMING_INITIALIZED) != 0;
    }

    public void setChipTimingInitialized(boolean initialized) {
        if (initialized) {
            flags |= RACE_FLAG_CHIPTIMING_INITIALIZED;
        } else {
            flags &= ~RACE_FLAG_CHIPTIMING_INITIALIZED;
        }
    }

    public boolean isPhotoCellInitialized() {
        return (flags & RACE_FLAG_PHOTOCELL_INITIALIZED) != 0;
    }

    public void setPhotoCellInitialized(boolean initialized) {
        if (initialized) {
            flags |= RACE_FLAG_PHOTOCELL_INITIALIZED;
        } else {
            flags &= ~RACE_FLAG_PHOTOCELL_INITIALIZED;
        }
    }

    public boolean isScannerTypeInitialized() {
        return (flags & RACE_FLAG_SCANNERTYPE_INITIALIZED) != 0;
    }

    public void setScannerTypeInitialized(boolean initialized) {
        if (initialized) {
            flags |= RACE_FLAG_SCANNERTYPE_INITIALIZED;
        } else {
            flags &= ~RACE_FLAG_SCANNERTYPE_INITIALIZED;
        }
    }

    public boolean useExternalTrigger() {
        return (flags & RACE_FLAG_EXTERNAL_TRIGGER) != 0;
    }

    public void setUseExternalTrigger(boolean useExternalTrigger) {
        if (useExternalTrigger) {
            flags |= RACE_FLAG_EXTERNAL_TRIGGER;
        } else {
            flags &= ~RACE_FLAG_EXTERNAL_TRIGGER;
        }
    }

    public boolean useLapDistance() {
        return (flags & RACE_FLAG_LAP_DISTANCE) != 0;
    }

    public void setUseLapDistance(boolean useLapDistance) {
        if (useLapDistance) {
            flags |= RACE_FLAG_LAP_DISTANCE;
        } else {
            flags &= ~RACE_FLAG_LAP_DISTANCE;
        }
    }

    public boolean scannerView() {
        return (flags & RACE_FLAG_SCANNER_VIEW) != 0;
    }

    public void setScannerView(boolean scannerView) {
        if (scannerView) {
            flags |= RACE_FLAG_SCANNER_VIEW;
        } else {
            flags &= ~RACE_FLAG_SCANNER_VIEW;
        }
    }


    public boolean syncStart() {
        return (flags & RACE_FLAG_SYNC_START) != 0;
    }

    public void setSyncStart(boolean syncStart) {
        if (syncStart) {
            flags |= RACE_FLAG_SYNC_START;
        } else {
            flags &= ~RACE_FLAG_SYNC_START;
        }

    }

    /**
     * A sync-start client has sync start on and does not time the start itself: it is in an
     * at-finish mode, or in split time without a recorded race start.
     */
    public boolean isSyncStartClient() {
        return syncStart()
                && (isAtFinishTimingMode() || (timingMode == TimingMode.SplitTime && !recordRaceStart()));
    }

    /**
     * A sync-start master has sync start on and either Normal timing with synching enabled, or
     * split time that records the race start.
     */
    public boolean isSyncStartMaster() {
        return syncStart()
                && ((timingMode == TimingMode.Normal && synchMode != SynchMode.None)
                || (timingMode == TimingMode.SplitTime && recordRaceStart()));
    }

    public boolean isAgeYobOptional() {
        return (flags & RACE_FLAG_AGEYOB_OPTIONAL) != 0;
    }

    public void setAgeYobOptional(boolean ageYobOptional) {
        if (ageYobOptional) {
            flags |= RACE_FLAG_AGEYOB_OPTIONAL;
        } else {
            flags &= ~RACE_FLAG_AGEYOB_OPTIONAL;
        }
    }
    public boolean isHelperAutoMode() {
        return (flags & RACE_FLAG_HELPER_AUTOMODE) != 0;
    }

    public void setHelperAutoMode(boolean helperAutoMode) {
        if (helperAutoMode) {
            flags |= RACE_FLAG_HELPER_AUTOMODE;
        } else {
            flags &= ~RACE_FLAG_HELPER_AUTOMODE;
        }
    }

    public boolean isMasterAutoMode() {
        return (flags & RACE_FLAG_MASTER_UPDATES) != 0;
    }

    public void setMasterAutoMode(boolean masterAutoMode) {
        if (masterAutoMode) {
            flags |= RACE_FLAG_MASTER_UPDATES;
        } else {
            flags &= ~RACE_FLAG_MASTER_UPDATES;
        }
    }

    public boolean isMasterAcceptData() {
        return (flags & RACE_FLAG_MASTER_ACCEPT_DATA) != 0;
    }

    public void setMasterAcceptData(boolean masterAcceptData) {
        if (masterAcceptData) {
            flags |= RACE_FLAG_MASTER_ACCEPT_DATA;
        } else {
            flags &= ~RACE_FLAG_MASTER_ACCEPT_DATA;
        }
    }
    public boolean isSignalStart() {
        return (flags & RACE_FLAG_SIGNAL_START) != 0;
    }

    /**
     * Scanner kinds. Phone has the display name "Camera", which fromString expects exactly.
     * fromInteger falls back to External for unknown codes, while fromString returns null.
     */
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
            return scan != null ? scan : External;
        }
        public String toShortString() { return myName; }
        @Override
        public String toString() { return myName; }
        public static ScannerType fromString(String s) {
            return stringToEnum.get(s);
        }
    }

    public void setSignalStart(boolean signalStart) {
        if (signalStart) {
            flags |= RACE_FLAG_SIGNAL_START;
        } else {
            flags &= ~RACE_FLAG_SIGNAL_START;
        }
    }

    public boolean isWriteTags() {
        return (flags & RACE_FLAG_WRITE_TAGS) != 0L;
    }
    public void setWriteTags(boolean writeTags) {
        if (writeTags) {
            flags |= RACE_FLAG_WRITE_TAGS;
        } else {
            flags &= ~RACE_FLAG_WRITE_TAGS;
        }
    }

    public boolean hasChipIds() {
        return (flags & RACE_FLAG_CHIPIDS) != 0L;
    }

    public void setChipIds(boolean chipIds) {
        if (chipIds) {
            flags |= RACE_FLAG_CHIPIDS;
        } else {
            flags &= ~RACE_FLAG_CHIPIDS;
        }
    }

    public boolean hasGpsTracking() {
        return (flags & RACE_FLAG_GPSTRACK) != 0L;
    }

    public void setGpsTracking(boolean track) {
        if (track) {
            flags |= RACE_FLAG_GPSTRACK;
        } else {
            flags &= ~RACE_FLAG_GPSTRACK;
        }
    }

    public boolean hasRaceCourse() {
        return (flags & RACE_FLAG_COURSE) != 0L;
    }

    public void setRaceCourse(boolean course) {
        if (course) {
            flags |= RACE_FLAG_COURSE;
        } else {
            flags &= ~RACE_FLAG_COURSE;
        }
    }
    public boolean hasGPSResults() {
        return (flags & RACE_FLAG_CREATE_RESULTS) != 0L;
    }

    public void setGPSResults(boolean gpsResults) {
        if (gpsResults) {
            flags |= RACE_FLAG_CREATE_RESULTS;
        } else {
            flags &= ~RACE_FLAG_CREATE_RESULTS;
        }
    }
    public boolean hideTracking() {
        return (flags & RACE_FLAG_HIDE_TRACK) != 0L;
    }

    public void setHideTracking(boolean b) {
        if (b) {
            flags |= RACE_FLAG_HIDE_TRACK;
        } else {
            flags &= ~RACE_FLAG_HIDE_TRACK;
        }
    }

    public boolean isLiveAborted() {
        return (flags & RACE_FLAG_LIVE_ABORTED) != 0L;
    }

    public void setLiveAborted(boolean aborted) {
        if (aborted) {
            flags |= RACE_FLAG_LIVE_ABORTED;
        } else {
            flags &= ~RACE_FLAG_LIVE_ABORTED;
        }
    }

    public boolean isTimerBlocked() {
        return (flags & RACE_FLAG_TIMER_BLOCKED) != 0L;
    }
    public void setTimerBlocked(boolean b) {
        if (b) {
            flags |= RACE_FLAG_TIMER_BLOCKED;
        } else {
            flags &= ~RACE_FLAG_TIMER_BLOCKED;
        }
    }
    public boolean customThirdGender() {
        return (flags & RACE_FLAG_CUSTOM3RD_GENDER) != 0L;
    }
    public void setCustomThirdGender(boolean customThirdGender) {
        if (customThirdGender) {
            flags |= RACE_FLAG_CUSTOM3RD_GENDER;
        } else {
            flags &= ~RACE_FLAG_CUSTOM3RD_GENDER;
        }
    }


    /**
     * The scanner view applies only while a scanner of the matching type is in use.
     */
    public boolean externalScannerView() { return scannerView() && useExternalScanner();}

    public boolean cameraScannerView() { return scannerView() && usePhoneScanner();};


    /**
     * The option getters and setters below each work on one bit of options unless noted; a few
     * setters also change related bits.
     */
    public boolean useStartList() { return (options & RACE_OPTION_START_LIST) != 0L; }
    public void setUseStartList(boolean start) {
        if (start) {
            options |= RACE_OPTION_START_LIST;
        } else {
            options &= ~RACE_OPTION_START_LIST;
        }
    }

    public boolean isReadDelayExpired() { return (flags & RACE_FLAG_READ_DELAY_EXPIRED) != 0L; }
    public void setReadDelayExpired(boolean expired) {
        if (expired) {
            flags |= RACE_FLAG_READ_DELAY_EXPIRED;
        } else {
            flags &= ~RACE_FLAG_READ_DELAY_EXPIRED;
        }
    }

    public boolean isShowGunTime() { return (flags & RACE_FLAG_SHOW_GUN_TIME) != 0L; }
    public void setShowGunTime(boolean showGunTime) {
        if (showGunTime) {
            flags |= RACE_FLAG_SHOW_GUN_TIME;
        } else {
            flags &= ~RACE_FLAG_SHOW_GUN_TIME;
        }
    }

    public boolean isPractice() { return (flags & RACE_FLAG_PRACTICE) != 0L; }

    public void setPractice(boolean practice) {
        if (practice) {
            flags |= RACE_FLAG_PRACTICE;
        } else {
            flags &= ~RACE_FLAG_PRACTICE;
        }
    }

    public boolean hasQRLapNames() { return (flags & RACE_FLAG_QRLAPNAMES) != 0L; }

    public void setQRLapNames(boolean qRLapNames) {
        if (qRLapNames) {
            flags |= RACE_FLAG_QRLAPNAMES;
        } else {
            flags &= ~RACE_FLAG_QRLAPNAMES;
        }
    }
    public boolean isQRShowCode() { return (flags&RACE_FLAG_QRSHOWCODE) != 0L; }

    public void setQRShowCode(boolean qRShowCode) {
        if (qRShowCode) {
            flags |= RACE_FLAG_QRSHOWCODE;
        } else {
            flags &= ~RACE_FLAG_QRSHOWCODE;
        }
    }

    public boolean isQREditable() { return (flags&RACE_FLAG_QREDITABLE) != 0L; }

    public void setQREditable(boolean qREditable) {
        if (qREditable) {
            flags |= RACE_FLAG_QREDITABLE;
        } else {
            flags &= ~RACE_FLAG_QREDITABLE;
        }
    }


    public boolean isLLRPTrace() { return (flags & RACE_FLAG_LLRP_TRACE) != 0L; }

    public void setLLRPTrace(boolean lLRPTrace) {
        if (lLRPTrace) {
            flags |= RACE_FLAG_LLRP_TRACE;
        } else {
            flags &= ~RACE_FLAG_LLRP_TRACE;
        }
    }

    /**
     * True only when BIBS is set and START_LIST is clear; a race with both bits set is a
     * start-list race that uses bibs. Example: START_LIST|BIBS gives false, BIBS alone gives true.
     */
    public boolean recordBibsAtFinish() {
        return (options & (RACE_OPTION_START_LIST | RACE_OPTION_BIBS)) == RACE_OPTION_BIBS;
    }

    public boolean recordNamesAtFinish() {
        return (options & (RACE_OPTION_START_LIST | RACE_OPTION_RACER_NAMES)) == RACE_OPTION_RACER_NAMES;
    }

    public void setRecordBibsAtFinish(boolean bibsAtFinish) {
        if (bibsAtFinish) {
            // Clearing the start-list and names bits means bibs-at-finish and
            // names-at-finish can never both read true.
            options &= ~(RACE_OPTION_START_LIST | RACE_OPTION_RACER_NAMES);
            options |= RACE_OPTION_BIBS;
        } else {
            options |= RACE_OPTION_START_LIST;
        }
    }

    public void setRecordNamesAtFinish(boolean namesAtFinish) {
        if (namesAtFinish) {
            // Clearing the start-list and bibs bits is the mirror of
            // setRecordBibsAtFinish.
            options &= ~(RACE_OPTION_START_LIST | RACE_OPTION_BIBS);
            options |= RACE_OPTION_RACER_NAMES;
        } else {
            options |= RACE_OPTION_START_LIST;
        }
    }

    public boolean relayRace() { return (options & RACE_OPTION_RELAY) != 0L; }
    /**
     * Turning relay on also turns multiLap on, and setMultiLap(false) clears relay again. Turning
     * relay off does not call setMultiLap, so the two setters never call each other in a loop.
     */
    public void setRelayRace(boolean relay) {
        if (relay) {
            options |= RACE_OPTION_RELAY;
        } else {
            options &= ~RACE_OPTION_RELAY;
        }
        if (relay) {
            setMultiLap(true);
        }
    }
    public boolean mixedRelayRace() {
        return (options & RACE_OPTION_MIXED_RACE) != 0L;
    }

    /**
     * Same rule as setRelayRace, for mixed relays.
     */
    public void setMixedRelayRace(boolean mixedRelay) {
        if (mixedRelay) {
            options |= RACE_OPTION_MIXED_RACE;
        } else {
            options &= ~RACE_OPTION_MIXED_RACE;
        }
        if (mixedRelay) {
            setMultiLap(true);
        }
    }


    public boolean multiDistance() { return (options & RACE_OPTION_MULTI_DISTANCE) != 0L; }
    public void setMultiDistance(boolean multi) {
        if (multi) {
            options |= RACE_OPTION_MULTI_DISTANCE;
        } else {
            options &= ~RACE_OPTION_MULTI_DISTANCE;
        }
    }

    public boolean multiCategory() { return (options & RACE_OPTION_MULTI_CATEGORY) != 0L; }

    public void setMultiCategory(boolean multi) {
        if (multi) {
            options |= RACE_OPTION_MULTI_CATEGORY;
        } else {
            options &= ~RACE_OPTION_MULTI_CATEGORY;
        }
    }

    public boolean multiLap() { return (options & RACE_OPTION_MULTI_LAP) != 0L; }
    @Override
    public void setMultiLap(boolean multi) {
        if (multi) {
            options |= RACE_OPTION_MULTI_LAP;
        } else {
            options &= ~RACE_OPTION_MULTI_LAP;
        }
        if (!multi) {
            setRelayRace(false);
            setMixedRelayRace(false);
        }
    }


    public boolean useBibs() { return (options & RACE_OPTION_BIBS) != 0L; }
    public void setUseBibs(boolean bibs) {
        if (bibs) {
            options |= RACE_OPTION_BIBS;
        } else {
            options &= ~RACE_OPTION_BIBS;
        }
    }
    public boolean useNames() { return (options & RACE_OPTION_RACER_NAMES) != 0L; }
    public void setUseNames(boolean names) {
        if (names) {
            options |= RACE_OPTION_RACER_NAMES;
        } else {
            options &= ~RACE_OPTION_RACER_NAMES;
        }
    }


    /**
     * Live results apply to live races that are not yet completed and were not created on this
     * device (type not 0).
     */
    public boolean isLiveResults() {
        return liveRace() && !completed() && type != 0;
    }
    @Override
    public boolean liveRace() { return (options & RACE_OPTION_LIVE) != 0L; }
    @Override
    public void setLiveRace(boolean live) {
        if (live) {
            options |= RACE_OPTION_LIVE;
            flags &= ~RACE_FLAG_LIVE_ABORTED;
        } else {
            options &= ~RACE_OPTION_LIVE;
        }
    }
    public boolean checkInRequired() { return (options & RACE_OPTION_CHECKIN) != 0L; }
    public void setCheckInRequired(boolean checkIn) {
        if (checkIn) {
            options |= RACE_OPTION_CHECKIN;
        } else {
            options &= ~RACE_OPTION_CHECKIN;
        }
    }

    public boolean penalties() { return (options & RACE_OPTION_PENALTIES) != 0L; }
    public void setPenalties(boolean penalties) {
        if (penalties) {
            options |= RACE_OPTION_PENALTIES;
        } else {
            options &= ~RACE_OPTION_PENALTIES;
        }
    }
    /**
     * Per-lap penalties need the penalty option and a penalty setup with lapPenalty on.
     */
    public boolean lapPenalties() { return penalties() && penalty.lapPenalty(); }

    public boolean handicaps() { return (options & RACE_OPTION_HANDICAPS) != 0L; }
    public void setHandicaps(boolean handicaps) {
        if (handicaps) {
            options |= RACE_OPTION_HANDICAPS;
        } else {
            options &= ~RACE_OPTION_HANDICAPS;
        }
    }
    public boolean teamScores() { return (options & RACE_OPTION_TEAM_SCORES) != 0L; }
    public void setTeamScores(boolean score) {
        if (score) {
            options |= RACE_OPTION_TEAM_SCORES;
        } else {
            options &= ~RACE_OPTION_TEAM_SCORES;
        }
    }

    public boolean excludedLaps() { return (options & RACE_OPTION_EXCLUDED_LAPS) != 0L; }
    public void setExcludedLaps(boolean lap) {
        if (lap) {
            options |= RACE_OPTION_EXCLUDED_LAPS;
        } else {
            options &= ~RACE_OPTION_EXCLUDED_LAPS;
        }
    }
    public boolean skippedLaps() { return (options & RACE_OPTION_SKIPPED_LAPS) != 0L; }

    public void setSkippedLaps(boolean skippedLaps) {
        if (skippedLaps) {
            options |= RACE_OPTION_SKIPPED_LAPS;
        } else {
            options &= ~RACE_OPTION_SKIPPED_LAPS;
        }
    }

    public boolean intervalWave() { return (options & RACE_OPTION_INTERVAL_WAVE) != 0L; }
    public void setIntervalWave(boolean wave) {
        if (wave) {
            options |= RACE_OPTION_INTERVAL_WAVE;
        } else {
            options &= ~RACE_OPTION_INTERVAL_WAVE;
        }
    }
    public boolean timeLimited() { return (options & RACE_OPTION_TIME_LIMITED) != 0L; }
    @Override
    public void setTimeLimited(boolean limited) {
        if (limited) {
            options |= RACE_OPTION_TIME_LIMITED;
        } else {
            options &= ~RACE_OPTION_TIME_LIMITED;
        }
    }


    public boolean recordRaceStart() { return (options & RACE_OPTION_RECORD_START) != 0L; }
    public void setRecordRaceStart(boolean start) {
        if (start) {
            options |= RACE_OPTION_RECORD_START;
        } else {
            options &= ~RACE_OPTION_RECORD_START;
        }
    }

    /**
     * Answers whether any start is recorded; outside split time it is true. For individual starts
     * with skipped laps, one distance that records its own start is enough, and with no race
     * distances the answer is false.
     */
    public boolean recordAnyDistanceStart() {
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
            return false;
        } else {
            return recordRaceStart();
        }
    }
    /**
     * Counterpart that requires every distance to record its start; with no race distances it is
     * true.
     */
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
            return true;
        } else {
            return recordRaceStart();
        }
    }

    public boolean racerBirthYear() {
        return (options & RACE_OPTION_BIRTH_YEAR) != 0L;
    }

    /**
     * Birth year and age exclude each other: enabling one clears the other, so ageOrYear sees at
     * most one of the bits set. Here the parameter named racerAge controls the birth-year bit.
     */
    public void setRacerBirthYear(boolean racerAge) {
        if (racerAge) {
            options |= RACE_OPTION_BIRTH_YEAR;
            options &= ~RACE_OPTION_AGE;
        } else {
            options &= ~RACE_OPTION_BIRTH_YEAR;
        }
    }

    public boolean racerAge() {
        return (options & RACE_OPTION_AGE) != 0L;
    }

    public void setRacerAge(boolean racerAge) {
        if (racerAge) {
            options |= RACE_OPTION_AGE;
            options &= ~RACE_OPTION_BIRTH_YEAR;
        } else {
            options &= ~RACE_OPTION_AGE;
        }
    }

    public boolean ageOrYear() {
        return racerAge() || racerBirthYear();
    }

    public boolean racerGender() {
        return (options & RACE_OPTION_GENDER) != 0L;
    }

    public void setRacerGender(boolean gender) {
        if (gender) {
            options |= RACE_OPTION_GENDER;
        } else {
            options &= ~RACE_OPTION_GENDER;
        }
    }

    public boolean pace() {
        return (options & RACE_OPTION_PACE) != 0L;
    }

    public void setPace(boolean aPace) {
        if (aPace) {
            options |= RACE_OPTION_PACE;
        } else {
            options &= ~RACE_OPTION_PACE;
        }
    }

    public boolean isPrivate() {
        return (options & RACE_OPTION_PRIVATE) != 0L;
    }

    public void setPrivate(boolean aPrivate) {
        if (aPrivate) {
            options |= RACE_OPTION_PRIVATE;
        } else {
            options &= ~RACE_OPTION_PRIVATE;
        }
    }

    /**
     * Any-order synching applies only in the matching at-finish mode.
     */
    public boolean nameSynchInAnyOrder() {
        return timingMode == TimingMode.NamesAtFinish && namesInAnyOrder();
    }

    public boolean bibSynchInAnyOrder() {
        return timingMode == TimingMode.BibsAtFinish && namesInAnyOrder();
    }

    public boolean synchInAnyOrder() {
        return isAtFinishTimingMode() && namesInAnyOrder();
    }


    public boolean namesInAnyOrder() {
        return (options & RACE_OPTION_NAMES_INANY_ORDER) != 0L;
    }
    /**
     * Any-order names force single-lap timing, and setMultiLap(false) also clears the relay modes.
     */
    public void setNamesInAnyOrder(boolean namesInAnyOrder) {
        if (namesInAnyOrder) {
            options |= RACE_OPTION_NAMES_INANY_ORDER;
        } else {
            options &= ~RACE_OPTION_NAMES_INANY_ORDER;
        }
        if (namesInAnyOrder) {
            setMultiLap(false);
        }
    }

    public boolean overallResults() { return (displayOptions & DISPLAY_OPTION_OVERALL) != 0L; }
    public void setOverallResults(boolean overall) {
        if (overall) {
            displayOptions |= DISPLAY_OPTION_OVERALL;
        } else {
            displayOptions &= ~DISPLAY_OPTION_OVERALL;
        }
    }
    public boolean categoryResults() { return (displayOptions & DISPLAY_OPTION_CATEGORY) != 0L; }
    public void setCategoryResults(boolean category) {
        if (category) {
            displayOptions |= DISPLAY_OPTION_CATEGORY;
        } else {
            displayOptions &= ~DISPLAY_OPTION_CATEGORY;
        }
    }
    public boolean genderResults() { return (displayOptions & DISPLAY_OPTION_GENDER) != 0L; }
    public void setGenderResults(boolean gender) {
        if (gender) {
            displayOptions |= DISPLAY_OPTION_GENDER;
        } else {
            displayOptions &= ~DISPLAY_OPTION_GENDER;
        }
    }
    public boolean allRacersResults() { return (displayOptions & DISPLAY_OPTION_ALL_RACERS) != 0L; }
    public void setAllRacersResults(boolean all) {
        if (all) {
            displayOptions |= DISPLAY_OPTION_ALL_RACERS;
        } else {
            displayOptions &= ~DISPLAY_OPTION_ALL_RACERS;
        }
    }
    public boolean anyDisplayOptionOn() {
        // Only the four result-view bits. Ranking bits 16 and up do not count here.
        return (displayOptions & (DISPLAY_OPTION_CATEGORY | DISPLAY_OPTION_OVERALL | DISPLAY_OPTION_ALL_RACERS | DISPLAY_OPTION_GENDER)) != 0L;
    }

    public boolean excludeTop() { return (displayOptions & DISPLAY_OPTION_EXCLUDE_TOPX) != 0L; }
    public void setExcludeTop(boolean excludeTop) {
        if (excludeTop) {
            displayOptions |= DISPLAY_OPTION_EXCLUDE_TOPX;
        } else {
            displayOptions &= ~DISPLAY_OPTION_EXCLUDE_TOPX;
        }
    }
    public boolean fasterDsq() { return (displayOptions & DISPLAY_OPTION_FASTER_DSQ) != 0L; }
    public void setFasterDsq(boolean fasterDsq) {
        if (fasterDsq) {
            displayOptions |= DISPLAY_OPTION_FASTER_DSQ;
        } else {
            displayOptions &= ~DISPLAY_OPTION_FASTER_DSQ;
        }
    }
    public boolean fasterNegative() { return (displayOptions & DISPLAY_OPTION_FASTER_NEGATIVE) != 0L; }
    public void setFasterNegative(boolean fasterNegative) {
        if (fasterNegative) {
            displayOptions |= DISPLAY_OPTION_FASTER_NEGATIVE;
        } else {
            displayOptions &= ~DISPLAY_OPTION_FASTER_NEGATIVE;
        }
    }
    public boolean keepOrder() { return (displayOptions & DISPLAY_OPTION_KEEP_ORDER) != 0L; }
    public void setKeepOrder(boolean keepOrder) {
        if (keepOrder) {
            displayOptions |= DISPLAY_OPTION_KEEP_ORDER;
        } else {
            displayOptions &= ~DISPLAY_OPTION_KEEP_ORDER;
        }
    }


    public boolean chipTiming() { return (options & RACE_OPTION_CHIP_TIMING) != 0L; }
    public void setChipTiming(boolean chipTiming) {
        if (chipTiming) {
            options |= RACE_OPTION_CHIP_TIMING;
        } else {
            options &= ~RACE_OPTION_CHIP_TIMING;
        }
    }

    public boolean chipStart() { return (options & RACE_OPTION_CHIP_START) != 0L; }
    public void setChipStart(boolean b) {
        if (b) {
            options |= RACE_OPTION_CHIP_START;
        } else {
            options &= ~RACE_OPTION_CHIP_START;
        }
    }
    /**
     * A chip start needs chip timing as well as its own option bit.
     */
    public boolean hasChipStart() { return chipTiming() && chipStart(); }
    public boolean bibIsChipId() { return (options & RACE_OPTION_CHIPID_IS_BIB) != 0L; }
    public void setBibIsChipId(boolean bibIsChipId) {
        if (bibIsChipId) {
            options |= RACE_OPTION_CHIPID_IS_BIB;
        } else {
            options &= ~RACE_OPTION_CHIPID_IS_BIB;
        }
    }
    public boolean chipIdHexEncoding() { return (options & RACE_OPTION_CHIPID_HEX) != 0L; }
    public void setChipIdHexEncoding(boolean b) {
        if (b) {
            options |= RACE_OPTION_CHIPID_HEX;
        } else {
            options &= ~RACE_OPTION_CHIPID_HEX;
        }
    }
    public boolean customLapNames() { return (options & RACE_OPTION_LAP_NAMES) != 0L; }
    public void setCustomLapNames(boolean b) {
        if (b) {
            options |= RACE_OPTION_LAP_NAMES;
        } else {
            options &= ~RACE_OPTION_LAP_NAMES;
        }
    }
    /**
     * One getter covers two bits: it is true when either the photo cell or the start gate option
     * is set, and the setter sets or clears both together. useFinishPhotoCell and useStartGate
     * below change them one at a time.
     */
    public boolean useExternalTimer() { return (options & (RACE_OPTION_PHOTO_CELL | RACE_OPTION_START_GATE)) != 0L; }
    public void setUseExternalTimer(boolean useExternalTimer) {
        if (useExternalTimer) {
            options |= RACE_OPTION_PHOTO_CELL | RACE_OPTION_START_GATE;
        } else {
            options &= ~(RACE_OPTION_PHOTO_CELL | RACE_OPTION_START_GATE);
        }
    }
    public boolean useFinishPhotoCell() { return (options & RACE_OPTION_PHOTO_CELL) != 0L; }
    public void setUseFinishPhotoCell(boolean b) {
        if (b) {
            options |= RACE_OPTION_PHOTO_CELL;
        } else {
            options &= ~RACE_OPTION_PHOTO_CELL;
        }
    }
    public boolean useStartGate() { return (options & RACE_OPTION_START_GATE) != 0L; }
    public void setUseStartGate(boolean useStartGate) {
        if (useStartGate) {
            options |= RACE_OPTION_START_GATE;
        } else {
            options &= ~RACE_OPTION_START_GATE;
        }
    }
    public boolean isBestDetect() { return (options & RACE_OPTION_BEST_DETECT) != 0L; }
    public void setBestDetect(boolean bestDetect) {
        if (bestDetect) {
            options |= RACE_OPTION_BEST_DETECT;
        } else {
            options &= ~RACE_OPTION_BEST_DETECT;
        }
    }

    /**
     * Reader types whose chip ids count as hexadecimal; any other type, NFC included, gives false.
     */
    public boolean isHexChipId() { return chipTimingSystem == RFIDReader.ReaderType.LLRP || chipTimingSystem == RFIDReader.ReaderType.BRFID ||
        chipTimingSystem == RFIDReader.ReaderType.RaceResult || chipTimingSystem == RFIDReader.ReaderType.Ultra;}

    public boolean isUnknownTagBeep() { return (options & RACE_OPTION_UNKNOW_TAG_BEEP) != 0L; }
    public void setUnknownTagBeep(boolean unknownTagBeep) {
        if (unknownTagBeep) {
            options |= RACE_OPTION_UNKNOW_TAG_BEEP;
        } else {
            options &= ~RACE_OPTION_UNKNOW_TAG_BEEP;
        }
    }

    public boolean useScanner() { return (options & RACE_OPTION_SCANNER) != 0L; }

    public void setUseScanner(boolean useScanner) {
        if (useScanner) {
            options |= RACE_OPTION_SCANNER;
        } else {
            options &= ~RACE_OPTION_SCANNER;
        }
    }

    public boolean useExternalScanner() { return useScanner() && scannerType == ScannerType.External; }
    public boolean usePhoneScanner() { return useScanner() && scannerType == ScannerType.Phone; }

    public boolean useFlicButton() { return (options & RACE_OPTION_FLIC_BUTTON) != 0L; };
    public void setUseFlicButton(boolean b) {
        if (b) {
            options |= RACE_OPTION_FLIC_BUTTON;
        } else {
            options &= ~RACE_OPTION_FLIC_BUTTON;
        }
    };

    public boolean isFlic2Button() { return (options & RACE_OPTION_FLIC2_BUTTON) != 0L; };
    public void setIsFlic2Button(boolean b) {
        if (b) {
            options |= RACE_OPTION_FLIC2_BUTTON;
        } else {
            options &= ~RACE_OPTION_FLIC2_BUTTON;
        }
    };

    public boolean useKbdButton() { return (options & RACE_OPTION_KBDBUTTON) != 0L; }

    public void setUseKbdButton(boolean b) {
        if (b) {
            options |= RACE_OPTION_KBDBUTTON;
        } else {
            options &= ~RACE_OPTION_KBDBUTTON;
        }
    }

    public boolean usePushButton() { return (options & RACE_OPTION_PUSHBUTTON) != 0L; }

    public void setUsePushButton(boolean b) {
        if (b) {
            options |= RACE_OPTION_PUSHBUTTON;
        } else {
            options &= ~RACE_OPTION_PUSHBUTTON;
        }
    }

    public boolean useLynx() { return (options & RACE_OPTION_USELYNX) != 0L; }

    public void setUseLynx(boolean b) {
        if (b) {
            options |= RACE_OPTION_USELYNX;
        } else {
            options &= ~RACE_OPTION_USELYNX;
        }
    }

    /**
     * Button-style inputs, or an external timer of the Cronopic photo-cell type.
     */
    public boolean hasExternalTimeTrigger() { return useKbdButton() || usePushButton() || useFlicButton() ||
            (useExternalTimer() && getPcType() == PhotoCellTimer.PhotoCellType.Cronopic);}

    public boolean useCronopic() { return useExternalTimer() && getPcType() == PhotoCellTimer.PhotoCellType.Cronopic;}

    public boolean isBnfcTagPopup() { return (options & RACE_OPTION_BNFC_TAG_POPUP) != 0L; }
    /**
     * The popup on chip detect needs chip timing as well as the tag-popup bit.
     */
    public boolean isChipDetectPopup() { return chipTiming() && (options & RACE_OPTION_BNFC_TAG_POPUP) != 0L; }
    public void setBnfcTagPopup(boolean b) {
        if (b) {
            options |= RACE_OPTION_BNFC_TAG_POPUP;
        } else {
            options &= ~RACE_OPTION_BNFC_TAG_POPUP;
        }
    }
    public boolean isBnfcCardBeep() { return (options & RACE_OPTION_BNFC_CARD_BEEP) != 0L; }
    public void setBnfcCardBeep(boolean b) {
        if (b) {
            options |= RACE_OPTION_BNFC_CARD_BEEP;
        } else {
            options &= ~RACE_OPTION_BNFC_CARD_BEEP;
        }
    }
    public boolean isAlphaNumBibs() { return (options & RACE_OPTION_ALPHANUM_BIBS) != 0L; };
    public void setAlphaNumBibs(boolean b) {
        if (b) {
            options |= RACE_OPTION_ALPHANUM_BIBS;
        } else {
            options &= ~RACE_OPTION_ALPHANUM_BIBS;
        }
    }
    public boolean isSelfTimed() { return (options & RACE_OPTION_SELFTIMED) != 0L; };
    public void setSelfTimed(boolean b) {
        if (b) {
            options |= RACE_OPTION_SELFTIMED;
        } else {
            options &= ~RACE_OPTION_SELFTIMED;
        }
    }
    public boolean isAnyOrder() { return (options & RACE_OPTION_ANYORDER) != 0L; };
    public void setAnyOrder(boolean b) {
        if (b) {
            options |= RACE_OPTION_ANYORDER;
        } else {
            options &= ~RACE_OPTION_ANYORDER;
        }
    }
    public boolean isMultiRun() { return (options & RACE_OPTION_MULTIRUN) != 0L; };
    public void setMultiRun(boolean b) {
        if (b) {
            options |= RACE_OPTION_MULTIRUN;
        } else {
            options &= ~RACE_OPTION_MULTIRUN;
        }
    }
    public boolean isSendEmail() { return (options & RACE_OPTION_SENDEMAIL) != 0L; };

    public void setSendEmail(boolean yesno) {
        if (yesno)
            options |= RACE_OPTION_SENDEMAIL;
        else
            options &= ~RACE_OPTION_SENDEMAIL;
    }

    public boolean isIncludeResultsLink() { return (options & RACE_OPTION_RESULTSLINK) != 0; }

    public void setIncludeResultsLink(boolean yesno) {
        if (yesno)
            options |= RACE_OPTION_RESULTSLINK;
        else
            options &= ~RACE_OPTION_RESULTSLINK;
    }

    public boolean isSynchTimes() { return (options & RACE_OPTION_SYNCHTIME) != 0; }

    public void setSynchTimes(boolean yesno) {
        if (yesno)
            options |= RACE_OPTION_SYNCHTIME;
        else
            options &= ~RACE_OPTION_SYNCHTIME;
    }

    public boolean isSynchRaceClocks() { return (options & RACE_OPTION_SYNCRACECLOCKS) != 0; }

    public void setSynchRaceClocks(boolean yesno) {
        if (yesno)
            options |= RACE_OPTION_SYNCRACECLOCKS;
        else
            options &= ~RACE_OPTION_SYNCRACECLOCKS;
    }

    /**
     * Any-order excluded laps apply only to self-timed races.
     */
    public boolean isAnyOrderExcludedLaps() { return isSelfTimed() && isAnyOrder() && excludedLaps(); }

    /**
     * Packs the two NFC options into an int, 1 for the tag popup and 2 for the card beep;
     * setBnfcFlags reads the same bits back. Example: 3 turns both on, 2 turns on only the beep.
     */
    public int getBnfcFlags() {
        int flags = 0;
        if (isBnfcTagPopup())
            flags |= 1;
        if (isBnfcCardBeep())
            flags |= 2;
        return flags;
    }

    public void setBnfcFlags(int flags) {
        setBnfcTagPopup((flags & 1) != 0);
        setBnfcCardBeep((flags & 2) != 0);
    }

    /**
     * Hands out the current number and then advances the counter, so the first tap of a fresh race
     * gets 1 and currentSequence is always the next number to give.
     */
    public int nextSequence() {
        return tapSequence.getAndIncrement();
    }

    /**
     * Steps the counter back and returns the new value, which is the last number handed out;
     * deleteTap relies on this.
     */
    public int previousSequence() {
        tapSequence.getAndDecrement();
        return tapSequence.get();
    }

    public int currentSequence() { return tapSequence.get(); }
    public void resetSequence() { tapSequence.set(1); }
    public void setSequence(int value) { tapSequence.set(value); }

    /**
     * Adds a tap to the list without writing a database row. The two-argument form below fixes the
     * sequence number and builds the tap the same way createTapWithSequence does.
     */
    public Tap createNonPersistedTap(long raceTime) { // no database access...
        Tap tap = new Tap(this, raceTime);
        synchronized (this) {
            taps.add(tap);
        }
        return tap;
    }

    public Tap createNonPersistedTap(int seqNumber, long raceTime) { // no database access...
        Tap tap = new Tap(seqNumber, this, raceTime, 1);
        synchronized (this) {
            taps.add(tap);
        }
        return tap;
    }

    public Tap createTap(long raceTime) {
        return createTap(raceTime, null);
    }

    public Tap createTap(long raceTime, Racer racer) {
        return initTap(new Tap(this, raceTime), racer);
    }

    /**
     * Same as createTap, but holds the race lock over the database insert as well as over the list
     * add.
     */
    public Tap createTapSynch(long raceTime, Racer racer) {
        synchronized (this) {
            return initTap(new Tap(this, raceTime), racer);
        }
    }

    public Tap createTap(long raceTime, Racer racer, int tapType) {
        return initTap(new Tap(this, raceTime, tapType), racer);
    }

    public Tap createTapWithSequence(int seqNumber, long raceTime, Racer racer) {
        return initTap(new Tap(seqNumber, this, raceTime, 1), racer);
    }

    /**
     * Links the racer and its id, inserts the tap row, then adds the tap to the list under the
     * lock. A null racer leaves the tap unlinked.
     */
    private Tap initTap(Tap tap, Racer racer) {
        if (racer != null) {
            tap.setRacer(racer);
            tap.setRacerId(racer.getId());
        }
        FenraroApplication.getInstance().getDatabase().insertTap(this, tap);
        synchronized (this) {
            taps.add(tap);
        }
        return tap;
    }

    /**
     * List-only counterpart of createTapWithSequence; nothing is written to the database.
     */
    public Tap _createTapWithSequence(int seqNumber, long raceTime, Racer racer) {
        Tap tap = new Tap(seqNumber, this, raceTime, 1);
        if (racer != null) {
            tap.setRacer(racer);
            tap.setRacerId(racer.getId());
        }
        synchronized (this) {
            taps.add(tap);
        }
        return tap;
    }

    // remove via transaction, renumbering the taps that follow
    public boolean deleteTap(Tap tap) {
        // Example: taps 1 to 5 with the counter at 6. Deleting 3 moves the counter to 5; then,
        // walking from the end, taps 5 and 4 become 4 and 3 and are saved, and the walk stops at
        // tap 2. Deleting the highest tap only moves the counter back. The walk expects the list
        // in sequence order, as loadTaps leaves it.
        boolean deleted;
        synchronized (this) {
            deleted = taps.remove(tap);
        }
        if (deleted) {
            DatabaseOpenHelper dbh = FenraroApplication.getInstance().getDatabase();

            dbh.beginTransaction();
            try {
                int maxSeq;
                int tapsSize;
                synchronized (this) {
                    maxSeq = previousSequence(); // last seq# given to a tap
                    tapsSize = taps.size();
                }
                if (tap.getSequenceNumber() > 0 && maxSeq > tap.getSequenceNumber()) {
                    // Math.min guards against the list having shrunk since its size was read under
                    // the lock.
                    for (int i=Math.min(tapsSize, taps.size())-1;i>=0;i--) {
                        Tap t = taps.get(i);
                        if (t.getSequenceNumber() <= tap.getSequenceNumber())
                            break;
                        t.setSequenceNumber(t.getSequenceNumber()-1);
                        t.save();
                    }
                }
                dbh.deleteTap(tap.getId());
                dbh.setTransactionSuccessful();
            } finally {
                dbh.endTransaction();
            }
        }
        return deleted;
    }

    /**
     * Removes the tap and its row without renumbering the other taps or touching the sequence
     * counter. The row is deleted even if the tap was not in the list.
     */
    public void removeTap(Tap tap) {
        synchronized (this) {
            taps.remove(tap);
        }

        DatabaseOpenHelper dbh = FenraroApplication.getInstance().getDatabase();
        dbh.deleteTap(tap.getId());
    }

    // remove via transaction
    public void deleteRacerTaps(Racer racer) {
        // Collects the racer's taps first and deletes them afterwards, because deleteTap removes
        // entries from taps and removing during the loop would throw. Holding the race lock here
        // works because deleteTap locks the same object and Java monitors are re-entrant.
        ArrayList<Tap> racerTaps = new ArrayList<Tap>();
        synchronized (this) {
            for (Tap tap : taps) {
                if (tap.getRacer() == racer)
                    racerTaps.add(tap);
            }

            for (Tap tap : racerTaps) {
                deleteTap(tap);
            }
        }
    }
    /**
     * Returns a new list of the racer's uncancelled taps sorted by sequence; taps is read without
     * the race lock.
     */
    public ArrayList<Tap> getRacerTaps(Racer racer) {
        ArrayList<Tap> racerTaps = new ArrayList<Tap>();
        for (Tap tap : taps) {
            if (tap.getRacer() == racer && !tap.isCancelled())
                racerTaps.add(tap);
        }

        // make sure sorted
        Collections.sort(racerTaps, new TapSequenceComparator());
        return racerTaps;
    }

    public Tap getRacerTapForLap(Racer racer, int lapNumber) {
        for (Tap tap : taps) {
            if (tap.getRacer() == racer && !tap.isCancelled() && tap.getLapNumber() == lapNumber)
                return tap;
        }
        return null;
    }

    // DISTANCES, WAVES

    public Distance createDistance(String name) {
        // Finds or creates a distance by name, ignoring case. A new distance is saved before it
        // joins the list, and non-default names in local races on pro installs are passed to
        // NameObject.
        Distance distance = findDistance(name);
        if (distance != null)
            return distance;
        distance = new Distance(this, name);
        distance.save();
        synchronized (this) {
            distances.add(distance);
        }
        if (FenraroApplication.getInstance().isPro() && type == 0 && !distance.isDefault())
            NameObject.addNewName(name, 3);
        return distance;
    }

    /**
     * Returns false when no distance with this name exists. For wave starts, the auto waves (type
     * 1) linked to the distance are deleted first; then its racers are detached and the distance
     * leaves the list and the database.
     */
    public boolean deleteDistance(Distance distance) {
        if (findDistance(distance.getName()) == null) return false;
        // remove associated wave if autowaves
        if (isWaveStart()) {
            for (Wave wave : findWaves(distance.getId(), 0)) {
                if (wave.getType() == 1)
                    deleteWave(wave);
            }
        }
        distance.removeAll(); //  remove racers
        synchronized (this) {
            distances.remove(distance);
        }
        FenraroApplication.getInstance().getDatabase().deleteDistance(distance.getId());
        return true;
    }

    /**
     * Puts every racer back on the default distance.
     */
    public void resetRacersDistance() {
        Distance defaultDist = getDefaultDistance();
        for (Racer racer : racers) {
            racer.addToDistance(defaultDist);
        }
    }

    /**
     * Same find-or-create rules as createDistance, for categories.
     */
    public Category createCategory(String name) {
        Category category = findCategory(name);
        if (category != null)
            return category;
        category = new Category(this, name);
        category.save();
        synchronized (this) {
            categories.add(category);
        }
        if (FenraroApplication.getInstance().isPro() && type == 0)
            NameObject.addNewName(name, 4);
        return category;
    }

    /**
     * Mirror of deleteDistance, for categories.
     */
    public boolean deleteCategory(Category cat) {
        if (findCategory(cat.getName()) == null) return false;

        // remove associated wave if autowaves
        if (isWaveStart()) {
            for (Wave wave : findWaves(0, cat.getId())) {
                if (wave.getType() == 1)
                    deleteWave(wave);
            }
        }
        cat.removeAll(); //  remove racers

        synchronized (this) {
            categories.remove(cat);
        }
        FenraroApplication.getInstance().getDatabase().deleteCategory(cat.getId());
        return true;
    }

    public Wave createWave(String name) {
        return createWave(name, 0);
    }

    /**
     * Finds or creates a wave by name. type is stored only on a new wave, so an existing wave
     * keeps its own type.
     */
    public Wave createWave(String name, int type) {
        Wave wave = findWave(name);
        if (wave != null)
            return wave;
        wave = new Wave(this, name, type);
        wave.save();
        synchronized (this) {
            waves.add(wave);
        }
        return wave;
    }

    /**
     * Skips the name lookup, so it creates a wave even when one with that name exists.
     * autoCreateWaves calls it after checking with findWave by ids.
     */
    public Wave _createWave(String name) {
        Wave wave = new Wave(this, name, 0);
        wave.save();
        synchronized (this) {
            waves.add(wave);
        }
        return wave;
    }

    /**
     * Returns false when no wave has this name; otherwise it detaches the wave's racers and
     * removes the wave from the list and the database.
     */
    public boolean deleteWave(Wave wave) {
        if (findWave(wave.getName()) == null) return false;

        wave.removeAll(); //  remove racers

        synchronized (this) {
            waves.remove(wave);
        }
        FenraroApplication.getInstance().getDatabase().deleteWave(wave.getId());
        return true;
    }

    public void deleteAutoWaves() {
        // Walks backwards because deleteWave removes entries from waves; this keeps the indexes of
        // the waves not yet visited valid.
        for (int i = waves.size()-1;i >= 0; i--) {
            Wave wave = waves.get(i);
            if (wave.getType() == 1)
                deleteWave(wave);
        }
    }

    // TEAMS

    public Team createTeam(String name, Team.TeamType type) {
        // Finds or creates a team in the list that type selects. The parameter type hides the
        // race's type field, so the local-race check before NameObject uses this.type.
        Team team = findTeam(name, type);
        if (team != null)
            return team;
        team = new Team(this, name);
        team.setType(type);
        team.save();
        synchronized (this) {
            if (type == Team.TeamType.Team)
                teams.add(team);
            else
                team2s.add(team);
        }
        if (FenraroApplication.getInstance().isPro() && this.type == 0)
            NameObject.addNewName(name, type == Team.TeamType.Team ? 1 : 2);
        return team;
    }

    public boolean deleteTeam(Team team) {
        if (findTeam(team.getName(), team.getType()) == null) return false;

        team.removeAll(); //  remove racers

        synchronized (this) {
            if (team.getType() == Team.TeamType.Team)
                teams.remove(team);
            else
                team2s.remove(team);
        }
        FenraroApplication.getInstance().getDatabase().deleteTeam(team.getId());
        return true;
    }

    // ------------------------------------------------------------
    public boolean isAutoCreatedWave(Wave wave) {
        if (waveType == WaveType.Distance) {
            Distance d = findDistance(wave.getName());
            if (d != null) {
                wave.setDistance(d);
                wave.setDistanceId(d.getId());
                return true;
            }
        } else if (waveType == WaveType.Category) {
            Category c = findCategory(wave.getName());
            if (c != null) {
                wave.setCategory(c);
                wave.setCategoryId(c.getId());
                return true;
            }
        } else {
            // wave name is "<distance>-<category>"
            String[] tokens = wave.getName().split("-");
            if (tokens.length == 2) {
                Distance d = findDistance(tokens[0]);
                if (d != null) {
                    Category c = findCategory(tokens[1]);
                    if (c != null) {
                        wave.setDistance(d);
                        wave.setDistanceId(d.getId());
                        wave.setCategory(c);
                        wave.setCategoryId(c.getId());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // -----------------------------------------
    public Racer findRacer(long raceId) {
        // Compares against each racer's getId(); 0 means no racer and returns null at once.
        if (raceId == 0) {
            return null;
        }
        for (Racer racer : racers) {
            if (racer.getId() == raceId)
                return racer;
        }
        return null;
    }

    // retried when the racer list is modified concurrently
    public Racer findRacerByBib(Object bib) {
        // An Integer bib above 0 is compared as a number. Anything else is cast to String and
        // compared ignoring case, so an Integer of 0 or below finds nothing, and a bib of any
        // other type throws ClassCastException from the cast. After three
        // ConcurrentModificationExceptions the search gives up and returns null.
        int tries = 3;
        while (tries > 0) {
            try {
                int ibib = 0;
                String tbib = null;
                if (bib instanceof Integer)
                    ibib = (Integer) bib;
                else
                    tbib = (String) bib;

                for (Racer racer : racers) {
                    if (ibib > 0) {
                        if (racer.getIntBib() == ibib)
                            return racer;
                    } else {
                        if (tbib != null && racer.getTextBib() != null && racer.getTextBib().equalsIgnoreCase(tbib)) {
                            return racer;
                        }
                    }

                }
                break;
            } catch (ConcurrentModificationException e) {
                tries--;
            }
        }

        return null;
    }

    // similar to findRacerByBib, but searches the relay team members
    public Racer findRacerByLegBib(Object bib) {
        // Searches only relay races, casting each racer to RelayTeam, and returns the team whose
        // member carries the bib.
        int ibib = 0;
        String tbib = null;
        if (bib instanceof Integer)
            ibib = (Integer) bib;
        else
            tbib = (String) bib;

        if (relayRace() && (ibib != 0 || tbib != null)) {
            for (Racer rc : racers) {
                RelayTeam teamRacer = (RelayTeam) rc;
                for (Racer racer : teamRacer.getMembers()) {
                    if (ibib > 0) {
                        if (racer.getIntBib() == ibib)
                            return rc; // racer as the rider in this leg
                    } else {
                        if (tbib != null && racer.getTextBib() != null && racer.getTextBib().equalsIgnoreCase(tbib))
                            return rc; // racer as the rider in this leg
                    }
                }
            }
        }
        return null;
    }

    /**
     * Linear scan that returns the first racer with the given peer id, or null; findRacerByWsId
     * below does the same by ws racer id.
     */
    public Racer findRacerByPeerId(int peerId) {
        for (Racer racer : racers) {
            if (racer.getPeerId() == peerId)
                return racer;
        }
        return null;
    }

    public Racer findRacerByWsId(int wsRacerId) {
        for (Racer racer : racers) {
            if (racer.getWsRacerId() == wsRacerId)
                return racer;
        }
        return null;
    }

    /**
     * Exact name match ignoring case, skipping racers with empty names; retried up to three times
     * on concurrent modification.
     */
    public Racer findRacerByName(String rname) {
        if (rname == null)
            return null;
        int tries = 3;
        while (tries > 0) {
            try {
                for (Racer racer : racers) {
                    String name = racer.getName();
                    if (!TextUtils.isEmpty(name)) {
                        if (name.compareToIgnoreCase(rname) == 0)
                            return racer;
                    }
                }
                break;
            } catch (ConcurrentModificationException e) {
                tries--;
            }
        }
        return null;
    }

    public Racer findRacerByName(String rname, int tagTail) {
        if (rname == null)
            return null;
        // With tagTail above 0, only the last tagTail characters of rname are searched, so
        // "ABC1234" with 4 searches "1234". tagTail must not exceed the name's length, or
        // substring throws.
        if (tagTail > 0) {
            String stagTail = rname.substring(rname.length() - tagTail); // RIGHT TRIMMED
            return findRacerByName(stagTail);
        }
        return findRacerByName(rname);
    }

    public Racer findRacerByLegName(String rname) {
        if (rname == null)
            return null;

        // Every racer is cast to RelayTeam, so this must only run in relay races. It returns the
        // team, not the member.
        for (Racer rc : racers) {
            RelayTeam teamRacer = (RelayTeam) rc;
            for (Racer racer : teamRacer.getMembers()) {
                String name = racer.getName();
                if (!TextUtils.isEmpty(name)) {
                    if (name.compareToIgnoreCase(rname) == 0)
                        return rc; // racer as the rider in this leg
                }
            }
        }
        return null;
    }


    /**
     * Resolves a read tag to a racer. The tag is first cut to its last scanCodeLength characters
     * for scanners, or its last chipIdLength characters otherwise; length 4 turns "E2001234" into
     * "1234". Relay races search team members, races where the bib is the chip id turn the tag
     * into a bib, and all others compare the tag with each racer's stored tags.
     */
    public Racer findRacerByTag(String rfidTag) {
        if (TextUtils.isEmpty(rfidTag))
            return null;
        int length = useScanner() ? scanCodeLength : chipIdLength;
        if (length > 0 && length < rfidTag.length()) {
            rfidTag = rfidTag.substring(rfidTag.length() - length);
        }

        if (relayRace())
            return findTeamByTag(rfidTag);

        if (bibIsChipId()) {
            Object bib = tagToBib(rfidTag);
            if (bib != null)
                return findRacerByBib(bib);
            return null;
        }

        int tries = 3;
        while (tries > 0) {
            try {
                for (Racer racer : racers) {
                    if (chipIdMatch(racer, rfidTag) != null) {
                        return racer;
                    }
                }
                break;
            } catch (ConcurrentModificationException e) {
                tries--;
            }
        }

        return null;
    }

    public Racer findTeamByTag(String rfidTag) {
        // findRacerByTag calls this with the tag already shortened. It returns the relay team
        // rather than the member.
        if (bibIsChipId()) {
            Object bib = tagToBib(rfidTag); // will contain an int or a String
            if (bib != null)
                return findRacerByLegBib(bib);
            return null;
        }
        int tries = 3;
        while (tries > 0) {
            try {
                for (Racer rackr : racers) {
                    RelayTeam teamRacer = (RelayTeam) rackr;
                    for (Racer racer : teamRacer.getMembers()) {
                        if (chipIdMatch(racer, rfidTag) != null)
                            return rackr;
                    }
                }
                break; // while
            } catch (ConcurrentModificationException e) {
                tries--;
            }
        }

        return null;
    }


    private Object tagToBib(String rfidTag) { // int bib, text bib, or null

        // Returns the tag itself for alphanumeric bibs. Otherwise it parses the tag in base 16
        // when chip ids are hex, else base 10, and returns an Integer only for 1 to MAX_BIBNUMBER;
        // an out-of-range or unparsable tag gives null. Example: hex "1F" gives 31.
        Object bib = rfidTag;
        try {
            if (!isAlphaNumBibs()) {
                int intBib = 0;
                intBib = Integer.parseInt(rfidTag, chipIdHexEncoding() ? 16 : 10);
                if (intBib > 0 && intBib <= MAX_BIBNUMBER) {
                    bib = intBib;
                } else {
                    rfidTag = null;
                    bib = null; // return null
                }
            }

        } catch (Exception ex) {
            Log.d("BYTAG", ex.toString());
            bib = null;
        }
        return bib;
    }

    private Racer chipIdMatch(Racer rackr, String rfidTag) {
        String chipId1 = rackr.getRfidTag();
        if (!TextUtils.isEmpty(chipId1) && chipId1.compareToIgnoreCase(rfidTag) == 0)
            return rackr;
        // The second tag is checked only when the race expects at least two tags per racer.
        if (tagCount >= 2) {
            String chipId2 = rackr.getRfidTag2();
            if (!TextUtils.isEmpty(chipId2) && chipId2.compareToIgnoreCase(rfidTag) == 0)
                return rackr;
        }
        return null;
    }

    // -----------------------------------------------------------------------------------

    public boolean rfidTagMatch(String rfidTag, String curTag) {
        // Compares two tags after cutting both to their last chipIdLength characters. When the bib
        // is the chip id, both are parsed as numbers, so "0042" matches "42"; if either fails to
        // parse, the plain comparison ignoring case is used.
        if (rfidTag == null || curTag == null) return false;
        // chipIdLength property of the race...
        if (chipIdLength > 0) {
            if (chipIdLength < rfidTag.length())
                rfidTag = rfidTag.substring(rfidTag.length() - chipIdLength);
            if (chipIdLength < curTag.length())
                curTag = curTag.substring(curTag.length() - chipIdLength);
        }
        if (bibIsChipId()) {
            // chip tag bib
            try {
                int nrfidTag = Integer.parseInt(rfidTag, chipIdHexEncoding() ? 16 : 10);
                int ncurTag = Integer.parseInt(curTag, chipIdHexEncoding() ? 16 : 10);
                return nrfidTag == ncurTag;
            } catch (Exception ex) {
                return curTag.compareToIgnoreCase(rfidTag) == 0;
            }
        }
        return curTag.compareToIgnoreCase(rfidTag) == 0;
    }

    public boolean rfidTagMatch(String rfidTag, Object curTag) {
        // Matches a read tag against a bib object, and only when the bib is the chip id. The bib
        // is a String for alphanumeric races and an Integer otherwise. Only the read tag is cut to
        // length, and any cast or parse failure gives false.
        if (rfidTag == null || curTag == null) return false;
        if (!bibIsChipId()) return false;
        // chipIdLength property of the race...
        if (chipIdLength > 0 && chipIdLength < rfidTag.length())
            rfidTag = rfidTag.substring(rfidTag.length() - chipIdLength);

        // bibIsChipId()
        try {
            if (isAlphaNumBibs()) {
                String sCurTag = (String) curTag;
                return rfidTag.equalsIgnoreCase(sCurTag);
            } else {
                int nrfidTag = Integer.parseInt(rfidTag, chipIdHexEncoding() ? 16 : 10);
                int ncurTag = ((Integer) curTag).intValue();
                return nrfidTag == ncurTag;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    // -----------------------------------------------------------------------------------

    public boolean anyFailedRacers() {
        for (Racer racer : racers) {
            if (racer.failed())
                return true;
        }
        return false;
    }

    public boolean anyDNSRacers() {
        for (Racer racer : racers) {
            if (racer.DNS())
                return true;
        }
        return false;
    }

    public void clearAllDNS() {
        DatabaseOpenHelper dbh = FenraroApplication.getInstance().getDatabase();

        // Clears DNS on every DNS racer and saves each of them inside one transaction.
        dbh.beginTransaction();
        try {
            for (Racer racer : racers) {
                if (racer.DNS()) {
                    racer.clearDnsDnfDsq();
                    racer.save(false);
                }
            }
            dbh.setTransactionSuccessful();
        } finally {
            dbh.endTransaction();
        }
    }

    public ArrayList<Racer> failedRacers() {
        ArrayList<Racer> failedRacers = new ArrayList<Racer>();
        for (Racer racer : racers) {
            if (racer.failed()) {
                failedRacers.add(racer);
            }
        }
        return failedRacers;
    }

    public boolean anyCheckedInRacers() {
        for (Racer racer : racers) {
            if (racer.checkedIn())
                return true;
        }
        return false;
    }

    // ---------------------------

    public boolean anyRacerWithEmail() {
        for (Racer racer : racers) {
            if (!racer.DNS() && !TextUtils.isEmpty(racer.getEmail()))
                return true;
        }
        return false;
    }

    public boolean anyRacerWithTeam(Team.TeamType type) {
        for (Racer racer : racers) {
            if (racer.getTeam(type) != null) // has team defined
                return true;
        }
        return false;
    }

    public boolean anyRacerWithInfo1to5(int[] infos) {
        // infos needs at least five slots. Each slot is reset to 0 and set to 1 when any racer has
        // the matching field: Info1 and Info2 directly, Info3 to Info5 from the properties map.
        // The scan stops once all five are found, and the result says whether any was found.
        if (infos == null) return false;
        for (int i = 0; i < 5; i++)
            infos[i] = 0; // init

        for (Racer racer : racers) {
            if (racer.getInfo1() != null)
                infos[0] = 1;
            if (racer.getInfo2() != null)
                infos[1] = 1;

            HashMap<String, RacerProperty> props = racer.getProperties();
            RacerProperty rp = props.get("Info3"); if (rp != null) infos[2] = 1;
            rp = props.get("Info4"); if (rp != null) infos[3] = 1;
            rp = props.get("Info5"); if (rp != null) infos[4] = 1;

            if (infos[0] > 0 && infos[1] > 0 && infos[2] > 0 && infos[3] > 0 && infos[4] > 0)
                break;
        }
        return (infos[0] > 0 || infos[1] > 0 || infos[2] > 0 || infos[3] > 0 || infos[4] > 0);
    }

    public boolean hasMoreThanRacers(int count) {
        // Counts racers that have a bib (when bibs are used) or a non-empty name, and reports
        // whether there are more than count. The size check returns early, and counting stops at
        // count + 1.
        if (racers.size() <= count) return false;
        int extraners = 0;
        for (Racer racer : racers) {
            if ((useBibs() && racer.hasBib()) || !TextUtils.isEmpty(racer.name)) {
                extraners++;
            }
            if (extraners > count) {
                break;
            }
        }
        return (extraners > count);
    }

    // -----------------------------------------------------------

    public Distance getDistance(long distId) {
        for (Distance distance : distances) {
            if (distance.getId() == distId)
                return distance;
        }
        return null;
    }

    /**
     * The first race distance, or the default distance when raceDistances is empty.
     */
    public Distance getAnyDistance() {
        ArrayList<Distance> distances = raceDistances();
        if (distances.isEmpty())
            return getDefaultDistance();
        return distances.get(0);
    }

    public Category getCategory(long catId) {
        for (Category category : categories) {
            if (category.getId() == catId)
                return category;
        }
        return null;
    }

    public Wave getWave(long waveId) {
        for (Wave wave : waves) {
            if (wave.getId() == waveId)
                return wave;
        }
        return null;
    }

    /**
     * Any type other than Team searches team2s; the one-argument form tries teams first and then
     * team2s.
     */
    public Team getTeam(long teamId, Team.TeamType type) {
        for (Team team : type == Team.TeamType.Team ? teams : team2s) {
            if (team.getId() == teamId)
                return team;
        }
        return null;
    }

    public Team getTeam(long teamId) {
        Team team = getTeam(teamId, Team.TeamType.Team);
        if (team == null) {
            team = getTeam(teamId, Team.TeamType.Team2);
        }
        return team;
    }

	public Distance findDistance(String name)
	{
		// Name lookups ignoring case over lists read without the lock; an empty name gives null.
		// findCategory and findWave below work the same way.
		if (TextUtils.isEmpty(name))
			return null;

		java.util.Iterator<Distance> it = distances.iterator();
		while (it.hasNext())
		{
			Distance distance = it.next();
			String distanceName = distance.getName();
			if (!TextUtils.isEmpty(distanceName) && distanceName.compareToIgnoreCase(name) == 0)
				return distance;
		}

		return null;
	}

	public Category findCategory(String name)
	{
		if (TextUtils.isEmpty(name))
			return null;

		java.util.Iterator<Category> it = categories.iterator();
		while (it.hasNext())
		{
			Category category = it.next();
			String categoryName = category.getName();
			if (!TextUtils.isEmpty(categoryName) && categoryName.compareToIgnoreCase(name) == 0)
				return category;
		}

		return null;
	}

	public Wave findWave(String name)
	{
		if (TextUtils.isEmpty(name))
			return null;

		java.util.Iterator<Wave> it = waves.iterator();
		while (it.hasNext())
		{
			Wave wave = it.next();
			String waveName = wave.getName();
			if (!TextUtils.isEmpty(waveName) && waveName.compareToIgnoreCase(name) == 0)
				return wave;
		}

		return null;
	}

	public Wave findWave(long distId, long catId)
	{
		Iterator<Wave> it;
		Wave wave;

		// Finds the auto wave (type 1) for an id pair under the current waveType: by distance id
		// for Distance, by the first argument against the category id for Category, and by both
		// ids for DistCat. Other types give null. Callers in Category mode pass the category id
		// first.
		if (waveType == WaveType.Distance)
		{
			it = waves.iterator();
			while (it.hasNext())
			{
				wave = it.next();
				if (wave.getType() == 1 &&
					wave.getDistanceId() == distId)
					return wave;
			}
		}
		else if (waveType == WaveType.Category)
		{
			it = waves.iterator();
			while (it.hasNext())
			{
				wave = it.next();
				if (wave.getType() == 1 &&
					wave.getCategoryId() == distId)		// Category waves are keyed by the first id
					return wave;
			}
		}
		else if (waveType == WaveType.DistCat)
		{
			it = waves.iterator();
			while (it.hasNext())
			{
				wave = it.next();
				if (wave.getType() == 1 &&
					wave.getDistanceId() == distId &&
					wave.getCategoryId() == catId)
					return wave;
			}
		}

		return null;
	}

	public ArrayList<Wave> findWaves(long distId, long catId)
	{
		// Lists the auto waves matching the ids, where 0 matches any id.
		ArrayList<Wave> list = new ArrayList<Wave>();
		Iterator<Wave> it = waves.iterator();
		while (it.hasNext())
		{
			Wave wave = it.next();
			if (wave.getType() == 1 &&
				(distId == 0 || wave.getDistanceId() == distId) &&
				(catId == 0 || wave.getCategoryId() == catId))
				list.add(wave);
		}

		return list;
	}

	public boolean haveAllWavesStarted()
	{
		// True when every wave that has racers, counted by getRacerCount(true), has started. Waves
		// without racers are ignored, and an empty wave list gives true.
		java.util.Iterator<Wave> it = waves.iterator();
		while (it.hasNext())
		{
			Wave wave = it.next();

			if (!wave.started())
			{
				if (wave.getRacerCount(true) > 0)
					return false;
			}
		}

		return true;
	}

	public Team findTeam(String name, Team.TeamType teamType)
	{
		// Lookup ignoring case in the list that teamType selects. A null name throws once a team
		// with a non-empty name is reached.
		java.util.Iterator<Team> it = (teamType == Team.TeamType.Team ? teams.iterator() : team2s.iterator());
		while (it.hasNext())
		{
			Team team = it.next();
			String teamName = team.getName();
			if (!TextUtils.isEmpty(teamName) && teamName.compareToIgnoreCase(name) == 0)
				return team;
		}

		return null;
	}

	public void autoAssignWaves()
	{
		// Puts racers into the auto wave for their distance, category or both, inside one
		// transaction. Racers whose current wave is not auto-created keep it. Custom returns at
		// once, and Undefined does nothing because no branch matches it. The DistCat branch skips
		// the default distance and walks every racer for each distance and category pair.
		if (waveType == WaveType.Custom)
			return;

		DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();
		database.beginTransaction();
		try
		{
			if (waveType == WaveType.Distance)
			{
				Iterator<Distance> dit = distances.iterator();
				while (dit.hasNext())
				{
					Distance distance = dit.next();
					Wave wave = findWave(distance.getId(), 0);
					if (wave != null)
					{
						Iterator<Racer> rit = distance.getRacers().iterator();
						while (rit.hasNext())
						{
							Racer racer = rit.next();
							if (racer.getWave() == null || racer.getWave().isAutoCreated())
								racer.addToWave(wave);
						}
					}
				}
			}
			else if (waveType == WaveType.Category)
			{
				Iterator<Category> cit = categories.iterator();
				while (cit.hasNext())
				{
					Category category = cit.next();
					Wave wave = findWave(category.getId(), 0);
					if (wave != null)
					{
						Iterator<Racer> rit = category.getRacers().iterator();
						while (rit.hasNext())
						{
							Racer racer = rit.next();
							if (racer.getWave() == null || racer.getWave().isAutoCreated())
								racer.addToWave(wave);
						}
					}
				}
			}
			else if (waveType == WaveType.DistCat)
			{
				java.util.Iterator<Distance> dit = distances.iterator();
				while (dit.hasNext())
				{
					Distance distance = dit.next();
					if (distance.isDefault())
						continue;	// Not included in this wave type

					java.util.Iterator<Category> cit = categories.iterator();
					while (cit.hasNext())
					{
						Category category = cit.next();
						Wave wave = findWave(distance.getId(), category.getId());
						if (wave != null)
						{
							Iterator<Racer> rit = racers.iterator();
							while (rit.hasNext())
							{
								Racer racer = rit.next();
								if ((racer.getWave() == null || racer.getWave().isAutoCreated()) &&
									racer.getDistanceId() == distance.getId() &&
									racer.getCategoryId() == category.getId())
									racer.addToWave(wave);
							}
						}
					}
				}
			}

			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}
	}

	public void autoCreateWaves()
	{
		// Creates each missing auto wave for a race distance, a category, or a distance-category
		// pair. The wave is named after the distance, the category, or both joined by a hyphen,
		// which isAutoCreatedWave can parse back. Each new wave is saved once by _createWave and
		// again after its type and links are set.
		if (waveType == WaveType.Distance)
		{
			Iterator<Distance> it = raceDistances().iterator();
			while (it.hasNext())
			{
				Distance dist = it.next();
				Wave wave = findWave(dist.getId(), 0);
				if (wave == null)
				{
					wave = _createWave(dist.getName());
					wave.setType(1);
					wave.setDistance(dist);
					wave.save();
				}
			}
		}
		else if (waveType == WaveType.Category)
		{
			Iterator<Category> it = getCategories().iterator();
			while (it.hasNext())
			{
				Category cat = it.next();
				Wave wave = findWave(cat.getId(), 0);
				if (wave == null)
				{
					wave = _createWave(cat.getName());
					wave.setType(1);
					wave.setCategory(cat);
					wave.save();
				}
			}
		}
		else if (waveType == WaveType.DistCat)
		{
			Iterator<Distance> dit = raceDistances().iterator();
			while (dit.hasNext())
			{
				Distance dist = dit.next();
				Iterator<Category> cit = getCategories().iterator();
				while (cit.hasNext())
				{
					Category cat = cit.next();
					Wave wave = findWave(dist.getId(), cat.getId());
					if (wave == null)
					{
						wave = _createWave(dist.getName() + "-" + cat.getName());
						wave.setType(1);
						wave.setDistance(dist);
						wave.setCategory(cat);
						wave.save();
					}
				}
			}
		}
	}

	public void resetWaveAssignments()
	{
		// Removes every racer from its wave inside one transaction.
		DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();
		database.beginTransaction();
		try
		{
			Iterator<Racer> it = racers.iterator();
			while (it.hasNext())
			{
				Racer racer = it.next();
				racer.removeFromWave(true);
			}

			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}
	}

	public ArrayList<Racer> getDistanceCategoryRacers(Distance distance, Category category, boolean includeDns)
	{
		// Returns the racers of the distance that the category also contains, matched by id.
		// includeDns decides whether DNS racers count, judged on the category's racer object.
		ArrayList<Racer> list = new ArrayList<Racer>();

		Iterator<Racer> it = distance.getRacers().iterator();
		while (it.hasNext())
		{
			Racer racer = it.next();
			Racer catRacer = category.findRacer(racer.getId());

			if (catRacer != null && (includeDns || !catRacer.DNS()))
				list.add(racer);
		}

		return list;
	}

	public ArrayList<Racer> getFilteredRacerList(long distId, long catId, Racer.Gender genderId, boolean dnsRacers)
	{
		// Filters racers by distance, category and gender, with 0 and Gender.None as wildcards.
		// Unknown racers are left out, and DNS racers stay only when dnsRacers is set.
		ArrayList<Racer> list = new ArrayList<Racer>();

		Iterator<Racer> it = getRacers().iterator();
		while (it.hasNext())
		{
			Racer racer = it.next();
			if ((dnsRacers || !racer.DNS()) &&
				!racer.isUnknownRacer() &&
				(distId == 0 || distId == racer.getDistanceId()) &&
				(catId == 0 || catId == racer.getCategoryId()) &&
				(genderId == Racer.Gender.None || genderId == racer.getGender()))
				list.add(racer);
		}

		return list;
	}

	public ArrayList<CharSequence> addStartListNames(ArrayList<CharSequence> list)
	{
		// Appends every racer name to the given list and returns that same list.
		Iterator<Racer> it = getRacers().iterator();
		while (it.hasNext())
		{
			Racer rider = it.next();
			list.add(rider.getName());
		}

		return list;
	}

	public ArrayList<CharSequence> addAllMemberNames(long excludeTeamId, ArrayList<CharSequence> list)
	{
		// For relay races, appends the names of the members of every team except excludeTeamId;
		// non-relay races leave the list unchanged.
		if (relayRace())
		{
			Iterator<Racer> it = getRacers().iterator();
			while (it.hasNext())
			{
				RelayTeam team = (RelayTeam)it.next();
				if (team.getId() != excludeTeamId)
				{
					Iterator<Racer> rit = team.getMembers().iterator();
					while (rit.hasNext())
					{
						Racer rider = rit.next();
						list.add(rider.getName());
					}
				}
			}
		}

		return list;
	}

	public boolean hasGender(Distance distance, Category category, Racer.Gender gender)
	{
		// With a distance, the check is passed to it. Otherwise any racer that matches the gender
		// (None matches all) and the category (null matches all) is enough.
		if (distance != null)
			return distance.hasGender(category, gender);

		for (Racer racer : getRacers())
		{
			if ((gender == Racer.Gender.None || racer.getGender() == gender) &&
				(category == null || racer.getCategoryId() == category.getId()))
				return true;
		}

		return false;
	}

	public boolean hasAnyGender()
	{
		for (Racer racer : getRacers())
		{
			if (racer.getGender() != Racer.Gender.None)
				return true;
		}

		return false;
	}

	public String genderIdToString(Racer.Gender gender)
	{
		// Indexes the genders string array at the gender's integer code minus 1. For FemaleMale a
		// non-empty thirdGender is returned instead, and None gives an empty string.
		Context context = FenraroApplication.getContext();
		String[] genders = context.getResources().getStringArray(R.array.genders);
		if (gender != Racer.Gender.None && gender != Racer.Gender.FemaleMale)
			return genders[gender.toInteger() - 1];

		if (gender == Racer.Gender.FemaleMale)
		{
			if (!TextUtils.isEmpty(thirdGender))
				return thirdGender;

			return genders[gender.toInteger() - 1];
		}

		return "";
	}

	public String genderToShortString(Racer.Gender gender)
	{
		// Custom short text is used only when the custom third-gender flag is on and the text is
		// set; otherwise the third gender shows as "F/M".
		if (gender != Racer.Gender.FemaleMale)
			return gender.toShortString();

		if (customThirdGender())
		{
			if (!TextUtils.isEmpty(thirdGenderShort))
				return thirdGenderShort;
		}

		return "F/M";
	}

	public Racer.Gender stringToGenderId(String gender)
	{
		// Parses trimmed text ignoring case. It tries male, then female, then the custom
		// third-gender names when enabled, then the F/M forms with and without spaces, so "f / m"
		// is FemaleMale. Unmatched text gives None.
		if (TextUtils.isEmpty(gender))
			return Racer.Gender.None;

		gender = gender.trim();

		Context context = FenraroApplication.getContext();
		String[] genders = context.getResources().getStringArray(R.array.genders);

		if (gender.compareToIgnoreCase(genders[1]) == 0 ||			// Male
			gender.compareToIgnoreCase(Racer.Gender.Male.toShortString()) == 0)
			return Racer.Gender.Male;
		else if (gender.compareToIgnoreCase(genders[0]) == 0 ||		// Female
			gender.compareToIgnoreCase(Racer.Gender.Female.toShortString()) == 0)
			return Racer.Gender.Female;
		else if (customThirdGender())
		{
			if (!TextUtils.isEmpty(thirdGender) &&
				gender.compareToIgnoreCase(thirdGender) == 0)
				return Racer.Gender.FemaleMale;
			else if (!TextUtils.isEmpty(thirdGenderShort) &&
					 gender.compareToIgnoreCase(thirdGenderShort) == 0)
				return Racer.Gender.FemaleMale;
		}

		String tmp = gender.replace(" ", "");
		if (gender.compareToIgnoreCase(genders[2]) == 0 ||			// F/M
			tmp.compareToIgnoreCase(genders[2]) == 0 ||
			gender.compareToIgnoreCase(Racer.Gender.FemaleMale.toShortString()) == 0 ||
			gender.compareToIgnoreCase("F/M") == 0 ||
			tmp.compareToIgnoreCase("F/M") == 0)
			return Racer.Gender.FemaleMale;

		return Racer.Gender.None;
	}

	public String[] raceGenders()
	{
		Context context = FenraroApplication.getContext();
		String[] genders = context.getResources().getStringArray(R.array.genders);

		// Returns the genders array with entry 2 replaced by the custom third gender when that is
		// enabled and set.
		if (customThirdGender() && !TextUtils.isEmpty(thirdGender))
			genders[2] = thirdGender; // Custom third gender

		return genders;
	}

	public boolean isValidGender(String input)
	{
		return (stringToGenderId(input) != Racer.Gender.None);
	}

	public Race collectSplitData()
	{
		// Builds a completed copy holding this device's split data. The copy shares the guid, gets
		// a new peer id, is marked peer-downloaded with synching off, and receives the recorded
		// laps, which copyRaceSettings does not copy. finish() stamps the finish time, so the
		// original start and finish times are set back afterwards. Its collected laps are the
		// start (0) when it is recorded without intervals, plus the recorded laps up to
		// timingPoints for time-limited races; lap times are then made relative.
		Race clone = clone(true, getGuid());
		clone.setPeerId(RaceUtils.getRandomId());
		clone.setPeerDownloaded(true);
		clone.setSynchMode(SynchMode.None);
		if (getRecordedLaps() != null)
			clone.setRecordedLaps(new ArrayList<Integer>(getRecordedLaps()));
		clone.setRecordRaceStart(recordRaceStart());

		String name = getName();
		// A name cut to 40 characters plus the 10-character " - results" suffix stays within
		// MAX_RACENAME_LEGTH of 50.
		if (name.length() > 40)
			name = name.substring(0, 40);
		name += " - results";
		clone.setName(name);

		clone.finish();

		clone.setStartTime(getStartTime());
		clone.setFinishTime(getFinishTime());

		ArrayList<Integer> laps = new ArrayList<Integer>();
		if (!hasIntervals() && recordRaceStart())
			laps.add(0);		// Include the start
		if (getRecordedLaps() != null)
		{
			java.util.Iterator<Integer> it = getRecordedLaps().iterator();
			while (it.hasNext())
			{
				Integer lap = it.next();
				if (timeLimited() && lap.intValue() > getTimingPoints())
					continue;

				laps.add(lap);
			}
		}
		Collections.sort(laps);
		clone.setCollectedLaps(laps);
		clone.lapTimesToRelativeTime();

		clone.save(false);

		return clone;
	}

	public Race clone(boolean includeData, String guid)
	{
		return clone(includeData, guid, false);
	}

	public Race clone(boolean includeData, String guid, boolean cloneDnsRacers)
	{
		// Copies the race inside one transaction. createNewRace saves the copy and gives it its
		// default distance, copyRaceSettings copies the settings, and then distances, categories,
		// waves, teams and racers are recreated by name. includeData also copies dates, times,
		// racer status, laps, penalties and taps. Without data, a split race stops recording its
		// race start and the device role carries over. The copy is saved with all its children at
		// the end.
		DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();
		Race clone = null;
		database.beginTransaction();
		try
		{
			clone = createNewRace(name, startType);
			copyRaceSettings(clone);

			if (!includeData)
			{
				if (gen0TemplateId > 0)
					clone.peerId = (int)gen0TemplateId;
				// In a copy without data, a split race no longer records the race start, and its
				// mode is set to SplitTime again.
				if (clone.getTimingMode() == TimingMode.SplitTime)
				{
					clone.setRecordRaceStart(false);
					clone.setTimingMode(TimingMode.SplitTime);
				}
				clone.setRole(role);
			}

			if (isLocal() && (isRegistration() || isStartList()))
			{
				clone.setLatitude(latitude);
				clone.setLongitude(longitude);
			}

			if (guid == null)		// New guid when none is given
				clone.guid = RaceUtils.newUUID().toString();
			else
				clone.guid = guid;
			if (includeData)
			{
				clone.setRaceDate(raceDate);
				clone.setStartTime(startTime);
				clone.setRaceStartTime(getRaceStartTime());
				clone.setFinishTime(finishTime);
			}

			java.util.Iterator<Distance> dit = distances.iterator();
			while (dit.hasNext())
			{
				Distance distance = dit.next();
				// The default distance maps onto the copy's own default, and other distances are
				// created by name; the source distance's clone method then fills in the copy.
				Distance clonedDistance = (distance.isDefault() ? clone.getDefaultDistance() : clone.createDistance(distance.getName()));
				if (includeData)
					clonedDistance.setFlags(distance.getFlags());
				distance.clone(clonedDistance);
			}

			Iterator<Category> cit = categories.iterator();
			while (cit.hasNext())
			{
				Category category = cit.next();
				clone.createCategory(category.getName());
			}

			Iterator<Wave> wit = waves.iterator();
			while (wit.hasNext())
			{
				Wave wave = wit.next();
				Wave clonedWave = clone.createWave(wave.getName());
				clonedWave.setType(wave.getType());
				clonedWave.setInterval(wave.getInterval());
				// Auto waves are relinked by name to the copy's distance and category, which are
				// created if needed.
				if (clonedWave.getType() == 1)
				{
					Distance distance = wave.getDistance();
					if (distance != null)
						clonedWave.setDistance(clone.createDistance(distance.getName()));
					Category category = wave.getCategory();
					if (category != null)
						clonedWave.setCategory(clone.createCategory(category.getName()));
				}
			}

			java.util.Iterator<Team> ttit = teams.iterator();
			while (ttit.hasNext())
			{
				Team team = ttit.next();
				clone.createTeam(team.getName(), team.getType());
			}
			ttit = team2s.iterator();
			while (ttit.hasNext())
			{
				Team team2 = ttit.next();
				clone.createTeam(team2.getName(), team2.getType());
			}

			java.util.Iterator<Racer> rit = racers.iterator();
			while (rit.hasNext())
			{
				Racer racer = rit.next();
				Racer clonedRacer = cloneRacer(clone, racer);

				if (includeData)
					clonedRacer.setCheckedIn(racer.checkedIn());
				// Without data, DNS is kept for templates and whenever cloneDnsRacers is set.
				if (!includeData && (isTemplate() || cloneDnsRacers))
					clonedRacer.setDNS(racer.DNS());

				if (includeData)
				{
					clonedRacer.setStatus(racer.getStatus());
					clonedRacer.setStartTime(racer.getStartTime());
					clonedRacer.setFinishTime(racer.getFinishTime());
					clonedRacer.setCurrentLap(racer.getCurrentLap());
					clonedRacer.setRaceTime(racer.getRaceTime());
					clonedRacer.setCurrentTime(racer.getCurrentTime());
					clonedRacer.setGateTime(racer.getGateTime());
					clonedRacer.setLapsBehind(racer.getLapsBehind());
					java.util.Iterator<Lap> lit = racer.getLaps().iterator();
					while (lit.hasNext())
					{
						Lap lap = lit.next();
						Lap clonedLap = clonedRacer.createNewLap(lap.getNumber(), lap.getTime(), lap.getTapTime(), lap.getFlags());
						clonedLap.setTimingPoint(lap.getTimingPoint());
					}
					if (penalties())
					{
						java.util.Iterator<RacerPenalty> pit = racer.getPenalties().iterator();
						while (pit.hasNext())
						{
							RacerPenalty penalty = pit.next();
							clonedRacer.addNewPenalty(penalty.getNumber(), penalty.getValue());
						}
					}
				}
			}

			if (includeData)
			{
				java.util.Iterator<Tap> tit = taps.iterator();
				while (tit.hasNext())
				{
					Tap tap = tit.next();
					Tap cloneTap = Tap.clone(tap);
					cloneTap.setRaceId(clone.getId());
					// Taps are relinked through peer ids, which cloneRacer copies, so the copy's
					// racer with the same peer id is found. A tap whose racer cannot be found
					// keeps whatever Tap.clone gave it.
					Racer racer = findRacer(cloneTap.getRacerId());
					if (racer != null)
					{
						Racer newRacer = clone.findRacerByPeerId(racer.getPeerId());
						if (newRacer != null)
							cloneTap.setRacer(newRacer);
					}
					clone.taps.add(cloneTap);
				}

				// The copy carries on numbering from where this race's counter stands.
				clone.setSequence(currentSequence());
			}

			// upgradeToCurrent(false) changes the distances only in memory; the save(true) that
			// follows writes them with everything else.
			clone.upgradeToCurrent(false);
			clone.save(true);

			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}

		return clone;
	}

	public void copyRaceSettings(Race newRace) {
		// Copies settings, not data, onto newRace. Four run-time flags are dropped (timer blocked,
		// LLRP trace, read delay expired, paused), and the origin-registration, results-downloaded
		// and peer-downloaded flags are cleared. The device id and type describe this device.
		// Helper settings are copied only when their feature is on, and reader addresses are
		// copied as new entries.
		newRace.setStartType(startType);
		newRace.setSport(sport);
		newRace.setLanguage(language);
		newRace.setEmailNotes(emailNotes);

		newRace.setFlags(flags & ~(RACE_FLAG_TIMER_BLOCKED | RACE_FLAG_LLRP_TRACE | RACE_FLAG_READ_DELAY_EXPIRED | RACE_FLAG_PAUSED));
		newRace.setOriginRegistration(false);
		// The account id carries over only for self-timed races.
		if (isSelfTimed())
			newRace.setAccountId(accountId);
		newRace.setResultsDownloaded(false);
		newRace.setPeerDownloaded(false);

		newRace.setOptions(options);
		newRace.setDisplayOptions(displayOptions);
		newRace.setExcludeTopN(excludeTopN);
		
		newRace.setTimingMode(timingMode);
		newRace.setTimingPoints(timingPoints);
		newRace.setSynchMode(synchMode);
		newRace.setOriginalTimingMode(getOriginalTimingMode());

		newRace.setResultsOrder(resultsOrder);
		newRace.setPaceMetric(paceMetric);
		newRace.setLapMetric(lapMetric);
		newRace.setStartInterval(startInterval);
		newRace.setRacersPerInterval(racersPerInterval);
		newRace.setWaveType(waveType);
		newRace.setAccuracy(accuracy);
		newRace.setTimeZone(timeZone);
		newRace.setOpenTime(openTime);
		newRace.setCloseTime(closeTime);
		newRace.setThirdGender(thirdGender);
		newRace.setThirdGenderShort(thirdGenderShort);

		newRace.setChipTimingSystem(chipTimingSystem);
		// An Orbiter reader type becomes LLRP in the copy.
		if (newRace.chipTimingSystem == RFIDReader.ReaderType.Orbiter)
			newRace.setChipTimingSystem(RFIDReader.ReaderType.LLRP);

		newRace.setShortestLap(shortestLap);
		newRace.setChipReadDelay(chipReadDelay);
		newRace.setTagCount(tagCount);
		newRace.setChipIdLength(chipIdLength);
		newRace.setAggregatePeriod(aggregatePeriod);
		newRace.setAntennaCount(antennaCount);

		newRace.setPcType(pcType);
		newRace.setPcConnectionType(pcConnectionType);
		newRace.setPcIpAddress(pcIpAddress);
		newRace.setPcPort(pcPort);
		newRace.setPcDeadTime(pcDeadTime);

		newRace.setScanCodeLength(scanCodeLength);
		newRace.setScannerType(scannerType);

		newRace.setReaderTimeout(readerTimeout);
		newRace.setButtonKey(buttonKey);
		newRace.setAltShiftCtrl(altShiftCtrl);

		newRace.setDeviceId(FenraroApplication.getInstance().deviceId());
		newRace.setDeviceType(Build.MANUFACTURER + " " + Build.MODEL);

		// setLapNameForLap builds each name with newRace's id and saves it straight away.
		for (LapName lap : this.getLapNames()) {
			newRace.setLapNameForLap(lap.getNumber(), lap.getName(),
					lap.getCode());
		}

		if (handicaps()) {
			Handicap newHandicap = newRace.getHandicap();
			newHandicap.setType(handicap.getType());
			newHandicap.setOptions(handicap.getOptions());
			newHandicap.setaFactor(handicap.getaFactor());
			newHandicap.setbFactor(handicap.getbFactor());
			newHandicap.setAutoMode(handicap.getAutoMode());
		}

		if (penalties()) {
			Penalty newPenalty = newRace.getPenalty();
			newPenalty.setType(penalty.getType());
			newPenalty.setOptions(penalty.getOptions());
			newPenalty.setLapPenalty(penalty.lapPenalty());
		}

		if (teamScores()) {
			TeamScoring newScoring = newRace.getTeamScoring();
			newScoring.setType(teamScoring.getType());
			newScoring.setMinMembers(teamScoring.getMinMembers());
			newScoring.setScoringMembers(teamScoring.getScoringMembers());
			newScoring.setOptions(teamScoring.getOptions());
			newScoring.setDisplayOptions(teamScoring.getDisplayOptions());
			newScoring.setMaxDisplacers(teamScoring.getMaxDisplacers());
			newScoring.setPointsForFirst(teamScoring.getPointsForFirst());
			newScoring.setCombineType(teamScoring.getCombineType());
			newScoring.setCustomPoints(teamScoring.copyPoints());
		}

		if (getReaderAddresses() != null) {
			IpAddress newAddr[] = new IpAddress[getReaderAddresses().length];
			int i = 0;
			for (IpAddress addr : getReaderAddresses()) {
				IpAddress newIpAddress = new IpAddress();
				newIpAddress.address = addr.address;
				newIpAddress.port = addr.port;
				newIpAddress.antennaCount = addr.antennaCount;
				newIpAddress.antennaPower = addr.antennaPower;
				newIpAddress.lynxAddress = addr.lynxAddress;
				newIpAddress.lynxPort = addr.lynxPort;
				newIpAddress.lynxSyncType = addr.lynxSyncType;
				newAddr[i++] = newIpAddress;
			}
			newRace.setReaderAddresses(newAddr);
		}
	}

	public Racer cloneRacer(Race newRace, Racer racer) {
		return cloneRacer(newRace, racer, true);
	}

	/**
	 * Creates the racer in newRace with the same name and bib, then copies its personal data, peer
	 * id and tags; clone relinks taps through that peer id. The distance is matched by name only
	 * in multi-distance races, otherwise the racer stays on the default distance. Category and
	 * wave are looked up by name, teams are found or created, and relay members are recreated with
	 * their bibs and tags.
	 */
	public Racer cloneRacer(Race newRace, Racer racer, boolean fullData) {
		Racer newRacer = newRace.createNewRacer(racer.getName(), racer
				.getBib(), false, fullData);

		newRacer.setPeerId(racer.getPeerId());
		newRacer.setZombie(false);
		newRacer.setAge(racer.getAge());
		newRacer.setDateOfBirth(racer.getDateOfBirth());
		newRacer.setGender(racer.getGender());
		newRacer.setEmail(racer.getEmail());
		newRacer.setInfo1(racer.getInfo1());
		newRacer.setInfo2(racer.getInfo2());
		newRacer.setHandicap(racer.getHandicap());
		newRacer.setInterval(racer.getInterval());
		newRacer.setUserId(racer.getUserId());
		newRacer.setPredictedTime(racer.getPredictedTime());
		newRacer.setRfidTag(racer.getRfidTag());
		newRacer.setRfidTag2(racer.getRfidTag2());

		if (multiDistance()) {
			Distance distance = newRace.findDistance(racer.getDistance()
					.getName());
			if (distance != null)
				newRacer.addToDistance(distance);
		}

		Category category = racer.getCategory();
		if (category != null) {
			Category newCategory = newRace.findCategory(category.getName());
			newRacer.addToCategory(newCategory);
		}

		Team team = racer.getTeam();
		if (team != null) {
			Team newTeam = newRace.createTeam(team.getName(), team.getType());
			if (newTeam != null)
				newRacer.addToTeam(newTeam);
		}
		Team team2 = racer.getTeam2();
		if (team2 != null) {
			Team newTeam2 = newRace.createTeam(team2.getName(), team2.getType());
			if (newTeam2 != null)
				newRacer.addToTeam(newTeam2);
		}

		Wave wave = racer.getWave();
		if (wave != null) {
			Wave newWave = newRace.findWave(wave.getName());
			newRacer.addToWave(newWave);
		}

		// If relay, add all team members to relay team
		if (newRacer instanceof RelayTeam) {
			RelayTeam newRelay = (RelayTeam) newRacer;
			if (racer instanceof RelayTeam) {
				RelayTeam oldRelay = (RelayTeam) racer;
				for (Racer oldMember : oldRelay.getMembers()) {
					Racer member = newRelay.createMember(oldMember.getName(),
							oldMember.getRelayLeg());
					member.setIntBib(oldMember.getIntBib());
					member.setTextBib(oldMember.getTextBib());
					member.setRfidTag(oldMember.getRfidTag());
					member.setRfidTag2(oldMember.getRfidTag2());
					member.save(false);
				}
			} else {
				Log.d("cloneRacer", "Error:Relay race should only have Teams!");
			}
		}

		HashMap<String, RacerProperty> properties = racer.cloneProperties();
		if (properties.size() > 0)
			newRacer._setProperties(properties);

		return newRacer;
	}

	/**
	 * Integers compare numerically by subtraction and Strings ignoring case. Both bibs must be of
	 * the same type, or the cast throws.
	 */
	private int compareBibs(Object bib1, Object bib2) {
		if (bib1 instanceof Integer) {
			Integer int1 = (Integer) bib1;
			Integer int2 = (Integer) bib2;
			return int1 - int2;
		} else {
			return ((String) bib1).compareToIgnoreCase((String) bib2);
		}
	}

	/**
	 * Binary search for a bib that returns the index of a match or -1. The list must be in the
	 * order compareBibs defines; mergeSplitData sorts it with RacerBibComparator before calling
	 * this.
	 */
	private int findBibInSortedArray(Object bib, ArrayList<Racer> racers) {

		if (racers.size() == 0)
			return -1;
		boolean found = false;
		int first = 0;
		int last = racers.size() - 1;
		int mid = -1;
		while (first <= last) {
			mid = (first + last) / 2;
			Racer midRacer = racers.get(mid);
			int comp = compareBibs(bib, midRacer.getBib());
			if (comp == 0) {
				found = true;
				break;
			} else if (comp < 0) {
				last = mid - 1;
			} else {
				first = mid + 1;
			}
		}
		if (found) {
			return mid;
		} else {
			return -1;
		}
	}

	/**
	 * Binary search by peer id over a list in ascending peer-id order; returns the index or -1.
	 */
	private int findPeerIdInSortedArray(int peerId, ArrayList<Racer> racers) {

		if (racers.size() == 0)
			return -1;
		boolean found = false;
		int first = 0;
		int last = racers.size() - 1;
		int mid = -1;
		while (first <= last) {
			mid = (first + last) / 2;
			Racer midRacer = racers.get(mid);
			if (peerId == midRacer.getPeerId()) {
				found = true;
				break;
			} else if (peerId < midRacer.getPeerId()) {
				last = mid - 1;
			} else {
				first = mid + 1;
			}
		}
		if (found) {
			return mid;
		} else {
			return -1;
		}
	}

	/**
	 * Binary search by exact, case-sensitive name. The list must be ordered consistently with
	 * String.compareTo, and an empty name gives -1.
	 */
	private int findNameInSortedArray(String name, ArrayList<Racer> racers) {
		if (racers.size() == 0 || TextUtils.isEmpty(name))
			return -1;
		boolean found = false;
		int first = 0;
		int last = racers.size() - 1;
		int mid = -1;
		while (first <= last) {
			mid = (first + last) / 2;
			Racer midRacer = racers.get(mid);
			int comp = name.compareTo(midRacer.getName());
			if (comp == 0) {
				found = true;
				break;
			} else if (comp < 0) {
				last = mid - 1;
			} else {
				first = mid + 1;
			}
		}
		if (found) {
			return mid;
		} else {
			return -1;
		}
	}

	/**
	 * Folds the split data of another device's race into this one. Racers are matched by bib or
	 * name, start times are taken over for races without intervals, each lap the source recorded
	 * is copied and the following lap adjusted, and taps are created or updated. The source's laps
	 * are then added to collectedLaps. Once every split is in, the race switches from SplitTime to
	 * Normal timing and recomputes race times, and then everything is saved.
	 */
	public void mergeSplitData(Race race) {

		// The local hasIntervals holds the negation of hasIntervals(): it is true for races
		// without interval starts, and it gates the start-time handling below.
		boolean hasIntervals = !hasIntervals();
		boolean startWaves = isManualWaveStart();
		boolean startTimesDone = startTimesCollected();

		ArrayList<Integer> defaultLaps = race.getRecordedLaps();
		if (defaultLaps == null)
			defaultLaps = new ArrayList<Integer>();
		// Whether the splits of the source race were merged before
		boolean alreadyCollected = false;
		// Only the source's first recorded lap is checked against collectedLaps. A source that
		// records only the start counts as collected when start times already are.
		if (defaultLaps.size() > 0) {
			int lap = defaultLaps.get(0);
			for (int testLap : collectedLaps)
				if (testLap == lap) {
					alreadyCollected = true;
					break;
				}
		} else if (race.recordRaceStart()) {
			alreadyCollected = startTimesDone;
		}
		ArrayList<Racer> matchRacers = null;
		// Above 500 racers, matching switches to binary search. getRacers() returns this race's
		// own list, so the sort reorders it in place.
		if (!relayRace() && getRacers().size() > 500) {
			matchRacers = getRacers();
			if (useBibs() && !relayRace())
				Collections.sort(matchRacers, new RacerBibComparator());
			else
				Collections.sort(matchRacers, new RacerNameComparator());
		}

		// For time-limited races, a distance grows to the source's leader lap when that is higher.
		if (timeLimited()) {
			for (Distance distanceToAdd : race.raceDistances()) {
				int additionalLaps = distanceToAdd.getLeaderLap();
				Distance distance = findDistance(distanceToAdd.name);
				if (distance != null
						&& additionalLaps > distance.getLapCount()) {
					distance.setLapCount(additionalLaps);
				}
			}
		}
		for (Racer sourceRacer : race.getRacers()) {
			Racer racer = null;
			if (useBibs() && !relayRace()) {
				if (matchRacers == null)
					racer = findRacerByBib(sourceRacer.getBib());
				else {
					int pos = findBibInSortedArray(sourceRacer.getBib(),
							matchRacers);
					if (pos >= 0)
						racer = matchRacers.get(pos);
				}
			} else {
				if (matchRacers == null)
					racer = findRacerByName(sourceRacer.getName());
				else {
					int pos = findNameInSortedArray(sourceRacer.getName(),
							matchRacers);
					if (pos >= 0)
						racer = matchRacers.get(pos);
				}
			}

			if (racer != null) {

				// Start times move over when this race has no intervals, does not record the
				// racer's start, and the source does.
				if (hasIntervals && !recordRacerStart(racer)
						&& race.recordRacerStart(sourceRacer)) {

					// A racer without a start takes the source start. A single-lap racer's race
					// time becomes finish minus start. In multi-lap races, the first timed lap,
					// and any lap that follows an untimed one, has the start subtracted so it
					// becomes a lap duration.
					if (racer.getStartTime() == 0) {
						racer.setStartTime(sourceRacer.getStartTime());
						if (startWaves) {
							Wave wave = racer.getWave();
							if (wave.getStartTime() == 0)
								wave.setStartTime(racer.getStartTime());
						}
						if (!multiLap()) {
							long time = racer.getFinishTime()
									- racer.getStartTime();
							racer.setRaceTime(time);
							racer.setCurrentTime(time);
							Lap lap = racer.getLap(1);
							if (lap != null)
								lap.setTime(time);
						} else {
							int lap = 0;
							Lap lapObject = null;
							while (lap < racer.getDistance().getLapCount()) {
								lap++;
								Lap prevLapObject = lapObject;
								lapObject = racer.getLap(lap);
								if (prevLapObject == null && lapObject != null
										&& lapObject.getTime() != 0)
									lapObject.setTime(lapObject.getTime()
											- racer.getStartTime());
								// A lap without a time does not count as a timed previous lap
								if (lapObject != null && lapObject.getTime() == 0)
									lapObject = null;
							}
						}
					} else if (racer.getStartTime() != sourceRacer
							.getStartTime()) {
						// A racer with a different start moves to the source start, and lap 1 is
						// corrected by the difference. Example: a start of 1 000 moved to 1 200
						// turns a lap 1 time of 5 000 into 4 800.
						long difference = sourceRacer.getStartTime()
								- racer.getStartTime();
						racer.setStartTime(sourceRacer.getStartTime());
						Lap lapObject = racer.getLap(1);
						if (lapObject != null && lapObject.getTime() != 0)
							lapObject.setTime(lapObject.getTime() - difference);
					}
					startTimesDone = true;
				}

				// Copies each lap the source recorded, converted to this distance's numbering and
				// kept only when it falls within 1 to the distance's lap count.
				for (int i = 0; i < defaultLaps.size(); i++) {
					int lapNumber = racer.getDistance().raceLapToDistanceLap(
							defaultLaps.get(i));

					if (lapNumber <= racer.getDistance().getLapCount()
							&& lapNumber > 0) {
						boolean finished = lapNumber == racer.getDistance()
								.getLapCount();

						Lap sourceLap = sourceRacer.getLap(lapNumber);
						if (sourceLap != null) {
							Lap lap = racer.getLap(lapNumber);
							if (lap == null)
								lap = racer.createNewLap(lapNumber, 0, 0);
							long previousLapTime = lap.getTime();
							long sourceLapTime = sourceLap.getTime();
							// Once start times are known in a race without intervals, the racer's
							// start is taken off the source lap time. In multi-lap races the sum
							// of the earlier split laps is then subtracted: a source time of 600
							// with 280 before it leaves 320.
							if (startTimesDone && hasIntervals)
								sourceLapTime -= racer.getStartTime();
							long split = 0;
							if (multiLap()) {
								split = racer.getSplitLapTimeSum(lapNumber - 1);
								if (split > 0)
									sourceLapTime -= split;
							}

							lap.setTime(sourceLapTime);
							long tapTime = racer.calculateTapTimeForLap(lap);
							if (tapTime > 0)
								lap.setTapTime(tapTime);

							// The following lap is corrected to match. If this lap had no time
							// before, the split sum and the new time are taken off it; otherwise
							// only the change is. For long values the 0.01 test is true for any
							// non-zero difference.
							Lap nextLap = racer.getLap(lapNumber + 1);
							if (nextLap != null && nextLap.getTime() > 0) {
								if (previousLapTime <= 0)
									nextLap.setTime(nextLap.getTime() - split
											- sourceLapTime);
								else {
									long difference = sourceLapTime
											- previousLapTime;
									if (Math.abs(difference) > 0.01)
										nextLap.setTime(nextLap.getTime()
												- difference);
								}
							}

							// Completing the distance's last lap finishes a racer who has not
							// failed, when this device does not record that lap itself. The finish
							// time is the tap time, and the current lap becomes one past the lap
							// count.
							if (finished
									&& lastRecordedLapForDistance(racer
											.getDistance()) < racer
											.getDistance().getLapCount()) {
								if (!racer.failed()) {
									racer.setFinished(true);
									racer.setFinishTime(lap.getTapTime());
									racer.setCurrentLap(racer.getDistance()
											.getLapCount() + 1);
								}
							}
						}
						// With lap penalties, the source penalty at index lapNumber - 1 is added.
						// The racer's penalties are reset first if it has none.
						if (penalties() && lapPenalties()) {
							ArrayList<RacerPenalty> penalties = sourceRacer
									.getPenalties();
							if (penalties != null
									&& lapNumber <= penalties.size()) {
								RacerPenalty penalty = penalties
										.get(lapNumber - 1);
								if (penalty != null) {
									ArrayList<RacerPenalty> dstPenalties = racer
											.getPenalties();
									if (dstPenalties == null
											|| dstPenalties.size() == 0)
										racer.resetPenalties();
									racer.addPenalty(penalty.getNumber(),
											penalty.getValue());
								}
							}
						}
					}
				}
				// A failed racer in a time-limited race takes the source's current lap when that
				// is further along for a source that has not failed, or lower for a failed source.
				if (timeLimited() && racer.failed()
						&& ((!sourceRacer.failed() && sourceRacer
								.getCurrentLap() > racer.getCurrentLap())
						|| (sourceRacer.failed() && sourceRacer.getCurrentLap() < racer
								.getCurrentLap()))) {
					racer.setCurrentLap(sourceRacer.getCurrentLap());
				}
				// DNF, DNS and DSQ are copied from the source only when the race is not
				// time-limited and the source recorded up to the distance's final lap; the racer
				// is then marked not finished.
				if (!racer.isDnfDnsDsq() && sourceRacer.isDnfDnsDsq()
						&& !timeLimited()
						&& race.lastRecordedLapForDistance(sourceRacer
								.getDistance()) == sourceRacer.getDistance()
								.getLapCount()) {
					racer.setDNF(sourceRacer.DNF());
					racer.setDNS(sourceRacer.DNS());
					racer.setDSQ(sourceRacer.DSQ());
					racer.setFinished(false);
				}
			}
		}
		// Without bibs, taps are matched by peer id, so the large list is re-sorted by peer id;
		// with bibs, the bib order from above is reused.
		if (matchRacers != null && !useBibs())
			Collections.sort(matchRacers, new RacerPeerIdComparator());
		// Each source tap updates this race's tap for the same racer and lap, cancelled taps
		// included, or creates one with the source's sequence number. Reader details are copied
		// either way, and a tap with no matching racer is created unlinked.
		for (Tap sourceTap : race.getTaps()) {
			Racer racer = null;
			Tap tap = null;
			Racer sourceRacer = sourceTap.getRacer();
			if (sourceRacer != null) {
				if (useBibs()) {
					if (matchRacers == null) {
						if (relayRace())
							racer = findRacerByLegBib(sourceRacer.getBib());
						else
							racer = findRacerByBib(sourceRacer.getBib());
					} else {
						int pos = findBibInSortedArray(sourceRacer.getBib(),
								matchRacers);
						if (pos >= 0)
							racer = matchRacers.get(pos);
					}
				} else {
					if (matchRacers == null)
						racer = findRacerByPeerId(sourceRacer.getPeerId());
					else {
						int pos = findPeerIdInSortedArray(
								sourceRacer.getPeerId(), matchRacers);
						if (pos >= 0)
							racer = matchRacers.get(pos);
					}
				}
				if (racer != null)
					tap = findTap(racer, sourceTap.getLapNumber());
			}

			if (tap == null) {
				tap = createTapWithSequence(sourceTap.getSequenceNumber(),
						sourceTap.getTapTime(), racer);
				tap.setLapNumber(sourceTap.getLapNumber());
			} else {
				tap.setSequenceNumber(sourceTap.getSequenceNumber());
				tap.setTapTime(sourceTap.getTapTime());
			}
			tap.setBibTime(sourceTap.getBibTime());
			tap.setChannel(sourceTap.getChannel());
			tap.setRfidTag(sourceTap.getRfidTag());
			tap.setReader(sourceTap.getReader());
			tap.setAntennaId(sourceTap.getAntennaId());
			tap.setSignalStrength(sourceTap.getSignalStrength());
		}
		// Records the source's laps as collected unless they were collected before or everything
		// is already in. Time-limited races skip laps beyond timingPoints, and lap 0 is added for
		// races without intervals whose source recorded the start.
		if (!(alreadyCollected || allSplitsCollected())) {
			for (Integer i : defaultLaps) {
				if (!timeLimited() || i.intValue() <= timingPoints)
					addCollectedLap(i);
			}
			if (hasIntervals && race.recordRaceStart()) {
				addCollectedLap(0);
			}
		}
		// With every split collected, the race becomes a Normal race and keeps SplitTime in
		// originalTimingMode. In time-limited races, racers who are not DNS or DSQ advance past
		// their last finished lap and are marked finished or DNF against the lap count. Every
		// racer's race time becomes the sum of its timed laps.
		if (allSplitsCollected()) {
			originalTimingMode = TimingMode.SplitTime;
			timingMode = TimingMode.Normal;
			for (Racer racer : racers) {
				if (timeLimited() && !racer.DNS() && !racer.DSQ()) {
					int lastLap = racer.getLastFinishedLap();
					if (lastLap > 0) {
						int nextLap = lastLap + 1;
						racer.setCurrentLap(nextLap);
						racer.setFinished(racer.getCurrentLap() > racer.getDistance().getLapCount());
						racer.setDNF(!racer.finished());
					}
				}
				long sum = racer.sumOfTimedLaps(0);
				racer.setRaceTime(sum);
				racer.setCurrentTime(sum);
			}
		}
		save(true);
	}

    /**
     * Turns lap times into lap durations for a split race that records laps. For each started
     * racer it walks the laps that nextLap gives. The first lap, and any lap after a gap, takes
     * its tap time, minus the racer's start unless this is a manual or mass start that does not
     * record racer starts. In a peer-downloaded race, a following lap loses the sum of the earlier
     * laps when that sum is smaller. Example: a start of 10 000 and a first recorded lap tapped at
     * 70 000 give 60 000.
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
                    if (rl > last_rl+1) {
                        l.setTime(raceStart && !recordStart ? l.getTapTime(): l.getTapTime() - r.getStartTime());
                    }
                    else if (peerDownloaded()) {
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
     * Clears the ws ids of racers, relay members, teams and the race, then saves everything. Relay
     * members are saved one by one here.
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

    /**
     * DNS racers lose their bib (set to 0), their interval (set to -1) or both, as asked. Racers
     * are then saved in one transaction through save(true, true), which skips taps, distances,
     * categories, waves and teams. An exception is logged, and the transaction ends without being
     * marked successful.
     */
    public void resetDNSRacers(boolean bibs, boolean intervals) {
        for (Racer r: racers) {
            if (r.DNS()) {
                if (bibs) r.setBib(0);
                if (intervals) r.setInterval(-1);
            }
        }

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

    /**
     * Like findRacerTap, but cancelled taps also match.
     */
    private Tap findTap(Racer r, int lap) {
        for (Tap t:taps) {
            if (t.getRacer() == r && t.getLapNumber() == lap)
                return t;
        }
        return null;
    }

    /**
     * Sets handicaps from start intervals according to the handicap's auto mode. The reference is
     * the last racer, in the list's current order, who has an interval of 0 or more and is not
     * DNS. Mode 1 uses the racer's own interval seconds, mode 2 the reference minus them, and mode
     * 3 them minus the reference; other modes change nothing. Example: reference 120 and racer 30
     * give 90 in mode 2 and -90 in mode 3.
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
     * Same scheme for waves. The reference is the interval of the last wave after a copy of the
     * list is sorted with WaveIntervalComparator, and racers without a wave are skipped.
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
     * Any start other than mass needs a start list, so it is switched on; going back to Mass
     * leaves the start-list option as it is.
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

    /**
     * Returns the list itself without lazy loading; recalcAutoHandicaps reads it directly.
     */
    public ArrayList<Racer> _getRacers() {
        return racers;
    }

    public ArrayList<Racer> getRacers() {
        return getRacers(true);
    }

    /**
     * An empty list triggers a reload, so a race with no racers queries the database on every
     * call. includeDns returns the live list itself; otherwise a filtered copy is built under the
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

    /**
     * Counts non-DNS racers without reloading an empty list.
     */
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

    public boolean anyRacerInDistanceCategory(Distance d, Category c) {
        for (Racer r : d.getRacers()) {
            if (r.getCategory() != null && r.getCategoryId()==c.getId())
                return true;
        }
        return false;
    }

    /**
     * Says whether a racer's start is timed. Without skipped laps it is false only in split time
     * without a recorded race start. With skipped laps, a distance that skips lap 0 asks whether
     * its mapped start lap is recorded; when not all distance starts are recorded, the distance's
     * own setting decides; otherwise recordRaceStart does.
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
     * Results are view-only when the race was not created here or is self-timed. They are also
     * view-only on a limited promo install with too many racers: more than the limit in a start
     * list, or maxRacers at or above the limit without one.
     */
    public boolean areResultsViewOnly(int maxRacers) {
        FenraroApplication app = FenraroApplication.getInstance();
        return !isLocal() || isSelfTimed() || (app.isLimitedPromo() && useStartList() && racers.size() > app.getPromoRacerLimit()) || (app.isLimitedPromo() && !useStartList() && maxRacers >= app.getPromoRacerLimit());
    }

    /**
     * Started needs a start time and a race object. raceClockStarted is the state in between,
     * where startTime is set but raceStartTime is still 0.
     */
    public boolean isStarted() {
        return startTime > 0 && isRace();
    }

    public boolean isRaceStarted() {
        return raceStartTime > 0 && isRace();
    }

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
     * Before the start this falls back to raceDate. After it, interval races add firstInterval()
     * to startTime, and individual or split races add firstStartTime().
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
     * Converts the time with dateToRaceLocalTime and formats it with the device's medium date and
     * time formats, joined as "date, time".
     */
    public String formatFirstRacerStartTime(Context context) {
        long startTime = dateToRaceLocalTime(getFirstRacerStartTime());
        DateFormat shortDate = android.text.format.DateFormat.getMediumDateFormat(context);
        DateFormat shortTime = android.text.format.DateFormat.getTimeFormat(context);
        return String.format("%s, %s", shortDate.format(new Date(startTime)), shortTime.format(new Date(startTime)));

    }

    /**
     * Picks the non-DNS racer with the smallest non-negative interval, stopping early at 0, and
     * returns its interval seconds; 0 when no racer qualifies.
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
     * Returns the earliest start among started non-DNS racers, or 0 when there is none. A start of
     * 0 or below also ends the search.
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
     * Rescales positive racer intervals after the interval settings change. Both intervals must be
     * non-zero because each step divides by one of them, and integer division truncates at each
     * step. Returns true when any racer changed.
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

    /**
     * Lazy: an empty list triggers loadTaps. getLoadedTaps instead copies the current list under
     * the lock and never loads.
     */
    public ArrayList<Tap> getTaps() {
        if (taps.isEmpty()) {
            loadTaps();
        }
        return taps;
    }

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
     * Returns a new list: the default distance alone for single-distance races, otherwise every
     * distance with the last default entry removed. Callers can change the returned list without
     * affecting distances.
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
     * Entries with id 0 are inserted and the others updated.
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

    /**
     * Deletes only the stored row; the entry stays in readerAddresses.
     */
    public void deleteAddress(IpAddress address) {
        if (address.id != 0) {
            DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
            db.deleteAddress(address.id);
        }
    }

    /**
     * Does nothing when no addresses are loaded; otherwise all of the race's address rows are
     * deleted and the array cleared.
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
     * Custom names only. Time-limited races reuse two names: lap 0 maps to entry 0 and any later
     * lap to entry 1, so lap 7 gets entry 1's name.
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
     * Updates the existing name for the lap, or adds a new one under this race's id. The code is
     * overwritten every time, so the two-argument form clears it, and the entry is saved on each
     * call.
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
     * Name lookup ignoring case; an empty argument gives null. findLapByCode below does the same
     * by code.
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

    /**
     * Rebuilds the same name the constructor uses when it gets no name.
     */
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

    /**
     * Slowest-first orders are the ones that reverse the result list.
     */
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

    /**
     * Distance-based wave types: Distance and DistCat.
     */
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
     * Also recomputes each race distance's record-start setting and saves it. Starts other than
     * individual follow recordRaceStart. Individual starts use the distance's first non-skipped
     * lap, falling back to recordRaceStart when that lap is 0.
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
     * Values of 0 or below are ignored, which keeps the divisor in getIntervalFromSeconds above
     * zero.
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
     * Converts an interval index to seconds with integer division. Example: interval 5 with 2
     * racers per interval and a start interval of 30 gives 5 / 2 * 30 = 60.
     * getIntervalFromSeconds(60) then gives 60 / 30 * 2 = 4, so a round trip can lose part of an
     * interval.
     */
    public int getIntervalSeconds(int interval) {
        return interval / getRacersPerInterval() * getStartInterval();
    }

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
     * Shifts postedTime by the difference between the device's current offset and the race's
     * stored offset. Example: a device at +2 h and a race at +0 h give a time 7 200 000 earlier.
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

	public long getCountDownTime() {
		return this.countDownTime;
	}
	public void setCountDownTime(long value) {
		this.countDownTime = value;		
	}
	
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	public TeamScoring getTeamScoring() {
		return this.teamScoring;
	}
	public void setTeamScoring(TeamScoring value) {
		this.teamScoring = value;
	}
	
	public Penalty getPenalty() {
		return this.penalty;
	}
	public void setPenalty(Penalty value) {
		this.penalty = value;
	}
	
	public Handicap getHandicap() {
		return this.handicap;
	}
	public void setHandicap(Handicap value) {
		this.handicap = value;
	}
	
	public String getImage() {
		return this.image;
	}
	public void setImage(String value) {
		this.image = value;
	}
	
	public PaceMetric getPaceMetric() {
		return this.paceMetric == null ? PaceMetric.Off : this.paceMetric; 
	}
	public void setPaceMetric(PaceMetric value) {
		this.paceMetric = value;
	}
	
	public SynchMode getSynchMode() {
		return this.synchMode;
	}
	public void setSynchMode(SynchMode value) {
		this.synchMode = value;
	}
	
	public boolean isSynchOn() {
		return synchMode != SynchMode.None;
	}

	public AssignmentMap getAmap() {
		return this.amap;
	}
	/**
	 * Also points the map back at this race, so a null value throws.
	 */
	public void setAmap(AssignmentMap value) {
		this.amap = value;
		value.setRace(this);
	}
	
	public String getDeviceId() {
		return this.deviceId;
	}
	public void setDeviceId(String value) {
		this.deviceId = value;
	}
	
	public String getDeviceType() {
		return this.deviceType;
	}
	public void setDeviceType(String value) {
		this.deviceType = value;
	}
	
	public long getTemplateId() {
		return this.templateId;
	}
	public void setTemplateId(long value) {
		this.templateId = value;
	}
	
	public long getGen0TemplateId() {
		return this.gen0TemplateId;
	}
	public void setGen0TemplateId(long value) {
		this.gen0TemplateId = value;
	}
	
	public boolean isAdjustTimes() {
		return this.adjustTimes;
	}
	public void setAdjustTimes(boolean value) {
		this.adjustTimes = value;
	}


	public TeamScores getCurrentTeamScores() {
		return this.currentTeamScores;
	}
	public void setCurrentTeamScores(TeamScores value) {
		this.currentTeamScores = value;
	}

	public long getRaceStartTime() {
		return this.raceStartTime;
	}
	/**
	 * Resetting the race start time to 0 also clears the start button tap.
	 */
	public void setRaceStartTime(long value) {
		this.raceStartTime = value;
		if(value == 0)
			this.startButtonTap = 0;
	}
	
	public long getStartButtonTap() {
		return this.startButtonTap;
	}
	public void setStartButtonTap(long value) {
		this.startButtonTap = value;
	}

	public int getAccuracy() {
		return this.accuracy;
	}
	/**
	 * Also writes the static Racer.timingAccuracy, which is one value shared by all racers in
	 * every race.
	 */
	public void setAccuracy(int value) {
		this.accuracy = value;
		Racer.timingAccuracy = value;
	}
	// sets the value without updating Racer.timingAccuracy
	public void _setAccuracy(int value) {
		this.accuracy = value;
	}
	
	/**
	 * Returns half of 1000 / accuracy: 500 for 1, 50 for 10, 5 for 100, and 1 for anything else.
	 */
	public long getTimeDelta() {
		switch (accuracy) 
		{
			case TIMING_ACCURACY_1:
				return 500;
			case TIMING_ACCURACY_10:
				return 50;
			case TIMING_ACCURACY_100:
				return 5;
			default:
				return 1;
		}		
	}
	
	/**
	 * Stores remote minus local only once, while externalClockDelta is still 0, under the race
	 * lock. Example: local 1 000 and remote 1 250 store 250 and, when the remote time is later,
	 * move startTime 250 forward. The race is saved after any non-zero difference, even when the
	 * delta was already set.
	 */
	public void calculateExternalClockDelta(long local, long remote, boolean remoteTimeLater)
	{
		long diff = (remote - local);
		
		if(Math.abs(diff) > 0)
		{
			synchronized (this) 
			{
				if(this.externalClockDelta == 0)
				{
					Log.d("CalcDelta", String.format("Time diff: %d", diff));
					this.externalClockDelta = diff;
					if(remoteTimeLater)
					{
						this.startTime += diff;					
					}
				}
			}
			save(false);
		}
	}
	
	// returns the first reader address that has Lynx settings
	public IpAddress findLynxSettings() {
		IpAddress address = null;
		if(readerAddresses != null && readerAddresses.length != 0) {
			for(IpAddress test: readerAddresses) {
				if(!TextUtils.isEmpty(test.lynxAddress)) {
					address = test;
					break;
				}
			}
		}
		return address;
	}

	public String getAppVersion() {
		return this.appVersion;
	}
	public void setAppVersion(String value) {
		this.appVersion = value;
	}
	
	public int getPeerId() {
		return this.peerId;
	}
	public void setPeerId(int value) {
		this.peerId = value;
	}

    public static boolean allowMixedDistances() {
    	return true;
    }
    
    public boolean hasDistanceData() {
    	return true;
    }

	// the top bit marks an id as a Fenraro template id
    public static long WSTemplateIdToWSId(long val) {
    	// Example: createWSTemplateId(42) sets the top bit, WSTemplateIdToWSId strips it back to
    	// 42, and 0 stays 0. isWSTemplateId is true for any negative long.
    	return ((val & 0x8000000000000000L) != 0) ?  (val & 0x7FFFFFFFFFFFFFFFL) : val;
	}
	public static long createWSTemplateId(long fenraroId) {
		return (fenraroId != 0) ?  (fenraroId | 0x8000000000000000L) : fenraroId;
	}
	public static boolean isWSTemplateId(long val) {
		return ((val & 0x8000000000000000L) != 0);
	}
    
	
	public String _getSeriesIds() {
		return this._seriesIds;
	}
	public void _setSeriesIds(String value) {
		this._seriesIds = value;
	}
	
	public ArrayList<Integer> getSeriesIds() {
		return this.seriesIds;
	}
	public void setSeriesIds(ArrayList<Integer> value) {
		this.seriesIds = value;
	}
	
	public int getLapMetric() {
		return this.lapMetric;
	}
	public void setLapMetric(int metricCode) {
		this.lapMetric = metricCode;
	}	
	
	public TimingMode getOriginalTimingMode() {
		return this.originalTimingMode;
	}
	public void setOriginalTimingMode(TimingMode value) {
		this.originalTimingMode = value;
	}
	
	public RFIDReader.ReaderType getChipTimingSystem() {
		return this.chipTimingSystem;
	}
	
	/**
	 * NFC and BNFC readers both count as NFC chip timing.
	 */
	public boolean isNFCChipTiming() {
		return (this.chipTimingSystem == RFIDReader.ReaderType.NFC || this.chipTimingSystem == RFIDReader.ReaderType.BNFC);
	}
	
	public boolean isBluetoothRFIDChipTiming() {
		return this.chipTiming() && this.chipTimingSystem == RFIDReader.ReaderType.BRFID;
	}
	
	/**
	 * External hardware means an external timer, chip timing with any reader except NFC, a scanner
	 * or a Flic button.
	 */
	public boolean useExternalHardware() {
		return useExternalTimer()
				|| (this.chipTiming() && this.chipTimingSystem != RFIDReader.ReaderType.NFC)
				|| this.useScanner()
				|| this.useFlicButton();
	}
	
	public void setChipTimingSystem(RFIDReader.ReaderType value) {
		this.chipTimingSystem = value;
	}
	
	public RFIDReader getRfidReader() {
		return rfidReader;
	}
	public void setRfidReader(RFIDReader rfidReader) {
		this.rfidReader = rfidReader;
	}
	
	public LynxConnector getLynxConnector() {
		return lynxConnector;
	}
	public void setLynxConnector(LynxConnector lynxConnector) {
		this.lynxConnector = lynxConnector;
	}
	
	public Flic2Listener getFlic2Listener() {
		return flic2Listener;
	}
	public void setFlic2Listener(Flic2Listener flic2Listener) {
		this.flic2Listener = flic2Listener;
	}
	
	
	public int getShortestLap() {
		return this.shortestLap;
	}
	public void setShortestLap(int value) {
		this.shortestLap = value;
	}
	
	// chip read delay in seconds
	public int getChipReadDelay() {
		return this.chipReadDelay;
	}
	public void setChipReadDelay(int value) {
		this.chipReadDelay = value;
	}
	
	// wave starts: all waves must have expired; otherwise measured from the race start (split time) or the start time
	public boolean hasChipReadDelayExpired() {
		if (this.isWaveStart()) {
			for(Wave wave : this.waves) {
				if(!wave.hasChipStartTimeExpired())
					return false;
			}
			return true;
		}
		// The delay is in seconds, converted to milliseconds and compared strictly: with 30 the
		// race must be more than 30 000 past its start. A clock that has not started gives false,
		// and the default of -1 lets any positive elapsed time pass.
		return this.isSplitTime() ? (this.raceStartTime > 0 && (System.currentTimeMillis() - this.raceStartTime > this.getChipReadDelay() * 1000L)) : (this.startTime > 0 && (System.currentTimeMillis() - this.startTime > this.getChipReadDelay() * 1000L));
	}
	
	/**
	 * True when some wave's chip start time has passed but the wave is not yet marked as expired.
	 */
	public boolean hasAnyNewWaveExpired() {
		for(Wave w : this.waves) {
			if (!w.chipStartExpired() && w.hasChipStartTimeExpired()) {
				return true;
			}
		}
		return false;
	}
	
	public int getTagCount() {
		return this.tagCount;
	}
	public void setTagCount(int value) {
		this.tagCount = value;
	}
	
	public int getPcConnectionType() {
		return this.pcConnectionType;
	}
	public void setPcConnectionType(int value) {
		this.pcConnectionType = value;
	}
	public String getPcIpAddress() {
		return this.pcIpAddress;
	}
	public void setPcIpAddress(String value) {
		this.pcIpAddress = value;
	}
	
	public PhotoCellTimer.PhotoCellType getPcType() {
		return pcType;
	}
	public void setPcType(PhotoCellTimer.PhotoCellType pcType) {
		this.pcType = pcType;
	}
	
	public int getPcPort() {
		return this.pcPort;
	}
	public void setPcPort(int value) {
		this.pcPort = value;
	}
	
	public PhotoCellTimer getPcTimer() {
		return pcTimer;
	}
	public void setPcTimer(PhotoCellTimer pcTimer) {
		this.pcTimer = pcTimer;
	}
	
	public long getExternalClockDelta() {
		return this.externalClockDelta;
	}
	public void setExternalClockDelta(long value) {
		this.externalClockDelta = value;
	}
	
	public int getContextFlags() {
		return this.contextFlags;
	}
	public void setContextFlags(int value) {
		this.contextFlags = value;
	}
	
	public IpAddress[] getReaderAddresses() {
		return readerAddresses;
	}

	public void setReaderAddresses(IpAddress[] readerAddresses) {
		this.readerAddresses = readerAddresses;
	}

	public int getChipIdLength() {
		return chipIdLength;
	}

	public void setChipIdLength(int chipIdLength) {
		this.chipIdLength = chipIdLength;
	}

	public int getAggregatePeriod() {
		return aggregatePeriod;
	}

	public void setAggregatePeriod(int aggregatePeriod) {
		this.aggregatePeriod = aggregatePeriod;
	}

	public boolean isSuspendScrolling() {
		return suspendScrolling;
	}

	public void setSuspendScrolling(boolean suspendScrolling) {
		this.suspendScrolling = suspendScrolling;
	}

	public boolean isRecordActions() {
		return recordActions;
	}

	public void setRecordActions(boolean value) {
		this.recordActions = value;
	}
	
	public ArrayList<LapName> getLapNames() {
		return lapNames;
	}

	public void setLapNames(ArrayList<LapName> lapNames) {
		this.lapNames = lapNames;
	}
	
	public SourceType getSourceType() {
		return sourceType;
	}

	public void setSourceType(SourceType sourceType) {
		this.sourceType = sourceType;
	}
	
	public int getTimingPoints() {
		return timingPoints;
	}
	public void setTimingPoints(int timingPoints) {
		this.timingPoints = timingPoints;
	}
	
	public int getAntennaCount() {
		return antennaCount;
	}
	public void setAntennaCount(int antennaCount) {
		this.antennaCount = antennaCount;
	}
	
	public int getScanCodeLength() {
		return scanCodeLength;
	}
	public void setScanCodeLength(int scanCodeLength) {
		this.scanCodeLength = scanCodeLength;
	}
	
	public ScannerType getScannerType() {
		return scannerType;
	}
	public void setScannerType(ScannerType scannerType) {
		this.scannerType = scannerType;
	}
	
	public int getReaderTimeout() {
		return readerTimeout;
	}
	public void setReaderTimeout(int readerTimeout) {
		this.readerTimeout = readerTimeout;
	}
	
	public int getPcDeadTime() {
		return pcDeadTime;
	}
	public void setPcDeadTime(int pcDeadTime) {
		this.pcDeadTime = pcDeadTime;
	}

	public DeviceRole getRole() {
		return role;
	}
	
	public void setRole(DeviceRole role) {
		this.role = role;
	}
	
	public String getLanguage() {
		return this.language;
	}
	
	public void setLanguage(String language) {
		this.language = language;
	}
	
	
	public String getEmailNotes() {
		return emailNotes;
	}
	public void setEmailNotes(String emailNotes) {
		this.emailNotes = emailNotes;
	}
	
	public boolean isTimeOfDay() {
		return this.timeOfDay;
	}
	public void setTimeOfDay(boolean timeOfDay) {
		this.timeOfDay = timeOfDay;
	}
	
	public int getButtonKey() {
		return this.buttonKey;
	}
	public void setButtonKey(int buttonKey) {
		this.buttonKey = buttonKey;
	}
	
	public int getAltShiftCtrl() {
		return this.altShiftCtrl;
	}
	public void setAltShiftCtrl(int value) {
		this.altShiftCtrl = value;
	}
	
	public long getLastWsRacerId() {
		return this.lastWsRacerId;
	}
	public void setLastWsRacerId(long lastWsRacerId) {
		this.lastWsRacerId = lastWsRacerId;
	}
	
	public int getAntennaPower() {
		return antennaPower;
	}
	public void setAntennaPower(int antennaPower) {
		this.antennaPower = antennaPower;
	}
	public String getThirdGender() {
		return this.thirdGender;
	}
	public void setThirdGender(String value) {
		this.thirdGender = value;
	}
	public String getThirdGenderShort() {
		return this.thirdGenderShort;
	}
	public void setThirdGenderShort(String value) {
		this.thirdGenderShort = value;
	}
	public long getTemplateStartTime() {
		return this.templateStartTime;
	}
	public void setTemplateStartTime(long value) {
		this.templateStartTime = value;
	}
	
	
	/**
	 * Role of this device when synching; fromInteger falls back to Standalone for unknown codes.
	 */
	public enum DeviceRole {
		Standalone(0),
		Client(1),
		Server(2);
	    
		private final int intValue;
	    private static final Map<Integer, DeviceRole> intToEnum;
	    
	    static {
	        intToEnum = new HashMap<Integer, DeviceRole>();
	        for (DeviceRole type : EnumSet.allOf(DeviceRole.class))
	        	intToEnum.put(type.toInteger(), type);
	    }

	    DeviceRole(int c) {
	        this.intValue = c;
	    }
	    public int toInteger() {
	        return this.intValue;
	    }

	    public static DeviceRole fromInteger(int x) {
	    	DeviceRole type = intToEnum.get(x);
	        return type != null ? type : Standalone;
	    }
	}

	/**
	 * Use choices keyed by code; fromInteger returns null for unknown codes.
	 */
	public enum UseAs {
		AsIs(0),
		Template(1),
		CollectSplits(2),
		MergeStartlist(3),
		MergeResults(4);
	    
		private final int intValue;
	    private static final Map<Integer, UseAs> intToEnum;
	    
	    static {
	        intToEnum = new HashMap<Integer, UseAs>();
	        for (UseAs type : EnumSet.allOf(UseAs.class))
	        	intToEnum.put(type.toInteger(), type);
	    }

	    UseAs(int c) {
	        this.intValue = c;
	    }
	    public int toInteger() {
	        return this.intValue;
	    }

	    public static UseAs fromInteger(int x) {
	        return intToEnum.get(x);
	    }
	}
}

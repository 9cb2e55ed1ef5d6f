package com.fenraro.webscorerforandroid;

import android.os.Build;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A race with its settings and its child lists (distances, categories, waves, racers, taps, teams,
 * lap names). Many on/off settings are packed as bits in three longs, flags, options and
 * displayOptions, and each bit is given by one of the constants below.
 */
public class Race extends RaceHeader
{
    public static final int LAP_METRIC_NONE = 0;
    public static final int LAP_METRIC_KM = 1;
    public static final int LAP_METRIC_MILE = 2;

    public static final int TIMING_ACCURACY_1 = 1;
    /**
     * Same value as TIMING_ACCURACY_10, and the new-race constructor defaults accuracy to 10.
     */
    public static final int TIMING_ACCURACY = 10;
    public static final int TIMING_ACCURACY_10 = 10;
    public static final int TIMING_ACCURACY_100 = 100;
    public static final int TIMING_ACCURACY_1000 = 1000;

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

    public static final int RACE_TYPE_LOCAL = 0;
    public static final int RACE_TYPE_DOWNLOAD = 1;

    public static final int PC_CONNECTION_USB = 0;
    public static final int PC_CONNECTION_WIFI = 1;
    public static final int PC_CONNECTION_BLUETOOTH = 2;
    public static final int PC_CONNECTION_BLUETOOTH_LE = 3;

    public static final int TAG_HEUER_PORT = 7000;

    /**
     * Powers of two, so several search kinds can be OR-ed into one mask.
     */
    public static final int RACE_SEARCH_RACE = 1;
    public static final int RACE_SEARCH_STARTLIST = 2;
    public static final int RACE_SEARCH_REGISTRATION = 4;
    public static final int RACE_SEARCH_SERIES = 8;
    public static final int RACE_SEARCH_SELFTIMED = 16;

    private static final String DEFAULT_NAME = "Race timed on ";

    // Race flags
    public static final long RACE_FLAG_COMPLETED            = 0x00000001L;
    /**
     * Each flag must keep its own bit because all of them share the single long flags. Bits are
     * not listed in ascending order, so check the whole set before picking a new value.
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
    /**
     * Bits above 31 need the L suffix, or the literal would not fit in an int.
     */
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

    public static final long WS_TEMPLATEID = Long.MIN_VALUE;


    // Race options
    private static final long RACE_OPTION_START_LIST        = 0x000000000001L;
    /**
     * Option bits share the single long options and must stay distinct. They are not listed in
     * ascending order, so check the whole set before adding one.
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
     * Display bits share the single long displayOptions. A new race sets only
     * DISPLAY_OPTION_OVERALL.
     */
    private static final long DISPLAY_OPTION_OVERALL        = 0x000000000002L;
    private static final long DISPLAY_OPTION_ALL_RACERS     = 0x000000000004L;
    private static final long DISPLAY_OPTION_GENDER         = 0x000000000008L;
    private static final long DISPLAY_OPTION_EXCLUDE_TOPX   = 0x000000000010L;
    private static final long DISPLAY_OPTION_FASTER_DSQ     = 0x000000000020L;
    private static final long DISPLAY_OPTION_FASTER_NEGATIVE= 0x000000000040L;
    private static final long DISPLAY_OPTION_KEEP_ORDER     = 0x000000000080L;

    /**
     * Powers of two, so they can be combined into one load mask.
     */
    public static final int LOAD_NOOBJECTS      = 0;
    public static final int LOAD_DISTANCES      = 1;
    public static final int LOAD_CATEGORIES     = 2;
    public static final int LOAD_WAVES          = 4;
    public static final int LOAD_RACERS         = 8;
    public static final int LOAD_TAPS           = 16;
    public static final int LOAD_TEAMS          = 32;
    public static final int LOAD_TEAM2S         = 64;

    /**
     * Union of all LOAD_ bits: 1|2|4|8|16|32|64 = 127 = 0x7F. A new LOAD_ bit must be added here
     * too, or LOAD_ALL will not include it.
     */
    public static final int LOAD_ALL            = 0x7F;


    public static final int CF_LOCAL_LIVE = 1;

    /**
     * Connection settings for one reader. lynxSyncType defaults to the Internal sync type.
     */
    public static class IpAddress {
        public long id;
        public int port;
        public String address;
        public String manufacturer;
        public String lynxAddress;
        public int lynxPort;
        public int antennaPower;
        public int lynxSyncType = LynxConnector.LynxSyncType.Internal.toInteger();
        public int antennaCount;
    }


    /**
     * Start types keyed by display name. toString returns that name, not the constant name.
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
         * Filled in the static block, which runs after every constant is built, so the constructor
         * cannot use it.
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

        /**
         * Matches only the exact display name, such as "Mass". Any other string, or null, gives
         * null.
         */
        public static StartType fromString(String displayName) {
            return stringToEnum.get(displayName);
        }
    }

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

        /**
         * Unknown values give null, not Undefined, so callers must handle null.
         */
        public static WaveType fromInteger(int val) {
            return intToEnum.get(val);
        }
    }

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

        /**
         * Unknown values give null, not None.
         */
        public static SynchMode fromInteger(int val) {
            return intToEnum.get(val);
        }
    }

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

        /**
         * Unknown values give null.
         */
        public static ResultsOrder fromInteger(int val) {
            return intToEnum.get(val);
        }
    }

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

        /**
         * Unknown values give null.
         */
        public static TimingMode fromInteger(int val) {
            return intToEnum.get(val);
        }
    }

    public enum PaceMetric
    {
        /**
         * Off is -1, so the real metrics start at 0. fromInteger(-1) gives Off.
         */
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

        /**
         * Unknown values give null, not Off.
         */
        public static PaceMetric fromInteger(int val) {
            return intToEnum.get(val);
        }
    }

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

        /**
         * Unknown values give null.
         */
        public static SourceType fromInteger(int val) {
            return intToEnum.get(val);
        }
    }

    private StartType startType;
    private String url;
    private String language;
    private int accuracy;
    private WaveType waveType;
    private SynchMode synchMode;
    private ResultsOrder resultsOrder;
    private long options;
    private long displayOptions;
    private boolean suspendScrolling;
    private TimingMode timingMode;
    private TimingMode originalTimingMode;
    private PaceMetric paceMetric;
    private String description;
    private long startTime;
    private int startInterval;
    private long gen0TemplateId;
    private long lastWsRacerId;
    private int racersPerInterval;
    private String image;
    private double latitude;
    private double longitude;

    private String _collectedLaps;
    private String _recordedLaps;
    private String _seriesIds;
    private boolean adjustTimes;
    private int altShiftCtrl;
    private AssignmentMap amap;
    private int antennaPower;
    private int buttonKey;
    private ArrayList<Integer> collectedLaps;
    private int contextFlags;
    private long countDownTime;
    private TeamScores currentTeamScores;
    private String emailNotes;
    private long externalClockDelta;
    private long finishTime;
    private Flic2Listener flic2Listener;
    private int lapMetric;
    private LynxConnector lynxConnector;
    private PhotoCellTimer pcTimer;
    private long postedTime;
    private long raceStartTime;
    private IpAddress[] readerAddresses;
    private ArrayList<Integer> recordedLaps;
    private RFIDReader rfidReader;
    private ArrayList<Integer> seriesIds;
    private long startButtonTap;
    private long templateId;
    private long templateStartTime;
    private String thirdGender;
    private String thirdGenderShort;
    private long timeAdjustment;
    private boolean timeOfDay;
    private int timingPoints;
    private int type = 0;
    private int excludeTopN;
    /**
     * Final, so every constructor path must set it. The other constructors all delegate to the
     * three-argument one, which sets it.
     */
    private final AtomicInteger tapSequence;
    private int nextTap;
    private String deviceId;
    private String deviceType;
    private String appVersion;
    private String guid;
    private int peerId;
    private long flags;
    private boolean recordActions;
    private SourceType sourceType;
    private DeviceRole role;
    private RFIDReader.ReaderType chipTimingSystem;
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
     * A null raceName becomes DEFAULT_NAME followed by the device name. A null or empty rSource
     * gets a fresh UUID as the guid; otherwise rSource is kept as the guid.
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
        // Default options for a new race. The initForSplitTiming and initSimpleRace methods later
        // turn some of these off.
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

        // raceDate must be set before the time zone offset below, because the offset is taken at
        // that instant.
        raceDate = System.currentTimeMillis();
        deviceId = FenraroApplication.getInstance().deviceId();
        deviceType = Build.MANUFACTURER + " " + Build.MODEL;
        appVersion =  FenraroApplication.getInstance().getAppVersion();
        guid = TextUtils.isEmpty(rSource) ? RaceUtils.newUUID().toString() : rSource;

        TimeZone timeZone = TimeZone.getDefault();
        // Offset in milliseconds for raceDate itself, so daylight saving in effect on that date is
        // included.
        this.timeZone = timeZone.getOffset(raceDate);

        peerId = RaceUtils.getRandomId();
        // OR-ed in because flags starts at 0. The promo check below may add one more bit.
        flags |= RACE_FLAG_MASTER_ACCEPT_DATA
                | RACE_FLAG_HELPER_AUTOMODE;
        if (FenraroApplication.getInstance().isPromo())
            flags |= RACE_FLAG_TIMED_WITH_FAN;

        recordActions = true;
        sourceType = SourceType.NewRace;


        role = DeviceRole.Standalone;
        chipTimingSystem = RFIDReader.ReaderType.LLRP;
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


        // These objects get this before the lists below exist, so their constructors must not read
        // distances, racers or the other lists.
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
     * Adds one default distance and saves it. Calling it twice adds a second default distance.
     */
    public void init()
    {
        Distance distance = Distance.createDefault(this);
        distances.add(distance);
        distance.save();
    }

    /**
     * Creates a mass-start race with the default name.
     */
    public static Race createNewRace()
    {
        return createNewRace(null, StartType.Mass);
    }

    public static Race createNewRace(String raceName, StartType startType)
    {
        Race race = new Race(raceName, startType);
        // The race is stored before init stores its default distance.
        race.save(false);
        race.init();
        return (race);
    }

    /**
     * A null race is ignored.
     */
    public static void deleteRace(Race race)
    {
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
            if (!raceName.endsWith(suffix))
            {
                String newName = String.format("%s %s", raceName, suffix);
                // Cuts the race name so the name, a space and the suffix fit in
                // MAX_RACENAME_LEGTH. The cut point works out to 49 minus the suffix length.
                // Example: a 45-character name and the 7-character suffix "(Pixel)" give 53
                // characters. The name is cut to 42 characters, and 42 + 1 + 7 = 50. The trim can
                // make the result shorter still.
                if (newName.length() > MAX_RACENAME_LEGTH)
                {
                    try
                    {
                        newName = String.format("%s %s", newName.substring(0, raceName.length() - (newName.length() - MAX_RACENAME_LEGTH)).trim(), suffix);
                    }
                    catch (IndexOutOfBoundsException e)
                    {
                        // The cut index is negative only when the suffix alone is longer than 49
                        // characters. In that case the name is left unchanged, without the suffix.
                        newName = getRaceName();
                    }
                }
                setRaceName(newName);
            }
        }
    }

    /**
     * Turns this race into an interval-start split-timing race. It switches off relay, chip,
     * scanner, button, lap, result and racer-detail options, then saves.
     */
    public void initForSplitTiming()
    {
        // relayRace() must be read here, before setRelayRace(false) below clears it. Otherwise the
        // racers of a relay race would be kept.
        if (relayRace())
            deleteAllRacers(0);
        timingMode      = TimingMode.Normal;
        startType       = StartType.Interval;
        // Keeps 1 or 2 racers per interval. Any larger value goes back to 1.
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
        // timeLimited() must be read before setTimeLimited(false) below. Lap counts go to 0 and
        // are saved only when the race was time limited.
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
        // Split timing uses accuracy 1. initSimpleRace sets it back to 10.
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
     * Builds on the split-timing setup, then switches to a mass start without a start list,
     * categories or distances. All racers are deleted whether or not the race was a relay.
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
}

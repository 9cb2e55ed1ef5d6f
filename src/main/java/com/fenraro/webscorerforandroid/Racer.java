/*
 * Models one competitor in a race: identity, entry data, timing state, laps, penalties and result
 * ordering, all persisted through the application database helper. Lap and penalty lists are
 * loaded lazily from the database and guarded by the instance lock. The add and remove methods
 * keep distance, category, wave and team links two-way, and they save when an id changes. Timing
 * reads go through isValidLapTime and validateLapTime, and lap numbering goes through nextLap and
 * previousLap. Ordering combines race time or the best lap with handicap and then penalties in
 * getOrderTime. Status and flags are bit sets; save may also queue a live action for the remote
 * service.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.fenraro.llrplib.LLRPUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

public class Racer extends RaceObject {
    /**
     * Bit codes returned by isConfigured; it returns on the first failing check, so a caller gets
     * exactly one of these per call, never a combination.
     */
    public static final int ERROR_NO_ERROR = 0;
    public static final int ERROR_NO_BIB = 0x0001;
    public static final int ERROR_NO_NAME = 0x0002;
    public static final int ERROR_NO_INTERVAL = 0x0004;
    public static final int ERROR_NO_DISTANCE = 0x0008;
    public static final int ERROR_NO_CATEGORY = 0x0010;
    public static final int ERROR_NO_WAVE = 0x0020;
    public static final int ERROR_NO_AGE = 0x0040;
    public static final int ERROR_NO_GENDER = 0x0080;
    public static final int ERROR_NO_CHIPID = 0x0100;
    public static final int ERROR_NOT_CHECKEDIN = 0x0200;
    public static final int ERROR_NO_PREDICTED_TIME = 0x0400;
    public static final int ERROR_INVALID_CHIPID = 0x0800;
    public static final int ERROR_INVALID_HEXCHIPID = 0x01000;

    /**
     * Length limits for callers to apply; the setters in this class store values exactly as given.
     */
    public static final int MAX_RACERNAME_LEGTH = 40;
    public static final int MAX_BIBTEXT_LENGTH = 15;
    public static final int MAX_RFID_LENGTH = 40;
    public static final int MAX_INFO_LENGTH = 256;
    public static final int MAX_EMAIL_LENGTH = 255;

    /**
     * Bits of the status field; several can be set at once, e.g. STARTED together with DNF.
     * statusToInt and statusFromInt map only the DNS, DNF and DSQ bits to the codes 1, 2 and 3.
     */
    public static final int RACER_STATUS_STARTED = 0x0001;
    public static final int RACER_STATUS_FINISHED = 0x0002;
    public static final int RACER_STATUS_DNS = 0x0004;     // Not Started
    public static final int RACER_STATUS_DSQ = 0x0008; // Disqualified
    public static final int RACER_STATUS_DNF = 0x0010; // Not Finished
    public static final int RACER_STATUS_UNKNOWN = 0x0020;

    /**
     * Bits of the flags field; resetFlags keeps only CHECKED_IN, and setStartTimeUpdated(true)
     * also sets CREATE_START_TAP.
     */
    public static final long RACER_FLAGS_CHECKED_IN = 0x0001L;
    public static final long RACER_FLAGS_ZOMBIE = 0x0002L;
    public static final long RACER_FLAGS_TIME_PENDING = 0x0004L;
    public static final long RACER_FLAGS_CORRECTION_ALLOWED = 0x0008L;
    public static final long RACER_FLAGS_SWAP_SURCE = 0x0010L;
    public static final long RACER_FLAGS_START_TIME_UPDATED = 0x0020L;
    public static final long RACER_FLAGS_CREATE_START_TAP = 0x0040L;
    public static final long RACER_FLAGS_UNKNOWN_RACER = 0x0080L;
    public static final long RACER_FLAGS_UNVALIDATED_LAPS = 0x0100L;
    public static final long RACER_FLAGS_RECORD_START = 0x0200L;
    public static final long RACER_FLAGS_MODIFIED = 0x0400L;
    /**
     * The selectable genders; None is left out because isConfigured treats it as missing.
     */
    public static final Racer.Gender[] GENDERS = {Racer.Gender.Female, Racer.Gender.Male, Racer.Gender.FemaleMale};
    /**
     * Option bits for isConfigured(int): IGNORE_DNS accepts a DNS racer at once, IGNORE_CHECKIN
     * skips the check-in test and IGNORE_CHIPID skips every chip id test.
     */
    public static final int VALIDATE_IGNORE_DNS = 0x01;
    public static final int VALIDATE_IGNORE_CHECKIN = 0x02;
    public static final int VALIDATE_IGNORE_CHIPID = 0x04;
    public static final String FIRSTNAME_PROPERTY_NAME = "FirstName";
    public static final String LASTNAME_PROPERTY_NAME = "LastName";
    public static final String INFO3_PROPERTY_NAME = "Info3";
    public static final String INFO4_PROPERTY_NAME = "Info4";
    public static final String INFO5_PROPERTY_NAME = "Info5";
    
    /**
     * Each constant carries an integer code for storage and a one-letter code for display; None
     * displays as an empty string.
     */
    public enum Gender {
        None(0, ""),
        Female(1, "F"),
        Male(2, "M"),
        FemaleMale(3, "U");

        private final int intValue;
        private final String shortName;
        /**
         * Enum constants are built before this static field, so the static block below fills the
         * map only after both exist; it must stay after this declaration because static
         * initializers run in textual order.
         */
        private static final Map<Integer, Gender> intToEnum = new HashMap<Integer, Gender>();

        Gender(int intValue, String shortName) {
            this.intValue = intValue;
            this.shortName = shortName;
        }

        static {
            for (Gender gender : Gender.values())
                intToEnum.put(gender.toInteger(), gender);
        }

        public int toInteger() {
            return intValue;
        }

        /**
         * Returns null for any code other than 0 to 3, since the map holds only the four
         * constants.
         */
        public static Gender fromInteger(int value) {
            return intToEnum.get(value);
        }
        
        public String toShortString() {
            return shortName;
        }
    }

    /**
     * Uses the same integer-code lookup as Gender. isRelayTeam tests for RelayTeam, and save never
     * sends live actions for RelayTeamMember.
     */
    public enum RacerType {
        Racer(0),
        RelayTeam(1),
        RelayTeamMember(2),
        ;

        private final int intValue;
        private static final Map<Integer, RacerType> intToEnum = new HashMap<Integer, RacerType>();

        RacerType(int intValue) {
            this.intValue = intValue;
        }

        static {
            for (RacerType type : RacerType.values())
                intToEnum.put(type.toInteger(), type);
        }

        public int toInteger() {
            return intValue;
        }

        public static RacerType fromInteger(int value) {
            return intToEnum.get(value);
        }
    }


    /**
     * Elapsed race time in milliseconds; getOrderTime uses it directly unless the race excludes
     * laps or is time-limited.
     */
    private long raceTime;
    /**
     * Cached laps, replaced wholesale by loadLaps. Most readers load from the database when the
     * list is empty, and they touch it under synchronized(this).
     */
    private ArrayList<Lap> laps;

    /**
     * Shared default accuracy for the static formatters that take no accuracy argument.
     */
    public static int timingAccuracy = 10;

    /**
     * Each link is kept as a stored id plus the resolved object; inflate turns ids into objects,
     * and the add and remove methods update both.
     */
    protected long teamId;
    protected Team team;
    protected RacerType type = RacerType.Racer;
    private long categoryId;
    protected Category category;

    /**
     * Numeric bib, used when the race does not use alphanumeric bibs; a value of 0 or less means
     * no bib.
     */
    private int bib;
    /**
     * Bib used when race.isAlphaNumBibs(); null or empty means no bib.
     */
    private String textBib;
    /**
     * Remote id; while it is 0 on an existing racer, save delays the live update instead of
     * sending it.
     */
    private int wsRacerId;
    private int age;
    private long dateOfBirth;
    private Gender gender;
    private Team team2;
    /**
     * Start slot; -1 means unassigned, and isConfigured reports ERROR_NO_INTERVAL for interval or
     * pursuit races while it is negative.
     */
    private int interval;
    /**
     * Slot restored by restart when it is 0 or more.
     */
    private int originalInterval;
    /**
     * Falls back to the database id on first setId or getPeerId while still 0; the id is narrowed
     * to int.
     */
    private int peerId;
    private long distanceId;
    protected Distance distance;

    private long waveId;
    private Wave wave;
    private int status;
    private long statusUpdateTime;
    private long flags;
    private long team2Id;
    /**
     * Lap in progress: laps 1 to currentLap - 1 are complete, so getLastLap reads currentLap - 1
     * and 1 means nothing is done yet.
     */
    private int currentLap;
    private int startTimingPoint;
    private long currentTime;
    /**
     * Milliseconds from the race start time (getAbsoluteStartTime adds race.getStartTime()); -1
     * means not set.
     */
    private long startTime;
    private long finishTime;
 	private long gateTime;
   	private long liveId;

	private int relayLeg;
    private Tap pendingTap;
   	/**
   	 * Read and replaced under the instance lock by setTimer, cancelTimer and isTimerRunning.
   	 */
   	private Timer timer;

    /**
     * Stored count; lapsBehind() returns this, clamped at 0, unless the distance is time-limited.
     */
    private int lapsBehind;
    private long predictedTime;
    private ArrayList<RacerPenalty> penalties;
	private int place;
	private String email;
	private String info1;
	private String info2;
    private long teamPoints;
    private SeriesRaceResult seriesResults;
	private String rfidTag;
	private String rfidTag2;
	private int userId;
	private long seriesRaceId;
 	/**
 	 * Handicap factor or amount; 0 means unset, and for handicap types 3 and 4 applyHandicap fills
 	 * it from ageHandicap on first use.
 	 */
 	private double handicap;
 	/**
 	 * When false, save records no live action for this racer.
 	 */
 	private boolean recordActions;

 	/**
 	 * Null until first needed, then loaded from the database by getProperties, addProperty,
 	 * deleteProperty or cloneProperties.
 	 */
 	private HashMap<String, RacerProperty> properties;

 	/**
 	 * Once true, save returns immediately, so no further writes reach the database through it.
 	 */
 	private boolean deleted;

    /**
     * Id 0 marks the racer as new, so the first save inserts it. startTime -1 and interval -1 mean
     * unset, and gender None means missing for validation.
     */
    public Racer(Race inRace) {
        super(0, null);
        raceId = inRace.getId();
        race = inRace;
        laps = new ArrayList<Lap>();
        penalties = new ArrayList<RacerPenalty>();
        raceTime = 0;
        interval = -1;
        originalInterval = -1;
        startTime = -1;
        gender = Gender.None;
        recordActions = true;
        liveId = 0;
        lapsLoaded = false;
    }

    /**
     * Saves and allows a live action.
     */
    public void save(boolean saveChildren) {
        save(saveChildren, true);
    }

    public void save(boolean saveChildren, boolean sendLiveAction) {
    	// A deleted racer must not be inserted again or updated.
    	if (deleted) return;

    	DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
        // Captured before the insert, which presumably assigns the id, so the live action below
        // can still tell Add from Update.
        boolean isNew = (id == 0);

    	if (isNew) {
    		db.insertRacer(this);
    	}
    	else {
   			db.updateRacer(this);
    	}

    	// Penalties are written only when the race uses penalties; series results are saved
    	// regardless of saveChildren.
    	if (saveChildren) {
		  for (Lap lap : laps) {
             lap.save();
          }

		  if (race.penalties()) {
	          for (RacerPenalty penalty : penalties) {
                 penalty.save();
             }
		  }
    	}

        if (seriesResults != null) {
            seriesResults.save();
        }

        // Live actions go out only for racers other than relay team members, and only while this
        // racer and the race record actions and the race is live and active.
        if ((type != RacerType.RelayTeamMember) && sendLiveAction) {
            if (isRecordActions() && getRace().isRecordActions() && getRace().liveRace() && getRace().isRaceActive()) {
                // An existing racer without a remote id cannot be updated remotely yet. The update
                // is retried once on the main thread after 5000 ms, and it is dropped if the id
                // still is 0 then.
                if (!isNew && (wsRacerId == 0)) {
                    Log.d("saveRacer", String.format("%s has no wsid, retry live action after 5s", getNameOrBib()));
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (wsRacerId != 0) {
                            Log.d("saveRacer", String.format("%s now has wsid, retrying live action", getNameOrBib()));
                            LiveAction.recordLiveActionAndIncrementVersion(this, LiveAction.ActionType.Update);
                        }
                    }, 5000);
                    return;
                }
                // A racer whose id was 0 before the save is reported as Add, and any other racer
                // as Update.
                LiveAction.recordLiveAction(this, isNew ? LiveAction.ActionType.Add : LiveAction.ActionType.Update);
            }
    	}
    }

    /**
     * Writes only the racer row: no laps, penalties, series results or live action. The property
     * methods use it to get an id before writing property rows.
     */
    public void _save() {
        DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
        if (id == 0)
            db._insertRacer(this);
        else
            db.updateRacer(this);
    }

    public void savePostChanges() {
        FenraroApplication.getInstance().getDatabase().updateRacerPostData(this);
    }

    /**
     * Resolves stored ids into objects of the given race after loading. A missing or unknown
     * distance falls back to the race default. Because the stored ids already match, the add calls
     * below normally only link objects and skip saving. The exceptions are the default-distance
     * fallback and categoryId 0, which do save.
     */
    public void inflate(Race inRace) {
        race = inRace;
        if (distanceId != 0) {
            Distance inflatedIistance = race.getDistance(distanceId);
            if (inflatedIistance != null) {
                addToDistance(inflatedIistance);
            }
        }

        if (distance == null) { // default distance
            addToDistance(race.getDefaultDistance());
        }

        if (categoryId != 0) {
            Category inflatedCategory  = race.getCategory(categoryId);
            if (inflatedCategory != null) {
                addToCategory(inflatedCategory);
            }
        }

        if (waveId != 0) {
            Wave inflatedWave  = race.getWave(waveId);
            if (inflatedWave != null) {
                addToWave(inflatedWave);
            }
        }

        if (teamId != 0) {
            Team inflatedTeam  = race.getTeam(teamId, Team.TeamType.Team);
            if (inflatedTeam != null) {
                addToTeam(inflatedTeam);
            }
        }

        // getTeam with Team2 returns a team of that type, so addToTeam takes its Team2 branch and
        // leaves the primary team link untouched.
        if (team2Id != 0) {
            Team inflatedTeam  = race.getTeam(team2Id, Team.TeamType.Team2);
            if (inflatedTeam != null) {
                addToTeam(inflatedTeam);
            }
        }
    }

    public void deflate() {
    }

    /**
     * Returns false here, so isConfigured reports ERROR_NO_CHIPID for a relay team whenever chip
     * checks run, unless a subclass overrides this.
     */
    protected boolean validateTeamChipId() {
        return false;
    }


    /**
     * Returns the racer to its pre-start state and deletes all lap and penalty rows. With
     * clearDnsStatus false, a DNS racer keeps only the DNS bit; otherwise every status bit clears.
     * Flags keep only check-in. Ends with save(false), which may send a live update.
     */
    public void restart(boolean clearDnsStatus, boolean clearWsId) {
    	if (!clearDnsStatus && this.DNS())
            resetStatus();
    	else
            setStatus(0);
    	resetFlags();

        setStartTime(-1);
        setFinishTime(0);
        if (clearWsId)
            setWsRacerId(0);

        // Restores the original slot only when one was recorded; otherwise the current interval
        // stays.
        if (originalInterval >= 0)
            interval = originalInterval;
        
        setCurrentLap(0);
        setCurrentTime(0);
        setRaceTime(0);
        setGateTime(0);

        setPendingTap(null);
        
		deleteAllLaps();
		deleteAllPenalties();

        save(false);
    }

    /**
     * Converts the two booleans into VALIDATE_ bits; this overload never sets
     * VALIDATE_IGNORE_CHIPID.
     */
    public int isConfigured(boolean ignoreDNS, boolean ignoreCheckIn) {
        int flags = 0;
        if (ignoreDNS)
           flags = flags | VALIDATE_IGNORE_DNS;
        if (ignoreCheckIn)
            flags = flags | VALIDATE_IGNORE_CHECKIN;

        return isConfigured(flags);
    }

    /* Returns ERROR_NO_ERROR if racer is valid for the scoring method being used
     */
    public int isConfigured(int flags) {
        // With IGNORE_DNS, a DNS racer passes without any other check.
        if (((flags & VALIDATE_IGNORE_DNS)  != 0) && DNS())
            return ERROR_NO_ERROR;

        // Check Bib
        if (race.useBibs() && !hasBib()) {
            return ERROR_NO_BIB;
        }

        // Check name only if used in start list
        if (race.useNames() && race.useStartList() && TextUtils.isEmpty(name)) {
            return ERROR_NO_NAME;
        }

        // Check interval
        if (race.isIntervalOrPursuit() && (interval < 0)) {
            return ERROR_NO_INTERVAL;
        }

        // Check distance
        if (race.multiDistance() && (distance == null || distance.isDefault())) {
            return ERROR_NO_DISTANCE;
        }

        // Check category
        if (race.multiCategory() && (category == null)) {
            return ERROR_NO_CATEGORY;
        }

        // Check wave
        if (race.isWaveStart() && (wave == null)) {
            return ERROR_NO_WAVE;
        }

        // Chip checks are skipped when the bib itself serves as the chip id. A relay team defers
        // to validateTeamChipId, and any other racer needs a non-empty rfidTag.
        if (race.chipTiming() && !race.bibIsChipId() && ((flags & VALIDATE_IGNORE_CHIPID) == 0)) {
            if (isRelayTeam()) {
                if (!validateTeamChipId()) {
                    return ERROR_NO_CHIPID;
                }
            }  else if (TextUtils.isEmpty(rfidTag)) {
                return ERROR_NO_CHIPID;
            } else {
                // With a configured length, e.g. 24, rfidTag must be exactly 24 characters.
                // rfidTag2 is held to the same length only when the race uses two or more tags and
                // rfidTag2 is set; a length of 0 or less disables the test.
                int length = race.getChipIdLength();
                if ((length > 0) && ((rfidTag.length() != length) ||
                        ((race.getTagCount() >= 2) && !TextUtils.isEmpty(rfidTag2) && (rfidTag2.length() != length)))) {
                    return ERROR_INVALID_CHIPID;
                }
                // Each tag, trimmed by RFIDToTag, must pass LLRPUtils.validHexString; the second
                // tag is checked under the same conditions as its length.
                if (race.isHexChipId()) {
                    if (!LLRPUtils.validHexString(RFIDToTag(rfidTag))) {
                        return ERROR_INVALID_HEXCHIPID;
                    }
                    if ((race.getTagCount() >= 2) && !TextUtils.isEmpty(rfidTag2) && !LLRPUtils.validHexString(RFIDToTag(rfidTag2))) {
                        return ERROR_INVALID_HEXCHIPID;
                    }
                }
            }
        }

        // Check age
        if (race.ageOrYear() && (!race.isAgeYobOptional() && (age <= 0))) {
            return ERROR_NO_AGE;
        }

        // Check gender
        if (race.racerGender() && (gender == Gender.None)) {
            return ERROR_NO_GENDER;
        }

        // Check predicted time
        if ((race.getResultsOrder() == Race.ResultsOrder.PredictedTime) && (predictedTime == 0)) {
        	return ERROR_NO_PREDICTED_TIME;
        }

        // Check check-in
        if (((flags & VALIDATE_IGNORE_CHECKIN) == 0) && race.checkInRequired() && !checkedIn()) {
            return ERROR_NOT_CHECKEDIN;
        }


        return ERROR_NO_ERROR;
    }

    /**
     * Keeps the trailing chip-length characters of a longer tag, e.g. length 4 turns "ABCDEF" into
     * "CDEF"; shorter or equal tags, or a length of 0 or less, are returned unchanged.
     */
    private String RFIDToTag(String tag) {
        if ((race.getChipIdLength() > 0) && (race.getChipIdLength() < tag.length())) {
            return tag.substring(tag.length() - race.getChipIdLength());
        }
        return tag;
    }

    public Lap createLap(int num, long time, long tapTime) {
    	return createLap(num, time, tapTime, false);
    }

    /**
     * The cache is reloaded first when empty. Adding to an empty list without this would make it
     * non-empty, and later getLap calls would then never load the stored laps.
     */
    public Lap createLap(int lapNumber, long time, long tapTime, boolean timeAdjusted) {
        synchronized(this) {
            if (laps.isEmpty()) {
                loadLaps(true);
            }
        }
        return createNewLap(lapNumber, time, tapTime, timeAdjusted);
    }

    public Lap createNewLap(int num, long time, long tapTime) {
      return createNewLap(num, time, tapTime, 0);
    }

    /**
     * A time-adjusted lap is stored with flags value 1 and any other lap with 0.
     */
    public Lap createNewLap(int num, long time, long tapTime, boolean timeAdjusted) {
      return createNewLap(num, time, tapTime, timeAdjusted ? 1 : 0);
    }

    /**
     * Saves the lap, then appends it under the lock; it neither loads existing laps nor checks for
     * a lap with the same number.
     */
    public Lap createNewLap(int num, long time, long tapTime, long flags) {
    	Lap lap = new Lap(raceId, id, num);
        lap.setTime(time);
        lap.setTapTime(tapTime);
        lap.setFlags(flags);
        lap.setRacer(this);
        synchronized(this) {
          lap.save();
          laps.add(lap);
        }
        return lap;
	}

    /**
     * Same as createNewLap but without saving; the caller persists the lap.
     */
    public Lap _createNewLap(int num, long time, long tapTime, long flags) {
        Lap lap = new Lap(raceId, id, num);
        lap.setTime(time);
        lap.setTapTime(tapTime);
        lap.setFlags(flags);
        lap.setRacer(this);
        synchronized(this) {
            laps.add(lap);
        }
        return lap;
    }

    /**
     * Builds a lap linked to this racer without saving it, adding it to the list or setting flags.
     */
    public Lap createLapOnly(int num, long time, long tapTime) {
    	Lap lap = new Lap(raceId, id, num);
        lap.setTime(time);
        lap.setTapTime(tapTime);
        lap.setRacer(this);
        return lap;
	}

    /**
     * Makes room when the number is taken: the occupying lap and each later lap in the chain move
     * up one number via nextLap. The next lap is fetched before renumbering the current one, or
     * getLap would find the just-renumbered lap again. Without computeTime the displaced lap keeps
     * only the remainder; e.g. inserting lap 3 of 50000 over a 120000 lap 3 leaves lap 4 at 70000.
     * Nothing here is saved.
     */
    public void insertLap(Lap lap, boolean computeTime) {
        synchronized (this) {
            Lap oldLap = getLap(lap.getNumber());
            if (oldLap != null) {	// Need to shuffle lap numbers
                if (!computeTime)
                    oldLap.setTime(oldLap.getTime() - lap.getTime());
                while (oldLap != null) {
                    Lap prevLap = getLap(nextLap(oldLap.getNumber()));
                    oldLap.setNumber(nextLap(oldLap.getNumber()));
                    oldLap = prevLap;
                }

            }
           laps.add(lap);
           Collections.sort(laps, new LapNumberComparator());
        }
    }

    /**
     * Folds a lap into the next one and closes the gap. E.g. laps 1 to 4 with currentLap 5:
     * merging lap 2 (30000) deletes it, and lap 3 becomes 70000. The loop then renumbers lap 3 to
     * 2 and lap 4 to 3, and currentLap becomes 4. Neither the merged time nor the new numbers are
     * saved here.
     */
    public void mergeLap(Lap lap) {
        Lap nextLap = getLap(nextLap(lap.getNumber()));
        deleteLap(lap);
        if (nextLap != null) {
            nextLap.setTime(nextLap.getTime() + lap.getTime());
            for (int i = nextLap.getNumber(); i < currentLap; i++) {
                Lap prevLap = getLap(i);
                if (prevLap != null)
                    prevLap.setNumber(prevLap.getNumber() - 1);
            }
        }

        currentLap = previousLap();
    }

	/**
	 * Deletes every cached lap row and clears lapsLoaded, so the next load reads the database
	 * again.
	 */
	public void deleteAllLaps() {
	    DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
	    synchronized(this) {
	        for (Lap lap : laps)
	        	db.deleteLap(lap.getId());
	        laps.clear();
            lapsLoaded = false;
	    }
	}

    public boolean deleteLap(Lap lap) {
        boolean deleted = false;
        synchronized(this) {
          // The row is deleted only when the lap was in the cached list.
          deleted = laps.remove(lap);
        }
        if (deleted)
            FenraroApplication.getInstance().getDatabase().deleteLap(lap.getId());
        return deleted;
    }

    /**
     * Set only once the race is completed; while a race runs, loadLaps(false) rereads the database
     * each time it is called.
     */
    private boolean lapsLoaded = false;

    public void loadLaps(boolean reload) {
        if (!lapsLoaded || reload) {
    	    // Replaces the list object, so any reference a caller held to the old list stops
    	    // tracking the racer.
    	    laps = FenraroApplication.getInstance().getDatabase().getLaps(this);
            if (race.completed())
                lapsLoaded = true;
        }
	}

    /**
     * Joins a non-default distance name and, in multi-category races, the category name with " -
     * ", e.g. "10K - M40"; it returns an empty string when neither applies.
     */
    public String formatDistanceCategory() {
    	String distCat = "";

    	if ((distance != null) && !distance.isDefault())
    		distCat += distance.getName();

    	if (race.multiCategory() && (category != null)) {
    		if (distCat.length() != 0)
    			distCat += " - ";
    		distCat += category.getName();
    	}

    	return distCat;
    }

    /**
     * A null distance falls back to the race default. Moving from distance 5 to 7 unlinks from 5
     * without saving, links to 7, saves and returns true. Relinking the same non-zero id when only
     * the object was missing, as inflate does, returns false without saving.
     */
    public boolean addToDistance(Distance inDistance) {
        if (inDistance == null)
            inDistance = race.getDefaultDistance();

        long oldDistanceId = distanceId;
        if ((inDistance != null) && ((distanceId != inDistance.getId()) || (distance == null))) {
            if (distance != null)
                this.removeFromDistance(false);
            inDistance.add(this);
            distanceId = inDistance.getId();
            distance = inDistance;

            if ((oldDistanceId == distanceId) && (distanceId != 0))
                return false;
            save(false);
            return true;
        }

        return false;
    }

    /**
     * Links without unlinking any previous distance and without saving.
     */
    public void _addToDistance(Distance inDistance) {
        if (inDistance != null) {
            inDistance.add(this);
            distanceId = inDistance.getId();
            distance = inDistance;
        }
    }

    /**
     * The save flag lets callers that relink at once, such as addToDistance, skip an intermediate
     * write.
     */
    public void removeFromDistance(boolean save) {
        if (distance != null) {
            distance.remove(this);
            distance = null;
            distanceId = 0;

            if (save)
                this.save(false);
        }
    }

    /**
     * Returns early when already linked to a category with the same id. A null argument only
     * removes the current category and saves. A category with a different id, or any link while
     * categoryId is 0, is linked and saved.
     */
    public void addToCategory(Category inCategory) {
        if ((inCategory != null) && (categoryId == inCategory.getId()) && (category != null))
            return;

        // Only one category
        long oldCategoryId = categoryId;
        if (category != null)
            this.removeFromCategory(false);

        if (inCategory != null) {
            inCategory.add(this);
            categoryId = inCategory.getId();
            category = inCategory;
        }

        if ((inCategory == null) || (oldCategoryId != inCategory.getId()) || (categoryId == 0))
            this.save(false);
    }

    /**
     * Links without unlinking any previous category and without saving.
     */
    public void _addToCategory(Category inCategory) {
        if (inCategory != null) {
            inCategory.add(this);
            categoryId = inCategory.getId();
            category = inCategory;
        }
    }

    public void removeFromCategory(boolean save) {
        if (category != null) {
            category.remove(this);
            category = null;
            categoryId = 0;

            if (save)
                this.save(false);
        }
    }

    /**
     * Follows the same rules as addToCategory: early return when already linked, null unlinks and
     * saves, and a changed id saves.
     */
    public void addToWave(Wave inWave) {
        if ((inWave != null) && (waveId == inWave.getId()) && (wave != null))
            return;

        // Only one wave
        long oldWaveId = waveId;
        if (wave != null)
            this.removeFromWave(false);

        if (inWave != null) {
            inWave.add(this);
            waveId = inWave.getId();
            wave = inWave;
        }

        if ((inWave == null) || (oldWaveId != inWave.getId()) || (waveId == 0))
            this.save(false);
    }

    /**
     * Uses the wave's _add rather than add, and neither unlinks a previous wave nor saves.
     */
    public void _addToWave(Wave inWave) {
        if (inWave != null) {
            inWave._add(this);
            waveId = inWave.getId();
            wave = inWave;
        }
    }

    public void removeFromWave(boolean save) {
        if (wave != null) {
            wave.remove(this);
            wave = null;
            waveId = 0;

            if (save)
                this.save(false);
        }
    }

    /**
     * Picks the wave keyed by the distance id, the category id, or both, according to the race
     * wave type. Custom waves and a missing match leave the current wave unchanged.
     */
    public void autoAssignWave() {
        if (race.getWaveType() == Race.WaveType.Custom)
            return;

        if (race.getWaveType() == Race.WaveType.Distance) {
            if (distance != null) {
                Wave inWave = race.findWave(distance.getId(), 0);
                if (inWave != null)
                    addToWave(inWave);
            }
        } else if (race.getWaveType() == Race.WaveType.Category) {
            if (category != null) {
                Wave inWave = race.findWave(category.getId(), 0);
                if (inWave != null)
                    addToWave(inWave);
            }
        } else if (race.getWaveType() == Race.WaveType.DistCat) {
            if ((distance != null) && (category != null)) {
                Wave inWave = race.findWave(distance.getId(), category.getId());
                if (inWave != null)
                    addToWave(inWave);
            }
        }
    }

    /**
     * Routes by team type, so a racer holds one primary team and one Team2 at the same time. A
     * null team is ignored, and the racer is saved only when the id of that slot changes.
     */
    public void addToTeam(Team inTeam) {
        if (inTeam == null)
            return;

        long oldTeamId;
        if (inTeam.getType() == Team.TeamType.Team) {
            oldTeamId = teamId;
            if (team != null)
                this.removeFromTeam(false);
            inTeam.add(this);
            teamId = inTeam.getId();
            team = inTeam;
        } else {    // Team2
            oldTeamId = team2Id;
            if (team2 != null)
                this.removeFromTeam2(false);
            inTeam.add(this);
            team2Id = inTeam.getId();
            team2 = inTeam;
        }

        if (oldTeamId != inTeam.getId())
            this.save(false);
    }

    /**
     * Unlike addToTeam, it has no null check, no unlinking of the old team and no save.
     */
    public void _addToTeam(Team inTeam) {
        if (inTeam.getType() == Team.TeamType.Team) {
            inTeam.add(this);
            teamId = inTeam.getId();
            team = inTeam;
        } else {  // Team2
            inTeam.add(this);
            team2Id = inTeam.getId();
            team2 = inTeam;
        }
    }

    public void removeFromTeam(boolean save) {
        if (team != null) {
            team.remove(this);
            team = null;
            teamId = 0;

            if (save)
                this.save(false);
        }
    }

    public void removeFromTeam2(boolean save) {
        if (team2 != null) {
            team2.remove(this);
            team2 = null;
            team2Id = 0;

            if (save)
                this.save(false);
        }
    }

    /**
     * Compares only primary teams by id; Team2 membership is ignored.
     */
    public boolean sameTeam(Racer racer) {
        return ((team != null) &&
                (racer != null) &&
                (racer.getTeam() != null) &&
                (team.getId() == racer.getTeam().getId()));
    }

    // Copies timing state and laps from another member of this racer's team
    public void initFromMyTeam() {
    	if (team == null)
    		return;

    	// Laps are cleared even when no other member is found, so a lone member ends with no laps.
    	deleteAllLaps();

    	for (Racer member : team.getMembers()) {
    		if (member == this)
    			continue;

    		setCurrentLap(member.getCurrentLap());
    		setRaceTime(member.getRaceTime());
    		setCurrentTime(member.getCurrentTime());
    		setStartTime(member.getStartTime());
    		setFinishTime(member.getFinishTime());
    		setFinished(member.finished());
    		setStarted(member.started());
    		setDNS(member.DNS());
    		setDNF(member.DNF());
    		setDSQ(member.DSQ());

    		setLapsBehind(member.getLapsBehind());

            // Copies completed laps 1 to currentLap - 1 as new saved laps flagged as
            // time-adjusted; missing laps are skipped.
            for (int i = 1; i < member.getCurrentLap() ;i++) {
                Lap src = member.getLap(i);
                if (src != null)
                    createNewLap(i, src.getTime(), src.getTapTime(), true);
            }

    		// Only the first other member found is copied.
    		break;
    	}

    	save(false);
    }

    // Synchronize all applicable properties from another racer
    public void initFromRacer(Racer racer) {
	  	setWsRacerId(racer.getWsRacerId());

        Distance prevInDistance = race.findDistance(racer.getDistance().getName());
        if (prevInDistance == null)
            prevInDistance = race.createDistance(racer.getDistance().getName());
        addToDistance(prevInDistance);

        if (racer.getCategory() != null) {
            Category prevInCategory = race.findCategory(racer.getCategory().getName());
            if (prevInCategory == null)
                prevInCategory = race.createCategory(racer.getCategory().getName());
            _addToCategory(prevInCategory);
        }

        if (race.isWaveStart()) {
            String waveName = null;
            if (racer.getWave() != null)
                waveName = racer.getWave().getName();

            if (!TextUtils.isEmpty(waveName)) {
                Wave inWave = race.findWave(waveName);
                if (inWave == null) {
                    inWave = race._createWave(waveName);
                    if ((race.getWaveType() == Race.WaveType.Distance) ||
                            (race.getWaveType() == Race.WaveType.Category) ||
                            (race.getWaveType() == Race.WaveType.DistCat)) {
                        // Applies only to the auto-assigning wave types; the created wave also
                        // takes the source racer's interval.
                        inWave.setType(race.isAutoCreatedWave(inWave) ? 1 : 0);
                    }
                    inWave.setInterval(racer.getInterval());
                }
                _addToWave(inWave);
                inWave.save();
            }
        }

	  	Team prevTeam = racer.getTeam(Team.TeamType.Team);
	  	if (prevTeam != null) {
			Team inTeam = race.findTeam(prevTeam.getName(), Team.TeamType.Team);
		    if (inTeam != null)
		        addToTeam(inTeam);
		}

        Team prevTeam2 = racer.getTeam(Team.TeamType.Team2);
        if (prevTeam2 != null) {
            Team inTeam2 = race.findTeam(prevTeam2.getName(), Team.TeamType.Team2);
            if (inTeam2 != null)
                addToTeam(inTeam2);
        }

        setInterval(racer.getInterval());
        setAge(racer.getAge());
        setDateOfBirth(racer.getDateOfBirth());
        setGender(racer.getGender());
        setRfidTag(racer.getRfidTag());
        setRfidTag2(racer.getRfidTag2());
        setPredictedTime(racer.getPredictedTime());
        setHandicap(racer.getHandicap());
        setCheckedIn(racer.checkedIn());
        setUserId(racer.getUserId());
        setEmail(racer.getEmail());
        setInfo1(racer.getInfo1());
        setInfo2(racer.getInfo2());

        // Property ids are zeroed before the map is handed to _setProperties, the same step
        // setProperties takes before writing rows for a racer.
        HashMap<String, RacerProperty> props = racer.getProperties();
        if (!props.isEmpty()) {
            for (RacerProperty prop : props.values()) {
                prop.setId(0);
            }
            _setProperties(props);
        }

        save(false);
	}

	/**
	 * Shifts the running time and clamps at zero, e.g. 500 with a delta of -800 gives 0.
	 */
	public void updateCurrentTime(long delta) {
    	currentTime += delta;
        if (currentTime < 0)
            currentTime = 0;
	}

    public int nextLap() {
        return nextLap(currentLap);
    }

    /**
     * Outside split-time mode this simply adds 1. In split time, the distance lap maps to a race
     * lap and the race supplies the next recorded one. Integer.MAX_VALUE means none is left, so
     * the result is lapCount + 1, the finish. With skipped laps the result maps back to a distance
     * lap, and a result of 0 or less asks the distance for its next valid lap.
     */
    public int nextLap(int lap) {
        if (race.getTimingMode() != Race.TimingMode.SplitTime) {
            return lap + 1;
        }

        int next = race.nextRecordedLap(getDistance().distanceLapToRaceLap(lap));
        if (next == Integer.MAX_VALUE) {
            return getDistance().getLapCount() + 1;
        } else if (race.skippedLaps() && (getDistance().skippedLapCount() != 0)) {
            int nextDistanceLap = getDistance().raceLapToDistanceLap(next);
            if (nextDistanceLap <= 0) {
                return getDistance().nextValidLap(next);
            } else {
                return nextDistanceLap;
            }
        } else {
            return next;
        }
    }

    public int previousLap() {
        return previousLap(currentLap);
    }

    /**
     * Outside split time it subtracts 1 but never goes below 0, e.g. lap 1 gives 0; in split time
     * it mirrors nextLap using the race's previous recorded lap.
     */
    public int previousLap(int lap) {
        if (race.getTimingMode() != Race.TimingMode.SplitTime)
            return Math.max(0, lap - 1);

        int prev = race.previousRecordedLap(getDistance().distanceLapToRaceLap(lap));
        if (race.skippedLaps() && (getDistance().skippedLapCount() != 0)) {
            int prevDistanceLap = getDistance().raceLapToDistanceLap(prev);
            if (prevDistanceLap <= 0)
                return getDistance().previousValidLap(prev);
            else
                return prevDistanceLap;
        } else {
            return prev;
        }
    }

    /**
     * Outside split time the first lap is 1. A record-start-only race starts at lapCount + 1, so
     * the next read is the finish; otherwise the race's first recorded lap is mapped as in
     * nextLap.
     */
    public int firstLap() {
        if (race.getTimingMode() != Race.TimingMode.SplitTime)
            return 1;

		if (race.recordStartOnly()) {
            return getDistance().getLapCount() + 1;
		} else {
            int firstLap = race.firstRecordedLap();
            if (race.skippedLaps() && (getDistance().skippedLapCount() != 0)) {
               int firstDistanceLap =  getDistance().raceLapToDistanceLap(firstLap);
                if (firstDistanceLap <= 0) {
                    return getDistance().nextValidLap(firstLap);
                } else {
                    return firstDistanceLap;
                }
            } else {
                return firstLap;
            }
        }
    }

    /**
     * Loads only when the cache is empty and never forces a reload; it returns null when no lap
     * carries the number.
     */
    public Lap getLap(int number) {
        synchronized(this) {
  	      if (laps.isEmpty()) {
  		     loadLaps(false);
  		  }

          for (Lap lap : laps) {
    	      if (lap.getNumber() == number)
    	         return lap;
          }

          return  null;
        }
	}

    public Lap getLastLap() {
        if (currentLap > 1) {
            return getLap(currentLap - 1);
        }

        return null;
    }

    /**
     * When the lap before currentLap is missing, it scans up from lap 1 and returns the lap just
     * before the first gap. E.g. with currentLap 5 and only laps 1 and 2 present, it returns lap
     * 2; it returns null if lap 1 is missing.
     */
    public Lap getLastNonNullLap() {
        Lap prevLap = getLastLap();
        if (prevLap == null) {
            for (int i = 1; i < currentLap; i++) {
                Lap lap = getLap(i);
                if (lap == null)
                    return prevLap;
                prevLap = lap;
            }
        }

        return prevLap;
    }

    public boolean isLastFinishedLap(int lap) {
        return (lap == currentLap - 1);
    }

    public Lap getLastValidLap() {
        Lap lastValidLap = null;
        Lap prevLap = null;

        if (currentLap > 1) {
            // Walks down from the last completed lap to the first one with a positive time.
            for (int i = currentLap - 1; i > 0; i--) {
                prevLap = getLap(i);
                if (prevLap == null)
                    continue;

                if (prevLap.getTime() > 0) {
                    lastValidLap = prevLap;
                    break;
                }
            }

            // After the loop prevLap holds lap 1, so the fallback returns lap 1 only when its time
            // is non-zero but not positive.
            if ((lastValidLap == null) && (prevLap != null) && (prevLap.getTime() != 0))
                lastValidLap = prevLap;
        }

        return lastValidLap;
    }

    /**
     * Returns the highest lap number whose time is positive, or 0 when none is. It reads the
     * cached list as is, without loading or locking.
     */
    public int getLastFinishedLap() {
        int currFinished = 0;
        for (int i = 0; i < laps.size(); i++) {
            Lap lap = laps.get(i);
            if (lap == null)
                continue;

            if ((lap.getNumber() > currFinished) && (lap.getTime() > 0))
                currFinished = lap.getNumber();
        }
        return currFinished;
    }

    /**
     * tapTime must be on the same basis as the stored lap tap times. E.g. with lap taps 60000 and
     * 120000, a tapTime of 90000 passes lap 1 and stops at lap 2, returning 2.
     */
    public int lapAfterTime(long tapTime) {
        int nextLap = firstLap();
        Lap lap = getLap(nextLap);
        while ((lap != null) && (lap.getTapTime() <= tapTime)){
            nextLap = nextLap(nextLap);
            lap = getLap(nextLap);
        }

        return nextLap;
    }

    public boolean isNextLapTimeValid(long tapTime) {
        Lap lastLap = getLastLap();
        // The shortest lap is in seconds, e.g. 30 requires a gap of at least 30000 ms from the
        // last lap's tap time.
        return ((lastLap == null) || ((tapTime - lastLap.getTapTime()) >= (race.getShortestLap() * 1000L)));
    }

    public boolean isValidLapTime(long tapTime) {
        // Manually timed races accept every read here.
        if (!race.chipTiming() && !race.useScanner())
            return true;

        boolean checkLastLap = false;
        // Finished, DNF and DSQ racers reject reads. The exception is a finished racer in a
        // split-time, chip-start, record-start-only race: such a read is still measured against
        // the last lap, and without a last lap it can only adjust the start and is then rejected.
        if (finished() || DNF() || DSQ()) {
            if (finished() &&
                    race.chipStart() &&
                    race.isSplitTime() &&
                    race.recordStartOnly())
                checkLastLap = true;
            else
                return false;
        } else if (!race.isIntervalOrPursuit() && (race.getChipReadDelay() <= 0) &&
                (!race.multiLap() || (race.getShortestLap() <= 0))) {
            return true;
        }

        // Split time measures from the last lap with a positive time, other modes from the lap
        // just before currentLap.
        Lap lastLap = (race.isSplitTime()) ? getLastValidLap() : getLastLap();

        if (lastLap != null) {
            // Lap tap times are relative to the race start, so the absolute read is converted
            // first. E.g. race start T, read T + 185000, last lap tap 120000 and shortest lap 60 s
            // give a delta of 65000, so the read is valid.
            long tapDelta = (tapTime - race.getStartTime()) - lastLap.getTapTime();
            return tapDelta >= race.getShortestLap() * 1000L;
        }

        // Individual starts: a started racer needs the read to fall more than the read delay after
        // their own start. A racer not yet started is accepted only in NFC, chip-start or scanner
        // races.
        if (race.isIndividualStart()) {
            if (started())
                return !checkLastLap && ((tapTime - getAbsoluteStartTime()) > (race.getChipReadDelay() * 1000L));
            return !checkLastLap && (race.isNFCChipTiming() || race.hasChipStart() || race.useScanner());
        }

        // Read delay is in seconds. A mass chip-start measures from the gun (the race start time,
        // or raceStartTime in split time); every other race measures from the racer's own absolute
        // start.
        long readDelay = race.getChipReadDelay() * 1000L;
        boolean isValidTime = started() && ((race.isMassStart() && race.chipStart())
                ? ((tapTime - (race.isSplitTime() ? race.getRaceStartTime() : race.getStartTime())) > readDelay)
                : ((tapTime - getAbsoluteStartTime()) > readDelay));

        // A read inside the start window, while startTime still equals the scheduled value,
        // replaces the start time instead of counting as a lap.
        if (race.chipStart() && started()) {
            // A read inside the start window replaces the start time instead of counting as a lap
            boolean updateStart;
            if (race.isMassStart()) {
                // In split time a mass starter's scheduled startTime is the offset of
                // raceStartTime from the race start time, elsewhere 0.
                long massStartTime = race.isSplitTime() ? race.getRaceStartTime() - race.getStartTime() : 0;
                long gunTime = race.isSplitTime() ? race.getRaceStartTime() : race.getStartTime();
                updateStart = (startTime == massStartTime) && ((tapTime - gunTime) <= readDelay);
            } else if (race.isWaveStart()) {
                if (!getWave().started()) {
                    updateStart = false;
                } else {
                    long waveStartTime = getWave().getStartTime();
                    // Reads before the wave's own start give a negative delta and never update the
                    // start.
                    long waveTimeDelta = tapTime - (race.getStartTime() + waveStartTime);
                    updateStart = (startTime == waveStartTime) && (waveTimeDelta >= 0) && (waveTimeDelta <= readDelay);
                }
            } else {
                // Other races adjust only interval or pursuit starters still sitting on their slot
                // time.
                updateStart = race.isIntervalOrPursuit() && (startTime == getIntervalTime()) &&
                        ((tapTime - getAbsoluteStartTime()) <= readDelay);
            }

            if (updateStart) {
                // E.g. gun at G, read delay 10 s, startTime 0 and a read at G + 4000 make
                // startTime 4000 and mark it updated. The racer is saved and the read is rejected
                // as a lap.
                if ((tapTime - race.getStartTime()) > 0) {
                    startTime = tapTime - race.getStartTime();
                    setStartTimeUpdated(true);
                    save(false);
                    FenraroApplication.getInstance().getSpp().fuzzyBeep();
                    Log.d("isValidLapTime", String.format("%s new start time %d", getDisplayName(), startTime));
                }
                isValidTime = false;
            }
        }

        return isValidTime && !checkLastLap;
	}

    /**
     * Always true when the racer hasn't started or there is no shortest-lap rule. QR-editable
     * races skip the check unless allowValid is set. The first lap is measured from the racer's
     * absolute start, later laps from the last lap's relative tap time, and a missing last lap
     * passes.
     */
    public boolean validateLapTime(long tapTime, boolean allowValid) {
        if (!started() || (race.getShortestLap() <= 0))
            return true;

        if (race.isQREditable() && !allowValid)
            return true;

        if (getCurrentLap() == 1) {
            return (tapTime - getAbsoluteStartTime()) >= (race.getShortestLap() * 1000L);
        }

        Lap lastLap = getLastLap();
        if (lastLap == null) {
            return true;
        }

        long tapDelta = (tapTime - race.getStartTime()) - lastLap.getTapTime();
        return tapDelta >= (race.getShortestLap() * 1000L);
    }

    public long sumOfTimedLaps(int lap) {
        return sumOfTimedLaps(lap, 1000);
    }

	/**
	 * A lap of 0 or less, or one past the distance's lap count, means all laps. When the race
	 * excludes laps, only timed laps count. Each lap is rounded through roundUpWithAccuracy before
	 * adding, so rounding applies per lap, not to the total.
	 */
	public long sumOfTimedLaps(int lap, int accuracy) {
        boolean checkTimedLaps = race.excludedLaps();
        if ((lap <= 0) || (lap > getDistance().getLapCount()))
            lap = getDistance().getLapCount();

        synchronized(this) {
            if (laps.size() == 0) {
                getLaps();
            }
            long laptime = 0;
            for (int i = 0; i < laps.size(); i++) {
                Lap plap = laps.get(i);
                if (plap == null)
                    continue;

                if ((plap.getNumber() <= lap) && (!checkTimedLaps || getDistance().isTimedLap(plap))) {
                    laptime += RaceUtils.roundUpWithAccuracy(plap.getTime(), accuracy);
                }
            }

            return laptime;
        }
	}

    public long sumOfLapTimes(int lap) {
        return sumOfLapTimes(lap, 1000);
    }

	/**
	 * Same range rule as sumOfTimedLaps, but every lap counts and an empty cache is not loaded
	 * first.
	 */
	public long sumOfLapTimes(int lap, int accuracy) {
        if ((lap <= 0) || (lap > getDistance().getLapCount()))
            lap = getDistance().getLapCount();

		synchronized(this) {
	    	long laptime = 0;
			for (int i = 0; i < laps.size(); i++) {
				Lap plap = laps.get(i);
				if (plap == null)
					continue;

				if (plap.getNumber() <= lap)
					laptime += RaceUtils.roundUpWithAccuracy(plap.getTime(), accuracy);
			}

	    	return laptime;
		}
	}

    /**
     * Rebuilds a lap's tap time from its duration. E.g. startTime 2000 and a lap 1 of 60000 give
     * 62000. Later laps add their time to the previous lap's tap time, and 0 means the previous
     * tap is missing or unset.
     */
    public long calculateTapTimeForLap(Lap lap) {
        if (lap.getNumber() == 1) {
            return startTime + lap.getTime();
        } else {
            Lap prevLap = getLap(lap.getNumber() - 1);
            if ((prevLap != null) && (prevLap.getTapTime() > 0))
                 return prevLap.getTapTime() + lap.getTime();
        }

        return 0;
    }

    // Assume 0 unrecorded laps within split time
    public long getSplitLapTimeSum(int lap) {
        int sumLap = lap;
        Lap prevLap;
        // Walks back from the given lap to the nearest missing or zero-time lap. E.g. lap 2 at 0,
        // lap 3 at 40000 and lap 4 at 45000 give 85000 for lap 4.
        while (sumLap > 0 && ((prevLap = getLap(sumLap)) != null) && prevLap.getTime() != 0) {
            sumLap--;
        }

        sumLap++;
        long sumTime = 0;
        while (sumLap <= lap) {
            prevLap = getLap(sumLap);
            if (prevLap != null) {
                sumTime += prevLap.getTime();
            }
            sumLap++;
        }

        return sumTime;
    }

    public long getOrderTime(boolean addGunTime) {
        return getOrderTime(addGunTime, false);
    }

	public long getOrderTime(boolean addGunTime, boolean addStartTime) {
		// Only with gun time added do lap-order races with lap penalties use the best penalised
		// lap instead of the switch below.
		if (addGunTime && race.lapPenalties() && race.lapOrder()) {  // Rare special case
			return getBestAdjustedLapTime(getDistance().getLapCount());
		}

        long orderTime = 0;

        switch (race.getResultsOrder()) {
            case FastestTime:
            case SlowestTime:
            case PredictedTime:
                // Excluded-lap and time-limited races sum timed laps at 1000 accuracy instead of
                // using raceTime.
                orderTime =  (race.excludedLaps() || race.timeLimited()) ? sumOfTimedLaps(0)
						    : raceTime;

                // A mass starter adds their own start offset, and a wave starter adds their offset
                // from the wave start. E.g. race time 1800000, startTime 305000 and wave start
                // 300000 give 1805000. Results are clamped at 0.
                if (addStartTime) {
                    if (race.isMassStart())
                        orderTime = Math.max(orderTime + startTime, 0);
                    else if (race.isWaveStart() && (wave != null))
                        orderTime = Math.max(orderTime + (startTime - wave.getStartTime()), 0);
                }
                break;

            // Lap-based orders use the raw fastest or slowest timed lap, or 0 when there is none.
            case FastestLap:  {
                Lap lap = getFastestLap(getDistance().getLapCount());
                orderTime = (lap != null) ? lap.getTime() : 0;
            } break;

            case SlowestLap: {
                Lap lap = getSlowestLap(getDistance().getLapCount());
                orderTime = (lap != null) ? lap.getTime() : 0;
            } break;

            default:
                orderTime = 0;
                break;
        }

        if (addGunTime) {
            if (race.getResultsOrder() == Race.ResultsOrder.PredictedTime) {
                // The result is the distance from the predicted time. E.g. predicted 600000 and
                // actual 590000 give -10000. fasterDsq turns that into Long.MAX_VALUE, which
                // failed() and formatState read as a disqualification; fasterNegative keeps
                // -10000, and otherwise it becomes 10000.
                orderTime -= predictedTime;
                if (orderTime < 0) {
                    if (race.fasterDsq()) {
                        orderTime = Long.MAX_VALUE;
                    } else if (!race.fasterNegative()) {
                        orderTime = Math.abs(orderTime);
                    }
                }
            } else {
                // Handicap is applied before penalties, so penalty seconds are never scaled by the
                // handicap.
                orderTime = addPenalties(applyHandicap(orderTime));
            }
        }

		return orderTime;
	}

    // Returns Laps objects without adjusting for handicap, penalty or time limits
    public Lap bestLap(int maxLap) {
        if (maxLap <= 0)
            maxLap = getDistance().getLapCount();

        if (race.getResultsOrder() == Race.ResultsOrder.SlowestLap)
            return getSlowestLap(maxLap);
        return getFastestLap(maxLap);
    }


    /**
     * Any order other than FastestLap searches for the slowest lap. Without lap penalties, the
     * chosen lap gets handicap and all penalties. With them, each lap up to maxLap gets its own
     * handicap and the penalty numbered like it, e.g. a 60000 lap with a 5.0 s penalty scores
     * 65000. With no laps the result is Long.MAX_VALUE or Long.MIN_VALUE.
     */
    public long getBestAdjustedLapTime(int maxLap) {
        boolean findFastest = (race.getResultsOrder() == Race.ResultsOrder.FastestLap);
        if (maxLap <= 0)
            maxLap = getDistance().getLapCount();

        long bestLap = 0;
		if (!race.lapPenalties()) {
            Lap lap = findFastest ? getFastestLap(maxLap) : getSlowestLap(maxLap);
            bestLap = (lap != null) ? addPenalties(applyHandicap(lap.getTime())): 0;
		} else {
			bestLap = findFastest ? Long.MAX_VALUE : Long.MIN_VALUE;
			for (Lap lap : laps) {
				if (lap.getNumber() > maxLap)
					continue;

				long ltime = lap.getTime();
                if (race.handicaps())
                    ltime = applyHandicap(ltime);
				RacerPenalty penatly = getPenalty(lap.getNumber());
				if (penatly != null)
					ltime += ((long)(penatly.getValue() * 1000));
				bestLap = findFastest ? Math.min(bestLap, ltime) : Math.max(bestLap, ltime);
			}
		}

		return bestLap;
	}

	/**
	 * Only positive timed laps up to maxLapNumber qualify; with none, it returns null.
	 */
	public Lap getFastestLap(int maxLapNumber) {
        synchronized (this) {
            long fastest = Long.MAX_VALUE;
            Lap fastestLap = null;
            for (Lap lap : laps) {
                if (lap.getNumber() > maxLapNumber)
                    continue;
                if ((lap.getTime() > 0) && (lap.getTime() < fastest) && getDistance().isTimedLap(lap)) {
                    fastest = lap.getTime();
                    fastestLap = lap;
                }
            }

            return fastestLap;
        }
	}

	/**
	 * Starting from Long.MIN_VALUE, any timed lap qualifies, including one with a zero time.
	 */
	public Lap getSlowestLap(int maxLapNumber) {
        synchronized (this) {
            long slowest = Long.MIN_VALUE;
            Lap slowestLap = null;
            for (Lap lap : laps) {
                if (lap.getNumber() > maxLapNumber)
                    continue;
                if ((lap.getTime() > slowest) && getDistance().isTimedLap(lap)) { // Slowest Valid Lap
                    slowest = lap.getTime();
                    slowestLap = lap;
                }
            }

            return slowestLap;
        }
	}

    /**
     * A zero time, or a race without handicaps, passes through unchanged. For handicap types 3 and
     * 4, an unset handicap is filled from ageHandicap and kept in the field; if it is still 0, the
     * time is unchanged.
     */
    public long applyHandicap(long lapTime) {
        if ((lapTime == 0) || !race.handicaps())
            return lapTime;

        Handicap inHandicap = race.getHandicap();
        if (handicap == 0) {
            if ((inHandicap.getType() == 3) ||
                (inHandicap.getType() == 4))
                handicap = ageHandicap();
            if (handicap == 0.0)
                return lapTime;
        }

        switch (inHandicap.getType()) {
            // Percentage scaling, e.g. handicap 95 turns 600000 into 570000.
            case 1:
                lapTime = (long) ((lapTime * handicap)  / 100.0);
                break;
            case 2:
            case 3:
                lapTime = (long)(lapTime * handicap);
                break;
            case 4:
                // Men take the plain factor, and everyone else is also scaled by the distance's
                // gender factor.
                if (gender == Gender.Male)
                    lapTime = (long)(lapTime * handicap);
                else
                    lapTime = (long)(lapTime * handicap * getDistance().getGenderHandicap());
                break;

            case 5: // Add seconds
                // The handicap is in seconds, e.g. 12.5 adds 12500 ms.
                lapTime += handicap * 1000;
                break;
            case 10: {
                // E.g. handicap 800 turns 600000 into 750000; types 10 and 11 divide by the
                // handicap, unlike types 2 and 3.
                lapTime = (long) (lapTime * (1000.0/((double)handicap)));
            } break;
            case 11: {
                lapTime = (long) (lapTime * (100.0/((double)handicap)));
            } break;
            case 12: {
                if (getDistance().getLength() > 0) {
                    // Subtracts length times handicap seconds, and only when the distance has a
                    // positive length.
                    lapTime = (long) (lapTime - getDistance().getLength() * (handicap * 1000));
                }
            } break;
            case 13: {
                // Scales by aFactor / (bFactor + handicap); it is skipped when aFactor is not
                // positive or both bFactor and handicap are 0, which avoids dividing by zero.
                if ((inHandicap.getaFactor() > 0) && ((inHandicap.getbFactor() != 0) || (handicap != 0)))
                    lapTime = (long)(lapTime * inHandicap.getaFactor() / (inHandicap.getbFactor() + handicap));
            }   break;
            default:    // No Handicap
                break;
        }

        return lapTime;
    }

    /**
     * Returns 0 when age or the distance's event id is unknown, or when handicap type 4 lacks a
     * gender. Otherwise None is looked up as Male and FemaleMale as Female.
     */
    public double ageHandicap() {
        if ((age == 0) || (getDistance().getEventId() == 0))
            return 0.0;

       if ((race.getHandicap().getType() == 4) &&
            (gender == Gender.None))
           return 0.0;

        Gender adjGender = gender;
        if (adjGender == Gender.None)
            adjGender = Gender.Male;
        else if (adjGender == Gender.FemaleMale)
            adjGender = Gender.Female;
        return FenraroApplication.getInstance().getHandicapDatabase().getHandicapForEvent(getDistance().getEventId(), adjGender, age);
    }

	public double genderHandicap() {
		if (gender == Gender.Male)
			return 1.0;

		return getDistance().getGenderHandicap();
	}

	/**
	 * An unset handicap displays as the neutral value, 100 for type 1 and 1 for types 2 to 4. Type
	 * 5 is shown as a time from its seconds; others keep up to five fraction digits, e.g.
	 * 0.98765432 shows as 0.98765.
	 */
	public String formatHandicap(boolean posHandicap) {
        int type = race.getHandicap().getType();
        double value = posHandicap ? Math.abs(handicap) : handicap;
		if (value == 0.0) {
			if (type == 1)
				value = 100.0;
			else if ((type == 2) || (type == 3) || (type == 4))
				value = 1.0;
		}

        if (type != 5) {
	        DecimalFormat df = new DecimalFormat();
    	    df.setMaximumFractionDigits(5);
	        return df.format(value);
		} else {
			return RaceUtils.timeToString((long)(value * 1000));
		}
	}

    // Return true if handicap was updated
    public boolean updateHandicap() {
        // Only age-based types 3 and 4 recompute; it reports whether the value changed.
        int type = race.getHandicap().getType();
        if ((type == 4) ||
                (type == 3)) {
            double oldHandicap = handicap;
            handicap = ageHandicap();
            return (handicap != oldHandicap);
        }
        return false;
    }

    public int getPenaltyCount() {
        int count = getDistance().getPenaltyCount();
        // Time-limited distances get one penalty slot per completed lap, at least one, e.g.
        // currentLap 4 gives 3.
        if (count == Race.TIMELIMITED_LAPS)
            return Math.max(currentLap - 1, 1);
        return count;
    }

	/**
	 * Deletes existing penalty rows, then creates and saves one zero penalty per slot, numbered
	 * from 1.
	 */
	public ArrayList<RacerPenalty> resetPenalties() {
        int penaltyCount;
        deleteAllPenalties();
		synchronized(this) {
            penaltyCount = getPenaltyCount();
            penalties = new ArrayList<RacerPenalty>(penaltyCount);
  			for (int i = 0; i < penaltyCount;i++) {
 				RacerPenalty penalty = new RacerPenalty(this, i + 1, 0);
                penalty.save();
				penalties.add(penalty);
			}
		}

        return penalties;
	}

    /**
     * Saved before being added, so the cached list never holds an unsaved penalty.
     */
    public RacerPenalty addNewPenalty(int num, double value) {
        RacerPenalty penalty = new RacerPenalty(this, num, value);
        penalty.save();
        synchronized(this) {
            penalties.add(penalty);
        }
        return penalty;
    }

	/**
	 * Updates and saves an existing penalty with the same number, or else creates a new one.
	 */
	public RacerPenalty addPenalty(int num, double value) {
        RacerPenalty penalty = getPenalty(num);
        if (penalty == null)
            addNewPenalty(num, value);
        else {
            penalty.setValue(value);
            penalty.save();
        }
    	return penalty;
	}

    public void loadPenalties() {
    	DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();

    	synchronized(this) {
    		penalties = db.getPenalties(this);
    	}
	}

	public void deleteAllPenalties() {
    	DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
    	synchronized(this) {
    		for (RacerPenalty penalty : penalties)
        		db.deleteRacerPenalty(penalty.getId());
    		penalties.clear();
    	}
	}

	/**
	 * Loads from the database when the cache is empty; it returns null when no penalty has this
	 * number.
	 */
	public RacerPenalty getPenalty(int num) {
        if (penalties.size() == 0) {
            loadPenalties();
    	}

		synchronized(this) {
    		for (RacerPenalty penalty : penalties) {
        		if (penalty.getNumber() == num)
            			return penalty;
    		}

    		return null;
    	}
	}

	/**
	 * Sums penalty seconds. With lap penalties, entries whose number is not a timed lap of the
	 * distance are skipped.
	 */
	public double totalPenalties() {
       if (penalties.size() == 0) {
           loadPenalties();
       }

        synchronized(this) {
			double total = 0.0;
    		for (RacerPenalty penalty : penalties) {
                if (race.lapPenalties() && !getDistance().isTimedLap(penalty.getNumber()))
                    continue;
				total += penalty.getValue();
			}

			return total;
		}
	}

    public long addPenalties(long adjustedTime) {
        if (!race.penalties()) {
            return adjustedTime;
        }
        // Penalty seconds become milliseconds, multiplied by the distance's penalty time for
        // penalty type 1. E.g. 2.0 penalties with penalty time 30 add 60000. The result is clamped
        // at 0.
        return Math.max((long) (adjustedTime + totalPenalties() * 1000.0 * ((race.getPenalty().getType() == 1) ?
                getDistance().getPenaltyTime() : 1.0)), 0);
    }
	
	/**
	 * Zero and negative deltas print as "-".
	 */
	public static String formatTime(long delta, int accuracy) {
        if (delta <= 0) {
            return "-";
        }

        return formatTimeEx(delta, accuracy);
	}

	public static String formatTimeH(long delta, int accuracy) {
        if (delta <= 0) {
            return "-";
        }

        return formatTimeEx(delta, accuracy, true);
	}

	public static String formatTimeEx(long delta, int accuracy) {
		return formatTimeEx(delta, accuracy, false);
    }

    /**
     * Accuracy 1 prints whole seconds; any other accuracy appends ts using parts.precision digits,
     * built into the format, e.g. 2 digits gives "%02d". Hours appear only when non-zero or when
     * hAlways is set. The whole-second short form pads minutes with a space, e.g. " 5:03".
     */
    public static String formatTimeEx(long delta, int accuracy, boolean hAlways) {
        TimeParts parts = new TimeParts(delta, accuracy);
        String result;
        if (accuracy != 1)  {
            int decimalPlaces = parts.precision(accuracy);
            if ((parts.h > 0) || hAlways)   {
                String resultFormat = String.format("%%d:%%02d:%%02d.%%0%dd", decimalPlaces);
                result = String.format(Locale.getDefault(), resultFormat, parts.h, parts.m, parts.s, parts.ts);
            } else {
                String resultFormat = String.format("%%d:%%02d.%%0%dd", decimalPlaces);
                result = String.format(Locale.getDefault(), resultFormat, parts.m, parts.s, parts.ts);
            }
        } else {
            if ((parts.h > 0) || hAlways) {
                result = String.format(Locale.getDefault(), "%d:%02d:%02d", parts.h, parts.m, parts.s);
            } else {
                result = String.format(Locale.getDefault(), "%2d:%02d", parts.m, parts.s);
            }
        }

        return result;
	}

	public static String formatTimeWithSign(long delta, boolean withPlus) { 
		return formatTimeWithSign(delta, timingAccuracy, withPlus);
	}

    /**
     * Adds the sign before formatting the magnitude, e.g. -65000 gets a "-" prefix. A zero delta
     * prints as "-" from formatTime.
     */
    public static String formatTimeWithSign(long delta, int accuracy, boolean withPlus) {
        String result = "";
        if (withPlus && (delta > 0))
            result = "+";
        else if (delta < 0)
            result = "-";

        return result + formatTime(Math.abs(delta), accuracy);
    }

	public static String formatTime(long delta) {
		return formatTime(delta, timingAccuracy);
	}

	public String formatTime() {
		return formatTime(raceTime, getRace().getAccuracy());
	}

	public String formatCurrentTime() {
		return formatTime(currentTime, getRace().getAccuracy());
	}

    /**
     * Explicit statuses are checked in the order DNF, DNS, DSQ, so a racer with several shows only
     * the first. A predicted-time disqualification is derived from getOrderTime(true).
     */
    public String formatState() {
        if (DNF())
            return "DNF";
        if (DNS())
            return "DNS";
        if (DSQ())
            return "DSQ";

        if (race.isAdjustTimes() && (race.getResultsOrder() == Race.ResultsOrder.PredictedTime) &&
                race.fasterDsq() && (getOrderTime(true) == Long.MAX_VALUE))
            return "DSQ";
        return "";
    }

	public boolean isRelayTeam() {
		return (type == RacerType.RelayTeam);
	}

	// Race status helper methods
	public boolean started() {
		return ((status & RACER_STATUS_STARTED) != 0);
	}

	public void setStarted(boolean started) {
		if (started)
			status |= RACER_STATUS_STARTED;
		else
			status &= ~RACER_STATUS_STARTED;
	}

	public boolean finished() {
		return ((status & RACER_STATUS_FINISHED) != 0);
	}

	public boolean isFinished() {
		return ((status & RACER_STATUS_FINISHED)  != 0);
	}

	public void setFinished(boolean finished) {
		if (finished)
			status |= RACER_STATUS_FINISHED;
		else
			status &= ~RACER_STATUS_FINISHED;
	}

	public boolean isUnknown() {
		return ((status & RACER_STATUS_UNKNOWN) != 0);
	}

	public void setUnknown(boolean unknown) {
		if (unknown)
			status |= RACER_STATUS_UNKNOWN;
		else
			status &= ~RACER_STATUS_UNKNOWN;
	}

    // Used to check if race is done by a racer
	public boolean completed() {
		// True when finished, when a lap-order racer is past the first lap, or when a DNF racer is
		// on a time-limited distance or laps behind and the race itself is completed. The inner &&
		// binds before ||.
		return finished() ||
               (race.lapOrder() && (currentLap > firstLap())) ||
               (DNF() && (race.timeLimited() && getDistance().isTimeLimited() || (lapsBehind > 0)) &&
                        race.completed());
	}

	/**
	 * Same as completed but without requiring the race to be completed.
	 */
	public boolean completedOk() {
		return finished() ||
				(race.lapOrder() && (currentLap > firstLap())) ||
				(DNF() && (race.timeLimited() && getDistance().isTimeLimited() || (lapsBehind > 0)));
	}

	public boolean finishedOrDnsDnfDsq() {
		return finished() || isDnfDnsDsq();
	}

    public boolean done() {
        return finished() || failed();
    }

    /**
     * Needs no DSQ or DNS and at least one completed lap; DNF racers can still qualify.
     */
    public boolean validLapTime() {
        return !DSQ() && !DNS() && (currentLap > 1);
    }

	public boolean DNF() {
		return ((status & RACER_STATUS_DNF) != 0);
	}

	public void setDNF(boolean dnf) {
		if (dnf)
			status |= RACER_STATUS_DNF;
		else
			status &= ~RACER_STATUS_DNF;
	}

	public boolean DNS() {
		return ((status & RACER_STATUS_DNS) != 0);
	}

	public void setDNS(boolean dns) {
		if (dns)
			status |= RACER_STATUS_DNS;
		else
			status &= ~RACER_STATUS_DNS;
	}

	public boolean DSQ() {
		return ((status & RACER_STATUS_DSQ) != 0);
	}

	public void setDSQ(boolean dsq) {
		if (dsq)
			status |= RACER_STATUS_DSQ;
		else
			status &= ~RACER_STATUS_DSQ;
	}

    public void resetStatus() {
        // Keeps only the DNS bit, clearing every other status.
        status &= RACER_STATUS_DNS;
    }

	public boolean isDnfDnsDsq() {
		return ((status & (RACER_STATUS_DNF | RACER_STATUS_DNS | RACER_STATUS_DSQ)) != 0);
	}

    public boolean failed() {
        boolean failed = isDnfDnsDsq();
        // A predicted-time race with adjusted times also fails a racer whose order time is the
        // Long.MAX_VALUE disqualification marker.
        if (!failed && race.isAdjustTimes() && (race.getResultsOrder() == Race.ResultsOrder.PredictedTime)) {
            failed = getOrderTime(true) == Long.MAX_VALUE;
        }

        return failed;
    }

	/**
	 * Failed racers still get a place when DNF and laps behind in a race without adjusted times,
	 * or in a lap-order race with a valid lap time.
	 */
	public boolean hasPlace() {
        boolean failed = failed();
        if (failed) {
            if (DNF() && (lapsBehind > 0) && !race.isAdjustTimes())
                return true;
            if (race.lapOrder() && validLapTime())
                return true;
        }

        return !failed;
	}

    /**
     * Only DNF racers with a valid lap time in lap-order races keep a time despite failing.
     */
    public boolean hasTime() {
        boolean failed = failed();
        if (failed &&
                !DNS() &&
                !DSQ() &&
                race.lapOrder() &&
                validLapTime())
            return true;
        return !failed;
    }
	
	public void clearDnsDnfDsq() {
		status &= ~(RACER_STATUS_DNF | RACER_STATUS_DNS | RACER_STATUS_DSQ);
	}

	public int getDnsDnfDsq() {
		return status & (RACER_STATUS_DNF | RACER_STATUS_DNS | RACER_STATUS_DSQ);
	}

	/**
	 * Replaces the three failure bits; any other bits in the argument are ORed in as well.
	 */
	public void setDnsDnfDsq(int dnsDnfDsq) {
		clearDnsDnfDsq();
		status |= dnsDnfDsq;
	}
	
	// Flags helpers
	public boolean checkedIn() {
		return ((flags & RACER_FLAGS_CHECKED_IN) != 0);
	}
	
	public void setCheckedIn(boolean checkedIn) {
		if (checkedIn)
			flags |= RACER_FLAGS_CHECKED_IN;
		else
			flags &= ~RACER_FLAGS_CHECKED_IN;
	}

	public boolean isZombie() {
		return ((flags & RACER_FLAGS_ZOMBIE) != 0);
	}
	
	public void setZombie(boolean zombie) {
		if (zombie)
			flags |= RACER_FLAGS_ZOMBIE;
		else
			flags &= ~RACER_FLAGS_ZOMBIE;
	}
	
	public boolean isTimePending() {
		return ((flags & RACER_FLAGS_TIME_PENDING) != 0);
	}
	
	public void setTimePending(boolean timePending) {
		if (timePending)
			flags |= RACER_FLAGS_TIME_PENDING;
		else
			flags &= ~RACER_FLAGS_TIME_PENDING;
	}

	public boolean isCorrectionAllowed() {
		return ((flags & RACER_FLAGS_CORRECTION_ALLOWED) != 0);
	}
	
	public void setCorrectionAllowed(boolean correctionAllowed) {
		if (correctionAllowed)
			flags |= RACER_FLAGS_CORRECTION_ALLOWED;
		else
			flags &= ~RACER_FLAGS_CORRECTION_ALLOWED;
	}
	   
	public boolean isSwapSource() {
		return ((flags & RACER_FLAGS_SWAP_SURCE) != 0);
	}
	
	public void setSwapSource(boolean swapSource) {
		if (swapSource)
			flags |= RACER_FLAGS_SWAP_SURCE;
		else
			flags &= ~RACER_FLAGS_SWAP_SURCE;
	}

	public boolean isStartTimeUpdated() {
		return ((flags & RACER_FLAGS_START_TIME_UPDATED) != 0);
	}
	
	public void setStartTimeUpdated(boolean startTimeUpdated) {
		// Setting also requests a start tap, but clearing leaves CREATE_START_TAP as it was.
		if (startTimeUpdated)
			flags |= RACER_FLAGS_START_TIME_UPDATED | RACER_FLAGS_CREATE_START_TAP;
		else
			flags &= ~RACER_FLAGS_START_TIME_UPDATED;
	}
	
	public boolean isUnknownRacer() {
		return ((flags & RACER_FLAGS_UNKNOWN_RACER) != 0);
	}
	
	public void setUnknownRacer(boolean unknownRacer) {
		if (unknownRacer)
			flags |= RACER_FLAGS_UNKNOWN_RACER;
		else
			flags &= ~RACER_FLAGS_UNKNOWN_RACER;
	}	   

	public boolean hasUnvalidatedLaps() {
		return ((flags & RACER_FLAGS_UNVALIDATED_LAPS) != 0);
	}
	
	public void setUnvalidatedLaps(boolean badLaps) {
		if (badLaps)
			flags |= RACER_FLAGS_UNVALIDATED_LAPS;
		else
			flags &= ~RACER_FLAGS_UNVALIDATED_LAPS;
	}

    public boolean isRecordStart() {
        return ((flags & RACER_FLAGS_RECORD_START) != 0);
    }

    public void setRecordStart(boolean recordStart) {
        if (recordStart)
            flags |= RACER_FLAGS_RECORD_START;
        else
            flags &= ~RACER_FLAGS_RECORD_START;
    }

    public boolean isModified() {
        return ((flags & RACER_FLAGS_MODIFIED) != 0);
    }

    public void setModified(boolean modified) {
        if (modified)
            flags |= RACER_FLAGS_MODIFIED;
        else
            flags &= ~RACER_FLAGS_MODIFIED;
    }

    public void resetFlags() {
    	// Keeps only check-in, as restart needs.
    	flags &= RACER_FLAGS_CHECKED_IN;
    }

    @Override
    public void setId(long newId) {
        super.setId(newId);
        // Only the first id assigned becomes the peer id, narrowed to int.
        if (peerId == 0) {
            peerId = (int)newId;
        }
    }

	public String getRacerName() {
		return getName();
	}

	public void setRacerName(String racerName) {
		setName(racerName);
	}

	public boolean hasUnknownName() {
		Context ctx = FenraroApplication.getContext();
		// Compares against the localized unknown-racer text, so the result depends on the device
		// language.
		return ((name != null) && (name.compareTo(ctx.getString(R.string.unknown_racer)) == 0));
	}
	
	public boolean hasValidName() {
		return !TextUtils.isEmpty(name) && !hasUnknownName();
	}

	// Bib helpers
    public Object getBib() {
        // Returns a String in alphanumeric-bib races, otherwise an Integer, or null when the
        // number is 0 or less.
        if (race.isAlphaNumBibs())
            return textBib;
        else
            return (bib <= 0) ? null : bib;
    }

    // Assumes type is Integer or String
    public void setBib(Object bibObject) {
        // The runtime type picks the field, regardless of the race's bib mode; null clears
        // whichever field the race uses.
        if (bibObject != null) {
            if (bibObject instanceof Integer)
                bib = (Integer) bibObject;
            else
                textBib = (String)bibObject;
        } else {
            if (race.isAlphaNumBibs())
                textBib = null;
            else
                bib = 0;
        }
    }

    public String getTextBib() {
        return textBib;
    }

    public int getIntBib() {
        return bib;
    }

    public void setIntBib(int newBib) {
        bib = newBib;
    }

    public void setTextBib(String newTextBib) {
        textBib = newTextBib;
    }

    /**
     * Unlike getBib(), this returns the numeric bib even when it is 0.
     */
    public Object getBib(int index) {
        if (race.isAlphaNumBibs())
            return textBib;
        else
            return bib;
    }

    public boolean hasBib() {
        if (race.isAlphaNumBibs()) {
            return !TextUtils.isEmpty(textBib);
        } else {
            return (bib > 0);
        }
    }

    /**
     * An Integer compares with the numeric bib and anything else with textBib ignoring case,
     * regardless of the race's bib mode.
     */
    public boolean hasBib(Object bibObject) {
        if (bibObject == null)
            return false;
        if (bibObject instanceof Integer) {
            return (bib == (Integer) bibObject);
        } else if (textBib != null) {
            return textBib.equalsIgnoreCase((String) bibObject);
        }

        return false;
    }

    /**
     * Numeric bibs of 0 or less give ""; text bibs are returned as stored, which may be null.
     */
    public String bibToString(int index) {
        Object bibValue= getBib(index);
        String result = "";
        if (bibValue instanceof Integer) {
            int intValue = (Integer) bibValue;
            if (intValue > 0)
                result = String.format("%d", bibValue);
        } else {
            result = (String)bibValue;
        }

        return result;
    }

    public String bibToString() {
        return bibToString("");
    }

    /**
     * Returns def when the race's bib field is unset, e.g. bibToString("?") on a racer without a
     * bib.
     */
    public String bibToString(String def) {
        String result = def;
        if (race.isAlphaNumBibs()) {
            if (textBib != null)
                result = textBib;
        } else {
            if (bib > 0)
                result = String.format("%d", bib);
        }

        return result;
    }

    /**
     * Racers without a text bib sort after those with one; two missing bibs compare equal.
     */
    public int compareTextBib(Racer otherRacer) {
        if ((getTextBib() != null) && (otherRacer.getTextBib() != null)) {
            return getTextBib().compareTo(otherRacer.getTextBib());
        } else if ((getTextBib() == null) && (otherRacer.getTextBib() == null)) {
            return 0;
        } else {
            return (getTextBib() == null) ? 1 : -1;
        }
    }

	// Display helpers
	public String getDisplayName() {
        boolean hasName = !TextUtils.isEmpty(name);
		// With bibs and names both used and present, the result looks like "12 - Name"; otherwise
		// it prefers the name when names are used, then the bib, then the raw name, else "".
		if (race.useBibs() && hasBib() && race.useNames() && hasName)
			return String.format(Locale.getDefault(), "%s - %s", bibToString(), name);
        else if (race.useNames() && hasName)
			return name;
		else if (hasBib())
			return bibToString();

        return hasName ? name : "";
	}

    public String getNameOrBib() {
        if (!TextUtils.isEmpty(name))
            return name;
        else if (hasBib())
            return bibToString();
        else
            return "";
    }

    public String getResultName() {
        // Mixed relay teams with more than one member report the team name instead of the racer's
        // own.
        if (!useTeamName()) {
            return getName();
        }
        else {
            return getTeam().getName();
        }
    }

	public boolean useTeamName() {
		return race.mixedRelayRace() && (getTeam() != null) && (getTeam().getMembers().size() > 1);
	}

 	public HashMap<String, RacerProperty> getProperties() {
        if (properties == null) {
		    DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
    		properties = db.getRacerProperties(id);
        }

		return properties;
	}

    /**
     * A new racer is saved first, without children or live action, so property rows get its id;
     * the cached map is not replaced.
     */
    public void _setProperties(HashMap<String, RacerProperty> newProperties) {
        if (id == 0)
            _save();

        DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
        db.updateRacerProperties(raceId, id, newProperties);
    }

    public void setProperties(HashMap<String, RacerProperty> newProperties) {
        DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
        // Old rows go first and ids are zeroed, so the whole map is written anew.
        db.deleteRacerProperties(id);
        properties = newProperties;
        for (RacerProperty racerProp : newProperties.values()) {
            racerProp.setId(0);
        }

        if (id == 0)
            _save();

        db.updateRacerProperties(raceId, id, properties);
    }

 	public void saveProperties() {
		if (properties != null) {
            if (id == 0)
                _save();

		    DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
            db.updateRacerProperties(raceId, id, properties);
        }
	}

	/**
	 * An existing property of the same name keeps its id and takes the new value; then the whole
	 * map is written back.
	 */
	public void addProperty(RacerProperty racerProperty) {
        if (id == 0)
            _save();
    	DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
        if (properties == null) {
    		properties = db.getRacerProperties(id);
        }
        RacerProperty prevProp = properties.get(racerProperty.getName());
        if (prevProp != null) {
            racerProperty.setId(prevProp.getId());
            prevProp.setValue(racerProperty.getValue());
        }
        else
            properties.put(racerProperty.getName(), racerProperty);

        db.updateRacerProperties(raceId, id, properties);
    }

    public void deleteProperty(RacerProperty racerProperty) {
        DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
        if (properties == null) {
            properties = db.getRacerProperties(id);
        }

        // Only a property found by name is deleted from the database and the cache.
        RacerProperty prevProp = properties.get(racerProperty.getName());
        if (prevProp != null) {
            db.deleteRacerProperty(prevProp.getId());
            properties.remove(racerProperty.getName());
        }
    }

    /**
     * Copies name and value into new objects with id 0, leaving the cached properties untouched.
     */
    public HashMap<String, RacerProperty> cloneProperties() {
        DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
        if (properties == null) {
            properties = db.getRacerProperties(id);
        }

        HashMap<String, RacerProperty> clone = new HashMap<String, RacerProperty>();
        if (properties.size() > 0) {
            for (RacerProperty prop : properties.values()) {
                clone.put(prop.getName(), new RacerProperty(0, prop.getName(), prop.getValue()));
            }
        }

        return clone;
    }

	public long getRaceTime() {
		return raceTime;
	}

	public void setRaceTime(long raceTime) {
		this.raceTime = raceTime;
	}

    public long getRaceTimeWithAccuracy() {
        return RaceUtils.roundUpWithAccuracy(raceTime, race.getAccuracy());
    }

	/**
	 * Returns the live cached list, not a copy, after loading it when empty.
	 */
	public ArrayList<Lap> getLaps() {
        synchronized(this) {
    		if (laps.isEmpty()) {
    			loadLaps(false);
    		}
        }

        return laps;
	}

    public ArrayList<Lap> _getLaps() { // this assumes laps are already loaded or caller is aware
        return laps;
    }

	public void setLaps(ArrayList<Lap> laps) {
		this.laps = laps;
	}

    public int getPeerId() {
        if (peerId == 0)
            peerId = (int)id;
        return peerId;
    }

    public void setPeerId(int peerId) {
        this.peerId = peerId;
    }

	public double getHandicap() {
		return handicap;
	}

	public void setHandicap(double handicap) {
		this.handicap = handicap;
	}

	public int getInterval() {
		return interval;
	}

    public long getIntervalTime() {
        return getIntervalSeconds() * 1000L;
    }

    public int getIntervalSeconds() {
        // Racers share a slot in groups: e.g. 2 racers per interval and a 30 s interval put
        // interval 5 at (5 / 2) * 30 = 60 s; a count below 1 is treated as 1.
        return (interval / Math.max(race.getRacersPerInterval(), 1)) * race.getStartInterval();
    }

    /**
     * Mass starters should have started once the race has; interval starters once their slot time
     * has passed on the wall clock; wave starters when their wave has started.
     */
    public boolean shouldHaveStarted() {
        if (!race.isStarted())
            return false;

        if (race.isMassStart())
            return true;

        if (race.isIntervalOrPursuit())
            return (System.currentTimeMillis() - race.getStartTime()) >= getIntervalTime();
        else if (race.isWaveStart() && (getWave() != null))
            return getWave().started();

        return false;
    }

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public int getOriginalInterval() {
		return originalInterval;
	}

	public void setOriginalInterval(int originalInterval) {
		this.originalInterval = originalInterval;
	}

	public long getDistanceId() {
		return distanceId;
	}

	public void setDistanceId(long distanceId) {
		this.distanceId = distanceId;
	}

	public Distance getDistance() {
		if (distance != null)
			return distance;

        // Incidental case
        Log.d("DISTANCE", String.format("Racer %s has no distance", getDisplayName()));
		// Falls back to any distance of the race, so callers rarely see a null here.
		return race.getAnyDistance();
	}

    public void setDistance(Distance value) {
        distance = value;
    }

    public boolean isDistanceSet() {
        // In multi-distance races the default distance does not count as set.
        return ((distance != null) && (!race.multiDistance() || !distance.isDefault()));
    }

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long inCategoryId) {
        categoryId = inCategoryId;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category inCategory) {
        category = inCategory;
    }

    public long getWaveId() {
		return waveId;
	}

	public void setWaveId(long waveId) {
		this.waveId = waveId;
	}

	public Wave getWave() {
        return wave;
    }

    public void setWave(Wave inWave) {
        wave = inWave;
    }

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

    public void setStatus(int status, long statusUpdateTime) {
        this.status = status;
        this.statusUpdateTime = statusUpdateTime;
    }

	public int getCurrentLap() {
		return currentLap;
	}

	public void setCurrentLap(int currentLap) {
		this.currentLap = currentLap;
	}

	public int getStartTimingPoint() {
		return startTimingPoint;
	}

	public void setStartTimingPoint(int startTimingPoint) {
		this.startTimingPoint = startTimingPoint;
	}

	public int getLastTimingPoint() {
        // Before the first completed lap this is the start timing point; later it comes from the
        // last lap before any gap, or 0.
        if (currentLap <= 1) {
            return startTimingPoint;
        }

        Lap lastLap = getLastNonNullLap();
        return (lastLap != null) ? lastLap.getTimingPoint() : 0;
	}

	public long getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(long currentTime) {
		this.currentTime = currentTime;
	}

	public long getStartTime() {
		return startTime;
	}

    /**
     * startTime is relative, so adding the race start gives wall-clock milliseconds.
     */
    public long getAbsoluteStartTime() {
        return startTime + race.getStartTime();
    }

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(long finish) {
		this.finishTime = finish;
	}

	public long getGateTime() {
		return gateTime;
	}

	public void setGateTime(long rallyGateTime) {
		this.gateTime = rallyGateTime;
	}

 	public int getWsRacerId() {
		return wsRacerId;
	}

	public void setWsRacerId(int serverId) {
		this.wsRacerId = serverId;
	}

	public int getAge() {
		return age;
	}

    public void setAge(int age) {
        this.age = age;
    }

	public Gender getGender() {
		return gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

	public long getFlags() {
		return flags;
	}

	public void setFlags(long flags) {
		this.flags = flags;
	}

	public long getTeamId() {
		return teamId;
	}

	public void setTeamId(long teamId) {
		this.teamId = teamId;
	}

	public void _setTeamId(long teamId) {
		this.teamId = teamId;
	}

	public long getTeam2Id() {
		return team2Id;
	}

	public void setTeam2Id(long team2Id) {
		this.team2Id = team2Id;
	}

	public RacerType getType() {
		return type;
	}

	public void setType(RacerType type) {
		this.type = type;
	}

	public Team getTeam() {
		return team;
	}

	/**
	 * Keeps teamId in step but does not change the team's member list; addToTeam does that.
	 */
	public void setTeam(Team team) {
		this.team = team;
        if (team != null)
            teamId = team.getId();
        else
            teamId = 0;
	}

	public Team getTeam2() {
		return team2;
	}

	public void setTeam2(Team team2) {
		this.team2 = team2;
        if (team2 != null)
            team2Id = team2.getId();
        else
            team2Id = 0;
	}

	public Team getTeam(Team.TeamType teamType) {
		if (teamType == Team.TeamType.Team)
			return getTeam();
		else
			return getTeam2();
	}

	public void setTeam(Team team, Team.TeamType teamType) {
		if (teamType == Team.TeamType.Team)
			setTeam(team);
		else
			setTeam2(team);
	}

	public int getRelayLeg() {
		return relayLeg;
	}

	public void setRelayLeg(int relayLeg) {
		this.relayLeg = relayLeg;
	}

	public Tap getPendingTap() {
		return pendingTap;
	}

	public void setPendingTap(Tap pendingTap) {
		this.pendingTap = pendingTap;
	}
	
	public boolean isTapPending() {
		return pendingTap != null;
	}

	public Timer getTimer() {
		return timer;
	}

	public synchronized void setTimer(Timer timer) {
		this.timer = timer;
	}
	
	/**
	 * Cancels and forgets the timer under the lock, returning whether one was running.
	 */
	public synchronized boolean cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			return true;
		}
		
		return false;
	}
	
	public synchronized boolean isTimerRunning() {
		return timer != null;
	}

	public int getLapsBehind() {
		return lapsBehind;
	}

	public void setLapsBehind(int lapsBehind) {
		this.lapsBehind = lapsBehind;
	}

    public int lapsBehind() {
        Distance dist = getDistance();
        // Time-limited distances count laps left, e.g. an effective count of 10 and currentLap 7
        // give 4. With excluded laps only every other lap is timed, so (count + 1) / 2 timed laps
        // are compared with the timed index of the last completed lap. An even completed lap is
        // replaced by the one before it.
        if (race.timeLimited() && dist.isTimeLimited()) {
            if (!dist.hasExcludedLaps())
                return dist.getEffectiveLapCount() - currentLap + 1;
            else {
                int timedLaps = (dist.getEffectiveLapCount() + 1) / 2;
                int timedLap = currentLap - 1;
                return timedLaps - dist.lapNumberToTimedLap(((timedLap % 2) == 0) ? currentLap - 2 : timedLap);
            }
        }
        // Other races use the stored count, never below 0.
        return Math.max(lapsBehind, 0);
    }

	public long getPredictedTime() {
		return predictedTime;
	}

	public void setPredictedTime(long predictedTime) {
		this.predictedTime = predictedTime;
	}

    public ArrayList<RacerPenalty> getPenalties() {
        // Loads from the database when the cache is empty and returns the live list.
        if (penalties.size() == 0) {
            loadPenalties();
        }

        return penalties;
    }
    public ArrayList<RacerPenalty> _getPenalties() {
        return penalties;
    }

    public void setPenalties(ArrayList<RacerPenalty> penalties) {
        this.penalties = penalties;
    }

	public int getPlace() {
		return place;
	}

	public void setPlace(int place) {
		this.place = place;
	}

    public long getTeamPoints() {
        return teamPoints;
    }

    public void setTeamPoints(long teamPoints) {
        this.teamPoints = teamPoints;
    }

    public SeriesRaceResult getSeriesResults() {
        return seriesResults;
    }

    public void setSeriesResults(SeriesRaceResult seriesResults) {
        this.seriesResults = seriesResults;
    }

    public long getSeriesRaceId() {
        return seriesRaceId;
    }

    public void setSeriesRaceId(long seriesRaceId) {
        this.seriesRaceId = seriesRaceId;
    }

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getInfo1() {
		return info1;
	}

	public void setInfo1(String info1) {
		this.info1 = info1;
	}

	public String getInfo2() {
		return info2;
	}

	public void setInfo2(String info2) {
		this.info2 = info2;
	}

    public long getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(long dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

	public String getRfidTag() {
		return rfidTag;
	}

	public void setRfidTag(String rfidTag) {
		this.rfidTag = rfidTag;
	}

	public String getRfidTag2() {
		return rfidTag2;
	}

	public void setRfidTag2(String rfidTag2) {
		this.rfidTag2 = rfidTag2;
	}

    public String getOtherTag(String tag) {
        // An empty tag returns the primary tag. Races using one tag return null. Otherwise it
        // returns the tag that doesn't match, ignoring case, e.g. tags "A1" and "B2" with "a1"
        // give "B2".
        if (TextUtils.isEmpty(tag)) {
            return rfidTag;
        }
        if (race.getTagCount() != 1) {
            if (rfidTag != null) {
                return !tag.equalsIgnoreCase(rfidTag) ? rfidTag : rfidTag2;
            }
        }
        return null;
    }

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

    public boolean isRecordActions() {
        return recordActions;
    }

    public void setRecordActions(boolean recordActions) {
        this.recordActions = recordActions;
    }

    public long getStatusUpdateTime() {
        return statusUpdateTime;
    }

    public void setStatusUpdateTime(long statusUpdateTime) {
        this.statusUpdateTime = statusUpdateTime;
    }

	public long getLiveId() {
		return liveId;
	}

	public void setLiveId(long liveId) {
		this.liveId = liveId;
	}

    /**
     * Maps stored codes 1, 2 and 3 to DNS, DNF and DSQ; any other code gives 0.
     */
    public static int statusFromInt(int status) {
    	switch (status) {
    	case 1:
    		return RACER_STATUS_DNS;
    	case 2:
    		return RACER_STATUS_DNF;
    	case 3:
    		return RACER_STATUS_DSQ;
		default:
			return 0;
    	}
    }

    public static int statusToInt(int status) {
    	// When several failure bits are set, DNS wins, then DNF, then DSQ, e.g. DNS plus DSQ gives
    	// 1.
    	if ((status & RACER_STATUS_DNS) != 0) {
    		return 1;
    	}

    	if ((status & RACER_STATUS_DNF) != 0) {
    		return 2;
    	}

    	if ((status & RACER_STATUS_DSQ) != 0) {
    		return 3;
    	}

    	return 0;
    }
}

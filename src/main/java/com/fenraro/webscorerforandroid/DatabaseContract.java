/*
 * Defines the on-device SQLite schema for race timing data and the SQL that creates, upgrades and
 * removes it. Nested classes hold each table's name, its column names and the column projections
 * used for queries. Private string constants build CREATE, ALTER and DROP statements from those
 * names, so a name is spelled only once. CreateTables and CreateIndexes build a fresh schema in
 * its newest layout; the upgradeMethods array holds one step per schema version, each calling an
 * AlterTables_V<n>ToV<n+1> method, and DropTables and DropIndexes remove the schema again. Every
 * method works only through execSQL on the database it is given and keeps no state, so the caller
 * decides which steps run and in what order.
 */
package com.fenraro.webscorerforandroid;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * Silences unused-member warnings for the whole contract, nested table classes included; it has no
 * effect at run time.
 */
@SuppressWarnings("unused")
public final class DatabaseContract {


	/**
	 * Names for the race table, one row per race. Implementing BaseColumns supplies the _ID
	 * constant ("_id"), which every CREATE statement in this class declares as INTEGER PRIMARY KEY
	 * AUTOINCREMENT, so SQLite never hands out an id again after its row is deleted. The class
	 * only groups constants, and being abstract it cannot be instantiated directly.
	 */
	public static abstract class RaceTable implements BaseColumns {
		/**
		 * Used by the CREATE, ALTER and DROP strings below. Changing it changes all of them at
		 * once, but a database file that already exists still holds the old table name, so a
		 * rename also needs its own upgrade step.
		 */
		public static final String TABLE_NAME = "race";
        /**
         * Each constant's string value is the real SQLite column name, and it often differs from
         * the Java name; for example COLUMN_NAME_RACERS_PER_INTERVAL is "racerspi" and
         * COLUMN_NAME_ORIGINAL_TIMING_MODE is "originaltmode". Hand-written SQL and database
         * inspection must use the string values.
         */
        public static final String COLUMN_NAME_WSRACE_ID = "wsraceid";
        public static final String COLUMN_NAME_PEER_ID = "peerid";
        public static final String COLUMN_NAME_ACCOUNT_ID = "accountid";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_START_TYPE = "starttype";
        public static final String COLUMN_NAME_TYPE = "type";
        /**
         * Stored as the column "object", and declared INTEGER DEFAULT 0 in the race CREATE
         * statement.
         */
        public static final String COLUMN_NAME_OBJECT_TYPE = "object";
        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_OPTIONS = "options";
        public static final String COLUMN_NAME_DISPLAY_OPTIONS = "displayoptions";
        public static final String COLUMN_NAME_FLAGS = "flags";
        public static final String COLUMN_NAME_RESULTS_ORDER = "resultsorder";
        public static final String COLUMN_NAME_TIMING_MODE = "timingmode";
        /**
         * Kept alongside the timing mode itself; the CREATE statement's own comment links it to
         * the time adjustment column that follows it. Both default to 0.
         */
        public static final String COLUMN_NAME_ORIGINAL_TIMING_MODE = "originaltmode";
        public static final String COLUMN_NAME_TIME_ADJUSTMENT = "timeadjustment";
        public static final String COLUMN_NAME_SYNCH_MODE = "synchmode";
        public static final String COLUMN_NAME_WAVE_TYPE = "wavetype";
        public static final String COLUMN_NAME_START_INTERVAL = "startinterval";
        /**
         * The column holds the number of racers per start interval for a mass start, as the CREATE
         * statement's comment describes.
         */
        public static final String COLUMN_NAME_RACERS_PER_INTERVAL = "racerspi";
        public static final String COLUMN_NAME_EXCLUDE_TOPN = "excludetopn";
        public static final String COLUMN_NAME_RECORDED_LAPS = "recordedlaps";
        public static final String COLUMN_NAME_TIMING_POINTS = "timingpoints";
        public static final String COLUMN_NAME_COLLECTED_LAPS = "collectedlaps";
        public static final String COLUMN_NAME_TEMPLATE_ID = "templateid";
        public static final String COLUMN_NAME_GEN0_TEMPLATE_ID = "gen0tid";
        public static final String COLUMN_NAME_SPORT = "sport";
        public static final String COLUMN_NAME_APPVERSION = "appversion";
        public static final String COLUMN_NAME_DEVICE_TYPE = "devicetype";
        public static final String COLUMN_NAME_DEVICE_ID = "deviceid";
        public static final String COLUMN_NAME_GUID = "guid";
        public static final String COLUMN_NAME_URL = "url";
        public static final String COLUMN_NAME_DESCRIPTION = "description";
        public static final String COLUMN_NAME_IMAGE = "image";
        /**
         * Declared with DEFAULT 1 rather than 0 in the CREATE statement, so a newly inserted race
         * without this value starts its tap numbering at 1.
         */
        public static final String COLUMN_NAME_NEXTTAP = "nexttap";
        public static final String COLUMN_NAME_POSTED_TIME = "postedtime";
        public static final String COLUMN_NAME_ACCURACY = "accuracy";
        public static final String COLUMN_NAME_LONGITUDE = "longitude";
        public static final String COLUMN_NAME_LATITUDE = "latitude";
        public static final String COLUMN_NAME_LOCATION = "location";
        public static final String COLUMN_NAME_PACE_METRIC = "pacemetric";
        public static final String COLUMN_NAME_LAP_METRIC = "lapmetric";
        public static final String COLUMN_NAME_TIMEZONE = "timezone";
        public static final String COLUMN_NAME_SERIES_IDS = "seriesids";
        public static final String COLUMN_NAME_START_TIME = "starttime";
        /**
         * A separate column from COLUMN_NAME_START_TIME ("starttime"); both are INTEGER without a
         * default, together with the finish time, and each stays NULL until written.
         */
        public static final String COLUMN_NAME_RACESTART_TIME = "racestarttime";
        public static final String COLUMN_NAME_FINISH_TIME = "finishtime";
        public static final String COLUMN_NAME_CHIP_TIMING = "chip";
        public static final String COLUMN_NAME_SHORTEST_LAP = "shortestlap";
        public static final String COLUMN_NAME_READ_DELAY = "readdelay";
        public static final String COLUMN_NAME_CHIPID_LENGTH = "chipidlength";
        public static final String COLUMN_NAME_TAG_COUNT = "tagcount";
        public static final String COLUMN_NAME_PHOTO_CELL = "photocell";
        /**
         * The column name is shortened to "aggregatep". It was added in the version 7 step as a
         * plain INTEGER without a default.
         */
        public static final String COLUMN_NAME_AGGREGATE_PERIOD = "aggregatep";
        public static final String COLUMN_NAME_ANTENNA_COUNT = "antennacount";
        public static final String COLUMN_NAME_PC_FLAGS = "pcflags";
        public static final String COLUMN_NAME_PC_ADDRESS = "pcaddress";
        public static final String COLUMN_NAME_PC_PORT = "pcport";
        public static final String COLUMN_NAME_EC_DELTA = "ecdelta";
        public static final String COLUMN_NAME_BARCODE_LENGTH = "barcodelength";
        public static final String COLUMN_NAME_READER_TIMEOUT = "readertimeout";
        public static final String COLUMN_NAME_OPENTIME = "opentime";
        public static final String COLUMN_NAME_CLOSETIME = "closetime";
        public static final String COLUMN_NAME_SCANNER_TYPE = "scannertype";
        /**
         * The Java name says DEAD_TIME while the column is "pcdeadtime"; the version 16 step adds
         * it with DEFAULT 0.
         */
        public static final String COLUMN_NAME_DEAD_TIME = "pcdeadtime";
        public static final String COLUMN_NAME_ROLE = "role";
        public static final String COLUMN_NAME_BUTTON_KEY = "btnkey";
        public static final String COLUMN_NAME_LASTWSID = "lastwsid";
        public static final String COLUMN_NAME_LANGUAGE = "language";
        public static final String COLUMN_NAME_EMAILNOTES = "enotes";
        /**
         * Java identifiers cannot begin with a digit, so the number sits after the COLUMN_NAME_
         * prefix; the stored names are "thirdgndr" and "gndrshort", both TEXT and both added in
         * the version 28 step.
         */
        public static final String COLUMN_NAME_3RDGENDER = "thirdgndr";
        public static final String COLUMN_NAME_3RDGENDER_SHORT = "gndrshort";
        /**
         * Full projection for race rows. A cursor built from it returns columns in this array's
         * order, not the table's physical order, so reads by index follow this list: _ID is index
         * 0, COLUMN_NAME_WSRACE_ID index 1, COLUMN_NAME_PEER_ID index 2. Columns added by ALTER
         * land at the end of an upgraded table, so a fresh and an upgraded race table differ in
         * physical order, and a fixed projection gives both the same positions. A new column must
         * be added here to be read through this projection.
         */
        public static final String[] QUERY_COLUMNS = new String[] {
                _ID, COLUMN_NAME_WSRACE_ID, COLUMN_NAME_PEER_ID,
                COLUMN_NAME_ACCOUNT_ID, COLUMN_NAME_NAME,
                COLUMN_NAME_START_TYPE, COLUMN_NAME_TYPE,
                COLUMN_NAME_OBJECT_TYPE, COLUMN_NAME_DATE,
                COLUMN_NAME_START_TIME, COLUMN_NAME_RACESTART_TIME,
                COLUMN_NAME_FINISH_TIME, COLUMN_NAME_FLAGS, COLUMN_NAME_OPTIONS,
                COLUMN_NAME_DISPLAY_OPTIONS, COLUMN_NAME_RESULTS_ORDER, COLUMN_NAME_TIMING_MODE,
                COLUMN_NAME_ORIGINAL_TIMING_MODE, COLUMN_NAME_TIME_ADJUSTMENT,
                COLUMN_NAME_SYNCH_MODE, COLUMN_NAME_WAVE_TYPE, COLUMN_NAME_START_INTERVAL,
                COLUMN_NAME_RACERS_PER_INTERVAL, COLUMN_NAME_EXCLUDE_TOPN, COLUMN_NAME_RECORDED_LAPS,
                COLUMN_NAME_TIMING_POINTS, COLUMN_NAME_COLLECTED_LAPS, COLUMN_NAME_SPORT,
                COLUMN_NAME_POSTED_TIME, COLUMN_NAME_URL, COLUMN_NAME_DESCRIPTION,
                COLUMN_NAME_IMAGE, COLUMN_NAME_GUID, COLUMN_NAME_NEXTTAP,
                COLUMN_NAME_DEVICE_ID, COLUMN_NAME_DEVICE_TYPE, COLUMN_NAME_APPVERSION,
                COLUMN_NAME_TEMPLATE_ID, COLUMN_NAME_GEN0_TEMPLATE_ID,
                COLUMN_NAME_LOCATION, COLUMN_NAME_LATITUDE, COLUMN_NAME_LONGITUDE,
                COLUMN_NAME_PACE_METRIC, COLUMN_NAME_LAP_METRIC, COLUMN_NAME_TIMEZONE,
                COLUMN_NAME_SERIES_IDS, COLUMN_NAME_ACCURACY,
                COLUMN_NAME_CHIP_TIMING, COLUMN_NAME_SHORTEST_LAP,
                COLUMN_NAME_READ_DELAY, COLUMN_NAME_CHIPID_LENGTH,
                COLUMN_NAME_TAG_COUNT, COLUMN_NAME_AGGREGATE_PERIOD,
                COLUMN_NAME_ANTENNA_COUNT, COLUMN_NAME_PHOTO_CELL,
                COLUMN_NAME_PC_FLAGS, COLUMN_NAME_PC_ADDRESS,
                COLUMN_NAME_PC_PORT, COLUMN_NAME_EC_DELTA,
                COLUMN_NAME_BARCODE_LENGTH, COLUMN_NAME_READER_TIMEOUT,
                COLUMN_NAME_OPENTIME, COLUMN_NAME_CLOSETIME,
                COLUMN_NAME_SCANNER_TYPE, COLUMN_NAME_DEAD_TIME,
                COLUMN_NAME_ROLE, COLUMN_NAME_LANGUAGE,
                COLUMN_NAME_EMAILNOTES, COLUMN_NAME_BUTTON_KEY,
                COLUMN_NAME_LASTWSID,
                COLUMN_NAME_3RDGENDER, COLUMN_NAME_3RDGENDER_SHORT};
        /**
         * Shorter projection of 19 race columns; it leaves out the device, reader, photocell and
         * layout settings that the full projection carries. Its order is independent of
         * QUERY_COLUMNS, so an index into one array is not valid for the other: COLUMN_NAME_NAME
         * is index 2 here but index 4 there.
         */
        public static final String[] QUERY_HEADER_COLUMNS = new String[] {
                _ID, COLUMN_NAME_WSRACE_ID, COLUMN_NAME_NAME,
                COLUMN_NAME_START_TYPE, COLUMN_NAME_TYPE,
                COLUMN_NAME_OBJECT_TYPE, COLUMN_NAME_DATE, COLUMN_NAME_START_TIME,
                COLUMN_NAME_FINISH_TIME, COLUMN_NAME_FLAGS, COLUMN_NAME_OPTIONS,
                COLUMN_NAME_TIMING_MODE, COLUMN_NAME_SPORT, COLUMN_NAME_LOCATION,
                COLUMN_NAME_TIMEZONE, COLUMN_NAME_OPENTIME, COLUMN_NAME_CLOSETIME,
                COLUMN_NAME_ACCOUNT_ID, COLUMN_NAME_GUID };
	}

	/**
	 * Names for the liveq table: each row pairs a local racer id with the "wsid" racer id and an
	 * integer action. The full CREATE string expands to "CREATE TABLE liveq (_id INTEGER PRIMARY
	 * KEY AUTOINCREMENT,racerid INTEGER,wsid INTEGER,action INTEGER)".
	 */
	public static abstract class LiveQueueTable implements BaseColumns {
		public static final String TABLE_NAME = "liveq";
        public static final String COLUMN_NAME_RACER_ID = "racerid";
        public static final String COLUMN_NAME_WSRACER_ID = "wsid";
        public static final String COLUMN_NAME_ACTION = "action";
        /**
         * Covers every column, so with this projection the cursor index of COLUMN_NAME_ACTION is
         * 3.
         */
        public static final String[] QUERY_COLUMNS = new String[] {
                _ID, COLUMN_NAME_RACER_ID, COLUMN_NAME_WSRACER_ID, COLUMN_NAME_ACTION };
	}

	/**
	 * Names for the clientq table. It is the one table here that was built in two stages: the
	 * version 16 step creates it with only _id and seq, and the version 17 step adds racerid and
	 * status, both DEFAULT 0. The upgraded table therefore has the same columns in the same order
	 * as a freshly created one.
	 */
	public static abstract class ClientQueueTable implements BaseColumns {
		public static final String TABLE_NAME = "clientq";
        public static final String COLUMN_NAME_SEQUENCE = "seq";
        public static final String COLUMN_NAME_RACERID = "racerid";
        public static final String COLUMN_NAME_STATUS = "status";
        /**
         * Two projections share the table: this one reads only the id and the tap sequence number,
         * while STATUS_QUERY_COLUMNS reads the racer id and status. A cursor from one of them does
         * not contain the other's data columns.
         */
        public static final String[] QUERY_COLUMNS = new String[] {
                _ID, COLUMN_NAME_SEQUENCE };
        public static final String[] STATUS_QUERY_COLUMNS = new String[] {
                _ID, COLUMN_NAME_RACERID, COLUMN_NAME_STATUS };
	}

	/**
	 * Names for the address table, whose rows are tied to a race through the raceid column and
	 * hold a reader's IP address, port, manufacturer and antenna settings, plus the three address,
	 * port and sync columns at the end.
	 */
	public static abstract class AddressTable implements BaseColumns {
		public static final String TABLE_NAME = "address";
        /**
         * Holds the local race _id by value only. No CREATE statement in this class declares a
         * FOREIGN KEY, so SQLite neither checks that the race exists nor deletes these rows along
         * with it; keeping child rows consistent is left to the code that writes them.
         */
        public static final String COLUMN_NAME_RACE_ID = "raceid";
        public static final String COLUMN_NAME_IPADDRESS = "ipaddress";
        public static final String COLUMN_NAME_PORT = "port";
        public static final String COLUMN_NAME_MANUFACTURER = "manufacturer";
        public static final String COLUMN_NAME_ANTENNA_COUNT = "antennacount";
        public static final String COLUMN_NAME_ANTENNA_POWER = "antennapower";
        public static final String COLUMN_NAME_LYNX_ADDRESS = "lynxaddress";
        public static final String COLUMN_NAME_LYNX_PORT = "lynxport";
        public static final String COLUMN_NAME_LYNX_SYNCTYPE = "lynxsync";
        public static final String[] QUERY_COLUMNS = new String[] {
                _ID, COLUMN_NAME_RACE_ID, COLUMN_NAME_IPADDRESS, COLUMN_NAME_PORT,
                COLUMN_NAME_MANUFACTURER, COLUMN_NAME_ANTENNA_COUNT, COLUMN_NAME_ANTENNA_POWER,
                COLUMN_NAME_LYNX_ADDRESS, COLUMN_NAME_LYNX_PORT, COLUMN_NAME_LYNX_SYNCTYPE };
	}

	/**
	 * Names for the lapname table, mapping a race's lap number to a display name and a text code.
	 */
	public static abstract class LapNameTable implements BaseColumns {
		public static final String TABLE_NAME = "lapname";
        public static final String COLUMN_NAME_RACE_ID = "raceid";
        /**
         * The column strings are "number", "name" and "code"; COLUMN_NAME_LAPNAME is just "name",
         * the same string used as a column in several other tables.
         */
        public static final String COLUMN_NAME_LAPNUMBER = "number";
        public static final String COLUMN_NAME_LAPNAME = "name";
        public static final String COLUMN_NAME_LAPCODE = "code";
        public static final String[] QUERY_COLUMNS = new String[] {
                _ID, COLUMN_NAME_RACE_ID, COLUMN_NAME_LAPNUMBER,
                COLUMN_NAME_LAPNAME, COLUMN_NAME_LAPCODE};
	}

	/**
	 * Names for the name table, a list of names grouped by an integer type. The name column is
	 * declared COLLATE NOCASE and the unique index covers (type, name), so "Smith" and "SMITH"
	 * under the same type count as duplicates, while the same name under two different types is
	 * allowed.
	 */
	public static abstract class NameTable implements BaseColumns {
		public static final String TABLE_NAME = "name";
        public static final String COLUMN_NAME_TYPE = "type";
        /**
         * The column string "name" is also this table's TABLE_NAME, so SQL such as "SELECT name
         * FROM name" is valid here.
         */
        public static final String COLUMN_NAME_NAME = "name";
        public static final String[] QUERY_COLUMNS = new String[] {
                _ID, COLUMN_NAME_TYPE, COLUMN_NAME_NAME };
	}

	/**
	 * Names for the distance table, one row per distance within a race, holding lap and length
	 * settings, penalty limits, flags and duration.
	 */
	public static abstract class DistanceTable implements BaseColumns {
		public static final String TABLE_NAME = "distance";
        public static final String COLUMN_NAME_RACE_ID = "raceid";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_LAPCOUNT = "lapcount";
        public static final String COLUMN_NAME_LENGTH = "length";
        public static final String COLUMN_NAME_LAPLENGTH = "laplength";
        public static final String COLUMN_NAME_UNIT = "unit";
        /**
         * Stored as TEXT, so the timed and skipped lap numbers come out as strings that the
         * reading code has to split and parse itself; SQLite does not check their contents.
         */
        public static final String COLUMN_NAME_TIMEDLAPS = "timedlaps";
        public static final String COLUMN_NAME_SKIPPEDLAPS = "skippedlaps";
        public static final String COLUMN_NAME_LASTLAP = "lastlap";
        public static final String COLUMN_NAME_PENALTY_COUNT = "penaltycount";
        public static final String COLUMN_NAME_PENALTY_TIME = "penaltytime";
        public static final String COLUMN_NAME_EVENT_ID = "eventid";
        public static final String COLUMN_NAME_FLAGS = "flags";
        public static final String COLUMN_NAME_DURATION = "duration";
        /**
         * Full projection in cursor order; COLUMN_NAME_UNIT is declared by the CREATE statement
         * but is not in this list, so a cursor built from this projection does not return it.
         */
        public static final String[] QUERY_COLUMNS = new String[] {
            _ID, COLUMN_NAME_RACE_ID, COLUMN_NAME_NAME,
            COLUMN_NAME_LAPCOUNT, COLUMN_NAME_LENGTH,
            COLUMN_NAME_LAPLENGTH, COLUMN_NAME_TIMEDLAPS,
            COLUMN_NAME_SKIPPEDLAPS, COLUMN_NAME_LASTLAP,
            COLUMN_NAME_PENALTY_COUNT, COLUMN_NAME_PENALTY_TIME,
            COLUMN_NAME_EVENT_ID, COLUMN_NAME_FLAGS,
            COLUMN_NAME_DURATION };
	}

	/**
	 * Names for the category table: a per-race list of category names, declared COLLATE NOCASE so
	 * comparisons on the name ignore ASCII letter case.
	 */
	public static abstract class CategoryTable implements BaseColumns {
		public static final String TABLE_NAME = "category";
        public static final String COLUMN_NAME_RACE_ID = "raceid";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String[] QUERY_COLUMNS = new String[] {
                _ID, COLUMN_NAME_RACE_ID, COLUMN_NAME_NAME };
	}

	/**
	 * Names for the wave table. A wave belongs to a race and refers to a distance and a category
	 * through the columns "distance" and "category", which hold ids although their strings read
	 * like names.
	 */
	public static abstract class WaveTable implements BaseColumns {
		public static final String TABLE_NAME = "wave";
        public static final String COLUMN_NAME_RACE_ID = "raceid";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_DISTANCE_ID = "distance";
        public static final String COLUMN_NAME_CATEGORY_ID = "category";
        public static final String COLUMN_NAME_INTERVAL = "interval";
        public static final String COLUMN_NAME_STATUS = "status";
        public static final String COLUMN_NAME_START_TIME = "starttime";
        public static final String[] QUERY_COLUMNS = new String[] {
                _ID, COLUMN_NAME_RACE_ID, COLUMN_NAME_NAME,
                COLUMN_NAME_TYPE, COLUMN_NAME_DISTANCE_ID, COLUMN_NAME_CATEGORY_ID,
                COLUMN_NAME_INTERVAL, COLUMN_NAME_STATUS, COLUMN_NAME_START_TIME };
	}

	/**
	 * Names for the racer table, one row per entrant in a race. A row points to its distance,
	 * category and wave through the short columns "did", "cid" and "wid", and to up to two teams
	 * through "team" and "team2", all as plain integer ids with no constraint.
	 */
	public static abstract class RacerTable implements BaseColumns {
		public static final String TABLE_NAME = "racer";
        public static final String COLUMN_NAME_RACE_ID = "raceid";
        public static final String COLUMN_NAME_SERIESRACE_ID = "srid";
        public static final String COLUMN_NAME_PEER_ID = "peerid";
        public static final String COLUMN_NAME_USER_ID = "userid";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_BIB = "bib";
        public static final String COLUMN_NAME_ALPHANUM_BIB = "anbib";
        /**
         * The stored strings are "rifd" and "rifd2", while the tap table's tag column is "rfid",
         * so SQL matching a tap's tag against a racer's must take each table's column name from
         * its own constant.
         */
        public static final String COLUMN_NAME_RFID_TAG = "rifd";
        public static final String COLUMN_NAME_RFID_TAG2 = "rifd2";
        public static final String COLUMN_NAME_DISTANCE_ID = "did";
        public static final String COLUMN_NAME_CATEGORY_ID = "cid";
        public static final String COLUMN_NAME_WAVE_ID = "wid";
        public static final String COLUMN_NAME_INTERVAL = "interval";
        public static final String COLUMN_NAME_START_TIME = "starttime";
        /**
         * The CREATE statement gives racetime and currenttime DEFAULT 0, so the elapsed and
         * last-known times read 0 rather than NULL for a racer who has never been timed.
         */
        public static final String COLUMN_NAME_CURRENT_TIME = "currenttime";
        public static final String COLUMN_NAME_FINISH_TIME = "finishtime";
        public static final String COLUMN_NAME_PREDICTED_TIME = "predictedtime";
        public static final String COLUMN_NAME_CURRENT_LAP = "currentlap";
        public static final String COLUMN_NAME_RACE_TIME = "racetime";
        public static final String COLUMN_NAME_LAPS_BEHIND = "lapsbehind";
        public static final String COLUMN_NAME_HANDICAP = "handicap";
        public static final String COLUMN_NAME_STATUS = "status";
        public static final String COLUMN_NAME_STATUS_TIME = "statustime";
        public static final String COLUMN_NAME_FLAGS = "flags";
        public static final String COLUMN_NAME_TEAM_ID = "team";
        public static final String COLUMN_NAME_TEAM2_ID = "team2";
        public static final String COLUMN_NAME_GENDER = "gender";
        public static final String COLUMN_NAME_AGE = "age";
        public static final String COLUMN_NAME_LEG = "leg";
        public static final String COLUMN_NAME_DATEOFBIRTH = "dob";
        public static final String COLUMN_NAME_START_TP = "starttp";
        public static final String COLUMN_NAME_GATE_TIME = "gatetime";
        public static final String COLUMN_NAME_EMAIL = "email";
        public static final String COLUMN_NAME_INFO1 = "info1";
        public static final String COLUMN_NAME_INFO2 = "info2";
        public static final String COLUMN_NAME_WSRACER_ID = "wsracerid";
        /**
         * Full projection for racer rows in cursor order: _ID index 0, COLUMN_NAME_TYPE index 1,
         * COLUMN_NAME_RACE_ID index 2. Code that reads by index depends on this exact order, so
         * new columns are safest appended at the end.
         */
        public static final String[] QUERY_COLUMNS = new String[] {
            _ID, COLUMN_NAME_TYPE, COLUMN_NAME_RACE_ID, COLUMN_NAME_WSRACER_ID,
            COLUMN_NAME_SERIESRACE_ID, COLUMN_NAME_USER_ID, COLUMN_NAME_PEER_ID,
            COLUMN_NAME_NAME, COLUMN_NAME_BIB, COLUMN_NAME_ALPHANUM_BIB,
            COLUMN_NAME_RFID_TAG, COLUMN_NAME_RFID_TAG2, COLUMN_NAME_INTERVAL,
            COLUMN_NAME_RACE_TIME, COLUMN_NAME_CURRENT_TIME, COLUMN_NAME_DISTANCE_ID,
            COLUMN_NAME_CATEGORY_ID, COLUMN_NAME_WAVE_ID, COLUMN_NAME_START_TIME,
            COLUMN_NAME_FINISH_TIME, COLUMN_NAME_PREDICTED_TIME, COLUMN_NAME_CURRENT_LAP,
            COLUMN_NAME_LAPS_BEHIND, COLUMN_NAME_STATUS, COLUMN_NAME_STATUS_TIME,
            COLUMN_NAME_FLAGS, COLUMN_NAME_HANDICAP, COLUMN_NAME_TEAM_ID,
            COLUMN_NAME_TEAM2_ID, COLUMN_NAME_TYPE, COLUMN_NAME_AGE,
            COLUMN_NAME_GENDER, COLUMN_NAME_LEG, COLUMN_NAME_DATEOFBIRTH,
            COLUMN_NAME_START_TP, COLUMN_NAME_GATE_TIME, COLUMN_NAME_EMAIL,
            COLUMN_NAME_INFO1, COLUMN_NAME_INFO2 };
	}

	/**
	 * Names for the lap table: one row per recorded lap of a racer, with its number, lap time, tap
	 * time, flags and timing point.
	 */
	public static abstract class LapTable implements BaseColumns {
		public static final String TABLE_NAME = "lap";
        public static final String COLUMN_NAME_RACE_ID = "raceid";
        public static final String COLUMN_NAME_RACER_ID = "racerid";
        public static final String COLUMN_NAME_NUMBER = "number";
        public static final String COLUMN_NAME_TIME = "time";
        public static final String COLUMN_NAME_TAP_TIME = "taptime";
        public static final String COLUMN_NAME_TIMINGPOINT = "timingpoint";
        public static final String COLUMN_NAME_FLAGS = "flags";
        public static final String[] QUERY_COLUMNS = new String[] {
                _ID, COLUMN_NAME_RACE_ID, COLUMN_NAME_RACER_ID,
                COLUMN_NAME_NUMBER, COLUMN_NAME_TIME, COLUMN_NAME_TAP_TIME,
                COLUMN_NAME_FLAGS, COLUMN_NAME_TIMINGPOINT };
	}

	/**
	 * Names for the racerpenalty table: a numbered penalty value, stored as REAL, for a racer in a
	 * race.
	 */
	public static abstract class RacerPenaltyTable implements BaseColumns {
		public static final String TABLE_NAME = "racerpenalty";
        public static final String COLUMN_NAME_RACE_ID = "raceid";
        public static final String COLUMN_NAME_RACER_ID = "racerid";
        public static final String COLUMN_NAME_NUMBER = "number";
        public static final String COLUMN_NAME_VALUE = "value";
        public static final String[] QUERY_COLUMNS = new String[] {
                _ID, COLUMN_NAME_RACE_ID, COLUMN_NAME_RACER_ID,
                COLUMN_NAME_NUMBER, COLUMN_NAME_VALUE };
	}

	/**
	 * Names for the tap table, one row per recorded timing event. Besides the race, racer and lap
	 * it keeps the raw tap time, the time read from the bib, the timing mode used, the tag and the
	 * reader, antenna, signal, position, client and battery details of the event.
	 */
	public static abstract class TapTable implements BaseColumns {
		public static final String TABLE_NAME = "tap";
        public static final String COLUMN_NAME_RACE_ID = "raceid";
        public static final String COLUMN_NAME_RACER_ID = "racerid";
        /**
         * The column string is "seqnr", unlike the clientq table's sequence column "seq".
         */
        public static final String COLUMN_NAME_SEQUENCE = "seqnr";
        public static final String COLUMN_NAME_LAP = "lap";
        public static final String COLUMN_NAME_TAPTIME = "taptime";
        public static final String COLUMN_NAME_BIBTIME = "bibtime";
        public static final String COLUMN_NAME_FLAGS = "flags";
        public static final String COLUMN_NAME_TIMING_MODE = "timingmode";
        public static final String COLUMN_NAME_RFID_TAG = "rfid";
        /**
         * Declared with DEFAULT 1 both in the CREATE statement and in the version 5 ALTER, so
         * existing taps read 1 after the upgrade and new ones do unless a channel is given.
         */
        public static final String COLUMN_NAME_CHANNEL = "channel";
        public static final String COLUMN_NAME_READER = "reader";
        public static final String COLUMN_NAME_ANTENNAID = "antennaid";
        public static final String COLUMN_NAME_SIGNAL = "signal";
        public static final String COLUMN_NAME_LATITUDE = "latitude";
        public static final String COLUMN_NAME_LONGITUDE = "longitude";
        public static final String COLUMN_NAME_CLIENT = "client";
        public static final String COLUMN_NAME_BATTERY = "battery";
        /**
         * Full projection in cursor order, 18 entries; for example COLUMN_NAME_RFID_TAG is index 9
         * and COLUMN_NAME_BATTERY is index 17.
         */
        public static final String[] QUERY_COLUMNS = new String[] {
                _ID, COLUMN_NAME_RACE_ID, COLUMN_NAME_RACER_ID,
                COLUMN_NAME_SEQUENCE, COLUMN_NAME_LAP, COLUMN_NAME_TAPTIME,
                COLUMN_NAME_BIBTIME, COLUMN_NAME_FLAGS, COLUMN_NAME_TIMING_MODE,
                COLUMN_NAME_RFID_TAG, COLUMN_NAME_CHANNEL, COLUMN_NAME_READER,
                COLUMN_NAME_ANTENNAID, COLUMN_NAME_SIGNAL, COLUMN_NAME_LATITUDE,
                COLUMN_NAME_LONGITUDE, COLUMN_NAME_CLIENT, COLUMN_NAME_BATTERY };
	}

	/**
	 * Names for the team table: a team belongs to a race, has a NOCASE name, an integer type and a
	 * "wsteamid" that defaults to 0.
	 */
	public static abstract class TeamTable implements BaseColumns {
		public static final String TABLE_NAME = "team";
        public static final String COLUMN_NAME_RACE_ID = "raceid";
        public static final String COLUMN_NAME_WSTEAM_ID = "wsteamid";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String[] QUERY_COLUMNS = new String[] {
                _ID, COLUMN_NAME_RACE_ID, COLUMN_NAME_WSTEAM_ID,
                COLUMN_NAME_NAME, COLUMN_NAME_TYPE };
	}

	/**
	 * Names for the penalty table: a penalty type and integer options per race.
	 */
	public static abstract class PenaltyTable implements BaseColumns {
		public static final String TABLE_NAME = "penalty";
        public static final String COLUMN_NAME_RACE_ID = "raceid";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_OPTIONS = "options";
        public static final String[] QUERY_COLUMNS = new String[] {
                _ID, COLUMN_NAME_RACE_ID, COLUMN_NAME_TYPE, COLUMN_NAME_OPTIONS };
	}

	/**
	 * Names for the handicap table: the handicap type, options, two REAL factors and the "amode"
	 * setting per race; the version 15 step adds "amode" with DEFAULT 0.
	 */
	public static abstract class HandicapTable implements BaseColumns {
        public static final String TABLE_NAME = "handicap";
        public static final String COLUMN_NAME_RACE_ID = "raceid";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_OPTIONS = "options";
        public static final String COLUMN_NAME_AFACTOR = "afactor";
        public static final String COLUMN_NAME_BFACTOR = "bfactor";
        public static final String COLUMN_NAME_AUTOMODE = "amode";
        public static final String[] QUERY_COLUMNS = new String[] {
                _ID, COLUMN_NAME_RACE_ID, COLUMN_NAME_TYPE,
                COLUMN_NAME_OPTIONS, COLUMN_NAME_AFACTOR, COLUMN_NAME_BFACTOR,
                COLUMN_NAME_AUTOMODE };
	}
	/**
	 * Names for the teamscoring table. The CREATE statement supplies defaults for every setting:
	 * scoring members 2, maximum displacers 2, points for first 100, minimum members 2, display
	 * options 1, and 0 for type, options and combine type, so a row inserted with only a race id
	 * is already a complete configuration.
	 */
	public static abstract class TeamScoringTable implements BaseColumns {
        public static final String TABLE_NAME = "teamscoring";
        public static final String COLUMN_NAME_RACE_ID = "raceid";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_OPTIONS = "options";
        public static final String COLUMN_NAME_DISPLAY_OPTIONS = "displayoptions";
        public static final String COLUMN_NAME_SCORING_MEMBERS = "scoringmembers";
        public static final String COLUMN_NAME_MAX_DISPLACERS = "displacers";
        public static final String COLUMN_NAME_POINTS_FOR_FIRST = "pointsforfirst";
        public static final String COLUMN_NAME_MINIMUM_MEMBERS = "minmembers";
        public static final String COLUMN_NAME_COMBINE_TYPE = "combinetype";
        public static final String[] QUERY_COLUMNS = new String[] {
                _ID, COLUMN_NAME_RACE_ID, COLUMN_NAME_TYPE,
                COLUMN_NAME_OPTIONS, COLUMN_NAME_DISPLAY_OPTIONS,
                COLUMN_NAME_SCORING_MEMBERS, COLUMN_NAME_MAX_DISPLACERS,
                COLUMN_NAME_POINTS_FOR_FIRST, COLUMN_NAME_MINIMUM_MEMBERS,
                COLUMN_NAME_COMBINE_TYPE };
	}

	/**
	 * Names for the points table: a per-race mapping from a finishing place to the points it
	 * earns. It is created whole, by the version 24 step or by CreateTables.
	 */
	public static abstract class PointsTable implements BaseColumns {
		public static final String TABLE_NAME = "points";
        public static final String COLUMN_NAME_RACE_ID = "raceid";
        public static final String COLUMN_NAME_PLACE = "place";
        public static final String COLUMN_NAME_POINTS = "points";
        public static final String[] QUERY_COLUMNS = new String[] {
                _ID, COLUMN_NAME_RACE_ID, COLUMN_NAME_PLACE, COLUMN_NAME_POINTS };
	}

	/**
	 * Names for the racerproperties table, a free-form list of name/value text pairs attached to a
	 * racer in a race.
	 */
	public static abstract class RacerPropertiesTable implements BaseColumns {
		public static final String TABLE_NAME = "racerproperties";
		public static final String COLUMN_NAME_RACER_ID = "racerid";
		public static final String COLUMN_NAME_RACE_ID = "raceid";
		public static final String COLUMN_NAME_PROPERTY_NAME = "name";
		public static final String COLUMN_NAME_PROPERTY_VALUE = "value";
		/**
		 * Reads only the id, name and value; the racer and race ids are not in the projection, so
		 * a query filters on them in its selection and the caller already knows them.
		 */
		public static final String[] QUERY_COLUMNS = new String[] { _ID,
				COLUMN_NAME_PROPERTY_NAME, COLUMN_NAME_PROPERTY_VALUE };
	}

	/**
	 * Names for the course table, one row per tracked course of a racer, holding timing, pause,
	 * lap, checkpoint and closest-point state plus the "resultid" column.
	 */
	public static abstract class CourseTable implements BaseColumns {
		public static final String TABLE_NAME = "course";
		public static final String COLUMN_NAME_RACER_ID = "racerid";
		public static final String COLUMN_NAME_WSRACE_ID = "wsraceid";
		public static final String COLUMN_NAME_WSRACER_ID = "wsracerid";
		public static final String COLUMN_NAME_NAME = "name";
		public static final String COLUMN_NAME_TIME = "time";
		public static final String COLUMN_NAME_FINISH_TIME = "finish";
		public static final String COLUMN_NAME_PERIOD = "period";
		public static final String COLUMN_NAME_LAST_UPDATE = "lastupdate";
		public static final String COLUMN_NAME_PAUSE_TIME = "pausetime";
		public static final String COLUMN_NAME_PAUSE_TOTAL = "pausetotal";
		public static final String COLUMN_NAME_START_DATE = "sdate";
		public static final String COLUMN_NAME_END_DATE = "edate";
		public static final String COLUMN_NAME_FLAGS = "flags";
		public static final String COLUMN_NAME_CHECKPOINT = "chkpoint";
		public static final String COLUMN_NAME_DISTANCE = "distance";
		public static final String COLUMN_NAME_LAPCOUNT = "laps";
		public static final String COLUMN_NAME_CURRENTLAP = "lap";
		public static final String COLUMN_NAME_CLOSEST_TIME = "closest";
		public static final String COLUMN_NAME_DISTANCE_START = "dtime";
		public static final String COLUMN_NAME_SHORTEST_LAP = "shortest";
		public static final String COLUMN_NAME_TIME_LIMIT = "timelimit";
		/**
		 * The constant is spelled COLUMN_NAME_WSESULT_ID and maps to the column "resultid".
		 */
		public static final String COLUMN_NAME_WSESULT_ID = "resultid";
		public static final String COLUMN_NAME_CLOSEST_LAT = "cllat";
		public static final String COLUMN_NAME_CLOSEST_LNG = "cllng";
		public static final String COLUMN_NAME_EXPECTED_CP = "expcp";
        public static final String[] QUERY_COLUMNS = new String[] { _ID,
				COLUMN_NAME_WSRACE_ID, COLUMN_NAME_RACER_ID,
				COLUMN_NAME_WSRACER_ID, COLUMN_NAME_NAME, COLUMN_NAME_TIME,
				COLUMN_NAME_FINISH_TIME, COLUMN_NAME_PERIOD,
				COLUMN_NAME_START_DATE, COLUMN_NAME_FLAGS,
				COLUMN_NAME_PAUSE_TIME, COLUMN_NAME_PAUSE_TOTAL,
				COLUMN_NAME_LAST_UPDATE, COLUMN_NAME_END_DATE,
				COLUMN_NAME_CHECKPOINT, COLUMN_NAME_DISTANCE,
				COLUMN_NAME_LAPCOUNT, COLUMN_NAME_CURRENTLAP,
				COLUMN_NAME_CLOSEST_TIME, COLUMN_NAME_DISTANCE_START,
				COLUMN_NAME_SHORTEST_LAP, COLUMN_NAME_TIME_LIMIT,
				COLUMN_NAME_WSESULT_ID,
				COLUMN_NAME_CLOSEST_LAT, COLUMN_NAME_CLOSEST_LNG,
				COLUMN_NAME_EXPECTED_CP };
	}

	/**
	 * Names for the location table: points recorded for a course, each with position, elevation,
	 * two times, a type, race time, number, radius and lap.
	 */
	public static abstract class LocationTable implements BaseColumns {
		public static final String TABLE_NAME = "location";
		public static final String COLUMN_NAME_COURSE_ID = "courseid";
		public static final String COLUMN_NAME_LATITUDE = "latitude";
		public static final String COLUMN_NAME_LONGITUDE = "longitude";
		public static final String COLUMN_NAME_ELEVATION = "elevation";
		public static final String COLUMN_NAME_TIME = "time";
		public static final String COLUMN_NAME_TIME_STAMP = "timestamp";
		public static final String COLUMN_NAME_RECORD_TYPE = "type";
		public static final String COLUMN_NAME_RACE_TIME = "racetime";
		public static final String COLUMN_NAME_NUMBER = "number";
		public static final String COLUMN_NAME_RADIUS = "radius";
		public static final String COLUMN_NAME_LAPNUMBER = "lap";
		public static final String[] QUERY_COLUMNS = new String[] { _ID,
				COLUMN_NAME_COURSE_ID, COLUMN_NAME_LATITUDE,
				COLUMN_NAME_LONGITUDE, COLUMN_NAME_ELEVATION, COLUMN_NAME_TIME,
				COLUMN_NAME_TIME_STAMP, COLUMN_NAME_RECORD_TYPE,
				COLUMN_NAME_RACE_TIME,
				COLUMN_NAME_NUMBER, COLUMN_NAME_RADIUS, COLUMN_NAME_LAPNUMBER };
	}

	/**
	 * Names for the checkpoint table, stored as "chkpoint": numbered points of a course with a
	 * position, radius, name, fix time and flags.
	 */
	public static abstract class CheckPointTable implements BaseColumns {
		public static final String TABLE_NAME = "chkpoint";
		public static final String COLUMN_NAME_COURSE_ID = "courseid";
		public static final String COLUMN_NAME_LATITUDE = "latitude";
		public static final String COLUMN_NAME_LONGITUDE = "longitude";
		public static final String COLUMN_NAME_NUMBER = "number";
		public static final String COLUMN_NAME_RADIUS = "radius";
		public static final String COLUMN_NAME_NAME = "name";
		public static final String COLUMN_NAME_TIME = "time";
		public static final String COLUMN_NAME_FLAGS = "flags";
		public static final String[] QUERY_COLUMNS = new String[] { _ID,
				COLUMN_NAME_COURSE_ID, COLUMN_NAME_LATITUDE,
				COLUMN_NAME_LONGITUDE,
				COLUMN_NAME_NUMBER, COLUMN_NAME_RADIUS, COLUMN_NAME_NAME,
				COLUMN_NAME_TIME,
				COLUMN_NAME_FLAGS };
	}

	/**
	 * Names for the series table: the series id, recalculation flags, series flags and the
	 * counting rules (best races, races needed to qualify, total races, points type, result
	 * ranking).
	 */
	public static abstract class SeriesTable implements BaseColumns {
		public static final String TABLE_NAME = "series";
		public static final String COLUMN_NAME_SERIES_ID = "seriesid";
		public static final String COLUMN_NAME_CALC_FLAGS = "calcflags";
		public static final String COLUMN_NAME_FLAGS = "flags";
		public static final String COLUMN_NAME_BEST_RACES = "bestraces";
		public static final String COLUMN_NAME_MIN_QUALIFY = "minqualify";
		public static final String COLUMN_NAME_NUM_RACES = "numraces";
		public static final String COLUMN_NAME_POINTS_TYPE = "pointstype";
		public static final String COLUMN_NAME_RESULT_RANKING = "resultranking";
		public static final String[] QUERY_COLUMNS = new String[] { _ID,
				COLUMN_NAME_SERIES_ID, COLUMN_NAME_CALC_FLAGS,
				COLUMN_NAME_FLAGS,
				COLUMN_NAME_BEST_RACES, COLUMN_NAME_MIN_QUALIFY,
				COLUMN_NAME_NUM_RACES, COLUMN_NAME_POINTS_TYPE,
				COLUMN_NAME_RESULT_RANKING };
	}

	/**
	 * Names for the seriesraces table, one row per race that belongs to a series.
	 */
	public static abstract class SeriesRaceTable implements BaseColumns {
		public static final String TABLE_NAME = "seriesraces";
		public static final String COLUMN_NAME_SERIES_ID = "seriesid";
		public static final String COLUMN_NAME_WSRACE_ID = "wsraceid";
		public static final String COLUMN_NAME_PEER_ID = "peerid";
		public static final String COLUMN_NAME_RACE_NAME = "name";
		public static final String COLUMN_NAME_RACE_DATE = "date";
		public static final String COLUMN_NAME_RACE_NUM = "num";
		public static final String COLUMN_NAME_SPORT_TYPE = "sporttype";
		public static final String[] QUERY_COLUMNS = new String[] { _ID,
				COLUMN_NAME_SERIES_ID, COLUMN_NAME_PEER_ID, COLUMN_NAME_RACE_DATE,
				COLUMN_NAME_WSRACE_ID,
				COLUMN_NAME_RACE_NAME, COLUMN_NAME_RACE_NUM,
				COLUMN_NAME_SPORT_TYPE };
	}

	/**
	 * Names for the seriesresultsets table: each set groups series results by category, distance
	 * and gender, all stored as NOCASE text.
	 */
	public static abstract class SeriesResultSetTable implements BaseColumns {
		public static final String TABLE_NAME = "seriesresultsets";
		public static final String COLUMN_NAME_SERIES_ID = "seriesid";
		public static final String COLUMN_NAME_CATEGORY = "category";
		public static final String COLUMN_NAME_DISTANCE = "distance";
		public static final String COLUMN_NAME_GENDER = "gender";
		/**
		 * The gender column reached databases created before version 2 through the version 2
		 * ALTER, so it appears in the projection for both fresh and upgraded tables.
		 */
		public static final String[] QUERY_COLUMNS = new String[] { _ID,
				COLUMN_NAME_SERIES_ID, COLUMN_NAME_CATEGORY,
				COLUMN_NAME_DISTANCE, COLUMN_NAME_GENDER };
	}

	/**
	 * Names for the seriesresults table: a racer's standing within one result set, linked through
	 * the "setid" column.
	 */
	public static abstract class SeriesResultTable implements BaseColumns {
		public static final String TABLE_NAME = "seriesresults";
		public static final String COLUMN_NAME_SERIES_ID = "seriesid";
		public static final String COLUMN_NAME_RESULTSET_ID = "setid";
		public static final String COLUMN_NAME_DIFFERENCE = "difference";
		public static final String COLUMN_NAME_NUM_COMPLETED = "numcompleted";
		public static final String COLUMN_NAME_PLACE = "place";
		public static final String COLUMN_NAME_POINTS = "points";
		public static final String COLUMN_NAME_POINT_TYPE = "pointtype";
		public static final String COLUMN_NAME_RACER_NAME = "racername";
		public static final String[] QUERY_COLUMNS = new String[] { _ID,
				COLUMN_NAME_SERIES_ID, COLUMN_NAME_RESULTSET_ID,
				COLUMN_NAME_DIFFERENCE,
				COLUMN_NAME_NUM_COMPLETED, COLUMN_NAME_PLACE,
				COLUMN_NAME_POINTS, COLUMN_NAME_POINT_TYPE,
				COLUMN_NAME_RACER_NAME };
	}

	/**
	 * Names for the seriesraceresults table: a racer's result in one series race with points,
	 * place and differences for overall, category and distance, each also split by gender.
	 */
	public static abstract class SeriesRaceResultTable implements BaseColumns {
		public static final String TABLE_NAME = "seriesraceresults";
		public static final String COLUMN_NAME_SERIES_ID = "seriesid";
		public static final String COLUMN_NAME_RACE_ID = "raceid";
		public static final String COLUMN_NAME_WSRACE_ID = "wsraceid";
		public static final String COLUMN_NAME_RACER_ID = "racerid";
		public static final String COLUMN_NAME_ADJTIME = "adjtime";
		public static final String COLUMN_NAME_FLAGS = "flags";
		public static final String COLUMN_NAME_COMPLETED_DETAIL = "cmpldetail";
		public static final String COLUMN_NAME_POINTS = "points";
		public static final String COLUMN_NAME_OVERALL_TIME = "otime";
		public static final String COLUMN_NAME_OVERALL_POINTS = "opoints";
		public static final String COLUMN_NAME_OVERALL_PLACE = "oplace";
		public static final String COLUMN_NAME_OVERALL_DIFF = "odiff";
		public static final String COLUMN_NAME_OVERALL_ADJDIFF = "oadjdiff";
		public static final String COLUMN_NAME_OVERALL_ADJPLACE = "oadjplace";
		public static final String COLUMN_NAME_CATEGORY_POINTS = "cpoints";
		public static final String COLUMN_NAME_CATEGORY_PLACE = "cplace";
		public static final String COLUMN_NAME_CATEGORY_DIFF = "cdiff";
		public static final String COLUMN_NAME_CATEGORY_ADJPLACE = "cadjplace";
		public static final String COLUMN_NAME_CATEGORY_ADJDIFF = "cadjdiff";
		public static final String COLUMN_NAME_DISTANCE_POINTS = "dpoints";
		public static final String COLUMN_NAME_DISTANCE_PLACE = "dplace";
		public static final String COLUMN_NAME_DISTANCE_DIFF = "ddiff";
		public static final String COLUMN_NAME_DISTANCE_ADJPLACE = "dadjplace";
		public static final String COLUMN_NAME_DISTANCE_ADJDIFF = "dadjdiff";
		public static final String COLUMN_NAME_GENDER_OVERALL_POINTS = "gopoints";
		public static final String COLUMN_NAME_GENDER_OVERALL_PLACE = "goplace";
		public static final String COLUMN_NAME_GENDER_OVERALL_DIFF = "godiff";
		public static final String COLUMN_NAME_GENDER_OVERALL_ADJPLACE = "goadjplace";
		public static final String COLUMN_NAME_GENDER_OVERALL_ADJDIFF = "goadjdiff";
		public static final String COLUMN_NAME_GENDER_CATEGORY_POINTS = "gcpoints";
		public static final String COLUMN_NAME_GENDER_CATEGORY_PLACE = "gcplace";
		public static final String COLUMN_NAME_GENDER_CATEGORY_ADJPLACE = "gcadjplace";
		public static final String COLUMN_NAME_GENDER_CATEGORY_DIFF = "gcdiff";
		public static final String COLUMN_NAME_GENDER_CATEGORY_ADJDIFF = "gcadjdiff";
		public static final String COLUMN_NAME_GENDER_DISTANCE_POINTS = "gdpoints";
		public static final String COLUMN_NAME_GENDER_DISTANCE_PLACE = "gdplace";
		public static final String COLUMN_NAME_GENDER_DISTANCE_DIFF = "gddiff";
		public static final String COLUMN_NAME_GENDER_DISTANCE_ADJPLACE = "gdadjplace";
		public static final String COLUMN_NAME_GENDER_DISTANCE_ADJDIFF = "gdadjdiff";
		/**
		 * Full projection, 40 entries, listing every column the CREATE statement declares.
		 */
		public static final String[] QUERY_COLUMNS = new String[] { _ID,
				COLUMN_NAME_SERIES_ID, COLUMN_NAME_RACE_ID,
				COLUMN_NAME_WSRACE_ID,
				COLUMN_NAME_RACER_ID, COLUMN_NAME_FLAGS,
				COLUMN_NAME_COMPLETED_DETAIL, COLUMN_NAME_POINTS,
				COLUMN_NAME_ADJTIME, COLUMN_NAME_OVERALL_TIME,
				COLUMN_NAME_OVERALL_POINTS,
				COLUMN_NAME_OVERALL_PLACE, COLUMN_NAME_OVERALL_DIFF,
				COLUMN_NAME_OVERALL_ADJDIFF, COLUMN_NAME_OVERALL_ADJPLACE,
				COLUMN_NAME_CATEGORY_POINTS, COLUMN_NAME_CATEGORY_PLACE,
				COLUMN_NAME_CATEGORY_DIFF, COLUMN_NAME_CATEGORY_ADJPLACE,
				COLUMN_NAME_CATEGORY_ADJDIFF, COLUMN_NAME_DISTANCE_POINTS,
				COLUMN_NAME_DISTANCE_PLACE, COLUMN_NAME_DISTANCE_DIFF,
				COLUMN_NAME_DISTANCE_ADJPLACE, COLUMN_NAME_DISTANCE_ADJDIFF,
				COLUMN_NAME_GENDER_OVERALL_POINTS, COLUMN_NAME_GENDER_OVERALL_PLACE,
				COLUMN_NAME_GENDER_OVERALL_DIFF, COLUMN_NAME_GENDER_OVERALL_ADJDIFF,
				COLUMN_NAME_GENDER_OVERALL_ADJPLACE,
				COLUMN_NAME_GENDER_CATEGORY_POINTS, COLUMN_NAME_GENDER_CATEGORY_PLACE,
				COLUMN_NAME_GENDER_CATEGORY_DIFF, COLUMN_NAME_GENDER_CATEGORY_ADJPLACE,
				COLUMN_NAME_GENDER_CATEGORY_ADJDIFF, COLUMN_NAME_GENDER_DISTANCE_POINTS,
				COLUMN_NAME_GENDER_DISTANCE_PLACE, COLUMN_NAME_GENDER_DISTANCE_DIFF,
				COLUMN_NAME_GENDER_DISTANCE_ADJPLACE, COLUMN_NAME_GENDER_DISTANCE_ADJDIFF};
	}

	/**
	 * Building blocks for the SQL strings. The type, collation and default pieces start with a
	 * space and COMMA_SEP has none, so "wsraceid" + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP
	 * yields "wsraceid INTEGER DEFAULT 0,". The last column of each CREATE string skips COMMA_SEP
	 * before the closing parenthesis.
	 */
	private static final String COMMA_SEP = ",";
	private static final String UNDERSCORE_SEP = "_";
	/**
	 * Suffix for the index name; with UNDERSCORE_SEP it turns the name table's columns into the
	 * index name "type_name_IDX".
	 */
	private static final String IDX = "_IDX";
	private static final String INTEGER_TYPE = " INTEGER";
	private static final String TEXT_TYPE = " TEXT";
	private static final String REAL_TYPE = " REAL";
	/**
	 * Makes SQLite compare the column with its built-in NOCASE collation, which folds only the 26
	 * ASCII letters, so "É" and "é" still count as different.
	 */
	private static final String NOCASE = " COLLATE NOCASE";
	private static final String DEFAULT_VALUE = " DEFAULT ";
	/**
	 * SQLite's ADD COLUMN adds a single column per statement and appends it to the end of the
	 * table, which is why each new column in the upgrade steps has its own ALTER string.
	 */
	private static final String ADD_COLUMN = " ADD COLUMN ";

	/**
	 * Builds the race table in its newest layout. The result begins "CREATE TABLE race (_id
	 * INTEGER PRIMARY KEY AUTOINCREMENT,wsraceid INTEGER DEFAULT 0,peerid INTEGER DEFAULT 0,".
	 * Columns without a DEFAULT clause are NULL until written; the ones with non-zero defaults are
	 * display options and next tap at 1, shortest lap, read delay, chip id length and barcode
	 * length at -1, and reader timeout at 4.
	 */
	private static final String SQL_CREATE_RACETABLE =
		"CREATE TABLE " + RaceTable.TABLE_NAME + " (" +
			RaceTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
			//    fenraro race id
			RaceTable.COLUMN_NAME_WSRACE_ID + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			//    peer id
			RaceTable.COLUMN_NAME_PEER_ID + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			//    account id
			RaceTable.COLUMN_NAME_ACCOUNT_ID + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			//    race name
			RaceTable.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
			//    race type
			RaceTable.COLUMN_NAME_TYPE + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			//    object type
			RaceTable.COLUMN_NAME_OBJECT_TYPE + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
            //     race guid
			RaceTable.COLUMN_NAME_GUID  + TEXT_TYPE + COMMA_SEP +
			//    the date of the race
			RaceTable.COLUMN_NAME_DATE + INTEGER_TYPE + COMMA_SEP +
			//    start type
			RaceTable.COLUMN_NAME_START_TYPE + TEXT_TYPE + COMMA_SEP +
			// The type of wave start
			RaceTable.COLUMN_NAME_WAVE_TYPE + INTEGER_TYPE + COMMA_SEP +
			// the size of a start interval in a mass start
			RaceTable.COLUMN_NAME_START_INTERVAL + INTEGER_TYPE + COMMA_SEP +
			// the number of runners per start interval
			RaceTable.COLUMN_NAME_RACERS_PER_INTERVAL + INTEGER_TYPE + COMMA_SEP +
			// exclude the top n places
			RaceTable.COLUMN_NAME_EXCLUDE_TOPN + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			//    event (mobile) url
			RaceTable.COLUMN_NAME_URL + TEXT_TYPE + COMMA_SEP +
			// race status flags
			RaceTable.COLUMN_NAME_FLAGS + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			//    race options
			RaceTable.COLUMN_NAME_OPTIONS + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			//    results order
            RaceTable.COLUMN_NAME_RESULTS_ORDER + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			//    race display options
			RaceTable.COLUMN_NAME_DISPLAY_OPTIONS + INTEGER_TYPE + DEFAULT_VALUE + "1" + COMMA_SEP +
			//    start, race start and finish time
			RaceTable.COLUMN_NAME_START_TIME + INTEGER_TYPE + COMMA_SEP +
			RaceTable.COLUMN_NAME_RACESTART_TIME + INTEGER_TYPE + COMMA_SEP +
			RaceTable.COLUMN_NAME_FINISH_TIME + INTEGER_TYPE + COMMA_SEP +
			//     location accuracy
			RaceTable.COLUMN_NAME_ACCURACY + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			//     sport
			RaceTable.COLUMN_NAME_SPORT + TEXT_TYPE + COMMA_SEP +
			//    timing mode
			RaceTable.COLUMN_NAME_TIMING_MODE + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			//    remember the original timing mode (to prevent messing up time adjustments)
			RaceTable.COLUMN_NAME_ORIGINAL_TIMING_MODE + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			RaceTable.COLUMN_NAME_TIME_ADJUSTMENT + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			// how the start_time is synchronized (relative or absolute)
			RaceTable.COLUMN_NAME_SYNCH_MODE + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			// lap times data received so far
			RaceTable.COLUMN_NAME_RECORDED_LAPS + TEXT_TYPE + COMMA_SEP +
			//     the number of recorded timing points
			RaceTable.COLUMN_NAME_TIMING_POINTS + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
            // lap times collected
			RaceTable.COLUMN_NAME_COLLECTED_LAPS + TEXT_TYPE + COMMA_SEP +
			//     app version
			RaceTable.COLUMN_NAME_APPVERSION + TEXT_TYPE + COMMA_SEP +
			//     device id
			RaceTable.COLUMN_NAME_DEVICE_ID  + TEXT_TYPE + COMMA_SEP +
			//     device type
			RaceTable.COLUMN_NAME_DEVICE_TYPE + TEXT_TYPE + COMMA_SEP +
			//     race template id
			RaceTable.COLUMN_NAME_TEMPLATE_ID + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			//     gender = 0 template id
			RaceTable.COLUMN_NAME_GEN0_TEMPLATE_ID + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			//     device longitude (start location)
			RaceTable.COLUMN_NAME_LONGITUDE + REAL_TYPE + COMMA_SEP +
			//     device latitude (start location)
			RaceTable.COLUMN_NAME_LATITUDE + REAL_TYPE + COMMA_SEP +
			//     device location (start location)
			RaceTable.COLUMN_NAME_LOCATION + TEXT_TYPE + COMMA_SEP +
			//     series ids
			RaceTable.COLUMN_NAME_SERIES_IDS + TEXT_TYPE + COMMA_SEP +
			//     next tap id
			RaceTable.COLUMN_NAME_NEXTTAP + INTEGER_TYPE + DEFAULT_VALUE + "1" + COMMA_SEP +
			//     posted time
			RaceTable.COLUMN_NAME_POSTED_TIME + TEXT_TYPE + COMMA_SEP +
			// pace metric
			RaceTable.COLUMN_NAME_PACE_METRIC + INTEGER_TYPE + COMMA_SEP +
			// lap metric
			RaceTable.COLUMN_NAME_LAP_METRIC + INTEGER_TYPE + COMMA_SEP +
			// timezone
			RaceTable.COLUMN_NAME_TIMEZONE + INTEGER_TYPE + COMMA_SEP +
			// Chip timing
			RaceTable.COLUMN_NAME_CHIP_TIMING + INTEGER_TYPE + COMMA_SEP +
			// shortest lap time
			RaceTable.COLUMN_NAME_SHORTEST_LAP + INTEGER_TYPE + DEFAULT_VALUE + "-1" + COMMA_SEP +
			//     read delay
			RaceTable.COLUMN_NAME_READ_DELAY + INTEGER_TYPE + DEFAULT_VALUE + "-1" + COMMA_SEP +
			//     chip id length
			RaceTable.COLUMN_NAME_CHIPID_LENGTH + INTEGER_TYPE + DEFAULT_VALUE + "-1" + COMMA_SEP +
			//     tag count
			RaceTable.COLUMN_NAME_TAG_COUNT + INTEGER_TYPE + COMMA_SEP +
			//     aggregate period
			RaceTable.COLUMN_NAME_AGGREGATE_PERIOD + INTEGER_TYPE + COMMA_SEP +
			//     antenna count
			RaceTable.COLUMN_NAME_ANTENNA_COUNT + INTEGER_TYPE + COMMA_SEP +
			// photo cell
			RaceTable.COLUMN_NAME_PHOTO_CELL + INTEGER_TYPE + COMMA_SEP +
			//     photocell flags
			RaceTable.COLUMN_NAME_PC_FLAGS + INTEGER_TYPE + COMMA_SEP +
			//     photocell address
			RaceTable.COLUMN_NAME_PC_ADDRESS + TEXT_TYPE + COMMA_SEP +
			//     photocell port
			RaceTable.COLUMN_NAME_PC_PORT + INTEGER_TYPE + COMMA_SEP +
			//     electronic bib-tag delta
			RaceTable.COLUMN_NAME_EC_DELTA + INTEGER_TYPE + COMMA_SEP +
			//     barcode length
			RaceTable.COLUMN_NAME_BARCODE_LENGTH + INTEGER_TYPE + DEFAULT_VALUE + "-1" + COMMA_SEP +
			//     reader timeout
			RaceTable.COLUMN_NAME_READER_TIMEOUT + INTEGER_TYPE + DEFAULT_VALUE + "4" + COMMA_SEP +
			//     open and close time
			RaceTable.COLUMN_NAME_OPENTIME + INTEGER_TYPE + COMMA_SEP +
			RaceTable.COLUMN_NAME_CLOSETIME + INTEGER_TYPE + COMMA_SEP +
			//     scanner type
			RaceTable.COLUMN_NAME_SCANNER_TYPE + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			//     Photocell dead time
			RaceTable.COLUMN_NAME_DEAD_TIME + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			RaceTable.COLUMN_NAME_ROLE + INTEGER_TYPE + COMMA_SEP +
			//     button key & window id
			RaceTable.COLUMN_NAME_BUTTON_KEY + INTEGER_TYPE + COMMA_SEP +
			RaceTable.COLUMN_NAME_LASTWSID + INTEGER_TYPE + COMMA_SEP +
			//     language
			RaceTable.COLUMN_NAME_LANGUAGE + TEXT_TYPE + COMMA_SEP +
			//     description
			RaceTable.COLUMN_NAME_DESCRIPTION + TEXT_TYPE + COMMA_SEP +
	        //     image url
			RaceTable.COLUMN_NAME_IMAGE + TEXT_TYPE + COMMA_SEP +
			//     emailed notes
			RaceTable.COLUMN_NAME_EMAILNOTES + TEXT_TYPE + COMMA_SEP +
			// 3rd gender
			RaceTable.COLUMN_NAME_3RDGENDER + TEXT_TYPE + COMMA_SEP +
			RaceTable.COLUMN_NAME_3RDGENDER_SHORT + TEXT_TYPE +
		")";


	/**
	 * Builds the liveq table; none of its three data columns has a default, so an insert must set
	 * them to avoid NULLs.
	 */
	private static final String SQL_CREATE_LIVEQUEUETABLE =
		"CREATE TABLE " + LiveQueueTable.TABLE_NAME + " (" +
			LiveQueueTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
			// racer id
			LiveQueueTable.COLUMN_NAME_RACER_ID + INTEGER_TYPE + COMMA_SEP +
			// fenraro racer id
			LiveQueueTable.COLUMN_NAME_WSRACER_ID + INTEGER_TYPE + COMMA_SEP +
			// action
			LiveQueueTable.COLUMN_NAME_ACTION + INTEGER_TYPE +
		")";
	/**
	 * Builds the clientq table in its full layout for a fresh database. It ends with the same
	 * racerid and status columns, DEFAULT 0, that the version 17 step adds to the reduced version
	 * 16 table, so both routes end with the same columns.
	 */
	private static final String SQL_CREATE_CLIENTQUEUETABLE =
			"CREATE TABLE " + ClientQueueTable.TABLE_NAME + " (" +
				ClientQueueTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
				// tap sequence number
				ClientQueueTable.COLUMN_NAME_SEQUENCE + INTEGER_TYPE + COMMA_SEP +
				// Racer ID
				ClientQueueTable.COLUMN_NAME_RACERID + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
				// Racer status
				ClientQueueTable.COLUMN_NAME_STATUS + INTEGER_TYPE + DEFAULT_VALUE + "0" +
			")";
	// the clientq table as it was created in version 16
	private static final String SQL_CREATE_V16_CLIENTQUEUETABLE =
			"CREATE TABLE " + ClientQueueTable.TABLE_NAME + " (" +
				ClientQueueTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
				// tap sequence number
				ClientQueueTable.COLUMN_NAME_SEQUENCE + INTEGER_TYPE +
			")";
	/**
	 * Builds the name table; the NOCASE collation on the name column also applies to the unique
	 * index built on it.
	 */
	private static final String SQL_CREATE_NAMETABLE =
		"CREATE TABLE " + NameTable.TABLE_NAME + " (" +
			NameTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
			// type
			NameTable.COLUMN_NAME_TYPE + INTEGER_TYPE + COMMA_SEP +
			// name
			NameTable.COLUMN_NAME_NAME + TEXT_TYPE + NOCASE +
		")";
	/**
	 * Expands to "CREATE UNIQUE INDEX type_name_IDX ON name (type,name)". Once it exists, an
	 * insert repeating an existing (type, name) pair, with the name compared case-insensitively,
	 * fails with a constraint error rather than adding a second row.
	 */
	private static final String SQL_CREATE_NAMETABLE_INDEX =
		"CREATE UNIQUE INDEX " + NameTable.COLUMN_NAME_TYPE + UNDERSCORE_SEP + NameTable.COLUMN_NAME_NAME + IDX + " ON " + NameTable.TABLE_NAME + " (" +
			NameTable.COLUMN_NAME_TYPE + COMMA_SEP +
			NameTable.COLUMN_NAME_NAME + ")";

	/**
	 * Builds the address table in its current layout; antenna count and antenna power default to
	 * 0, and the remaining columns are NULL until set.
	 */
	private static final String SQL_CREATE_ADDRESSTABLE =
		"CREATE TABLE " + AddressTable.TABLE_NAME + " (" +
			AddressTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
			// Race ID
			AddressTable.COLUMN_NAME_RACE_ID + INTEGER_TYPE + COMMA_SEP +
			// reader/photocell ipaddress
			AddressTable.COLUMN_NAME_IPADDRESS + TEXT_TYPE + COMMA_SEP +
			// reader port
			AddressTable.COLUMN_NAME_PORT + INTEGER_TYPE + COMMA_SEP +
			// photocell manufacturer
			AddressTable.COLUMN_NAME_MANUFACTURER + TEXT_TYPE + COMMA_SEP +
			// the number of antennas
			AddressTable.COLUMN_NAME_ANTENNA_COUNT + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			// antenna power
			AddressTable.COLUMN_NAME_ANTENNA_POWER + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			// Lynx address, port and sync type
			AddressTable.COLUMN_NAME_LYNX_ADDRESS + TEXT_TYPE + COMMA_SEP +
			AddressTable.COLUMN_NAME_LYNX_PORT + INTEGER_TYPE + COMMA_SEP +
			AddressTable.COLUMN_NAME_LYNX_SYNCTYPE + INTEGER_TYPE +
		")";

	/**
	 * Builds the lapname table with number, name and code columns, none of them with a default.
	 */
	private static final String SQL_CREATE_LAPNAMETABLE =
		"CREATE TABLE " + LapNameTable.TABLE_NAME + " (" +
			LapNameTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
			// Race ID
			LapNameTable.COLUMN_NAME_RACE_ID + INTEGER_TYPE + COMMA_SEP +
			// lap number
			LapNameTable.COLUMN_NAME_LAPNUMBER + INTEGER_TYPE + COMMA_SEP +
			// lap name
			LapNameTable.COLUMN_NAME_LAPNAME + TEXT_TYPE + COMMA_SEP +
			// lap code
			LapNameTable.COLUMN_NAME_LAPCODE + TEXT_TYPE +
		")";

	/**
	 * Builds the distance table. Lap count defaults to 1 and last lap, penalty count, penalty
	 * time, flags and duration to 0, so a distance inserted with only a race id and a name counts
	 * as a single lap with no penalties.
	 */
	private static final String SQL_CREATE_DISTANCETABLE =
		"CREATE TABLE " + DistanceTable.TABLE_NAME + " (" +
			DistanceTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
			// Race ID
			DistanceTable.COLUMN_NAME_RACE_ID + INTEGER_TYPE + COMMA_SEP +
			// distance name
			DistanceTable.COLUMN_NAME_NAME + TEXT_TYPE + NOCASE + COMMA_SEP +
			// number of laps
			DistanceTable.COLUMN_NAME_LAPCOUNT + INTEGER_TYPE + DEFAULT_VALUE + "1" + COMMA_SEP +
			// Lap numbers that are to be timed
			DistanceTable.COLUMN_NAME_TIMEDLAPS + TEXT_TYPE + COMMA_SEP +
			// Lap numbers that are to be skipped
			DistanceTable.COLUMN_NAME_SKIPPEDLAPS + TEXT_TYPE + COMMA_SEP +
			// The last lapnumber
			DistanceTable.COLUMN_NAME_LASTLAP + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			// distance length
			DistanceTable.COLUMN_NAME_LENGTH + REAL_TYPE + COMMA_SEP +
			// lap length
			DistanceTable.COLUMN_NAME_LAPLENGTH + REAL_TYPE + COMMA_SEP +
			// distance unit
			DistanceTable.COLUMN_NAME_UNIT + INTEGER_TYPE + COMMA_SEP +
			// Penalty count
			DistanceTable.COLUMN_NAME_PENALTY_COUNT + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			// Penalty time
			DistanceTable.COLUMN_NAME_PENALTY_TIME + REAL_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			// Event id
			DistanceTable.COLUMN_NAME_EVENT_ID + INTEGER_TYPE + COMMA_SEP +
			// Flags
			DistanceTable.COLUMN_NAME_FLAGS + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			// Duration
			DistanceTable.COLUMN_NAME_DURATION + INTEGER_TYPE + DEFAULT_VALUE + "0" +
		")";

	/**
	 * Builds the category table with a race id and a NOCASE name; nothing here prevents two
	 * categories with the same name in a race.
	 */
	private static final String SQL_CREATE_CATEGORYTABLE =
		"CREATE TABLE " + CategoryTable.TABLE_NAME + " (" +
			CategoryTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
			// Race ID
			CategoryTable.COLUMN_NAME_RACE_ID + INTEGER_TYPE + COMMA_SEP +
			// category name
			CategoryTable.COLUMN_NAME_NAME + TEXT_TYPE + NOCASE +
		")";

	/**
	 * Builds the wave table. The interval defaults to -1 and status to 0, and the start time is
	 * NULL until the wave is started.
	 */
	private static final String SQL_CREATE_WAVETABLE =
		"CREATE TABLE " + WaveTable.TABLE_NAME + " (" +
			WaveTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
			// Race ID
			WaveTable.COLUMN_NAME_RACE_ID + INTEGER_TYPE + COMMA_SEP +
			// wave name
			WaveTable.COLUMN_NAME_NAME + TEXT_TYPE + NOCASE + COMMA_SEP +
			// wave type
			WaveTable.COLUMN_NAME_TYPE + INTEGER_TYPE + COMMA_SEP +
			// distance id
			WaveTable.COLUMN_NAME_DISTANCE_ID + INTEGER_TYPE + COMMA_SEP +
			// category id
			WaveTable.COLUMN_NAME_CATEGORY_ID + INTEGER_TYPE + COMMA_SEP +
			// start interval in a mass start
			WaveTable.COLUMN_NAME_INTERVAL + INTEGER_TYPE + DEFAULT_VALUE + "-1" + COMMA_SEP +
			// wave status
			WaveTable.COLUMN_NAME_STATUS + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			// when the wave was started
			WaveTable.COLUMN_NAME_START_TIME + INTEGER_TYPE +
		")";

	/**
	 * Builds the racer table in its newest layout. Interval defaults to -1, race time, current
	 * time, current lap, laps behind, status and handicap to 0, and the wsracerid column to 0; the
	 * other columns are NULL until set.
	 */
	private static final String SQL_CREATE_RACERTABLE =
		"CREATE TABLE " + RacerTable.TABLE_NAME + " (" +
			RacerTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
			// Race id
			RacerTable.COLUMN_NAME_RACE_ID + INTEGER_TYPE + COMMA_SEP +
			// series race racer id
			RacerTable.COLUMN_NAME_SERIESRACE_ID + INTEGER_TYPE + COMMA_SEP +
			// distance id
			RacerTable.COLUMN_NAME_DISTANCE_ID + INTEGER_TYPE + COMMA_SEP +
			// category id
			RacerTable.COLUMN_NAME_CATEGORY_ID + INTEGER_TYPE + COMMA_SEP +
			// wave id
			RacerTable.COLUMN_NAME_WAVE_ID + INTEGER_TYPE + COMMA_SEP +
			// fenraro racer id
			RacerTable.COLUMN_NAME_WSRACER_ID + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			// user id
			RacerTable.COLUMN_NAME_USER_ID + INTEGER_TYPE + COMMA_SEP +
			// peer id
			RacerTable.COLUMN_NAME_PEER_ID + INTEGER_TYPE + COMMA_SEP +
			// racer type
			RacerTable.COLUMN_NAME_TYPE + INTEGER_TYPE + COMMA_SEP +
			// racer/team name
			RacerTable.COLUMN_NAME_NAME + TEXT_TYPE + NOCASE + COMMA_SEP +
			// bib number
			RacerTable.COLUMN_NAME_BIB + INTEGER_TYPE + COMMA_SEP +
			// alpha numeric bib number
			RacerTable.COLUMN_NAME_ALPHANUM_BIB + TEXT_TYPE + COMMA_SEP +
			// electronic bib tag
			RacerTable.COLUMN_NAME_RFID_TAG + TEXT_TYPE + COMMA_SEP +
			// secondary electronic bib tag
			RacerTable.COLUMN_NAME_RFID_TAG2 + TEXT_TYPE + COMMA_SEP +
			// age
			RacerTable.COLUMN_NAME_AGE + INTEGER_TYPE + COMMA_SEP +
			// gender
			RacerTable.COLUMN_NAME_GENDER + INTEGER_TYPE +
			COMMA_SEP +
			// Interval in the wave
			RacerTable.COLUMN_NAME_INTERVAL + INTEGER_TYPE + DEFAULT_VALUE + "-1" + COMMA_SEP +
			// current elapsed racer time
			RacerTable.COLUMN_NAME_RACE_TIME + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			// last known time
			RacerTable.COLUMN_NAME_CURRENT_TIME + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			// actual start time
			RacerTable.COLUMN_NAME_START_TIME + INTEGER_TYPE + COMMA_SEP +
			// actual finish time
			RacerTable.COLUMN_NAME_FINISH_TIME + INTEGER_TYPE + COMMA_SEP +
			// predicted finish time
			RacerTable.COLUMN_NAME_PREDICTED_TIME + INTEGER_TYPE + COMMA_SEP +
			// current lap
			RacerTable.COLUMN_NAME_CURRENT_LAP + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			// the number of laps behind
			RacerTable.COLUMN_NAME_LAPS_BEHIND + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			// status
			RacerTable.COLUMN_NAME_STATUS + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			// status time
			RacerTable.COLUMN_NAME_STATUS_TIME + INTEGER_TYPE + COMMA_SEP +
			// Flags
			RacerTable.COLUMN_NAME_FLAGS + INTEGER_TYPE + COMMA_SEP +
			// racer handicap
			RacerTable.COLUMN_NAME_HANDICAP + REAL_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			// first team
			RacerTable.COLUMN_NAME_TEAM_ID + INTEGER_TYPE + COMMA_SEP +
			// second team
			RacerTable.COLUMN_NAME_TEAM2_ID + INTEGER_TYPE + COMMA_SEP +
			// relay leg
			RacerTable.COLUMN_NAME_LEG + INTEGER_TYPE + COMMA_SEP +
			// date of birth
			RacerTable.COLUMN_NAME_DATEOFBIRTH + INTEGER_TYPE + COMMA_SEP +
			// triggered start time point
			RacerTable.COLUMN_NAME_START_TP + INTEGER_TYPE + COMMA_SEP +
			// time when entry was scanned at gate
			RacerTable.COLUMN_NAME_GATE_TIME + INTEGER_TYPE + COMMA_SEP +
			// email address
			RacerTable.COLUMN_NAME_EMAIL + TEXT_TYPE + NOCASE + COMMA_SEP +
			// info field 1
			RacerTable.COLUMN_NAME_INFO1 + TEXT_TYPE + COMMA_SEP +
			// info field 2
			RacerTable.COLUMN_NAME_INFO2 + TEXT_TYPE +
		  ")";

	/**
	 * Builds the lap table; lap time and flags default to 0, while the tap time and timing point
	 * are NULL unless written.
	 */
	private static final String SQL_CREATE_LAPTABLE =
		"CREATE TABLE " + LapTable.TABLE_NAME + " (" +
			LapTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
			// race id
			LapTable.COLUMN_NAME_RACE_ID + INTEGER_TYPE + COMMA_SEP +
			// racer id
			LapTable.COLUMN_NAME_RACER_ID + INTEGER_TYPE + COMMA_SEP +
			// lap number
			LapTable.COLUMN_NAME_NUMBER + INTEGER_TYPE + COMMA_SEP +
			// lap time
			LapTable.COLUMN_NAME_TIME + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			// lap taptime
			LapTable.COLUMN_NAME_TAP_TIME + INTEGER_TYPE + COMMA_SEP +
			// flags
			LapTable.COLUMN_NAME_FLAGS + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			// timing point
			LapTable.COLUMN_NAME_TIMINGPOINT + INTEGER_TYPE +
		")";

	/**
	 * Builds the racerpenalty table; the penalty value is REAL, so fractional amounts are kept.
	 */
	private static final String SQL_CREATE_RACERPENALTYTABLE =
		"CREATE TABLE " + RacerPenaltyTable.TABLE_NAME + " (" +
			RacerPenaltyTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
			// race id
			RacerPenaltyTable.COLUMN_NAME_RACE_ID + INTEGER_TYPE + COMMA_SEP +
			// racer id
			RacerPenaltyTable.COLUMN_NAME_RACER_ID + INTEGER_TYPE + COMMA_SEP +
			// Penalty number
			RacerPenaltyTable.COLUMN_NAME_NUMBER + INTEGER_TYPE + COMMA_SEP +
			// penalty value
			RacerPenaltyTable.COLUMN_NAME_VALUE + REAL_TYPE +
		")";

	/**
	 * Builds the tap table in its newest layout. Flags default to 0, channel to 1, and latitude
	 * and longitude to 0, so a tap recorded without a position reads as 0,0 rather than NULL.
	 */
	private static final String SQL_CREATE_TAPTABLE =
		"CREATE TABLE " + TapTable.TABLE_NAME + " (" +
			TapTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
			// Race id
			TapTable.COLUMN_NAME_RACE_ID + INTEGER_TYPE + COMMA_SEP +
			// Racer id
			TapTable.COLUMN_NAME_RACER_ID + INTEGER_TYPE + COMMA_SEP +
			// tap sequence number
			TapTable.COLUMN_NAME_SEQUENCE + INTEGER_TYPE + COMMA_SEP +
			// desired lap number
			TapTable.COLUMN_NAME_LAP + INTEGER_TYPE + COMMA_SEP +
			// recorded time of the tap (elapsed time)
			TapTable.COLUMN_NAME_TAPTIME + INTEGER_TYPE + COMMA_SEP +
			// tap time recorded on the bib (elapsed time)
			TapTable.COLUMN_NAME_BIBTIME + INTEGER_TYPE + COMMA_SEP +
			// tap flags
			TapTable.COLUMN_NAME_FLAGS + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			// Timing mode that was used
			TapTable.COLUMN_NAME_TIMING_MODE + INTEGER_TYPE + COMMA_SEP +
			// electronic bib id
			TapTable.COLUMN_NAME_RFID_TAG + TEXT_TYPE + COMMA_SEP +
			// PC channel/ read delay
			TapTable.COLUMN_NAME_CHANNEL + INTEGER_TYPE + DEFAULT_VALUE + "1" + COMMA_SEP +
			// Reader name
			TapTable.COLUMN_NAME_READER + TEXT_TYPE + COMMA_SEP +
			// antenna id
			TapTable.COLUMN_NAME_ANTENNAID + INTEGER_TYPE + COMMA_SEP +
			// signal strength
			TapTable.COLUMN_NAME_SIGNAL + REAL_TYPE + COMMA_SEP +
			// gps latitude
			TapTable.COLUMN_NAME_LATITUDE + REAL_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			// gps longitude
			TapTable.COLUMN_NAME_LONGITUDE + REAL_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			// client generating the timing
			TapTable.COLUMN_NAME_CLIENT + TEXT_TYPE + COMMA_SEP +
			// scanner battery level
			TapTable.COLUMN_NAME_BATTERY + REAL_TYPE +
		")";

	/**
	 * Builds the team table; the team name is NOCASE and the wsteamid column defaults to 0.
	 */
	private static final String SQL_CREATE_TEAMTABLE =
		"CREATE TABLE " + TeamTable.TABLE_NAME + " (" +
			TeamTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
			// Race ID
			TeamTable.COLUMN_NAME_RACE_ID + INTEGER_TYPE + COMMA_SEP +
			// FenraRo team ID
			TeamTable.COLUMN_NAME_WSTEAM_ID + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			// team name
			TeamTable.COLUMN_NAME_NAME + TEXT_TYPE + NOCASE + COMMA_SEP +
			// team type
			TeamTable.COLUMN_NAME_TYPE + INTEGER_TYPE +
		")";

	/**
	 * Builds the penalty table with integer type and options and no defaults.
	 */
	private static final String SQL_CREATE_PENALTYTABLE =
		"CREATE TABLE " + PenaltyTable.TABLE_NAME + " (" +
			PenaltyTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
			// Race ID
			PenaltyTable.COLUMN_NAME_RACE_ID + INTEGER_TYPE + COMMA_SEP +
			// penalty type
			PenaltyTable.COLUMN_NAME_TYPE + INTEGER_TYPE + COMMA_SEP +
			// penalty options
			PenaltyTable.COLUMN_NAME_OPTIONS + INTEGER_TYPE +
		")";

	/**
	 * Builds the handicap table. The two factors are REAL; the CREATE statement itself gives
	 * "amode" no default, unlike the version 15 ALTER, which adds it with DEFAULT 0.
	 */
	private static final String SQL_CREATE_HANDICAPTABLE =
		"CREATE TABLE " + HandicapTable.TABLE_NAME + " (" +
			HandicapTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
			// Race ID
			HandicapTable.COLUMN_NAME_RACE_ID + INTEGER_TYPE + COMMA_SEP +
			// the type of handicap calculation
			HandicapTable.COLUMN_NAME_TYPE + INTEGER_TYPE + COMMA_SEP +
			// options
			HandicapTable.COLUMN_NAME_OPTIONS + INTEGER_TYPE + COMMA_SEP +
			// first constant
			HandicapTable.COLUMN_NAME_AFACTOR + REAL_TYPE + COMMA_SEP +
			// second constant
			HandicapTable.COLUMN_NAME_BFACTOR + REAL_TYPE + COMMA_SEP +
			// automatic mode
			HandicapTable.COLUMN_NAME_AUTOMODE + INTEGER_TYPE +
		")";

	/**
	 * Builds the teamscoring table with the defaults listed on TeamScoringTable, so reading a row
	 * inserted with only its race id gives scoring members 2, maximum displacers 2, points for
	 * first 100 and minimum members 2.
	 */
	private static final String SQL_CREATE_TEAMSCORINGTABLE =
		"CREATE TABLE " + TeamScoringTable.TABLE_NAME + " (" +
			TeamScoringTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
			// Race ID
			TeamScoringTable.COLUMN_NAME_RACE_ID + INTEGER_TYPE + COMMA_SEP +
			// team scoring type
			TeamScoringTable.COLUMN_NAME_TYPE + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			// team scoring options
			TeamScoringTable.COLUMN_NAME_OPTIONS + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			// team results display options
			TeamScoringTable.COLUMN_NAME_DISPLAY_OPTIONS + INTEGER_TYPE + DEFAULT_VALUE + "1" + COMMA_SEP +
			// the number of scoring members
			TeamScoringTable.COLUMN_NAME_SCORING_MEMBERS + INTEGER_TYPE + DEFAULT_VALUE + "2" + COMMA_SEP +
			// the maximum number of displacers
			TeamScoringTable.COLUMN_NAME_MAX_DISPLACERS + INTEGER_TYPE + DEFAULT_VALUE + "2" + COMMA_SEP +
			// the points for the first place team
			TeamScoringTable.COLUMN_NAME_POINTS_FOR_FIRST + INTEGER_TYPE + DEFAULT_VALUE + "100" + COMMA_SEP +
			// the minimum number of team members
			TeamScoringTable.COLUMN_NAME_MINIMUM_MEMBERS + INTEGER_TYPE + DEFAULT_VALUE + "2" + COMMA_SEP +
			// the combine type
			TeamScoringTable.COLUMN_NAME_COMBINE_TYPE + INTEGER_TYPE + DEFAULT_VALUE + "0" +
		")";


	/**
	 * Builds the points table: integer place and points per race, with no uniqueness on place.
	 */
	private static final String SQL_CREATE_POINTSTABLE =
			"CREATE TABLE " + PointsTable.TABLE_NAME + " (" +
				PointsTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
				// Race ID
				PointsTable.COLUMN_NAME_RACE_ID + INTEGER_TYPE + COMMA_SEP +
				// place
				PointsTable.COLUMN_NAME_PLACE + INTEGER_TYPE + COMMA_SEP +
				// points for the place
				PointsTable.COLUMN_NAME_POINTS + INTEGER_TYPE +
			")";

	/**
	 * Builds the racerproperties table; both property name and value are plain TEXT, so names are
	 * compared case-sensitively.
	 */
	private static final String SQL_CREATE_RACERPROPERTIESTABLE =
			"CREATE TABLE " + RacerPropertiesTable.TABLE_NAME + " (" +
				RacerPropertiesTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
				// Race ID
				RacerPropertiesTable.COLUMN_NAME_RACE_ID + INTEGER_TYPE + COMMA_SEP +
				// racer id
				RacerPropertiesTable.COLUMN_NAME_RACER_ID + INTEGER_TYPE + COMMA_SEP +
				// property name
				RacerPropertiesTable.COLUMN_NAME_PROPERTY_NAME + TEXT_TYPE + COMMA_SEP +
				// property value
				RacerPropertiesTable.COLUMN_NAME_PROPERTY_VALUE + TEXT_TYPE +
			")";


	/**
	 * Builds the course table in its newest layout, with every column plain INTEGER, REAL or TEXT
	 * and no DEFAULT clause, so unset values are NULL in a freshly created table.
	 */
	private static final String SQL_CREATE_COURSETABLE =
		"CREATE TABLE " + CourseTable.TABLE_NAME + " (" +
			CourseTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
			// fenraro race id
			CourseTable.COLUMN_NAME_WSRACE_ID + INTEGER_TYPE + COMMA_SEP +
			// racer id
			CourseTable.COLUMN_NAME_RACER_ID + INTEGER_TYPE + COMMA_SEP +
			// fenraro racer id
			CourseTable.COLUMN_NAME_WSRACER_ID + INTEGER_TYPE + COMMA_SEP +
			//    course name
			CourseTable.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
			// course time
			CourseTable.COLUMN_NAME_TIME + INTEGER_TYPE + COMMA_SEP +
			// course finish time
			CourseTable.COLUMN_NAME_FINISH_TIME + INTEGER_TYPE + COMMA_SEP +
			// period
			CourseTable.COLUMN_NAME_PERIOD + INTEGER_TYPE + COMMA_SEP +
			// start date of the course
			CourseTable.COLUMN_NAME_START_DATE + INTEGER_TYPE + COMMA_SEP +
			// end date of the course
			CourseTable.COLUMN_NAME_END_DATE + INTEGER_TYPE + COMMA_SEP +
			// course flags
			CourseTable.COLUMN_NAME_FLAGS + INTEGER_TYPE + COMMA_SEP +
			// course pause time
			CourseTable.COLUMN_NAME_PAUSE_TIME + INTEGER_TYPE + COMMA_SEP +
			// course pause total
			CourseTable.COLUMN_NAME_PAUSE_TOTAL + INTEGER_TYPE + COMMA_SEP +
			// last update
			CourseTable.COLUMN_NAME_LAST_UPDATE + INTEGER_TYPE + COMMA_SEP +
			// current/last checkpoint
			CourseTable.COLUMN_NAME_CHECKPOINT + INTEGER_TYPE + COMMA_SEP +
			// track length
			CourseTable.COLUMN_NAME_DISTANCE + REAL_TYPE + COMMA_SEP +
			// number of laps
			CourseTable.COLUMN_NAME_LAPCOUNT + INTEGER_TYPE + COMMA_SEP +
			// current lap number
			CourseTable.COLUMN_NAME_CURRENTLAP + INTEGER_TYPE + COMMA_SEP +
			// nearest point to next checkpoint time
			CourseTable.COLUMN_NAME_CLOSEST_TIME + INTEGER_TYPE + COMMA_SEP +
			// distance when the interval is restarted
			CourseTable.COLUMN_NAME_DISTANCE_START + INTEGER_TYPE + COMMA_SEP +
			// shortest interval time so far
			CourseTable.COLUMN_NAME_SHORTEST_LAP + INTEGER_TYPE + COMMA_SEP +
			// time limit
			CourseTable.COLUMN_NAME_TIME_LIMIT + INTEGER_TYPE + COMMA_SEP +
			// fenraro result set id
			CourseTable.COLUMN_NAME_WSESULT_ID + INTEGER_TYPE + COMMA_SEP +
			// location of the closest point
			CourseTable.COLUMN_NAME_CLOSEST_LAT + REAL_TYPE + COMMA_SEP +
			CourseTable.COLUMN_NAME_CLOSEST_LNG + REAL_TYPE + COMMA_SEP +
			// expected checkpoint
			CourseTable.COLUMN_NAME_EXPECTED_CP + INTEGER_TYPE +
			")";

	/**
	 * Builds the location table with its REAL position, elevation and radius columns and INTEGER
	 * time, type, number and lap columns.
	 */
	private static final String SQL_CREATE_LOCATIONTABLE =
		"CREATE TABLE " + LocationTable.TABLE_NAME + " (" +
			LocationTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
			// course id
			LocationTable.COLUMN_NAME_COURSE_ID + INTEGER_TYPE + COMMA_SEP +
			// latitude
			LocationTable.COLUMN_NAME_LATITUDE + REAL_TYPE + COMMA_SEP +
			// longitude
			LocationTable.COLUMN_NAME_LONGITUDE + REAL_TYPE + COMMA_SEP +
			// elevation
			LocationTable.COLUMN_NAME_ELEVATION + REAL_TYPE + COMMA_SEP +
			// last timestamp time
			LocationTable.COLUMN_NAME_TIME + INTEGER_TYPE + COMMA_SEP +
			// The time stamp for the location
			LocationTable.COLUMN_NAME_TIME_STAMP + INTEGER_TYPE + COMMA_SEP +
			// Location type
			LocationTable.COLUMN_NAME_RECORD_TYPE + INTEGER_TYPE + COMMA_SEP +
			// race time of the last update
			LocationTable.COLUMN_NAME_RACE_TIME + INTEGER_TYPE + COMMA_SEP +
			// location number
			LocationTable.COLUMN_NAME_NUMBER + INTEGER_TYPE + COMMA_SEP +
			// location radius
			LocationTable.COLUMN_NAME_RADIUS + REAL_TYPE + COMMA_SEP +
			// lap number
			LocationTable.COLUMN_NAME_LAPNUMBER + INTEGER_TYPE +
			")";

	/**
	 * Builds the checkpoint table under the name "chkpoint"; the CREATE, the version 27 step and
	 * the DROP all use CheckPointTable.TABLE_NAME, so they always agree on that name.
	 */
	private static final String SQL_CREATE_CHKPOINTTABLE =
		"CREATE TABLE " + CheckPointTable.TABLE_NAME + " (" +
			CheckPointTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
			// course id
			CheckPointTable.COLUMN_NAME_COURSE_ID + INTEGER_TYPE + COMMA_SEP +
			// latitude
			CheckPointTable.COLUMN_NAME_LATITUDE + REAL_TYPE + COMMA_SEP +
			// longitude
			CheckPointTable.COLUMN_NAME_LONGITUDE + REAL_TYPE + COMMA_SEP +
			// checkpoint number
			CheckPointTable.COLUMN_NAME_NUMBER + INTEGER_TYPE + COMMA_SEP +
			// location radius
			CheckPointTable.COLUMN_NAME_RADIUS + REAL_TYPE + COMMA_SEP +
			//    checkpoint name
			CheckPointTable.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
			// time the track point was fixed
			CheckPointTable.COLUMN_NAME_TIME + INTEGER_TYPE + COMMA_SEP +
			// flags
			CheckPointTable.COLUMN_NAME_FLAGS + INTEGER_TYPE +
			")";

	/**
	 * Builds the series table; calculation flags and series flags default to 0, while the counting
	 * rules are NULL until set.
	 */
	private static final String SQL_CREATE_SERIESTABLE =
		"CREATE TABLE " + SeriesTable.TABLE_NAME + " (" +
			SeriesTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
			// fenraro series id
			SeriesTable.COLUMN_NAME_SERIES_ID + INTEGER_TYPE + COMMA_SEP +
			// recalculate flags
			SeriesTable.COLUMN_NAME_CALC_FLAGS + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			// series flags
			SeriesTable.COLUMN_NAME_FLAGS + INTEGER_TYPE + DEFAULT_VALUE + "0" + COMMA_SEP +
			// number of best results to count
			SeriesTable.COLUMN_NAME_BEST_RACES + INTEGER_TYPE + COMMA_SEP +
			// number of races to qualify
			SeriesTable.COLUMN_NAME_MIN_QUALIFY + INTEGER_TYPE + COMMA_SEP +
			// total number of races
			SeriesTable.COLUMN_NAME_NUM_RACES + INTEGER_TYPE + COMMA_SEP +
			// the points type
			SeriesTable.COLUMN_NAME_POINTS_TYPE + INTEGER_TYPE + COMMA_SEP +
			// the result ranking
			SeriesTable.COLUMN_NAME_RESULT_RANKING + INTEGER_TYPE +
			")";

	/**
	 * Builds the seriesraces table; the race name and sport type are NOCASE text.
	 */
	private static final String SQL_CREATE_SERIESRACETABLE =
		"CREATE TABLE " + SeriesRaceTable.TABLE_NAME + " (" +
			SeriesRaceTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
			// fenraro series id
			SeriesRaceTable.COLUMN_NAME_SERIES_ID + INTEGER_TYPE + COMMA_SEP +
			// peer id
			SeriesRaceTable.COLUMN_NAME_PEER_ID + INTEGER_TYPE + COMMA_SEP +
			// the date of the race
			SeriesRaceTable.COLUMN_NAME_RACE_DATE + INTEGER_TYPE + COMMA_SEP +
			// fenraro race id
			SeriesRaceTable.COLUMN_NAME_WSRACE_ID + INTEGER_TYPE + COMMA_SEP +
			// race name
			SeriesRaceTable.COLUMN_NAME_RACE_NAME + TEXT_TYPE + NOCASE + COMMA_SEP +
			// race number
			SeriesRaceTable.COLUMN_NAME_RACE_NUM + INTEGER_TYPE + COMMA_SEP +
			// race sport type
			SeriesRaceTable.COLUMN_NAME_SPORT_TYPE + TEXT_TYPE + NOCASE +
			")";

	/**
	 * Builds the seriesresultsets table; category, distance and gender are all NOCASE text, so a
	 * lookup by any of them ignores ASCII letter case.
	 */
	private static final String SQL_CREATE_SERIESRESULTSETTABLE =
		"CREATE TABLE " + SeriesResultSetTable.TABLE_NAME + " (" +
			SeriesResultSetTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
			// fenraro series id
			SeriesResultSetTable.COLUMN_NAME_SERIES_ID + INTEGER_TYPE + COMMA_SEP +
			// category name
			SeriesResultSetTable.COLUMN_NAME_CATEGORY + TEXT_TYPE + NOCASE + COMMA_SEP +
			// distance name
			SeriesResultSetTable.COLUMN_NAME_DISTANCE + TEXT_TYPE + NOCASE + COMMA_SEP +
			// gender
			SeriesResultSetTable.COLUMN_NAME_GENDER + TEXT_TYPE + NOCASE +
			")";

	/**
	 * Builds the seriesresults table; difference and points are REAL, place and completed count
	 * INTEGER.
	 */
	private static final String SQL_CREATE_SERIESRESULTTABLE =
		"CREATE TABLE " + SeriesResultTable.TABLE_NAME + " (" +
			SeriesResultTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
			// fenraro series id
			SeriesResultTable.COLUMN_NAME_SERIES_ID + INTEGER_TYPE + COMMA_SEP +
			SeriesResultTable.COLUMN_NAME_RESULTSET_ID  + INTEGER_TYPE + COMMA_SEP +
			// time difference
			SeriesResultTable.COLUMN_NAME_DIFFERENCE + REAL_TYPE + COMMA_SEP +
			// number of Race Completed
			SeriesResultTable.COLUMN_NAME_NUM_COMPLETED + INTEGER_TYPE + COMMA_SEP +
			// the place in the seriesresult resultset
			SeriesResultTable.COLUMN_NAME_PLACE + INTEGER_TYPE + COMMA_SEP +
			// series points
			SeriesResultTable.COLUMN_NAME_POINTS + REAL_TYPE + COMMA_SEP +
			// the points type
			SeriesResultTable.COLUMN_NAME_POINT_TYPE + INTEGER_TYPE + COMMA_SEP +
			// the racer name (competitor)
			SeriesResultTable.COLUMN_NAME_RACER_NAME + TEXT_TYPE + NOCASE +
			")";

	/**
	 * Builds the seriesraceresults table: the series, local race, race and local racer ids, then
	 * points, places and differences for each grouping.
	 */
	private static final String SQL_CREATE_SERIESRACERESULTTABLE =
		"CREATE TABLE " + SeriesRaceResultTable.TABLE_NAME + " (" +
			SeriesRaceResultTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
			// fenraro series id
			SeriesRaceResultTable.COLUMN_NAME_SERIES_ID + INTEGER_TYPE + COMMA_SEP +
			// local race id
			SeriesRaceResultTable.COLUMN_NAME_RACE_ID + INTEGER_TYPE + COMMA_SEP +
			// fenraro race id
			SeriesRaceResultTable.COLUMN_NAME_WSRACE_ID + INTEGER_TYPE + COMMA_SEP +
			// local racer id
			SeriesRaceResultTable.COLUMN_NAME_RACER_ID + INTEGER_TYPE + COMMA_SEP +
			// flags
			SeriesRaceResultTable.COLUMN_NAME_FLAGS + INTEGER_TYPE + COMMA_SEP +
			// completed categories/distances
			SeriesRaceResultTable.COLUMN_NAME_COMPLETED_DETAIL + TEXT_TYPE + COMMA_SEP +
			// series points
			SeriesRaceResultTable.COLUMN_NAME_POINTS + REAL_TYPE + COMMA_SEP +
			// adjusted time
			SeriesRaceResultTable.COLUMN_NAME_ADJTIME + REAL_TYPE + COMMA_SEP +
			// overall time
			SeriesRaceResultTable.COLUMN_NAME_OVERALL_TIME + REAL_TYPE + COMMA_SEP +
			// overall points
			SeriesRaceResultTable.COLUMN_NAME_OVERALL_POINTS + REAL_TYPE + COMMA_SEP +
			// overall place
			SeriesRaceResultTable.COLUMN_NAME_OVERALL_PLACE + INTEGER_TYPE + COMMA_SEP +
			// difference with previous place
			SeriesRaceResultTable.COLUMN_NAME_OVERALL_DIFF + REAL_TYPE + COMMA_SEP +
			// virtual difference with previous place
			SeriesRaceResultTable.COLUMN_NAME_OVERALL_ADJDIFF + INTEGER_TYPE + COMMA_SEP +
			// virtual place overall
			SeriesRaceResultTable.COLUMN_NAME_OVERALL_ADJPLACE + REAL_TYPE + COMMA_SEP +
			// category points
			SeriesRaceResultTable.COLUMN_NAME_CATEGORY_POINTS + REAL_TYPE + COMMA_SEP +
			// category place
			SeriesRaceResultTable.COLUMN_NAME_CATEGORY_PLACE + INTEGER_TYPE + COMMA_SEP +
			// difference with previous place
			SeriesRaceResultTable.COLUMN_NAME_CATEGORY_DIFF + REAL_TYPE + COMMA_SEP +
			// virtual difference with previous place
			SeriesRaceResultTable.COLUMN_NAME_CATEGORY_ADJDIFF + REAL_TYPE + COMMA_SEP +
			// virtual category place
			SeriesRaceResultTable.COLUMN_NAME_CATEGORY_ADJPLACE + INTEGER_TYPE + COMMA_SEP +
			// distance points
			SeriesRaceResultTable.COLUMN_NAME_DISTANCE_POINTS + REAL_TYPE + COMMA_SEP +
			// distance place
			SeriesRaceResultTable.COLUMN_NAME_DISTANCE_PLACE + INTEGER_TYPE + COMMA_SEP +
			// difference with previous place
			SeriesRaceResultTable.COLUMN_NAME_DISTANCE_DIFF + REAL_TYPE + COMMA_SEP +
			// virtual difference with previous place
			SeriesRaceResultTable.COLUMN_NAME_DISTANCE_ADJDIFF + REAL_TYPE + COMMA_SEP +
			// virtual distance place
			SeriesRaceResultTable.COLUMN_NAME_DISTANCE_ADJPLACE + INTEGER_TYPE + COMMA_SEP +
			// Gender overall points
			SeriesRaceResultTable.COLUMN_NAME_GENDER_OVERALL_POINTS + REAL_TYPE + COMMA_SEP +
			// Gender overall place
			SeriesRaceResultTable.COLUMN_NAME_GENDER_OVERALL_PLACE + INTEGER_TYPE + COMMA_SEP +
			// difference with previous place
			SeriesRaceResultTable.COLUMN_NAME_GENDER_OVERALL_DIFF + REAL_TYPE + COMMA_SEP +
			// virtual difference with previous place
			SeriesRaceResultTable.COLUMN_NAME_GENDER_OVERALL_ADJDIFF + REAL_TYPE + COMMA_SEP +
			// virtual place overall
			SeriesRaceResultTable.COLUMN_NAME_GENDER_OVERALL_ADJPLACE + INTEGER_TYPE + COMMA_SEP +
			// Gender category points
			SeriesRaceResultTable.COLUMN_NAME_GENDER_CATEGORY_POINTS + REAL_TYPE + COMMA_SEP +
			// Gender category place
			SeriesRaceResultTable.COLUMN_NAME_GENDER_CATEGORY_PLACE + INTEGER_TYPE + COMMA_SEP +
			// difference with previous place
			SeriesRaceResultTable.COLUMN_NAME_GENDER_CATEGORY_DIFF + REAL_TYPE + COMMA_SEP +
			// virtual difference with previous place
			SeriesRaceResultTable.COLUMN_NAME_GENDER_CATEGORY_ADJDIFF + REAL_TYPE + COMMA_SEP +
			// Gender virtual category place
			SeriesRaceResultTable.COLUMN_NAME_GENDER_CATEGORY_ADJPLACE + INTEGER_TYPE + COMMA_SEP +
			// Gender distance points
			SeriesRaceResultTable.COLUMN_NAME_GENDER_DISTANCE_POINTS + REAL_TYPE + COMMA_SEP +
			// Gender distance place
			SeriesRaceResultTable.COLUMN_NAME_GENDER_DISTANCE_PLACE + INTEGER_TYPE + COMMA_SEP +
			// difference with previous place
			SeriesRaceResultTable.COLUMN_NAME_GENDER_DISTANCE_DIFF + REAL_TYPE + COMMA_SEP +
			// virtual difference with previous place
			SeriesRaceResultTable.COLUMN_NAME_GENDER_DISTANCE_ADJDIFF + REAL_TYPE + COMMA_SEP +
			// Gender virtual distance place
			SeriesRaceResultTable.COLUMN_NAME_GENDER_DISTANCE_ADJPLACE + INTEGER_TYPE +
			")";

	// the tap table is updated with the 'rfid' field
	private static final String SQL_ALTER_TAPTABLE_V3 =
		"ALTER TABLE " + TapTable.TABLE_NAME + ADD_COLUMN + TapTable.COLUMN_NAME_RFID_TAG + TEXT_TYPE;

	// The v9 table is updated with the 'reader' field (wireless reader id)
	private static final String SQL_ALTER_TAPTABLE_V9_READER =
			"ALTER TABLE " + TapTable.TABLE_NAME + ADD_COLUMN + TapTable.COLUMN_NAME_READER + TEXT_TYPE;
	// The v9 table is updated with the 'antennaId' field (wireless reader antenna id)
	private static final String SQL_ALTER_TAPTABLE_V9_ANTENNAID =
			"ALTER TABLE " + TapTable.TABLE_NAME + ADD_COLUMN + TapTable.COLUMN_NAME_ANTENNAID + INTEGER_TYPE;
	// The v9 table is updated with the 'signal' field (wireless reader signal strength)
	private static final String SQL_ALTER_TAPTABLE_V9_SIGNAL =
			"ALTER TABLE " + TapTable.TABLE_NAME + ADD_COLUMN + TapTable.COLUMN_NAME_SIGNAL + REAL_TYPE;

	// The v13 table is updated with the 'latitude' field
	private static final String SQL_ALTER_TAPTABLE_V13_LATITUDE =
		"ALTER TABLE " + TapTable.TABLE_NAME + ADD_COLUMN + TapTable.COLUMN_NAME_LATITUDE + REAL_TYPE + DEFAULT_VALUE + "0";
	// The v13 table is updated with the 'longitude' field
	private static final String SQL_ALTER_TAPTABLE_V13_LONGITUDE =
		"ALTER TABLE " + TapTable.TABLE_NAME + ADD_COLUMN + TapTable.COLUMN_NAME_LONGITUDE + REAL_TYPE + DEFAULT_VALUE + "0";

	// The v20 table is updated with the 'client' field (timing client)
	private static final String SQL_ALTER_TAPTABLE_V20_CLIENT =
		"ALTER TABLE " + TapTable.TABLE_NAME + ADD_COLUMN + TapTable.COLUMN_NAME_CLIENT + TEXT_TYPE;

	// The v22 table is updated with the 'battery' field
	private static final String SQL_ALTER_TAPTABLE_V22_BATTERY =
		"ALTER TABLE " + TapTable.TABLE_NAME + ADD_COLUMN + TapTable.COLUMN_NAME_BATTERY + REAL_TYPE;

	// The v2 table is updated with the 'dob' field (Date of Birth)
	private static final String SQL_ALTER_RACERTABLE_V2_DOB =
			"ALTER TABLE " + RacerTable.TABLE_NAME + ADD_COLUMN + RacerTable.COLUMN_NAME_DATEOFBIRTH + INTEGER_TYPE;
	// The v2 table is updated with the 'email' field (e-mail)
	private static final String SQL_ALTER_RACERTABLE_V2_EMAIL =
			"ALTER TABLE " + RacerTable.TABLE_NAME + ADD_COLUMN + RacerTable.COLUMN_NAME_EMAIL + TEXT_TYPE + NOCASE;
	// The v2 table is updated with the 'info1' field (info)
	private static final String SQL_ALTER_RACERTABLE_V2_INFO1 =
			"ALTER TABLE " + RacerTable.TABLE_NAME + ADD_COLUMN + RacerTable.COLUMN_NAME_INFO1 + TEXT_TYPE;
	// The v2 table is updated with the 'info2' field (info)
	private static final String SQL_ALTER_RACERTABLE_V2_INFO2 =
			"ALTER TABLE " + RacerTable.TABLE_NAME + ADD_COLUMN + RacerTable.COLUMN_NAME_INFO2 + TEXT_TYPE;

	// The v7 table is updated with the 'statustime' field (status time)
	private static final String SQL_ALTER_RACERTABLE_V7_STATUS_TIME =
			"ALTER TABLE " + RacerTable.TABLE_NAME + ADD_COLUMN + RacerTable.COLUMN_NAME_STATUS_TIME + INTEGER_TYPE;

	// The v12 table is updated with the 'anbib' field (string bib)
	private static final String SQL_ALTER_RACERTABLE_V12_ALPHANUM_BIB =
		"ALTER TABLE " + RacerTable.TABLE_NAME + ADD_COLUMN + RacerTable.COLUMN_NAME_ALPHANUM_BIB + TEXT_TYPE;

	// The v14 table is updated with the 'starttp' field (start time point)
	private static final String SQL_ALTER_RACERTABLE_V14_STARTTP =
		"ALTER TABLE " + RacerTable.TABLE_NAME + ADD_COLUMN + RacerTable.COLUMN_NAME_START_TP + INTEGER_TYPE + DEFAULT_VALUE + "0";

	// The v17 table is updated with the 'gatetime' field (scanner time)
	private static final String SQL_ALTER_RACERTABLE_V17_GATETIME =
		"ALTER TABLE " + RacerTable.TABLE_NAME + ADD_COLUMN + RacerTable.COLUMN_NAME_GATE_TIME + INTEGER_TYPE;

	// the racer table is updated with the 'rifd' and 'rifd2' fields
	private static final String SQL_ALTER_RACERTABLE_V3_TAG =
		"ALTER TABLE " + RacerTable.TABLE_NAME + ADD_COLUMN + RacerTable.COLUMN_NAME_RFID_TAG + TEXT_TYPE;
	/**
	 * Paired with the first tag statement in the version 3 step; because ADD COLUMN takes one
	 * column at a time, "rifd" and "rifd2" need two separate strings.
	 */
	private static final String SQL_ALTER_RACERTABLE_V3_TAG2 =
		"ALTER TABLE " + RacerTable.TABLE_NAME  + ADD_COLUMN + RacerTable.COLUMN_NAME_RFID_TAG2 + TEXT_TYPE;

	// The v10 table is updated with a 'readertimeout' field
	private static final String SQL_ALTER_RACETABLE_V10_READER_TIMEOUT =
		"ALTER TABLE " + RaceTable.TABLE_NAME + ADD_COLUMN + RaceTable.COLUMN_NAME_READER_TIMEOUT + INTEGER_TYPE + DEFAULT_VALUE + "0";

	// The v9 table is updated with the 'gen0tid' field (gender 0 template id)
	private static final String SQL_ALTER_RACETABLE_V9_GEN0_TEMPLATE_ID =
		"ALTER TABLE " + RaceTable.TABLE_NAME + ADD_COLUMN + RaceTable.COLUMN_NAME_GEN0_TEMPLATE_ID + INTEGER_TYPE + DEFAULT_VALUE + "0";

	// The v8 table is updated with the 'barcodelength' field
	private static final String SQL_ALTER_RACETABLE_V8_BARCODELEN =
		"ALTER TABLE " + RaceTable.TABLE_NAME + ADD_COLUMN + RaceTable.COLUMN_NAME_BARCODE_LENGTH + INTEGER_TYPE + DEFAULT_VALUE + "-1";

	// The v7 table is updated with the 'timingpoints' field
	private static final String SQL_ALTER_RACETABLE_V7_TIMING_POINTS =
		"ALTER TABLE " + RaceTable.TABLE_NAME + ADD_COLUMN + RaceTable.COLUMN_NAME_TIMING_POINTS + INTEGER_TYPE + DEFAULT_VALUE + "0";

	// The v7 table is updated with the 'aggregatep' field
	private static final String SQL_ALTER_RACETABLE_V7_AGGREGATE_PERIOD =
		"ALTER TABLE " + RaceTable.TABLE_NAME + ADD_COLUMN + RaceTable.COLUMN_NAME_AGGREGATE_PERIOD + INTEGER_TYPE;

	// The v7 table is updated with the 'antennacount' field
	private static final String SQL_ALTER_RACETABLE_V7_ANTENNA_COUNT =
		"ALTER TABLE " + RaceTable.TABLE_NAME + ADD_COLUMN + RaceTable.COLUMN_NAME_ANTENNA_COUNT + INTEGER_TYPE;

	// the distance table is updated with the 'flags' field
	private static final String SQL_ALTER_DISTANCETABLE_V3 =
		"ALTER TABLE " + DistanceTable.TABLE_NAME + ADD_COLUMN + DistanceTable.COLUMN_NAME_FLAGS + INTEGER_TYPE;

	// The v6 table is updated with the 'lastlap' field
	private static final String SQL_ALTER_DISTANCETABLE_V6_LASTLAP =
		"ALTER TABLE " + DistanceTable.TABLE_NAME + ADD_COLUMN + DistanceTable.COLUMN_NAME_LASTLAP + INTEGER_TYPE + DEFAULT_VALUE + "0";

	// The v8 table is updated with the 'skippedlaps' field
	private static final String SQL_ALTER_DISTANCETABLE_V8_SKIPPEDLAPS =
		"ALTER TABLE " + DistanceTable.TABLE_NAME + ADD_COLUMN + DistanceTable.COLUMN_NAME_SKIPPEDLAPS + TEXT_TYPE;

	// The v13 table is updated with the 'duration' field
	private static final String SQL_ALTER_DISTANCETABLE_V13_DURATION =
		"ALTER TABLE " + DistanceTable.TABLE_NAME + ADD_COLUMN + DistanceTable.COLUMN_NAME_DURATION + INTEGER_TYPE + DEFAULT_VALUE + "0";

	// the lap table is updated with the 'flags' field
	private static final String SQL_ALTER_LAPTABLE_V3 =
		"ALTER TABLE " + LapTable.TABLE_NAME + ADD_COLUMN + LapTable.COLUMN_NAME_FLAGS + INTEGER_TYPE;

	// The v14 table is updated with the 'timingpoint' field
	private static final String SQL_ALTER_LAPTABLE_V14_TIMINGPOINT =
		"ALTER TABLE " + LapTable.TABLE_NAME + ADD_COLUMN + LapTable.COLUMN_NAME_TIMINGPOINT + INTEGER_TYPE + DEFAULT_VALUE + "0";

	// the race table is updated with the 'lapmetric' field
	private static final String SQL_ALTER_RACETABLE_V2 =
		"ALTER TABLE " + RaceTable.TABLE_NAME + ADD_COLUMN + RaceTable.COLUMN_NAME_LAP_METRIC + INTEGER_TYPE;

	// the race table is updated with the 'chip' field
	private static final String SQL_ALTER_RACETABLE_V3_CHIP =
		"ALTER TABLE " + RaceTable.TABLE_NAME + ADD_COLUMN + RaceTable.COLUMN_NAME_CHIP_TIMING + INTEGER_TYPE;

	// the race table is updated with the 'shortestlap' field
	private static final String SQL_ALTER_RACETABLE_V3_SLAP =
			"ALTER TABLE " + RaceTable.TABLE_NAME + ADD_COLUMN + RaceTable.COLUMN_NAME_SHORTEST_LAP + INTEGER_TYPE;

	// tap table is updated with 'channel'
	private static final String SQL_ALTER_TAPTABLE_V5 =
		"ALTER TABLE " + TapTable.TABLE_NAME + ADD_COLUMN + TapTable.COLUMN_NAME_CHANNEL + INTEGER_TYPE + DEFAULT_VALUE + "1";

	// the race table is updated with the 'readdelay' field
	private static final String SQL_ALTER_RACETABLE_V5_FIRSTLAP =
		"ALTER TABLE " + RaceTable.TABLE_NAME + ADD_COLUMN + RaceTable.COLUMN_NAME_READ_DELAY + INTEGER_TYPE + DEFAULT_VALUE + "-1";

	// the race table is updated with the 'chipidlength' field
	private static final String SQL_ALTER_RACETABLE_V4_CHIPIDLEN =
		"ALTER TABLE " + RaceTable.TABLE_NAME + ADD_COLUMN + RaceTable.COLUMN_NAME_CHIPID_LENGTH + INTEGER_TYPE + DEFAULT_VALUE + "-1";

	// the race table is updated with the 'tagcount' field
	private static final String SQL_ALTER_RACETABLE_V3_TAG_COUNT =
		"ALTER TABLE " + RaceTable.TABLE_NAME + ADD_COLUMN + RaceTable.COLUMN_NAME_TAG_COUNT + INTEGER_TYPE;

	// the race table is updated with the 'photocell' field
	private static final String SQL_ALTER_RACETABLE_V3_PC =
		"ALTER TABLE " + RaceTable.TABLE_NAME + ADD_COLUMN + RaceTable.COLUMN_NAME_PHOTO_CELL + INTEGER_TYPE;

	// the race table is updated with the 'pcflags' field
	private static final String SQL_ALTER_RACETABLE_V3_PCFLAGS =
		"ALTER TABLE " + RaceTable.TABLE_NAME + ADD_COLUMN + RaceTable.COLUMN_NAME_PC_FLAGS + INTEGER_TYPE;

	// the race table is updated with the 'pcaddress' field
	private static final String SQL_ALTER_RACETABLE_V3_PCADDRESS =
		"ALTER TABLE " + RaceTable.TABLE_NAME + ADD_COLUMN + RaceTable.COLUMN_NAME_PC_ADDRESS + TEXT_TYPE;

	// the race table is updated with the 'pcport' field
	private static final String SQL_ALTER_RACETABLE_V3_PCPORT =
		"ALTER TABLE " + RaceTable.TABLE_NAME + ADD_COLUMN + RaceTable.COLUMN_NAME_PC_PORT + INTEGER_TYPE;

	// the race table is updated with the 'ecdelta' field
	private static final String SQL_ALTER_RACETABLE_V3_ECDELTA =
		"ALTER TABLE " + RaceTable.TABLE_NAME + ADD_COLUMN + RaceTable.COLUMN_NAME_EC_DELTA + INTEGER_TYPE;

	// The v12 table is updated with the 'antennapower' field
	private static final String SQL_ALTER_ADDRESSTABLE_V12_ANTENNA_POWER =
		"ALTER TABLE " + AddressTable.TABLE_NAME + ADD_COLUMN + AddressTable.COLUMN_NAME_ANTENNA_POWER + INTEGER_TYPE + DEFAULT_VALUE + "0";

	// the address table is updated with the 'antennacount' field
	private static final String SQL_ALTER_ADDRESSTABLE_V10_ANTENNA_COUNT =
		"ALTER TABLE " + AddressTable.TABLE_NAME + ADD_COLUMN + AddressTable.COLUMN_NAME_ANTENNA_COUNT + INTEGER_TYPE + DEFAULT_VALUE + "0";

	// the v9 table is updated with the 'manufacturer'
	private static final String SQL_ALTER_ADDRESSTABLE_V9_MANUFACTURER =
		"ALTER TABLE " + AddressTable.TABLE_NAME + ADD_COLUMN + AddressTable.COLUMN_NAME_MANUFACTURER + TEXT_TYPE;

	// The v21 table is updated with the Lynx address, port and sync type
	private static final String SQL_ALTER_ADDRESSTABLE_V21_LYNX_ADDRESS =
		"ALTER TABLE " + AddressTable.TABLE_NAME + ADD_COLUMN + AddressTable.COLUMN_NAME_LYNX_ADDRESS + TEXT_TYPE;
	private static final String SQL_ALTER_ADDRESSTABLE_V21_LYNX_PORT =
		"ALTER TABLE " + AddressTable.TABLE_NAME + ADD_COLUMN + AddressTable.COLUMN_NAME_LYNX_PORT + INTEGER_TYPE;
	private static final String SQL_ALTER_ADDRESSTABLE_V21_LYNX_SYNCTYPE =
		"ALTER TABLE " + AddressTable.TABLE_NAME + ADD_COLUMN + AddressTable.COLUMN_NAME_LYNX_SYNCTYPE + INTEGER_TYPE;

	// the lapname table is updated with the 'code' field
	private static final String SQL_ALTER_LAPNAMETABLE_V13_LAPCODE =
		"ALTER TABLE " + LapNameTable.TABLE_NAME + ADD_COLUMN + LapNameTable.COLUMN_NAME_LAPCODE + TEXT_TYPE;

	// The v13 table is updated with the 'opentime' and 'closetime' fields
	private static final String SQL_ALTER_RACETABLE_V13_OPENTIME =
		"ALTER TABLE " + RaceTable.TABLE_NAME + ADD_COLUMN + RaceTable.COLUMN_NAME_OPENTIME + INTEGER_TYPE;
	/**
	 * Paired with the opentime statement; both times are plain INTEGER without a default, so
	 * existing races read NULL for them after the version 13 step.
	 */
	private static final String SQL_ALTER_RACETABLE_V13_CLOSETIME =
		"ALTER TABLE " + RaceTable.TABLE_NAME + ADD_COLUMN + RaceTable.COLUMN_NAME_CLOSETIME + INTEGER_TYPE;

	// The v16 table is updated with the 'language' field
	private static final String SQL_ALTER_RACETABLE_V16_LANGUAGE =
		"ALTER TABLE " + RaceTable.TABLE_NAME + ADD_COLUMN + RaceTable.COLUMN_NAME_LANGUAGE + TEXT_TYPE;

	// The v18 table is updated with the 'enotes' field
	private static final String SQL_ALTER_RACETABLE_V18_EMAILNOTES =
		"ALTER TABLE " + RaceTable.TABLE_NAME + ADD_COLUMN + RaceTable.COLUMN_NAME_EMAILNOTES + TEXT_TYPE;

	// The v17 table is updated with the 'racerid'
	private static final String SQL_ALTER_CLIENTQTABLE_V17_RACERID =
		"ALTER TABLE " + ClientQueueTable.TABLE_NAME + ADD_COLUMN + ClientQueueTable.COLUMN_NAME_RACERID + INTEGER_TYPE + DEFAULT_VALUE + "0";

	// The v17 table is updated with the 'status'
	private static final String SQL_ALTER_CLIENTQTABLE_V17_STATUS =
		"ALTER TABLE " + ClientQueueTable.TABLE_NAME + ADD_COLUMN + ClientQueueTable.COLUMN_NAME_STATUS + INTEGER_TYPE + DEFAULT_VALUE + "0";

	// The v14 table is updated with the 'accountid' field
	private static final String SQL_ALTER_RACETABLE_V14_ACCOUNTID =
		"ALTER TABLE " + RaceTable.TABLE_NAME + ADD_COLUMN + RaceTable.COLUMN_NAME_ACCOUNT_ID + INTEGER_TYPE + DEFAULT_VALUE + "0";

	// The v15 table is updated with the 'scannertype' field
	private static final String SQL_ALTER_RACETABLE_V15_SCANNERTYPE =
		"ALTER TABLE " + RaceTable.TABLE_NAME + ADD_COLUMN + RaceTable.COLUMN_NAME_SCANNER_TYPE + INTEGER_TYPE + DEFAULT_VALUE + "0";

	// The v15 handicap table is updated with the 'amode' field
	private static final String SQL_ALTER_HANDICAPTABLE_V15_AUTOMODE =
		"ALTER TABLE " + HandicapTable.TABLE_NAME + ADD_COLUMN + HandicapTable.COLUMN_NAME_AUTOMODE + INTEGER_TYPE + DEFAULT_VALUE + "0";

	// The v19 table is updated with the 'buttonkey' field
	private static final String SQL_ALTER_RACETABLE_V19_BUTTONKEY =
		"ALTER TABLE " + RaceTable.TABLE_NAME + ADD_COLUMN + RaceTable.COLUMN_NAME_BUTTON_KEY + INTEGER_TYPE + DEFAULT_VALUE + "0";
	// The v19 table is updated with the 'lastwsid' field
	private static final String SQL_ALTER_RACETABLE_V19_LASTWSID =
		"ALTER TABLE " + RaceTable.TABLE_NAME + ADD_COLUMN + RaceTable.COLUMN_NAME_LASTWSID + INTEGER_TYPE + DEFAULT_VALUE + "0";

	// The v16 table is updated with the 'role' field
	private static final String SQL_ALTER_RACETABLE_V16_ROLE =
		"ALTER TABLE " + RaceTable.TABLE_NAME + ADD_COLUMN + RaceTable.COLUMN_NAME_ROLE + INTEGER_TYPE + DEFAULT_VALUE + "0";

	// The v16 table is updated with the 'deadtime' field
	private static final String SQL_ALTER_RACETABLE_V16_DEADTIME =
		"ALTER TABLE " + RaceTable.TABLE_NAME + ADD_COLUMN + RaceTable.COLUMN_NAME_DEAD_TIME + INTEGER_TYPE + DEFAULT_VALUE + "0";

	// The v11 table is updated with the 'minmembers' field
	private static final String SQL_ALTER_TEAMSCORINGTABLE_V11_MINIMUM_MEMBERS =
		"ALTER TABLE " + TeamScoringTable.TABLE_NAME + ADD_COLUMN + TeamScoringTable.COLUMN_NAME_MINIMUM_MEMBERS + INTEGER_TYPE + DEFAULT_VALUE + "2";

	// The v23 table is updated with the 'combinetype' field
	private static final String SQL_ALTER_TEAMSCORINGTABLE_V23_COMBINE_TYPE =
		"ALTER TABLE " + TeamScoringTable.TABLE_NAME + ADD_COLUMN + TeamScoringTable.COLUMN_NAME_COMBINE_TYPE + INTEGER_TYPE + DEFAULT_VALUE + "0";

	// The v2 table is updated with the 'pointsforfirst' field
	private static final String SQL_ALTER_TEAMSCORINGTABLE_V2 =
		"ALTER TABLE " + TeamScoringTable.TABLE_NAME + ADD_COLUMN + TeamScoringTable.COLUMN_NAME_POINTS_FOR_FIRST + INTEGER_TYPE;

	// The v2 table is updated with the 'gender' field
	private static final String SQL_ALTER_SERIESRESULTSETTABLE_V2 =
		"ALTER TABLE " + SeriesResultSetTable.TABLE_NAME + ADD_COLUMN + SeriesResultSetTable.COLUMN_NAME_GENDER + TEXT_TYPE;
	/* 
	 * Versions 26 and 27. Modify the course table
	 */
	private static final String SQL_ALTER_COURSETABLE_V26_END_DATE =
		"ALTER TABLE " + CourseTable.TABLE_NAME + ADD_COLUMN + CourseTable.COLUMN_NAME_END_DATE + INTEGER_TYPE + DEFAULT_VALUE + "0";
	private static final String SQL_ALTER_COURSETABLE_V27_CHECKPOINT =
		"ALTER TABLE " + CourseTable.TABLE_NAME + ADD_COLUMN + CourseTable.COLUMN_NAME_CHECKPOINT + INTEGER_TYPE + DEFAULT_VALUE + "0";
	private static final String SQL_ALTER_COURSETABLE_V27_DISTANCE =
		"ALTER TABLE " + CourseTable.TABLE_NAME + ADD_COLUMN + CourseTable.COLUMN_NAME_DISTANCE + REAL_TYPE + DEFAULT_VALUE + "0.0";
	private static final String SQL_ALTER_COURSETABLE_V27_LAPCOUNT =
		"ALTER TABLE " + CourseTable.TABLE_NAME + ADD_COLUMN + CourseTable.COLUMN_NAME_LAPCOUNT + INTEGER_TYPE + DEFAULT_VALUE + "0";
	private static final String SQL_ALTER_COURSETABLE_V27_CURRENTLAP =
		"ALTER TABLE " + CourseTable.TABLE_NAME + ADD_COLUMN + CourseTable.COLUMN_NAME_CURRENTLAP + INTEGER_TYPE + DEFAULT_VALUE + "0";
	private static final String SQL_ALTER_COURSETABLE_V27_CLOSEST =
		"ALTER TABLE " + CourseTable.TABLE_NAME + ADD_COLUMN + CourseTable.COLUMN_NAME_CLOSEST_TIME + INTEGER_TYPE + DEFAULT_VALUE + "0";
	private static final String SQL_ALTER_COURSETABLE_V27_DISTANCE_START =
		"ALTER TABLE " + CourseTable.TABLE_NAME + ADD_COLUMN + CourseTable.COLUMN_NAME_DISTANCE_START + INTEGER_TYPE + DEFAULT_VALUE + "0";
	private static final String SQL_ALTER_COURSETABLE_V27_SHORTEST_LAP =
		"ALTER TABLE " + CourseTable.TABLE_NAME + ADD_COLUMN + CourseTable.COLUMN_NAME_SHORTEST_LAP + INTEGER_TYPE + DEFAULT_VALUE + "0";
	private static final String SQL_ALTER_COURSETABLE_V27_TIME_LIMIT =
		"ALTER TABLE " + CourseTable.TABLE_NAME + ADD_COLUMN + CourseTable.COLUMN_NAME_TIME_LIMIT + INTEGER_TYPE + DEFAULT_VALUE + "0";
	private static final String SQL_ALTER_COURSETABLE_V27_WSRESULT_ID =
		"ALTER TABLE " + CourseTable.TABLE_NAME + ADD_COLUMN + CourseTable.COLUMN_NAME_WSESULT_ID + INTEGER_TYPE + DEFAULT_VALUE + "0";
	private static final String SQL_ALTER_COURSETABLE_V27_CLOSEST_LAT =
		"ALTER TABLE " + CourseTable.TABLE_NAME + ADD_COLUMN + CourseTable.COLUMN_NAME_CLOSEST_LAT + REAL_TYPE + DEFAULT_VALUE + "0.0";
	private static final String SQL_ALTER_COURSETABLE_V27_CLOSEST_LNG =
		"ALTER TABLE " + CourseTable.TABLE_NAME + ADD_COLUMN + CourseTable.COLUMN_NAME_CLOSEST_LNG + REAL_TYPE + DEFAULT_VALUE + "0.0";
	private static final String SQL_ALTER_COURSETABLE_V27_WSRACER_ID =
		"ALTER TABLE " + CourseTable.TABLE_NAME + ADD_COLUMN + CourseTable.COLUMN_NAME_WSRACER_ID + INTEGER_TYPE + DEFAULT_VALUE + "0";
	private static final String SQL_ALTER_COURSETABLE_V27_EXPECTED_CP =
		"ALTER TABLE " + CourseTable.TABLE_NAME + ADD_COLUMN + CourseTable.COLUMN_NAME_EXPECTED_CP + INTEGER_TYPE + DEFAULT_VALUE + "0";
	/* 
	 * Version 27. Modify the location table
	 */
	private static final String SQL_ALTER_LOCATIONTABLE_V27_NUMBER =
		"ALTER TABLE " + LocationTable.TABLE_NAME + ADD_COLUMN + LocationTable.COLUMN_NAME_NUMBER + INTEGER_TYPE + DEFAULT_VALUE + "0";
	private static final String SQL_ALTER_LOCATIONTABLE_V27_RADIUS =
		"ALTER TABLE " + LocationTable.TABLE_NAME + ADD_COLUMN + LocationTable.COLUMN_NAME_RADIUS + REAL_TYPE + DEFAULT_VALUE + "0.0";
	private static final String SQL_ALTER_LOCATIONTABLE_V27_LAPNUMBER =
		"ALTER TABLE " + LocationTable.TABLE_NAME + ADD_COLUMN + LocationTable.COLUMN_NAME_LAPNUMBER + INTEGER_TYPE + DEFAULT_VALUE + "0";

	/* 
	 * Version 28. Add third gender to race
	 */
	private static final String SQL_ALTER_RACETABLE_V28_3RDGENDER =
		"ALTER TABLE " + RaceTable.TABLE_NAME + ADD_COLUMN + RaceTable.COLUMN_NAME_3RDGENDER + TEXT_TYPE;
	/**
	 * Paired with the third gender statement in the version 28 step; both columns are TEXT without
	 * a default, so existing race rows read NULL until the values are set.
	 */
	private static final String SQL_ALTER_RACETABLE_V28_3RDGENDER_SHORT =
		"ALTER TABLE " + RaceTable.TABLE_NAME + ADD_COLUMN + RaceTable.COLUMN_NAME_3RDGENDER_SHORT + TEXT_TYPE;

	/**
	 * Every table drop uses IF EXISTS, so it succeeds even when the table was never created, for
	 * example on a database that never reached the version that adds it.
	 */
	private static final String SQL_DELETE_RACETABLE =
		"DROP TABLE IF EXISTS " + RaceTable.TABLE_NAME;

	private static final String SQL_DELETE_LIVEQUEUETABLE =
			"DROP TABLE IF EXISTS " + LiveQueueTable.TABLE_NAME;

	/**
	 * Drops clientq whichever way it was built, the full layout or the version 16 table extended
	 * in version 17, since DROP TABLE does not depend on the columns.
	 */
	private static final String SQL_DELETE_CLIENTQUEUETABLE =
			"DROP TABLE IF EXISTS " + ClientQueueTable.TABLE_NAME;

	private static final String SQL_DELETE_NAMETABLE =
			"DROP TABLE IF EXISTS " + NameTable.TABLE_NAME;

	/**
	 * Names the same index as the CREATE string, "type_name_IDX". Unlike the table drops it has no
	 * IF EXISTS, so SQLite raises an error when the index is missing, including after the name
	 * table itself has been dropped.
	 */
	private static final String SQL_DROP_NAMETABLE_INDEX =
			"DROP INDEX " + NameTable.COLUMN_NAME_TYPE + UNDERSCORE_SEP + NameTable.COLUMN_NAME_NAME + IDX;

	private static final String SQL_DELETE_LAPNAMETABLE =
			"DROP TABLE IF EXISTS " + LapNameTable.TABLE_NAME;

	private static final String SQL_DELETE_ADDRESSTABLE =
		"DROP TABLE IF EXISTS " + AddressTable.TABLE_NAME;

	private static final String SQL_DELETE_DISTANCETABLE =
		"DROP TABLE IF EXISTS " + DistanceTable.TABLE_NAME;

	private static final String SQL_DELETE_CATEGORYTABLE =
		"DROP TABLE IF EXISTS " + CategoryTable.TABLE_NAME;

	private static final String SQL_DELETE_WAVETABLE =
		"DROP TABLE IF EXISTS " + WaveTable.TABLE_NAME;

	private static final String SQL_DELETE_RACERTABLE =
		"DROP TABLE IF EXISTS " + RacerTable.TABLE_NAME;

	private static final String SQL_DELETE_LAPTABLE =
		"DROP TABLE IF EXISTS " + LapTable.TABLE_NAME;

	private static final String SQL_DELETE_RACERPENALTYTABLE =
			"DROP TABLE IF EXISTS " + RacerPenaltyTable.TABLE_NAME;

	private static final String SQL_DELETE_TAPTABLE =
			"DROP TABLE IF EXISTS " + TapTable.TABLE_NAME;

	private static final String SQL_DELETE_TEAMTABLE =
		"DROP TABLE IF EXISTS " + TeamTable.TABLE_NAME;

    /**
     * The drops for penalty, handicap and teamscoring follow the same IF EXISTS form as the other
     * tables.
     */
    private static final String SQL_DELETE_PENALTYTABLE =
            "DROP TABLE IF EXISTS " + PenaltyTable.TABLE_NAME;

    private static final String SQL_DELETE_HANDICAPTABLE =
            "DROP TABLE IF EXISTS " + HandicapTable.TABLE_NAME;

    private static final String SQL_DELETE_TEAMSCORINGTABLE =
        "DROP TABLE IF EXISTS " + TeamScoringTable.TABLE_NAME;

	private static final String SQL_DELETE_POINTSTABLE =
        "DROP TABLE IF EXISTS " + PointsTable.TABLE_NAME;

	private static final String SQL_DELETE_RACERPROPERTIESTABLE =
		"DROP TABLE IF EXISTS " + RacerPropertiesTable.TABLE_NAME;

	private static final String SQL_DELETE_COURSETABLE =
		"DROP TABLE IF EXISTS " + CourseTable.TABLE_NAME;

	private static final String SQL_DELETE_LOCATIONTABLE =
		"DROP TABLE IF EXISTS " + LocationTable.TABLE_NAME;

	/**
	 * Uses CheckPointTable.TABLE_NAME, so it removes the "chkpoint" table created by
	 * SQL_CREATE_CHKPOINTTABLE.
	 */
	private static final String SQL_DELETE_CHECKPOINTTABLE =
			"DROP TABLE IF EXISTS " + CheckPointTable.TABLE_NAME;


	 private static final String SQL_DELETE_SERIESTABLE =
			"DROP TABLE IF EXISTS " + SeriesTable.TABLE_NAME;

	 private static final String SQL_DELETE_SERIESRACETABLE =
			"DROP TABLE IF EXISTS " + SeriesRaceTable.TABLE_NAME;

	 private static final String SQL_DELETE_SERIESRESULTTABLE =
			"DROP TABLE IF EXISTS " + SeriesResultTable.TABLE_NAME;

	 private static final String SQL_DELETE_SERIESRACERESULTTABLE =
			"DROP TABLE IF EXISTS " + SeriesRaceResultTable.TABLE_NAME;


	 /**
	  * The five series tables each have their own drop; none of them depends on another, since no
	  * foreign keys are declared.
	  */
	 private static final String SQL_DELETE_SERIESRESULTSETTABLE =
			"DROP TABLE IF EXISTS " + SeriesResultSetTable.TABLE_NAME;

	/**
	 * One upgrade step per schema version: the element at index k brings a database to version
	 * k+1, so index 1 runs AlterTables_V1ToV2 and the last index, 27, runs AlterTables_V27ToV28.
	 * The field belongs to each instance, so every DatabaseContract builds its own 28 anonymous
	 * objects, and each captures the enclosing instance to call its AlterTables method. Each step
	 * adds columns that its predecessors expect to be absent, so a step run twice, or on a
	 * database that is already newer, stops with a duplicate-column or table-exists error from
	 * SQLite.
	 */
	public UpgradeMethod[] upgradeMethods = {
			// version 1 method
			new UpgradeMethod() {
				// Index 0 has nothing to alter; it keeps array index and target version one apart,
				// so looking up the step for version v means using index v - 1.
				@Override
				public void alterTables(SQLiteDatabase db) {
					// do nothing
				}
			},
			// version  2 method
			new UpgradeMethod() {
				@Override
				public void alterTables(SQLiteDatabase db) {
					// Running this element on a version 1 database adds the lap metric column to
					// race, four columns to racer, one to teamscoring and one to seriesresultsets.
					AlterTables_V1ToV2(db);
				}
			},
			// version  3 method
			new UpgradeMethod() {
				@Override
				public void alterTables(SQLiteDatabase db) {
					// Runs the version 3 changes, which create a whole new table as well as adding
					// columns.
					AlterTables_V2ToV3(db);
				}
			},
			// version  4 method
			new UpgradeMethod() {
				@Override
				public void alterTables(SQLiteDatabase db) {
					AlterTables_V3ToV4(db);
				}
			},
			// version  5 method
			new UpgradeMethod() {
				@Override
				public void alterTables(SQLiteDatabase db) {
					// The version 5 step creates the liveq table and adds the tap channel column
					// with DEFAULT 1.
					AlterTables_V4ToV5(db);
				}
			},
			// version  6 method
			new UpgradeMethod() {
				@Override
				public void alterTables(SQLiteDatabase db) {
					AlterTables_V5ToV6(db);
				}
			},
			// version  7 method
			new UpgradeMethod() {
				@Override
				public void alterTables(SQLiteDatabase db) {
					// The version 7 step adds three race columns and the racer status time.
					AlterTables_V6ToV7(db);
				}
			},
			// version  8 method
			new UpgradeMethod() {
				@Override
				public void alterTables(SQLiteDatabase db) {
					AlterTables_V7ToV8(db);
				}
			},
			// version  9 method
			new UpgradeMethod() {
				@Override
				public void alterTables(SQLiteDatabase db) {
					AlterTables_V8ToV9(db);
				}
			},
			// version  10 method
			new UpgradeMethod() {
				@Override
				public void alterTables(SQLiteDatabase db) {
					AlterTables_V9ToV10(db);
				}
			},
			// version  11 method
			new UpgradeMethod() {
				@Override
				public void alterTables(SQLiteDatabase db) {
					// The version 11 step adds only the team scoring minimum members column.
					AlterTables_V10ToV11(db);
				}
			},
			// version  12 method
			new UpgradeMethod() {
				@Override
				public void alterTables(SQLiteDatabase db) {
					AlterTables_V11ToV12(db);
				}
			},
			// version  13 method
			new UpgradeMethod() {
				@Override
				public void alterTables(SQLiteDatabase db) {
					AlterTables_V12ToV13(db);
				}
			},
			// version  14 method
			new UpgradeMethod() {
				@Override
				public void alterTables(SQLiteDatabase db) {
					AlterTables_V13ToV14(db);
				}
			},
			// version  15 method
			new UpgradeMethod() {
				@Override
				public void alterTables(SQLiteDatabase db) {
					AlterTables_V14ToV15(db);
				}
			},
            // version  16 method
            new UpgradeMethod() {
                @Override
                public void alterTables(SQLiteDatabase db) {
                    // The version 16 step creates clientq in its reduced form; the step at the
                    // next index then extends it, so these two must run in this order.
                    AlterTables_V15ToV16(db);
                }
            },
            // version  17 method
            new UpgradeMethod() {
                @Override
                public void alterTables(SQLiteDatabase db) {
                    // Adds racerid and status to the clientq table that the previous element
                    // created, plus the gate time column on racer.
                    AlterTables_V16ToV17(db);
                }
            },
            // version  18 method
            new UpgradeMethod() {
                @Override
                public void alterTables(SQLiteDatabase db) {
                    AlterTables_V17ToV18(db);
                }
            },
            // version  19 method
            new UpgradeMethod() {
                @Override
                public void alterTables(SQLiteDatabase db) {
                    AlterTables_V18ToV19(db);
                }
            },
            // version  20 method
            new UpgradeMethod() {
                @Override
                public void alterTables(SQLiteDatabase db) {
                    AlterTables_V19ToV20(db);
                }
            },
            // version  21 method
            new UpgradeMethod() {
                @Override
                public void alterTables(SQLiteDatabase db) {
                    AlterTables_V20ToV21(db);
                }
            },
            // version  22 method
            new UpgradeMethod() {
                @Override
                public void alterTables(SQLiteDatabase db) {
                    // The steps from version 22 onward take the database parameter as _db; they
                    // otherwise behave exactly like the earlier ones.
                    AlterTables_V21ToV22(db);
                }
            },
            // version  23 method
            new UpgradeMethod() {
                @Override
                public void alterTables(SQLiteDatabase db) {
                    AlterTables_V22ToV23(db);
                }
            },
            // version  24 method
            new UpgradeMethod() {
                @Override
                public void alterTables(SQLiteDatabase db) {
                    AlterTables_V23ToV24(db);
                }
            },
            // version  25 method
            new UpgradeMethod() {
                @Override
                public void alterTables(SQLiteDatabase db) {
                    AlterTables_V24ToV25(db);
                }
            },
            // version  26 method
            new UpgradeMethod() {
                @Override
                public void alterTables(SQLiteDatabase db) {
                    AlterTables_V25ToV26(db);
                }
            },
            // version  27 method
            new UpgradeMethod() {
                @Override
                public void alterTables(SQLiteDatabase db) {
                    AlterTables_V26ToV27(db);
                }
            },
            // version  28 method
            new UpgradeMethod() {
                @Override
                public void alterTables(SQLiteDatabase db) {
                    // Last element, so 28 is the newest version this array can reach; supporting a
                    // version 29 means appending a step that calls a new AlterTables method.
                    AlterTables_V27ToV28(db);
                }
            }
	};

	/**
	 * The contract every upgrade step fulfils: apply one version's schema changes to the database
	 * passed in. It is package-private, while UpgradeMethod, which implements it, is public.
	 */
	interface Upgrade {
		/**
		 * Receives an open, writable database and issues statements through execSQL, whose
		 * SQLException on failure reaches the caller unchanged because no step catches it.
		 */
		void alterTables(SQLiteDatabase db);
	}

	/**
	 * Adds nothing to Upgrade; the anonymous classes in upgradeMethods extend it, and it serves as
	 * the public element type of that array.
	 */
	public abstract static class UpgradeMethod implements Upgrade {
	}

	// Create all tables
	public void CreateTables(SQLiteDatabase db) {
        // Issues one CREATE TABLE per table, 26 in all, giving each its newest layout directly, so
        // a fresh database needs none of the upgrade steps, and running one afterwards fails; for
        // example AlterTables_V27ToV28 would meet an existing thirdgndr column. No foreign keys
        // are declared, so the order of these statements imposes no constraint, and the name
        // table's unique index is left to CreateIndexes.
        db.execSQL(SQL_CREATE_RACETABLE);
        db.execSQL(SQL_CREATE_LIVEQUEUETABLE);
        db.execSQL(SQL_CREATE_CLIENTQUEUETABLE);
        db.execSQL(SQL_CREATE_NAMETABLE);
        db.execSQL(SQL_CREATE_ADDRESSTABLE);
        db.execSQL(SQL_CREATE_LAPNAMETABLE);
        db.execSQL(SQL_CREATE_DISTANCETABLE);
        db.execSQL(SQL_CREATE_CATEGORYTABLE);
        db.execSQL(SQL_CREATE_WAVETABLE);
        db.execSQL(SQL_CREATE_RACERTABLE);
        db.execSQL(SQL_CREATE_LAPTABLE);
        db.execSQL(SQL_CREATE_RACERPENALTYTABLE);
        db.execSQL(SQL_CREATE_TAPTABLE);
        db.execSQL(SQL_CREATE_TEAMTABLE);
        db.execSQL(SQL_CREATE_PENALTYTABLE);
        db.execSQL(SQL_CREATE_HANDICAPTABLE);
        db.execSQL(SQL_CREATE_TEAMSCORINGTABLE);
        db.execSQL(SQL_CREATE_POINTSTABLE);

        // The course, location and checkpoint tables are created here in their full layouts, the
        // same CREATE strings the version 25 and 27 steps use.
        db.execSQL(SQL_CREATE_COURSETABLE);
        db.execSQL(SQL_CREATE_LOCATIONTABLE);
        db.execSQL(SQL_CREATE_CHKPOINTTABLE);

        // The series tables are created together; seriesresultsets is created before seriesresults
        // although nothing in SQLite requires it.
        db.execSQL(SQL_CREATE_SERIESTABLE);
        db.execSQL(SQL_CREATE_SERIESRACETABLE);
        db.execSQL(SQL_CREATE_SERIESRESULTSETTABLE);
        db.execSQL(SQL_CREATE_SERIESRESULTTABLE);
        db.execSQL(SQL_CREATE_SERIESRACERESULTTABLE);
        // Created last; the version 3 step creates the same table with the same string.
        db.execSQL(SQL_CREATE_RACERPROPERTIESTABLE);
	}

	/**
	 * Builds the unique (type, name) index on the name table, so it can only run after the name
	 * table exists. The statement has no IF NOT EXISTS, so a second call on the same database
	 * fails because the index is already there.
	 */
	public void CreateIndexes(SQLiteDatabase db) {
        // Indexes
        db.execSQL(SQL_CREATE_NAMETABLE_INDEX);
	}

	/**
	 * Brings a version 1 database to version 2 with seven ADD COLUMN statements. None of the seven
	 * has a default, so the new columns read NULL in every existing row.
	 */
	public void AlterTables_V1ToV2(SQLiteDatabase db) {
		db.execSQL(SQL_ALTER_RACETABLE_V2);
		db.execSQL(SQL_ALTER_RACERTABLE_V2_DOB);
		db.execSQL(SQL_ALTER_RACERTABLE_V2_EMAIL);
		db.execSQL(SQL_ALTER_RACERTABLE_V2_INFO1);
		db.execSQL(SQL_ALTER_RACERTABLE_V2_INFO2);
		// Adds the points-for-first column to teamscoring; existing team scoring rows read NULL
		// for it rather than a number.
		db.execSQL(SQL_ALTER_TEAMSCORINGTABLE_V2);
		// Adds gender to seriesresultsets, so grouping by gender on older sets finds NULL until
		// recalculated.
		db.execSQL(SQL_ALTER_SERIESRESULTSETTABLE_V2);
	}

	/**
	 * Brings a version 2 database to version 3: creates the racerproperties table, then adds eight
	 * race columns, the two racer tag columns and one column each to tap, lap and distance.
	 */
	public void AlterTables_V2ToV3(SQLiteDatabase db) {
		// Created with the same full CREATE string as a fresh database uses, since this table
		// gains no columns in later versions.
		db.execSQL(SQL_CREATE_RACERPROPERTIESTABLE);
        db.execSQL(SQL_ALTER_RACETABLE_V3_CHIP);
        // Adds the shortest lap column to race as a plain INTEGER.
        db.execSQL(SQL_ALTER_RACETABLE_V3_SLAP);
        db.execSQL(SQL_ALTER_RACETABLE_V3_TAG_COUNT);
        db.execSQL(SQL_ALTER_RACETABLE_V3_PC);
        db.execSQL(SQL_ALTER_RACETABLE_V3_PCFLAGS);
        db.execSQL(SQL_ALTER_RACETABLE_V3_PCADDRESS);
        db.execSQL(SQL_ALTER_RACETABLE_V3_PCPORT);
        db.execSQL(SQL_ALTER_RACETABLE_V3_ECDELTA);
		db.execSQL(SQL_ALTER_RACERTABLE_V3_TAG);
		db.execSQL(SQL_ALTER_RACERTABLE_V3_TAG2);
		// Adds the "rfid" tag column to tap as TEXT.
		db.execSQL(SQL_ALTER_TAPTABLE_V3);
		db.execSQL(SQL_ALTER_LAPTABLE_V3);
		db.execSQL(SQL_ALTER_DISTANCETABLE_V3);
	}

	public void AlterTables_V3ToV4(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_ADDRESSTABLE);
		db.execSQL(SQL_ALTER_RACETABLE_V4_CHIPIDLEN);
	}

	/**
	 * Brings a database to version 5: creates the liveq table whole, adds the read delay column to
	 * race with DEFAULT -1, and adds the tap channel with DEFAULT 1.
	 */
	public void AlterTables_V4ToV5(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_LIVEQUEUETABLE);
		db.execSQL(SQL_ALTER_RACETABLE_V5_FIRSTLAP);
		db.execSQL(SQL_ALTER_TAPTABLE_V5);
	}

	public void AlterTables_V5ToV6(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_LAPNAMETABLE);
        // Adds the last lap column to distance with DEFAULT 0, so existing distances read 0 rather
        // than NULL.
        db.execSQL(SQL_ALTER_DISTANCETABLE_V6_LASTLAP);
	}

	/**
	 * Brings a database to version 7: timing points to race with DEFAULT 0, aggregate period and
	 * antenna count to race without defaults, and status time to racer.
	 */
	public void AlterTables_V6ToV7(SQLiteDatabase db) {
		db.execSQL(SQL_ALTER_RACETABLE_V7_TIMING_POINTS);
		db.execSQL(SQL_ALTER_RACETABLE_V7_AGGREGATE_PERIOD);
		db.execSQL(SQL_ALTER_RACETABLE_V7_ANTENNA_COUNT);
		db.execSQL(SQL_ALTER_RACERTABLE_V7_STATUS_TIME);
	}

	/**
	 * Brings a database to version 8: barcode length to race with DEFAULT -1 and skipped laps to
	 * distance as TEXT.
	 */
	public void AlterTables_V7ToV8(SQLiteDatabase db) {
		db.execSQL(SQL_ALTER_RACETABLE_V8_BARCODELEN);
		db.execSQL(SQL_ALTER_DISTANCETABLE_V8_SKIPPEDLAPS);
	}

	public void AlterTables_V8ToV9(SQLiteDatabase db) {
		// Adds the gender 0 template id to race with DEFAULT 0.
		db.execSQL(SQL_ALTER_RACETABLE_V9_GEN0_TEMPLATE_ID);
		// The three tap columns for reader name, antenna id and signal strength are added one
		// statement at a time, without defaults.
		db.execSQL(SQL_ALTER_TAPTABLE_V9_READER);
		db.execSQL(SQL_ALTER_TAPTABLE_V9_ANTENNAID);
		db.execSQL(SQL_ALTER_TAPTABLE_V9_SIGNAL);
		db.execSQL(SQL_ALTER_ADDRESSTABLE_V9_MANUFACTURER);
	}

	public void AlterTables_V9ToV10(SQLiteDatabase db) {
		// Adds the reader timeout column to race, written here with DEFAULT 0.
		db.execSQL(SQL_ALTER_RACETABLE_V10_READER_TIMEOUT);
		db.execSQL(SQL_ALTER_ADDRESSTABLE_V10_ANTENNA_COUNT);
	}

	/**
	 * Brings a database to version 11 by adding minimum members to teamscoring with DEFAULT 2, the
	 * same default as a fresh table.
	 */
	public void AlterTables_V10ToV11(SQLiteDatabase db) {
		db.execSQL(SQL_ALTER_TEAMSCORINGTABLE_V11_MINIMUM_MEMBERS);
	}

	public void AlterTables_V11ToV12(SQLiteDatabase db) {
		// Adds the "anbib" text bib column to racer with no default.
		db.execSQL(SQL_ALTER_RACERTABLE_V12_ALPHANUM_BIB);
		db.execSQL(SQL_ALTER_ADDRESSTABLE_V12_ANTENNA_POWER);
	}

	public void AlterTables_V12ToV13(SQLiteDatabase db) {
		db.execSQL(SQL_ALTER_LAPNAMETABLE_V13_LAPCODE);
		// Opentime and closetime are added to race as two separate statements, both plain INTEGER.
		db.execSQL(SQL_ALTER_RACETABLE_V13_OPENTIME);
		db.execSQL(SQL_ALTER_RACETABLE_V13_CLOSETIME);
		// Adds duration to distance with DEFAULT 0.
		db.execSQL(SQL_ALTER_DISTANCETABLE_V13_DURATION);
		// Latitude and longitude are added to tap with DEFAULT 0, matching the fresh CREATE, so
		// older taps read as position 0,0.
		db.execSQL(SQL_ALTER_TAPTABLE_V13_LATITUDE);
		db.execSQL(SQL_ALTER_TAPTABLE_V13_LONGITUDE);
	}

	/**
	 * Brings a database to version 14 with three ADD COLUMN statements. The timing point and start
	 * time point columns get DEFAULT 0 here, and account id also defaults to 0.
	 */
	public void AlterTables_V13ToV14(SQLiteDatabase db) {
		// add timingpoint to lap
        db.execSQL(SQL_ALTER_LAPTABLE_V14_TIMINGPOINT);
        // add starttp to racer
        db.execSQL(SQL_ALTER_RACERTABLE_V14_STARTTP);
		// add accountId
        db.execSQL(SQL_ALTER_RACETABLE_V14_ACCOUNTID);
	}

	/**
	 * Brings a database to version 15: scanner type on race and "amode" on handicap, both DEFAULT
	 * 0.
	 */
	public void AlterTables_V14ToV15(SQLiteDatabase db) {
        db.execSQL(SQL_ALTER_RACETABLE_V15_SCANNERTYPE);
        db.execSQL(SQL_ALTER_HANDICAPTABLE_V15_AUTOMODE);
	}

	/**
	 * Brings a database to version 16. It creates clientq from the version 16 string rather than
	 * the current one, because the next step adds racerid and status and would fail if they
	 * already existed.
	 */
	public void AlterTables_V15ToV16(SQLiteDatabase db) {
        // a new clientq table is added (extended in version 17);
        // the dead time, role and language fields are added to the race table
        db.execSQL(SQL_CREATE_V16_CLIENTQUEUETABLE);
        // Dead time and role are added with DEFAULT 0, language as TEXT without a default.
        db.execSQL(SQL_ALTER_RACETABLE_V16_DEADTIME);
        db.execSQL(SQL_ALTER_RACETABLE_V16_ROLE);
        db.execSQL(SQL_ALTER_RACETABLE_V16_LANGUAGE);
	}

	/**
	 * Brings a database to version 17. It must follow the version 16 step, because the two clientq
	 * ALTERs need the table that step created.
	 */
	public void AlterTables_V16ToV17(SQLiteDatabase db) {
        // the clientq table gets the racerid and status fields
        db.execSQL(SQL_ALTER_RACERTABLE_V17_GATETIME);
        // Both clientq columns default to 0, so queue rows already waiting read racer 0 and status
        // 0 after the upgrade.
        db.execSQL(SQL_ALTER_CLIENTQTABLE_V17_RACERID);
        db.execSQL(SQL_ALTER_CLIENTQTABLE_V17_STATUS);
	}

	/**
	 * Brings a database to version 18 by adding the "enotes" text column to race.
	 */
	public void AlterTables_V17ToV18(SQLiteDatabase db) {
        db.execSQL(SQL_ALTER_RACETABLE_V18_EMAILNOTES);
	}

	/**
	 * Brings a database to version 19: button key and "lastwsid" on race, both DEFAULT 0.
	 */
	public void AlterTables_V18ToV19(SQLiteDatabase db) {
		// Upgrade to V19
        db.execSQL(SQL_ALTER_RACETABLE_V19_BUTTONKEY);
        db.execSQL(SQL_ALTER_RACETABLE_V19_LASTWSID);
	}

	/**
	 * Brings a database to version 20 by adding the client column to tap as TEXT, NULL for
	 * existing taps.
	 */
	public void AlterTables_V19ToV20(SQLiteDatabase db) {
        db.execSQL(SQL_ALTER_TAPTABLE_V20_CLIENT);
	}

	public void AlterTables_V20ToV21(SQLiteDatabase db) {
        db.execSQL(SQL_ALTER_ADDRESSTABLE_V21_LYNX_ADDRESS);
        db.execSQL(SQL_ALTER_ADDRESSTABLE_V21_LYNX_PORT);
        db.execSQL(SQL_ALTER_ADDRESSTABLE_V21_LYNX_SYNCTYPE);
	}

	/**
	 * Brings a database to version 22 by adding the battery level to tap as REAL without a
	 * default.
	 */
	public void AlterTables_V21ToV22(SQLiteDatabase _db) {
        _db.execSQL(SQL_ALTER_TAPTABLE_V22_BATTERY);
	}

	/**
	 * Brings a database to version 23 by adding combine type to teamscoring with DEFAULT 0,
	 * matching the fresh CREATE.
	 */
	public void AlterTables_V22ToV23(SQLiteDatabase _db) {
        _db.execSQL(SQL_ALTER_TEAMSCORINGTABLE_V23_COMBINE_TYPE);
	}

	/**
	 * Brings a database to version 24 by creating the points table whole.
	 */
	public void AlterTables_V23ToV24(SQLiteDatabase _db) {
        _db.execSQL(SQL_CREATE_POINTSTABLE);
	}

	public void AlterTables_V24ToV25(SQLiteDatabase _db) {
        _db.execSQL(SQL_CREATE_COURSETABLE);
        _db.execSQL(SQL_CREATE_LOCATIONTABLE);
	}

	public void AlterTables_V25ToV26(SQLiteDatabase _db) {
        _db.execSQL(SQL_ALTER_COURSETABLE_V26_END_DATE);
	}

	public void AlterTables_V26ToV27(SQLiteDatabase _db) {
        _db.execSQL(SQL_CREATE_CHKPOINTTABLE);
        _db.execSQL(SQL_ALTER_COURSETABLE_V27_CHECKPOINT);
        _db.execSQL(SQL_ALTER_COURSETABLE_V27_DISTANCE);
        _db.execSQL(SQL_ALTER_COURSETABLE_V27_LAPCOUNT);
        _db.execSQL(SQL_ALTER_COURSETABLE_V27_CURRENTLAP);
        _db.execSQL(SQL_ALTER_COURSETABLE_V27_CLOSEST);
        _db.execSQL(SQL_ALTER_COURSETABLE_V27_DISTANCE_START);
        _db.execSQL(SQL_ALTER_COURSETABLE_V27_SHORTEST_LAP);
        _db.execSQL(SQL_ALTER_COURSETABLE_V27_TIME_LIMIT);
        _db.execSQL(SQL_ALTER_COURSETABLE_V27_WSRESULT_ID);
        _db.execSQL(SQL_ALTER_COURSETABLE_V27_CLOSEST_LAT);
        _db.execSQL(SQL_ALTER_COURSETABLE_V27_CLOSEST_LNG);
        _db.execSQL(SQL_ALTER_COURSETABLE_V27_WSRACER_ID);
        _db.execSQL(SQL_ALTER_COURSETABLE_V27_EXPECTED_CP);
        _db.execSQL(SQL_ALTER_LOCATIONTABLE_V27_NUMBER);
        _db.execSQL(SQL_ALTER_LOCATIONTABLE_V27_RADIUS);
        _db.execSQL(SQL_ALTER_LOCATIONTABLE_V27_LAPNUMBER);
	}

	/**
	 * Brings a database to version 28 by adding the two third-gender text columns to race; it is
	 * the last step in upgradeMethods.
	 */
	public void AlterTables_V27ToV28(SQLiteDatabase _db) {
		_db.execSQL(SQL_ALTER_RACETABLE_V28_3RDGENDER);
		_db.execSQL(SQL_ALTER_RACETABLE_V28_3RDGENDER_SHORT);
	}

	// Delete all tables
    public void DropTables(SQLiteDatabase _db) {
        // Drops all 26 tables, each with IF EXISTS, so it also works on a partial or older schema.
        // The name table's unique index goes with its table, because SQLite drops a table's
        // indexes along with it; DropIndexes therefore has to run before this, if at all. No
        // foreign keys are declared, so this order is not forced by SQLite, and it ends with the
        // race table.
        _db.execSQL(SQL_DELETE_LOCATIONTABLE);
        _db.execSQL(SQL_DELETE_CHECKPOINTTABLE);
        _db.execSQL(SQL_DELETE_COURSETABLE);
        _db.execSQL(SQL_DELETE_TEAMSCORINGTABLE);
        _db.execSQL(SQL_DELETE_POINTSTABLE);
        _db.execSQL(SQL_DELETE_HANDICAPTABLE);
        _db.execSQL(SQL_DELETE_PENALTYTABLE);
        _db.execSQL(SQL_DELETE_TEAMTABLE);
        _db.execSQL(SQL_DELETE_TAPTABLE);
        _db.execSQL(SQL_DELETE_RACERPENALTYTABLE);
        _db.execSQL(SQL_DELETE_LAPTABLE);
        _db.execSQL(SQL_DELETE_RACERTABLE);
        _db.execSQL(SQL_DELETE_WAVETABLE);
        _db.execSQL(SQL_DELETE_CATEGORYTABLE);
        _db.execSQL(SQL_DELETE_DISTANCETABLE);
        _db.execSQL(SQL_DELETE_SERIESRACERESULTTABLE);
        _db.execSQL(SQL_DELETE_SERIESRESULTTABLE);
        _db.execSQL(SQL_DELETE_SERIESRACETABLE);
        _db.execSQL(SQL_DELETE_SERIESRESULTSETTABLE);
        _db.execSQL(SQL_DELETE_SERIESTABLE);
        _db.execSQL(SQL_DELETE_RACERPROPERTIESTABLE);
        _db.execSQL(SQL_DELETE_ADDRESSTABLE);
        _db.execSQL(SQL_DELETE_LAPNAMETABLE);
        // Dropping the name table also removes "type_name_IDX".
        _db.execSQL(SQL_DELETE_NAMETABLE);
        _db.execSQL(SQL_DELETE_LIVEQUEUETABLE);
        _db.execSQL(SQL_DELETE_CLIENTQUEUETABLE);
        _db.execSQL(SQL_DELETE_RACETABLE);
	}

	/**
	 * Drops the name table's unique index. The statement has no IF EXISTS, so it throws when the
	 * index is absent, for example when DropTables has already removed the name table or when
	 * CreateIndexes never ran.
	 */
	public void DropIndexes(SQLiteDatabase _db) {
		_db.execSQL(SQL_DROP_NAMETABLE_INDEX);
	}
}

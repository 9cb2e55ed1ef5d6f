/*
 * Stores the app's race-timing data in one SQLite database and maps each table's rows to and from
 * the domain objects: races, racers, laps, taps, courses, series, queues and their settings.
 * Writers build a ContentValues map with a private init*Content helper and pass it to insert or
 * update, copying the new row id back into the object on success. Readers run parameterized
 * queries and copy each named column into a new object through its setters. Many objects are
 * deflated before a write and inflated after a read, and loading a race fans out into further
 * reads chosen by an options bit mask. Every method asks the helper for the writable database, so
 * callers can group calls into one transaction with the begin, set-successful and end wrappers.
 */
package com.fenraro.webscorerforandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Schema creation and the step-by-step upgrades are handed to DatabaseContract. Apart from the
 * connection that SQLiteOpenHelper opens on the first getWritableDatabase call and then reuses,
 * the class keeps no state, so one instance can serve every caller of the database file.
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {

	/**
	 * Schema version passed to SQLiteOpenHelper. Raising it makes the next open call onUpgrade
	 * with the stored and new versions, so DatabaseContract.upgradeMethods must then have an entry
	 * for every index from the oldest supported version up to this value minus one.
	 */
	public static final int DATABASE_VERSION = 28;
	/**
	 * File name of the database inside the app's database directory; changing it makes the app
	 * open a new, empty file and run onCreate on it.
	 */
	public static final String DATABASE_NAME = "Fenraro.db";

	public DatabaseOpenHelper(Context context) {
		// A null cursor factory gives the default cursor type. The file is not opened here but on
		// the first getWritableDatabase call, which is also when onCreate or onUpgrade runs.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("onCreate", "Create race database");
		// SQLiteOpenHelper calls this only when the file has no schema yet. Tables are created
		// before indexes because each index needs its table to exist already.
		DatabaseContract implResults = new DatabaseContract();
		implResults.CreateTables(db);
		implResults.CreateIndexes(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// SQLiteOpenHelper calls onDowngrade rather than this method when the version goes down,
		// so this guard matters only if onUpgrade is ever called directly.
		if (newVersion > oldVersion) {
			Log.d("DBUPGRD", String.format("Upgrading database from v%d to v%d", oldVersion, newVersion)); 
			// There are different implementations for different versions. We
			// upgrade from each version to next one until we get the top.
			DatabaseContract implResults = new DatabaseContract();
			// Step i migrates the schema from version i to i+1, so a device going from 25 to 28
			// runs upgradeMethods[25], [26] and [27] in that order. A step that throws
			// SQLException is logged and the loop carries on with the next one against whatever
			// schema the failed step left. Any other exception, including a missing array index,
			// propagates out of onUpgrade.
			for (int i = oldVersion; i < newVersion; i++) {
				try {
					implResults.upgradeMethods[i].alterTables(db);
				} catch (SQLException ex) {
					Log.e("DBUPGRD", String.format("Upgrade from %d failed:%s", i, ex.toString()));
				}
			}
		}
	}

	/**
	 * Starts a transaction on the writable connection. Later calls on this helper from the same
	 * thread run inside it until endTransaction is called; without setTransactionSuccessful in
	 * between, ending it rolls back everything done since this call.
	 */
	public void beginTransaction() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
	}

	/**
	 * The inTransaction check turns an unmatched call into a no-op, where endTransaction on its
	 * own would throw because no transaction is open.
	 */
	public void endTransaction() {
		SQLiteDatabase db = this.getWritableDatabase();
		if (db.inTransaction()) {
			db.endTransaction();
		}
	}

	/**
	 * Marks the open transaction to commit when endTransaction runs; no further database work
	 * should be done between this call and endTransaction. Without an open transaction the call
	 * does nothing.
	 */
	public void setTransactionSuccessful() {
		SQLiteDatabase db = this.getWritableDatabase();
		if (db.inTransaction()) {
			db.setTransactionSuccessful();
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////	
	// Name
	///////////////////////////////////////////////////////////////////////////////////////	
	// Insert a new Name
	public long insertName(NameObject name) {
		// A null name returns -1, the same value db.insert returns when the row cannot be written,
		// so callers test one value for both cases.
		if (name == null) {
			return -1;
		}
		long rowId;

		ContentValues values = new ContentValues();
		values.put("type", name.getType());
		values.put("name", name.getName());

		SQLiteDatabase db = this.getWritableDatabase();
		// The new row id is written into the object only on success, so a failed insert leaves the
		// object's previous id untouched.
		rowId = db.insert("name", null, values);
		if (rowId != -1) {
			name.setId(rowId);
		}
		return rowId;
	}

	// Update existing name
	public int updateName(NameObject name) {
		// Updates the row whose _id equals the object's id and returns how many rows changed: 0
		// for a null name, for an id with no row, or when SQLite throws.
		if (name == null) {
			return 0;
		}

		ContentValues values = new ContentValues();
		values.put("type", name.getType());
		values.put("name", name.getName());

		SQLiteDatabase db = this.getWritableDatabase();
		int rows = 0;
		// Selection arguments are always bound as strings in the Android query API, so numeric ids
		// and types throughout this class are passed through String.valueOf.
		String[] whereArgs = { String.valueOf(name.getId()) };
		try {
			// Any SQLiteException from the update is logged and swallowed, so rows stays 0 and the
			// caller cannot tell a failure from a missing row.
			rows = db.update("name", values, "_id=?", whereArgs);
		} catch (SQLiteException ex)
		{
			Log.d("UPDN", String.format("update name %s exception %s", name.name, ex.getLocalizedMessage()));
		}
		return rows;
	}

	// Delete an existing name
	public int deleteName(NameObject name) {
		if (name == null) {
			return 0;
		}

		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(name.getId()) };

		// Returns the number of rows removed, 0 when no row has this id; nothing else that may
		// refer to the name is changed.
		return db.delete("name", "_id=?", whereArgs);
	}

	// Add a name. If a name/type already exists, return its id. If not, insert
	// new name and return
	// its id
	public long addNewName(NameObject name) {
		if (name == null) {
			return -1;
		}
		long rowId = -1;

		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(name.getType()), name.getName() };
		String[] columns = { "_id" };

		try (Cursor cursor = db.query("name", columns,
				"type=? AND name=?",
				whereArgs, null, null, null)) {
			// An existing row with the same type and name wins, so calling this twice with equal
			// values returns the same id and adds no row. When several rows match, the first one
			// SQLite returns is used.
			if (cursor.moveToNext()) {
				int idIndex = cursor.getColumnIndex("_id");
				rowId = cursor.getLong(idIndex);
			} else {
				// insertName runs while the lookup cursor is still open; it sets the object's id
				// on success and returns -1 on failure, which is passed straight back.
				rowId = insertName(name);
			}
		}
		return rowId;
	}

	// Get number of Names available
	public long getNameCount(int type) {
		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(type) };
		// queryNumEntries runs a COUNT query with this where clause, so no rows are read into
		// memory.
		long numEntries = DatabaseUtils.queryNumEntries(db,
				"name",
				"type=?", whereArgs);
		return numEntries;
	}

	// Get all Names
	public ArrayList<NameObject> getNames(int type) {
		ArrayList<NameObject> names = new ArrayList<NameObject>();

		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(type) };
		String[] columns = { "_id",
				"name" };

		try (Cursor cursor = db.query("name", columns,
				"type=?", whereArgs, null, null, null)) {
			// The type is not read back from the row: every object gets the requested type, which
			// the where clause guarantees to match. The list is empty, never null, when no row
			// matches.
			while (cursor.moveToNext()) {
				int nameIndex = cursor.getColumnIndex("name");
				String name = cursor.getString(nameIndex);
				NameObject nameObject = new NameObject(name, type);

				int idIndex = cursor.getColumnIndex("_id");
				long id = cursor.getLong(idIndex);
				nameObject.setId(id);

				names.add(nameObject);
			}
		}
		return names;
	}

	// Get a name
	public NameObject getName(String name, int type) {
		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(type), name };
		String[] columns = { "_id", "name" };
		NameObject nameObject = null;

		try (Cursor cursor = db.query(
				"name",
				columns,
				"type=? AND name=?", whereArgs,
				null, null, null)) {
			// Only the id is taken from the row; the object is built from the arguments. Null is
			// returned when nothing matches, unlike getNames, which returns an empty list.
			if (cursor.moveToNext()) {
				nameObject = new NameObject(name, type);
				int idIndex = cursor.getColumnIndex("_id");
				long id = cursor.getLong(idIndex);
				nameObject.setId(id);
			}
		}
		return nameObject;
	}

	///////////////////////////////////////////////////////////////////////////////////////	
	// LiveQueue
	///////////////////////////////////////////////////////////////////////////////////////	
	public void insertLiveAction(LiveAction action) {
		// Both argument sets are built first and one is chosen below to match the chosen where
		// clause; each array must keep the order of its placeholders.
		String[] whereArgs = { String.valueOf(action.getRacerId()), String.valueOf(action.getAction().toInteger()) };
		String[] whereArgs1 = { String.valueOf(action.getRacerId()), String.valueOf(action.getAction().toInteger()), 
				String.valueOf(LiveAction.getLastPostedId()) };

		String[] columns = { "_id" };
		long rowId;

		// Once some id has been posted, only queued rows newer than it count as duplicates.
		// Example: with last posted id 40, a queued row for racer 5 and action 2 with _id 38 does
		// not block a new row, but one with _id 41 does. With no posted id (0 or less), any
		// matching row blocks the insert.
		whereArgs = LiveAction.getLastPostedId() > 0 ? whereArgs1 : whereArgs;

		String whereClause = LiveAction.getLastPostedId() > 0L?
				"racerid=? AND action=? AND _id>?":
							"racerid=? AND action=?";

		// See if we already have this racer/action in the queue. If we do not,
		// insert it.
		SQLiteDatabase db = this.getWritableDatabase();
		// This cursor is not in try-with-resources because it is closed early on the insert path;
		// the finally block closes it on every other path.
		Cursor cursor = db.query("liveq", columns,
				whereClause, whereArgs, null, null, null);
		try {
			if (!cursor.moveToNext()) {
				// Closing the cursor before the insert frees it, and setting it to null lets the
				// finally block skip it.
				cursor.close();
				cursor = null;

				ContentValues values = new ContentValues();
				values.put("racerid", action.getRacerId());
				values.put("action", action.getAction().toInteger());
				values.put("wsid", action.getWsRacerId());

				// The action's id is set only when the insert succeeds. When a duplicate is found
				// nothing is written and the object's id stays as it was.
				rowId = db.insert("liveq", null, values);
				if (rowId != -1) {
					action.setId(rowId);
				}
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Counts every queued action, whatever the racer, with one COUNT query.
	 */
	public long getLiveActionCount() {
		SQLiteDatabase db = this.getWritableDatabase();
		long numEntries = DatabaseUtils.queryNumEntries(db,
				"liveq", null, null);
		return numEntries;
	}

	public ArrayList<LiveAction> getLiveActions() {

		ArrayList<LiveAction> actions = new ArrayList<LiveAction>();

		SQLiteDatabase db = this.getWritableDatabase();

		// Rows come back in ascending _id order, so actions are returned in the order their rows
		// were given ids; the list is empty when the queue is.
		try (Cursor cursor = db.query(
				"liveq",
				DatabaseContract.LiveQueueTable.QUERY_COLUMNS, null, null,
				null, null, "_id ASC")) {

			while (cursor.moveToNext()) {
				// Columns are looked up by name on every row, so QUERY_COLUMNS may list them in
				// any order but must include racerid, action, _id and wsid; getColumnIndex returns
				// -1 for a missing one and the read then fails.
				int index = cursor
						.getColumnIndex("racerid");
				long racerId = cursor.getLong(index);

				index = cursor.getColumnIndex("action");
				int actionType = cursor.getInt(index);

				// ActionType.fromInteger decodes the stored number, the inverse of the toInteger
				// used when insertLiveAction wrote the row.
				LiveAction action = new LiveAction(racerId,
						LiveAction.ActionType.fromInteger(actionType));

				index = cursor.getColumnIndex("_id");
				long id = cursor.getLong(index);
				action.setId(id);

				index = cursor
						.getColumnIndex("wsid");
				int wsId = cursor.getInt(index);
				action.setWsRacerId(wsId);

				actions.add(action);
			}
		}

		return actions;
	}

	// Return the live queue actions for a racer
	public ArrayList<LiveAction> getRacerLiveActions(long racerId) {

		ArrayList<LiveAction> actions = new ArrayList<LiveAction>();

		SQLiteDatabase db = this.getWritableDatabase();

		String[] whereArgs = { String.valueOf(racerId) };

		// Same mapping as getLiveActions, limited to one racer's rows and kept in ascending _id
		// order.
		try (Cursor cursor = db.query(
				"liveq",
				DatabaseContract.LiveQueueTable.QUERY_COLUMNS,
				"racerid=?", whereArgs,
				null, null, "_id ASC")) {

			while (cursor.moveToNext()) {
				int index = cursor
						.getColumnIndex("racerid");
				long actionRacerId = cursor.getLong(index);

				index = cursor.getColumnIndex("action");
				int actionType = cursor.getInt(index);

				LiveAction action = new LiveAction(actionRacerId,
						LiveAction.ActionType.fromInteger(actionType));

				index = cursor.getColumnIndex("_id");
				long id = cursor.getLong(index);
				action.setId(id);

				index = cursor
						.getColumnIndex("wsid");
				int wsId = cursor.getInt(index);
				action.setWsRacerId(wsId);

				actions.add(action);
			}
		}

		return actions;
	}

	// Get the racers who have live actions
	public ArrayList<Racer> getLiveRacers(Race race) {
		ArrayList<Racer> racers = new ArrayList<Racer>();

		SQLiteDatabase db = this.getWritableDatabase();

		// The inner join yields one row per queued action, so a racer with several queued actions
		// appears that many times and racers with none are left out. Selecting only RT.* keeps the
		// queue's own _id out of the cursor, so initRacer reads the racer's _id.
		String sqlString = "SELECT RT.* FROM racer RT INNER JOIN liveq LQT ON RT._id = LQT.racerid;";

		try (Cursor cursor = db.rawQuery(sqlString, null)) {

			while (cursor.moveToNext()) {
				// Each racer is built through the given race, added to the list and then inflated
				// against that race.
				Racer racer = initRacer(race, cursor);

				racers.add(racer);

				racer.inflate(race);
			}
		}

		return racers;
	}

	// Delete a live action
	public void deleteLiveAction(long id) {
		// Removes the single queued action with this row id; an unknown id removes nothing.
		SQLiteDatabase db = this.getWritableDatabase();

		String[] whereArgs = { String.valueOf(id) };

		db.delete("liveq",
				"_id=?", whereArgs);
	}

	// Delete all queued live actions up to a maximum id
	public void deleteAllLiveActions(LiveAction maxAction) {

		SQLiteDatabase db = this.getWritableDatabase();

		int deleted;
		String whereClause = null;

		// A null maxAction empties the whole queue. Otherwise every row with _id up to and
		// including maxAction's id is removed: with ids 3, 7 and 9 queued and maxAction id 7, rows
		// 3 and 7 go and 9 stays.
		if (maxAction == null) {
			deleted = db
					.delete("liveq", null, null);
		} else {
			whereClause = "_id<=?";
			String[] whereArgs = { String.valueOf(maxAction.getId()) };

			deleted = db.delete("liveq",
					whereClause, whereArgs);
		}
		// Nothing is returned; the deleted count is only logged.
		Log.d("LIVEACTION",
				String.format("Deleted %d actions", deleted));
	}

	////////////////////////////////////////////////////////////////////////////////
	// Client Queue - queued Taps and statuses 
	////////////////////////////////////////////////////////////////////////////////
	// Insert a client tap
	public long insertTapToClientQueue(Tap tap) {
		// Only the sequence number is written. The queries below tell tap rows from status rows by
		// racerid=0, so tap rows are found only if the racerid column defaults to 0.
		ContentValues values = new ContentValues();
		values.put("seq", tap.getSequenceNumber());

		long rowId;
		SQLiteDatabase db = this.getWritableDatabase();
		rowId = db.insert("clientq", null, values);
		return rowId;
	}

	// Insert a status
	public long insertStatusToClientQueue(long racerId, int status) {
		// racerId must not be 0, because rows with racerid 0 are read and deleted as taps and the
		// status would be lost among them.
		ContentValues values = new ContentValues();
		values.put("racerid", racerId);
		values.put("status", status);

		long rowId;
		SQLiteDatabase db = this.getWritableDatabase();
		rowId = db.insert("clientq", null, values);
		return rowId;
	}

	// Return a client queue taps. The Number[] will contain the queue id and tap's sequence number
	public ArrayList<Number[]> getClientQueueTaps() {
		ArrayList<Number[]> clientQTaps = new ArrayList<Number[]>();
		SQLiteDatabase db = this.getWritableDatabase();

		// Taps are ordered by sequence number, not by queue id, so a tap queued later with a lower
		// sequence comes first.
		try (Cursor cursor = db.query("clientq",
				DatabaseContract.ClientQueueTable.QUERY_COLUMNS,
				"racerid=0", null, null, null,
				"seq ASC")) {
			while (cursor.moveToNext()) {
				// Each entry is a two-element Number array: index 0 holds the queue row id boxed
				// as a Long and index 1 the sequence boxed as an Integer, so callers should read
				// them with longValue and intValue.
				Number[] qTap = new Number[2];
				// id
				int index = cursor.getColumnIndex("_id");
				long id = cursor.getLong(index);
				qTap[0] = id;
				// sequence
				index = cursor.getColumnIndex("seq");
				int sequence = cursor.getInt(index);
				qTap[1] = sequence;

				clientQTaps.add(qTap);
			}
		}
		return clientQTaps;
	}

	// Return a list of client queue status items
	public ArrayList<ClientQStatus> getClientQueueStatusItems() {
		ArrayList<ClientQStatus> items = new ArrayList<ClientQStatus>();
		SQLiteDatabase db = this.getWritableDatabase();

		// Status rows keep queue order (_id ascending), so two statuses for the same racer come
		// back in the order they were queued.
		try (Cursor cursor = db.query("clientq",
				DatabaseContract.ClientQueueTable.STATUS_QUERY_COLUMNS,
				"racerid!=0", null, null, null,
				"_id ASC")) {
			while (cursor.moveToNext()) {
				ClientQStatus status = new ClientQStatus();
				// id
				int index = cursor.getColumnIndex("_id");
				long id = cursor.getLong(index);
				status.setId(id);
				// racer id
				index = cursor.getColumnIndex("racerid");
				long racerId = cursor.getLong(index);
				status.setRacerId(racerId);
				// status
				index = cursor.getColumnIndex("status");
				int nStatus = cursor.getInt(index);
				status.setStatus(nStatus);

				items.add(status);
			}
		}
		return items;
	}

	// Delete taps from client queue up to specified id, or all taps
	public int deleteClientQueueTaps(long maxId) {
		// maxId -1 removes every queued tap; any other value removes taps with _id up to and
		// including it, so maxId 0 removes none. Status rows are never touched because both
		// clauses keep racerid=0.
		int deleted = 0;
		SQLiteDatabase db = this.getWritableDatabase();

		try {
			String whereClause = "racerid=0";
			String[] whereArgs = null;

			if (maxId == -1) {
				deleted = db.delete("clientq", whereClause, null);
			} else {
				// The id limit is appended to the racerid filter, giving racerid=0 AND _id<=?, and
				// the single argument binds maxId.
				whereClause += " AND _id<=?";
				whereArgs = new String[1];
				whereArgs[0] = String.valueOf(maxId);
				deleted = db.delete("clientq", whereClause, whereArgs);
			}
		} catch (Exception ex) {
			// Any exception is logged and deleted keeps its starting value 0, so a failure looks
			// to the caller the same as an empty queue.
			Log.e("DELQTAPS", "deleteClientQueueTaps:", ex);
		}
		return deleted;
	}

	// Delete status items from client queue up to specified id, or all 
	public int deleteClientQueueStatusItems(long maxId) {
		// Same rules as deleteClientQueueTaps applied to rows with a non-zero racerid: -1 clears
		// all status rows, otherwise those up to and including maxId, and taps are left alone.
		int deleted = 0;
		SQLiteDatabase db = this.getWritableDatabase();

		try {
			String whereClause = "racerid!=0";
			String[] whereArgs = null;

			if (maxId == -1) {
				deleted = db.delete("clientq", whereClause, null);
			} else {
				whereClause += " AND _id<=?";
				whereArgs = new String[1];
				whereArgs[0] = String.valueOf(maxId);
				deleted = db.delete("clientq", whereClause, whereArgs);
			}
		} catch (Exception ex) {
			Log.e("DELQST", "deleteClientQueueStatusItems:", ex);
		}
		return deleted;
	}

	///////////////////////////////////////////////////////////////////////////////////////	
	// Race
	///////////////////////////////////////////////////////////////////////////////////////	

	// Initialize the races content values from a race object
	private ContentValues initRaceContent(Race race) {
		// Maps every stored race field to its column. getRace reads the same columns back, so a
		// new field needs a put here, a read there, a schema column and an entry in
		// RaceTable.QUERY_COLUMNS.
		ContentValues values = new ContentValues();

		values.put("wsraceid", race.getWsRaceId());
		values.put("peerid", race.getPeerId());
		values.put("accountid", race.getAccountId());
		values.put("name", race.getRaceName());
		// The start type is stored as its string and restored with StartType.fromString, while
		// most other enums here are stored through toInteger.
		values.put("starttype", race.getStartType().toString());
		values.put("date", race.getRaceDate());
		values.put("type", race.getType());
		values.put("object", race.getObjectType().toInteger());
		values.put("starttime", race.getStartTime());
		values.put("racestarttime", race.getRaceStartTime());
		values.put("finishtime", race.getFinishTime());
		values.put("flags", race.getFlags());
		values.put("options", race.getOptions());
		values.put("displayoptions", race.getDisplayOptions());
		values.put("resultsorder", race.getResultsOrder().toInteger());
		values.put("timingmode", race.getTimingMode().toInteger());
		values.put("originaltmode", race.getOriginalTimingMode().toInteger());
		values.put("timeadjustment", race.getTimeAdjustment());
		values.put("wavetype", race.getWaveType().toInteger());
		values.put("startinterval", race.getStartInterval());
		values.put("racerspi", race.getRacersPerInterval());
		values.put("excludetopn", race.getExcludeTopN());
		values.put("recordedlaps", race._getRecordedLaps());
		values.put("collectedlaps", race._getCollectedLaps());
		values.put("timingpoints", race.getTimingPoints());
		values.put("sport", race.getSport());
		values.put("url", race.getUrl());
		values.put("guid", race.getGuid());
		values.put("description", race.getDescription());
		values.put("image", race.getImage());
		values.put("postedtime", race.getPostedTime());
		values.put("location", race.getLocation());
		values.put("latitude", race.getLatitude());
		values.put("longitude", race.getLongitude());
		// nexttap holds race.currentSequence(); insertTap(Race, Tap) also rewrites this column
		// with each tap, and getRace restores it with setNextTap.
		values.put("nexttap", race.currentSequence());
		values.put("deviceid", race.getDeviceId());
		values.put("devicetype", race.getDeviceType());
		values.put("appversion", race.getAppVersion());
		values.put("templateid", race.getTemplateId());
		values.put("gen0tid", race.getGen0TemplateId());
		values.put("pacemetric", race.getPaceMetric().toInteger());
		values.put("lapmetric", race.getLapMetric());
		values.put("synchmode", race.getSynchMode().toInteger());
		values.put("timezone", race.getTimeZone());
		values.put("accuracy", race.getAccuracy());
		values.put("seriesids", race._getSeriesIds());
		// A null chip system, photocell type, scanner type or role is stored as a fixed default
		// (LLRP, TagHeuer, External, Standalone), so these columns never hold NULL and a reloaded
		// race reports the default instead of null.
		if (race.getChipTimingSystem() != null) {
			values.put("chip", race.getChipTimingSystem().toInteger());
		} else {
			values.put("chip", RFIDReader.ReaderType.LLRP.toInteger());
		}
		values.put("shortestlap", race.getShortestLap());
		values.put("readdelay", race.getChipReadDelay());
		values.put("tagcount", race.getTagCount());
		values.put("chipidlength", race.getChipIdLength());
		values.put("aggregatep", race.getAggregatePeriod());
		values.put("antennacount", race.getAntennaCount());
		if (race.getPcType() != null) {
			values.put("photocell", 
					race.getPcType().toInteger());
		} else {
			values.put("photocell", 
					PhotoCellTimer.PhotoCellType.TagHeuer.toInteger());
		}
		values.put("pcflags", race.getPcConnectionType());
		values.put("pcaddress", race.getPcIpAddress());
		values.put("pcport", race.getPcPort());
		values.put("ecdelta", race.getExternalClockDelta());
		values.put("barcodelength", race.getScanCodeLength());
		values.put("readertimeout", race.getReaderTimeout());
		values.put("opentime", race.getOpenTime());
		values.put("closetime", race.getCloseTime());
		if (race.getScannerType() != null) {
			values.put("scannertype", race.getScannerType().toInteger());
		} else {
			values.put("scannertype", Race.ScannerType.External.toInteger());
		}
		values.put("pcdeadtime", race.getPcDeadTime());
		if (race.getRole() != null) {
			values.put("role", race.getRole().toInteger());
		} else {
			values.put("role", Race.DeviceRole.Standalone.toInteger());
		}
		values.put("language", race.getLanguage());
		values.put("enotes", race.getEmailNotes());
		// The button key and the AltShiftCtrl value share one integer: the key fills the low 16
		// bits and the other value is shifted above them. For key 0x41 and AltShiftCtrl 3 the
		// stored value is 0x30041 (196673); getRace splits it back with 0xFFFF & n and n >> 16.
		// The round trip holds only while the key fits in 16 bits.
		values.put("btnkey", race.getButtonKey() | (race.getAltShiftCtrl() << 16));
		values.put("lastwsid", race.getLastWsRacerId());
		values.put("thirdgndr", race.getThirdGender());
		values.put("gndrshort", race.getThirdGenderShort());

		return values;
	}

	// Insert a new race. If successful, will set the race's  Id to the returned row Id
	public long insertRace(Race race) {
		long rowId = -1;

		// deflate runs before the values are gathered, the counterpart of the inflate that getRace
		// runs after reading, so the columns receive the race's deflated state.
		race.deflate();
		// Convert into a map
		ContentValues values = initRaceContent(race);

		SQLiteDatabase db = this.getWritableDatabase();
		// On success the race takes the new row id, which the child loaders below match against
		// the raceid column of their tables.
		rowId = db.insert("race", null, values);
		if (rowId != -1) {
			race.setId(rowId);
		}
		return rowId;
	}

	// Update an existing race
	public int updateRace(Race race) {
		// Rewrites every column of the row with race.getId() after deflate and returns the rows
		// changed, 0 when that id has no row, so the race must have been inserted first.
		race.deflate();

		ContentValues values = initRaceContent(race);

		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(race.getId()) };
		int rows = db.update("race", values,
				"_id=?", whereArgs);
		return rows;
	}

	public int updateRacePostData(Race race) {
		// Writes only these six columns and leaves the rest of the row as stored; unlike
		// updateRace it does not call deflate first.
		ContentValues values = new ContentValues();

		values.put("wsraceid", race.getWsRaceId());
		values.put("url", race.getUrl());
		values.put("postedtime", race.getPostedTime());
		values.put("flags", race.getFlags());
		values.put("options", race.getOptions());
		values.put("seriesids", race._getSeriesIds());

		SQLiteDatabase db = this.getWritableDatabase(); 

		String[] whereArgs = { String.valueOf(race.getId()) };
		int rows = db.update("race", values,
				"_id=?", whereArgs);
		return rows;
	}

	// Get a race given its id
	public Race getRaceById(long raceId, int options) {
		// Goes through getRace, so the options bits decide which child objects are loaded; null
		// when no row has this id.
		String whereClause = "_id=?";
		String[] whereArgs = { String.valueOf(raceId) };

		return getRace(whereClause, whereArgs, options);
	}

	// Get a race given its web scorer id
	public Race getRaceByFenraroId(long wsRaceId, int options) {
		// A zero id returns null without a query, since 0 would match any row stored with wsraceid
		// 0.
		if (wsRaceId == 0) {
			return null;
		}
		String whereClause = "wsraceid=?";
		String[] whereArgs = { String.valueOf(wsRaceId) };

		return getRace(whereClause, whereArgs, options);
	}

	// Get a race given its web scorer id and account id
	public Race getRaceByFenraroId(long wsRaceId, int accountId, int options) {
		if (wsRaceId == 0) {
			return null;
		}

		// Adding the account means races with the same wsraceid under other accounts are skipped.
		String whereClause = "wsraceid=? AND accountid=?";
		String[] whereArgs = { String.valueOf(wsRaceId), 
				String.valueOf(accountId)};

		return getRace(whereClause, whereArgs, options);
	}

	// Get a race given its web scorer id and a race that is not id. This can be used to
	// see if there is another race with the same fenraro id 
	public Race getOtherRaceByFenraroId(long wsRaceId, long id, int options) {
		// if wsRaceId == 0, we are not interested in this
		if (wsRaceId == 0) {
			return null;
		}
		// Excluding this row _id lets a caller ask whether any race other than the given one
		// already uses the wsraceid; a non-null result means another one exists.
		String whereClause = "wsraceid=? AND _id!=?";
		String[] whereArgs = { String.valueOf(wsRaceId),
				String.valueOf(id) };

		return getRace(whereClause, whereArgs, options);
	}

	// Get a race given its web scorer id, account id, and a race id that is not id. 
	public Race getOtherRaceByFenraroId(long wsRaceId, long id, int accountId, int options) {
		// if wsRaceId == 0, we are not interested in this
		if (wsRaceId == 0) {
			return null;
		}
		// Same check as the three-argument overload, restricted to races stored under the given
		// account.
		String whereClause = "wsraceid=? AND accountid=? AND _id!=?";
		String[] whereArgs = { String.valueOf(wsRaceId),
				String.valueOf(accountId), String.valueOf(id) };

		return getRace(whereClause, whereArgs, options);
	}

	// Get a race given its peer id
	public Race getRaceByPeerId(long peerId, int options) {

		// Unlike the wsraceid lookups, peer id 0 is queried like any other value and returns the
		// first row stored with peerid 0.
		String whereClause = "peerid=?";
		String[] whereArgs = { String.valueOf(peerId) };

		return getRace(whereClause, whereArgs, options);
	}

	// Return the id of the first unfinished race, most recent first, skipping
	// races whose flags have bit 1 set. Returns 0 if there is none
	public long getFirstUnfinishedRace() {
		// Only _id and flags are fetched because no race object is built here.
		final String[] Query_Columns = {"_id", "flags"};
		// All four conditions compare with 0: type and object must be 0, starttime must be
		// non-zero and finishtime must still be 0.
		String whereClause = "type=? AND object=? AND starttime!=? AND finishtime=?";
		String[] whereArgs = { "0", "0", "0", "0"};

		long raceId = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		try (Cursor cursor = db.query("race",
				Query_Columns, whereClause, whereArgs, null, null,
				"_id DESC", null)) {
			// Rows arrive newest _id first; rows whose flags include the value-1 bit are skipped
			// and the first remaining row wins. Example: candidates 12 (flags 1), 9 (flags 0) and
			// 4 (flags 0) give 9. If every candidate is skipped, 0 is returned.
			while (cursor.moveToNext()) {
				int index = cursor.getColumnIndex("flags");
				long flags = cursor.getLong(index);
				if ((flags & 1L) != 0) {
					continue;
				}
				// found it
				index = cursor.getColumnIndex("_id");
				raceId = cursor.getLong(index);
				break;
			}
		}
		return raceId;
	}

	// Get a race given a criteria
	private Race getRace(String whereClause, String[] whereArgs, int options) {

		SQLiteDatabase db = this.getWritableDatabase();
		Race race = null;

		// No sort order is given, so when the criteria match several rows the one SQLite returns
		// first is used and the rest are ignored; null is returned when none match.
		try (Cursor cursor = db.query("race",
				DatabaseContract.RaceTable.QUERY_COLUMNS, whereClause, whereArgs,
				null, null, null)) {

			if (cursor.moveToNext()) {
				int index = cursor.getColumnIndex("object");
				int objectNr = cursor.getInt(index);
				RaceHeader.ObjectType type = RaceHeader.ObjectType.fromInteger(objectNr);
				// An unknown object number falls back to Race, so the row still loads as a plain
				// race.
				if (type == null) {
					type = RaceHeader.ObjectType.Race;
				}
				index = cursor.getColumnIndex("name");
				String name = cursor.getString(index);
				index = cursor.getColumnIndex("starttype");
				String sStartType = cursor.getString(index);
				Race.StartType startType = Race.StartType.fromString(sStartType);
				// The object type picks the class: a Series row is built as a Series so
				// populateSeriesData can fill it below, every other type as a Race with the stored
				// start type.
				if (type == RaceHeader.ObjectType.Series) {
					race = new Series(name);
				} else {
					race = new Race(name, startType);
				}
				race.setObjectType(type);
				// Don't record actions until we are all initialized
				race.setRecordActions(false);

				// While recording is off, the setters below and the child loads change the race
				// without it recording actions; recording is switched back on only as the very
				// last step.
				index = cursor.getColumnIndex("_id");
				race.setId(cursor.getLong(index));
				index = cursor.getColumnIndex("wsraceid");
				race.setWsRaceId(cursor.getInt(index));
				index = cursor.getColumnIndex("peerid");
				race.setPeerId(cursor.getInt(index));
				index = cursor.getColumnIndex("accountid");
				race.setAccountId(cursor.getInt(index));
				index = cursor.getColumnIndex("type");
				race.setType(cursor.getInt(index));
				index = cursor.getColumnIndex("date");
				race.setRaceDate(cursor.getLong(index));
				index = cursor.getColumnIndex("starttime");
				race.setStartTime(cursor.getLong(index));
				index = cursor.getColumnIndex("racestarttime");
				race.setRaceStartTime(cursor.getLong(index));
				index = cursor.getColumnIndex("finishtime");
				race.setFinishTime(cursor.getLong(index));
				index = cursor.getColumnIndex("timingmode");
				// Enum columns are decoded with each enum's fromInteger, the inverse of the
				// toInteger used in initRaceContent.
				race.setTimingMode(Race.TimingMode.fromInteger(cursor.getInt(index)));
				index = cursor.getColumnIndex("originaltmode");
				race.setOriginalTimingMode(Race.TimingMode.fromInteger(cursor.getInt(index)));
				index = cursor.getColumnIndex("timeadjustment");
				race.setTimeAdjustment(cursor.getInt(index));
				index = cursor.getColumnIndex("wavetype");
				race.setWaveType(Race.WaveType.fromInteger(cursor.getInt(index)));
				index = cursor.getColumnIndex("flags");
				race.setFlags(cursor.getLong(index));
				index = cursor.getColumnIndex("options");
				race.setOptions(cursor.getLong(index));
				index = cursor.getColumnIndex("displayoptions");
				race.setDisplayOptions(cursor.getLong(index));
				index = cursor.getColumnIndex("resultsorder");
				race.setResultsOrder(Race.ResultsOrder.fromInteger(cursor.getInt(index)));
				index = cursor.getColumnIndex("startinterval");
				race.setStartInterval(cursor.getInt(index));
				index = cursor.getColumnIndex("racerspi");
				race.setRacersPerInterval(cursor.getInt(index));
				index = cursor.getColumnIndex("excludetopn");
				race.setExcludeTopN(cursor.getInt(index));
				index = cursor.getColumnIndex("recordedlaps");
				// The lap lists are read as the same strings initRaceContent wrote from
				// _getRecordedLaps and _getCollectedLaps; inflate runs only after every column has
				// been read.
				race._setRecordedLaps(cursor.getString(index));
				index = cursor.getColumnIndex("collectedlaps");
				race._setCollectedLaps(cursor.getString(index));
				index = cursor.getColumnIndex("timingpoints");
				race.setTimingPoints(cursor.getInt(index));
				index = cursor.getColumnIndex("sport");
				race.setSport(cursor.getString(index));
				index = cursor.getColumnIndex("url");
				race.setUrl(cursor.getString(index));
				index = cursor.getColumnIndex("guid");
				race.setGuid(cursor.getString(index));
				index = cursor.getColumnIndex("description");
				race.setDescription(cursor.getString(index));
				index = cursor.getColumnIndex("image");
				race.setImage(cursor.getString(index));
				index = cursor.getColumnIndex("postedtime");
				race.setPostedTime(cursor.getLong(index));
				index = cursor.getColumnIndex("location");
				race.setLocation(cursor.getString(index));
				index = cursor.getColumnIndex("latitude");
				race.setLatitude(cursor.getDouble(index));
				index = cursor.getColumnIndex("longitude");
				race.setLongitude(cursor.getDouble(index));
				index = cursor.getColumnIndex("nexttap");
				race.setNextTap(cursor.getInt(index));
				index = cursor.getColumnIndex("deviceid");
				race.setDeviceId(cursor.getString(index));
				index = cursor.getColumnIndex("devicetype");
				race.setDeviceType(cursor.getString(index));
				index = cursor.getColumnIndex("appversion");
				race.setAppVersion(cursor.getString(index));
				index = cursor.getColumnIndex("templateid");
				race.setTemplateId(cursor.getLong(index));
				index = cursor.getColumnIndex("gen0tid");
				race.setGen0TemplateId(cursor.getLong(index));
				index = cursor.getColumnIndex("pacemetric");
				race.setPaceMetric(Race.PaceMetric.fromInteger(cursor.getInt(index)));
				index = cursor.getColumnIndex("lapmetric");
				race.setLapMetric(cursor.getInt(index));
				index = cursor.getColumnIndex("synchmode");
				race.setSynchMode(Race.SynchMode.fromInteger(cursor.getInt(index)));
				index = cursor.getColumnIndex("timezone");
				race.setTimeZone(cursor.getInt(index));
				index = cursor.getColumnIndex("accuracy");
				race.setAccuracy(cursor.getInt(index));
				index = cursor.getColumnIndex("seriesids");
				race._setSeriesIds(cursor.getString(index));
				index = cursor.getColumnIndex("chip");
				race.setChipTimingSystem(RFIDReader.ReaderType.fromInteger(cursor.getInt(index)));
				index = cursor.getColumnIndex("shortestlap");
				race.setShortestLap(cursor.getInt(index));
				index = cursor.getColumnIndex("readdelay");
				race.setChipReadDelay(cursor.getInt(index));
				index = cursor.getColumnIndex("tagcount");
				race.setTagCount(cursor.getInt(index));
				index = cursor.getColumnIndex("chipidlength");
				race.setChipIdLength(cursor.getInt(index));
				index = cursor.getColumnIndex("aggregatep");
				race.setAggregatePeriod(cursor.getInt(index));
				index = cursor.getColumnIndex("antennacount");
				race.setAntennaCount(cursor.getInt(index));
				index = cursor.getColumnIndex("photocell");
				race.setPcType(PhotoCellTimer.PhotoCellType.fromInteger(cursor.getInt(index)));
				index = cursor.getColumnIndex("pcflags");
				race.setPcConnectionType(cursor.getInt(index));
				index = cursor.getColumnIndex("pcaddress");
				race.setPcIpAddress(cursor.getString(index));
				index = cursor.getColumnIndex("pcport");
				race.setPcPort(cursor.getInt(index));
				index = cursor.getColumnIndex("ecdelta");
				race.setExternalClockDelta(cursor.getLong(index));
				index = cursor.getColumnIndex("barcodelength");
				race.setScanCodeLength(cursor.getInt(index));
				index = cursor.getColumnIndex("readertimeout");
				race.setReaderTimeout(cursor.getInt(index));
				index = cursor.getColumnIndex("opentime");
				race.setOpenTime(cursor.getLong(index));
				index = cursor.getColumnIndex("closetime");
				race.setCloseTime(cursor.getLong(index));
				index = cursor.getColumnIndex("scannertype");
				race.setScannerType(Race.ScannerType.fromInteger(cursor.getInt(index)));
				index = cursor.getColumnIndex("pcdeadtime");
				race.setPcDeadTime(cursor.getInt(index));
				index = cursor.getColumnIndex("role");
				race.setRole(Race.DeviceRole.fromInteger(cursor.getInt(index)));
				index = cursor.getColumnIndex("language");
				race.setLanguage(cursor.getString(index));
				index = cursor.getColumnIndex("enotes");
				race.setEmailNotes(cursor.getString(index));
				index = cursor.getColumnIndex("btnkey");
				// Undoes the packing in initRaceContent: the low 16 bits give the button key and
				// the bits from 16 up give the AltShiftCtrl value.
				int n = cursor.getInt(index);
				race.setButtonKey(0xFFFF & n);
				race.setAltShiftCtrl(n >> 16);
				index = cursor.getColumnIndex("lastwsid");
				race.setLastWsRacerId(cursor.getLong(index));
				index = cursor.getColumnIndex("thirdgndr");
				race.setThirdGender(cursor.getString(index));
				index = cursor.getColumnIndex("gndrshort");
				race.setThirdGenderShort(cursor.getString(index));

				// Team scoring, penalty, handicap, addresses and lap names are always loaded
				TeamScoring teamScoring = getTeamScoring(race);
				// getTeamScoring, getPenalty and getHandicap return null when the race has no such
				// row; the setter is then skipped and the race keeps what its constructor set.
				if (teamScoring != null) {
					race.setTeamScoring(teamScoring);
				}

				Penalty penalty = getPenalty(race);
				if (penalty != null) {
					race.setPenalty(penalty);
				}

				Handicap handicap = getHandicap(race);
				if (handicap != null) {
					race.setHandicap(handicap);
				}

				// getAddresses returns an empty array and getLapNames an empty list when nothing
				// is stored, so both are set without a null check.
				race.setReaderAddresses(getAddresses(race));
				race.setLapNames(getLapNames(race));

				// inflate runs after every column and the settings objects are in place but before
				// loadRaceObjects, so child lists are attached to an already inflated race.
				race.inflate();

				// Load race objects
				loadRaceObjects(race, options);

				// If this was a series, also get all the series data
				if (type == RaceHeader.ObjectType.Series) {
					// This must follow loadRaceObjects because it links series races and results
					// to the racers already in the race; a Series loaded without bit 8 (or 0x10,
					// which implies it) gets no racer links.
					populateSeriesData((Series) race);
				}
				// Done creating the race. Start recording actions
				race.setRecordActions(true);
			}
		}

		return race;
	}

	// Load selected objects for the given race into the race. Asking for racers loads
	// everything; asking for taps also loads the racers
	public void loadRaceObjects(Race race, int options) {
		// Bit values: 1 distances, 2 categories, 4 waves, 8 racers, 0x10 taps, 0x20 teams, 0x40
		// second teams. Asking for racers (8) widens the mask to 127, every bit from 1 to 0x40, so
		// taps load too. Asking only for taps adds just 8, so 0x10 becomes 0x18 and loads racers
		// and taps but nothing else.
		if ((options & 8) != 0) {
			options = 127;
		} else if ((options & 0x10) != 0) {
			options |= 8;
		}
		// Loads run in a fixed order: distances, categories, waves and both team kinds before
		// racers, and racers before taps, so each later list is read and inflated against a race
		// that already holds the earlier ones.
		if ((options & 1) != 0) {
			race.setDistances(getDistances(race));
		}
		if ((options & 2) != 0) {
			race.setCategories(getCategories(race));
		}
		if ((options & 4) != 0) {
			race.setWaves(getWaves(race));
		}
		if ((options & 0x20) != 0) {
			// Both team kinds live in the team table and getTeams separates them by the type
			// column.
			race.setTeams(getTeams(race, Team.TeamType.Team));
		}
		if ((options & 0x40) != 0) {
			race.setTeam2s(getTeams(race, Team.TeamType.Team2));
		}
		if ((options & 8) != 0) {
			race.setRacers(getRacers(race));
		}
		if ((options & 0x10) != 0) {
			race.setTaps(getTaps(race));
		}
	}
	// Find races given partial criteria:
	// A filter of -2 returns all races of type 0, a filter of -1 all races of the given type.
	// Otherwise the filter bits select the object types to return.
	// A race type of 0 only returns races with flag bit 1 set.
	// accountId is the account to whose races we limit; if it is not set,
	// defaultAccountId is used
	public ArrayList<Race> findRaces(int raceType, int filter, int accountId, int defaultAccountId) {
		ArrayList<Race> races = new ArrayList<Race>();

		String whereClause;
		String[] whereArgs;

		// -2 ignores raceType, both account ids and the flags and returns every row with type 0;
		// the empty argument array matches a clause with no placeholders.
		if (filter == -2) {
			whereArgs = new String[0];
			whereClause = "type=0";
		} else if (filter == -1) {
			// With filter -1 every object kind of the given type is returned, and a raceType of 0
			// also requires the value-1 flag bit.
			if (raceType == 0) {
				whereClause = "(flags & 1) = 1 AND type=?";
			} else {
				whereClause = "type=?";
			}
			whereArgs = new String[1];
			whereArgs[0] = String.valueOf(raceType);
		} else {
			// Race is the object type used when no filter bit picks another; the branches below
			// may replace it.
			int objectType = RaceHeader.ObjectType.Race.toInteger();
			int numArgs;

			// Bits 1 and 8 together select two kinds in one query: rows whose object is 10 or the
			// Race value. The 10 is written into the clause and the Race value is bound as the
			// second argument.
			if ((filter & 9) == 9) {
				if (raceType == 0) {
					whereClause = "(flags & 1) = 1 AND type=? AND (object=10 OR object=?)";
				} else {
					whereClause = "type=? AND (object=10 OR object=?)";
				}
				numArgs = 2;
			} else if ((filter & 6) == 6) {
				objectType = RaceHeader.ObjectType.Startlist.toInteger();
				if (raceType == 0) {
					whereClause = "(flags & 1) = 1 AND type=? AND (object=2 OR object=?)";
				} else {
					whereClause = "type=? AND (object=2 OR object=?)";
				}
				numArgs = 2;
			} else {
				// With neither pair complete, the first of bits 2, 4 and 8 that is set picks one
				// object type, and filter 1 or 0 keeps Race. Example: filter 12 passes neither
				// pair test, has bit 4 before 8, and so selects Registration.
				if ((filter & 2) != 0) {
					objectType = RaceHeader.ObjectType.Startlist.toInteger();
				} else if ((filter & 4) != 0) {
					objectType = RaceHeader.ObjectType.Registration.toInteger();
				} else if ((filter & 8) != 0) {
					objectType = RaceHeader.ObjectType.Series.toInteger();
				}

				// Only raceType 0 adds the flag test and, for bits 0x10 or 4, an account test;
				// other race types match on type and object alone, whatever the account.
				if (raceType == 0) {
					numArgs = 3;
					if ((filter & 0x10) != 0) {
						// Bit 0x10 also needs the options bit 0x8000000000 and an exact account
						// match; it is tested before bit 4, so filter 0x14 uses this clause.
						whereClause = "(flags & 1) = 1 AND (options & 0x8000000000) != 0 AND type=? AND object=? AND accountid=?";
					} else if ((filter & 4) != 0) {
						// For bit 4 with no account given, rows with account 0 match too, along
						// with the default account bound third. Example: raceType 0, filter 4,
						// accountId 0 and default 77 give type 0, the Registration object value
						// and accountid 0 or 77.
						if (accountId == 0) {
							whereClause = "(flags & 1) = 1 AND type=? AND object=? AND (accountid=0 OR accountid=?)";
						} else {
							whereClause = "(flags & 1) = 1 AND type=? AND object=? AND accountid=?";
						}
					} else {
						whereClause = "(flags & 1) = 1 AND type=? AND object=?";
						// numArgs was set to 3 above, but this clause has only two placeholders,
						// so it is put back to 2.
						numArgs = 2;
					}
				} else {
					whereClause = "type=? AND object=?";
					numArgs = 2;
				}
			}

			// The argument count must equal the placeholders of the chosen clause: two for type
			// and object, three when an account is bound. The account argument falls back to
			// defaultAccountId whenever accountId is 0 or negative.
			if (numArgs == 2) {
				whereArgs = new String[2];
				whereArgs[0] = String.valueOf(raceType);
				whereArgs[1] = String.valueOf(objectType);
			} else {
				whereArgs = new String[3];
				whereArgs[0] = String.valueOf(raceType);
				whereArgs[1] = String.valueOf(objectType);
				whereArgs[2] = String.valueOf(accountId > 0?  accountId: defaultAccountId);
			}
		}
		SQLiteDatabase db = this.getWritableDatabase();
		// Only header columns are queried, so the races carry identity, dates, flags, options,
		// location, time zone and account but no settings or child objects; getRaceById loads one
		// fully.
		try (Cursor cursor = db.query(
				"race",
				DatabaseContract.RaceTable.QUERY_HEADER_COLUMNS, whereClause, whereArgs,
				null, null, null)) {

			while (cursor.moveToNext()) {
				int index = cursor.getColumnIndex("name");
				String name = cursor.getString(index);
				index = cursor.getColumnIndex("starttype");
				String sStartType = cursor.getString(index);
				Race.StartType startType = Race.StartType.fromString(sStartType);
				index = cursor.getColumnIndex("guid");
				String guid = cursor.getString(index);
				// Every row becomes a plain Race, Series rows included, with its object type taken
				// from the column.
				Race race = new Race(name, startType, guid);
				index = cursor.getColumnIndex("_id");
				race.setId(cursor.getLong(index));
				index = cursor.getColumnIndex("wsraceid");
				race.setWsRaceId(cursor.getInt(index));
				index = cursor.getColumnIndex("type");
				race.setType(cursor.getInt(index));
				index = cursor.getColumnIndex("object");
				RaceHeader.ObjectType objType = RaceHeader.ObjectType.fromInteger(cursor.getInt(index));
				race.setObjectType(objType);
				index = cursor.getColumnIndex("date");
				race.setRaceDate(cursor.getLong(index));
				index = cursor.getColumnIndex("starttime");
				race.setStartTime(cursor.getLong(index));
				index = cursor.getColumnIndex("flags");
				race.setFlags(cursor.getLong(index));
				index = cursor.getColumnIndex("options");
				race.setOptions(cursor.getLong(index));
				index = cursor.getColumnIndex("sport");
				race.setSport(cursor.getString(index));
				index = cursor.getColumnIndex("location");
				race.setLocation(cursor.getString(index));
				index = cursor.getColumnIndex("timezone");
				race.setTimeZone(cursor.getInt(index));
				index = cursor.getColumnIndex("opentime");
				race.setOpenTime(cursor.getLong(index));
				index = cursor.getColumnIndex("closetime");
				race.setCloseTime(cursor.getLong(index));
				index = cursor.getColumnIndex("accountid");
				race.setAccountId(cursor.getInt(index));

				races.add(race);
			}
		}
		return races;
	}

	// Delete an existing race
	public int deleteRace(Race race) {
		// Returns 0 for null; otherwise the number of race rows removed, which does not count the
		// child rows deleted with it.
		if (race == null) {
			return 0;
		}

		String[] whereArgs = { String.valueOf(race.getId()) };
		// Series data is keyed by the race's own id, so it is removed first through deleteSeries,
		// which also empties the Series object's race and result-set lists.
		if (race instanceof Series) {
			deleteSeries((Series) race);
		}
		SQLiteDatabase db = this.getWritableDatabase();
		// Child rows go before the race row. None of these deletes runs in a transaction of its
		// own, so a caller wanting all-or-nothing must wrap the call in beginTransaction and
		// endTransaction.
		deleteRaceTables(db, whereArgs);
		// clearAll runs on the in-memory race after its child rows are deleted and before the race
		// row itself is removed.
		race.clearAll();

		return db.delete("race",
				"_id=?", whereArgs);
	}

	// Delete a race given its id
	public int deleteRace(long raceId) {
		// Deletes the same child tables and the race row by id without loading the race; series
		// tables and any in-memory race object are left as they are.
		String[] whereArgs = { String.valueOf(raceId) };
		SQLiteDatabase db = this.getWritableDatabase();
		deleteRaceTables(db, whereArgs);

		return db.delete("race",
				"_id=?", whereArgs);
	}

	// Delete race related tables
	private void deleteRaceTables(SQLiteDatabase db, String[] whereArgs) {

		// Every child table is cleared by raceid with the same one-argument array; a table with no
		// rows for the race simply deletes nothing.
		db.delete("teamscoring",
				"raceid=?", whereArgs);
		db.delete("points",
				"raceid=?", whereArgs);
		db.delete("tap",
				"raceid=?", whereArgs);
		db.delete("lap",
				"raceid=?", whereArgs);
		db.delete("racerpenalty",
				"raceid=?", whereArgs);
		db.delete("penalty",
				"raceid=?", whereArgs);
		db.delete("handicap",
				"raceid=?", whereArgs);
		// Only this delete is guarded; a SQLiteException from any other table propagates and stops
		// the deletes that follow it.
		try {
			// Failures deleting racer properties are ignored
			db.delete("racerproperties",
					"raceid=?", whereArgs);
		} catch (SQLiteException ex) {
		}
		db.delete("racer",
				"raceid=?", whereArgs);
		db.delete("wave",
				"raceid=?", whereArgs);
		db.delete("distance",
				"raceid=?", whereArgs);
		db.delete("category",
				"raceid=?", whereArgs);
		db.delete("team",
				"raceid=?", whereArgs);
		db.delete("address",
				"raceid=?", whereArgs);
		db.delete("lapname",
				"raceid=?", whereArgs);
	}

	///////////////////////////////////////////////////////////////////////////////////////	
	// Racer
	///////////////////////////////////////////////////////////////////////////////////////
	public long insertRacer(Racer racer) {
		long rowId;
		// deflate runs before the values are built, as for races; the new row id is set on the
		// racer only when the insert succeeds, and -1 signals failure.
		racer.deflate();
		// Convert into a map
		ContentValues values = initRacerContent(racer);

		SQLiteDatabase db = this.getWritableDatabase();
		rowId = db.insert("racer", null, values);
		if (rowId != -1) {
			racer.setId(rowId);
		}
		return rowId;
	}

	public long _insertRacer(Racer racer) {
		long rowId;
		// Writes only name, both bibs, type, race id and distance id, without deflate; every other
		// column takes its table default until a full updateRacer.
		ContentValues values = new ContentValues();
		values.put("name", racer.getName());
		values.put("bib", racer.getIntBib());
		values.put("anbib", racer.getTextBib());
		values.put("type", racer.getType().toInteger());
		values.put("raceid", racer.getRaceId());
		values.put("did", racer.getDistanceId());

		SQLiteDatabase db = this.getWritableDatabase();
		rowId = db.insert("racer", null, values);
		if (rowId != -1) {
			racer.setId(rowId);
		}
		return rowId;
	}

	// Update an existing racer
	public int updateRacer(Racer racer) {
		// Overwrites all racer columns of the row with racer.getId() after deflate; returns the
		// rows changed, 0 for an unknown id.
		racer.deflate();
		ContentValues values = initRacerContent(racer);

		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(racer.getId()) };
		int rows = db.update("racer", values,
				"_id=?", whereArgs);
		return rows;
	}

	// Update the Web Scorer id and user id of an existing racer
	public int updateRacerPostData(Racer racer) {
		// deflate still runs, but only the two ids are written and the rest of the stored row
		// stays unchanged.
		racer.deflate();

		ContentValues values = new ContentValues();

		values.put("wsracerid", racer.getWsRacerId());
		values.put("userid", racer.getUserId());

		SQLiteDatabase db = this.getWritableDatabase();

		String[] whereArgs = { String.valueOf(racer.getId()) };
		int rows = db.update("racer", values,
				"_id=?", whereArgs);
		return rows;
	}

	// Get the racer with the given id
	public Racer getRacer(long racerId, Race race) {
		Racer racer = null;
		SQLiteDatabase db = this.getWritableDatabase();

		String[] whereArgs = { String.valueOf(racerId) };
		// The race is needed because initRacer asks it for the racer object and inflate links the
		// racer into it. The stored raceid is not compared with that race, and null is returned
		// when no row has this id.
		try (Cursor cursor = db.query("racer",
				DatabaseContract.RacerTable.QUERY_COLUMNS,
				"_id=?", whereArgs, null, null, null)) {
			if (cursor.moveToNext()) {
				racer = initRacer(race, cursor);

				racer.inflate(race);
			}
		}
		return racer;
	}

	// Delete an existing racer
	public int deleteRacer(long racerId) {
		// Delete properties
		deleteRacerProperties(racerId);
		// Properties and laps are removed before the racer row; the count returned covers only the
		// racer table.
		String[] whereArgs = { String.valueOf(racerId) };
		SQLiteDatabase db = this.getWritableDatabase();

		// Delete the racer's laps
		db.delete("lap",
				"racerid=?", whereArgs);

		// Now delete the racer
		return db.delete("racer", 
				"_id=?", whereArgs);
	}

	// Get all the racers for a race
	public ArrayList<Racer> getRacers(Race race) {
		ArrayList<Racer> racers = new ArrayList<Racer>();

		SQLiteDatabase db = this.getWritableDatabase();
		// Rows of the RelayTeamMember type are left out; getTeamMembers can read them by passing
		// that type.
		String[] whereArgs = { String.valueOf(race.getId()), String.valueOf(Racer.RacerType.RelayTeamMember.toInteger()) };
		try (Cursor cursor = db.query("racer",
				DatabaseContract.RacerTable.QUERY_COLUMNS,
				"raceid=? AND type!=?", whereArgs, 
						null, null, null)) {

			while (cursor.moveToNext()) {
				// Each racer is added to the list first and then inflated against the race the
				// caller passed in.
				Racer racer = initRacer(race, cursor);

				racers.add(racer);

				racer.inflate(race);
			}
		}
		return racers;
	}

	// Get a racer given a cursor
	private Racer initRacer(Race race, Cursor cursor) {
		int index;
		// The race supplies the racer object before any column is read, so its class is fixed
		// here, before the stored type is applied below.
		Racer racer = race.newRacer(false);

		index = cursor.getColumnIndex("_id");
		racer.setId(cursor.getLong(index));
		index = cursor.getColumnIndex("type");
		racer.setType(Racer.RacerType.fromInteger(cursor.getInt(index)));
		index = cursor.getColumnIndex("wsracerid");
		racer.setWsRacerId(cursor.getInt(index));
		index = cursor.getColumnIndex("srid");
		racer.setSeriesRaceId(cursor.getLong(index));
		index = cursor.getColumnIndex("userid");
		racer.setUserId(cursor.getInt(index));
		index = cursor.getColumnIndex("peerid");
		racer.setPeerId(cursor.getInt(index));
		index = cursor.getColumnIndex("bib");
		racer.setBib(cursor.getInt(index));
		index = cursor.getColumnIndex("anbib");
		racer.setTextBib(cursor.getString(index));
		// The tag columns are named rifd and rifd2 as they stand, and initRacerContent must write
		// the same names.
		index = cursor.getColumnIndex("rifd");
		racer.setRfidTag(cursor.getString(index));
		index = cursor.getColumnIndex("rifd2");
		racer.setRfidTag2(cursor.getString(index));
		index = cursor.getColumnIndex("name");
		racer.setName(cursor.getString(index));
		index = cursor.getColumnIndex("age");
		racer.setAge(cursor.getInt(index));
		index = cursor.getColumnIndex("gender");
		racer.setGender(Racer.Gender.fromInteger(cursor.getInt(index)));
		index = cursor.getColumnIndex("interval");
		racer.setInterval(cursor.getInt(index));
		index = cursor.getColumnIndex("racetime");
		racer.setRaceTime(cursor.getLong(index));
		index = cursor.getColumnIndex("currenttime");
		racer.setCurrentTime(cursor.getLong(index));
		index = cursor.getColumnIndex("status");
		racer.setStatus(cursor.getInt(index));
		index = cursor.getColumnIndex("statustime");
		racer.setStatusUpdateTime(cursor.getLong(index));
		index = cursor.getColumnIndex("flags");
		racer.setFlags(cursor.getInt(index));
		index = cursor.getColumnIndex("currentlap");
		racer.setCurrentLap(cursor.getInt(index));
		index = cursor.getColumnIndex("lapsbehind");
		racer.setLapsBehind(cursor.getInt(index));
		index = cursor.getColumnIndex("did");
		racer.setDistanceId(cursor.getLong(index));
		index = cursor.getColumnIndex("cid");
		racer.setCategoryId(cursor.getLong(index));
		index = cursor.getColumnIndex("wid");
		racer.setWaveId(cursor.getLong(index));
		index = cursor.getColumnIndex("team");
		racer._setTeamId(cursor.getLong(index));
		index = cursor.getColumnIndex("team2");
		racer.setTeam2Id(cursor.getLong(index));
		index = cursor.getColumnIndex("starttime");
		racer.setStartTime(cursor.getLong(index));
		index = cursor.getColumnIndex("finishtime");
		racer.setFinishTime(cursor.getLong(index));
		index = cursor.getColumnIndex("predictedtime");
		racer.setPredictedTime(cursor.getLong(index));
		index = cursor.getColumnIndex("gatetime");
		racer.setGateTime(cursor.getLong(index));
		index = cursor.getColumnIndex("handicap");
		racer.setHandicap(cursor.getDouble(index));
		index = cursor.getColumnIndex("leg");
		racer.setRelayLeg(cursor.getInt(index));
		index = cursor.getColumnIndex("dob");
		racer.setDateOfBirth(cursor.getLong(index));
		index = cursor.getColumnIndex("starttp");
		racer.setStartTimingPoint(cursor.getInt(index));
		index = cursor.getColumnIndex("email");
		racer.setEmail(cursor.getString(index));
		index = cursor.getColumnIndex("info1");
		racer.setInfo1(cursor.getString(index));
		index = cursor.getColumnIndex("info2");
		racer.setInfo2(cursor.getString(index));

		// A relay team loads its team data only after every column, including its id, has been
		// set.
		if (racer instanceof RelayTeam) {
			((RelayTeam) racer).LoadTeam();
		}
		return racer;		
	}

	// Return the list of racer ids for a given distance
	public ArrayList<Long> getRacersForDistance(long distanceId) {
		ArrayList<Long> racers = new ArrayList<Long>();

		SQLiteDatabase db = this.getWritableDatabase();
		// Returns racer row ids only, in no particular order, and an empty list when nothing
		// matches; distance ids are row ids, so no race filter is needed.
		String[] whereArgs = { String.valueOf(distanceId) };
		String[] columns = { "_id" };
		try (Cursor cursor = db.query("racer",
				columns, "did=?", whereArgs, 
				null, null, null)) {
			while (cursor.moveToNext()) {
				int index = cursor.getColumnIndex("_id");
				racers.add(cursor.getLong(index));
			}
		}
		return racers;
	}

	// Return the list of racer ids for a given category
	public ArrayList<Long> getRacersForCategory(long categoryId) {
		ArrayList<Long> racers = new ArrayList<Long>();

		SQLiteDatabase db = this.getWritableDatabase();
		// Same as getRacersForDistance, matched on the cid column.
		String[] whereArgs = { String.valueOf(categoryId) };
		String[] columns = { "_id" };
		try (Cursor cursor = db.query("racer",
				columns, "cid=?", whereArgs, 
				null, null, null)) {
			while (cursor.moveToNext()) {
				int index = cursor.getColumnIndex("_id");
				racers.add(cursor.getLong(index));
			}
		}
		return racers;
	}

	// Return the list of racer ids for a given wave
	public ArrayList<Long> getRacersForWave(long waveId) {
		ArrayList<Long> racers = new ArrayList<Long>();

		SQLiteDatabase db = this.getWritableDatabase();
		// Same as getRacersForDistance, matched on the wid column.
		String[] whereArgs = { String.valueOf(waveId) };
		String[] columns = { "_id" };
		try (Cursor cursor = db.query("racer",
				columns, "wid=?", whereArgs, 
				null, null, null)) {
			while (cursor.moveToNext()) {
				int index = cursor.getColumnIndex("_id");
				racers.add(cursor.getLong(index));
			}
		}
		return racers;
	}

	// Initialize a ContentValues from a racer
	private ContentValues initRacerContent(Racer racer) {
		ContentValues values = new ContentValues();
		values.put("type", racer.getType().toInteger());
		values.put("raceid", racer.getRaceId());
		values.put("wsracerid", racer.getWsRacerId());
		values.put("srid", racer.getSeriesRaceId());
		values.put("userid", racer.getUserId());
		values.put("peerid", racer.getPeerId());
		values.put("name", racer.getName());
		// A relay team stores its team bibs rather than the racer bibs; the instanceof check keeps
		// the cast from failing when isRelayTeam is true on another class.
		if (racer.isRelayTeam() && racer instanceof RelayTeam) {
			RelayTeam team = (RelayTeam)racer;
			values.put("bib", team.getTeamIntBib());
			values.put("anbib", team.getTeamTextBib());
		} else {
			values.put("bib", racer.getIntBib());
			values.put("anbib", racer.getTextBib());
		}
		values.put("rifd", racer.getRfidTag());
		values.put("rifd2", racer.getRfidTag2());
		values.put("age", racer.getAge());
		// A null gender is stored as Gender.None, so the column never holds NULL and a reload
		// returns None.
		values.put("gender", 
				(racer.getGender() != null)? racer.getGender().toInteger(): Racer.Gender.None.toInteger());
		values.put("interval", racer.getInterval());
		values.put("racetime", racer.getRaceTime());
		values.put("currenttime", racer.getCurrentTime());
		values.put("status", racer.getStatus());
		values.put("statustime", racer.getStatusUpdateTime());
		values.put("flags", racer.getFlags());
		values.put("currentlap", racer.getCurrentLap());
		values.put("lapsbehind", racer.getLapsBehind());
		values.put("did", racer.getDistanceId());
		values.put("cid", racer.getCategoryId());
		values.put("wid", racer.getWaveId());
		values.put("team", racer.getTeamId());
		values.put("team2", racer.getTeam2Id());
		values.put("starttime", racer.getStartTime());
		values.put("finishtime", racer.getFinishTime());
		values.put("predictedtime", racer.getPredictedTime());
		values.put("gatetime", racer.getGateTime());
		values.put("handicap", racer.getHandicap());
		values.put("leg", racer.getRelayLeg());
		values.put("dob", racer.getDateOfBirth());
		values.put("starttp", racer.getStartTimingPoint());
		values.put("email", racer.getEmail());
		values.put("info1", racer.getInfo1());
		values.put("info2", racer.getInfo2());

		return values;
	}
	///////////////////////////////////////////////////////////////////////////////////////	
	// Lap
	///////////////////////////////////////////////////////////////////////////////////////
	public long insertLap(Lap lap) {
		long rowId;

		// deflate runs before the values are built, and the row id goes back into the lap only on
		// success.
		lap.deflate();
		ContentValues values = initLapContent(lap);

		SQLiteDatabase db = this.getWritableDatabase();
		rowId = db.insert("lap", null, values);
		if (rowId != -1) {
			lap.setId(rowId);
		}
		return rowId;
	}

	public int updateLap(Lap lap) {
		// Overwrites every lap column of the row with lap.getId() after deflate; returns 0 if that
		// row is gone.
		lap.deflate();

		ContentValues values = initLapContent(lap);

		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(lap.getId()) };
		int rows = db.update("lap", values,
				"_id=?", whereArgs);
		return rows;
	}

	public Lap getLap(long lapId) {
		Lap lap = null;

		String[] whereArgs = { String.valueOf(lapId) };
		SQLiteDatabase db = this.getWritableDatabase();
		try (Cursor cursor = db.query("lap",
				DatabaseContract.LapTable.QUERY_COLUMNS,
				"_id=?", whereArgs,
				null, null, null)) {

			// The lap is built from the stored race id, racer id and number and keeps the
			// requested id. Unlike getLaps it is not inflated, so it carries no racer link; null
			// when no row has this id.
			if (cursor.moveToNext()) {
				int index = cursor.getColumnIndex("raceid");
				long raceId = cursor.getLong(index);
				index = cursor.getColumnIndex("racerid");
				long racerId = cursor.getLong(index);
				index = cursor.getColumnIndex("number");
				int number = cursor.getInt(index);
				lap = new Lap(raceId, racerId, number);
				lap.setId(lapId);
				index = cursor.getColumnIndex("time");
				lap.setTime(cursor.getLong(index));
				index = cursor.getColumnIndex("taptime");
				lap.setTapTime(cursor.getLong(index));
				index = cursor.getColumnIndex("flags");
				lap.setFlags(cursor.getLong(index));
				index = cursor.getColumnIndex("timingpoint");
				lap.setTimingPoint(cursor.getInt(index));
			}
		}
		return lap;
	}

	public int deleteLap(long lapId) {
		String[] whereArgs = { String.valueOf(lapId) };

		SQLiteDatabase db = this.getWritableDatabase();

		return db.delete("lap",
				"_id=?", whereArgs);
	}

	// Get all laps for a racer
	public ArrayList<Lap> getLaps(Racer racer) {
		ArrayList<Lap> laps = new ArrayList<Lap>();

		String[] whereArgs = { String.valueOf(racer.getId())};
		SQLiteDatabase db = this.getWritableDatabase();
		// Laps come back in ascending lap number, so list position follows lap order; each lap is
		// added and then inflated against the racer.
		try (Cursor cursor = db.query("lap",
				DatabaseContract.LapTable.QUERY_COLUMNS,
				"racerid=?", whereArgs,
				null, null, "number ASC")) {

			while (cursor.moveToNext()) {
				int index = cursor.getColumnIndex("raceid");
				long raceId = cursor.getLong(index);
				index = cursor.getColumnIndex("number");
				int number = cursor.getInt(index);
				index = cursor.getColumnIndex("_id");
				long lapId = cursor.getLong(index);
				// The racer id comes from the racer object, which the where clause guarantees
				// equal to the stored one.
				Lap lap = new Lap(raceId, racer.getId(), number);
				lap.setId(lapId);
				index = cursor.getColumnIndex("time");
				lap.setTime(cursor.getLong(index));
				index = cursor.getColumnIndex("taptime");
				lap.setTapTime(cursor.getLong(index));
				index = cursor.getColumnIndex("flags");
				lap.setFlags(cursor.getLong(index));
				index = cursor.getColumnIndex("timingpoint");
				lap.setTimingPoint(cursor.getInt(index));

				laps.add(lap);

				lap.inflate(racer);
			}
		}
		return laps;
	}

	// Initialize a ContentValues from a lap
	private ContentValues initLapContent(Lap lap) {
		ContentValues values = new ContentValues();
		values.put("raceid", lap.getRaceId());
		values.put("racerid", lap.getRacerId());
		values.put("number", lap.getNumber());
		values.put("time", lap.getTime());
		values.put("taptime", lap.getTapTime());
		values.put("flags", lap.getFlags());
		values.put("timingpoint", lap.getTimingPoint());

		return values;
	}
	///////////////////////////////////////////////////////////////////////////////////////	
	// Course
	///////////////////////////////////////////////////////////////////////////////////////

	// Initialize a ContentValues from a course
	private ContentValues initCourseContent(Course course) {
		// Maps every course column; initCourseFromCursor reads the same set back, so a new course
		// field needs both sides changed together.
		ContentValues values = new ContentValues();
		values.put("wsraceid", course.getWsRaceId());
		values.put("racerid", course.getRacerId());
		values.put("name", course.getName());
		values.put("time", course.getTime());
		values.put("finish", course.getFinishTime());
		values.put("period", course.getPeriod());
		values.put("sdate", course.getStartDate());
		values.put("edate", course.getEndDate());
		values.put("flags", course.getFlags());
		values.put("pausetime", course.getPauseTime());
		values.put("pausetotal", course.getPauseTotal());
		values.put("lastupdate", course.getLastUpdate());
		values.put("chkpoint", course.getChkPointNumber());
		values.put("distance", course.getDistanceToChkPoint());
		values.put("laps", course.getLapCount());
		values.put("lap", course.getCurrentLap());
		values.put("closest", course.getClosestTime());
		values.put("dtime", course.getDistanceStart());
		values.put("shortest", course.getShortestLap());
		values.put("timelimit", course.getTimeLimit());
		values.put("resultid", course.getWsResultId());
		values.put("wsracerid", course.getWsRacerId());
		values.put("cllat", course.getClosestLatitude());
		values.put("cllng", course.getClosestLongitude());
		values.put("expcp", course.getExpectedChkPoint());
		return values;
	}

	// A course header - that is the one without course and check point details
	private Course initCourseFromCursor(Cursor cursor) {
		// Reads only the current cursor row; locations and check points are loaded separately, by
		// getCourse when details are asked for.
		Course course = new Course();

		int index = cursor.getColumnIndex("_id");
		course.setId(cursor.getLong(index));
		index = cursor.getColumnIndex("wsraceid");
		course.setWsRaceId(cursor.getInt(index));
		index = cursor.getColumnIndex("racerid");
		course.setRacerId(cursor.getInt(index));
		index = cursor.getColumnIndex("name");
		course.setName(cursor.getString(index));
		index = cursor.getColumnIndex("time");
		course.setTime(cursor.getLong(index));
		index = cursor.getColumnIndex("finish");
		course.setFinishTime(cursor.getLong(index));
		index = cursor.getColumnIndex("period");
		course.setPeriod(cursor.getInt(index));
		index = cursor.getColumnIndex("sdate");
		course.setStartDate(cursor.getLong(index));
		index = cursor.getColumnIndex("edate");
		course.setEndDate(cursor.getLong(index));
		index = cursor.getColumnIndex("flags");
		course.setFlags(cursor.getLong(index));
		index = cursor.getColumnIndex("pausetime");
		course.setPauseTime(cursor.getLong(index));
		index = cursor.getColumnIndex("pausetotal");
		course.setPauseTotal(cursor.getLong(index));
		index = cursor.getColumnIndex("lastupdate");
		course.setLastUpdate(cursor.getLong(index));
		index = cursor.getColumnIndex("chkpoint");
		course.setChkPointNumber(cursor.getInt(index));
		index = cursor.getColumnIndex("distance");
		course.setDistanceToChkPoint(cursor.getLong(index));
		index = cursor.getColumnIndex("laps");
		course.setLapCount(cursor.getInt(index));
		index = cursor.getColumnIndex("lap");
		course.setCurrentLap(cursor.getInt(index));
		index = cursor.getColumnIndex("closest");
		course.setClosestTime(cursor.getLong(index));
		index = cursor.getColumnIndex("dtime");
		course.setDistanceStart(cursor.getLong(index));
		index = cursor.getColumnIndex("shortest");
		course.setShortestLap(cursor.getInt(index));
		index = cursor.getColumnIndex("timelimit");
		course.setTimeLimit(cursor.getLong(index));
		index = cursor.getColumnIndex("resultid");
		course.setWsResultId(cursor.getInt(index));
		index = cursor.getColumnIndex("wsracerid");
		course.setWsRacerId(cursor.getInt(index));
		index = cursor.getColumnIndex("cllat");
		course.setClosestLatitude(cursor.getInt(index));
		index = cursor.getColumnIndex("cllng");
		course.setClosestLongitude(cursor.getInt(index));
		index = cursor.getColumnIndex("expcp");
		course.setExpectedChkPoint(cursor.getInt(index));

		return course;		
	}

	/**
	 * Inserts only the course row; its locations and check points are written through their own
	 * insert methods with this course's new id.
	 */
	public long insertCourse(Course course) {
		long rowId;
		ContentValues values = initCourseContent(course);

		SQLiteDatabase db = this.getWritableDatabase();
		rowId = db.insert("course", null, values);
		if (rowId != -1) {
			course.setId(rowId);
		}
		return rowId;
	}

	public int updateCourse(Course course) {
		// Writes only the course row; location and check point rows stay as they are.
		ContentValues values = initCourseContent(course);

		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(course.getId()) };
		int rows = db.update("course", values,
				"_id=?", whereArgs);

		return rows;
	}

	// Get a course by id, including location and check points
	public Course getCourseById(long courseId) {
		// Loads with details, so this runs three queries: the course, its locations and its check
		// points.
		return getCourseById(courseId, true);
	}

	// Get a course by id, optionally including location and check points
	public Course getCourseById(long courseId, boolean getDetails) {
		String whereClause = "_id=?";
		String[] whereArgs = { String.valueOf(courseId) };

		return getCourse(whereClause, whereArgs, getDetails);
	}

	// Get a course for a given race
	public Course getCourseByRaceId(int wsRaceId) {
		// wsraceid is matched exactly, and if several courses carry it the first row SQLite
		// returns is used.
		String whereClause = "wsraceid=?";
		String[] whereArgs = { String.valueOf(wsRaceId) };

		return getCourse(whereClause, whereArgs, true);
	}

	// Delete an existing course
	public int deleteCourse(Course course) {
		if (course == null) {
			return 0;
		}

		String[] whereArgs = { String.valueOf(course.getId()) };

		// Detail rows are deleted before the course row and the object's lists are then set to
		// null, so code using this course afterwards must allow null lists. Returns the number of
		// course rows removed.
		SQLiteDatabase db = this.getWritableDatabase();
		// Delete course detail
		deleteLocations(course.getId());
		deleteCheckPoints(course.getId());
		course.setLocations(null);
		course.setCheckPoints(null);

		return db.delete("course",
				"_id=?", whereArgs);
	}

	// Find all courses for a racer. If no racer is specified, all courses will be returned
	public ArrayList<Course> findCourses(int racerId) {
		ArrayList<Course> courses = new ArrayList<Course>();

		String whereClause = null;
		String[] whereArgs = {};
		// A racerId of 0 leaves the where clause null and the argument array empty, which selects
		// every course; both cases list the newest _id first.
		if (racerId != 0) {
			whereArgs = new String[1];
			whereArgs[0] = String.valueOf(racerId);
			whereClause = "racerid=?"; 
		}

		SQLiteDatabase db = this.getWritableDatabase();
		try (Cursor cursor = db.query("course",
				DatabaseContract.CourseTable.QUERY_COLUMNS, whereClause, whereArgs,
				null, null, "_id DESC")) {
			while (cursor.moveToNext()) {
				Course course = initCourseFromCursor(cursor);
				courses.add(course);
			}
		}
		return courses;
	}

	// Find the first unfinished course for a racer - if any
	public Course findFirstUnfinishedCourse(int racerId) {
		// (flags & 0x3)=1 needs the value-1 bit set and the value-2 bit clear: flags 5 matches (5
		// & 3 = 1), flags 3 does not (3 & 3 = 3), and neither does 4.
		String whereClause = "racerid=? AND (flags & 0x3)=1";
		String[] whereArgs = new String[1];
		whereArgs[0] = String.valueOf(racerId);

		SQLiteDatabase db = this.getWritableDatabase();
		// The more recent courses will have a larger id
		try (Cursor cursor = db.query("course",
				DatabaseContract.CourseTable.QUERY_COLUMNS, whereClause, whereArgs,
				null, null, "_id DESC")) {
			// Only the first, highest-id row is used, and it is returned without locations or
			// check points.
			if (cursor.moveToNext()) {
				Course course = initCourseFromCursor(cursor);
				return course;
			}
		}
		return null;
	}

	// Get a course given a search criteria
	private Course getCourse(String whereClause, String[] whereArgs, boolean getDetails) {

		SQLiteDatabase db = this.getWritableDatabase();
		Course course = null;

		try (Cursor cursor = db.query("course",
				DatabaseContract.CourseTable.QUERY_COLUMNS, whereClause, whereArgs,
				null, null, null)) {

			if (cursor.moveToNext()) {
				course = initCourseFromCursor(cursor);
			}
		}
		// Details are read after the course cursor is closed, with two more queries keyed by the
		// course's own id.
		if (getDetails && course != null) {
			course.setLocations(getLocations(course.getId()));
			course.setCheckPoints(getCheckPoints(course.getId()));
		}

		return course;
	}

	///////////////////////////////////////////////////////////////////////////////////////	
	// Location
	///////////////////////////////////////////////////////////////////////////////////////
	// Insert a new location for a given course
	public long insertLocation(RacerLocation location) {
		// The course id is taken from the location object, so the course must already have its row
		// id.
		long rowId;

		ContentValues values = initLocationContent(location);

		SQLiteDatabase db = this.getWritableDatabase();
		rowId = db.insert("location", null, values);
		if (rowId != -1) {
			location.setId(rowId);
		}
		return rowId;
	}

	// Update an existing location
	public int updateLocation(RacerLocation location) {
		ContentValues values = initLocationContent(location);

		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(location.getId()) };
		int rows = db.update("location", values,
				"_id=?", whereArgs);
		return rows;
	}

	// delete an existing location
	public int deleteLocation(RacerLocation location) {
		if (location == null) {
			return 0;
		}

		String[] whereArgs = { String.valueOf(location.getId()) };

		SQLiteDatabase db = this.getWritableDatabase();

		return db.delete("location",
				"_id=?", whereArgs);
	}

	// Get all the locations for a given course
	public ArrayList<RacerLocation> getLocations(long courseId) {
		// A fromTime of 0 means no lower time bound, so every location of the course is returned.
		return getLocations(courseId, 0);
	}

	/**
	 * Counts the course's locations with one COUNT query instead of reading the rows.
	 */
	public long getLocationCount(long courseId) {
		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(courseId) };
		long numEntries = DatabaseUtils.queryNumEntries(db,
				"location",
				"courseid=?", whereArgs);
		return numEntries;
	}

	// Get the locations for a given course, optionally starting at a given time
	public ArrayList<RacerLocation> getLocations(long courseId, long fromTime) {
		String[] whereArgs;
		String whereClause;
		// A fromTime of 0 or below returns every location of the course; a positive value keeps
		// rows whose time is at or after it, so a point whose time equals fromTime is included.
		if (fromTime <= 0) {
			whereArgs = new String[1];
			whereArgs[0] = String.valueOf(courseId);
			whereClause = "courseid=?"; 
		} else {
			whereArgs = new String[2];
			whereArgs[0] = String.valueOf(courseId);
			whereArgs[1] = String.valueOf(fromTime);
			whereClause = "courseid=? AND time>=?"; 
		}
		ArrayList<RacerLocation> locations = new ArrayList<RacerLocation>();

		SQLiteDatabase db = this.getWritableDatabase();
		// Rows are ordered by ascending _id, the order in which ids were assigned, not by the time
		// column.
		try (Cursor cursor = db.query("location",
				DatabaseContract.LocationTable.QUERY_COLUMNS, whereClause, whereArgs,
				null, null, "_id ASC")) {

			while (cursor.moveToNext()) {
				RacerLocation location = new RacerLocation();
				int index = cursor.getColumnIndex("_id");
				location.setId(cursor.getLong(index));
				index = cursor.getColumnIndex("courseid");
				location.setCourseId(cursor.getLong(index));
				index = cursor.getColumnIndex("latitude");
				location.setLatitude(cursor.getDouble(index));
				index = cursor.getColumnIndex("longitude");
				location.setLongitude(cursor.getDouble(index));
				index = cursor.getColumnIndex("elevation");
				location.setElevation(cursor.getDouble(index));
				index = cursor.getColumnIndex("time");
				location.setTime(cursor.getLong(index));
				index = cursor.getColumnIndex("timestamp");
				location.setTimeStamp(cursor.getLong(index));
				index = cursor.getColumnIndex("type");
				location.setType(cursor.getInt(index));
				index = cursor.getColumnIndex("racetime");
				location.setRaceTime(cursor.getLong(index));
				index = cursor.getColumnIndex("number");
				location.setNumber(cursor.getInt(index));
				index = cursor.getColumnIndex("radius");
				location.setRadius(cursor.getDouble(index));
				index = cursor.getColumnIndex("lap");
				location.setLapNumber(cursor.getInt(index));

				locations.add(location);
			}
		}
		return locations;
	}

	// Delete locations for a course
	public int deleteLocations(long courseId) {
		String[] whereArgs = { String.valueOf(courseId) };

		SQLiteDatabase db = this.getWritableDatabase();

		// Removes every location of the course and returns how many went.
		return db.delete("location", 
				"courseid=?", whereArgs);
	}

	// Initialize a ContentValues from a location
	private ContentValues initLocationContent(RacerLocation location) {
		ContentValues values = new ContentValues();
		values.put("courseid", location.getCourseId());
		values.put("latitude", location.getLatitude());
		values.put("longitude", location.getLongitude());
		values.put("elevation", location.getElevation());
		values.put("time", location.getTime());
		values.put("timestamp", location.getTimeStamp());
		values.put("type", location.getType());
		values.put("racetime", location.getRaceTime());
		values.put("number", location.getNumber());
		values.put("radius", location.getRadius());
		values.put("lap", location.getLapNumber());

		return values;
	}

	///////////////////////////////////////////////////////////////////////////////////////	
	// Check Point
	///////////////////////////////////////////////////////////////////////////////////////
	// Insert a new check point for a given course
	public long insertCheckPoint(CheckPoint checkPoint) {
		long rowId;

		ContentValues values = initCheckPointContent(checkPoint);

		SQLiteDatabase db = this.getWritableDatabase();
		rowId = db.insert("chkpoint", null, values);
		if (rowId != -1) {
			checkPoint.setId(rowId);
		}
		return rowId;
	}

	// Update an existing check point
	public int updateCheckPoint(CheckPoint checkPoint) {
		ContentValues values = initCheckPointContent(checkPoint);

		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(checkPoint.getId()) };
		int rows = db.update("chkpoint", values,
				"_id=?", whereArgs);
		return rows;
	}

	// Get all the check points in a course
	public ArrayList<CheckPoint> getCheckPoints(long courseId) {
		ArrayList<CheckPoint> checkPoints = new ArrayList<CheckPoint>();

		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(courseId) };
		// Check points come back in ascending number, not in the order they were inserted.
		try (Cursor cursor = db.query("chkpoint",
				DatabaseContract.CheckPointTable.QUERY_COLUMNS, 
				"courseid=?", 
				whereArgs, null, null, "number ASC")) {

			while (cursor.moveToNext()) {
				CheckPoint checkPoint = new CheckPoint();
				int index = cursor.getColumnIndex("_id");
				checkPoint.setId(cursor.getLong(index));
				index = cursor.getColumnIndex("courseid");
				checkPoint.setCourseId(cursor.getLong(index));
				index = cursor.getColumnIndex("latitude");
				checkPoint.setLatitude(cursor.getDouble(index));
				index = cursor.getColumnIndex("longitude");
				checkPoint.setLongitude(cursor.getDouble(index));
				index = cursor.getColumnIndex("number");
				checkPoint.setNumber(cursor.getInt(index));
				index = cursor.getColumnIndex("radius");
				checkPoint.setRadius(cursor.getDouble(index));
				index = cursor.getColumnIndex("name");
				checkPoint.setName(cursor.getString(index));
				index = cursor.getColumnIndex("time");
				checkPoint.setTime(cursor.getLong(index));
				index = cursor.getColumnIndex("flags");
				checkPoint.setFlags(cursor.getLong(index));

				checkPoints.add(checkPoint);
			}
		}
		return checkPoints;
	}

	// Delete all check points for a course
	public int deleteCheckPoints(long courseId) {
		String[] whereArgs = { String.valueOf(courseId) };

		SQLiteDatabase db = this.getWritableDatabase();

		return db.delete("chkpoint", 
				"courseid=?", whereArgs);
	}

	// initialize a ContentValues from a check point
	private ContentValues initCheckPointContent(CheckPoint checkPoint) {
		ContentValues values = new ContentValues();
		values.put("courseid", checkPoint.getCourseId());
		values.put("latitude", checkPoint.getLatitude());
		values.put("longitude", checkPoint.getLongitude());
		values.put("number", checkPoint.getNumber());
		values.put("radius", checkPoint.getRadius());
		values.put("name", checkPoint.getName());
		values.put("time", checkPoint.getTime());
		values.put("flags", checkPoint.getFlags());

		return values;
	}
	///////////////////////////////////////////////////////////////////////////////////////	
	// Tap
	///////////////////////////////////////////////////////////////////////////////////////

	// Initialize a ContentValues from a tap
	private ContentValues initTapContent(Tap tap) {
		// Maps every tap column; getTaps and getTap read the same names back. The channel is
		// stored through toInteger, so a tap must have a non-null channel before it is written.
		ContentValues values = new ContentValues();
		values.put("seqnr", tap.getSequenceNumber());
		values.put("raceid", tap.getRaceId());
		values.put("racerid", tap.getRacerId());
		values.put("taptime", tap.getTapTime());
		values.put("bibtime", tap.getBibTime());
		values.put("lap", tap.getLapNumber());
		values.put("flags", tap.getFlags());
		values.put("rfid", tap.getRfidTag());
		values.put("channel", tap.getChannel().toInteger());
		values.put("reader", tap.getReader());
		values.put("antennaid", tap.getAntennaId());
		values.put("signal", tap.getSignalStrength());
		values.put("latitude", tap.getLatitude());
		values.put("longitude", tap.getLongitude());
		values.put("client", tap.getClient());
		values.put("battery", tap.getBattery());

		return values;
	}

	// Inserts a new  tap and updates next tap sequence # of the race with the specified id
	public void insertTap(Race race, Tap tap) {
		// Prepare values to update the race's next tap sequence
		ContentValues raceValues = new ContentValues();
		// The race's current sequence is read before the transaction starts, so nexttap receives
		// whatever currentSequence returns at this moment.
		raceValues.put("nexttap", race.currentSequence());
		String[] whereArgs = { String.valueOf(race.getId()) };

		// Convert into a map
		ContentValues tapValues = initTapContent(tap);

		SQLiteDatabase db = this.getWritableDatabase();
		// The tap insert and the nexttap update share one transaction: after a good insert the
		// race row is updated and the transaction marked, so both commit together. An exception,
		// or an insert returning -1, reaches endTransaction unmarked and rolls back. Inside an
		// outer transaction begun through beginTransaction, an unmarked inner one makes the outer
		// one roll back as well.
		db.beginTransaction();
		try {
			long rowId = db.insert("tap", null, tapValues);
			if (rowId != -1) {
				tap.setId(rowId);

				// The update's row count is not checked, so a race id with no row still lets the
				// tap commit.
				db.update("race", raceValues,
						"_id=?", whereArgs);  
				db.setTransactionSuccessful();
			}  
		} finally {
			db.endTransaction();
		} 
	}

	// Update an existing tap
	public int updateTap(Tap tap) {
		// Prepare values to update 
		ContentValues values = initTapContent(tap);

		// Rewrites every tap column of the row with tap.getId(); the race's nexttap is left alone.
		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(tap.getId()) };
		int rows = db.update("tap", values,
				"_id=?", whereArgs);
		return rows;
	}

	// Inserts a new  tap. We don't change the race's sequence
	public long insertTap(Tap tap) {
		// No transaction is started and only the tap row is written, so the race's stored nexttap
		// keeps its value.
		long rowId;

		// Convert into a map
		ContentValues tapValues = initTapContent(tap);

		SQLiteDatabase db = this.getWritableDatabase();
		rowId = db.insert("tap", null, tapValues);
		if (rowId != -1) {
			tap.setId(rowId);
		}
		return rowId;
	}

	// Get all taps for a race
	public ArrayList<Tap> getTaps(Race race) {
		ArrayList<Tap> taps = new ArrayList<Tap>();

		final String[] WhereArgs = {String.valueOf(race.getId())};
		SQLiteDatabase db = this.getWritableDatabase();
		// No order is requested, so taps come back in whatever order SQLite reads them; callers
		// needing sequence order must sort.
		try (Cursor cursor = db.query("tap",
				DatabaseContract.TapTable.QUERY_COLUMNS,
				"raceid=?", WhereArgs,
				null, null, null)) {

			while (cursor.moveToNext()) {
				int index = cursor.getColumnIndex("seqnr");
				int sequence = cursor.getInt(index);

				// Now that we have a sequence, we can create the tap object
				Tap tap = new Tap(sequence);
				// The race link and race id come from the argument rather than the row, which the
				// where clause guarantees to match.
				tap.setRace(race);
				tap.setRaceId(race.getId());

				index = cursor.getColumnIndex("_id");
				tap.setId(cursor.getLong(index));
				index = cursor.getColumnIndex("racerid");
				tap.setRacerId(cursor.getLong(index));
				index = cursor.getColumnIndex("lap");
				tap.setLapNumber(cursor.getInt(index));
				index = cursor.getColumnIndex("taptime");
				tap.setTapTime(cursor.getLong(index));
				index = cursor.getColumnIndex("bibtime");
				tap.setBibTime(cursor.getLong(index));
				index = cursor.getColumnIndex("flags");
				tap.setFlags(cursor.getLong(index));
				index = cursor.getColumnIndex("rfid");
				tap.setRfidTag(cursor.getString(index));
				index = cursor.getColumnIndex("channel");
				// PhotoCellChannel.fromInteger decodes the stored number, the inverse of the
				// toInteger in initTapContent.
				int nChannel = cursor.getInt(index);
				PhotoCellTimer.PhotoCellChannel channel 
				= PhotoCellTimer.PhotoCellChannel.fromInteger(nChannel);
				tap.setChannel(channel);
				index = cursor.getColumnIndex("reader");
				tap.setReader(cursor.getString(index));
				index = cursor.getColumnIndex("antennaid");
				tap.setAntennaId(cursor.getInt(index));
				index = cursor.getColumnIndex("signal");
				tap.setSignalStrength(cursor.getFloat(index));
				index = cursor.getColumnIndex("latitude");
				tap.setLatitude(cursor.getDouble(index));
				index = cursor.getColumnIndex("longitude");
				tap.setLongitude(cursor.getDouble(index));
				index = cursor.getColumnIndex("client");
				tap.setClient(cursor.getString(index));
				index = cursor.getColumnIndex("battery");
				tap.setBattery(cursor.getFloat(index));

				// Each tap is inflated against the race before it is added to the list.
				tap.inflate(race);

				taps.add(tap);
			}
		}
		return taps;
	}

	// Delete an existing tap
	public int deleteTap(long tapId) {
		String[] whereArgs = { String.valueOf(tapId) };

		SQLiteDatabase db = this.getWritableDatabase();

		return db.delete("tap",
				"_id=?", whereArgs);
	}

	// Get a tap given its race id and sequence #
	public Tap getTap(Race race, int sequence) {
		Tap tap = null;
		// Sequence numbers are matched within this race only; the first matching row is used and
		// null is returned when none exists.
		String[] whereArgs = { String.valueOf(race.getId()), String.valueOf(sequence) };

		SQLiteDatabase db = this.getWritableDatabase();

		try (Cursor cursor = db
				.query("tap",
						DatabaseContract.TapTable.QUERY_COLUMNS,
						"raceid=? AND seqnr=?", whereArgs,
								null, null, null)) {

			if (cursor.moveToNext()) {
				tap = new Tap(sequence);
				tap.setRace(race);
				tap.setRaceId(race.getId());

				int index = cursor.getColumnIndex("_id");
				tap.setId(cursor.getLong(index));
				index = cursor.getColumnIndex("racerid");
				tap.setRacerId(cursor.getLong(index));
				index = cursor.getColumnIndex("lap");
				tap.setLapNumber(cursor.getInt(index));
				index = cursor.getColumnIndex("taptime");
				tap.setTapTime(cursor.getLong(index));
				index = cursor.getColumnIndex("bibtime");
				tap.setBibTime(cursor.getLong(index));
				index = cursor.getColumnIndex("flags");
				tap.setFlags(cursor.getLong(index));
				index = cursor.getColumnIndex("rfid");
				tap.setRfidTag(cursor.getString(index));
				index = cursor.getColumnIndex("channel");
				int nChannel = cursor.getInt(index);
				PhotoCellTimer.PhotoCellChannel channel 
				= PhotoCellTimer.PhotoCellChannel.fromInteger(nChannel);
				tap.setChannel(channel);
				index = cursor.getColumnIndex("reader");
				tap.setReader(cursor.getString(index));
				index = cursor.getColumnIndex("antennaid");
				tap.setAntennaId(cursor.getInt(index));
				index = cursor.getColumnIndex("signal");
				tap.setSignalStrength(cursor.getFloat(index));
				index = cursor.getColumnIndex("latitude");
				tap.setLatitude(cursor.getDouble(index));
				index = cursor.getColumnIndex("longitude");
				tap.setLongitude(cursor.getDouble(index));
				index = cursor.getColumnIndex("client");
				tap.setClient(cursor.getString(index));
				index = cursor.getColumnIndex("battery");
				tap.setBattery(cursor.getFloat(index));

				tap.inflate(race);
			}
		}
		return tap;
	}

	///////////////////////////////////////////////////////////////////////////////////////	
	// Distance
	///////////////////////////////////////////////////////////////////////////////////////

	// Initialize a ContentValues from a Distance
	private ContentValues initDistanceContent(Distance distance) {
		// Several fields are written through underscore accessors such as _getLapCount and
		// _getTimedLaps, and getDistances restores them with setLapCount, _setTimedLaps and the
		// like.
		ContentValues values = new ContentValues();
		values.put("raceid", distance.getRaceId());
		values.put("name", distance.getName());
		values.put("lapcount", distance._getLapCount());
		values.put("lastlap", distance.getLastLap());
		values.put("length", distance.getLength());
		values.put("laplength", distance.getLapLength());
		values.put("timedlaps", distance._getTimedLaps());
		values.put("skippedlaps", distance._getSkippedLaps());
		values.put("penaltycount", distance._getPenaltyCount());
		values.put("penaltytime", distance.getPenaltyTime());
		values.put("eventid", distance.getEventId());
		values.put("flags", distance.getFlags());
		values.put("duration", distance.getDuration());

		return values;
	}

	// Insert a new Distance. If successful, will set the distance's
	// id to the returned row Id
	public long insertDistance(Distance distance) {
		long rowId;

		distance.deflate();

		// Convert the Distance into a map
		ContentValues values = initDistanceContent(distance);

		SQLiteDatabase db = this.getWritableDatabase();
		rowId = db.insert("distance", null, values);
		if (rowId != -1) {
			distance.setId(rowId);
		}
		return rowId;
	}

	// Update an existing Distance
	public int updateDistance(Distance distance) {
		// Rewrites every distance column after deflate; returns 0 when the id has no row.
		distance.deflate();

		ContentValues values = initDistanceContent(distance);

		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(distance.getId()) };
		int rows = db.update("distance", values,
				"_id=?", whereArgs);
		return rows;
	}

	// Deletes an existing Distance
	public int deleteDistance(long distanceId) {
		// Removes only the distance row; racers and waves that store this distance id keep it.
		String[] whereArgs = { String.valueOf(distanceId) };

		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete("distance",
				"_id=?", whereArgs);
	}

	// Get all distances for a race
	public ArrayList<Distance> getDistances(Race race) {
		ArrayList<Distance> distances = new ArrayList<Distance>();

		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(race.getId())};
		// Each distance is built with the race and its stored name, given the race link again,
		// then filled from the remaining columns; inflate runs after it is added to the list.
		try (Cursor cursor = db.query("distance",
				DatabaseContract.DistanceTable.QUERY_COLUMNS,
				"raceid=?", whereArgs,
				null, null, null)) {

			while (cursor.moveToNext()) {

				int index = cursor.getColumnIndex("name");
				String name = cursor.getString(index);

				Distance distance = new Distance(race, name);

				distance.setRace(race);

				index = cursor.getColumnIndex("_id");
				distance.setId(cursor.getLong(index));
				index = cursor.getColumnIndex("lapcount");
				distance.setLapCount(cursor.getInt(index));
				index = cursor.getColumnIndex("lastlap");
				distance.setLastLap(cursor.getInt(index));
				index = cursor.getColumnIndex("length");
				distance.setLength(cursor.getDouble(index));
				index = cursor.getColumnIndex("laplength");
				distance.setLapLength(cursor.getDouble(index));
				index = cursor.getColumnIndex("penaltycount");
				distance.setPenaltyCount(cursor.getInt(index));
				index = cursor.getColumnIndex("penaltytime");
				distance.setPenaltyTime(cursor.getInt(index));
				index = cursor.getColumnIndex("eventid");
				distance.setEventId(cursor.getInt(index));
				index = cursor.getColumnIndex("timedlaps");
				distance._setTimedLaps(cursor.getString(index));
				index = cursor.getColumnIndex("skippedlaps");
				distance._setSkippedLaps(cursor.getString(index));
				index = cursor.getColumnIndex("flags");
				distance.setFlags(cursor.getLong(index));
				index = cursor.getColumnIndex("duration");
				distance.setDuration(cursor.getLong(index));

				distances.add(distance);

				distance.inflate(race);
			}
		}
		return distances;
	}

	///////////////////////////////////////////////////////////////////////////////////////	
	// Category
	///////////////////////////////////////////////////////////////////////////////////////

	// Initialize a ContentValues from a Category
	private ContentValues initCategoryContent(Category category) {
		// Only the race id and the name are stored for a category.
		ContentValues values = new ContentValues();
		values.put("raceid", category.getRaceId());
		values.put("name", category.getName());

		return values;
	}

	// Insert a new Category. If successful, will set the category's
	// id to the returned row Id
	public long insertCategory(Category category) {
		long rowId;

		category.deflate();

		// Convert the category into a map
		ContentValues values = initCategoryContent(category);

		SQLiteDatabase db = this.getWritableDatabase();
		rowId = db.insert("category", null, values);
		if (rowId != -1) {
			category.setId(rowId);
		}
		return rowId;
	}

	// Update an existing category
	public int updateCategory(Category category) {
		category.deflate();

		ContentValues values = initCategoryContent(category);

		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(category.getId()) };
		int rows = db.update("category",
				values, "_id=?",
				whereArgs);
		return rows;
	}

	// Deletes an existing category
	public int deleteCategory(long categoryId) {
		String[] whereArgs = { String.valueOf(categoryId) };

		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete("category",
				"_id=?", whereArgs);
	}

	// Get all categories for a race
	public ArrayList<Category> getCategories(Race race) {
		ArrayList<Category> categories = new ArrayList<Category>();

		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(race.getId())};
		try (Cursor cursor = db.query("category",
				DatabaseContract.CategoryTable.QUERY_COLUMNS,
				"raceid=?", whereArgs,
				null, null, null)) {

			while (cursor.moveToNext()) {

				int index = cursor.getColumnIndex("name");
				String name = cursor.getString(index);

				// Only the name and _id are read from the row; inflate then links the category to
				// the race.
				Category category = new Category(race, name);

				category.setRace(race);

				index = cursor.getColumnIndex("_id");
				category.setId(cursor.getLong(index));

				categories.add(category);

				category.inflate(race);
			}
		}
		return categories;
	}

	///////////////////////////////////////////////////////////////////////////////////////	
	// Wave
	///////////////////////////////////////////////////////////////////////////////////////

	// Initialize a ContentValues from a Wave
	private ContentValues initWaveContent(Wave wave) {
		// The distance and category links are stored by id, and getWaves reads them back through
		// setDistanceId and setCategoryId.
		ContentValues values = new ContentValues();
		values.put("raceid", wave.getRaceId());
		values.put("name", wave.getName());
		values.put("type", wave.getType());
		values.put("distance", wave.getDistanceId());
		values.put("category", wave.getCategoryId());
		values.put("interval", wave.getInterval());
		values.put("status", wave.getStatus());
		values.put("starttime", wave.getStartTime());

		return values;
	}

	// Insert a new Wave. If successful, will set the wave's
	// id to the returned row Id
	public long insertWave(Wave wave) {
		long rowId;

		wave.deflate();

		// Convert the wave into a map
		ContentValues values = initWaveContent(wave);

		SQLiteDatabase db = this.getWritableDatabase();
		rowId = db.insert("wave", null, values);
		if (rowId != -1) {
			wave.setId(rowId);
		}
		return rowId;
	}

	// Update an existing wave
	public int updateWave(Wave wave) {
		wave.deflate();

		ContentValues values = initWaveContent(wave);

		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(wave.getId()) };
		int rows = db.update("wave",
				values, "_id=?",
				whereArgs);
		return rows;
	}

	// Deletes an existing wave
	public int deleteWave(long waveId) {
		String[] whereArgs = { String.valueOf(waveId) };

		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete("wave",
				"_id=?", whereArgs);
	}

	// Get all waves for a race
	public ArrayList<Wave> getWaves(Race race) {
		ArrayList<Wave> waves = new ArrayList<Wave>();

		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(race.getId())};
		try (Cursor cursor = db.query("wave",
				DatabaseContract.WaveTable.QUERY_COLUMNS,
				"raceid=?", whereArgs,
				null, null, null)) {

			while (cursor.moveToNext()) {

				int index = cursor.getColumnIndex("name");
				String name = cursor.getString(index);

				// Each wave is built with the race and its stored name, filled from its columns,
				// added, and then inflated against the race.
				Wave wave = new Wave(race, name);

				wave.setRace(race);

				index = cursor.getColumnIndex("_id");
				wave.setId(cursor.getLong(index));
				index = cursor.getColumnIndex("type");
				wave.setType(cursor.getInt(index));
				index = cursor.getColumnIndex("distance");
				wave.setDistanceId(cursor.getLong(index));
				index = cursor.getColumnIndex("category");
				wave.setCategoryId(cursor.getLong(index));
				index = cursor.getColumnIndex("interval");
				wave.setInterval(cursor.getInt(index));
				index = cursor.getColumnIndex("status");
				wave.setStatus(cursor.getInt(index));
				index = cursor.getColumnIndex("starttime");
				wave.setStartTime(cursor.getLong(index));

				waves.add(wave);

				wave.inflate(race);
			}
		}
		return waves;
	}

	///////////////////////////////////////////////////////////////////////////////////////	
	// Team
	///////////////////////////////////////////////////////////////////////////////////////
	// Initialize a ContentValues from a Team
	private ContentValues initTeamContent(Team team) {
		ContentValues values = new ContentValues();
		values.put("raceid", team.getRaceId());
		values.put("name", team.getName());
		// The team type is stored as an integer and is what getTeams filters on, so both team
		// kinds share this table.
		values.put("type", team.getType().toInteger());
		values.put("wsteamid", team.getWsTeamId());

		return values;
	}

	// Insert a new Team. If successful, will set the team's
	// id to the returned row Id. 
	public long insertTeam(Team team) {
		long rowId;

		team.deflate();

		ContentValues values = initTeamContent(team);

		SQLiteDatabase db = this.getWritableDatabase();
		rowId = db.insert("team", null, values);
		if (rowId != -1) {
			team.setId(rowId);
		}
		return rowId;
	}

	// Update an existing team
	public int updateTeam(Team team) {
		// Writes the same four columns as insertTeam but does not call deflate first.
		ContentValues values = initTeamContent(team);

		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(team.getId()) };
		int rows = db.update("team",
				values, "_id=?",
				whereArgs);
		return rows;
	}

	// Update the Web Scorer id of an existing team
	public int updateTeamPostData(Team team) {
		ContentValues values = new ContentValues();

		// Only wsteamid is written; the name, type and race id stay as stored.
		values.put("wsteamid", team.getWsTeamId());

		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(team.getId()) };
		int rows = db.update("team",
				values, "_id=?",
				whereArgs);
		return rows;
	}

	// Deletes an existing team
	public int deleteTeam(long teamId) {
		String[] whereArgs = { String.valueOf(teamId) };

		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete("team",
				"_id=?", whereArgs);
	}

	// Get all teams for a race
	public ArrayList<Team> getTeams(Race race, Team.TeamType type) {
		ArrayList<Team> teams = new ArrayList<Team>();

		SQLiteDatabase db = this.getWritableDatabase();
		// Both the race and the team type must match, so each call returns one kind of team.
		String[] whereArgs = { String.valueOf(race.getId()),
				String.valueOf(type.toInteger())};
		try (Cursor cursor = db.query("team",
				DatabaseContract.TeamTable.QUERY_COLUMNS,
				"raceid=? AND type=?",
						whereArgs, null, null, null)) {

			while (cursor.moveToNext()) {

				int index = cursor.getColumnIndex("name");
				String name = cursor.getString(index);

				Team team = new Team(race, name);

				index = cursor.getColumnIndex("_id");
				team.setId(cursor.getLong(index));
				index = cursor.getColumnIndex("type");
				team.setType(Team.TeamType.fromInteger(cursor.getInt(index)));
				index = cursor.getColumnIndex("wsteamid");
				team.setWsTeamId(cursor.getInt(index));

				teams.add(team);

				team.inflate(race);
			}
		}
		return teams;
	}

	// Get all team members of a team in a race
	public ArrayList<Long> getTeamMemberIds(long teamId) {
		ArrayList<Long> racerIds = new ArrayList<Long>();

		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(teamId) };
		String[] columns = { "_id" };
		// Returns the ids of every racer row whose team column holds this id, whatever the racer
		// type, since no type filter is applied.
		try (Cursor cursor = db.query("racer",
				columns, "team=?", whereArgs, 
				null, null, null)) {
			while (cursor.moveToNext()) {
				int idIndex = cursor.getColumnIndex("_id");
				long id = cursor.getLong(idIndex);
				racerIds.add(id);
			}
		}
		return racerIds;
	}

	// Get all team members of a team in a race. Only minimal racer info is provided,
	// just enough for team scoring
	public ArrayList<Racer> getTeamMembers(Race race, long teamId) {
		// Uses the ordinary Racer type, so this overload never returns relay members or other
		// racer types.
		return getTeamMembers(race, teamId, Racer.RacerType.Racer.toInteger());
	}

	public ArrayList<Racer> getTeamMembers(Race race, long teamId, int type) {
		ArrayList<Racer> racers = new ArrayList<Racer>();

		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(teamId), String.valueOf(type) };
		String[] columns = { "_id",
				"type", 
				"name", 
				"bib",
				"anbib",
				"wsracerid",
				"team", 
				"leg", 
				"rifd",
				"rifd2"};
		// Only ten columns are read, and each row becomes a plain Racer bound to the race rather
		// than the class newRacer would pick; the racers are not inflated.
		try (Cursor cursor = db.query("racer", columns, 
				"team=? AND type=?", whereArgs,
						null, null, null)) {
			while (cursor.moveToNext()) {
				Racer racer = new Racer(race);
				int index = cursor.getColumnIndex("_id");
				racer.setId(cursor.getLong(index));
				index = cursor.getColumnIndex("type");
				racer.setType(Racer.RacerType.fromInteger(cursor.getInt(index)));
				index = cursor.getColumnIndex("name");
				racer.setName(cursor.getString(index));
				index = cursor.getColumnIndex("bib");
				racer.setIntBib(cursor.getInt(index));
				index = cursor.getColumnIndex("anbib");
				racer.setTextBib(cursor.getString(index));
				index = cursor.getColumnIndex("wsracerid");
				racer.setWsRacerId(cursor.getInt(index));
				index = cursor.getColumnIndex("team");
				racer.setTeamId(cursor.getLong(index));
				index = cursor.getColumnIndex("leg");
				racer.setRelayLeg(cursor.getInt(index));
				index = cursor.getColumnIndex("rifd");
				racer.setRfidTag(cursor.getString(index));
				index = cursor.getColumnIndex("rifd2");
				racer.setRfidTag2(cursor.getString(index));

				racers.add(racer);
			}
		}

		return racers;
	}

	///////////////////////////////////////////////////////////////////////////////////////	
	// TeamScoring
	///////////////////////////////////////////////////////////////////////////////////////

	// Initialize a ContentValues from a TeamScoring 
	private ContentValues initTeamScoringContent(TeamScoring teamScoring) {
		// All team scoring settings for a race live in one row, and getTeamScoring reads the first
		// row it finds for the race.
		ContentValues values = new ContentValues();
		values.put("raceid", teamScoring.getRaceId());
		values.put("type", teamScoring.getType());
		values.put("options", teamScoring.getOptions());
		values.put("displayoptions", teamScoring.getDisplayOptions());
		values.put("scoringmembers", teamScoring.getScoringMembers());
		values.put("displacers", teamScoring.getMaxDisplacers());
		values.put("pointsforfirst", teamScoring.getPointsForFirst());
		values.put("minmembers", teamScoring.getMinMembers());
		values.put("combinetype", teamScoring.getCombineType());

		return values;
	}

	// Insert a teamScoring. If successful, will set it's
	// id to the returned row Id. 
	public long insertTeamScoring(TeamScoring teamScoring) {
		long rowId;

		teamScoring.deflate();

		ContentValues values = initTeamScoringContent(teamScoring);

		SQLiteDatabase db = this.getWritableDatabase();
		rowId = db.insert("teamscoring", null, values);
		if (rowId != -1) {
			teamScoring.setId(rowId);
		}
		return rowId;
	}

	// Update an existing teamScoring
	public int updateTeamScoring(TeamScoring teamScoring) {
		teamScoring.deflate();

		ContentValues values = initTeamScoringContent(teamScoring);

		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(teamScoring.getId()) };
		int rows = db.update("teamscoring",
				values, "_id=?",
				whereArgs);
		return rows;
	}

	// Deletes an existing teamScoring
	public int deleteTeamScoring(long teamScoringId) {
		String[] whereArgs = { String.valueOf(teamScoringId) };

		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete("teamscoring",
				"_id=?", whereArgs);
	}

	// Get a team scoring for a race
	public TeamScoring getTeamScoring(Race race) {
		TeamScoring teamScoring = null;
		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(race.getId())};
		try (Cursor cursor = db.query("teamscoring",
				DatabaseContract.TeamScoringTable.QUERY_COLUMNS,
				"raceid=?", whereArgs,
				null, null, null)) {

			// Only the first matching row is used; a race with no row gives null and no custom
			// points are read.
			if (cursor.moveToNext()) {
				teamScoring = new TeamScoring(race);

				int index = cursor.getColumnIndex("_id");
				teamScoring.setId(cursor.getLong(index));
				index = cursor.getColumnIndex("raceid");
				teamScoring.setRaceId(cursor.getLong(index));
				index = cursor.getColumnIndex("type");
				teamScoring.setType(cursor.getInt(index));
				index = cursor.getColumnIndex("options");
				teamScoring.setOptions(cursor.getLong(index));
				index = cursor.getColumnIndex("displayoptions");
				teamScoring.setDisplayOptions(cursor.getLong(index));
				index = cursor.getColumnIndex("scoringmembers");
				teamScoring.setScoringMembers(cursor.getInt(index));
				index = cursor.getColumnIndex("displacers");
				teamScoring.setMaxDisplacers(cursor.getInt(index));
				index = cursor.getColumnIndex("pointsforfirst");
				teamScoring.setPointsForFirst(cursor.getInt(index));
				index = cursor.getColumnIndex("minmembers");
				teamScoring.setMinMembers(cursor.getInt(index));
				index = cursor.getColumnIndex("combinetype");
				teamScoring.setCombineType(cursor.getInt(index));

				teamScoring.inflate();
			}
		}
		if (teamScoring != null) {
			// Custom points are read after the settings cursor is closed and are keyed by race id,
			// not by the team scoring row id.
			SparseIntArray customPoints = getCustomPoints(teamScoring);
			teamScoring.setCustomPoints(customPoints);
		}

		return teamScoring;
	}

	///////////////////////////////////////////////////////////////////////////////////////	
	// Points
	///////////////////////////////////////////////////////////////////////////////////////

	// Initialize a ContentValues for a points item
	private ContentValues initCustomPointsContent(TeamScoring teamScoring, int place, int points) {
		// One points row per place, tied to the race id of the team scoring.
		ContentValues values = new ContentValues();
		values.put("raceid", teamScoring.getRaceId());
		values.put("place", place);
		values.put("points", points);
		return values;
	}

	// Insert custom points for a teamScoring. Previous custom points
	// are first deleted.
	public long insertCustomPoints(TeamScoring teamScoring) {
		ContentValues values;

		SQLiteDatabase db = this.getWritableDatabase();

		String[] whereArgs = {String.valueOf(teamScoring.getRaceId())};
		// Every existing points row of the race is deleted before the new set is written, so
		// afterwards the table holds exactly the current map.
		db.delete("points",
				"raceid=?",
				whereArgs);

		// Now we can add all our custom points back
		SparseIntArray customPoints = teamScoring.getCustomPoints();

		// SparseIntArray keeps its keys sorted, so rows go in by ascending place. Example: {1: 10,
		// 2: 8, 3: 6} removes the old rows and inserts three. The return value is the map size,
		// not a count of successful inserts, and the delete and inserts share no transaction of
		// their own.
		for (int i = 0; i < customPoints.size(); i++) {
			values = initCustomPointsContent(teamScoring, customPoints.keyAt(i), customPoints.valueAt(i));
			db.insert("points", null, values);
		}
		return customPoints.size();
	}

	// Get custom points for a team scoring
	public SparseIntArray getCustomPoints(TeamScoring teamScoring) {
		SparseIntArray customPoints = new SparseIntArray();

		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(teamScoring.getRaceId()) };
		try (Cursor cursor = db.query("points",
				DatabaseContract.PointsTable.QUERY_COLUMNS,
				"raceid=?", whereArgs,
				null, null, "place ASC")) {
			while (cursor.moveToNext()) {
				int index = cursor.getColumnIndex("place");
				int place = cursor.getInt(index);
				index = cursor.getColumnIndex("points");
				int points = cursor.getInt(index);

				// If two rows share a place, put replaces the earlier value, so the row read last
				// wins.
				customPoints.put(place, points);
			}
		}
		return customPoints;
	}

	///////////////////////////////////////////////////////////////////////////////////////	
	// Penalty
	///////////////////////////////////////////////////////////////////////////////////////	
	// Initialize a ContentValues from a Penalty
	private ContentValues initPenaltyContent(Penalty penalty) {
		// One penalty settings row per race, holding only its type and options.
		ContentValues values = new ContentValues();
		values.put("raceid", penalty.getRaceId());
		values.put("type", penalty.getType());
		values.put("options", penalty.getOptions());

		return values;
	}

	// Insert a new penalty. If successful, will set it's
	// id to the returned row Id. 
	public long insertPenalty(Penalty penalty) {
		long rowId;

		penalty.deflate();

		ContentValues values = initPenaltyContent(penalty);

		SQLiteDatabase db = this.getWritableDatabase();
		rowId = db.insert("penalty", null, values);
		if (rowId != -1) {
			penalty.setId(rowId);
		}
		return rowId;
	}

	// Update an existing penalty
	public int updatePenalty(Penalty penalty) {
		penalty.deflate();

		ContentValues values = initPenaltyContent(penalty);

		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(penalty.getId()) };
		int rows = db.update("penalty",
				values, "_id=?",
				whereArgs);
		return rows;
	}

	// Deletes an existing penalty
	public int deletePenalty(long penaltyId) {
		String[] whereArgs = { String.valueOf(penaltyId) };

		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete("penalty",
				"_id=?", whereArgs);
	}

	// Get a penalty for a race
	public Penalty getPenalty(Race race) {
		Penalty penalty = null;

		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(race.getId())};
		try (Cursor cursor = db.query("penalty",
				DatabaseContract.PenaltyTable.QUERY_COLUMNS,
				"raceid=?", whereArgs,
				null, null, null)) {

			// The first row for the race is used; null means the race has no penalty settings.
			if (cursor.moveToNext()) {
				penalty = new Penalty(race);

				int index = cursor.getColumnIndex("_id");
				penalty.setId(cursor.getLong(index));
				index = cursor.getColumnIndex("raceid");
				penalty.setRaceId(cursor.getLong(index));
				index = cursor.getColumnIndex("type");
				penalty.setType(cursor.getInt(index));
				index = cursor.getColumnIndex("options");
				penalty.setOptions(cursor.getLong(index));

				penalty.inflate();
			}
		}
		return penalty;
	}

	///////////////////////////////////////////////////////////////////////////////////////	
	// Handicap
	///////////////////////////////////////////////////////////////////////////////////////

	// Initialize a ContentValues from a Handicap
	private ContentValues initHandicapContent(Handicap handicap) {
		// Stores the type, options, both factors and the auto mode for a race; the factors are
		// doubles and are read back with getDouble.
		ContentValues values = new ContentValues();
		values.put("raceid", handicap.getRaceId());
		values.put("type", handicap.getType());
		values.put("options", handicap.getOptions());
		values.put("afactor", handicap.getaFactor());
		values.put("bfactor", handicap.getbFactor());
		values.put("amode", handicap.getAutoMode());

		return values;
	}

	// Insert a new handicap. If successful, will set it's
	// id to the returned row Id. 
	public long insertHandicap(Handicap handicap) {
		long rowId;

		handicap.deflate();

		ContentValues values = initHandicapContent(handicap);

		SQLiteDatabase db = this.getWritableDatabase();
		rowId = db.insert("handicap", null, values);
		if (rowId != -1) {
			handicap.setId(rowId);
		}
		return rowId;
	}

	// Update an existing handicap
	public int updateHandicap(Handicap handicap) {
		handicap.deflate();

		ContentValues values = initHandicapContent(handicap);

		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(handicap.getId()) };
		int rows = db.update("handicap",
				values, "_id=?",
				whereArgs);
		return rows;
	}

	// Deletes an existing handicap
	public int deleteHandicap(long handicapId) {
		String[] whereArgs = { String.valueOf(handicapId) };

		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete("handicap",
				"_id=?", whereArgs);
	}

	// Get a handicap for a race
	public Handicap getHandicap(Race race) {
		Handicap handicap = null;

		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(race.getId()) };
		try (Cursor cursor = db.query("handicap",
				DatabaseContract.HandicapTable.QUERY_COLUMNS,
				"raceid=?", whereArgs,
				null, null, null)) {

			// First row only; null when the race has no handicap row.
			if (cursor.moveToNext()) {
				handicap = new Handicap(race);

				int index = cursor.getColumnIndex("_id");
				handicap.setId(cursor.getLong(index));
				index = cursor.getColumnIndex("raceid");
				handicap.setRaceId(cursor.getLong(index));
				index = cursor.getColumnIndex("type");
				handicap.setType(cursor.getInt(index));
				index = cursor.getColumnIndex("options");
				handicap.setOptions(cursor.getLong(index));
				index = cursor.getColumnIndex("afactor");
				handicap.setaFactor(cursor.getDouble(index));
				index = cursor.getColumnIndex("bfactor");
				handicap.setbFactor(cursor.getDouble(index));
				index = cursor.getColumnIndex("amode");
				handicap.setAutoMode(cursor.getInt(index));

				handicap.inflate();
			}
		}
		return handicap;
	}

	///////////////////////////////////////////////////////////////////////////////////////	
	// RacerPenalty
	///////////////////////////////////////////////////////////////////////////////////////
	// Initialize a ContentValues from a RacerPenalty
	private ContentValues initRacerPenaltyContent(RacerPenalty penalty) {
		// Each racer penalty row records its race, its racer, a number and a double value.
		ContentValues values = new ContentValues();
		values.put("raceid", penalty.getRaceId());
		values.put("racerid", penalty.getRacerId());
		values.put("number", penalty.getNumber());
		values.put("value", penalty.getValue());

		return values;
	}

	// Insert a new racer penalty. If successful, will set it's
	// id to the returned row Id. 
	public long insertRacerPenalty(RacerPenalty penalty) {
		long rowId;

		penalty.deflate();

		ContentValues values = initRacerPenaltyContent(penalty);

		SQLiteDatabase db = this.getWritableDatabase();
		rowId = db.insert("racerpenalty", null, values);
		if (rowId != -1) {
			penalty.setId(rowId);
		}
		return rowId;
	}

	// Update an existing racer penalty
	public int updateRacerPenalty(RacerPenalty penalty) {
		penalty.deflate();

		ContentValues values = initRacerPenaltyContent(penalty);

		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(penalty.getId()) };
		int rows = db.update("racerpenalty",
				values, "_id=?",
				whereArgs);
		return rows;
	}

	// Deletes an existing racer penalty
	public int deleteRacerPenalty(long racerPenaltyId) {
		String[] whereArgs = { String.valueOf(racerPenaltyId) };

		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete("racerpenalty",
				"_id=?", whereArgs);
	}

	// Get all penalties for a racer
	public ArrayList<RacerPenalty> getPenalties(Racer racer) {
		ArrayList<RacerPenalty> penalties = new ArrayList<RacerPenalty>();

		SQLiteDatabase db = this.getWritableDatabase();
		// Both race and racer must match, so penalties from another race never mix in; no order is
		// requested.
		String[] whereArgs = { String.valueOf(racer.getRaceId()),
				String.valueOf(racer.getId())};
		try (Cursor cursor = db.query("racerpenalty",
				DatabaseContract.RacerPenaltyTable.QUERY_COLUMNS,
				"raceid=? AND racerid=?",
						whereArgs, null, null, null)) {

			while (cursor.moveToNext()) {

				RacerPenalty penalty = new RacerPenalty(racer);

				int index = cursor.getColumnIndex("_id");
				penalty.setId(cursor.getLong(index));
				index = cursor.getColumnIndex("raceid");
				penalty.setRaceId(cursor.getLong(index));
				index = cursor.getColumnIndex("racerid");
				penalty.setRacerId(cursor.getLong(index));
				index = cursor.getColumnIndex("number");
				penalty.setNumber(cursor.getInt(index));
				index = cursor.getColumnIndex("value");
				penalty.setValue(cursor.getDouble(index));

				penalties.add(penalty);

				// Each penalty is inflated after it is added to the list.
				penalty.inflate();
			}
		}
		return penalties;
	}

	///////////////////////////////////////////////////////////////////////////////////////	
	// Series
	///////////////////////////////////////////////////////////////////////////////////////

	// Initialize a ContentValues from a Series
	private ContentValues initSeriesContent(Series series) {
		// seriesid holds the Series object's own id, which is its row id in the race table, so
		// settings, races and results are all found through that id.
		ContentValues values = new ContentValues();
		values.put("seriesid", series.getId());
		values.put("calcflags", series.getCalcFlags());
		values.put("flags", series.getSeriesFlags());
		values.put("bestraces", series.getBestRaces());
		values.put("minqualify", series.getMinToQualify());
		values.put("numraces", series.getNumRaces());
		values.put("pointstype", series.getPointsType());
		values.put("resultranking", series.getResultRanking());

		return values;
	}

	// Insert a new series. If successful, will set its
	// series table id to the returned row Id
	public long insertSeries(Series series) {
		long rowId;

		ContentValues values = initSeriesContent(series);

		SQLiteDatabase db = this.getWritableDatabase();
		rowId = db.insert("series", null, values);
		if (rowId != -1) {
			// The series table's own row id is kept apart through setSeriesTableId because getId
			// already holds the race row id.
			series.setSeriesTableId(rowId);
		}
		return rowId;
	}

	// Update an existing series. 
	public long updateSeries(Series series) {
		ContentValues values = initSeriesContent(series);

		String[] whereArgs = { String.valueOf(series.getId()) };
		SQLiteDatabase db = this.getWritableDatabase();
		// Matched by seriesid rather than by the series table row id, so every series row for this
		// race is rewritten; returns the rows changed.
		long rows = db.update("series", values,
				"seriesid=?", whereArgs);  
		return rows;
	}

	// Get all the data for a series, including result sets, races and race results
	private Series populateSeriesData(Series series) {
		// Fills the Series from its settings row, then result sets with their results, series
		// races and per-racer race results. The last two link rows to racers, so racers must
		// already be loaded into the series.
		String[] whereArgs = { String.valueOf(series.getId()) };
		SQLiteDatabase db = this.getWritableDatabase();

		try (Cursor cursor = db.query("series",
				DatabaseContract.SeriesTable.QUERY_COLUMNS,
				"seriesid=?", whereArgs, 
				null, null, null)) {

			// A missing settings row leaves those fields as they were; the result sets, races and
			// racer results are still loaded.
			if (cursor.moveToNext()) {

				int index = cursor.getColumnIndex("_id");
				series.setSeriesTableId(cursor.getLong(index));
				index = cursor.getColumnIndex("calcflags");
				series.setCalcFlags(cursor.getLong(index));
				index = cursor.getColumnIndex("flags");
				series.setSeriesFlags(cursor.getLong(index));
				index = cursor.getColumnIndex("bestraces");
				series.setBestRaces(cursor.getInt(index));
				index = cursor.getColumnIndex("minqualify");
				series.setMinToQualify(cursor.getInt(index));
				index = cursor.getColumnIndex("numraces");
				series.setNumRaces(cursor.getInt(index));
				index = cursor.getColumnIndex("pointstype");
				series.setPointsType(cursor.getInt(index));
				index = cursor.getColumnIndex("resultranking");
				series.setResultRanking(cursor.getInt(index));
			}
			// These three loads run while the settings cursor is still open and reuse the same
			// database and argument array.
			getSeriesResultSets(series, db, whereArgs);
			getSeriesRaces(series, db, whereArgs);
			getSeriesRaceResults(series, db);
		}

		return series;
	}

	// Get result sets for a series
	private void getSeriesResultSets(Series series, SQLiteDatabase db, String[] whereArgs) {

		try (Cursor cursor = db.query("seriesresultsets",
				DatabaseContract.SeriesResultSetTable.QUERY_COLUMNS,
				"seriesid=?", whereArgs, 
				null, null, null)) {

			// Each result set is added to the series as it is read; its results are loaded after
			// this cursor closes, set by set.
			while (cursor.moveToNext()) {
				SeriesResultSet resultSet = new SeriesResultSet(series.getId());

				int index = cursor.getColumnIndex("_id");
				resultSet.setId(cursor.getLong(index));
				index = cursor.getColumnIndex("category");
				resultSet.setCategory(cursor.getString(index));
				index = cursor.getColumnIndex("distance");
				resultSet.setDistance(cursor.getString(index));
				index = cursor.getColumnIndex("gender");
				resultSet.setGender(cursor.getString(index));

				series.addSeriesResultSet(resultSet);
			}
		}

		// Get series results for the set
		for (SeriesResultSet resultSet : series.getResultSets()) {
			// One query per result set, matching both the series id and the set id; the loop
			// covers every set the Series holds at this point.
			String[] args = new String[2];
			args[0] = String.valueOf(series.getId());
			args[1] = String.valueOf(resultSet.getId());
			try (Cursor cursor = db.query("seriesresults",
					DatabaseContract.SeriesResultTable.QUERY_COLUMNS,
					"seriesid=? AND setid=?", args, 
							null, null, null)) {
				while (cursor.moveToNext()) {
					SeriesResult result = new SeriesResult(resultSet);

					int index = cursor.getColumnIndex("_id");
					result.setId(cursor.getLong(index));
					index = cursor.getColumnIndex("difference");
					result.setDifference(cursor.getDouble(index));
					index = cursor.getColumnIndex("numcompleted");
					result.setNumCompleted(cursor.getInt(index));
					index = cursor.getColumnIndex("place");
					result.setPlace(cursor.getInt(index));
					index = cursor.getColumnIndex("points");
					result.setPoints(cursor.getDouble(index));
					index = cursor.getColumnIndex("pointtype");
					result.setPointType(cursor.getInt(index));
					index = cursor.getColumnIndex("racername");
					result.setName(cursor.getString(index));

					resultSet.addSeriesResult(result);
				}
			}
		}
	}

	// Get series races for a series. After this call, racer series objects
	// are set so that we know what to display for the racer
	private void getSeriesRaces(Series series, SQLiteDatabase db, String[] whereArgs) {

		try (Cursor cursor = db.query("seriesraces",
				DatabaseContract.SeriesRaceTable.QUERY_COLUMNS,
				"seriesid=?", whereArgs, 
				null, null, null)) {

			while (cursor.moveToNext()) {
				// Each series race is built without a race object and filled from its row before
				// being added to the series.
				SeriesRace race = new SeriesRace(series.getId(), null);

				int index = cursor.getColumnIndex("_id");
				race.setId(cursor.getLong(index));
				index = cursor.getColumnIndex("wsraceid");
				race.setWsRaceId(cursor.getInt(index));
				index = cursor.getColumnIndex("name");
				race.setName(cursor.getString(index));
				index = cursor.getColumnIndex("date");
				race.setRaceDate(cursor.getLong(index));
				index = cursor.getColumnIndex("num");
				race.setRaceNum(cursor.getInt(index));
				index = cursor.getColumnIndex("sporttype");
				race.setSport(cursor.getString(index));

				// Add the race to the series object
				series.addRace(race);

				// Set series race to reflect what gets displayed for each racer...
				for (Racer racer : series.getRacers()) {
					// A racer is linked to a series race when its stored series race id equals
					// that race's row id; every racer is checked for every race, so the work grows
					// with racers times races.
					if (racer.getSeriesRaceId() == race.getId()) {
						race.addRacer(racer);
					}
				}
			}
		}
	}

	// Get series race results for all racers
	private void getSeriesRaceResults(Series series, SQLiteDatabase db) {
		String[] whereArgs = { String.valueOf(series.getId()) };

		try (Cursor cursor = db.query("seriesraceresults",
				DatabaseContract.SeriesRaceResultTable.QUERY_COLUMNS,
				"seriesid=?", whereArgs, 
				null, null, null)) {

			while (cursor.moveToNext()) {
				int index = cursor.getColumnIndex("racerid");
				long racerId = cursor.getLong(index);
				// Get the racer matching this result
				Racer racer = null;
				// Each result row is matched to a loaded racer by a linear scan on id; rows whose
				// racer is not in series.getRacers() are skipped without reading further columns.
				for (Racer r : series.getRacers()) {
					if (r.getId() == racerId) {
						racer = r;
						break;
					}
				}
				if (racer != null) {
					SeriesRaceResult result = new SeriesRaceResult(racerId);
					index = cursor.getColumnIndex("_id");
					result.setId(cursor.getLong(index));
					index = cursor.getColumnIndex("seriesid");
					result.setSeriesId(cursor.getLong(index));
					index = cursor.getColumnIndex("raceid");
					result.setSeriesRaceId(cursor.getLong(index));
					index = cursor.getColumnIndex("wsraceid");
					// Most result fields are assigned directly rather than through setters, from
					// the short column names that initSeriesRaceResultContent writes.
					result.wsRaceId = cursor.getInt(index);
					index = cursor.getColumnIndex("flags");
					result.setFlags(cursor.getLong(index));
					index = cursor.getColumnIndex("points");
					result.points = cursor.getDouble(index);
					index = cursor.getColumnIndex("cmpldetail");
					result.completedDetail = cursor.getString(index);
					index = cursor.getColumnIndex("adjtime");
					result.adjustedTime = cursor.getDouble(index);
					index = cursor.getColumnIndex("otime");
					result.overallTime = cursor.getDouble(index);
					index = cursor.getColumnIndex("oplace");
					result.overallPlace = cursor.getInt(index);	
					index = cursor.getColumnIndex("opoints");
					result.overallPoints = cursor.getDouble(index);
					index = cursor.getColumnIndex("odiff");
					result.overallDiff = cursor.getDouble(index);
					index = cursor.getColumnIndex("oadjdiff");
					result.overallAdjDiff = cursor.getDouble(index);
					index = cursor.getColumnIndex("oadjplace");
					result.overallAdjPlace = cursor.getInt(index);
					index = cursor.getColumnIndex("cplace");
					result.categoryPlace = cursor.getInt(index);
					index = cursor.getColumnIndex("cpoints");
					result.categoryPoints = cursor.getDouble(index);
					index = cursor.getColumnIndex("cdiff");
					result.categoryDiff = cursor.getDouble(index);
					index = cursor.getColumnIndex("cadjdiff");
					result.categoryAdjDiff = cursor.getDouble(index);
					index = cursor.getColumnIndex("cadjplace");
					result.categoryAdjPlace = cursor.getInt(index);
					index = cursor.getColumnIndex("dplace");
					result.distancePlace = cursor.getInt(index);
					index = cursor.getColumnIndex("dpoints");
					result.distancePoints = cursor.getDouble(index);
					index = cursor.getColumnIndex("ddiff");
					result.distanceDiff = cursor.getDouble(index);
					index = cursor.getColumnIndex("dadjdiff");
					result.distanceAdjDiff = cursor.getDouble(index);
					index = cursor.getColumnIndex("dadjplace");
					result.distanceAdjPlace = cursor.getInt(index);
					index = cursor.getColumnIndex("goplace");
					result.genderOverallPlace = cursor.getInt(index);
					index = cursor.getColumnIndex("gopoints");
					result.genderOverallPoints = cursor.getDouble(index);
					index = cursor.getColumnIndex("godiff");
					result.genderOverallDiff = cursor.getDouble(index);
					index = cursor.getColumnIndex("goadjdiff");
					result.genderOverallAdjDiff = cursor.getDouble(index);
					index = cursor.getColumnIndex("goadjplace");
					result.genderOverallAdjPlace = cursor.getInt(index);
					index = cursor.getColumnIndex("gcplace");
					result.genderCategoryPlace = cursor.getInt(index);
					index = cursor.getColumnIndex("gcpoints");
					result.genderCategoryPoints = cursor.getDouble(index);
					index = cursor.getColumnIndex("gcdiff");
					result.genderCategoryDiff = cursor.getDouble(index);
					index = cursor.getColumnIndex("gcadjdiff");
					result.genderCategoryAdjDiff = cursor.getDouble(index);
					index = cursor.getColumnIndex("gcadjplace");
					result.genderCategoryAdjPlace = cursor.getInt(index);
					index = cursor.getColumnIndex("gdplace");
					result.genderDistancePlace = cursor.getInt(index);
					index = cursor.getColumnIndex("gdpoints");
					result.genderDistancePoints = cursor.getDouble(index);
					index = cursor.getColumnIndex("gddiff");
					result.genderDistanceDiff = cursor.getDouble(index);
					index = cursor.getColumnIndex("gdadjdiff");
					result.genderDistanceAdjDiff = cursor.getDouble(index);
					index = cursor.getColumnIndex("gdadjplace");
					result.genderDistanceAdjPlace = cursor.getInt(index);

					// The result is handed to the racer only after every column has been copied
					// into it.
					racer.setSeriesResults(result);
				}
			}
		}
	}

	// Delete series racer results, racer results, result sets and races
	// The Series object is also cleared
	private int deleteSeries(Series series) {
		// Child tables are cleared first, then the Series object's race and result-set lists are
		// emptied, and last the settings row is deleted; the count returned covers only that last
		// delete.
		String[] whereArgs = {String.valueOf(series.getId())};

		SQLiteDatabase db = this.getWritableDatabase();
		deleteSeriesTables(db, whereArgs);
		series.getRaces().clear();
		series.getResultSets().clear();

		return db.delete("series", 
				"seriesid=?", whereArgs);
	}

	// Delete series racer results, racer results, result sets and races
	private void deleteSeriesTables(SQLiteDatabase db, String[] whereArgs) {
		// Racer results are deleted first and series races last; each statement affects only rows
		// with this series id.
		db.delete("seriesraceresults", 
				"seriesid=?", whereArgs);
		db.delete("seriesresults", 
				"seriesid=?", whereArgs);
		db.delete("seriesresultsets", 
				"seriesid=?", whereArgs);
		db.delete("seriesraces", 
				"seriesid=?", whereArgs);
	}

	///////////////////////////////////////////////////////////////////////////////////////	
	// SeriesRace
	///////////////////////////////////////////////////////////////////////////////////////

	// Initialize a ContentValues from a SeriesRace
	private ContentValues initSeriesRaceContent(SeriesRace race) {
		// A series race row stores the series id with its own name, date, number and sport;
		// getRaceName is written here and read back in getSeriesRaces with setName.
		ContentValues values = new ContentValues();
		values.put("seriesid", race.getSeriesId());
		values.put("wsraceid", race.getWsRaceId());
		values.put("name", race.getRaceName());
		values.put("date", race.getRaceDate());
		values.put("num", race.getRaceNum());
		values.put("sporttype", race.getSport());

		return values;
	}

	// Insert a new series race. 
	public long insertSeriesRace(SeriesRace race) {
		long rowId;

		ContentValues values = initSeriesRaceContent(race);

		SQLiteDatabase db = this.getWritableDatabase();
		rowId = db.insert("seriesraces", null, values);
		if (rowId != -1) {
			race.setId(rowId);
		}
		return rowId;
	}

	// Update an existing series race. 
	public long updateSeriesRace(SeriesRace race) {
		ContentValues values = initSeriesRaceContent(race);

		String[] whereArgs = { String.valueOf(race.getId()) };
		SQLiteDatabase db = this.getWritableDatabase();
		// Matched by the series race row id; returns the rows changed as a long.
		long rows = db.update("seriesraces", values,
				"_id=?", whereArgs);  
		return rows;
	}

	///////////////////////////////////////////////////////////////////////////////////////	
	// SeriesResultSet
	///////////////////////////////////////////////////////////////////////////////////////

	// Initialize a ContentValues from a SeriesResultSet
	private ContentValues initSeriesResultSetContent(SeriesResultSet set) {
		// Category, distance and gender are stored as text, matching the getString reads in
		// getSeriesResultSets.
		ContentValues values = new ContentValues();
		values.put("seriesid", set.getSeriesId());
		values.put("category", set.getCategory());
		values.put("distance", set.getDistance());
		values.put("gender", set.getGender());

		return values;
	}

	// Insert a new series result set.
	public long insertSeriesResultSet(SeriesResultSet set) {
		long rowId;

		ContentValues values = initSeriesResultSetContent(set);

		SQLiteDatabase db = this.getWritableDatabase();
		rowId = db.insert("seriesresultsets", null, values);
		if (rowId != -1) {
			set.setId(rowId);
		}
		return rowId;
	}

	// Update an existing series result set. 
	public long updateSeriesResultSet(SeriesResultSet set) {
		ContentValues values = initSeriesResultSetContent(set);

		String[] whereArgs = { String.valueOf(set.getId()) };
		SQLiteDatabase db = this.getWritableDatabase();
		long rows = db.update("seriesresultsets", values,
				"_id=?", whereArgs);  
		return rows;
	}

	///////////////////////////////////////////////////////////////////////////////////////	
	// SeriesResult
	///////////////////////////////////////////////////////////////////////////////////////

	// Initialize a ContentValues from a SeriesResult
	private ContentValues initSeriesResultContent(SeriesResult result) {
		ContentValues values = new ContentValues();
		// Each result stores both its series id and its result set id, which getSeriesResultSets
		// uses to attach it to the right set.
		values.put("seriesid", result.getSeriesId());
		values.put("setid", result.getResultSetId());
		values.put("difference", result.getDifference());
		values.put("numcompleted", result.getNumCompleted());
		values.put("place", result.getPlace());
		values.put("points", result.getPoints());
		values.put("pointtype", result.getPointType());
		values.put("racername", result.getName());

		return values;
	}

	// Insert a new series result
	public long insertSeriesResult(SeriesResult result) {
		long rowId;

		ContentValues values = initSeriesResultContent(result);

		SQLiteDatabase db = this.getWritableDatabase();
		rowId = db.insert("seriesresults", null, values);
		if (rowId != -1) {
			result.setId(rowId);
		}
		return rowId;
	}

	// Update an existing series result
	public long updateSeriesResult(SeriesResult result) {
		ContentValues values = initSeriesResultContent(result);

		String[] whereArgs = { String.valueOf(result.getId()) };
		SQLiteDatabase db = this.getWritableDatabase();
		long rows = db.update("seriesresults", values,
				"_id=?", whereArgs);  
		return rows;
	}

	///////////////////////////////////////////////////////////////////////////////////////	
	// SeriesRaceResult
	///////////////////////////////////////////////////////////////////////////////////////

	// Initialize a ContentValues from a SeriesRaceResult
	private ContentValues initSeriesRaceResultContent(SeriesRaceResult result) {
		ContentValues values = new ContentValues();
		// Maps the identifiers, flags, points, times and every place, points, difference and
		// adjusted pair for the overall, category, distance and gender groupings;
		// getSeriesRaceResults reads each of these columns back.
		values.put("seriesid", result.getSeriesId());
		values.put("raceid", result.seriesRaceId);
		values.put("racerid", result.racerId);
		// The cast selects the long overload of ContentValues.put, so the id is stored as a long
		// value.
		values.put("wsraceid", (long) result.wsRaceId);
		values.put("flags", result.getFlags());
		values.put("points", result.points);
		values.put("cmpldetail", result.completedDetail);
		values.put("adjtime", result.adjustedTime);
		values.put("otime", result.overallTime);
		values.put("opoints", result.overallPoints);
		values.put("oplace", result.overallPlace);
		values.put("odiff", result.overallDiff);
		values.put("oadjdiff", result.overallAdjDiff);
		values.put("oadjplace", result.overallAdjPlace);
		values.put("cpoints", result.categoryPoints);
		values.put("cplace", result.categoryPlace);
		values.put("cdiff", result.categoryDiff);
		values.put("cadjdiff", result.categoryAdjDiff);
		values.put("cadjplace", result.categoryAdjPlace);
		values.put("dpoints", result.distancePoints);
		values.put("dplace", result.distancePlace);
		values.put("ddiff", result.distanceDiff);
		values.put("dadjdiff", result.distanceAdjDiff);
		values.put("dadjplace", result.distanceAdjPlace);
		values.put("gopoints", result.genderOverallPoints);
		values.put("goplace", result.genderOverallPlace);
		values.put("godiff", result.genderOverallDiff);
		values.put("goadjdiff", result.genderOverallAdjDiff);
		values.put("goadjplace", result.genderOverallAdjPlace);
		values.put("gcpoints", result.genderCategoryPoints);
		values.put("gcplace", result.genderCategoryPlace);
		values.put("gcdiff", result.genderCategoryDiff);
		values.put("gcadjdiff", result.genderCategoryAdjDiff);
		values.put("gcadjplace", result.genderCategoryAdjPlace);
		values.put("gdpoints", result.genderDistancePoints);
		values.put("gdplace", result.genderDistancePlace);
		values.put("gddiff", result.genderDistanceDiff);
		values.put("gdadjdiff", result.genderDistanceAdjDiff);
		values.put("gdadjplace", result.genderDistanceAdjPlace);

		return values;
	}

	// Insert a new series race result
	public long insertSeriesRaceResult(SeriesRaceResult result) {
		long rowId;

		ContentValues values = initSeriesRaceResultContent(result);

		SQLiteDatabase db = this.getWritableDatabase();
		rowId = db.insert("seriesraceresults", null, values);
		if (rowId != -1) {
			result.setId(rowId);
		}
		return rowId;
	}

	// Update an existing series race result
	public long updateSeriesRaceResult(SeriesRaceResult result) {
		ContentValues values = initSeriesRaceResultContent(result);

		String[] whereArgs = { String.valueOf(result.getId()) };
		SQLiteDatabase db = this.getWritableDatabase();
		long rows = db.update("seriesraceresults", values,
				"_id=?", whereArgs);  
		return rows;
	}

	///////////////////////////////////////////////////////////////////////////////////////	
	// RacerProperties
	///////////////////////////////////////////////////////////////////////////////////////	

	// Get all properties for a racer
	public HashMap<String, RacerProperty> getRacerProperties(long racerId) {
		HashMap<String, RacerProperty> properties = new HashMap<String, RacerProperty>();
		String[] whereArgs = { String.valueOf(racerId) };

		SQLiteDatabase db = this.getWritableDatabase();
		try (Cursor cursor = db.query("racerproperties",
				DatabaseContract.RacerPropertiesTable.QUERY_COLUMNS,
				"racerid=?", whereArgs,
				null, null, null)) {

			while (cursor.moveToNext()) {

				int index = cursor.getColumnIndex("_id");
				long id = cursor.getLong(index);
				index = cursor.getColumnIndex("name");
				String name = cursor.getString(index);
				index = cursor.getColumnIndex("value");
				String value = cursor.getString(index);

				RacerProperty property = new RacerProperty(id, name, value);

				// Properties are keyed by name; if two rows share a name, the one read later
				// replaces the earlier in the map.
				properties.put(name, property);
			}
		} catch (Exception ex) {
			// Errors are ignored; whatever was read so far is returned
		}
		return properties;
	}

	// Initialize a ContentValues from a racer property
	private ContentValues initPropertyContent(long raceId, long racerId, RacerProperty property) {
		ContentValues values = new ContentValues();
		values.put("raceid", raceId);
		values.put("racerid", racerId);
		values.put("name", property.getName());
		values.put("value", property.getValue());

		return values;
	}

	// Update all properties for a racer
	public void updateRacerProperties(long raceId, long racerId, HashMap<String, RacerProperty> properties) {
		Collection<RacerProperty> items = properties.values();
		SQLiteDatabase db = this.getWritableDatabase();

		// A property with a non-zero id updates its row, one with id 0 is inserted and given its
		// new id, so a second call updates instead of inserting again. Properties missing from the
		// map are not deleted here; deleteRacerProperty does that.
		for (RacerProperty item: items) {
			ContentValues values = initPropertyContent(raceId, racerId, item);
			if (item.getId() != 0) {
				String[] whereArgs = { String.valueOf(item.getId()) };
				db.update("racerproperties", values, 
						"_id=?", whereArgs);
			} else {
				// Insert
				long rowId = db.insert("racerproperties", null, values);
				if (rowId != -1) {
					item.setId(rowId);
				}
			}
		}
	}

	// Delete one racer property
	public long deleteRacerProperty(long id) {
		String[] whereArgs = { String.valueOf(id) };
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes one property by row id and returns how many rows went, 0 or 1.
		return db.delete("racerproperties",
				"_id=?", whereArgs);
	}

	// Delete all properties for a racer
	public long deleteRacerProperties(long racerId) {
		String[] whereArgs = { String.valueOf(racerId) };
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes every property of the racer; deleteRacer calls this before deleting the racer
		// row.
		return db.delete("racerproperties",
				"racerid=?", whereArgs);
	}

	// Get a racer property
	public RacerProperty getRacerProperty(long racerId, String name) {
		RacerProperty racerProperty = null;
		String[] whereArgs = { String.valueOf(racerId), name };

		SQLiteDatabase db = this.getWritableDatabase();
		// The name must match exactly within this racer; the first matching row is used and null
		// is returned when none exists.
		try (Cursor cursor = db.query("racerproperties",
				DatabaseContract.RacerPropertiesTable.QUERY_COLUMNS,
				"racerid=? AND name=?", whereArgs, 
						null, null, null)) {

			if (cursor.moveToNext()) {
				int index = cursor.getColumnIndex("_id");
				long id = cursor.getLong(index);
				index = cursor.getColumnIndex("value");
				String value = cursor.getString(index);

				racerProperty = new RacerProperty(id, name, value);			
			}
		}
		return racerProperty;
	}

	// Update a racer property
	public void updateRacerProperty(long raceId, long racerId, RacerProperty property) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = initPropertyContent(raceId, racerId, property);
		// Same rule as updateRacerProperties for one property: id 0 inserts and stores the new id,
		// any other id updates that row.
		if (property.getId() != 0) {
			String[] whereArgs = { String.valueOf(property.getId()) };
			db.update("racerproperties", values, 
					"_id=?", whereArgs);
		} else {
			// Insert
			long rowId = db.insert("racerproperties", null, values);
			if (rowId != -1) {
				property.setId(rowId);
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////	
	// Address
	///////////////////////////////////////////////////////////////////////////////////////

	// Initialize a ContentValues from a Address
	private ContentValues initAddressContent(Race race, Race.IpAddress address) {

		// The race id comes from the race argument, not the address, and each row holds the reader
		// connection settings and the lynx fields.
		ContentValues values = new ContentValues();
		values.put("raceid", race.getId());
		values.put("ipaddress", address.address);
		values.put("port", address.port);
		values.put("manufacturer", address.manufacturer);
		values.put("antennacount", address.antennaCount);
		values.put("antennapower", address.antennaPower);
		values.put("lynxaddress", address.lynxAddress);
		values.put("lynxport", address.lynxPort);
		values.put("lynxsync", address.lynxSyncType);

		return values;
	}

	// Get all addresses for a race
	public Race.IpAddress[] getAddresses(Race race) {
		Race.IpAddress[] addresses;

		SQLiteDatabase db = this.getWritableDatabase();

		String[] whereArgs = { String.valueOf(race.getId()) };
		try (Cursor cursor = db.query("address",
				DatabaseContract.AddressTable.QUERY_COLUMNS,
				"raceid=?", whereArgs,
				null, null, null)) {

			// The array is sized from the row count before reading, so it holds one entry per row
			// and is empty, not null, when the race has none.
			addresses = new Race.IpAddress[cursor.getCount()];

			int i = 0;
			while (cursor.moveToNext()) {
				Race.IpAddress address = new Race.IpAddress();

				int index = cursor.getColumnIndex("_id");
				address.id = cursor.getLong(index);
				index = cursor.getColumnIndex("ipaddress");
				address.address = cursor.getString(index);
				index = cursor.getColumnIndex("port");
				address.port = cursor.getInt(index);
				index = cursor.getColumnIndex("manufacturer");
				address.manufacturer = cursor.getString(index);
				index = cursor.getColumnIndex("antennacount");
				address.antennaCount = cursor.getInt(index);
				index = cursor.getColumnIndex("antennapower");
				address.antennaPower = cursor.getInt(index);
				index = cursor.getColumnIndex("lynxaddress");
				address.lynxAddress = cursor.getString(index);
				index = cursor.getColumnIndex("lynxport");
				address.lynxPort = cursor.getInt(index);
				index = cursor.getColumnIndex("lynxsync");
				address.lynxSyncType = cursor.getInt(index);

				addresses[i++] = address;
			}
		}
		return addresses;
	}

	// Insert a new Address for the specified race
	public long insertAddress(Race race, Race.IpAddress address) {
		long rowId;

		ContentValues values = initAddressContent(race, address);

		SQLiteDatabase db = this.getWritableDatabase();
		rowId = db.insert("address", null, values);
		if (rowId != -1) {
			// The new id goes into the address's public id field only on success.
			address.id = rowId;
		}
		return rowId;
	}

	public int updateAddress(Race race, Race.IpAddress address) {
		ContentValues values = initAddressContent(race, address);

		SQLiteDatabase db = this.getWritableDatabase();
		// Matched by the address id; the race argument only supplies the raceid value written.
		String[] whereArgs = { String.valueOf(address.id) };
		int rows = db.update("address", values,
				"_id=?", whereArgs);
		return rows;
	}

	// Delete an existing address given its id
	public int deleteAddress(long addressId) {
		String[] whereArgs = { String.valueOf(addressId) };

		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete("address",
				"_id=?", whereArgs);
	}

	// Delete all addresses for a race
	public int deleteAllAddress(Race race) {
		String[] whereArgs = { String.valueOf(race.getId()) };

		SQLiteDatabase db = this.getWritableDatabase();
		// Removes every address of the race and returns how many went.
		return db.delete("address",
				"raceid=?", whereArgs);
	}

	///////////////////////////////////////////////////////////////////////////////////////	
	// LapName
	///////////////////////////////////////////////////////////////////////////////////////

	// Initialize a ContentValues from a lap name
	private ContentValues initLapNameContent(LapName lapName) {
		// A lap name row ties a lap number of a race to a name and a code.
		ContentValues values = new ContentValues();
		values.put("raceid", lapName.getRaceId());
		values.put("number", lapName.getNumber());
		values.put("name", lapName.getName());
		values.put("code", lapName.getCode());

		return values;
	}

	// Get all lap names for a race
	public ArrayList<LapName> getLapNames(Race race) {
		ArrayList<LapName> lapNames = new ArrayList<LapName>();

		SQLiteDatabase db = this.getWritableDatabase();

		String[] whereArgs = { String.valueOf(race.getId()) };
		// No order is requested, so lap names come back in whatever order SQLite reads them, and
		// the race id is taken from the argument.
		try (Cursor cursor = db.query("lapname",
				DatabaseContract.LapNameTable.QUERY_COLUMNS,
				"raceid=?", whereArgs,
				null, null, null)) {
			while (cursor.moveToNext()) {
				LapName lapName = new LapName();
				int index = cursor.getColumnIndex("_id");
				lapName.setId(cursor.getLong(index));
				lapName.setRaceId(race.getId());
				index = cursor.getColumnIndex("number");
				lapName.setNumber(cursor.getInt(index));
				index = cursor.getColumnIndex("name");
				lapName.setName(cursor.getString(index));
				index = cursor.getColumnIndex("code");
				lapName.setCode(cursor.getString(index));

				lapNames.add(lapName);
			}
		}
		return lapNames;
	}

	// Insert a new LapName for the specified race
	public long insertLapName(LapName lapName) {
		long rowId;

		ContentValues values = initLapNameContent(lapName);

		SQLiteDatabase db = this.getWritableDatabase();
		rowId = db.insert("lapname", null, values);
		if (rowId != -1) {
			lapName.setId(rowId);
		}
		return rowId;
	}

	public int updateLapName(LapName lapName) {
		ContentValues values = initLapNameContent(lapName);

		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = { String.valueOf(lapName.getId()) };
		// Matched by the lap name's row id; returns 0 if that row is gone.
		int rows = db.update("lapname", values,
				"_id=?", whereArgs);
		return rows;
	}

	// Delete an existing lap name given its id
	public int deleteLapName(long lapNameId) {
		String[] whereArgs = { String.valueOf(lapNameId) };

		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete("lapname",
				"_id=?", whereArgs);
	}
}

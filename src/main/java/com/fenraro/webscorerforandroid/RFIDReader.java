/*
 * Abstract base for chip-timing readers. The nested Factory builds the concrete reader for a
 * ReaderType, and ReaderType maps between constants, stored integer ids and display names. Each
 * reader holds its race, a TagCache sized from the race and a list of secondary readers built from
 * extra addresses that share one cache. Static helpers persist the last detection time per tag in
 * the application's shared preferences. isValidDetect checks a detection against a racer's second
 * tag under the cache lock.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class RFIDReader {

	public static class Factory {
		/**
		 * Returns null for NFC and for any type without a case here, such as BNFC or BRFID, so
		 * callers must handle a missing reader.
		 */
		public static RFIDReader createReader(ReaderType type, Race.IpAddress[] address, boolean multiple,
                                              Race race) {
			RFIDReader reader = null;
			switch (type) {
				case NFC:
					break;
				case LLRP:
					reader = new LLRPReader(address, multiple, race);
					break;
				case Orbiter:
					reader = new OrbiterReader(race, null);
					break;
				case Ultra:
					reader = new UltraReader(address, race);
					break;
				case RaceResult:
					reader = new RaceResultReader(address, race);
					break;
				case WTP:
					reader = new GenericReader(address, race);
					break;
				case MyLaps:
					reader = new MyLapsReader(address, race);
					break;
				case Feibot:
					reader = new FeibotReader(address, race);
					break;
			}
			return reader;
		}
	}

	/**
	 * Initialised when the class is first used, so the application instance must already exist by
	 * then.
	 */
	static protected final SharedPreferences sp = FenraroApplication.getInstance().getPreferences();
	static protected final String LASTDETECT_PREFIX = "LastDetect_";

	/**
	 * Ids are stored values and are not contiguous: 11 and 13 follow 7. The Ultra and RaceResult
	 * names come from string resources when the enum is first loaded.
	 */
	public enum ReaderType {
		Orbiter(0, "Orbiter"), NFC(1, "NFC (phone as reader)"), LLRP(2, "RFID-LLRP (any reader with LLRP)"),
		Ultra(3, FenraroApplication.getContext().getString(R.string.Ultra)),
		RaceResult(4, FenraroApplication.getContext().getString(R.string.RaceResult) + " Passive "
                + "(Decoder 5000)"), WTP(5, "WTP"),
		BNFC(6, "Bluetooth NFC (ACR1255U-J1)"), BRFID(7, "Bluetooth RFID (any HID device)"),
		MyLaps(11, "MyLaps Active"), Feibot(13, "Feibot Active "
                + "(A400");

		private final int intValue;
		private final String myName;

		ReaderType(int id, String name) {
			intValue = id;
			myName = name;
		}

		private static final Map<Integer, ReaderType> intToEnum =
                new HashMap<>();
		private static final Map<String, ReaderType> stringToEnum =
                new HashMap<>();

		public int toInteger() {
			return intValue;
		}

		@Override
		public String toString() {
			return myName;
		}

		/**
		 * Ultra gets a fixed label. Any other name is cut before " (" or before an earlier "
		 * Passive". For example, "RFID-LLRP (any reader with LLRP)" gives "RFID-LLRP", and the
		 * RaceResult name stops before " Passive". Names without " (" are returned whole.
		 */
		public String toShortString() {
			if (intValue == 3)
				return "Ultra / Joey";
			// Everything up to the first bracket, or up to " Passive" if that comes first
			int ix = myName.indexOf(" (");
			if (ix > 0) {
				int pos = myName.indexOf(" Passive");
				if (pos > 0 && pos < ix)
					ix = pos;
				return myName.substring(0, ix);
			}
			return myName;
		}

        /**
         * Looks up by display name (toString), not by constant name. An unknown name yields null,
         * as does an unknown id in fromInteger.
         */
        public static ReaderType fromString(String typename) {
			return stringToEnum.get(typename);
		}

		public static ReaderType fromInteger(int num) {
			return intToEnum.get(num);
		}
		static{
			// Fills both lookup maps from every constant. This runs after the maps' field
			// initialisers because it appears later in the enum.
			for (ReaderType type : ReaderType.values()){
				intToEnum.put(type.toInteger(), type);
                stringToEnum.put(type.toString(), type);
			}
		}
	}

	public static abstract class OnDetectedListener {
		public abstract long getId();
		public abstract void onTagDetected(RFIDReader reader, String id, long timestamp, Racer racer,
                                           String regName, int antenna,
				int batteryLevel, int rssi);
		public abstract void onConnected(RFIDReader reader, String ip);
		public abstract void onDisconnected(RFIDReader reader, String ip);
	}

	protected final ReaderType type;
	protected String id;
	protected final Race race;
	protected boolean debug;
	protected boolean suspended;
	protected final TagCache tagCache;
	protected TagCache sharedTagCache;
	protected final ArrayList<com.fenraro.webscorerforandroid.RFIDReader> readerList;
	protected ScreenOnOffReceiver screenOnOffReceiver;

	public ArrayList<com.fenraro.webscorerforandroid.RFIDReader> getReaderList() {
		return readerList;
	}

	public RFIDReader(Race race) {
		this.race = race;
		this.type = race.getChipTimingSystem();
		// Size is tag count × 2 × racer count (counted as at least 50), capped at 500. One tag and
		// 30 racers gives 100; two tags and 200 racers gives 800, which is capped to 500.
		tagCache = new TagCache(Math.min(500,
                race.getTagCount() * 2 * Math.max(race.getRacers().size(), 50)));
		readerList = new ArrayList<>();
		id = "";
	}
	protected void createSecondaryReaders(ReaderType type, Race.IpAddress[] addresses, TagCache cache,
                                          boolean skipError) {
		// Rebuilds readerList from addresses[1] onward, skipping index 0 and null entries. Each
		// new reader shares the given cache, and types without a case are left out.
		readerList.clear();
		for (int i = 1; i < addresses.length; i++) {
			if (addresses[i] == null || addresses[i].address == null)
				continue;
			com.fenraro.webscorerforandroid.RFIDReader reader = null;
			switch (type) {
				case Ultra:
					reader = new UltraReader(addresses[i].address, addresses[i].port, race);
					break;
				case LLRP:
					reader = new LLRPReader(addresses[i], skipError, race);
					break;
				case RaceResult:
					reader = new RaceResultReader(addresses[i].address, addresses[i].port, race);
					break;
				case WTP:
					reader = new GenericReader(addresses[i].address, addresses[i].port, race);
					break;
				case MyLaps:
					reader = new MyLapsReader(addresses[i].address, addresses[i].port, race);
					break;
				case Feibot:
					reader = new FeibotReader(addresses[i].address, addresses[i].port, race);
			}
			if (reader != null) {
				reader.sharedTagCache = cache;
				readerList.add(reader);
			}
		}
	}

	public void setAddresses(Race.IpAddress[] addresses) {

	}

	public void setGPOPortState(int port, boolean state) {

	}

	public ReaderType getType() {
		return type;
	}
	public boolean isDebug() {
		return debug;
	}
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	public abstract boolean isConnected(boolean all);
	public abstract boolean isClient();
	public abstract boolean isStarted(boolean bySuspended);
	public abstract String getName();
	public abstract void setName(String name);
	public int getBatteryLevel() {
		return -1;
	}
	public long getTime() {
		return 0;
	}
	public boolean isSuspended() {
		return suspended;
	}
	public abstract HashMap<String, String> getManufacturers();
	public abstract void addListener(OnDetectedListener listener, boolean retry);
	public abstract void clearListeners();
	public abstract void resume();
	public abstract void start(long serial, boolean success);
	public abstract void stop(boolean suspend);
	public abstract void suspend();
	public abstract ArrayList<String> unconnectedReaders();
	/**
	 * Removes the entry from sharedTagCache, not tagCache, under the same key that tagToKey
	 * builds.
	 */
	public void forgetTag(String tag) {
		if (tag != null) {
			String key = tagToKey(tag);
			sharedTagCache.remove(key);
		}
	}
	/**
	 * Keeps the last chip-id-length characters when that length is positive and shorter than the
	 * tag. Length 8 turns "ABCDEF0123456789" into "23456789"; otherwise the tag is used whole.
	 */
	public String tagToKey(String tag) {
		int chiplen = race.getChipIdLength();
		return (chiplen > 0 && chiplen < tag.length()) ?
			tag.substring(tag.length() - chiplen) : tag;
	}

	/**
	 * Keys are the prefix plus the raw tag. commit writes synchronously, so the value is stored
	 * before the method returns.
	 */
	public static void persistLastDetection(String tag, long detectTime) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(LASTDETECT_PREFIX + tag, detectTime);
		editor.commit();
	}

	public static Long getLastPersistedDetection(String tag) {
		// -1 is the default, and any negative stored value is reported as null, meaning no saved
		// detection.
		long detectTime = sp.getLong(LASTDETECT_PREFIX + tag, -1);
		return detectTime >= 0 ? (Long)detectTime : null;
	}
	public static void removeLastPersistedDetection(String tag) {
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(LASTDETECT_PREFIX + tag);
		editor.commit();
	}
	public static void removeAllPersistedLastDetections() {
		SharedPreferences sp = RFIDReader.sp;
		// Removes every key with the prefix in one editor and leaves all other preferences
		// untouched.
		Set<String> set = sp.getAll().keySet();
		SharedPreferences.Editor editor = sp.edit();
		for (String tag : set)
			if (tag.startsWith(LASTDETECT_PREFIX))
				editor.remove(tag);
		editor.commit();
	}

	public void registerScreenOnOffReceiver() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		screenOnOffReceiver = new ScreenOnOffReceiver();
		// From API level 33 (TIRAMISU) the overload taking an export flag is used; older levels
		// use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			FenraroApplication.getContext().registerReceiver(screenOnOffReceiver, filter,
					Context.RECEIVER_EXPORTED);
		else
			FenraroApplication.getContext().registerReceiver(screenOnOffReceiver, filter);
	}

	public void unregisterScreenOnOffReceiver() {
		if (screenOnOffReceiver != null) {
			FenraroApplication.getContext().unregisterReceiver(screenOnOffReceiver);
			screenOnOffReceiver = null;
		}
	}

	/**
	 * _isValidDetect does no locking itself, so this wrapper holds the cache's lock around it.
	 */
	public boolean isValidDetect(Racer racer, String tag, long detectTime, TagCache cache) {
		synchronized (cache.getLock()) {
			return _isValidDetect(racer, tag, detectTime, cache);
		}
	}

	public boolean _isValidDetect(Racer racer, String tag, long detectTime, TagCache cache) {
		// Accepted without a cache check: a null racer, a race with at most one tag per racer, or
		// a racer without a second tag.
		if (racer == null ||
                race.getTagCount() <= 1 || TextUtils.isEmpty(racer.getRfidTag2())) {
			return true;
		}
		// It's a double time ID, so we might have detected the other ID of this racer
		String firstID = racer.getRfidTag();
		String otherID = racer.getRfidTag2();
		if (firstID.equalsIgnoreCase(otherID)) {
			return true;
		}
		// Check the racer's other tag. Detecting tag2 looks up tag1, and any other tag looks up
		// tag2. The window passed is the shortest lap in milliseconds, so 30 s gives 30000.
		String aliasID = tag.equalsIgnoreCase(otherID) ? firstID : otherID;
		return cache._validate(aliasID, detectTime, race.getShortestLap() * 1000L, false);
	}
}

/*
 * Holds a race's header data: date, open and close times, time zone offset, server race id, sport,
 * location and timing options. The race date and any other instant can be converted between device
 * time and race-local time, and the race date can be formatted for display. ObjectType maps the
 * stored integer codes to the kind of object, and the is* methods test that kind.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class RaceHeader extends RaceObject {

	/**
	 * Milliseconds since the epoch, the unit TimeZone.getOffset expects.
	 */
	protected long raceDate;

	protected long openTime;
	protected long closeTime;
	protected int wsRaceId;
	protected int accountId;
	/**
	 * Offset of the race's zone in milliseconds; it is subtracted directly from TimeZone.getOffset
	 * results.
	 */
	protected int timeZone;

	protected int locationReportFreq;

	/**
	 * It may be null until set, and then every is* kind check returns false.
	 */
	protected ObjectType objectType;

	protected String sport;
	protected String location;

	private boolean liveResults;
	private boolean completed;

	protected boolean hasCourse;

	protected boolean createResults;
	protected boolean multiLap;
	protected long distanceStart;
	protected int minLapTime;

	protected boolean timeLimited;

	protected long timeLimit;

	protected long postedStart;

	/**
	 * Only closeTime is set here, and raceDate and openTime stay 0.
	 */
	public RaceHeader(Race race) {
		super(0, null);
		this.race = race;

		closeTime = 0;
	}

	public RaceHeader(String name) {
		super(0, name);
	}

	public RaceHeader(String name, long raceDate) {
		super(0, name);
		this.raceDate = raceDate;

		// Default open time to same time.
		openTime = raceDate;
		closeTime = 0;
	}

	public String getRaceName() {
		return getName();
	}

	public void setRaceName(String raceName) {
		setName(raceName);
	}

	public long getRaceDate() {
		return raceDate;
	}

	public void setRaceDate(long raceDate) {
		this.raceDate = raceDate;
	}

	// Shifts the race date by the difference between the device's
	// time zone offset and the race's time zone offset.
	public long getLocalRaceDate() {
		int deviceOffset = TimeZone.getDefault().getOffset(raceDate);

		int raceOffset = timeZone;

		// Example: with the device at UTC-5 (-18000000) and the race at UTC-8 (-28800000), the
		// difference is 10800000, so the result is 3 hours earlier. Formatting it in the device
		// zone then shows the race's wall-clock time.
		long localTime = raceDate - (deviceOffset - raceOffset);
		return localTime;
	}

	/**
	 * Applies the same shift as getLocalRaceDate to any instant.
	 */
	public long dateToRaceLocalTime(long dateUTC) {
		int deviceOffset = TimeZone.getDefault().getOffset(dateUTC);
		int raceOffset = timeZone;

		long localTime = dateUTC - (deviceOffset - raceOffset);
		return localTime;
	}

	/**
	 * This is the reverse shift: it adds the offset difference back. With the offsets from the
	 * example above, a local value gets 10800000 added.
	 */
	public long raceLocalDateToTime(long localTime) {
		int deviceOffset = TimeZone.getDefault().getOffset(localTime);
		int raceOffset = timeZone;
		long dateUTC = localTime + (deviceOffset - raceOffset);
		return dateUTC;
	}

	/**
	 * The date and time parts are formatted from the same shifted instant with the device's locale
	 * formats and joined as "date, time".
	 */
	public String formatRaceDate(Context context) {
		java.text.DateFormat dateFormat = android.text.format.DateFormat
				.getMediumDateFormat(context);
		java.text.DateFormat timeFormat = android.text.format.DateFormat
				.getTimeFormat(context);
		String title = String.format("%s, %s",
				dateFormat.format(new Date(this.getLocalRaceDate())),
				timeFormat.format(new Date(this.getLocalRaceDate())));
		return title;
	}

	public String formatRaceDateOnly(Context context) {
		java.text.DateFormat dateFormat = android.text.format.DateFormat
				.getMediumDateFormat(context);
		String title = String.format("%s",
				dateFormat.format(new Date(this.getLocalRaceDate())));
		return title;
	}

	public ObjectType getObjectType() {
		return objectType;
	}

	public void setObjectType(ObjectType objectType) {
		this.objectType = objectType;
	}

	/**
	 * A start list is the same kind as a template.
	 */
	public boolean isStartList() {
		return isTemplate();
	}

	public boolean isTemplate() {
		return objectType == ObjectType.Startlist;
	}

	public boolean isRace() {
		return objectType == ObjectType.Race;
	}

	public boolean isRegistration() {
		return objectType == ObjectType.Registration;
	}

	public boolean isSeries() {
		return objectType == ObjectType.Series;
	}

	/**
	 * True for both Startlist and Registration kinds.
	 */
	public boolean isRaceTemplate() {
		return isTemplate() || isRegistration();
	}

	public int getWsRaceId() {
		return wsRaceId;
	}

	public void setWsRaceId(int wsRaceId) {
		this.wsRaceId = wsRaceId;
	}

	public String getSport() {
		return sport;
	}

	public void setSport(String sport) {
		this.sport = sport;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;

	}

	public boolean liveRace() {
		return liveResults;
	}

	public void setLiveRace(boolean liveResults) {
		this.liveResults = liveResults;
	}

	public int getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(int timeZone) {
		this.timeZone = timeZone;
	}

	public long getPostedStart() {
		return postedStart;
	}

	public void setPostedStart(long postedStart) {
		this.postedStart = postedStart;
	}

	public long getCloseTime() {
		return closeTime;
	}

	public void setCloseTime(long closeTime) {
		this.closeTime = closeTime;
	}

	public long getOpenTime() {
		return openTime;
	}

	public void setOpenTime(long openTime) {
		this.openTime = openTime;
	}

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public int getLocationReportFreq() {
		return locationReportFreq;
	}

	public void setLocationReportFreq(int locationReportFreq) {
		this.locationReportFreq = locationReportFreq;
	}

	public boolean hasCourse() {
		return hasCourse;
	}

	public void setHasCourse(boolean hasCourse) {
		this.hasCourse = hasCourse;
	}

	public boolean hasCreateResults() {
		return createResults;
	}

	public void setCreateResults(boolean createResults) {
		this.createResults = createResults;
	}

	public boolean isMultiLap() {
		return multiLap;
	}

	public void setMultiLap(boolean multiLap) {
		this.multiLap = multiLap;
	}

	public long getDistanceStart() {
		return distanceStart;
	}

	public void setDistanceStart(long distanceStart) {
		this.distanceStart = distanceStart;
	}

	public int getMinLapTime() {
		return minLapTime;
	}

	public void setMinLapTime(int minLapTime) {
		this.minLapTime = minLapTime;
	}

	public boolean isTimeLimited() {
		return timeLimited;
	}

	public void setTimeLimited(boolean timeLimited) {
		this.timeLimited = timeLimited;
	}

	public long getTimeLimit() {
		return timeLimit;
	}

	public void setTimeLimit(long timeLimit) {
		this.timeLimit = timeLimit;
	}

	public void save(boolean b) {
	}

	public enum ObjectType {
		/**
		 * The codes are stored values and are not contiguous; Series is 10.
		 */
		Race(0), Startlist(1), Registration(2), Series(10);

		private final int intValue;

		/**
		 * The reverse lookup is filled in the static block once all constants exist.
		 */
		private static final Map<Integer, ObjectType> intToEnum = new HashMap<>();
		static {
			for (ObjectType type : values())
				intToEnum.put(type.toInteger(), type);
		}

		private ObjectType(int val) {
			intValue = val;
		}

		public int toInteger() {
			return intValue;
		}

		/**
		 * Codes with no constant, such as 3, return null.
		 */
		public static ObjectType fromInteger(int i) {
			return intToEnum.get(i);
		}
	}
}

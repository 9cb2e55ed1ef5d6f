/*
 * Carries one race event between its sender and a handler: an int type code from the constants
 * below, a creation timestamp, option bits and many optional payload fields. The constructor fills
 * only the type and timestamp. Every other field keeps its Java default (null, 0 or false) until a
 * setter is called, so a reader must check the fields it needs. Events can be delivered through
 * OnRaceEventListener, and handled is a plain flag that callers set and read.
 */
package com.fenraro.webscorerforandroid;

public class RaceEvent {
	
	/**
	 * The timestamp is wall-clock milliseconds at construction, not when the event is later
	 * processed.
	 */
	public RaceEvent(int eventType) {
		this.eventType = eventType;
		this.timeStamp = System.currentTimeMillis();
	}
	
	public int getEventType() {
		return eventType;
	}
	
	public void setEventType(int eventType) {
		this.eventType = eventType;
	}
	
	public long getTimeStamp() {
		return timeStamp;
	}
	
	/**
	 * Overwrites the construction time, for events that should carry a different moment.
	 */
	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
	
	public Tap getTap() {
		return tap;
	}
	
	public void setTap(Tap tap) {
		this.tap = tap;
	}
	
	public int getOptions() {
		return options;
	}

	/**
	 * Replaces all option bits at once, unlike addOption which keeps existing bits.
	 */
	public void setOptions(int options) {
		this.options = options;
	}
	
	/**
	 * True when any bit of option is set: with options 0b0110, isOptionSet(0b0010) and
	 * isOptionSet(0b1010) are both true, while isOptionSet(0b1000) is false.
	 */
	public boolean isOptionSet(int option) {
		return ((option & options) != 0);
	}
	
	public void addOption(int option) {
		// ORing keeps earlier options; adding the same bit twice has no further effect.
		this.options |= option;
	}
	
	public boolean isResponseRequired() {
		return responseRequired;
	}

	public void setResponseRequired(boolean responseRequired) {
		this.responseRequired = responseRequired;
	}

	public Racer getRacer() {
		return racer;
	}
	
	public void setRacer(Racer racer) {
		this.racer = racer;
	}
	
	public long getContext() {
		return context;
	}
	
	public void setContext(long context) {
		this.context = context;
	}
	
	public long getDistance() {
		return distance;
	}
	
	public void setDistance(long distance) {
		this.distance = distance;
	}
	
	public long getCategory() {
		return category;
	}

	public void setCategory(long category) {
		this.category = category;
	}
	
	public Wave getWave() {
		return wave;
	}

	public void setWave(Wave wave) {
		this.wave = wave;
	}
	
	public String getKey() {
		return key;
	}
	
	public void setKey(String key) {
		this.key = key;
	}

	public int getRacerStatus() {
		return racerStatus;
	}
	
	public void setRacerStatus(int status) {
		this.racerStatus = status;
	}

	public Racer getSource() {
		return source;
	}
	public void setSource(Racer source) {
		this.source = source;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public Lap getLap() {
		return lap;
	}

	public void setLap(Lap lap) {
		this.lap = lap;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public Race getRace() {
		return race;
	}

	public void setRace(Race race) {
		this.race = race;
	}

	public Object getObj() {
		return obj;
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}

	public PhotoCellTimer.PhotoCellChannel getChannel() {
		return channel;
	}

	public void setChannel(PhotoCellTimer.PhotoCellChannel channel) {
		this.channel = channel;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public int getNewSequence() {
		return newSequence;
	}

	public void setNewSequence(int newSequence) {
		this.newSequence = newSequence;
	}

	public String getChipId() {
		return chipId;
	}

	public void setChipId(String chipId) {
		this.chipId = chipId;
	}

	public String getReaderAddress() {
		return readerAddress;
	}

	public void setReaderAddress(String readerAddress) {
		this.readerAddress = readerAddress;
	}

	public int getAntennaId() {
		return antennaId;
	}

	public void setAntennaId(int antennaId) {
		this.antennaId = antennaId;
	}

	public int getPeakSignal() {
		return peakSignal;
	}

	public void setPeakSignal(int peakSignal) {
		this.peakSignal = peakSignal;
	}

	public int getBattery() {
		return battery;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}

	public OnRaceEventListener getEventListener() {
		return eventListener;
	}

	public void setEventListener(OnRaceEventListener eventListener) {
		this.eventListener = eventListener;
	}

	public boolean isHandled() {
		return handled;
	}

	public void setHandled(boolean handled) {
		this.handled = handled;
	}
	
	/**
	 * Callback for receivers of events; an event can carry one in its eventListener field.
	 */
	public static interface OnRaceEventListener {
		public void onRaceEvent(RaceEvent event);
	}
	
	/**
	 * Payload fields, all optional; the class neither checks nor clears them, so a reused event
	 * keeps whatever was set before.
	 */
	private Tap tap;
	private int eventType;
	/**
	 * Milliseconds since the epoch, from System.currentTimeMillis unless overwritten by
	 * setTimeStamp.
	 */
	private long timeStamp;
	/**
	 * Bit set; combine flags with addOption and test them with isOptionSet.
	 */
	private int options;
	private boolean responseRequired;
	private Racer racer;
	private long context;
	private long distance;
	private long category;
	private Wave wave;
	private String key;
	private int racerStatus;
	private Racer source;
	private long time;
	private Lap lap;
	private Race race;
	private String error;
	private Object obj;
	private PhotoCellTimer.PhotoCellChannel channel;
	private int sequence;
	private int newSequence;
	private String chipId;
	private String readerAddress;
	private int antennaId;
	private int peakSignal;
	private int battery;
	private OnRaceEventListener eventListener;
	private boolean handled;
	
	/**
	 * Type codes are grouped in numeric blocks rather than numbered consecutively. Every value
	 * below is distinct, so getEventType can be compared with == or used in a switch.
	 */
	public static final int EVENT_TYPE_PING = 0;
	public static final int EVENT_TYPE_TIMER_TICK = 1;
	public static final int EVENT_TYPE_TAP = 2;
	public static final int EVENT_TYPE_SWAP_TAP = 3;
	public static final int EVENT_TYPE_RACER_UPDATE = 4;
	public static final int EVENT_TYPE_CANCEL_TAP = 5;
	public static final int EVENT_TYPE_CANCEL_TIMER_EXPIRED = 6;
	public static final int EVENT_TYPE_SKIP_LAP = 7;
	public static final int EVENT_TYPE_FINISH_RACER = 8;
	public static final int EVENT_TYPE_NOBIB = 9;
	public static final int EVENT_TYPE_RACER_STATUS = 10;
	public static final int EVENT_TYPE_CANCEL_SKIP_LAP = 11;
	public static final int EVENT_TYPE_UPDATE_TAP_TIME = 12;
	public static final int EVENT_TYPE_UPDATE_START_TIME = 13;
	public static final int EVENT_TYPE_CANCEL_LAST_LAP = 14;
	public static final int EVENT_TYPE_MOVE_TO_LAP = 15;
	public static final int EVENT_TYPE_DELETE_LAP = 16;
	public static final int EVENT_TYPE_CHANGE_TAP_SEQUENCE = 17;
	public static final int EVENT_TYPE_CREATE_START_TAP = 18;
	public static final int EVENT_TYPE_COMPLETE_SWAP_TAP = 19;
	/**
	 * Codes 54 to 60 continue the block that starts at 50 further down, so a new code near here
	 * must avoid 50 to 60.
	 */
	public static final int EVENT_TYPE_FINISH_DISTANCE = 54;
	public static final int EVENT_TYPE_SET_DISTANCE_LASTLAP = 55;
	public static final int EVENT_TYPE_MOVE_TO_LEAD_LAP = 56;
	public static final int EVENT_TYPE_UNFINISH_DISTANCE = 57;
	public static final int EVENT_TYPE_SET_ZERO_LAPS_DNS = 58;
	public static final int EVENT_TYPE_FINISH_WAVE = 59;
	public static final int EVENT_TYPE_UNFINISH_WAVE = 60;

	public static final int EVENT_TYPE_START_WAVE = 50;
	public static final int EVENT_TYPE_RESTART_WAVE = 51;
	public static final int EVENT_TYPE_START_RACER = 52;
	public static final int EVENT_TYPE_RESTART_RACER = 53;

	/**
	 * Codes 100 to 106 form their own block.
	 */
	public static final int EVENT_TYPE_UPDATE_RACE_TIME = 100;
	public static final int EVENT_TYPE_UPDATE_LAP_TIME = 101;
	public static final int EVENT_TYPE_UPDATE_RACE_START = 102;
	public static final int EVENT_TYPE_UPDATE_WAVE_START = 103;
	public static final int EVENT_TYPE_DELETE_RACER = 104;
	public static final int EVENT_TYPE_RACER_RECONFIG = 105;
	public static final int EVENT_TYPE_ASSIGN_CHIPDETECTS_TO_RACER = 106;

	/**
	 * Declared out of numeric order: 3000 to 3009 and 1000 to 1009 are separate blocks interleaved
	 * with 200s, 300s and others. Check every constant before adding a value to avoid a clash.
	 */
	public static final int EVENT_TYPE_LIVE_UPDATE_COMPLETED = 3002;
	public static final int EVENT_TYPE_RACE_SAVED = 3001;
	public static final int EVENT_TYPE_SETTINGS_CHANGED = 3000;
	public static final int EVENT_TYPE_START_RACE = 1000;
	public static final int EVENT_TYPE_ALL_RACERS_STARTED = 1001;
	public static final int EVENT_TYPE_END_RACE = 1002;
	public static final int EVENT_TYPE_RESTART_RACE = 1003;
	public static final int EVENT_TYPE_UNLOAD_RACE = 1004;
	public static final int EVENT_TYPE_RELOAD_RACE = 1005;
	public static final int EVENT_TYPE_PAUSE_RACE = 1006;
	public static final int EVENT_TYPE_RESUME_RACE = 1007;
	public static final int EVENT_TYPE_CHIPSTART_EXPIRED = 1008;
	public static final int EVENT_TYPE_TAPS_RELOADED = 1009;
	public static final int EVENT_TYPE_RESULTS_UPDATED = 200;
	public static final int EVENT_TYPE_LAP_RESULTS_UPDATED = 201;
	public static final int EVENT_TYPE_SEND_ORDERDATA = 300;
	public static final int EVENT_TYPE_RECEIVE_ORDERDATA = 301;
	/**
	 * 303 is declared before 302; the two are distinct despite the ordering.
	 */
	public static final int EVENT_TYPE_PROCESS_ORDERDATA = 303;
	public static final int EVENT_TYPE_TAPS_SYNCHED = 302;
	public static final int EVENT_TYPE_CLIENT_CONNECTED = 3003;
	public static final int EVENT_TYPE_CLIENT_UPDATE_COMPLETED = 3004;
	public static final int EVENT_TYPE_CLIENT_UPDATE_FAILED = 3005;
	public static final int EVENT_TYPE_CLIENT_DISCONNECTED = 3006;
	public static final int EVENT_TYPE_CLIENT_STARTRACE = 3007;
	public static final int EVENT_TYPE_CLIENT_STARTWAVE = 3008;
	public static final int EVENT_TYPE_CLIENT_ENDRACE = 3009;
	public static final int EVENT_TYPE_SHOW_ERROR = 4000;
	public static final int EVENT_TYPE_WORKER_EXIT = 5000;
	public static final int EVENT_TYPE_CMDCMPLT = 999;
	public static final int EVENT_TYPE_RACERPOSITION = 2000;

}

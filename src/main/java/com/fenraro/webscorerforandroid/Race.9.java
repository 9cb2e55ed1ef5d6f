package com.fenraro.webscorerforandroid;

import android.text.TextUtils;
import android.util.Log;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class Race extends RaceHeader {
	
	private int type = 0;
	
	private SynchMode synchMode; 
	
	private ArrayList<Wave> waves;
	
	private Handicap handicap;
	private Penalty penalty;
	private TeamScoring teamScoring;
	
	private PaceMetric paceMetric;
	private int accuracy; // 1, 10, 100
	
	private long startTime;
	
	private long countDownTime;
	
	private double latitude;
	private double longitude;
	
	private AssignmentMap amap;

	private String deviceId;
	private String deviceType;
	
	private long templateId;
	private long gen0TemplateId;
	
	private long templateStartTime;
	
	private boolean adjustTimes;
	
	private TeamScores currentTeamScores;
	
	private long raceStartTime;
	private long startButtonTap; // when the start button was last clicked/tapped
	private long externalClockDelta; // time difference between device & external clock
	
	private TimingMode originalTimingMode;
	
	private String image;
		
	private int lapMetric;
	
	private int timingPoints;
	
	private ArrayList<Integer> seriesIds;
	private String _seriesIds;
	
	private boolean suspendScrolling;
	
	private boolean recordActions;
	private long lastWsRacerId;
	
	private ArrayList<LapName> lapNames;

	private DeviceRole role;
	
	private SourceType sourceType;
	
	private String language;
	
	private PhotoCellTimer pcTimer;
	private RFIDReader rfidReader;
	private LynxConnector lynxConnector;
	private Flic2Listener flic2Listener;
	private RFIDReader.ReaderType chipTimingSystem;
	private int chipReadDelay;	
	private int shortestLap;
	private int readerTimeout;
	private int chipIdLength;
	private int tagCount;
	private int aggregatePeriod;
	private int scanCodeLength;
	private int antennaCount;
	private int pcDeadTime;
	private int antennaPower;
	
	private ScannerType scannerType;
	
	private int pcConnectionType;
	private int pcPort;
	private String pcIpAddress;
	private PhotoCellTimer.PhotoCellType pcType;
	
	private IpAddress[] readerAddresses;

	private boolean timeOfDay;
	
	private String emailNotes;
	
	private int peerId;
	
	private int buttonKey;
	private int altShiftCtrl;

	private String appVersion;

	private int contextFlags;

	private String thirdGender;
	private String thirdGenderShort;
	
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
	
	/**
	 * A null pace metric is reported as Off and never as null.
	 */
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
	
	/**
	 * A null synchMode is not None, so it counts as on.
	 */
	public boolean isSynchOn() {
		return synchMode != SynchMode.None;
	}

	public AssignmentMap getAmap() {
		return this.amap;
	}
	/**
	 * Also sets the back reference from the map to this race, so the value must not be null.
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
	 * Clearing the race start (0) also clears the last start button tap, so a stale tap never
	 * outlives its start.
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
	 * Also writes the static Racer.timingAccuracy, which is shared by every race. Use _setAccuracy
	 * to load a value without touching that shared setting.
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
	 * Returns half of one displayed time unit in milliseconds. Accuracy 1 shows whole seconds, so
	 * 1000/2 = 500. Accuracy 10 shows tenths, so 100/2 = 50. Accuracy 100 shows hundredths, so
	 * 10/2 = 5. Any other value gives 1 ms.
	 */
	public long getTimeDelta() {
		switch (accuracy) 
		{
			case 1:
				return 500;
			case 10:
				return 50;
			case 100:
				return 5;
			default:
				return 1;
		}		
	}
	
	/**
	 * Records the device-to-external clock difference only once, while externalClockDelta is still
	 * 0; later calls never change a stored delta. A zero difference is ignored, so 0 keeps meaning
	 * "not yet measured".
	 */
	public void calculateExternalClockDelta(long local, long remote, boolean remoteTimeLater)
	{
		long diff = (remote - local);
		
		if(Math.abs(diff) > 0)
		{
			// The check and the write happen under the lock so two concurrent calls cannot both
			// see 0 and both apply their difference.
			synchronized (this) 
			{
				if(this.externalClockDelta == 0)
				{
					Log.d("CalcDelta", String.format("Time diff: %d", diff));
					this.externalClockDelta = diff;
					if(remoteTimeLater)
					{
						// When the remote clock is ahead, the start time is shifted by the same
						// amount. Example: remote 10 000, local 9 200 gives diff 800, so startTime
						// moves 800 ms later.
						this.startTime += diff;					
					}
				}
			}
			// Runs outside the lock and on every nonzero difference, even when a delta was already
			// stored and nothing changed.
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

    /**
     * Mixed distances are always allowed here.
     */
    public static boolean allowMixedDistances() {
    	return true;
    }
    
    /**
     * Every race reports distance data, regardless of its settings.
     */
    public boolean hasDistanceData() {
    	return true;
    }

	// the top bit marks an id as a Fenraro template id
    public static long WSTemplateIdToWSId(long val) {
    	return ((val & 0x8000000000000000L) != 0) ?  (val & 0x7FFFFFFFFFFFFFFFL) : val;
	}
	/**
	 * Sets the top bit, which makes the long negative. An id of 0 is returned as 0, so 0 is never
	 * marked as a template id. WSTemplateIdToWSId(createWSTemplateId(n)) == n for any n with the
	 * top bit clear.
	 */
	public static long createWSTemplateId(long fenraroId) {
		return (fenraroId != 0) ?  (fenraroId | 0x8000000000000000L) : fenraroId;
	}
	/**
	 * True exactly when val is negative as a signed long.
	 */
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
	 * Unlike isBluetoothRFIDChipTiming, this does not check chipTiming(), so it can return true
	 * while chip timing is off.
	 */
	public boolean isNFCChipTiming() {
		return (this.chipTimingSystem == RFIDReader.ReaderType.NFC || this.chipTimingSystem == RFIDReader.ReaderType.BNFC);
	}
	
	public boolean isBluetoothRFIDChipTiming() {
		return this.chipTiming() && this.chipTimingSystem == RFIDReader.ReaderType.BRFID;
	}
	
	/**
	 * Chip timing counts as external hardware for every reader type except plain NFC. BNFC does
	 * count.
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
		return this.isSplitTime() ? (this.raceStartTime > 0 && (System.currentTimeMillis() - this.raceStartTime > this.getChipReadDelay() * 1000L)) : (this.startTime > 0 && (System.currentTimeMillis() - this.startTime > this.getChipReadDelay() * 1000L));
	}
	
	/**
	 * True only for a wave whose chip start time has passed but that is not yet flagged by
	 * chipStartExpired(). An empty wave list gives false.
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
	
	
	public static class IpAddress {
		public long id;
		public String address;
		public int port;
		public String lynxAddress;
		public int lynxPort;
		/**
		 * New addresses default to internal Lynx sync.
		 */
		public int lynxSyncType = LynxConnector.LynxSyncType.Internal.toInteger(); 
		public int antennaPower;
		public int antennaCount;
		public String manufacturer;
	}
	
	public enum SynchMode {
		None(0),
		Bluetooth(1),
		Fenraro(2);
	    
		private final int intValue;
	    private static final Map<Integer, SynchMode> intToEnum;
	    
	    static {
	        intToEnum = new HashMap<Integer, SynchMode>();
	        for (SynchMode type : EnumSet.allOf(SynchMode.class))
	        	intToEnum.put(type.toInteger(), type);
	    }

	    SynchMode(int c) {
	        this.intValue = c;
	    }
	    public int toInteger() {
	        return this.intValue;
	    }

	    /**
	     * Unknown codes return null. Each code must stay unique, because a duplicate would
	     * overwrite the earlier entry in intToEnum.
	     */
	    public static SynchMode fromInteger(int x) {
	        return intToEnum.get(x);
	    }
	}
	
	public enum TimingMode {
		Normal(0),
		BibsAtFinish(1),
		SplitTime(2),
		NamesAtFinish(3);
	    
		private final int intValue;
	    private static final Map<Integer, TimingMode> intToEnum;
	    
	    static {
	        intToEnum = new HashMap<Integer, TimingMode>();
	        for (TimingMode type : EnumSet.allOf(TimingMode.class))
	        	intToEnum.put(type.toInteger(), type);
	    }

	    TimingMode(int c) {
	        this.intValue = c;
	    }
	    public int toInteger() {
	        return this.intValue;
	    }

	    public static TimingMode fromInteger(int x) {
	        return intToEnum.get(x);
	    }
	}
	
	public enum StartType {
		Mass("Mass"),
		Individual("Individual"),
		Interval("Interval"),
		Pursuit("Pursuit"),
		Relay("Relay"),
		Wave("Wave");
		
		private final String displayName;
		
		private static final Map<String, StartType> stringToEnum = new HashMap<String, StartType>();
	    
	    static {
	        for (StartType type : EnumSet.allOf(StartType.class))
	        	stringToEnum.put(type.toString(), type);
	    }

	    StartType(String c) {
	    	this.displayName = c;
	    }
	    @Override
	    public String toString() {
	    	return this.displayName;
	    }

	    /**
	     * Lookup is by display name (toString), not by constant name. Renaming a display string
	     * changes which input matches. Unknown input returns null.
	     */
	    public static StartType fromString(String x) {
	        return stringToEnum.get(x);
	    }
	}
	
	public enum WaveType {
		Undefined(0),
		Distance(1),
		Category(2),
		DistCat(3),
		Custom(4)
		;
	    
		private final int intValue;
	    private static final Map<Integer, WaveType> intToEnum;
	    
	    static {
	        intToEnum = new HashMap<Integer, WaveType>();
	        for (WaveType type : EnumSet.allOf(WaveType.class))
	        	intToEnum.put(type.toInteger(), type);
	    }

	    WaveType(int c) {
	        this.intValue = c;
	    }
	    public int toInteger() {
	        return this.intValue;
	    }

	    public static WaveType fromInteger(int x) {
	        return intToEnum.get(x);
	    }
	}
	
	public enum PaceMetric {
		/**
		 * Off uses -1 so that the metric codes start at 0.
		 */
		Off(-1),
		TimePerKM(0),
		TimePerMile(1),
		KMPerHour(2),
		MilesPerHour(3),
		TimePer100M(4),
		TimePer100Y(5);
	    
		private final int intValue;
	    private static final Map<Integer, PaceMetric> intToEnum;
	    
	    static {
	        intToEnum = new HashMap<Integer, PaceMetric>();
	        for (PaceMetric type : EnumSet.allOf(PaceMetric.class))
	        	intToEnum.put(type.toInteger(), type);
	    }

	    PaceMetric(int c) {
	        this.intValue = c;
	    }
	    public int toInteger() {
	        return this.intValue;
	    }

	    public static PaceMetric fromInteger(int x) {
	        return intToEnum.get(x);
	    }
	}

	public enum ResultsOrder {
		FastestTime(0),
		SlowestTime(1),
		FastestLap(2),
		SlowestLap(3),
		PredictedTime(4);
	    
		private final int intValue;
	    private static final Map<Integer, ResultsOrder> intToEnum;
	    
	    static {
	        intToEnum = new HashMap<Integer, ResultsOrder>();
	        for (ResultsOrder type : EnumSet.allOf(ResultsOrder.class))
	        	intToEnum.put(type.toInteger(), type);
	    }

	    ResultsOrder(int c) {
	        this.intValue = c;
	    }
	    public int toInteger() {
	        return this.intValue;
	    }

	    public static ResultsOrder fromInteger(int x) {
	        return intToEnum.get(x);
	    }
	}

	public enum SourceType {
		NewRace(0),
		Results(1),
		StartList(2),
		Registration(3);
	    
		private final int intValue;
	    private static final Map<Integer, SourceType> intToEnum;
	    
	    static {
	        intToEnum = new HashMap<Integer, SourceType>();
	        for (SourceType type : EnumSet.allOf(SourceType.class))
	        	intToEnum.put(type.toInteger(), type);
	    }

	    SourceType(int c) {
	        this.intValue = c;
	    }
	    public int toInteger() {
	        return this.intValue;
	    }

	    public static SourceType fromInteger(int x) {
	        return intToEnum.get(x);
	    }
	}
	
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

	    /**
	     * Unknown codes fall back to Standalone instead of null.
	     */
	    public static DeviceRole fromInteger(int x) {
	    	DeviceRole type = intToEnum.get(x);
	        return type != null ? type : Standalone;
	    }
	}

	public enum ScannerType {
		External(0, "External"),
		Phone(1, "Camera");
	    
		private final int intValue;
		private final String myName;
	    private static final Map<Integer, ScannerType> intToEnum;
	    private static final Map<String, ScannerType> stringToEnum;
	    
	    static {
	        intToEnum = new HashMap<Integer, ScannerType>();
	        stringToEnum = new HashMap<String, ScannerType>();
	        for (ScannerType type : EnumSet.allOf(ScannerType.class)) {
	        	intToEnum.put(type.toInteger(), type);
	        	stringToEnum.put(type.toString(), type);
	        }
	    }

	    ScannerType(int c, String d) {
	        this.intValue = c;
	        this.myName = d;
	    }
	    public int toInteger() {
	        return this.intValue;
	    }
	    
	    public String toShortString() {
	    	return this.myName;
	    }
	    
	    @Override
	    public String toString() {
	    	return this.myName;
	    }

	    /**
	     * Unknown codes fall back to External.
	     */
	    public static ScannerType fromInteger(int x) {
	    	ScannerType temp = intToEnum.get(x);
	    	return temp != null ? temp : External;
	    }
	    
	    /**
	     * Matches the display names "External" and "Camera". "Phone" returns null.
	     */
	    public static ScannerType fromString(String x) {
	        return stringToEnum.get(x);
	    }
	}
	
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

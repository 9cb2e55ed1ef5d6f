/*
 * Turns JSON text from a web service into the app's race, series, racer, tap and settings objects,
 * and reads small status replies. The central raceFromJsonString builds a whole Race inside one
 * database transaction in a fixed order: header settings, then distances, categories, waves and
 * lap names, then each racer with its laps and penalties, then recorded taps, so each later step
 * can look up by name what an earlier one created. Private helpers each handle one nested array.
 * seriesFromJsonString builds series standings the same way. The one mutable field keeps the last
 * JSONException caught by activitiesFromString, raceFromJsonString or seriesFromJsonString, for
 * getError.
 */
package com.fenraro.webscorerforandroid;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
	/**
	 * Bit values of the ChipTiming integer that raceFromJsonString decodes: 1 turns chip timing
	 * on, 2 makes the bib the chip id, 4 marks chip ids as hex encoded; for example 5 means chip
	 * timing with hex ids.
	 */
	public static final int FLAG_CHIPID_IS_BIB = 2;
	public static final int FLAG_CHIPID_IS_HEX = 4;
	public static final int FLAG_CHIP_TIMING = 1;
	
	/**
	 * Last JSONException caught by activitiesFromString, raceFromJsonString or
	 * seriesFromJsonString; it is never reset, so it reflects the most recent failure among them
	 * even after later successful calls.
	 */
	private JSONException jex;

	/**
	 * Returns the localized message of the stored exception, or an empty string when none of the
	 * recording methods has failed yet.
	 */
	public String getError() {
		if (jex != null) return jex.getLocalizedMessage();
		return "";
	}

	/**
	 * JSONObject.isNull is true both for an absent key and for an explicit JSON null, so this is
	 * true only when the key is present with a real value; the private copy below does the same
	 * inside this class.
	 */
	public static boolean hasNonNullMapping(JSONObject json, String key) {
		return !json.isNull(key);
	}

	private boolean hasNonNull(JSONObject json, String key) {
		return !json.isNull(key);
	}
	
	/**
	 * Reads the Activities array into ActivityId and Selection pairs. A missing Activities key
	 * gives an empty list, while any malformed entry or unparseable text clears the whole list, so
	 * callers get all or nothing, and records the exception for getError.
	 */
	public ArrayList<FenraroApplication.ActivityState> activitiesFromString(String json) {
		ArrayList<FenraroApplication.ActivityState> activities = new ArrayList<FenraroApplication.ActivityState>();
		FenraroApplication wsa = FenraroApplication.getInstance();
		try {
			JSONObject jObject = new JSONObject(json);
			if (jObject.has("Activities")) {
				JSONArray jActivities = jObject.getJSONArray("Activities");
				for (int i=0; i<jActivities.length(); ++i) {
					JSONObject jav = jActivities.getJSONObject(i);
					String actId = jav.getString("ActivityId");
					int selected = jav.getInt("Selection");
					activities.add(new FenraroApplication.ActivityState(actId, selected));
				}
			}
		} catch (JSONException jex) {
			activities.clear();
			this.jex = jex;
		}
		return activities;
	}
	
	/**
	 * Treats the text as a series only when SeriesName holds a non-null value; otherwise,
	 * including unparseable text, it stays a race.
	 */
	public RaceHeader.ObjectType parseObjectType(String json) {
		RaceHeader.ObjectType type = RaceHeader.ObjectType.Race;
		try {
			JSONObject jObject = new JSONObject(json);
			if (hasNonNull(jObject, "SeriesName")) type = RaceHeader.ObjectType.Series;
		} catch (JSONException jex) {}
		return type;
	}

	/**
	 * Checks the same two keys, Name and StartType, that raceFromJsonString needs before it
	 * creates anything; other required keys can still make that import fail.
	 */
	public boolean isValidRace(String jsonString) {
		boolean isValid = false;
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			isValid = hasNonNull(jsonObject, "Name") && hasNonNull(jsonObject, "StartType");
		} catch (Exception ex) {
			isValid = false;
		}
		return isValid;
	}
	
	/**
	 * Builds and saves a new Race. useAs chooses the flavour: AsIs keeps server ids, times and
	 * results; the other modes reset it to a fresh local race with a start list, and Template also
	 * records template ids. Returns null when Name or StartType is missing or null, or when any
	 * required key is missing or mistyped; in the JSON error case the partly built race is deleted
	 * first. The transaction is marked successful only after the final save.
	 */
	public Race raceFromJsonString(String json, Race.UseAs useAs) {
		FenraroApplication wsa = FenraroApplication.getInstance();
		DatabaseOpenHelper db = wsa.getDatabase();
		int wsRaceId = 0;
		int temId = 0;
		Race race = null;

		try {
			JSONObject jObject = new JSONObject(json);
			db.beginTransaction();
			if (hasNonNull(jObject, "Name")) {
				if (hasNonNull(jObject, "StartType")) {
					race = Race.createNewRace();
					race.setRecordActions(false);
					// An account id is stored only for self-timed races, and only when
					// ClientUserInfoId is present as well.
					if (jObject.has("SelfTimed") && jObject.getInt("SelfTimed")!=0 && jObject.has("ClientUserInfoId"))
						race.setAccountId(jObject.getInt("ClientUserInfoId"));

					// Type 1 is the default; an Editable value other than zero makes the race
					// editable and switches the type to 0.
					int raceType = 1;
					if (jObject.has("Editable")) {
						int editable = jObject.getInt("Editable");
						race.setEditable(editable!=0);
						raceType = editable!=0 ? 0 : 1;	
					}
					race.setType(raceType);
					// TimingMode is required; a missing key throws and aborts the whole import.
					race.setTimingMode(Race.TimingMode.fromInteger(jObject.getInt("TimingMode")));
					// SynchMode 0 means Bluetooth; any other value, or none at all, means
					// Fenraro.
					if (hasNonNull(jObject, "BibSynch") && jObject.getInt("BibSynch") != 0) {
						// This runs only when BibSynch is nonzero; without it the sync mode may
						// still be chosen further down from the device role.
						if (hasNonNull(jObject, "SynchMode"))
							race.setSynchMode(jObject.getInt("SynchMode")==0 ? Race.SynchMode.Bluetooth : Race.SynchMode.Fenraro);
						else
							race.setSynchMode(Race.SynchMode.Fenraro);
					}
					// A nonzero Template id marks the object as a start list, and only then are
					// its Guid (lowercased) and coordinates read; temId is kept for the template
					// setup and the racer DNS handling further down.
					if (jObject.has("Template"))  {
						temId = jObject.getInt("Template");
						if (temId != 0) {
							race.setObjectType(RaceHeader.ObjectType.Startlist);
							if (jObject.has("Guid")) race.setGuid(jObject.getString("Guid").toLowerCase());
							if (jObject.has("Latitude")) race.setLatitude(jObject.getDouble("Latitude"));
							if (jObject.has("Longitude")) race.setLongitude(jObject.getDouble("Longitude"));
						}
					}
					// OnlineRegistration stays 0 when absent; nonzero turns an AsIs import into a
					// registration and a Template import into one whose peer id is the template
					// id.
					int onlineReg = 0;
					if (jObject.has("OnlineRegistration")) {
						onlineReg = jObject.getInt("OnlineRegistration");
					}
					if (useAs == Race.UseAs.AsIs) {
						if (onlineReg != 0) race.setObjectType(RaceHeader.ObjectType.Registration);
						// The start time string is normalized once and reused for the start time
						// in milliseconds, the fallback race date and the time zone offset.
						String dateString = RaceUtils.fixDotNetTimeFormat(jObject.getString("StartTimeWithMs"));
						long date = Dates.parseTimeWithMS(dateString);
						race.setStartTime(date);
						race.setRaceStartTime(date);
						// PostedStart, when present, gives the race date from a separately parsed
						// time; otherwise the race date equals the start time.
						if (hasNonNull(jObject, "PostedStart"))
							race.setRaceDate(Dates.parseTimeUS(RaceUtils.fixDotNetTimeFormat(jObject.getString("PostedStart"))));
						else
							race.setRaceDate(date);
						race.setTimeZone(RaceUtils.timeZoneOffsetFormString(dateString));
						wsRaceId = jObject.getInt("RaceId");
						race.setWsRaceId(wsRaceId);
                        if (hasNonNull(jObject, "LiveUpdates"))
                            race.setLiveRace(jObject.getInt("LiveUpdates") != 0);
						// isRace reflects the object type set just above, so registrations skip
						// the result flags and series ids and instead use their own server id as
						// peer id.
						if (race.isRace()) {
							race.setResultsDownloaded(true);
							if (hasNonNull(jObject, "SeriesIds")) {
								JSONArray aSeriesIds = jObject.getJSONArray("SeriesIds");
								for (int i=0; i<aSeriesIds.length(); ++i) race.addSeriesId(aSeriesIds.getInt(i));
							}
						}
						else if (race.isRegistration()) race.setPeerId(wsRaceId);
					}
					else {
						// Non-AsIs imports always become a fresh type-0 race with a start list,
						// dropping the Startlist or Registration object type set earlier.
						race.setType(0);
						race.setObjectType(RaceHeader.ObjectType.Race);
						race.setUseStartList(true);
						// OriginalTimingMode wins over TimingMode when present, and the chosen
						// mode is also stored as the original one.
						if (hasNonNull(jObject, "OriginalTimingMode"))
							race.setTimingMode(Race.TimingMode.fromInteger(jObject.getInt("OriginalTimingMode")));
						race.setOriginalTimingMode(race.getTimingMode());
						if (useAs == Race.UseAs.Template) {
							// A template in split-time mode does not record a race start of its
							// own.
							if (race.getTimingMode() == Race.TimingMode.SplitTime) race.setRecordRaceStart(false);
							if (onlineReg != 0) {
								race.setPeerId(temId);		// Template is actually a registration online
								race.setOriginRegistration(true);
							}
							// The template id is derived from temId through
							// Race.createWSTemplateId, while the raw value is kept as the
							// generation-0 template id.
							race.setTemplateId(Race.createWSTemplateId(temId));
							race.setGen0TemplateId(temId);
							race.setTemplateStartTime(Dates.parseTimeWithMS(RaceUtils.fixDotNetTimeFormat(jObject.getString("StartTimeWithMs"))));
						}
					}
					race.setRaceName(jObject.getString("Name"));
					// EndTime and StartTime fill the close and open times, each parsed with its
					// own time zone, separate from the millisecond start time above.
					if (hasNonNull(jObject, "EndTime")) {
						String dateString = jObject.getString("EndTime");
						long date = Dates.parseTimeWithTimeZone(dateString);
						race.setCloseTime(date);
					}
					if (hasNonNull(jObject, "StartTime")) {
						String dateString = jObject.getString("StartTime");
						long date = Dates.parseTimeWithTimeZone(dateString);
						race.setOpenTime(date);
					}
					// A StartType of "relay" in any letter case becomes a mass start flagged as
					// relay; any other text is looked up, an unknown name falls back to a mass
					// start, and the relay flag then comes from the required Relay key instead.
					String type = jObject.getString("StartType");
					boolean relay = type.equalsIgnoreCase("relay");
					if (relay) {
						race.setStartType(Race.StartType.Mass);
						race.setRelayRace(true);
					}
					else {
						Race.StartType st = Race.StartType.fromString(type);
						if (st == null) st = Race.StartType.Mass;
						race.setStartType(st);
						relay = (jObject.getInt("Relay") != 0);
					}
					if (jObject.has("DeviceRole"))
						race.setRole(Race.DeviceRole.fromInteger(jObject.getInt("DeviceRole")));
					// An unknown or missing DeviceRole leaves the role null, which is replaced
					// here by Standalone.
					if (race.getRole() == null) race.setRole(Race.DeviceRole.Standalone);
					if (jObject.has("SynchStart")) race.setSyncStart(jObject.getInt("SynchStart") != 0);
					if (jObject.has("HelperAutoMode")) race.setHelperAutoMode(jObject.getInt("HelperAutoMode") != 0);
					if (jObject.has("MasterAutoMode")) race.setMasterAutoMode(jObject.getInt("MasterAutoMode") != 0);
					if (jObject.has("MasterAcceptData")) race.setMasterAcceptData(jObject.getInt("MasterAcceptData") != 0);
					// A device that is not standalone, or that syncs its start, gets a sync mode
					// if BibSynch set none; SynchMode decides with the same mapping as above, and
					// without it the choice depends on the Android API level, with Bluetooth below
					// N.
					if ((race.getRole() != Race.DeviceRole.Standalone || race.syncStart()) && race.getSynchMode() == Race.SynchMode.None) {
						if (hasNonNull(jObject, "SynchMode"))
							race.setSynchMode(jObject.getInt("SynchMode")==0 ? Race.SynchMode.Bluetooth : Race.SynchMode.Fenraro);
						else
							race.setSynchMode(Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Race.SynchMode.Bluetooth : Race.SynchMode.Fenraro);
					}
					// For template imports with individual start, a standalone device without
					// synced start drops any sync mode again, including one set from BibSynch.
					if (useAs == Race.UseAs.Template && race.getStartType() == Race.StartType.Individual && race.getSynchMode() != Race.SynchMode.None) {
						if (race.getRole() == Race.DeviceRole.Standalone && !race.syncStart()) race.setSynchMode(Race.SynchMode.None);
					}
					// relay came either from the StartType text or from the Relay key; mixed relay
					// is read only for races that are not relays.
					race.setRelayRace(relay);
					if (!relay && jObject.has("MixedRelay")) race.setMixedRelayRace(jObject.getInt("MixedRelay") != 0);
					// The wave-start state is captured here, before SubStartType and
					// CustomWaveType are applied, and both blocks below use this value.
					boolean isWaveStart = race.isWaveStart();
					if (relay) race.setMultiLap(true);
					// SubStartType is required. Races that are not mass starts, or are relays,
					// always use a start list and a nonzero value marks wave starts as interval
					// waves; for a plain mass start a nonzero value or a Template import enables
					// the start list.
					int customWave = jObject.getInt("SubStartType");
					if (!race.isMassStart() || relay) {
						race.setUseStartList(true);
						if (isWaveStart) race.setIntervalWave(customWave != 0);
					}
					else
						race.setUseStartList(customWave != 0 || useAs==Race.UseAs.Template);
					// waveType keeps the decoded CustomWaveType, or Undefined, for the racer loop;
					// an unknown code becomes Undefined, and a wave start with Undefined type is
					// stored as Custom on the race while this local value stays Undefined.
					Race.WaveType waveType = Race.WaveType.Undefined;
					if (hasNonNull(jObject, "CustomWaveType")) {
						waveType = Race.WaveType.fromInteger(jObject.getInt("CustomWaveType"));
						if (waveType == null) waveType = Race.WaveType.Undefined;
						race.setWaveType(waveType);
						if (isWaveStart && race.getWaveType() == Race.WaveType.Undefined)
							race.setWaveType(Race.WaveType.Custom);
					}
					if (jObject.has("IsCheckInRequired")) {
						jObject.getInt("IsCheckInRequired");
						race.setCheckInRequired(false);
					}
					// SportType, Location, StartInterval, RacersPerInterval, BibNumbers and
					// RacerNames are all required; racer names are switched on for relays whatever
					// RacerNames says.
					race.setSport(jObject.getString("SportType"));
					race.setLocation(jObject.getString("Location"));
					
					race.setStartInterval(jObject.getInt("StartInterval"));
					race.setRacersPerInterval(jObject.getInt("RacersPerInterval"));
					race.setUseBibs(jObject.getInt("BibNumbers") != 0);
					if (jObject.has("AlphaNumericBibs")) race.setAlphaNumBibs(jObject.getInt("AlphaNumericBibs") != 0);
					race.setUseNames(jObject.getInt("RacerNames") != 0 || relay);
					if (jObject.has("RacerGender")) race.setRacerGender(jObject.getInt("RacerGender")!=0);
					// optInt yields 0 when CustomThirdGender is missing, so the custom third
					// gender is off by default.
					race.setCustomThirdGender(jObject.optInt("CustomThirdGender") != 0);
					if (hasNonNull(jObject, "ThirdGender"))
						race.setThirdGender(jObject.getString("ThirdGender"));
					if (hasNonNull(jObject, "ThirdGenderShort"))
						race.setThirdGenderShort(jObject.getString("ThirdGenderShort"));
					// RacerAge values of 1 or less ask for ages, 2 and 3 for birth years, and 0
					// and 3 make the value optional; for example 3 means an optional birth year,
					// while 5 sets neither and marks it not optional.
					if (jObject.has("RacerAge")) {
						int ageOption = jObject.getInt("RacerAge");
						if (ageOption <= 1)
							race.setRacerAge(true);
						else if (ageOption == 2 || ageOption ==3)
							race.setRacerBirthYear(true);
						race.setAgeYobOptional(ageOption == 0 || ageOption == 3);
					}
					// Laps is required; the race is multi-lap with more than one lap, for relays
					// or mixed relays, and also whenever UndefinedLapCount makes it time limited.
					int numLaps = jObject.getInt("Laps");
					race.setMultiLap(numLaps > 1 || race.relayRace() || race.mixedRelayRace());
					race.setTimeLimited(jObject.getInt("UndefinedLapCount") != 0);
					if (race.timeLimited() && !race.multiLap()) race.setMultiLap(true);
					if (jObject.has("TimingPoints")) race.setTimingPoints(jObject.getInt("TimingPoints"));
					if(jObject.has("UseScanner")) race.setUseScanner(jObject.getInt("UseScanner")!=0);
					if(jObject.has("UseFlic")) race.setUseFlicButton(jObject.getInt("UseFlic")!=0);
					if(jObject.has("UseFlic2")) race.setIsFlic2Button(jObject.getInt("UseFlic2")!=0);
					// A nonzero UsePushButton requires ButtonKeyCode. Code 0 selects the keyboard
					// button; otherwise the low 16 bits are the key and the higher bits go to
					// setAltShiftCtrl, so 0x20041 gives key 0x41 and 2.
					if(jObject.has("UsePushButton")) {
						if (jObject.getInt("UsePushButton") != 0) {
							int buttonKeyCode = jObject.getInt("ButtonKeyCode");
							race.setUseKbdButton(buttonKeyCode == 0);
							race.setUsePushButton(buttonKeyCode != 0);
							race.setButtonKey(buttonKeyCode & 0xFFFF);
							race.setAltShiftCtrl(buttonKeyCode >> 16);
						}
					}
					// IsPublic 0 marks the race private; a missing or null value leaves the
					// default.
					if(hasNonNull(jObject, "IsPublic")) {
						race.setPrivate(jObject.getInt("IsPublic") == 0);	
					}
					if(hasNonNull(jObject, "NamesInAnyOrder")) {
						race.setNamesInAnyOrder(jObject.getInt("NamesInAnyOrder") != 0);	
					}
					// The four Show flags are required; results by gender force racer genders on,
					// and if every display option ends up off, overall results are switched on.
					race.setOverallResults(jObject.getInt("ShowOverall")!=0);
					race.setCategoryResults(jObject.getInt("ShowCategories")!=0);
					race.setAllRacersResults(jObject.getInt("ShowAllRacers")!=0);
					race.setGenderResults(jObject.getInt("ShowOverallByGender")!=0);
					if (race.genderResults() && !race.racerGender())
						race.setRacerGender(true);
					if (!race.anyDisplayOptionOn())
						race.setOverallResults(true);
					// Any ExcludeTopN above zero turns exclusion of the top places on.
					race.setExcludeTopN(jObject.getInt("ExcludeTopN"));
					race.setExcludeTop(race.getExcludeTopN() > 0);
					// Unknown ResultsOrder codes fall back to fastest time.
					Race.ResultsOrder ro = Race.ResultsOrder.fromInteger(jObject.getInt("ResultsOrder"));
					if (ro == null) ro = Race.ResultsOrder.FastestTime;
					race.setResultsOrder(ro);
					// Both flags here are inverted: TimeAllLaps 0 sets excluded laps, and
					// AllowFaster 0 (a few lines down) sets faster-DSQ.
					race.setExcludedLaps(jObject.getInt("TimeAllLaps")==0);
					if (jObject.has("SkipLaps")) race.setSkippedLaps(jObject.getInt("SkipLaps")!=0);
					if(hasNonNull(jObject, "AllowNegative")) race.setFasterNegative(jObject.getInt("AllowNegative")!=0);
					if(hasNonNull(jObject, "AllowFaster")) race.setFasterDsq(jObject.getInt("AllowFaster")==0);
					if(hasNonNull(jObject, "QRLapNames")) race.setQRLapNames(jObject.getInt("QRLapNames")!=0);
					if(hasNonNull(jObject, "QRAnyOrder")) race.setAnyOrder(jObject.getInt("QRAnyOrder")!=0);
					if(hasNonNull(jObject, "QRMultiRun")) race.setMultiRun(jObject.getInt("QRMultiRun")!=0);
					if(hasNonNull(jObject, "QRShowCode")) race.setQRShowCode(jObject.getInt("QRShowCode")!=0);
					if(hasNonNull(jObject, "QREditable")) race.setQREditable(jObject.getInt("QREditable")!=0);
					if(hasNonNull(jObject, "SendCompletedEmail")) race.setSendEmail(jObject.getInt("SendCompletedEmail")!=0);
                    if(hasNonNull(jObject, "IncludeResultsLink")) race.setIncludeResultsLink(jObject.getInt("IncludeResultsLink")!=0);
					// A Language value that is blank after trimming is ignored.
					if(hasNonNull(jObject, "Language")) {
						String lc = jObject.getString("Language").trim();
						if (lc.length() > 0) race.setLanguage(lc);
					}
					if (hasNonNull(jObject, "TrackRacers")) race.setGpsTracking(jObject.getInt("TrackRacers") != 0);
					if (hasNonNull(jObject, "CourseMap")) race.setRaceCourse(jObject.getInt("CourseMap") != 0);
					if (hasNonNull(jObject, "CreateResults")) race.setGPSResults(jObject.getInt("CreateResults") != 0);
					if(hasNonNull(jObject, "HideTracking")) race.setHideTracking(jObject.getInt("HideTracking") != 0);
					if(hasNonNull(jObject, "EmailNotes")) race.setEmailNotes(jObject.getString("EmailNotes"));

					// TimingPrecision 100 maps to accuracy 1, and 1 to 3 map to 10 to that power,
					// so 2 gives 100; any other value leaves the accuracy unchanged.
					int timingPrecision = jObject.getInt("TimingPrecision");
					if (timingPrecision == 100)
						race.setAccuracy(1);
					else if (timingPrecision >= 1 && timingPrecision <= 3)
						race.setAccuracy((int)Math.pow(10.0, timingPrecision));
					if (jObject.has("ShortestLap")) {
						int shortestLap = jObject.getInt("ShortestLap");
						race.setShortestLap(shortestLap);
					}
					boolean bibIsChipId = false;
					boolean chipIdHexEncoding = false;
					// Decodes the bits named by the FLAG_ constants; for example 3 means chip
					// timing with the bib as chip id, without hex ids.
					if (jObject.has("ChipTiming")) {
						int chipTiming = jObject.getInt("ChipTiming");
						race.setChipTiming((chipTiming&1) != 0);
						bibIsChipId = (chipTiming&2) != 0;
						race.setBibIsChipId(bibIsChipId);
						chipIdHexEncoding = (chipTiming&4) != 0;
						race.setChipIdHexEncoding(chipIdHexEncoding);
					}
					if (jObject.has("UseLynx")) race.setUseLynx(jObject.getInt("UseLynx")!=0);
					// Reader settings are read only when chip timing is on. An unknown
					// ChipTimingSystem code falls back to LLRP, and in both cases the chip timing
					// system is marked initialized.
					if (race.chipTiming()) {
						if (jObject.has("ChipTimingSystem")) {
							RFIDReader.ReaderType rts = RFIDReader.ReaderType.fromInteger(jObject.getInt("ChipTimingSystem"));
							if (rts != null) {
								// Orbiter readers are handled as LLRP
								if (rts == RFIDReader.ReaderType.Orbiter) rts = RFIDReader.ReaderType.LLRP;
								race.setChipTimingSystem(rts);
							}
							else race.setChipTimingSystem(RFIDReader.ReaderType.LLRP);
							race.setChipTimingInitialized(true);
						}
						if (jObject.has("ChipReadDelay")) race.setChipReadDelay(jObject.getInt("ChipReadDelay"));
						// TagsPerRacer is at least 1, and BestDetectPeriod is clamped to
						// 500..3000, so 200 becomes 500 and 5000 becomes 3000.
						if (jObject.has("TagsPerRacer")) race.setTagCount(Math.max(jObject.getInt("TagsPerRacer"), 1));
						if (jObject.has("BestDetect")) race.setBestDetect(jObject.getInt("BestDetect")!=0);
						if (jObject.has("BestDetectPeriod")) race.setAggregatePeriod(Math.min(Math.max(jObject.getInt("BestDetectPeriod"), 500), 3000));
						if (jObject.has("UnknownTagBeep")) race.setUnknownTagBeep(jObject.getInt("UnknownTagBeep")!=0);
						// A missing ReaderSettings key or a malformed entry lands in the inner
						// catch: reader addresses become null and best detect is turned on, while
						// the race import carries on.
						try {
							JSONArray rsa = jObject.getJSONArray("ReaderSettings");
							// One address per ReaderSettings entry, each requiring Address and
							// Port. ChipIdLength, ChipStart, SleepTimeout and BNFCFlags are stored
							// on the race, so a later entry overwrites an earlier one.
							Race.IpAddress[] ipAddr = new Race.IpAddress[rsa.length()];
							for (int i=0; i<rsa.length(); ++i) {
	                            JSONObject rso = rsa.getJSONObject(i);
	                            Race.IpAddress ip = new Race.IpAddress();
	                            ip.address = rso.getString("Address");
	                            ip.port = rso.getInt("Port");
	                            if (rso.has("Manufacturer"))
	                                ip.manufacturer = rso.getString("Manufacturer");
	                            if (rso.has("AntennaCount")) {
	                                ip.antennaCount = rso.getInt("AntennaCount");
	                                // For BNFC readers the entry's antenna count also becomes the
	                                // race's; after the loop a count of zero or less is raised to
	                                // 1.
	                                if (race.getChipTimingSystem() == RFIDReader.ReaderType.BNFC)
	                                    race.setAntennaCount(ip.antennaCount);
	                            }
	                            if (rso.has("AntennaPower"))
	                                ip.antennaPower = rso.getInt("AntennaPower");
	                            if (rso.has("ChipIdLength")) {
	                                race.setChipIdLength(rso.getInt("ChipIdLength"));
	                                // A ChipIdLength of 0 is stored as -1.
	                                if (race.getChipIdLength() == 0)
	                                    race.setChipIdLength(-1);
	                            }
	                            if (rso.has("ChipStart"))
	                                race.setChipStart(rso.getInt("ChipStart") != 0);
	                            if (rso.has("SleepTimeout"))
	                                race.setReaderTimeout(rso.getInt("SleepTimeout"));
	                            if (rso.has("BNFCFlags"))
	                                race.setBnfcFlags(rso.getInt("BNFCFlags"));
	                            ipAddr[i] = ip;
	                            if (rso.has("LynxAddress")) {
	                                ip.lynxAddress = rso.getString("LynxAddress");
	                                ip.lynxPort = rso.getInt("LynxPort");
	                                ip.lynxSyncType = rso.getInt("LynxSyncType");
	                            }
							}
							if (race.getChipTimingSystem() == RFIDReader.ReaderType.BNFC && race.getAntennaCount() <= 0)
								race.setAntennaCount(1);
							race.setReaderAddresses(ipAddr);
						} catch (JSONException rex) {
							race.setReaderAddresses(null);
							race.setBestDetect(true);		// default
						}
					}
					// Photo cell settings need both the PhotoCell key and a non-null settings
					// object. Options bit 1 enables the finish photo cell and bit 2 the start
					// gate, so 3 enables both; Port and DeadTime are required and the connection
					// type is always set to 1.
					if (jObject.has("PhotoCell")
						&& hasNonNull(jObject, "PhotoCellSettings")) {
						JSONObject photoObject = jObject.getJSONObject("PhotoCellSettings");
						int options = photoObject.getInt("Options");
						if ((options & 0x01) != 0) race.setUseFinishPhotoCell(true);
						if ((options & 0x02) != 0)	race.setUseStartGate(true);
						PhotoCellTimer.PhotoCellType pct = PhotoCellTimer.PhotoCellType.fromInteger(photoObject.getInt("PhotoCellSystem"));
						if (pct != null) {
							race.setPcType(pct);
							race.setPhotoCellInitialized(true);
						}
						race.setPcConnectionType(1);
						if (hasNonNull(photoObject, "Address"))
							race.setPcIpAddress(photoObject.getString("Address"));
						race.setPcPort(photoObject.getInt("Port"));
						race.setPcDeadTime(photoObject.getInt("DeadTime"));
					}
					race.setUseExternalTrigger(race.hasExternalTimeTrigger());
					// With ScannerType present, a known code is stored and marked initialized only
					// if the scanner is in use; without the key the scanner type is marked
					// uninitialized.
					if (jObject.has("ScannerType")) {
						Race.ScannerType scannerType = Race.ScannerType.fromInteger(jObject.getInt("ScannerType"));
						if (scannerType != null) {
							race.setScannerType(scannerType);
							race.setScannerTypeInitialized(race.useScanner());
						}
					}
					else
						race.setScannerTypeInitialized(false);
					// A ScanCodeLength of 0 is stored as -1, as with ChipIdLength.
					if (jObject.has("ScanCodeLength")) {
						race.setScanCodeLength(jObject.getInt("ScanCodeLength"));
						if (race.getScanCodeLength() == 0) race.setScanCodeLength(-1);
					}
					// Phone scanning in a race with bibs forces bib-is-chip-id on, whatever the
					// ChipTiming bits said.
					if (race.useScanner() && race.getScannerType() == Race.ScannerType.Phone && race.useBibs()) race.setBibIsChipId(true);
					// An AsIs race requires Completed; a local live race not yet completed becomes
					// type 1 with context flag bit 1 set. Local races and races with Completed
					// nonzero count as completed, other imports start uncompleted, and non-race
					// objects are always completed.
					if (race.isRace()) {
						if (useAs == Race.UseAs.AsIs) {
							int completed = jObject.getInt("Completed");
							if (race.isLocal() && race.liveRace() && completed == 0) {
								race.setType(1);
								race.setContextFlags(race.getContextFlags() | 1);
							}
							race.setCompleted(race.isLocal() || completed != 0);
							// A completed split-time race switches to normal timing but keeps
							// split time as its original mode.
							if (race.getTimingMode() == Race.TimingMode.SplitTime && race.isCompleted()) {
								race.setTimingMode(Race.TimingMode.Normal);
								race.setOriginalTimingMode(Race.TimingMode.SplitTime);
							}
							if (hasNonNull(jObject, "FinishTime")) {
								String dateString = jObject.getString("FinishTime");
								long date = Dates.parseTimeWithTimeZone(dateString);
								race.setFinishTime(date);
							}
						}
						else
							race.setCompleted(false);
					}
					else
						race.setCompleted(true);
					
					// Multi-lap races give the default distance the Laps count, at least 1, before
					// the Distances array may change it.
					if (race.multiLap()) {
						Distance dist = race.getDefaultDistance();
						dist.setLapCount(Math.max(1, numLaps));
						dist.save();
					}
					if (jObject.has("Distances")) {
						JSONArray aDistances = jObject.getJSONArray("Distances");
						distancesFromJson(race, useAs, numLaps, aDistances);
					}
					// All-racers results are kept only for multi-distance races; multiDistance is
					// set by distancesFromJson just above, so this check must come after it.
					if (!race.multiDistance() && race.allRacersResults()) race.setAllRacersResults(false);
					// A non-empty Categories array marks the race multi-category; each category is
					// created by name and inflated before racers are assigned to it.
					if (jObject.has("Categories")) {
						JSONArray aCategories = jObject.getJSONArray("Categories");
						race.setMultiCategory(aCategories.length() > 0);
						for (int ci=0; ci<aCategories.length(); ++ci) {
							JSONObject cat = aCategories.getJSONObject(ci);
							String name = cat.getString("Name");
							Category category = race.createCategory(name);
							category.inflate(race);
						}
					}
					// Link, description, posted time and pace are read only for AsIs imports, and
					// registrations never take the link.
					if (useAs == Race.UseAs.AsIs) {
						if (hasNonNull(jObject, "LinkUrl") && !race.isRegistration()) {
							String link = jObject.getString("LinkUrl");
							race.setUrl(link);
						}
						if (hasNonNull(jObject, "Description")) {
							String desc = jObject.getString("Description");
							race.setDescription(desc);
						}
						if (hasNonNull(jObject, "PostedTime")) {
							String dateString = jObject.getString("PostedTime");
							long date = Dates.parseTimeWithTimeZone(dateString);
							race.setPostedTime(date);
						}
						if(hasNonNull(jObject, "Pace")) race.setPace(jObject.getInt("Pace")!=0);
					}
					// Unknown PaceMetrics codes turn pace metrics off.
					if (hasNonNull(jObject, "PaceMetrics")) {
						Race.PaceMetric metrics = Race.PaceMetric.fromInteger(jObject.getInt("PaceMetrics"));
						if (metrics != null)
							race.setPaceMetric(metrics);
						else
							race.setPaceMetric(Race.PaceMetric.Off);
					}
					if (hasNonNull(jObject, "LapMetrics")) race.setLapMetric(jObject.getInt("LapMetrics"));
					// TeamScoring is required; the settings object, if present, requires
					// ScoringMethod, MinMembers, ScoringMembers, MaxDisplacers and
					// ScoresByDistance.
					race.setTeamScores(jObject.getInt("TeamScoring")!=0);
					if(hasNonNull(jObject, "ScoringSettings")) {
						TeamScoring ts = race.getTeamScoring();
						JSONObject jScoring = jObject.getJSONObject("ScoringSettings");
						ts.setType(jScoring.getInt("ScoringMethod"));
						ts.setMinMembers(jScoring.getInt("MinMembers"));
						ts.setScoringMembers(jScoring.getInt("ScoringMembers"));
						ts.setMaxDisplacers(jScoring.getInt("MaxDisplacers"));
						ts.setDisplayOptions(jScoring.getInt("ScoresByDistance"));
						if (jScoring.has("PointsForFirstPlace")) ts.setPointsForFirst(jScoring.getInt("PointsForFirstPlace"));
						if (jScoring.has("TeamScoringFlags")) ts.setOptions(jScoring.getInt("TeamScoringFlags"));
						if (jScoring.has("CombineMethod")) ts.setCombineType(jScoring.getInt("CombineMethod"));
						if (hasNonNull(jScoring, "CustomPoints")) {
							JSONArray jPoints = jScoring.getJSONArray("CustomPoints");
							customPointsFromJson(ts, jPoints);
						}
					}
					// Penalties and Handicaps flags are required; their settings objects are
					// optional, but when present their keys are required. Type sets the
					// value-other flag while Numeric sets the penalty type.
					race.setPenalties(jObject.getInt("Penalties")!=0);
					if(hasNonNull(jObject, "PenaltySettings")) {
						Penalty penalty = race.getPenalty();
						JSONObject jPenalty = jObject.getJSONObject("PenaltySettings");
						penalty.setValueOther(jPenalty.getInt("Type")!=0);
						penalty.setType(jPenalty.getInt("Numeric"));
						penalty.setAdjustTime(jPenalty.getInt("AdjustFinishTime")!=0);
						penalty.setLapPenalty(jPenalty.getInt("LapPenalty")!=0);
					}
					race.setHandicaps(jObject.getInt("Handicaps")!=0);
					if(hasNonNull(jObject, "HandicapSettings")) {
						Handicap handicap = race.getHandicap();
						JSONObject jHandicap = jObject.getJSONObject("HandicapSettings");
						handicap.setType(jHandicap.getInt("Type"));
						handicap.setaFactor(jHandicap.getDouble("AFactor"));
						handicap.setbFactor(jHandicap.getDouble("BFactor"));
						if(hasNonNull(jHandicap, "Options")) {
							int handicapOptions = jHandicap.getInt("Options");
							handicap.setAutoMode(handicapOptions);
						}
					}
					// Waves are created before the racers so the racer loop finds them by name;
					// their start times are kept only for AsIs races.
					if(hasNonNull(jObject, "StartWaves")) {
						boolean saveStartTime = race.isRace() && useAs == Race.UseAs.AsIs;
						JSONArray aWaves = jObject.getJSONArray("StartWaves");
						createWavesFromArray(race, saveStartTime, aWaves);
					}
					if(hasNonNull(jObject, "RaceLapNames")) {
						JSONArray aLapNames = jObject.getJSONArray("RaceLapNames");
						lapNamesFromJson(race, aLapNames);
					}
					// Missing or malformed Racers arrays become empty and null entries are
					// skipped. genderTest and chipIdTest start true only when there are racers and
					// turn false at the first racer without a gender or without an RFID tag; they
					// feed the template settings after the loop.
					if (jObject.has("Racers")) {
						int currentYear = RaceUtils.yearFromTime(System.currentTimeMillis());
						JSONArray aRacers = null;
						try {
							aRacers = jObject.getJSONArray("Racers");
						} catch (Exception jex) {
							aRacers = new JSONArray();
						}
						boolean genderTest = aRacers.length() > 0;
						boolean chipIdTest = aRacers.length() > 0;
						// Counts racers per RFID tag length, so tags "A1B2", "C3D4" and "123456"
						// give {4: 2, 6: 1}; calcChipIdLength then picks the most common length.
						SparseIntArray chipIdLengthCount = new SparseIntArray();
						for (int ri=0; ri<aRacers.length(); ++ri) {
							if (aRacers.isNull(ri)) continue;
							JSONObject jRacer = aRacers.getJSONObject(ri);
							String name = jRacer.getString("Name");
							int bib = jRacer.getInt("Bib");
							String textBib = hasNonNull(jRacer, "BibText") ? jRacer.getString("BibText") : null;
							// Races with alphanumeric bibs key racers by BibText and also keep the
							// integer Bib; otherwise the integer is the key. The third argument is
							// true only when bibs are off but a positive number was sent.
							Object bibId;
							if (race.useBibs() && race.isAlphaNumBibs())
								bibId = (Object)textBib;
							else
								bibId = (Object)bib;
							Racer racer = race._createNewRacer(name, bibId, !race.useBibs() && bib > 0);
							if (race.useBibs() && race.isAlphaNumBibs()) racer.setIntBib(bib);
							racer.setTextBib(textBib);
							if (useAs == Race.UseAs.AsIs) {
								racer.setWsRacerId(jRacer.getInt("RacerId"));
							}
							if (jRacer.has("Age")) racer.setAge(jRacer.getInt("Age"));
							if(hasNonNull(jRacer, "Gender")) racer.setGender(RaceUtils.stringToGenderId(jRacer.getString("Gender")));
							if (racer.getGender() == Racer.Gender.None) genderTest = false;
							if (hasNonNull(jRacer, "EmailAddress")) racer.setEmail(jRacer.getString("EmailAddress"));
							if (hasNonNull(jRacer, "RfidTag")) racer.setRfidTag(jRacer.getString("RfidTag"));
							if (TextUtils.isEmpty(racer.getRfidTag())) chipIdTest = false;
							if (hasNonNull(jRacer, "RfidTag2")) racer.setRfidTag2(jRacer.getString("RfidTag2"));
							if(!TextUtils.isEmpty(racer.getRfidTag())) {
								// count rfidTag lengths
								int rfidLength = chipIdLengthCount.get(racer.getRfidTag().length());
								if (rfidLength == 0)
									chipIdLengthCount.put(racer.getRfidTag().length(), 1);
								else
									chipIdLengthCount.put(racer.getRfidTag().length(), rfidLength+1);
							}
							// A YearOfBirth below 1900 is ignored. In birth-year races a missing
							// age becomes currentYear - dob + 1, so born in Y-30 during year Y
							// gives 31; otherwise a known age with no birth date gives the birth
							// year currentYear - age.
							int dob = 0;
							if (jRacer.has("YearOfBirth")) {
								dob = jRacer.getInt("YearOfBirth");
								if (dob >= 1900) racer.setDateOfBirth(RaceUtils.timeFromYear(dob));
								else dob = 0;
							}
							if (race.racerBirthYear() && racer.getAge() == 0 && dob > 0)
								racer.setAge(currentYear - dob + 1);
							else if (!race.racerBirthYear() && racer.getDateOfBirth() == 0 && racer.getAge() > 0) {
								dob = currentYear - racer.getAge();
								racer.setDateOfBirth(RaceUtils.timeFromYear(dob));
							}
							// optional fields
							if (hasNonNull(jRacer, "Info1")) racer.setInfo1(jRacer.getString("Info1"));
							if (hasNonNull(jRacer, "Info2")) racer.setInfo2(jRacer.getString("Info2"));
							// Info3 to Info5 and the first and last names go into a map keyed by
							// field name, which is set on the racer only when at least one was
							// present.
							HashMap<String, RacerProperty> props = new HashMap<String, RacerProperty>();
							if (hasNonNull(jRacer, "Info3")) props.put("Info3", new RacerProperty(0,
									"Info3", jRacer.getString("Info3")));
							if (hasNonNull(jRacer, "Info4")) props.put("Info4", new RacerProperty(0,
									"Info4", jRacer.getString("Info4")));
							if (hasNonNull(jRacer, "Info5")) props.put("Info5", new RacerProperty(0,
									"Info5", jRacer.getString("Info5")));
							if(hasNonNull(jRacer, "FirstName")) props.put("FirstName", new RacerProperty(0,
									"FirstName", jRacer.getString("FirstName")));
							if(hasNonNull(jRacer, "LastName")) props.put("LastName", new RacerProperty(0,
									"LastName", jRacer.getString("LastName")));
							if (props.size() > 0) racer._setProperties(props);
							if(hasNonNull(jRacer, "Handicap")) racer.setHandicap(jRacer.getDouble("Handicap"));
							// PredictedTime arrives in seconds and is stored in milliseconds:
							// 95.25 becomes 95250.
							if(hasNonNull(jRacer, "PredictedTime")) racer.setPredictedTime((long)(jRacer.getDouble("PredictedTime")*1000));
							if (jRacer.has("UserId")) racer.setUserId(jRacer.getInt("UserId"));
							// IntervalTime is required for every racer, and the current lap is
							// reset before any lap data is applied.
							racer.setInterval(jRacer.getInt("IntervalTime"));
							racer.setCurrentLap(0);
							// A missing, empty or unknown Distance name puts the racer on the
							// default distance.
							Distance distance = null;
							if (hasNonNull(jRacer, "Distance")) {
								String distName = jRacer.getString("Distance");
								if (!TextUtils.isEmpty(distName)) distance = race.findDistance(distName);
							}
							if (distance == null) distance = race.getDefaultDistance();
							racer._addToDistance(distance);
							// A category that cannot be found leaves the racer without a category.
							if (hasNonNull(jRacer, "Category")) {
								Category category = null;
								String catName = jRacer.getString("Category");
								if (!TextUtils.isEmpty(catName)) category = race.findCategory(catName);
								if (category != null) racer._addToCategory(category);
							}
							// An explicit CustomWave name wins; otherwise waveType picks the
							// distance name (none for the default distance), the category name, or
							// distance and category joined by a dash, such as "10K-Open". With an
							// Undefined type, several distances or categories select distance or
							// category waves and update the race's wave type to match.
							String waveName = null;
							if (hasNonNull(jRacer, "CustomWave")) {
								waveName = jRacer.getString("CustomWave");
							}
							else if (waveType == Race.WaveType.Distance ||
								(waveType == Race.WaveType.Undefined && race.multiDistance())) {
								if (!Distance.isDefaultClass(racer.getDistance().getName())) {
									waveName = racer.getDistance().getName();
								}
								race.setWaveType(Race.WaveType.Distance);
							}
							else if ((waveType == Race.WaveType.Category ||
								((waveType == Race.WaveType.Undefined) && race.multiCategory()))
								&& racer.getCategory() != null) {
								waveName = racer.getCategory().getName();
								race.setWaveType(Race.WaveType.Category);
							}
							else if (waveType == Race.WaveType.DistCat &&
								race.multiCategory() && racer.getCategory() != null) {
								if (!Distance.isDefaultClass(racer.getDistance().getName())) {
									waveName = racer.getDistance().getName() + "-" + racer.getCategory().getName();
								}
							}
							// Waves are found or created by name; new distance, category or
							// combined waves get type 1 when the race reports them as
							// auto-created. A wave with a negative interval takes the interval of
							// its first racer.
							if (!TextUtils.isEmpty(waveName)) {
								Wave wave = race.findWave(waveName);
								if (wave == null) {
									wave = race._createWave(waveName);
									if (race.getWaveType() == Race.WaveType.Distance ||
										race.getWaveType() == Race.WaveType.Category ||
											race.getWaveType() == Race.WaveType.DistCat)
										wave.setType(race.isAutoCreatedWave(wave) ? 1 : 0);
								}
								racer._addToWave(wave);
								if (wave.getInterval() < 0) wave.setInterval(racer.getInterval());
								wave.save();
							}
							// Normal races attach the racer to a Team by name; relay races treat
							// the racer as a RelayTeam and load members from the top-level
							// TeamMembers array, which teamMembersFromArray filters by this team's
							// name.
							if (!race.relayRace()) {
								if (hasNonNull(jRacer, "Team")) {
									Team team = null;
									String teamName = jRacer.getString("Team");
									if (!TextUtils.isEmpty(teamName)) {
										team = race.createTeam(teamName, Team.TeamType.Team);
										racer._addToTeam(team);
									}
								}
							} else {
								if (jObject.has("TeamMembers")) {
									RelayTeam relayTeam = (RelayTeam)racer;
									// The relay team is saved first when it has no id yet, before
									// its members are created.
									if (relayTeam.getId() == 0) relayTeam.save(false);
									JSONArray aTeamMembers = jObject.getJSONArray("TeamMembers");
									teamMembersFromArray(relayTeam, aTeamMembers,
											race.isRace() && useAs == Race.UseAs.AsIs);
									Distance distance2 = relayTeam.getDistance();
									// A distance still set to one lap takes the member count as
									// its lap count, so a 4-member team on a 1-lap distance gives
									// 4 laps.
									if (distance2 != null && distance2.getLapCount() == 1 && relayTeam.getMembers().size() > 1) {
										distance2.setLapCount(relayTeam.getMembers().size());
										distance2.save();
										relayTeam.save(false);
									}
								}
							}

							if(hasNonNull(jRacer, "Team2")) {
								Team team2 = null;
								String team2Name = jRacer.getString("Team2");
								if (!TextUtils.isEmpty(team2Name)) {
									team2 = race.createTeam(team2Name, Team.TeamType.Team2);
									racer._addToTeam(team2);
								}
							}
							// Results are read only for AsIs races. Finished, DNS, DNF, DSQ and
							// RaceTime are required; times arrive in seconds and are stored in
							// milliseconds, and the chip time replaces the race time when the race
							// uses chip start and the chip time is positive.
							if (race.isRace() && useAs == Race.UseAs.AsIs) {
								if (jRacer.has("CheckedIn")) racer.setCheckedIn(jRacer.getInt("CheckedIn") != 0);
								racer.setFinished(jRacer.getInt("Finished") != 0);
								racer.setDNS(jRacer.getInt("DNS") != 0);
								racer.setDNF(jRacer.getInt("DNF") != 0);
								racer.setDSQ(jRacer.getInt("DSQ") != 0);
								if (jRacer.has("MissingQRCodes")) racer.setUnvalidatedLaps(jRacer.getInt("MissingQRCodes") != 0);
								double raceTime = jRacer.getDouble("RaceTime");
								double chipTime = 0.0;
								if (jRacer.has("ChipTime")) {
									chipTime = jRacer.getDouble("ChipTime");
								}
								if (race.hasChipStart() && chipTime > 0.0)
									racer.setRaceTime((long)(chipTime*1000));
								else
									racer.setRaceTime((long) (raceTime * 1000));
								// StartTimeFractions is added to the parsed StartTime and the sum
								// is stored relative to the race start, so a start 2.5 s after the
								// race start becomes 2500.
								if (hasNonNull(jRacer, "StartTime") && jRacer.has("StartTimeFractions")) {
									String dateString = jRacer.getString("StartTime");
									long date = Dates.parseTimeWithTimeZone(dateString);
									date += jRacer.getLong("StartTimeFractions");
									racer.setStartTime(date - race.getStartTime());
									racer.setStarted(true);
								}
								// A negative start time on an individual start clears the race
								// time; a racer not marked DNS counts as started with a positive
								// start time or a finish.
								if (race.isIndividualStart() && racer.getStartTime() < 0) racer.setRaceTime(0);
								if (!racer.DNS() && (racer.getStartTime() > 0 || racer.finished()))
									racer.setStarted(true);
								if (jRacer.has("GateTime")) racer.setGateTime(jRacer.getInt("GateTime"));
								// The first racer of a wave with a known start time and not DNS
								// sets the wave's start time when the wave has none yet.
								if (race.isWaveStart() && racer.getWave() != null) {
									Wave wave = racer.getWave();
									if(!racer.DNS() && racer.getStartTime() >= 0 && wave.getStartTime() < 0) {
										wave.setStartTime(racer.getStartTime());
										wave.setStarted(true);
										wave.save();
									}
								}
								// The finish time is built like the start time: parsed time plus
								// fractions, relative to the race start.
								if (hasNonNull(jRacer, "FinishTime") && jRacer.has("FinishTimeFractions")) {
									String dateString = jRacer.getString("FinishTime");
									long date1 = Dates.parseTimeWithTimeZone(dateString);
									date1 += jRacer.getLong("FinishTimeFractions");
									racer.setFinishTime(date1 - race.getStartTime());
								}
								// LapsBehind is kept only for DNF racers who did not finish.
								if (jRacer.has("LapsBehind")) {
									int lapsBehind = jRacer.getInt("LapsBehind");
									if (lapsBehind > 0 && !racer.finished() && racer.DNF()) {
										racer.setLapsBehind(lapsBehind);
									}
								}
								// Laps come from LapData; the racer is saved first when it has no
								// id. The current lap becomes one past the highest lap number
								// found, so laps 1 to 3 give 4; with no laps it is 0 for
								// individual starts and 1 otherwise.
								if (race.multiLap() && jRacer.has("LapData")) {
									JSONArray aLapData;
									try {
										aLapData = jRacer.getJSONArray("LapData");
									} catch (Exception jex) {
										aLapData = new JSONArray();
									}
									if (racer.getId() == 0) racer.save(false);
									int appendLaps = racerLapsFromArray(race, racer, aLapData);
									int startLap = appendLaps > 0 || !race.isIndividualStart() ? 1 : 0;
									racer.setCurrentLap(startLap + appendLaps);
								}
								else if (racer.finished()) {	// single lap
									racer._createNewLap(1, racer.getRaceTime(), racer.getFinishTime(), 0);
									racer.setCurrentLap(2);
								}
								// For finished or failed racers a positive Laps count wins: 5 laps
								// gives current lap 6.
								if ((racer.finished() || racer.failed()) && hasNonNull(jRacer, "Laps")) {
									// set current lap if finished or failed
									int lapCount = jRacer.getInt("Laps");
									if (lapCount > 0) racer.setCurrentLap(lapCount+1);
								}
								// Update current lap if finished.
								Distance raceDistance = racer.getDistance();
								// A finished racer whose current lap has not passed the distance's
								// lap count is moved just past it, except on time-limited
								// distances marked by TIMELIMITED_LAPS.
								int lapCount = raceDistance.getLapCount();
								if (racer.finished() &&
									(racer.getCurrentLap() <= lapCount && lapCount != Race.TIMELIMITED_LAPS)) {
									racer.setCurrentLap(lapCount + 1);
								}
								if (jRacer.has("PenaltyData")) {
									JSONArray aPenaltyData;
									try {
										aPenaltyData = jRacer.getJSONArray("PenaltyData");
									} catch (Exception jex) {
										aPenaltyData = new JSONArray();
									}
									if (racer.getId() == 0) racer.save(false);
									racerPenaltiesFromArray(racer, aPenaltyData);
								}					

								// The current time is set to the race time unless the racer
								// failed; a DNF in a time-limited race past its first lap still
								// gets it.
								if (!racer.failed() || (race.timeLimited() && racer.DNF() && racer.getCurrentLap() > 1)) {
									racer.setCurrentTime(racer.getRaceTime());
								}
							}
							else if (temId != 0) {
								// For start lists only the DNS flag is copied, and only for
								// Template, MergeStartlist, or AsIs imports of a template.
								if (useAs == Race.UseAs.Template ||
										(useAs == Race.UseAs.AsIs && race.isTemplate()) ||
										useAs == Race.UseAs.MergeStartlist)
									racer.setDNS(jRacer.getInt("DNS") != 0);
							}
						}
						// The chip id length is inferred from the tag histogram only when bibs are
						// not chip ids, chip timing is not NFC, no positive length is set, and at
						// least one tag was seen.
						if (!race.bibIsChipId() && !race.isNFCChipTiming() && race.getChipIdLength() <= 0 &&  chipIdLengthCount.size() > 0) {
							calcChipIdLength(race, chipIdLengthCount);
						}
						// Templates set racer gender and gender results from whether every racer
						// had a gender; chip timing is switched on when every racer had a tag and
						// Source is nonzero.
						if (useAs == Race.UseAs.Template) {
							race.setRacerGender(genderTest);
							race.setGenderResults(genderTest);
							if (chipIdTest && jObject.has("Source") && jObject.getInt("Source")!=0)
								race.setChipTiming(true);	
						}
					}		// racers

					// Taps are replayed only for AsIs races; each needs SequenceNumber, Bib and
					// Lap, and a malformed FastTaps value becomes an empty array.
					if (race.isRace() && useAs == Race.UseAs.AsIs && jObject.has("FastTaps")) {
						JSONArray aTaps;
						try {
							aTaps = jObject.getJSONArray("FastTaps");
						} catch (Exception jex) {
							aTaps = new JSONArray();
						}
						for (int i=0; i<aTaps.length(); ++i) {
							JSONObject jTap = aTaps.getJSONObject(i);
							int sequenceNumber = jTap.getInt("SequenceNumber");
							long tapTime = -1;
							if (hasNonNull(jTap, "TapTime") && jTap.has("TapTimeFractions")) {
								String dateString = jTap.getString("TapTime");
								tapTime = Dates.parseTimeWithTimeZone(dateString);
								tapTime += jTap.getLong("TapTimeFractions");
							}
							// The tap's race time is RaceClock seconds times 1000 when present,
							// else the tap time minus the race start, else 0.
							long rt = 0;
							if (hasNonNull(jTap, "RaceClock")) rt = (long)(jTap.getDouble("RaceClock") * 1000);
							else if (tapTime >= 0) rt = tapTime - race.getStartTime();
							// The bib time is the creation time minus the race start, except in
							// split-time mode when creation and tap times lie within 50 ms, where
							// it equals the race time.
							long bt = 0;
							if (hasNonNull(jTap, "TimeCreated") && jTap.has("CreateTimeFractions")) {
								String dateString = jTap.getString("TimeCreated");
								bt = Dates.parseTimeWithTimeZone(dateString);
								bt += jTap.getLong("CreateTimeFractions");
								if ((race.getTimingMode() == Race.TimingMode.SplitTime ||
									race.getOriginalTimingMode() == Race.TimingMode.SplitTime) &&
									Math.abs(tapTime - bt) < 50) {
									// same time created and finished 
									bt = rt;
								}
								else
									bt -= race.getStartTime();
							}
							int bi = jTap.getInt("Bib");
							String textBib = null;
							if (hasNonNull(jTap, "BibText"))
								textBib = jTap.getString("BibText");
							// Alphanumeric races use BibText; others use the number only when
							// positive. Racers are looked up by bib in bib races and by name
							// otherwise, and an unmatched tap is flagged unknown.
							Object bib = null;
							if (race.isAlphaNumBibs())
								bib = textBib;
							else if (bi > 0)
								bib = bi;
							String tapName = null;
							if (hasNonNull(jTap, "Name")) tapName = jTap.getString("Name");
							Racer racer = null;
							if (race.useBibs() && bib != null)
								racer = race.findRacerByBib(bib);
							else if (tapName != null && !race.useBibs()) {
								racer = race.findRacerByName(tapName);
							}
							// A matched racer without an id is saved before the tap refers to it.
							if (racer != null && racer.getId() == 0) {
								racer.save(false);
							}
							Tap tap = race._createTapWithSequence(sequenceNumber, rt, racer);
							tap.setBibTime(bt);
							tap.setLapNumber(jTap.getInt("Lap"));
							if (racer == null) tap.setUnknown(true);
							if (hasNonNull(jTap, "RfidTag")) tap.setRfidTag(jTap.getString("RfidTag"));
							if (hasNonNull(jTap, "Reader")) tap.setReader(jTap.getString("Reader"));
							if (jTap.has("Antenna")) tap.setAntennaId(jTap.getInt("Antenna"));
							if (jTap.has("PeakSignal")) tap.setSignalStrength((float)jTap.getDouble("PeakSignal"));
							if (jTap.has("Battery")) tap.setBattery((float)jTap.getDouble("Battery"));
							if (hasNonNull(jTap, "Client")) tap.setClient(jTap.getString("Client"));
							// The validation flag and coordinates are read only for self-timed
							// races.
							if (race.isSelfTimed()) {
								if (jTap.has("Unvalidated")) tap.setUnvalidated(jTap.getInt("Unvalidated")!=0);
								if (jTap.has("Latitude")) tap.setLatitude(jTap.getDouble("Latitude"));
								if (jTap.has("Longitude")) tap.setLongitude(jTap.getDouble("Longitude"));
							}
							tap.save();
						}
					}
					// With all children created, the race is inflated, upgraded, saved, action
					// recording (off since creation) is turned back on, and the transaction marked
					// successful.
					race.inflate();
					race.upgradeToCurrent(true);
					race.save(true, true);
					race.setRecordActions(true);
					db.setTransactionSuccessful();
				}
			}
		} catch (JSONException jex) {
			// On a JSON error the partly built race is deleted, the exception logged, kept for
			// getError and written to a file, with a failure there ignored; the finally block ends
			// the transaction in every case.
			Log.d("JP", jex.toString());
			this.jex = jex;
			if (race != null) Race.deleteRace(race);
			try {
				FileUtils.saveExceptionToFile(Thread.currentThread(), jex);
			} catch (Exception dummy) {}
			return null;
		} finally {
			db.endTransaction();
		}
		return race;
	}

	/**
	 * Picks the most frequent tag length; on ties the first key wins and SparseIntArray keys are
	 * ascending, so {4: 10, 6: 10} yields 4. Only lengths 1 to 7 are stored, so 24-character tags
	 * leave the length unchanged, but chip ids are marked present either way.
	 */
	private void calcChipIdLength(Race race, SparseIntArray chipIdLengthCount) {
		int maxLength = 0;
		int maxCount = 0;
		for (int k=0; k<chipIdLengthCount.size(); ++k) {
			int value = chipIdLengthCount.valueAt(k);
			if (value > maxCount) {
				maxCount = value;
				maxLength = chipIdLengthCount.keyAt(k);
			}
		}
		if (maxLength > 0 && maxLength < 8) race.setChipIdLength(maxLength);
		race.setChipIds(true);
	}

	/**
	 * Creates or updates one Distance per entry; the default-class name maps to the race's default
	 * distance, any other name creates a new one and marks the race multi-distance. Each entry has
	 * its own try, so a bad entry is logged and skipped while the others still load.
	 */
	private void distancesFromJson(Race race, Race.UseAs useAs, int numLaps, JSONArray aDistances) {
        double lapLength = 0;
        double totalDuration = 0;
        HandicapDatabaseHelper dbh = FenraroApplication.getInstance().getHandicapDatabase();
        for (int i = 0; i < aDistances.length(); ++i) {
            try {
                JSONObject jDist = aDistances.getJSONObject(i);
                String name = jDist.getString("Name");
                Distance dist;
                if (!Distance.isDefaultClass(name)) {
                    dist = race.createDistance(name);
                    race.setMultiDistance(true);
                } else
                    dist = race.getDefaultDistance();
                // Laps is at least 1, and Length is required.
                dist.setLapCount(Math.max(jDist.getInt("Laps"), 1));
                dist.setLength(jDist.getDouble("Length"));
                // a missing or zero lap length keeps the previous one
                if (hasNonNull(jDist, "LapLength")) {
                    double length = jDist.getDouble("LapLength");
                    if (length != 0) lapLength = length;
                }
                // For example LapLength 400, then missing, then 0 gives 400 for all three
                // distances; any positive length enables lap distances on the race.
                dist.setLapLength(lapLength);
                if (lapLength > 0) race.setUseLapDistance(true);
                // Flags bit 1 makes the distance time limited (templates also when the lap count
                // is TIMELIMITED_LAPS) and bit 2 excludes laps, so 3 sets both.
                if (hasNonNull(jDist, "Flags")) {
                    int flags = jDist.getInt("Flags");
                    dist.setTimeLimited((flags & 1) != 0 ||
                            (useAs == Race.UseAs.Template && dist._getLapCount() == Race.TIMELIMITED_LAPS));
                    dist.setExcludedLaps((flags & 2) != 0);
                }
                if (hasNonNull(jDist, "TimedLaps"))
                    dist._setTimedLaps(jDist.getString("TimedLaps"));
                if (hasNonNull(jDist, "SkippedLaps"))
                    dist._setSkippedLaps(jDist.getString("SkippedLaps"));
                // Templates with skipped laps force every distance that is not time limited to the
                // race-level lap count.
                if (race.skippedLaps() && useAs == Race.UseAs.Template &&
                        dist._getLapCount() != Race.TIMELIMITED_LAPS && dist._getLapCount() != numLaps)
                    dist.setLapCount(numLaps);
                // An empty EventType gives event id 0; otherwise the id comes from the handicap
                // database lookup.
                if (hasNonNull(jDist, "EventType")) {
                    String eventType = jDist.getString("EventType");
                    dist.setEventId(!eventType.isEmpty() ? dbh.getEventId(eventType) : 0);
                }
                if (hasNonNull(jDist, "PenaltyCount")) {
                    int penaltyCount = jDist.getInt("PenaltyCount");
                    dist.setPenaltyCount(penaltyCount);
                }
                if (hasNonNull(jDist, "PenaltyTime")) {
                    double penaltyTime = jDist.getDouble("PenaltyTime");
                    // PenaltyTime -1 or NaN is ignored; other values are truncated, so 30.9
                    // becomes 30.
                    if (penaltyTime != -1 && !Double.isNaN(penaltyTime)) {
                        dist.setPenaltyTime((int) penaltyTime);
                    }
                }
                // a missing or zero duration keeps the previous one
                if (hasNonNull(jDist, "Duration")) {
                    double duration = jDist.getDouble("Duration");
                    if (duration != 0) totalDuration = duration;
                }
                // The duration carries forward as well: 3600, then missing, then 0 gives 3600 each
                // time, truncated to a long.
                dist.setDuration((long) (totalDuration));
                // Distances of a completed AsIs race are marked completed too.
                if (race.isRace() && useAs == Race.UseAs.AsIs && race.isCompleted())
                    dist.setCompleted(true);
                dist.inflate(race);
                dist.save();
            } catch (Exception jex) {
                Log.d("DFJ", jex.toString());
            }
        }
    }

    /**
     * Custom lap names are enabled only for multi-lap races that are not time limited and have at
     * least one entry, yet names are stored for every valid entry; QRCode defaults to an empty
     * string and malformed entries are skipped.
     */
    private void lapNamesFromJson(Race race, JSONArray aLapNames) {
        if (race.multiLap() && !race.timeLimited() && aLapNames.length() > 0)
            race.setCustomLapNames(true);
        for (int i = 0; i < aLapNames.length(); ++i) {
            try {
                JSONObject jLapName = aLapNames.getJSONObject(i);
                String name = jLapName.getString("LapName");
                int number = jLapName.getInt("LapNumber");
                String code = "";
                if (jLapName.has("QRCode")) code = jLapName.getString("QRCode");
                race.setLapNameForLap(number, name, code);
            } catch (JSONException jex) {
            }
        }
    }

    /**
     * Builds a place-to-points map, so Place 1 with 10 and Place 2 with 8 give {1: 10, 2: 8}; a
     * repeated place keeps its last value, bad entries are skipped, and an empty array still sets
     * an empty map.
     */
    private void customPointsFromJson(TeamScoring ts, JSONArray jPoints) {
        SparseIntArray points = new SparseIntArray();
        for (int i = 0; i < jPoints.length(); ++i) {
            try {
                JSONObject rp = jPoints.getJSONObject(i);
                points.put(rp.getInt("Place"), rp.getInt("Points"));
            } catch (JSONException jex) {
            }
        }
        ts.setCustomPoints(points);
    }

    /**
     * Builds and saves a Series with its races, per-race racer results and optional filtered
     * standings in one transaction; on a JSON error it deletes the partial series, records the
     * exception and returns null.
     */
    public Series seriesFromJsonString(String json) {
		FenraroApplication wsa = FenraroApplication.getInstance();
		DatabaseOpenHelper db = wsa.getDatabase();
		Series series = null;
		try {
			JSONObject jsonObject = new JSONObject(json);
			db.beginTransaction();
			series = Series.createNewSeries();
			series.setType(1);
			// SeriesId defaults to 0, and the name falls back from SeriesName to Name to a fixed
			// label; SportType and Completed are required.
			series.setWsRaceId(jsonObject.optInt("SeriesId", 0));
			if (jsonObject.has("SeriesName"))
				series.setName(jsonObject.getString("SeriesName"));
			else if (jsonObject.has("Name"))
				series.setName(jsonObject.getString("Name"));
			else
				series.setName("Series standings");
			series.setSport(jsonObject.getString("SportType"));
			if (hasNonNull(jsonObject, "LastUpdated")) {
				String updated = jsonObject.getString("LastUpdated");
				long postedTime = RaceUtils.dateFromDotNetJSONString(updated);
				series.setPostedTime(postedTime);
			}
			if (jsonObject.getInt("Completed") != 0) {
				series.setCompleted(true);
				series.setSeriesCompleted(true);
			}
			if (hasNonNull(jsonObject, "SeriesDate")) {
				String startTime = jsonObject.getString("SeriesDate");
				long raceDate = RaceUtils.dateFromDotNetJSONString(startTime);
				series.setRaceDate(raceDate);
			}
			if (jsonObject.has("Location"))
				series.setLocation(jsonObject.getString("Location"));
			if (jsonObject.has("LinkUrl"))
				series.setUrl(jsonObject.getString("LinkUrl"));
			// OptionFlags bits: 1 category results, 2 overall, 4 all racers, so 5 gives category
			// and all-racers results. An Editable series becomes type 0 and completed.
			int optionFlags = jsonObject.optInt("OptionFlags");
			if ((optionFlags & 0x0001) != 0) series.setCategoryResults(true);
			if ((optionFlags & 0x0002) != 0) series.setOverallResults(true);
			if ((optionFlags & 0x0004) != 0) series.setAllRacersResults(true);
			series.setOrderByAdjusted(jsonObject.optInt("OrderByAdjusted") != 0);
			series.setGroupByGender(jsonObject.optInt("GroupByGender") != 0);
			if (jsonObject.optInt("Editable") != 0) {
				series.setType(0);
				series.setCompleted(true);
			}
			series.setResultRanking(jsonObject.optInt("RaceResultRanking"));
			// Without a Results object the series gets one empty result set, is saved, marked
			// successful and returned early; the finally block still ends the transaction.
			JSONObject results = jsonObject.optJSONObject("Results");
			if (results == null) {
				series.createSeriesResultSet();
				series.save(true);
				db.setTransactionSuccessful();
				return series;
			}
			JSONObject seriesInfo = results.getJSONObject("Info");
			series.setNumRaces(seriesInfo.getInt("NumRaces"));
			series.setMinToQualify(seriesInfo.getInt("MinQualify"));
			series.setBestRaces(seriesInfo.getInt("CountBestRaces"));
			series.setCalcFlags(seriesInfo.getInt("CalculateFlags"));
			series.setPointsType(seriesInfo.getInt("SeriesPointsType"));
			series.setAveragePoints(seriesInfo.getBoolean("AveragePoints"));
			JSONObject jraces = results.getJSONObject("SeriesRaces");
			// SeriesRaces is an object keyed by arbitrary strings; each value creates one series
			// race with its server id, sport, date and number.
			Iterator<String> i = jraces.keys();
			while (i.hasNext()) {
				String key = i.next();
				JSONObject jrace = jraces.getJSONObject(key);
				SeriesRace sr = series.createSeriesRace(jrace.getString("RaceName"));
				sr.setWsRaceId(jrace.getInt("RaceId"));
				sr.setSport(jrace.getString("RaceSport"));
				long raceDate = RaceUtils.dateFromDotNetJSONString(jrace.getString("RaceDate"));
				sr.setRaceDate(raceDate);
				sr.setRaceNum(jrace.getInt("RaceNum"));
			}
			// The series counts as completed once it holds at least NumRaces races.
			if (series.getNumRaces() <= series.getRaces().size())
				series.setCompleted(true);
			JSONArray jRacers = results.getJSONArray("Racers");
			SeriesRace sr = null;
			Distance distance = null;
			Category category = null;
			for (int ri=0; ri<jRacers.length(); ++ri) {
				JSONObject jRacer = jRacers.getJSONObject(ri);
				int wsRaceId = jRacer.getInt("RaceId");
				// The last SeriesRace is reused while consecutive rows share a RaceId and looked
				// up otherwise; rows whose race is unknown are logged and skipped.
				if (sr == null || sr.getWsRaceId() != wsRaceId) {
					sr = series.getRace(wsRaceId);
					if (sr == null) {
						Log.d("SFJS", String.format("Race id %d not found in series races", wsRaceId));
						continue;
					}
				}
				// The racer is saved before anything else so its id exists for the
				// SeriesRaceResult built below.
				Racer racer = new Racer(series);
				racer.setSeriesRaceId(sr.getId());
				racer.save(false);
				JSONObject jRacerInfo = jRacer.getJSONObject("Racer");
				racer.setName(jRacerInfo.getString("RacerName"));
				if (hasNonNull(jRacerInfo, "RacerDistance")) {
					String distanceName = jRacerInfo.getString("RacerDistance");
					// Only the previous distance or category is reused, and only when the name
					// matches exactly; any other name calls createDistance or createCategory
					// again.
					if (distance == null || !distance.getName().equals(distanceName))
						distance = series.createDistance(distanceName);
					racer.addToDistance(distance);
				}
				if (hasNonNull(jRacerInfo, "RacerCategory")) {
					String categoryName = jRacerInfo.getString("RacerCategory");
					if (category == null || !category.getName().equals(categoryName))
						category = series.createCategory(categoryName);
					racer.addToCategory(category);
				}
				sr.addRacer(racer);
				// All result fields are required except the three gender points values and
				// CompletedDetail, so one missing key aborts the whole series import;
				// useAssignedPoints starts with a lowercase letter, unlike the other keys.
				JSONObject jresult = jRacer.getJSONObject("Result");
				SeriesRaceResult result = new SeriesRaceResult(racer.getId());
				result.setSeriesId(series.getId());
				result.setSeriesRaceId(racer.getSeriesRaceId());
				result.setIsCompleted(jresult.getBoolean("Completed"));
				result.points = jresult.getDouble("Points");
				result.adjustedTime = jresult.getDouble("AdjustedTime");
				result.overallPlace = jresult.getInt("OverallPlace");
				result.overallTime = jresult.getDouble("OverallTime");
				result.overallPoints = jresult.getDouble("OverallPoints");
				result.overallDiff = jresult.getDouble("OverallDiff");
				result.overallAdjPlace = jresult.getInt("OverallAdjPlace");
				result.overallAdjDiff = jresult.getDouble("OverallAdjDiff");
				result.distancePlace = jresult.getInt("DistancePlace");
				result.distancePoints = jresult.getDouble("DistancePoints");
				result.distanceDiff = jresult.getDouble("DistanceDiff");
				result.distanceAdjPlace = jresult.getInt("DistanceAdjPlace");
				result.distanceAdjDiff = jresult.getDouble("DistanceAdjDiff");
				result.categoryPlace = jresult.getInt("CategoryPlace");
				result.categoryPoints = jresult.getDouble("CategoryPoints");
				result.categoryDiff = jresult.getDouble("CategoryDiff");
				result.categoryAdjPlace = jresult.getInt("CategoryAdjPlace");
				result.categoryAdjDiff = jresult.getDouble("CategoryAdjDiff");
				result.genderOverallPlace = jresult.getInt("GenderOverallPlace");
				if (jresult.has("GenderOverallPoints"))
					result.genderOverallPoints = jresult.getDouble("GenderOverallPoints");
				result.genderOverallDiff = jresult.getDouble("GenderOverallDiff");
				result.genderOverallAdjPlace = jresult.getInt("GenderOverallAdjPlace");
				result.genderOverallAdjDiff = jresult.getDouble("GenderOverallAdjDiff");
				result.genderDistancePlace = jresult.getInt("GenderDistancePlace");
				if (jresult.has("GenderDistancePoints"))
					result.genderDistancePoints = jresult.getDouble("GenderDistancePoints");
				result.genderDistanceDiff = jresult.getDouble("GenderDistanceDiff");
				result.genderDistanceAdjPlace = jresult.getInt("GenderDistanceAdjPlace");
				result.genderDistanceAdjDiff = jresult.getDouble("GenderDistanceAdjDiff");
				result.genderCategoryPlace = jresult.getInt("GenderCategoryPlace");
				if (jresult.has("GenderCategoryPoints"))
					result.genderCategoryPoints = jresult.getDouble("GenderCategoryPoints");
				result.genderCategoryDiff = jresult.getDouble("GenderCategoryDiff");
				result.genderCategoryAdjPlace = jresult.getInt("GenderCategoryAdjPlace");
				result.genderCategoryAdjDiff = jresult.getDouble("GenderCategoryAdjDiff");
				result.setIsCounted(jresult.getBoolean("IsCounted"));
				result.setOverallIsCounted(jresult.getBoolean("OverallIsCounted"));
				result.setDistanceIsCounted(jresult.getBoolean("DistanceIsCounted"));
				result.setCategoryIsCounted(jresult.getBoolean("CategoryIsCounted"));
				result.setUseAssignedPoints(jresult.getBoolean("useAssignedPoints"));
				if (hasNonNull(jresult, "CompletedDetail"))
					result.completedDetail = jresult.getString("CompletedDetail");
				racer.setSeriesResults(result);
				result.save();
			}
			// Each FilteredResults entry becomes a result set with optional distance, category and
			// gender filters and one row per ranked racer.
			if (hasNonNull(jsonObject, "FilteredResults")) {
				JSONArray jFilteredResults = jsonObject.getJSONArray("FilteredResults");
				for (int fi=0; fi<jFilteredResults.length(); ++fi) {
					JSONObject jresults = jFilteredResults.getJSONObject(fi);
					SeriesResultSet resultSet = series.createSeriesResultSet();
					if (hasNonNull(jresults, "Distance"))
						resultSet.setDistance(jresults.getString("Distance"));
					if (hasNonNull(jresults, "Category"))
						resultSet.setCategory(jresults.getString("Category"));
					if (hasNonNull(jresults, "Gender"))
						resultSet.setGender(jresults.getString("Gender"));
					JSONArray jresultArray = jresults.getJSONArray("Results");
					for (int ri=0; ri<jresultArray.length(); ++ri) {
						JSONObject jrank = jresultArray.getJSONObject(ri);
						SeriesResult sresult = resultSet.createSeriesResult();
						sresult.setName(jrank.getString("RacerName"));
						sresult.setPoints(jrank.getDouble("Points"));
						sresult.setPlace(jrank.getInt("Place"));
						sresult.setNumCompleted(jrank.getInt("NumCompleted"));
						sresult.setDifference(jrank.getDouble("Difference"));
					}
				}
			}
			// At least one result set exists before the series is saved.
			if (series.getResultSets().size() == 0) series.createSeriesResultSet();
			series.save(true);
			db.setTransactionSuccessful();
		} catch (JSONException jex) {
			this.jex = jex;
			if (series != null) Race.deleteRace(series);
			Log.d("SERIES", jex.toString());
			series = null;
		} finally {
			db.endTransaction();
		}
		return series;
	}
	
	/**
	 * Creates the racer's laps in array order, accumulating race times from the racer's start
	 * time: start 0 and lap times 60.5 and 62 give race times 60500 and 122500. Returns the
	 * highest LapNumber seen, not the count; malformed entries are skipped without adding their
	 * time.
	 */
	private int racerLapsFromArray(Race race, Racer racer, JSONArray aLapData) {
		int maxLapFound = 0;
		long cumulatedTimes = racer.getStartTime();
		for (int i=0; i<aLapData.length(); ++i) {
			try {
				JSONObject jLapData = aLapData.getJSONObject(i);
				int lap = jLapData.getInt("LapNumber");
				double t = jLapData.getDouble("LapTime");
				
				long raceTime = cumulatedTimes + (long)(t*1000);
				cumulatedTimes += (long)(t*1000);
				Lap newLap = racer._createNewLap(lap, (long)(t*1000), raceTime,
					jLapData.has("Flags") ? jLapData.getInt("Flags") : 0);
				maxLapFound = Math.max(maxLapFound, lap);
				if (jLapData.has("TimingPoint")) {
					int timingPoint = jLapData.getInt("TimingPoint");
					// Only positive timing points are stored.
					if (timingPoint > 0) newLap.setTimingPoint(timingPoint);
				}
			} catch (JSONException jex) {
			}
		}
		return maxLapFound;
	}

    /**
     * Reads the shared member list but keeps only members whose TeamName equals this team's name
     * exactly; the leg 1 member's bib becomes the team's bib, and server ids are copied only when
     * setRacerId is true.
     */
    private void teamMembersFromArray(RelayTeam team, JSONArray aTeamMembers, boolean setRacerId) {
        for (int i = 0; i < aTeamMembers.length(); ++i) {
            try {
                JSONObject jMember = aTeamMembers.getJSONObject(i);
                if (jMember.getString("TeamName").compareTo(team.getName()) == 0) {
                    String name = jMember.getString("Name");
                    int leg = jMember.getInt("Leg");
                    Racer member = team.createMember(name, leg);
                    member.setIntBib(jMember.getInt("Bib"));
                    if (hasNonNull(jMember, "BibText"))
                        member.setTextBib(jMember.getString("BibText"));
                    if (setRacerId)
                        member.setWsRacerId(jMember.getInt("RacerId"));
                    if (hasNonNull(jMember, "RfidTag")) member.setRfidTag(jMember.getString("RfidTag"));
                    if (hasNonNull(jMember, "RfidTag2")) member.setRfidTag2(jMember.getString("RfidTag2"));
                    member.save(false);
                    if (leg == 1) team.setBib(member.getBib());
                }
            } catch (JSONException jex) {
            }
        }
    }

    /**
     * Adds one penalty per entry; entries missing Value or Number are skipped.
     */
    private void racerPenaltiesFromArray(Racer racer, JSONArray aPenaltyData) {
        for (int i = 0; i < aPenaltyData.length(); ++i) {
            try {
                JSONObject jPenalty = aPenaltyData.getJSONObject(i);
                double value = jPenalty.getDouble("Value");
                racer.addNewPenalty(jPenalty.getInt("Number"), value);
            } catch (JSONException jex) {
            }
        }
    }

    /**
     * Creates waves by name, reusing an existing wave so a repeated name only updates it. Interval
     * and start time are set only on new waves, and the start time, in seconds turned to
     * milliseconds, only when saveStartTime is true and the race has started with chip start.
     */
    private void createWavesFromArray(Race race, boolean saveStartTime, JSONArray aWaveData) {
        for (int i = 0; i < aWaveData.length(); ++i) {
            try {
                JSONObject jWave = aWaveData.getJSONObject(i);
                if (hasNonNull(jWave, "Name")) {
                    String waveName = jWave.getString("Name");
                    Wave wave = race.findWave(waveName);
                    if (wave == null) {
                        wave = race._createWave(waveName);
                        if (jWave.has("IntervalTime"))
                            wave.setInterval(jWave.getInt("IntervalTime"));
                        if (saveStartTime && race.isStarted() && race.hasChipStart() && jWave.has("StartTime"))
                            wave.setStartTime((long)(jWave.getDouble("StartTime")*1000));
                    }
                    // Distance and category links are set only on auto-created waves, and only
                    // when the named distance or category exists.
                    if (jWave.has("AutoCreated"))
                        wave.setAutoCreated(jWave.getInt("AutoCreated")!=0);
                    if (wave.isAutoCreated()) {
                        if(hasNonNull(jWave, "Distance")) {
                            Distance distance = race.findDistance(jWave.getString("Distance"));
                            if (distance != null) wave.setDistance(distance);
                        }
                        if(hasNonNull(jWave, "Category")) {
                            Category category = race.findCategory(jWave.getString("Category"));
                            if (category != null) wave.setCategory(category);
                        }
                    }
                    wave.save();
                }
            } catch (JSONException jex) {
            }
        }
    }

    /**
     * Applies a post reply. Registrations and downloaded templates not yet reposted get the
     * reposted flag. A nonzero RaceId with a non-empty LinkUrl that differs from the stored id or
     * URL updates both plus the posted time. Status is returned only when LinkUrl is empty, with 0
     * turned into -1 for a non-template race without a start time; otherwise, or on a JSON error,
     * 0.
     */
    public int updateRaceFromJsonString(Race race, String json) {
		int status = 0;
		int wsRaceId = 0;
		String wsUrl = null;
		boolean needSave = false;
		try {
			if (((race.isTemplate() && race.isDownloaded()) || race.isRegistration()) &&
				!race.reposted()) {
				needSave = true;
				race.setReposted(true);
			}
			JSONObject jnlnData = new JSONObject(json);
			wsRaceId = jnlnData.getInt("RaceId");
			wsUrl = jnlnData.getString("LinkUrl");
			if (wsRaceId != 0 && !TextUtils.isEmpty(wsUrl) &&
				(wsRaceId != race.getWsRaceId() ||
				TextUtils.isEmpty(race.getUrl()) || wsUrl.compareTo(race.getUrl()) != 0)) {
				needSave = true;
				race.setWsRaceId(wsRaceId);
				race.setUrl(wsUrl);
				race.setPostedTime(System.currentTimeMillis());
			}
			if (TextUtils.isEmpty(wsUrl)) {
				status = jnlnData.getInt("Status");
				if (status == 0 && race.getStartTime() == 0 && !race.isTemplate())
					status = -1;
			}
			// A positive SeriesId is added; the changes are saved when anything above set needSave
			// or addSeriesId returns true.
			if (hasNonNull(jnlnData, "SeriesId")) {
				int seriesId = jnlnData.getInt("SeriesId");
				if (seriesId > 0) {
					if (race.addSeriesId(seriesId) || needSave)
						needSave = true;
				}
			}
			if (needSave)
				race.savePostChanges();
		} catch (JSONException jex) {
		}
		return status;
	}

    /**
     * Maps server racer ids back onto local racers; SequenceNumber is an index into the racers
     * list and must be in range. Deleted racers, unchanged ids and id 0 are skipped, and the
     * method always returns 0.
     */
    public int updateRacersFromJsonString(Race race, ArrayList<Racer> racers, String json) {
		int status = 0;
		DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
		try {
			JSONObject jnlnData = new JSONObject(json);
			JSONArray aRacers = jnlnData.getJSONArray("Racers");
			
			db.beginTransaction();
			for (int ri=0; ri<aRacers.length(); ++ri) {
				JSONObject jRacer = aRacers.getJSONObject(ri);
				int wsRacerId = jRacer.getInt("RacerId");
				// lastWsRacerId tracks the highest id seen, including rows that are skipped below.
				race.setLastWsRacerId(Math.max(wsRacerId, race.getLastWsRacerId()));
				int racerIndex = jRacer.getInt("SequenceNumber");
				Racer racer = racers.get(racerIndex);
				if (!racer.isDeleted() && racer.getWsRacerId() != wsRacerId && wsRacerId != 0) {
					racer.setWsRacerId(wsRacerId);
					racer.savePostChanges();
					if (jRacer.has("TeamId")) {
						Team team = racer.getTeam();
						if (team != null) {
							team.setWsTeamId(jRacer.getInt("TeamId"));
							team.savePostChanges();
						}
					}
					if (jRacer.has("Team2Id")) {
						Team team2 = racer.getTeam2();
						if (team2 != null) {
							team2.setWsTeamId(jRacer.getInt("Team2Id"));
							team2.savePostChanges();
						}
					}
					if (racer.isRelayTeam() && jRacer.has("MemberIds")) {
						RelayTeam team = (RelayTeam)racer;
						// MemberIds pairs leg order with server id, so "1=501;2=502" gives leg 1
						// id 501 and leg 2 id 502; malformed pairs are skipped one by one.
						String teamMembers = jRacer.getString("MemberIds");
						if (!teamMembers.isEmpty()) {
							String[] aTeamMembers = teamMembers.split(";");
							for (String appMemberId: aTeamMembers) {
								String[] aIds = appMemberId.split("=");
								if (aIds.length > 0) {
									try {
										int legOrder = Integer.parseInt(aIds[0]);
										int racerId = Integer.parseInt(aIds[1]);
										Racer member = team.memberForLeg(legOrder);
										if (member != null && member.getWsRacerId() != racerId) {
											member.setWsRacerId(racerId);
											member.savePostChanges();
										}
									} catch (Exception ex) {}
								}
							}
						}
					}
				}
			}
			// The race is saved and the transaction marked successful only when the whole array
			// parsed.
			race.save(false, false);
			db.setTransactionSuccessful();
		} catch (JSONException jex) {
		} finally {
			db.endTransaction();
		}
		return status;
	}

    /**
     * Appends headers to the caller's list, then sorts the whole list by start time and reverses
     * it for descending order; headers read before a JSON error are kept and sorted too. Returns
     * Total, or 0 when absent or unparseable.
     */
    public int raceListFromJsonString(String json, ArrayList<RaceHeader> raceHeaders, boolean ascending) {
		int totalRaces = 0;
		try {
			JSONObject jnlnData = new JSONObject(json);
			totalRaces = jnlnData.has("Total") ? jnlnData.getInt("Total") : 0;
			JSONArray aRaces = jnlnData.getJSONArray("Races");
			for (int ri=0; ri<aRaces.length(); ++ri) {
				JSONObject jRace = aRaces.getJSONObject(ri);
				String dateString = jRace.getString("Date");
				long raceTime = Dates.parseTimeWithTimeZone(dateString);
				RaceHeader raceHeader = new RaceHeader(jRace.getString("Name"), raceTime);
				if(jRace.has("PostedStart") && !jRace.isNull("PostedStart")) {
					String postedStart = jRace.getString("PostedStart");
					long psTime = Dates.parseTimeWithTimeZone(postedStart);
					raceHeader.setPostedStart(psTime);
				}
				raceHeader.setTimeZone(RaceUtils.timeZoneOffsetFormString(jRace.getString("Date")));
				if(hasNonNull(jRace, "Location")) raceHeader.setLocation(jRace.getString("Location"));
				if(hasNonNull(jRace, "SportType")) raceHeader.setSport(jRace.getString("SportType"));
				if (jRace.has("RaceId")) raceHeader.setWsRaceId(jRace.getInt("RaceId"));
				if (hasNonNull(jRace, "ObjectType")) {
					RaceHeader.ObjectType ot = RaceHeader.ObjectType.fromInteger(jRace.getInt("ObjectType"));
					// Unknown ObjectType codes default to Race.
					if (ot == null) ot = RaceHeader.ObjectType.Race;
					raceHeader.setObjectType(ot);
				}
				if (hasNonNull(jRace, "Completed"))
					raceHeader.setCompleted(jRace.getInt("Completed") != 0);
				if (hasNonNull(jRace, "LiveRace"))
					raceHeader.setLiveRace(jRace.getInt("LiveRace") != 0);
				if (hasNonNull(jRace, "EndTime"))
					raceHeader.setCloseTime(Dates.parseTimeWithTimeZone(jRace.getString("EndTime")));
				if (jRace.has("LocationReportFreq"))
					raceHeader.setLocationReportFreq(jRace.getInt("LocationReportFreq"));
				if (jRace.has("HasCourse"))
					raceHeader.setHasCourse(jRace.getInt("HasCourse") != 0);
				if (jRace.has("CreateResults"))
					raceHeader.setCreateResults(jRace.getInt("CreateResults") != 0);
				if (jRace.has("MultiLap"))
					raceHeader.setMultiLap(jRace.getInt("MultiLap") != 0);
				if (jRace.has("ShortestLap"))
					raceHeader.setMinLapTime(jRace.getInt("ShortestLap"));
				if (hasNonNull(jRace, "DistanceStart"))
					raceHeader.setDistanceStart(Dates.parseTimeWithTimeZone(jRace.getString("DistanceStart")));
				if (jRace.has("TimeLimited"))
					raceHeader.setTimeLimited(jRace.getInt("TimeLimited") != 0);
				// TimeLimit is truncated to a whole long.
				if (jRace.has("TimeLimit"))
					raceHeader.setTimeLimit((long)jRace.getDouble("TimeLimit"));
				raceHeaders.add(raceHeader);
			}
		} catch (JSONException jex) {
			Log.d("RLIST", jex.toString());
		}
		Collections.sort(raceHeaders, new RaceHeaderStartTimeComparator());
		if (!ascending) Collections.reverse(raceHeaders);
		return totalRaces;
	}

    /**
     * Fills the header field by field, so a missing key leaves that field and every later one at
     * its default.
     */
    public PartialRequestHeader parsePartialRequest(String json) {
		PartialRequestHeader prh = new PartialRequestHeader();
		try {
			JSONObject jPartial = new JSONObject(json);
			prh.requestCode = jPartial.getInt("RequestCode");
			prh.status = jPartial.getInt("Status");
			prh.master = jPartial.getInt("Master");
			prh.guid = jPartial.getString("Guid");
			prh.lastPrId = jPartial.getInt("LastPRId");
			prh.firstSequence = jPartial.getInt("FirstSequence");
		} catch (JSONException jex) {
		}
		return prh;
	}

    /**
     * Returns the Waves strings in order, or those read before an error.
     */
    public ArrayList<String> wavesFromJsonString(String json) {
		ArrayList<String> waveNames = new ArrayList<String>(10);
		try {
			JSONObject jWaves = new JSONObject(json);
			JSONArray jWaveInfo = jWaves.getJSONArray("Waves");
			for (int i=0; i<jWaveInfo.length(); ++i) {
				waveNames.add(jWaveInfo.getString(i));
			}
		} catch (JSONException jex) {
		}
		return waveNames;
	}

	/**
	 * Returns the TimeAdjustment values in order, or those read before an error.
	 */
	public ArrayList<Long> timeAdjustmentFromJsonString(String json) {
		ArrayList<Long> adjustments = new ArrayList<Long>();
		try {
			JSONObject jAdjustments = new JSONObject(json);
			JSONArray jTimeAdjustments = jAdjustments.getJSONArray("TimeAdjustment");
			for (int i=0; i<jTimeAdjustments.length(); ++i) {
				adjustments.add(jTimeAdjustments.getLong(i));
			}
		} catch (JSONException jex) {
		}
		return adjustments;
	}
	
	/**
	 * Converts each partial result. FinishTime seconds become milliseconds relative to the race
	 * start, which is converted with RaceUtils.timeIntervalSinceIOSReferenceDate, and only a
	 * positive finish time sets the tap time. Lap defaults to 1, and RaceTime is truncated to a
	 * long as given. Returns the entries read before any error.
	 */
	public ArrayList<PartialResult> tapListFromJsonString(Race race, String json) {
		ArrayList<PartialResult> results = new ArrayList<PartialResult>();
		long raceStartTime = RaceUtils.timeIntervalSinceIOSReferenceDate(race.getStartTime());
		try {
			JSONObject jPartialData = new JSONObject(json);
			JSONArray jpArray = jPartialData.getJSONArray("PartialData");
			for (int i=0; i<jpArray.length(); ++i) {
				JSONObject partial = jpArray.getJSONObject(i);
				PartialResult result = new PartialResult();
				result.sequenceNumber = partial.getInt("Sequence");
				if (partial.has("PRId"))
					result.prId = partial.getInt("PRId");
				result.bib = partial.getInt("BibNumber");
				if(hasNonNull(partial, "BibText"))
					result.bibText = partial.getString("BibText");
				if (hasNonNull(partial, "Lap"))
					result.lap = partial.getInt("Lap");
				else
					result.lap = 1;
				double finishTime = partial.getDouble("FinishTime");
				if (finishTime > 0)
					result.tapTime = (long)(finishTime*1000 - raceStartTime);
				result.raceTime = (long)partial.getDouble("RaceTime");
				if(hasNonNull(partial, "Name")) result.name = partial.getString("Name");
				result.setUnknown(partial.getInt("BibTBD")!= 0);
				result.setInvalidBib(partial.getInt("UnknownBib")!= 0);
				if (hasNonNull(partial, "Helper"))
					result.helper = partial.getString("Helper");
				results.add(result);
			}
		} catch (JSONException jex) {
		}
		return results;
	}

	/**
	 * Parses the text once for Count and again in racerListFormJsonString for the racers; a
	 * missing Racers array gives an empty racer list while Count may still be set.
	 */
	public RacerList parseSearchResponse(String json) {
		RacerList racerlist = new RacerList();
		try {
			JSONObject jRacers = new JSONObject(json);
			if(jRacers.has("Count")) racerlist.setCount(jRacers.getInt("Count"));
			racerlist.setRacers(racerListFormJsonString(json));
		} catch (JSONException jex) {
		}
		return racerlist;
	}
	
	/**
	 * Returns LastRacerId, or 0 when it is absent or the text is unparseable.
	 */
	public long parseSearchInfo(String json) {
		long lastid = 0;
		try {
			JSONObject jRacers = new JSONObject(json);
			if(jRacers.has("LastRacerId")) lastid = jRacers.getLong("LastRacerId");
		} catch (JSONException jex) {
		}
		return lastid;
	}

	/**
	 * RacerId is required per racer; Completed defaults to "NO" and CompletedLaps to 0.
	 */
	public ArrayList<RacerList.RacerData> racerListFormJsonString(String json) {
		ArrayList<RacerList.RacerData> racers = new ArrayList<RacerList.RacerData>();
		
		try {
			JSONObject jRacers = new JSONObject(json);
			JSONArray jRacersArray = jRacers.getJSONArray("Racers");
			for (int i=0; i<jRacersArray.length(); ++i) {
				JSONObject jRacer = jRacersArray.getJSONObject(i);
				RacerList.RacerData rd = new RacerList.RacerData();
				rd.setWsRacerId(jRacer.getInt("RacerId"));
				if(jRacer.has("TeamId")) rd.setWsTeamId(jRacer.getInt("TeamId"));
				if(jRacer.has("Name")) rd.setName(jRacer.getString("Name"));
				if(jRacer.has("BibNumber")) rd.setBib(jRacer.getInt("BibNumber"));
				if(jRacer.has("Completed")) rd.setCompleted(jRacer.getString("Completed"));
				else rd.setCompleted("NO");
				if(jRacer.has("CompletedLaps")) rd.setCompletedLaps(jRacer.getInt("CompletedLaps"));
				else rd.setCompletedLaps(0);
				racers.add(rd);
			}
		} catch (JSONException jex) {
		}
		return racers;
	}
	
	/**
	 * The resource key maps to an array whose first element is the version and second the file
	 * name; returns null when the key is absent or null or the version could not be read.
	 */
	public WebViewPanel.ResourceInfo parseVersionReponse(String json, String resourceName) {
		WebViewPanel.ResourceInfo resinfo = new WebViewPanel.ResourceInfo();
		try {
			JSONObject jVersion = new JSONObject(json);
			if (hasNonNull(jVersion, resourceName)) {
				JSONArray jVerinfo = jVersion.getJSONArray(resourceName);
				resinfo.version = jVerinfo.getString(0);
				resinfo.fileName = jVerinfo.getString(1);
			}
		} catch (JSONException jex) {
		}
		return resinfo.version == null ? null : resinfo;
	}
	
	/**
	 * Overwrites chip timing settings from a settings object and does nothing when either argument
	 * is null. Because the catch only logs, settings applied before a missing key stay applied.
	 */
	public void updateChipTimingSettingsFromJson(String jsonString, Race race) {
		if (jsonString == null || race == null) return;
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			// Bib-is-chip-id and chip id length are taken only when the race has no chip ids yet,
			// and bib-is-chip-id also needs bibs.
			if (!race.hasChipIds()) {
				if (race.useBibs()) race.setBibIsChipId(jsonObject.getBoolean("BibIsChipId"));
				race.setChipIdLength(jsonObject.getInt("ChipIdLength"));
			}
			race.setBestDetect(jsonObject.getBoolean("BestDetect"));
			race.setBnfcTagPopup(jsonObject.getBoolean("ChipDetectPopup"));
			// Bluetooth RFID and NFC chip timing skip chip start and tag count; interval or
			// pursuit races get chip start off.
			if (!race.isBluetoothRFIDChipTiming() && !race.isNFCChipTiming()) {
				if (!race.isIntervalOrPursuit())
					race.setChipStart(jsonObject.getBoolean("ChipStart"));
				else
					race.setChipStart(false);
				race.setTagCount(jsonObject.getInt("TagCount"));
			}
			race.setChipIdHexEncoding(jsonObject.getBoolean("HexEncoding"));
			race.setUnknownTagBeep(jsonObject.getBoolean("UnknownBeep"));
			race.setUseLynx(jsonObject.getBoolean("UseLynx"));
			race.setAggregatePeriod(jsonObject.getInt("BestDetectPeriod"));
			race.setChipReadDelay(jsonObject.getInt("ChipReadDelay"));
			race.setShortestLap(jsonObject.getInt("ShortestLap"));
			// ReaderCount becomes the antenna count, raised to 1 for BNFC readers when it is zero
			// or less.
			race.setAntennaCount(jsonObject.getInt("ReaderCount"));
			if (race.getChipTimingSystem() == RFIDReader.ReaderType.BNFC && race.getAntennaCount() <= 0)
				race.setAntennaCount(1);
			race.setReaderTimeout(jsonObject.getInt("SleepTimeout"));
			JSONArray rsa = jsonObject.getJSONArray("Devices");
			Race.IpAddress[] ipAddr = new Race.IpAddress[rsa.length()];
			// The two address keys are optional per device, while Port, AntennaCount, AntennaPower
			// and LynxPort are required.
			for (int i=0; i<rsa.length(); ++i) {
				JSONObject rso = rsa.getJSONObject(i);
				Race.IpAddress ip = new Race.IpAddress();
				if (rso.has("Address")) ip.address = rso.getString("Address");
				ip.port = rso.getInt("Port");
				ip.antennaCount = rso.getInt("AntennaCount");
				ip.antennaPower = rso.getInt("AntennaPower");
				if (rso.has("LynxAddress")) ip.lynxAddress = rso.getString("LynxAddress");
				ip.lynxPort = rso.getInt("LynxPort");
				ipAddr[i] = ip;
			}
			race.setReaderAddresses(ipAddr);

		} catch (JSONException jex) {
			Log.d("PARSER", jex.toString());
		}
	}
	
	/**
	 * Returns the key's integer value, or 0 when the key is absent, null or not an integer, or the
	 * text is unparseable.
	 */
	public int findIntWithKey(String jsonString, String key) {
		int value = 0;
		try {
			JSONObject jObject = new JSONObject(jsonString);
			if (hasNonNull(jObject, key)) value = jObject.getInt(key);
		} catch (JSONException jex) {
		}
		return value;
	}
}

/*
 * Turns account data, device details, race settings, racers and timing taps into JSON request
 * strings. Each public builder fills a new JSONObject, from its arguments or from the
 * FenraroApplication singleton, and returns its text, or null when a put fails. Several builders
 * encrypt the stored account password with PublicKeySecurity before adding it. raceHeaderToString
 * and racersToString read a whole Race and hand sub-lists to the private helpers tapsToJson,
 * wavesToJson, lapNamesToJson and customPointsToArray, each of which returns one JSONArray. The
 * instance keeps two pieces of state across calls: errorMessage, which some builders reset and
 * set, and extras, which only raceHeaderToString reads. Callers must therefore call setExtras
 * before building the header, and read getErrorMessage straight after the call it concerns.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.collection.LongSparseArray;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonBuilder {

	/**
	 * Holds the localized message of the last JSONException caught by raceHeaderToString,
	 * racersToString, buildOrderData or buildReceiveOrderData. Those four reset it to null on
	 * entry, so it only ever describes the most recent of them; the other builders never touch it.
	 */
	private String errorMessage;
	/**
	 * Optional key/value pairs copied unchanged into the top-level race header; null means there
	 * are none. They are written after the scanner fields and before team scoring, so an extra
	 * replaces any earlier field with the same key. Any later field, such as TeamScoring or
	 * Penalties, overwrites an extra of the same name.
	 */
	private Hashtable<String, Object> extras;

	public String getErrorMessage() {
		return errorMessage;
	}

	public JsonBuilder() {
	}

	/**
	 * Walks the stack by index from 0, the first element pushed, so the "Activities" array keeps
	 * push order. Each entry carries the activity id and its selection. An empty stack gives an
	 * empty array, and a failed put returns null.
	 */
	public String activityStackToString(Stack<FenraroApplication.ActivityState> stack) {
		JSONObject json = new JSONObject();
		String out = null;

		try {
			JSONArray activityArray = new JSONArray();
			for (int i = 0; i < stack.size(); i++) {
				FenraroApplication.ActivityState activity = stack.get(i);
				JSONObject activityJson = new JSONObject();
				activityJson.put("ActivityId", activity.getActivityId());
				activityJson.put("Selection", activity.getSelection());
				activityArray.put(activityJson);
			}
			json.put("Activities", activityArray);

			out = json.toString();
		} catch (JSONException e) {
		}

		return out;
	}

	/**
	 * Sends the account name and password, a device description and the app version, all read from
	 * the application singleton, plus the requested upgrade type. It also adds the current time,
	 * formatted with its time zone by Dates. "Fenraro" is "Pro" or "Fan" depending on isPro.
	 */
	public String buildUpgradeRequest(int upgradeType) {
		FenraroApplication app = FenraroApplication.getInstance();
		JSONObject json = new JSONObject();
		String out = null;

		try {
			json.put("EmailAddress", app.getAccountName());
			json.put("Password", app.getAccountPassword());
			json.put("DeviceId", app.deviceId());
			json.put("DeviceType",
					Build.MANUFACTURER + " " + android.os.Build.MODEL);
			json.put("DeviceName", FenraroApplication.getDeviceName());
			json.put("SystemVersion", Build.VERSION.RELEASE);
			json.put("Fenraro", app.isPro() ? "Pro" : "Fan");
			json.put("Version", app.getAppVersion());
			json.put("UpgradeType", upgradeType);
			json.put("Time", Dates.toStringWithTimeZone(System
					.currentTimeMillis()));
			out = json.toString();
		} catch (JSONException e) {
		}

		return out;
	}

	/**
	 * requestType is sent as RequestCode. Password and NewPassword are left out when null, so one
	 * builder covers requests that carry neither, one, or both of them.
	 */
	public String buildPasswordRequest(int requestType, String emailAddress,
			String password, String newPassword) {
		JSONObject json = new JSONObject();
		String out = null;

		try {
			json.put("RequestCode", requestType);
			json.put("EmailAddress", emailAddress);
			if (password != null)
				json.put("Password", password);
			if (newPassword != null)
				json.put("NewPassword", newPassword);
			out = json.toString();
		} catch (JSONException e) {
		}

		return out;
	}

	/**
	 * Sends sendPromo as the integer 1 or 0 under HasPromo, not as a JSON boolean.
	 */
	public String buildCreateAccountRequest(String emailAddress,
			String password, String firstName, String lastName, boolean sendPromo) {
		JSONObject json = new JSONObject();
		String out = null;

		try {
			json.put("EmailAddress", emailAddress);
			json.put("Password", password);
			json.put("FirstName", firstName);
			json.put("LastName", lastName);
			json.put("HasPromo", sendPromo ? 1 : 0);
			out = json.toString();
		} catch (JSONException e) {
		}

		return out;
	}

	/**
	 * Has the same shape as the delete request, but adds NewEmail and sends DeleteAccount as 0.
	 */
	public String buildChangeAccountRequest(String emailAddress,
			String password, String newEmail) {
		JSONObject json = new JSONObject();
		String out = null;

		try {
			json.put("EmailAddress", emailAddress);
			json.put("Password", password);
			json.put("NewEmail", newEmail);
			json.put("DeleteAccount", 0);
			out = json.toString();
		} catch (JSONException e) {
		}

		return out;
	}

	/**
	 * Differs from the change-account request only by DeleteAccount 1 and having no NewEmail.
	 */
	public String buildDeleteAccountRequest(String emailAddress, String password) {
		JSONObject json = new JSONObject();
		String out = null;

		try {
			json.put("EmailAddress", emailAddress);
			json.put("Password", password);
			json.put("DeleteAccount", 1);
			out = json.toString();
		} catch (JSONException e) {
		}

		return out;
	}

	/**
	 * locations must be non-null because it is iterated directly; an empty list gives an empty
	 * "Locations" array. Each location carries its coordinates, elevation, type, race time, and a
	 * millisecond-precision time from Dates.toStringWithMS.
	 */
	public String buildUpdateLocationRequest(int raceId, int racerId,
			int wsRacerId, ArrayList<RacerLocation> locations,
			int locationStats[]) {
		JSONObject json = new JSONObject();
		String out = null;

		try {
			json.put("RaceId", raceId);
			json.put("RacerId", racerId);
			json.put("WsRacerId", wsRacerId);
			// The stats are read only when the array has at least three entries, in the order Max,
			// Min, Avg. A null or shorter array drops all three fields rather than sending some of
			// them.
			if (locationStats != null && locationStats.length >= 3) {
				json.put("Max", locationStats[0]);
				json.put("Min", locationStats[1]);
				json.put("Avg", locationStats[2]);
			}
			JSONArray locArray = new JSONArray();
			for (RacerLocation location : locations) {
				JSONObject locJson = new JSONObject();
				locJson.put("Latitude", location.getLatitude());
				locJson.put("Longitude", location.getLongitude());
				locJson.put("Elevation", location.getElevation());
				locJson.put("Time", Dates.toStringWithMS(location.getTime()));
				locJson.put("Type", location.getType());
				locJson.put("RaceTime", location.getRaceTime());
				// Checkpoint fields are added for checkpoint locations and for type 4. The
				// location's radius goes out under the key "Distance".
				if (location.isCheckPoint()
						|| location.getType() == 4) {
					locJson.put("CheckPoint", location.getNumber());
					locJson.put("LapNumber", location.getLapNumber());
					locJson.put("Distance", location.getRadius());
				}
				locArray.put(locJson);
			}

			json.put("Locations", locArray);

			out = json.toString();
		} catch (JSONException e) {
		}

		return out;
	}

	/**
	 * Serializes a race's settings into the header JSON. It adds the taps when the race is
	 * completed or liveFeed is 0, and the race image and description only in some liveFeed 0
	 * cases. The race is changed along the way: deflate runs on it and on every distance, category
	 * and wave; a zero race date becomes the current time; and excludeIds triggers createGuid.
	 * copyLoadedTaps chooses getLoadedTaps over getTaps. On a JSONException it tries to save the
	 * exception to a file, sets errorMessage and returns null.
	 */
	public String raceHeaderToString(Race race, int liveFeed,
			boolean copyLoadedTaps) {
		JSONObject json;
		String out = null;

		errorMessage = null;
		FenraroApplication app = FenraroApplication.getInstance();
		Context context = app.getApplicationContext();

		json = new JSONObject();
		try {
			race.deflate();
			json.put("LiveFeed", liveFeed);
			json.put("EmailAddress", app.getAccountName());
			// The account password is encrypted with PublicKeySecurity, using the application
			// context, before it goes into the JSON.
			PublicKeySecurity pks = new PublicKeySecurity(context);
			String encryptedPwd = pks.encrypt(app.getAccountPassword());
			json.put("Password", encryptedPwd);
			json.put("Fenraro", app.isPro() ? "Pro" : "Fan");
			json.put("Version", app.getAppVersion());
			json.put("DeviceId", app.deviceId());
			json.put("DeviceType",
					android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
			json.put("DeviceName", FenraroApplication.getDeviceName());
			json.put("OsType", 1);
			json.put("PostedTime",
					Dates.toStringISOTime(System.currentTimeMillis()));
			// && binds tighter than ||, so Completed is 1 for a completed race that is not
			// self-timed, or for any template. For example, a completed self-timed race that is
			// not a template sends 0.
			json.put("Completed",
					race.completed() && !race.isSelfTimed()
							|| race.isRaceTemplate() ? 1 : 0);
			json.put("LiveUpdates", race.liveRace() ? 1 : 0);
			json.put("Template", race.isRaceTemplate() ? 1 : 0);
			json.put("Name", race.getRaceName());
			// A zero race date is replaced by the current time and stored back on the race, so
			// later header builds reuse that same date.
			if (race.getRaceDate() == 0) {
				long now = System.currentTimeMillis();
				race.setRaceDate(now);
			}
			// With synchronized clocks, a race (not a template or start list) also sends the
			// validated race date as PostedStart.
			long validDate = Dates.makeValidSqlDate(race.getRaceDate());
			json.put("Date", Dates.toStringISODate(validDate));
			if (race.isSynchRaceClocks() && race.isRace()) {
				json.put("PostedStart", Dates.toStringISOTime(validDate));
			}
			// A start list takes its start from the template. If that is zero or less, the current
			// time is used for StartTime while Date keeps the race date; a positive template start
			// also replaces Date. Any other race uses the first racer's start time.
			if (race.isStartList()) {
				long startTime = race.getTemplateStartTime();
				if (startTime <= 0) {
					startTime = new Date().getTime();
				} else {
					json.put("Date", Dates.toStringISODate(startTime));
				}
				validDate = Dates.makeValidSqlDate(startTime);
			} else {
				validDate = Dates.makeValidSqlDate(race.getFirstRacerStartTime());
			}
			json.put("StartTime", Dates.toStringISOTime(validDate));
			// The fractions field is the millisecond remainder of the validated time; for example,
			// 1000123 ms gives 123.
			json.put("StartTimeFractions", validDate % 1000);

			// RaceStartTime and its fractions are sent only for races with a positive start time.
			if (race.isRace() && race.getStartTime() > 0) {
				validDate = Dates.makeValidSqlDate(race.getStartTime());
				json.put("RaceStartTime", Dates.toStringISOTime(validDate));
				json.put("RaceStartTimeFractions", validDate % 1000);
			}

			String str = race.getSport();
			if (str != null) {
				// A null sport is sent as "Other"; otherwise em dashes become hyphens first.
				str = str.replace('\u2014', '-'); // em-dash to hyphen
			}
			json.put("SportType", str == null ? "Other" : str);
			if (race.getLocation() != null) {
				json.put("Location", race.getLocation());
			}
			json.put("Latitude", race.getLatitude());
			json.put("Longitude", race.getLongitude());
			if (liveFeed == 0 && race.getPostedTime() == 0) {
				json.put("Description", race.getDescription());
			}
			// With excludeIds, RaceId goes out as 0 and a new GUID is created before Guid is
			// written, so the Guid field carries the new value.
			if (race.excludeIds()) {
				json.put("RaceId", 0);
				race.createGuid();
			} else {
				json.put("RaceId", race.getWsRaceId());
			}
			json.put("Guid", race.getGuid());
			if (race.isRace() || race.isStartList()) {
				// The template id is converted with Race.WSTemplateIdToWSId and cast to int.
				json.put("TemplateId", (int) Race.WSTemplateIdToWSId(race.getTemplateId()));
			}
			json.put("StartType", race.getStartType().toString());
			// For wave starts, StartSubType marks interval waves and CustomWaveType is added. For
			// other starts, StartSubType says whether a start list is used.
			if (race.isWaveStart()) {
				json.put("StartSubType", race.intervalWave() ? 1 : 0);
				json.put("CustomWaves", 1);
				json.put("CustomWaveType", race.getWaveType().toInteger());
			} else {
				json.put("StartSubType", race.useStartList() ? 1 : 0);
			}
			if (race.hasIntervals()) {
				json.put("RacersPerInterval", race.getRacersPerInterval());
				json.put("StartInterval", race.getStartInterval());
			}

			json.put("DeviceRole", race.getRole().toInteger());
			json.put("SynchStart", race.syncStart() ? 1 : 0);
			// A device in the Server role sends HelperAutoMode 1 even when helper auto mode is
			// off.
			json.put(
					"HelperAutoMode",
					race.isHelperAutoMode()
							|| race.getRole() == Race.DeviceRole.Server ? 1 : 0);
			json.put("MasterAutoMode", race.isMasterAutoMode() ? 1 : 0);

			json.put("MasterAcceptData", race.isMasterAcceptData() ? 1 : 0);
			json.put("TimingMode", race.getTimingMode().toInteger());
			json.put("OriginalTimingMode", race.getOriginalTimingMode()
					.toInteger());
			json.put("NamesInAnyOrder", race.namesInAnyOrder() ? 1 : 0);

			// flags is reused below as several separate bit fields. Here it becomes NotFinal: 1
			// only for split-time races that do not record the last timing point, otherwise 0.
			int flags = 0;
			if (race.isSplitTime()) {
				if (!race.recordLastTimingPoint()) {
					flags = 1;
				}
				json.put("SplitTimes", 1);
				json.put("RecordRaceStart", race.recordRaceStart() ? 2 : 1);

				// When the race start is recorded, "0" is put in front of the recorded laps: "2;4"
				// becomes "0;2;4", and an empty value becomes "0". Races without split times send
				// RecordRaceStart 2 and no RecordedLaps.
				str = race._getRecordedLaps();
				if (race.recordRaceStart()) {
					if (TextUtils.isEmpty(str)) {
						str = "0";
					} else {
						str = "0;" + str;
					}
				}
				json.put("RecordedLaps", str);
			} else {
				json.put("RecordRaceStart", 2);
			}

			json.put("UseScanner", race.useScanner() ? 1 : 0);
			json.put("UseFlic",
					race.useFlicButton() ? 1 : 0);
			// UseFlic2 is 1 only when a Flic button is used and it is a Flic 2 button.
			json.put("UseFlic2",
					race.useFlicButton() && race.isFlic2Button() ? 1 : 0);
			// Either a keyboard button or a push button sets UsePushButton.
			json.put(
					"UsePushButton",
					race.useKbdButton() || race.usePushButton() ? 1
							: 0);
			// The key code fills the low 16 bits and the Alt/Shift/Ctrl value is shifted up by 16.
			// For example, key 66 with modifier value 1 gives 66 | 65536 = 65602. The field is 0
			// when no push button is used, even if a keyboard button is.
			json.put(
					"ButtonKeyCode",
					race.usePushButton() ? race.getButtonKey()
							| (race.getAltShiftCtrl() << 16) : 0);
			json.put("TimingPoints", race.getTimingPoints());
			json.put("NotFinal", flags);

			// && binds tighter than ||, so bib synch needs a synch mode other than None plus one
			// of these: BibsAtFinish, NamesAtFinish, or Normal timing on a Standalone device.
			boolean synchBibs = race.getSynchMode() != Race.SynchMode.None
					&& (race.getTimingMode() == Race.TimingMode.BibsAtFinish
							|| race.getTimingMode() == Race.TimingMode.NamesAtFinish || race
							.getTimingMode() == Race.TimingMode.Normal
							&& race.getRole() == Race.DeviceRole.Standalone);
			json.put("BibSynch", synchBibs ? 1 : 0);
			// SynchMode is left out when it is None; Bluetooth sends 0 and any other mode sends 1.
			if (race.getSynchMode() != Race.SynchMode.None) {
				json.put("SynchMode",
						race.getSynchMode() == Race.SynchMode.Bluetooth ? 0 : 1);
			}

			json.put("ResultsOrder", race.getResultsOrder().toInteger());
			// ManualStart is 1 for manual starts and for mass-start split-time races.
			// racersToString applies the same rule again for its own field and its lap times.
			json.put(
					"ManualStart",
					race.isManualStart()
							|| (race.isMassStart() && race.getTimingMode() == Race.TimingMode.SplitTime) ? 1
							: 0);
			json.put("Relay", race.relayRace() ? 1 : 0);
			json.put("MixedRelay", race.mixedRelayRace() ? 1 : 0);
			// Multi-lap races send getLapCount(true); all other races send 1.
			if (race.multiLap()) {
				json.put("Laps", race.getLapCount(true));
			} else {
				json.put("Laps", 1);
			}
			json.put("TimeAllLaps", race.timeAllLaps() ? 1 : 0);
			json.put("SkipLaps", race.skippedLaps() ? 1 : 0);
			json.put("UndefinedLapCount", race.timeLimited() ? 1 : 0);
			json.put("IsCheckInRequired", race.checkInRequired() ? 1 : 0);
			json.put("BibNumbers", race.useBibs() ? 1 : 0);
			json.put("AlphaNumericBibs", race.isAlphaNumBibs() ? 1 : 0);
			json.put("RacerNames", race.useNames() ? 1 : 0);
			json.put("RacerGender", race.racerGender() ? 1 : 0);
			json.put("CustomThirdGender", race.customThirdGender() ? 1 : 0);
			json.put("ThirdGender", race.getThirdGender());
			json.put("ThirdGenderShort", race.getThirdGenderShort());
			// RacerAge is 1 when racer age is on and not optional. Otherwise, if birth year is on,
			// it is 3 when optional and 2 when not; in any other case it is 0. For example, age
			// on, optional on and birth year on gives 3.
			int age = race.racerAge() && !race.isAgeYobOptional() ? 1 : 0;
			if (age == 0 && race.racerBirthYear()) {
				age = race.isAgeYobOptional() ? 3 : 2;
			}
			json.put("RacerAge", age);
			json.put("Private", race.isPrivate() ? 1 : 0);
			json.put("ShowOverAll", race.overallResults() ? 1 : 0);
			json.put("ShowCategories", race.categoryResults() ? 1 : 0);
			json.put("ShowOverallByGender", race.genderResults() ? 1 : 0);
			json.put("ShowAllRacers", race.allRacersResults() ? 1 : 0);
			// ExcludeTopN is sent as 0 unless top-N exclusion is on.
			if (race.excludeTop())
				json.put("ExcludeTopN", race.getExcludeTopN());
			else
				json.put("ExcludeTopN", 0);
			// This flag is inverted: when fasterDsq is true, AllowFaster is sent as 0.
			json.put("AllowFaster", race.fasterDsq() ? 0 : 1);
			json.put("AllowNegative", race.fasterNegative() ? 1 : 0);
			json.put("Pace", race.pace() ? 1 : 0);
			json.put("PaceMetrics", race.getPaceMetric().toInteger());
			json.put("LapMetrics", race.getLapMetric());

			// The precision is the base-10 log of the accuracy, cut to an integer: accuracy 1000
			// gives 3 and accuracy 10 gives 1. Accuracy 1 gives 0, which is sent as 100.
			int prec = (int) Math.log10(race.getAccuracy());
			if (prec == 0) {
				prec = 100;
			}
			json.put("TimingPrecision", prec);
			json.put("SelfTimed", race.isSelfTimed() ? 1 : 0);
			json.put("QRAnyOrder", race.isAnyOrder() ? 1 : 0);
			json.put("QRMultiRun", race.isMultiRun() ? 1 : 0);
			json.put("QREditable", race.isQREditable() ? 1 : 0);
			// Self-timed races also send the server racer id of the first racer in the list, if
			// there is one.
			if (race.isSelfTimed()) {
				ArrayList<Racer> racers = race._getRacers();
				if (racers.size() > 0) {
					json.put("RacerId", racers.get(0).getWsRacerId());
				}
			}
			json.put("SendCompletedEmail", race.isSendEmail() ? 1 : 0);
			json.put("IncludeResultsLink", race.isIncludeResultsLink() ? 1 : 0);
			json.put("Language", race.getLanguage());
			json.put("EmailNotes", race.getEmailNotes());
			json.put("TrackRacers", race.hasGpsTracking() ? 1 : 0);
			json.put("CourseMap", race.hasRaceCourse() ? 1 : 0);
			json.put("HideTracking", race.hideTracking() ? 1 : 0);

			json.put("UseLynx", race.useLynx() ? 1 : 0);
			// ChipTiming is a bit field: 1 means chip timing, 2 means the bib is the chip id, and
			// 4 means hex encoding. Chip timing with hex encoding but without bib ids gives 5.
			// Without chip timing, only 0 is sent.
			flags = race.chipTiming() ? 1 : 0;
			if (flags != 0) {
				flags |= race.bibIsChipId() ? 2 : 0;
				flags |= race.chipIdHexEncoding() ? 4 : 0;
				json.put("ChipTiming", flags);
				if (race.getChipTimingSystem() != null) {
					json.put("ChipTimingSystem", race.getChipTimingSystem().toInteger());
				}
				json.put("ShortestLap", race.getShortestLap());
				json.put("ChipReadDelay", race.getChipReadDelay());
				json.put("TagsPerRacer", race.getTagCount());
				json.put("BestDetect", race.isBestDetect() ? 1 : 0);
				json.put("BestDetectPeriod", race.getAggregatePeriod());
				json.put("UnknownTagBeep", race.isUnknownTagBeep() ? 1 : 0);

				// There is one ReaderSettings entry per configured reader address, and the
				// race-wide chip settings are repeated in each entry. Manufacturer is added only
				// when not empty, and the Lynx fields only when lynxAddress is not empty.
				if (race.getReaderAddresses() != null && race.getReaderAddresses().length > 0) {
					JSONArray readers = new JSONArray();
					for (Race.IpAddress readerAddress : race.getReaderAddresses()) {
						JSONObject reader = new JSONObject();
						reader.put("Address", readerAddress.address);
						reader.put("Port", readerAddress.port);
						if (!TextUtils.isEmpty(readerAddress.manufacturer)) {
							reader.put("Manufacturer", readerAddress.manufacturer);
						}
						reader.put("AntennaCount", readerAddress.antennaCount);
						reader.put("AntennaPower", readerAddress.antennaPower);
						reader.put("ChipIdLength", race.getChipIdLength());
						reader.put("ChipStart", race.chipStart() ? 1 : 0);
						reader.put("SleepTimeout", race.getReaderTimeout());
						reader.put("BNFCFlags", race.getBnfcFlags());
						if (!TextUtils.isEmpty(readerAddress.lynxAddress)) {
							reader.put("LynxAddress", readerAddress.lynxAddress);
							reader.put("LynxPort", readerAddress.lynxPort);
							reader.put("LynxSyncType", readerAddress.lynxSyncType);
						}
						readers.put(reader);
					}
					json.put("ReaderSettings", readers);
				} else if (race.getChipTimingSystem() == RFIDReader.ReaderType.BNFC) {
					JSONArray readers = new JSONArray();
					JSONObject reader = new JSONObject();
					reader.put("Address", "127.0.0.1");
					reader.put("Manufacturer", "ACS");
					reader.put("ChipIdLength", race.getChipIdLength());
					reader.put("ChipStart", race.chipStart() ? 1 : 0);
					reader.put("SleepTimeout", race.getReaderTimeout());
					reader.put("AntennaCount", race.getAntennaCount());
					reader.put("BNFCFlags", race.getBnfcFlags());
					readers.put(reader);
					json.put("ReaderSettings", readers);
				}
			} else {
				json.put("ChipTiming", 0);
			}

			// Photo-cell Options is a bit field: 1 for a finish photo cell and 2 for a start gate,
			// so both give 3. PhotoCellSystem is 0 when no type is set.
			json.put("PhotoCell", race.useExternalTimer() ? 1 : 0);
			if (race.useExternalTimer()) {
				JSONObject photoCell = new JSONObject();
				flags = race.useFinishPhotoCell() ? 1 : 0;
				if (race.useStartGate()) {
					flags |= 2;
				}
				photoCell.put("Options", flags);
				photoCell.put("ConnectionType", race.getPcConnectionType());
				photoCell.put("PhotoCellSystem", race.getPcType() != null ? race.getPcType().toInteger() : 0);
				if (race.getPcIpAddress() != null) {
					photoCell.put("Address", race.getPcIpAddress());
				}
				photoCell.put("Port", race.getPcPort());
				photoCell.put("DeadTime", race.getPcDeadTime());

				json.put("PhotoCellSettings", photoCell);
			}

			// Scanner races overwrite the ShortestLap and ChipTiming values written above. In the
			// new ChipTiming, bit 2 (bib is chip id) is set even without chip timing, while bits 1
			// and 4 still need chip timing. For example, a scanner race with bib ids and no chip
			// timing sends 2.
			if (race.useScanner()) {
				json.put("ScanCodeLength", race.getScanCodeLength());
				json.put("ShortestLap", race.getShortestLap());
				json.put("ScannerType", race.getScannerType().toInteger());
				flags = race.chipTiming() ? 1 | (race.chipIdHexEncoding() ? 4 : 0) : 0;
				json.put("ChipTiming", (race.bibIsChipId() ? 2 : 0) | flags);
			}

			if (extras != null) {
				for (String key : extras.keySet()) {
					json.put(key, extras.get(key));
				}
			}

			json.put("TeamScoring", race.teamScores() ? 1 : 0);
			// CustomPoints is added only when the team scoring has a non-empty custom points
			// table.
			if (race.teamScores()) {
				JSONObject teamScoring = new JSONObject();
				TeamScoring teamScores = race.getTeamScoring();
				teamScoring.put("ScoringMethod", teamScores.getType());
				teamScoring.put("MinMembers", teamScores.getMinMembers());
				teamScoring.put("ScoringMembers", teamScores.getScoringMembers());
				teamScoring.put("MaxDisplacers", teamScores.getMaxDisplacers());
				teamScoring.put("ScoresByDistance", teamScores.getDisplayOptions());
				teamScoring.put("PointsForFirstPlace", teamScores.getPointsForFirst());
				teamScoring.put("TeamScoringFlags", teamScores.getOptions());
				teamScoring.put("CombineMethod", teamScores.getCombineType());
				if (teamScores.getCustomPoints() != null && teamScores.getCustomPoints().size() > 0) {
					teamScoring.put("CustomPoints", customPointsToArray(teamScores));
				}

				json.put("ScoringSettings", teamScoring);
			}

			json.put("Penalties", race.penalties() ? 1 : 0);
			if (race.penalties()) {
				Penalty penalty = race.getPenalty();
				JSONObject penaltyJson = new JSONObject();
				penaltyJson.put("Type", penalty.valueOther() ? 1 : 0);
				penaltyJson.put("AdjustFinishTime", penalty.adjustTime() ? 1 : 0);
				penaltyJson.put("Numeric", penalty.getType());
				penaltyJson.put("LapPenalty", penalty.lapPenalty() ? 1 : 0);
				json.put("PenaltySettings", penaltyJson);
			}

			json.put("Handicaps", race.handicaps() ? 1 : 0);
			if (race.handicaps()) {
				JSONObject handicaps = new JSONObject();
				com.fenraro.webscorerforandroid.Handicap handicap = race
						.getHandicap();
				handicaps.put("Type", handicap.getType());
				handicaps.put("AFactor", handicap.getaFactor());
				handicaps.put("BFactor", handicap.getbFactor());
				handicaps.put("Options", handicap.getAutoMode());
				json.put("HandicapSettings", handicaps);
			}

			// Each distance is deflated and becomes one entry in RaceClasses. LapLength is 0
			// unless the race uses lap distance. Flags uses bit 1 for time-limited and bit 2 for
			// excluded laps. TimedLaps, SkippedLaps and the penalty fields appear only when the
			// race enables those features.
			if (race.hasDistanceData()) {
				JSONArray classes = new JSONArray();
				HandicapDatabaseHelper db = app.getHandicapDatabase();
				for (Distance distance : race.raceDistances()) {
					distance.deflate();
					JSONObject cls = new JSONObject();
					cls.put("Name", distance.getName());
					cls.put("Laps", distance._getLapCount());
					cls.put("Length", distance.getLength());
					double lapLen = 0;
					if (race.useLapDistance()) {
						lapLen = distance.getLapLength();
					}
					cls.put("LapLength", lapLen);
					cls.put("Duration", distance.getDuration());

					flags = 0;
					flags |= distance.isTimeLimited() ? 1 : 0;
					flags |= distance.hasExcludedLaps() ? 2 : 0;
					cls.put("Flags", flags);

					if (race.excludedLaps()) {
						cls.put("TimedLaps", distance._getTimedLaps());
					}
					if (race.skippedLaps()) {
						cls.put("SkippedLaps", distance._getSkippedLaps());
					}

					if (race.penalties()) {
						cls.put("PenaltyCount", distance._getPenaltyCount());
						cls.put("PenaltyTime", distance.getPenaltyTime());
					}
					// EventType is looked up in the handicap database only when handicaps are on
					// and the distance has a positive event id; otherwise it is an empty string.
					if (race.handicaps() && distance.getEventId() > 0) {
						cls.put("EventType", db.getEventName(distance.getEventId()));
					} else {
						cls.put("EventType", "");
					}
					classes.put(cls);
				}

				json.put("RaceClasses", classes);
			}

			// Each category is deflated before its name is read; only the name is sent.
			if (race.multiCategory()) {
				JSONArray categories = new JSONArray();
				for (Category category : race.getCategories()) {
					category.deflate();
					JSONObject cat = new JSONObject();
					cat.put("Name", category.getName());
					categories.put(cat);
				}

				json.put("RaceSubClasses", categories);
			}

			if (race.isWaveStart()) {
				json.put("StartWaves", wavesToJson(race));
			}

			// Lap names are sent for custom lap names on a race that is not self-timed, or
			// whenever the race has QR lap names.
			if ((race.customLapNames() && !race.isSelfTimed())
					|| race.hasQRLapNames()) {
				json.put("RaceLapNames", lapNamesToJson(race));
			}

			// Taps are included for completed races, and also for races whose header is not a live
			// feed (liveFeed 0).
			if (race.completed() || liveFeed == 0) {
				ArrayList<Tap> taps;
				if (copyLoadedTaps) {
					taps = race.getLoadedTaps();
				} else {
					taps = race.getTaps();
				}
				json.put("FastTaps", tapsToJson(race, taps));
			}

			// The image is sent only when liveFeed is 0 and an image path is set. If the full-size
			// decode runs out of memory, a second attempt runs after a garbage collection with
			// inSampleSize 4, which is a quarter of the width and height. If that also fails,
			// image stays null and no image fields are written.
			if (liveFeed == 0 && !TextUtils.isEmpty(race.getImage())) {
				Bitmap image = null;
				try {
					image = BitmapFactory.decodeFile(race.getImage());
				} catch (OutOfMemoryError e) {
					System.gc();
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 4;
					try {
						image = BitmapFactory.decodeFile(race.getImage(),
								options);
					} catch (OutOfMemoryError e2) {
					}
				}
				if (image != null) {
					ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
					// The image is re-encoded as JPEG at quality 100 and then Base64 with DEFAULT
					// flags. The bitmap is recycled once encoded.
					image.compress(Bitmap.CompressFormat.JPEG, 100, imageStream);
					String serialized = Base64.encodeToString(
							imageStream.toByteArray(), Base64.DEFAULT);
					if (!TextUtils.isEmpty(serialized)) {
						json.put("Image", serialized);
						json.put("ImageFormat", ".jpg");
					}
					image.recycle();
				}
			}

			out = json.toString();
			Log.d("RHTOS", String.format("Serialized race header, length %d", out.length()));
		} catch (JSONException e) {
			// Any error while saving the exception to a file is ignored, so errorMessage is still
			// set and null is returned even though part of the JSON was built.
			try {
				FileUtils.saveExceptionToFile(Thread.currentThread(), e);
			} catch (Exception e1) {
			}
			errorMessage = e.getLocalizedMessage();
		}

		return out;
	}

	/**
	 * Serializes taps in list order and skips two kinds. One is unknown taps while the race is
	 * live and not completed. The other is taps with zero tap time whose racer has finished. A
	 * JSONException on one tap drops only that tap.
	 */
	private JSONArray tapsToJson(Race race, ArrayList<Tap> taps) {
		JSONArray tapsArray = new JSONArray();
		for (Tap tap : taps) {
			try {
				if (tap.isUnknown() && race.liveRace() && !race.isCompleted())
					continue;

				if (tap.getRacer() != null && tap.getRacer().finished() && tap.getTapTime() == 0)
					continue;

				JSONObject tapObj = new JSONObject();

				tapObj.put("SequenceNumber", tap.getSequenceNumber());
				// Absolute times are the race start plus the tap's offset: a start of 1000000 ms
				// and a tap time of 65432 give 1065432, with fractions 432. Lap-0 taps are always
				// written, even when the offset is 0.
				if (tap.getTapTime() > 0 || tap.getLapNumber() == 0) {
					Date tapTime = new Date(race.getStartTime()
							+ tap.getTapTime());
					tapObj.put("TapTime", Dates.toStringISOTime(tapTime.getTime()));
					tapObj.put("TapTimeFractions", tapTime.getTime() % 1000); //ms
				}
				if (tap.getBibTime() > 0 || tap.getLapNumber() == 0) {
					Date bibTime = new Date(race.getStartTime()
							+ tap.getBibTime());
					tapObj.put("TimeCreated", Dates.toStringISOTime(bibTime.getTime()));
					tapObj.put("CreateTimeFractions", bibTime.getTime() % 1000); //ms
				}

				if (tap.getRacer() != null) {
					// Bib is the integer bib when the race uses bibs, and the racer's peer id
					// otherwise.
					if (race.useBibs()) {
						tapObj.put("Bib", tap.getRacer().getIntBib());
						if (tap.getRacer().getTextBib() != null)
							tapObj.put("BibText", tap.getRacer().getTextBib());
					} else {
						tapObj.put("Bib", tap.getRacer().getPeerId());
					}

					tapObj.put("Name", tap.getRacer().getName());
					tapObj.put("RacerId", tap.getRacer().getWsRacerId());
				}

				tapObj.put("Lap", tap.getLapNumber());
				Distance distance = null;
				if (tap.getRacer() != null) {
					distance = tap.getRacer().getDistance();
				}

				// TimingPoint is chosen in this order. With skipped laps and a known distance, the
				// distance lap is converted to a race lap. For self-timed races it is the lap's
				// timing point, which is left out if the lap is missing, or the racer's start
				// timing point for lap 0. In all other cases it is the lap number.
				if (race.skippedLaps() && distance != null) {
					tapObj.put("TimingPoint", distance.distanceLapToRaceLap(tap.getLapNumber()));
				} else if (race.isSelfTimed() && tap.getRacer() != null) {
					if (tap.getLapNumber() > 0) {
						Lap lap = tap.getRacer().getLap(tap.getLapNumber());
						if (lap != null) {
							tapObj.put("TimingPoint", lap.getTimingPoint());
						}
					} else {
						tapObj.put("TimingPoint", tap.getRacer().getStartTimingPoint());
					}
				} else {
					tapObj.put("TimingPoint", tap.getLapNumber());
				}

				// Clock values go from milliseconds to seconds: 65432 ms becomes 65.432.
				tapObj.put("RaceClock", tap.getTapTime() / 1000.0);
				tapObj.put("BibRaceClock", tap.getBibTime() / 1000.0);
				// The RFID tag is left out of unvalidated taps.
				if (tap.getRfidTag() != null && !tap.isUnvalidated()) {
					tapObj.put("RfidTag", tap.getRfidTag());
				}
				if (tap.getReader() != null)
					tapObj.put("Reader", tap.getReader());
				tapObj.put("Antenna", tap.getAntennaId());
				tapObj.put("PeakSignal", tap.getSignalStrength());
				tapObj.put("Battery", tap.getBattery());
				if (tap.getClient() != null) {
					tapObj.put("Client", tap.getClient());
				}
				if (race.isSelfTimed()) {
					tapObj.put("Unvalidated", tap.isUnvalidated() ? 1 : 0);
					tapObj.put("Latitude", tap.getLatitude());
					tapObj.put("Longitude", tap.getLongitude());
				}
				tapsArray.put(tapObj);
			} catch (JSONException e) {
			}
		}

		return tapsArray;
	}

	/**
	 * Each wave is deflated outside the try, then serialized. AutoCreated is 1 for wave type 1.
	 * StartTime, in seconds, is sent only when the wave start is not negative and the race start
	 * time is positive. A JSONException drops only that wave.
	 */
	private JSONArray wavesToJson(Race race) {
		JSONArray wavesArray = new JSONArray();
		for (Wave wave : race.getWaves()) {
			wave.deflate();
			try {
				JSONObject waveObj = new JSONObject();
				waveObj.put("Name", wave.getName());
				waveObj.put("AutoCreated",
						wave.getType() == 1 ? 1 : 0);
				if (wave.getDistance() != null)
					waveObj.put("Distance", wave.getDistance().getName());
				if (wave.getCategory() != null)
					waveObj.put("Category", wave.getCategory().getName());
				waveObj.put("IntervalTime", wave.getInterval());
				if (wave.getStartTime() >= 0 && race.getStartTime() > 0) {
					waveObj.put("StartTime", wave.getStartTime() / 1000.0);
				}

				wavesArray.put(waveObj);
			} catch (JSONException e) {
			}
		}

		return wavesArray;
	}

	/**
	 * Writes one LapNumber/LapName pair per lap name in the race's order; a failed put skips just
	 * that name.
	 */
	private JSONArray lapNamesToJson(Race race) {
		JSONArray namesArray = new JSONArray();
		for (LapName name : race.getLapNames()) {
			try {
				JSONObject nameObj = new JSONObject();
				nameObj.put("LapNumber", name.getNumber());
				nameObj.put("LapName", name.getName());
				namesArray.put(nameObj);
			} catch (JSONException e) {
			}
		}

		return namesArray;
	}

	/**
	 * Reads the custom points table by index from 0 to size-1 with keyAt and valueAt, writing one
	 * Place/Points pair per entry. The table is fetched from teamScores again on each access.
	 */
	private JSONArray customPointsToArray(TeamScoring teamScores) {
		JSONArray customPointsArray = new JSONArray();
		for (int i = 0; i < teamScores.getCustomPoints().size(); i++) {
			try {
				JSONObject customPointsObj = new JSONObject();
				customPointsObj.put("Place", teamScores.getCustomPoints().keyAt(i));
				customPointsObj.put("Points", teamScores.getCustomPoints().valueAt(i));
				customPointsArray.put(customPointsObj);
			} catch (JSONException e) {
			}
		}

		return customPointsArray;
	}

	/**
	 * Serializes a slice of the racer list, from startIndex for up to count entries, together with
	 * race-level fields. count is cut to the racers left. With an empty slice and liveFeedMode 0
	 * it returns null; in live-feed mode an empty slice still produces the header with an empty
	 * Racers array. Side effects: the race's lastWsRacerId is raised, and swap-source racers are
	 * reset and saved. isCopy sends 0 for every racer, team and member id.
	 */
	public String racersToString(Race race, ArrayList<Racer> racers, int startIndex, int count, int liveFeedMode, boolean isCopy) {
		errorMessage = null;
		FenraroApplication app = FenraroApplication.getInstance();
		LongSparseArray<Racer> posted = new LongSparseArray<Racer>();
		Context context = app.getApplicationContext();

		// For example, 10 racers with startIndex 8 and count 5 cut count to 2.
		if (count > racers.size() - startIndex) {
			count = racers.size() - startIndex;
		}

		if (count == 0 && liveFeedMode == 0) {
			return null;
		}

		JSONObject json = null;
		String out = null;
		try {
			json = new JSONObject();

			int first = startIndex;
			// Last uses the cut count: 8 + 2 >= 10 gives Last 1.
			boolean last = first + count >= racers.size();
			boolean liveFeedType = liveFeedMode != 0;
			// notFinal is 0 when the race records the last timing point and 1 otherwise. It also
			// decides each racer's NotFinal marker below.
			int notFinal = race.recordLastTimingPoint() ? 0 : 1;
			json.put("NotFinal", notFinal);
			json.put("RaceId", race.getWsRaceId());
			json.put("UserInfoId", app.getAccountId());
			json.put("EmailAddress", app.getAccountName());
			PublicKeySecurity pks = new PublicKeySecurity(context);
			String encryptedPwd = pks.encrypt(app.getAccountPassword());
			json.put("Password", encryptedPwd);
			json.put("Fenraro", app.isPro() ? "Pro" : "Fan");
			json.put("Version", app.getAppVersion());
			// Bibs is 3 for alphanumeric bibs, 2 for numeric bibs and 1 when bibs are not used.
			if (race.useBibs())
				json.put("Bibs", race.isAlphaNumBibs() ? 3 : 2);
			else
				json.put("Bibs", 1);
			json.put("ResultsOrder", race.getResultsOrder().toInteger());
			json.put("Relay", race.relayRace() ? 1 : 0);
			json.put("LapTimes", race.multiLap() ? 1 : 0);
			json.put("RaceCompleted", race.completed() ? 1 : 0);
			json.put(
					"LapPenalty",
					race.penalties() && race.getPenalty().lapPenalty() ? 1
							: 0);
			json.put("TimingMode", race.getTimingMode().toInteger());
			json.put("UndefinedLapCount", race.timeLimited() ? 1 : 0);
			json.put("SkippedLaps", race.skippedLaps() ? 1 : 0);
			json.put("PostedTime",
					Dates.toStringISOTime(System.currentTimeMillis()));
			json.put("SelfTimed", race.isSelfTimed() ? 1 : 0);

			// The completion email is flagged only for a live feed or a live race with email
			// sending on. Language and EmailNotes are added only in that case.
			boolean email = (liveFeedMode != 0 || race.liveRace())
					&& race.isSendEmail();
			json.put("SendCompletedEmail", email ? 1 : 0);
			json.put("IncludeResultsLink", race.isIncludeResultsLink() ? 1 : 0);
			if (email) {
				json.put("Language", race.getLanguage());
				json.put("EmailNotes", race.getEmailNotes());
			}

			// manualStart is kept because the split-time lap times below depend on it.
			boolean manualStart = race.isManualStart()
					|| (race.isMassStart() && race.getTimingMode() == Race.TimingMode.SplitTime);
			json.put("ManualStart", !manualStart ? 0 : 1);

			if (race.getTimingMode() == Race.TimingMode.SplitTime) {
				json.put("LapNumbers", race._getRecordedLaps());
				json.put("RecordRaceStart", race.recordRaceStart() ? 2 : 1);
				json.put("TimingPoints", race.getTimingPoints());
			} else {
				json.put("RecordRaceStart", 2);
			}

			json.put("Last", last ? 1 : 0);

			JSONArray racersArray = new JSONArray();
			Racer racer;

			// i counts the slice entries and first is the list index. Racers that are skipped
			// still use up an entry of count.
			for (int i = 0; i < count && i < racers.size(); i++, first++) {
				racer = racers.get(first);
				// lastWsRacerId is raised before the distance check, so racers skipped below still
				// count toward it.
				race.setLastWsRacerId(Math.max(racer.getWsRacerId(), race.getLastWsRacerId()));
				JSONObject racerObj = new JSONObject();
				Distance distance = racer.getDistance();
				// A racer without a distance is logged and skipped, so Racers can have fewer
				// entries than count.
				if (distance == null) {
					Log.d("racersToString", "Racer not configured, distance = "
							+ distance);
					continue;
				}

				// Deleted racers get Delete. A racer with no server id gets Add. In live-feed mode
				// a repeat of the same local id within this call gets Update, because posted only
				// lives for one call. All others get Update.
				int action;
				if (racer.isDeleted()) {
					action = LiveAction.ActionType.Delete.toInteger();
				} else {
					action = LiveAction.ActionType.Update.toInteger();
					if (racer.getWsRacerId() == 0) {
						Racer found = null;
						if (liveFeedType) {
							found = posted.get(racer.getId());
						}
						if (found == null) {
							action = LiveAction.ActionType.Add.toInteger();
							if (liveFeedType) {
								posted.put(racer.getId(), racer);
							}
						}
					}
				}
				racerObj.put("Action", action);
				// SequenceNumber is the racer's index in the input list, not its position in the
				// output array.
				racerObj.put("SequenceNumber", first);
				if (!isCopy) {
					racerObj.put("RacerId", racer.getWsRacerId());
				} else {
					racerObj.put("RacerId", 0);
				}

				racerObj.put("UserId", racer.getUserId());

				if (racer.getName() != null)
					racerObj.put("Name", racer.getName());
				if (race.useBibs()) {
					racerObj.put("Bib", racer.getIntBib());
					if (racer.getTextBib() != null) {
						racerObj.put("BibText", racer.getTextBib());
					}
				}
				if (racer.getRfidTag() != null) {
					racerObj.put("RfidTag", racer.getRfidTag());
				}
				String tag2 = racer.getRfidTag2();
				if (tag2 != null) {
					racerObj.put("RfidTag2", racer.getRfidTag2());
				}
				if (racer.getTeam() != null) {
					racerObj.put("Team", racer.getTeam().getName());
					if (!isCopy) {
						racerObj.put("TeamId", racer.getTeam().getWsTeamId());
					} else {
						racerObj.put("TeamId", 0);
					}
				}
				if (racer.getTeam2() != null) {
					racerObj.put("Team2", racer.getTeam2().getName());
					if (!isCopy) {
						racerObj.put("Team2Id", racer.getTeam2().getWsTeamId());
					} else {
						racerObj.put("Team2Id", 0);
					}
				}

				racerObj.put("Handicap", racer.getHandicap());
				racerObj.put("Age", racer.getAge());
				if (racer.getDateOfBirth() != 0) {
					racerObj.put("YearOfBirth", RaceUtils.yearFromTime(racer.getDateOfBirth()));
				}
				racerObj.put("Gender", racer.getGender().toShortString());
				if (racer.getEmail() != null)
					racerObj.put("EmailAddress", racer.getEmail());

				if (racer.getInfo1() != null)
					racerObj.put("Info1", racer.getInfo1());
				if (racer.getInfo2() != null)
					racerObj.put("Info2", racer.getInfo2());

				// Each racer property becomes its own top-level key. Fields written later, such as
				// RaceTime, replace any property of the same name.
				for (RacerProperty property : racer.getProperties().values())
				{
					racerObj.put(property.getName(), property.getValue());
				}

				if (race.isWaveStart() && racer.getWave() != null) {
					racerObj.put("CustomWave", racer.getWave().getName());
				}
				// This RaceTime is always replaced further down, in either branch of the
				// chip-start check.
				racerObj.put("RaceTime", racer.getRaceTime() / 1000.0);
				if (race.checkInRequired()) {
					racerObj.put("CheckedIn", racer.checkedIn() ? 1 : 0);
				} else {
					racerObj.put("CheckedIn", 1);
				}					
				if (race.hasDistanceData())
					racerObj.put("Distance", racer.getDistance().getName());
				if (race.multiCategory() && racer.getCategory() != null) {
					racerObj.put("Category", racer.getCategory().getName());
				}
				
				// Interval wave starts take the interval of the racer's wave when the racer has
				// one; otherwise the racer's own interval is used.
				int interval = race.isIntervalWaveStart() && racer.getWave() != null ? racer.getWave().getInterval() : racer.getInterval();
				racerObj.put("IntervalTime", interval);
				// GunStartTime is in seconds. By default it is the racer's start. Wave starts use
				// the wave start, or 0 with no wave. Mass starts use 0, or, for split-time races
				// that record the race start, race start minus start time (5000 ms gives 5.0).
				// Interval and pursuit starts use the racer's interval seconds.
				double gunStartTime = 0;
				gunStartTime = racer.getStartTime() / 1000.0;
				if (race.isWaveStart()) {					
					gunStartTime = racer.getWave() == null ? 0 : racer.getWave().getStartTime() / 1000.0;
				} else if (race.isMassStart()) {
					gunStartTime = 0;
					if (race.isSplitTime() && race.recordRaceStart()) {
						gunStartTime = (race.getRaceStartTime() - race.getStartTime()) / 1000.0;
					}
				} else if (race.isIntervalOrPursuit()) {
					gunStartTime = racer.getIntervalSeconds();
				}
				racerObj.put("GunStartTime", gunStartTime);
				// With chip starts in mass or wave races, ChipTime is the racer's own time and
				// RaceTime adds back the start offset. For a mass start with a race time of 600000
				// and a start of 15000, ChipTime is 600.0 and RaceTime is 615.0. Wave starts add
				// only the offset from the wave start.
				if (race.hasChipStart() && (race.isMassStart() || race.isWaveStart())) {
					racerObj.put("ChipTime", racer.getRaceTime() / 1000.0);
					double raceTime = racer.getRaceTime() / 1000.0;
					if (race.isMassStart()) {
						raceTime = (racer.getRaceTime() + racer.getStartTime()) / 1000.0;
					} else if (racer.getWave() != null) {
						raceTime = (racer.getRaceTime() + (racer.getStartTime() - racer.getWave().getStartTime())) / 1000.0;
					}
					racerObj.put("RaceTime", raceTime);
				} else {
					racerObj.put("RaceTime", racer.getRaceTime() / 1000.0);					
				}
				
				racerObj.put("PredictedTime", racer.getPredictedTime() / 1000.0);
				racerObj.put("DNF", racer.DNF() ? 1 : 0);
				racerObj.put("DNS", racer.DNS() ? 1 : 0);
				racerObj.put("DSQ", racer.DSQ() ? 1 : 0);
				racerObj.put("StatusUnknown", racer.isUnknown() ? 1 : 0);
				if (!race.timeLimited() && racer.DNF() && racer.lapsBehind() > 0) {
					racerObj.put("LapsBehind", racer.lapsBehind());
				}
				if (race.isSelfTimed()) {
					racerObj.put("MissingQRCodes", racer.hasUnvalidatedLaps() ? 1 : 0);
				}

				// split time racers still missing recorded laps are reported as unfinished
				boolean all = false;
				boolean partial = false;
				// all is true when the last recorded lap for the racer's distance equals the
				// distance's lap count. Failed racers and races without split times leave both
				// flags false.
				if (!racer.failed() && race.isSplitTime()) {
					all = race.lastRecordedLapForDistance(racer.getDistance()) == racer.getDistance().getLapCount();
					partial = !all;
				}
				// The per-racer NotFinal is 32769 (bit 15 plus bit 0) for a partial racer in a
				// race where notFinal is 0. It is 32768 for a racer with all laps when notFinal is
				// 1. In any other case it is left out.
				if (partial) {
					racerObj.put("Finished", 0);
					if (notFinal == 0) {
						racerObj.put("NotFinal", 32769);
					}
				} else {
					racerObj.put("Finished", racer.finished() ? 1 : 0);

					// The absolute finish time is sent only for racers that have not failed and
					// have a positive finish offset.
					if (!racer.failed() && racer.getFinishTime() > 0) {
						Date finishTime = new Date(race.getStartTime()
								+ racer.getFinishTime());
						racerObj.put("FinishTime", Dates.toStringISOTime(finishTime.getTime()));
						racerObj.put("FinishTimeFractions", finishTime.getTime() % 1000); //ms
						racerObj.put("RelativeFinishTime", racer.getFinishTime() / 1000.0);
					}
					if (all && notFinal == 1) {
						racerObj.put("NotFinal", 32768);
					}
				}
				if (race.getTimingMode() == Race.TimingMode.SplitTime) {
					racerObj.put("RecordRacerStart", race.recordRacerStart(racer) ? 2 : 1);
				} else {
					racerObj.put("RecordRacerStart", 2);
				}
				// Start fields are sent for racers who are not DNS, including a start offset of
				// exactly 0.
				if (!racer.DNS() && racer.getStartTime() >= 0) {
					Date startTime = new Date(race.getStartTime()
							+ racer.getStartTime());
					racerObj.put("StartTime", Dates.toStringISOTime(startTime.getTime()));
					racerObj.put("StartTimeFractions", startTime.getTime() % 1000); //ms
					racerObj.put("RelativeStartTime", racer.getStartTime() / 1000.0);
				}

				// The gate time is cast to int.
				racerObj.put("GateTime", (int)racer.getGateTime());

				// Recorded penalties are sent up to getPenaltyCount, and the rest is filled with
				// Number j+1 and Value 0.0. For example, 2 recorded and a count of 4 add Numbers 3
				// and 4 with 0.0. Recorded penalties beyond the count are dropped.
				if (race.penalties()) {
					ArrayList<RacerPenalty> penalties = racer.getPenalties();
					int j = 0;
					JSONArray penaltyData = new JSONArray();
					for (; j < penalties.size()
							&& j < racer.getPenaltyCount(); j++) {
						RacerPenalty penalty = penalties.get(j);
						JSONObject penaltyObj = new JSONObject();
						penaltyObj.put("Number", penalty.getNumber());
						penaltyObj.put("Value", penalty.getValue());
						penaltyData.put(penaltyObj);
					}
					for (; j < racer.getPenaltyCount(); j++) {
						JSONObject penaltyObj = new JSONObject();
						penaltyObj.put("Number", j + 1);
						penaltyObj.put("Value", 0.0);
						penaltyData.put(penaltyObj);
					}
					racerObj.put("PenaltyData", penaltyData);
				}

				// In split-time races a lap time is the tap time, minus the racer's start unless
				// the start is manual. For example, tap 125000 and start 5000 give 120.0. Other
				// races use the lap's own time. Lap TimingPoint follows the self-timed, then
				// skipped-laps, then 0 order below.
				if (race.multiLap()) {
					racerObj.put("Laps", distance.getLapCount());
					if (race.skippedLaps()) {
						racerObj.put("NoLapData", distance.anyTimingPoints() ? 0 : 1);
					}

					JSONArray laps = new JSONArray();
					double time = 0;
					for (Lap lap : racer.getLaps()) {
						JSONObject lapObj = new JSONObject();
						lapObj.put("LapNumber", lap.getNumber());
						time = lap.getTime() / 1000.0;
						if (race.isSplitTime()) {
							time = (manualStart ? lap.getTapTime() : lap.getTapTime() - racer.getStartTime()) / 1000.0;
						}
						lapObj.put("LapTime", time);
						lapObj.put("Flags", (int) lap.getFlags());
						if (race.isSelfTimed()) {
							lapObj.put("TimingPoint", lap.getTimingPoint());
						} else if (race.skippedLaps() && distance.skippedLapCount() > 0) {
							lapObj.put("TimingPoint", distance.distanceLapToRaceLap(lap.getNumber()));
						} else {
							lapObj.put("TimingPoint", 0);
						}

						laps.put(lapObj);
					}

					racerObj.put("LapData", laps);
				}

				// Relay members are written only when the racer is actually a RelayTeam. Members
				// always carry both RFID tags, even when they are null.
				if (race.relayRace() && racer instanceof RelayTeam) {
					RelayTeam teamRacer = (RelayTeam) racer;
					JSONArray members = new JSONArray();
					for (int m = 0; m < teamRacer.getMembers().size(); m++) {
						JSONObject member = new JSONObject();
						Racer m1 = teamRacer.getMembers().get(m);
						member.put("Name", m1.getName());
						member.put("Bib", m1.getIntBib());
						if (m1.getTextBib() != null) {
							member.put("BibText", m1.getTextBib());
						}
						member.put("Leg", m1.getRelayLeg());
						if (!isCopy) {
							member.put("RacerId", m1.getWsRacerId());
						} else {
							member.put("RacerId", 0);
						}
						member.put("RfidTag", m1.getRfidTag());
						member.put("RfidTag2", m1.getRfidTag2());
						members.put(member);
					}
					racerObj.put("TeamMembers", members);
				}
				// With a start list, CompletedLaps is the current lap minus one, never below 0.
				// Without one, it is 1 for racers that have not failed and 0 for failed racers.
				if (race.useStartList()) {
					racerObj.put("CompletedLaps", Math.max(racer
							.getCurrentLap() - 1, 0));
				} else {
					racerObj.put("CompletedLaps", !racer.failed() ? 1 : 0);
				}
				// In live-feed mode each racer's taps are added. A swap-source racer gets no taps
				// this time; instead its flag is cleared and saved, so a later call includes its
				// taps.
				if (liveFeedType) {
					if (!racer.isSwapSource()) {
						ArrayList<Tap> tapList = race.getRacerTaps(racer);
						racerObj.put("FastTaps", tapsToJson(race, tapList));
					} else {
						racer.setSwapSource(false);
						racer._save();
					}
				}

				racersArray.put(racerObj);
			}

			Log.d("RTOS", String.format("Serialized %d racers out of %d", racersArray.length(), racers.size()));

			json.put("Racers", racersArray);

			out = json.toString();
		} catch (JSONException e) {
			errorMessage = e.getLocalizedMessage();
		}

		return out;
	}

	/**
	 * Any JSONException cancels the whole request, which then returns null. RaceTime is the raw
	 * tap time in milliseconds as a double, unlike the seconds used elsewhere. FinishTime is race
	 * start plus bib time, passed through timeIntervalSinceIOSReferenceDate and divided by 1000.
	 * UnknownBib is the inverse of isBibValid.
	 */
	public String buildOrderData(Race race, ArrayList<Tap> taps, int codeType) {
		JSONObject json = null;
		String out = null;

		errorMessage = null;
		json = new JSONObject();
		try {
			json.put("RequestCode", codeType);
			json.put("Guid", race.getGuid());
			JSONArray tapsArray = new JSONArray();
			for (Tap tap : taps) {
				JSONObject tapObj = new JSONObject();
				if (tap.getRacer() != null) {
					tapObj.put("Name", tap.getRacer().getName());
					tapObj.put("BibNumber", tap.getRacer().getIntBib());
					if (tap.getRacer().getTextBib() != null) {
						tapObj.put("BibText", tap.getRacer().getTextBib());
					}
				}
				tapObj.put("Sequence", tap.getSequenceNumber());
				tapObj.put("Lap", tap.getLapNumber());
				tapObj.put("RaceTime", (double) tap.getTapTime());
				tapObj.put("FinishTime", RaceUtils.timeIntervalSinceIOSReferenceDate(race.getStartTime()
						+ tap.getBibTime()) / 1000.0);
				tapObj.put("BibTBD", tap.isUnknown() ? 1 : 0);
				tapObj.put("UnknownBib", tap.isBibValid() ? 0 : 1);
				tapsArray.put(tapObj);
			}
			json.put("PartialData", tapsArray);

			out = json.toString();
		} catch (JSONException e) {
			errorMessage = e.getLocalizedMessage();
		}

		return out;
	}

	/**
	 * Count is the size of the inclusive range only for codeType 2: first 10 and last 14 give 5.
	 * Every other code sends 0.
	 */
	public String buildReceiveOrderData(Race race, int firstSequence,
			int lastSequence, int codeType) {
		JSONObject json = null;
		String out = null;

		errorMessage = null;
		json = new JSONObject();
		try {
			json.put("RequestCode", codeType);
			json.put("Guid", race.getGuid());
			json.put("FirstSequence", firstSequence);
			json.put("LastSequence", lastSequence);
			if (codeType == 2) {
				json.put("Count", lastSequence - firstSequence + 1);
			} else {
				json.put("Count", 0);
			}

			out = json.toString();
		} catch (JSONException e) {
			errorMessage = e.getLocalizedMessage();
		}

		return out;
	}

	/**
	 * Identifies the race by its server id and sends the encrypted password; deleteTaps becomes
	 * the 1/0 DeleteTaps field.
	 */
	public String buildDeleteRace(Race race, boolean deleteTaps) {
		FenraroApplication app = FenraroApplication.getInstance();
		Context context = app.getApplicationContext();
		JSONObject json = new JSONObject();
		String out = null;

		try {
			json.put("RaceId", race.getWsRaceId());
			json.put("DeviceId", app.deviceId());
			json.put("Fenraro", app.isPro() ? "Pro" : "Fan");
			json.put("EmailAddress", app.getAccountName());
			json.put("DeleteTaps", deleteTaps ? 1 : 0);
			PublicKeySecurity pks = new PublicKeySecurity(context);
			String encryptedPwd = pks.encrypt(app.getAccountPassword());
			json.put("Password", encryptedPwd);

			out = json.toString();
		} catch (JSONException e) {
		}

		return out;
	}

	/**
	 * Like buildDeleteRace, but it names one racer by server id and sends SelfTimed in place of
	 * DeleteTaps.
	 */
	public String buildDeleteRacer(Race race, Racer racer) {
		FenraroApplication app = FenraroApplication.getInstance();
		Context context = app.getApplicationContext();
		JSONObject json = new JSONObject();
		String out = null;

		try {
			json.put("RaceId", race.getWsRaceId());
			json.put("RacerId", racer.getWsRacerId());
			json.put("DeviceId", app.deviceId());
			json.put("Fenraro", app.isPro() ? "Pro" : "Fan");
			json.put("EmailAddress", app.getAccountName());
			json.put("SelfTimed", race.isSelfTimed() ? 1 : 0);
			PublicKeySecurity pks = new PublicKeySecurity(context);
			String encryptedPwd = pks.encrypt(app.getAccountPassword());
			json.put("Password", encryptedPwd);
			out = json.toString();
		} catch (JSONException e) {
		}

		return out;
	}

	/**
	 * The OS release goes out under the key "iOSVersion", and the version comes from the static
	 * appVersion field rather than getAppVersion. putOpt leaves Description out when comments is
	 * null.
	 */
	public String buildFeedback(String comments, String email) {
		FenraroApplication app = FenraroApplication.getInstance();
		JSONObject json = new JSONObject();
		String out = null;

		try {
			json.put("DeviceType",
					Build.MANUFACTURER + " " + android.os.Build.MODEL);
			json.put("iOSVersion", Build.VERSION.RELEASE);
			json.put("Fenraro", app.isPro() ? "Pro" : "Fan");
			json.put("FenraroVersion", FenraroApplication.appVersion);
			if (email != null)
				json.put("EmailAddress", email);
			json.putOpt("Description", comments);

			out = json.toString();
		} catch (JSONException e) {
		}

		return out;
	}

	/**
	 * Adds the encrypted account password, then copies the race id, column name, value and
	 * lastRacerId exactly as given.
	 */
	public String buildSearchRacers(long raceId, String findColumn,
			String text, long lastRacerId) {
		FenraroApplication app = FenraroApplication.getInstance();
		JSONObject json = new JSONObject();
		String out = null;

		try {
			json.put("EmailAddress", app.getAccountName());
			PublicKeySecurity pks = new PublicKeySecurity(
					app.getApplicationContext());
			String encryptedPwd = pks.encrypt(app.getAccountPassword());
			json.put("Password", encryptedPwd);

			json.put("RaceId", raceId);
			json.put("ColumnName", findColumn);
			json.put("ColumnValue", text);
			json.put("LastRacerId", lastRacerId);

			out = json.toString();
		} catch (JSONException e) {
		}

		return out;
	}

	/**
	 * Unlike the race header, flags here are JSON booleans, not 1/0. ReaderCount carries the
	 * race's antenna count. A null race returns null, and a JSONException is logged before null is
	 * returned.
	 */
	public String buildChipSettings(Race race) {
		String out = null;

		if (race == null)
			return null;

		JSONObject json = new JSONObject();
		try {
			json.put("BibIsChipId", race.bibIsChipId());
			json.put("BestDetect", race.isBestDetect());
			json.put("ChipDetectPopup", race.isChipDetectPopup());
			json.put("ChipStart", race.chipStart());
			json.put("HexEncoding", race.chipIdHexEncoding());
			json.put("UnknownBeep", race.isUnknownTagBeep());
			json.put("UseLynx", race.useLynx());
			
			json.put("BestDetectPeriod", race.getAggregatePeriod());
			json.put("ChipIdLength", race.getChipIdLength());
			json.put("ChipReadDelay", race.getChipReadDelay());
			json.put("ShortestLap", race.getShortestLap());
			json.put("TagCount", race.getTagCount());  
			json.put("ReaderCount", race.getAntennaCount());
			json.put("SleepTimeout", race.getReaderTimeout());

			// Devices is added only when reader addresses exist. Address and LynxAddress are left
			// out when null, while LynxPort and LynxSyncType are always written.
			if (race.getReaderAddresses() != null && race.getReaderAddresses().length > 0) {
				JSONArray readers = new JSONArray();
				for (Race.IpAddress readerAddress : race.getReaderAddresses()) {
					JSONObject reader = new JSONObject();

					if (readerAddress.address != null) {
						reader.put("Address", readerAddress.address);
					}
					reader.put("Port", readerAddress.port);
					reader.put("AntennaCount", readerAddress.antennaCount);
					reader.put("AntennaPower", readerAddress.antennaPower);
					if (readerAddress.lynxAddress != null) {
						reader.put("LynxAddress", readerAddress.lynxAddress);
					}
					reader.put("LynxPort", readerAddress.lynxPort);
					reader.put("LynxSyncType", readerAddress.lynxSyncType);

					readers.put(reader);
				}
				
				json.put("Devices", readers);
			}
			
			out = json.toString();
		} catch (JSONException e) {
			Log.d("BUILDER", e.toString());
		}

		return out;
	}
	/**
	 * Returns the stored table itself, so changes to it affect the next raceHeaderToString call.
	 */
	public Hashtable<String, Object> getExtras() {
		return extras;
	}

	/**
	 * Stores the given table itself without copying it. Passing null turns extras off for later
	 * race headers.
	 */
	public void setExtras(Hashtable<String, Object> extras) {
		this.extras = extras;
	}
}

/*
 * Static helpers for a race-timing app, grouped around a few concerns: building HTTP query strings
 * with account and device details, and converting enum or integer codes to and from localized
 * resource strings by array position. Further groups round, compare and format race times, convert
 * calendar and .NET dates, convert display units, filter or shuffle racer lists, and encode
 * integer lists as text or bit vectors. Many methods reach the app context through
 * FenraroApplication, so they need that singleton to exist before they are called. The only shared
 * mutable state is the view-id counter and the map that holds sound players while they play. The
 * resource-string converters depend on the order of entries in their string arrays, so reordering
 * an array changes which code each entry stands for.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("MagicNumber")
public class RaceUtils {


    /**
     * Local part is letters, digits, underscore, hyphen or plus, in dot-separated runs; the domain
     * is hyphenated labels joined by dots, and its last label must be two or more letters.
     */
    private static final String EMAIL_PATTERN =
            "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
                    + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    /**
     * These values are used directly as indexes into the sort_columns array in sortColumnToString,
     * so they must stay in step with that array's order.
     */
    public static final int SORT_BY_NAME = 0;
    public static final int SORT_BY_BIB = 1;
    public static final int SORT_BY_STARTTIME = 2;
    public static final int SORT_BY_DISTANCE = 3;
    public static final int SORT_BY_CATEGORY = 4;
    public static final int SORT_BY_TIME = 5;
    public static final int SORT_BY_RANDOM = 6;
    public static final int SORT_BY_POINTS = 7;
    public static final int SORT_BY_TEAM = 8;
    public static final int SORT_BY_SEQ = 9;
    public static final int SORT_BY_RACEID = 10;
    public static final int SORT_BY_DATE = 11;
    public static final int SORT_BY_SPORT = 12;
    public static final int SORT_BY_LOCATION = 13;
    public static final int SORT_BY_GENDER_REVERSE = 14;
    public static final int SORT_BY_GENDER = 15;
    public static final int SORT_BY_REVERSE_BIB = 16;
    /**
     * Lies outside the sort_columns index range, so sortColumnToString checks for it before
     * indexing.
     */
    public static final int SORT_BY_LAP = 100;
    /**
     * Falls outside the array range, so sortColumnToString shows column 0 for it.
     */
    public static final int SORT_BY_NONE = -1;

    /**
     * Bit flags with distinct powers of two, so a modifier state can combine them with OR, e.g.
     * ALT plus SHIFT gives 3.
     */
    public static final int KEY_STATE_ALT = 1;
    public static final int KEY_STATE_SHIFT = 2;
    public static final int KEY_STATE_CONTROL = 4;

    /**
     * Each template is formatted twice: the first pass turns the doubled percent signs into single
     * ones and puts the fraction width into the last field. For example, width 2 turns this one
     * into "%d.%02d", which the second pass fills with the seconds and the fraction.
     */
    public static final String timeFormatSeconds = "%%d.%%0%dd";
    public static final String timeFormatMinutes = "%%d:%%02d.%%0%dd";
    public static final String timeFormatHours = "%%d:%%02d:%%02d.%%0%dd";
    /**
     * The one reader id that isMasterReader accepts; the match is exact and case-sensitive.
     */
    public static final String masterHelperReader = "BT.WS";

    /**
     * Indexed by suffixFor: 0 to 2 for places ending in 1 to 3, and 3 for every other place.
     */
    private static final String ordinalSuffixes[] = {"st", "nd", "rd", "th"};

    /**
     * Shared leading groups that newUUID, UUIDFromShortString and UUIDToShortString put in front
     * of a short id or strip from it.
     */
    private static final String baseGuid = "ada28e91-c95b-44d8-b218-";

    /**
     * Starts at 1, so the first id handed out is 1 and zero is never returned.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
    /**
     * Holds each playing MediaPlayer from creation until its completion listener releases it, so
     * the players have a live reference while sound plays.
     */
    private static final HashMap<Object, Object> objectStore = new HashMap<>();

    /**
     * Retries the compare-and-set until no other thread has changed the counter in between, so
     * concurrent callers each get a different id.
     */
    public static int generateViewId() {
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * True when the device name ends in "_cheets" or starts with "cheets_"; a null device name
     * gives false.
     */
    public static boolean isChromeBook() {
        return Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+");
    }

    /**
     * Returns null for null input. The UTF-8 charset name is always supported, so the catch only
     * keeps the compiler satisfied.
     */
    public static String URLEncode(String s) {
        String encoded = null;
        if (s != null) {
            try {
                encoded = URLEncoder.encode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Never happens
            }
        }
        return encoded;
    }

    /**
     * Picks the credentialed form when the app holds a valid account; otherwise only the device
     * fields are added.
     */
    public static String addAccountDeviceToQueryArgs(String query) {
        FenraroApplication application = FenraroApplication.getInstance();
        if (application.hasValidAccount()) {
            return addAccountDeviceToQueryArgs(application.getAccountName(), application.getAccountPassword(), query);
        } else {
            return addDeviceToQueryArgs(query, application.getApplicationContext());
        }
    }

    /**
     * A null password is encrypted as an empty string, and the ciphertext is URL-encoded so it can
     * sit in a query. The separator rule matches the other builders: "&" is added only when the
     * query already has text, so "" becomes "EmailAddress=..." and "a=1" becomes
     * "a=1&EmailAddress=...".
     */
    public static String addAccountDeviceToQueryArgs(String userName, String password,
                                                     String query) {
        Context context = FenraroApplication.getInstance().getApplicationContext();
        if (password == null) {
            password = "";
        }
        PublicKeySecurity pks = new PublicKeySecurity(context);
        String encryptedValue = pks.encrypt(password);
        encryptedValue = URLEncode(encryptedValue);
        query += String.format("%sEmailAddress=%s&Password=%s", query.isEmpty() ? "" : "&", URLEncode(userName), encryptedValue);
        return addDeviceToQueryArgs(query, context);
    }

    /**
     * Appends, in order, the product tier, device id, manufacturer and model, user-visible device
     * name, app version, OS type and OS release. Only the first field takes the conditional "&";
     * every later field always starts with "&".
     */
    public static String addDeviceToQueryArgs(String query, final Context context) {
        final FenraroApplication application = FenraroApplication.getInstance();
        query += String.format("%sproduct=%s", query.isEmpty() ? "" : "&", application.isPro() ? "Pro" : "Fan");
        query += String.format("&udid=%s", application.deviceId());
        query += String.format("&deviceType=%s", URLEncode(Build.MANUFACTURER + " " + Build.MODEL));
        String deviceName = null;
        // The global device-name setting is read only on API 25 and up. On older systems, or when
        // the setting is empty, the manufacturer and model are used instead.
        if (Build.VERSION.SDK_INT >= 25) {
            deviceName = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        }
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = Build.MANUFACTURER + " " + Build.MODEL;
        }
        query += String.format("&dname=%s", URLEncode(deviceName));
        query += String.format("&productversion=%s", application.getAppVersion());
        query += String.format("&mos=%s", application.mosType());
        query += String.format("&mosv=%s", Build.VERSION.RELEASE);
        return query;
    }

    /**
     * A lighter form of addDeviceToQueryArgs that adds only the app version and OS fields, with
     * the same rule for the leading "&".
     */
    public static String addOSInfoToQueryArgs(String query) {
        FenraroApplication application = FenraroApplication.getInstance();
        query += String.format("%sproductversion=%s", query.isEmpty() ? "" : "&", application.getAppVersion());
        query += String.format("&mos=%s", application.mosType());
        query += String.format("&mosv=%s", Build.VERSION.RELEASE);
        return query;
    }

    /**
     * Same lookup as the device-name step in addDeviceToQueryArgs, but it returns the name without
     * URL-encoding.
     */
    public static String deviceName() {
        final Context context = FenraroApplication.getContext();
        String deviceName = null;
        if (Build.VERSION.SDK_INT >= 25) {
            deviceName = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        }
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = Build.MANUFACTURER + " " + Build.MODEL;
        }
        return deviceName;
    }

    public static boolean isMasterReader(String readerId) {
        if (readerId != null) {
            return readerId.equals(masterHelperReader);
        } else {
            return false;
        }
    }

    /**
     * Works on the last digit unless the last two digits are 11 to 13. Traces: 21 reduces to 1 and
     * gives "st"; 11 stays 11 and gives "th"; 103 reduces to 3 and gives "rd"; 0 and negative
     * places give "th".
     */
    public static String suffixFor(int place) {
        int testValue = place % 10;
        if (testValue < 4 && testValue > 0) {
            int lastTwoDigits = place % 100;
            if (lastTwoDigits <= 10 || lastTwoDigits >= 14) {
                place = testValue;
            }
        }
        if (place < 4 && place > 0) {
            return ordinalSuffixes[place - 1];
        } else {
            return ordinalSuffixes[3];
        }
    }

    /**
     * Returns defaultValue when the value is null or Integer.parseInt rejects it, e.g. "12a" or a
     * number out of int range.
     */
    public static int tryParseInt(String value, int defaultValue) {
        try {
            if (value != null) {
                defaultValue = Integer.parseInt(value);
            }
        } catch (Exception e) {
            // ignore
        }
        return defaultValue;
    }

    /**
     * Uses the gender's integer code minus one as an index into the genders array, so the codes
     * are expected to be 1-based. None returns an empty string without touching the array.
     */
    public static String genderIdToString(Racer.Gender id) {
        Context context = FenraroApplication.getContext();
        Resources res = context.getResources();
        String[] genders = res.getStringArray(R.array.genders);
        if (id != Racer.Gender.None) {
            return genders[id.toInteger() - 1];
        } else {
            return "";
        }
    }

    /**
     * Trims the input and compares it case-insensitively. Index 1 of the genders array or the Male
     * short string gives Male, and index 0 or the Female short string gives Female. The third
     * array entry, its form with spaces removed, "F/M", "NB" or "Non-binary" give FemaleMale.
     * Null, empty or unmatched input gives None.
     */
    public static Racer.Gender stringToGenderId(String id) {
        if (TextUtils.isEmpty(id)) {
            return Racer.Gender.None;
        }
        String test = id.trim();
        Context context = FenraroApplication.getContext();
        Resources res = context.getResources();
        String[] genders = res.getStringArray(R.array.genders);
        if (test.compareToIgnoreCase(genders[1]) == 0 ||
                test.compareToIgnoreCase(Racer.Gender.Male.toShortString()) == 0) {
            return Racer.Gender.Male;
        } else if (test.compareToIgnoreCase(genders[0]) == 0 ||
                test.compareToIgnoreCase(Racer.Gender.Female.toShortString()) == 0) {
            return Racer.Gender.Female;
        } else if (test.compareToIgnoreCase(genders[2]) == 0
                || test.replace(" ", "").compareToIgnoreCase(genders[2]) == 0
                || test.compareToIgnoreCase(Racer.Gender.FemaleMale.toShortString()) == 0
                || test.compareToIgnoreCase("F/M") == 0
                || test.replace(" ", "").compareToIgnoreCase("F/M") == 0
                || test.compareToIgnoreCase("NB") == 0
                || test.compareToIgnoreCase("Non-binary") == 0) {
            return Racer.Gender.FemaleMale;
        } else {
            return Racer.Gender.None;
        }
    }

    /**
     * Valid means stringToGenderId maps the text to anything other than None.
     */
    public static boolean isValidGender(String gender) {
        Racer.Gender genderValue = stringToGenderId(gender);
        return genderValue != Racer.Gender.None;
    }

    public static String ageToString(int age) {
        return ageToString(age, "");
    }

    /**
     * Only positive values are printed, so 0 and negative ages become emptyString.
     */
    public static String ageToString(int age, String emptyString) {
        if (age > 0) {
            return String.format(Locale.getDefault(), "%d", age);
        } else {
            return emptyString;
        }
    }

    /**
     * Prints the calendar year of the timestamp, not an age. A zero timestamp gives year 0, which
     * ageToString turns into an empty string.
     */
    public static String dateOfBirthToString(long dateOfBirth) {
        int yob = yearFromTime(dateOfBirth);
        return ageToString(yob);
    }

    public static String bibToString(int bib) {
        return bibToString(bib, "");
    }

    /**
     * Bib numbers of zero or less are treated as unset and shown as emptyString.
     */
    public static String bibToString(int bib, String emptyString) {
        if (bib > 0) {
            return String.format(Locale.getDefault(), "%d", bib);
        } else {
            return emptyString;
        }
    }

    /**
     * The resultorders array must list entries in the order FastestTime, SlowestTime,
     * PredictedTime, FastestLap, SlowestLap. Any other value falls back to the first entry.
     */
    public static String resultsOrderToString(Race.ResultsOrder resultsOrder, Resources res) {
        String[] resultOrders = res.getStringArray(R.array.resultorders);
        switch (resultsOrder) {
            case FastestTime:
                return resultOrders[0];
            case SlowestTime:
                return resultOrders[1];
            case PredictedTime:
                return resultOrders[2];
            case FastestLap:
                return resultOrders[3];
            case SlowestLap:
                return resultOrders[4];
        }
        return resultOrders[0];
    }

    /**
     * Inverse of resultsOrderToString: an exact, case-sensitive match on the localized text.
     * Unmatched text gives FastestTime, and the argument must not be null.
     */
    public static Race.ResultsOrder stringToResultsOrder(String resultOrder, Resources res) {
        String[] resultOrders = res.getStringArray(R.array.resultorders);
        for (int i = 0; i < resultOrders.length; i++) {
            if (resultOrder.equals(resultOrders[i])) {
                if (i == 0) {
                    return Race.ResultsOrder.FastestTime;
                } else if (i == 1) {
                    return Race.ResultsOrder.SlowestTime;
                } else if (i == 2) {
                    return Race.ResultsOrder.PredictedTime;
                } else if (i == 3) {
                    return Race.ResultsOrder.FastestLap;
                } else if (i == 4) {
                    return Race.ResultsOrder.SlowestLap;
                }
            }
        }
        return Race.ResultsOrder.FastestTime;
    }

    /**
     * Codes 1 to 5 map to array indexes 0 to 4, and codes 10 to 13 map to indexes 5 to 8. Every
     * other code, including 0, shows the same text as code 1.
     */
    public static String handicapTypeToString(int handicapType, Resources res) {
        String[] types = res.getStringArray(R.array.handicap_types);
        switch (handicapType) {
            case 1:
            default:
                return types[0];
            case 2:
                return types[1];
            case 3:
                return types[2];
            case 4:
                return types[3];
            case 5:
                return types[4];
            case 10:
                return types[5];
            case 11:
                return types[6];
            case 12:
                return types[7];
            case 13:
                return types[8];
        }
    }

    /**
     * Inverse of handicapTypeToString. Indexes 0 to 4 return codes 1 to 5, and index 5 and above
     * return index plus 5, so index 5 gives 10 and index 8 gives 13. Unmatched text gives 1.
     */
    public static int stringToHandicap(String handicapType, Resources res) {
        String[] types = res.getStringArray(R.array.handicap_types);
        for (int i = 0; i < types.length; i++) {
            if (handicapType.equals(types[i])) {
                if (i + 1 <= 5) {
                    return i + 1;
                } else {
                    return i + 5;
                }
            }
        }
        return 1;
    }

    /**
     * Values outside 0 to 3 are shown as mode 0, so the array needs at least four entries.
     */
    public static String handicapAutoModeToString(int autoMode, Resources res) {
        String[] modes = res.getStringArray(R.array.automate_modes);
        if (autoMode < 0 || autoMode > 3) {
            autoMode = 0;
        }
        return modes[autoMode];

    }

    /**
     * Same clamping as handicapAutoModeToString, but it reads the short-label array, which must
     * list entries in the same order.
     */
    public static String handicapAutoModeToShortString(int autoMode, Resources res) {
        String[] modes = res.getStringArray(R.array.automate_modes_short);
        if (autoMode < 0 || autoMode > 3) {
            autoMode = 0;
        }
        return modes[autoMode];

    }

    /**
     * Unlike most converters here, unmatched text returns -1 rather than a default mode.
     */
    public static int stringToHandicapAutoMode(String autoMode, Resources res) {
        String[] modes = res.getStringArray(R.array.automate_modes);
        for (int i = 0; i < modes.length; i++) {
            if (autoMode.equals(modes[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The array is offset by one from the metric codes, so a code of -1 reads index 0. A code
     * whose shifted index is past the end falls back to index 0.
     */
    public static String paceMetricToString(Race.PaceMetric paceMetric, Resources res) {
        String[] metrics = res.getStringArray(R.array.pace_metrics);
        if (paceMetric.toInteger() + 1 < metrics.length) {
            return metrics[paceMetric.toInteger() + 1];
        } else {
            return metrics[0];
        }
    }

    /**
     * The Off label is matched case-insensitively first. Otherwise an exact match at index i gives
     * the metric with code i - 1, mirroring paceMetricToString. Unmatched text gives TimePerKM.
     */
    public static Race.PaceMetric stringToPaceMetrics(String paceMetric, Resources res) {
        if (paceMetric.equalsIgnoreCase(res.getString(R.string.Off))) {
            return Race.PaceMetric.Off;
        } else {
            String[] metrics = res.getStringArray(R.array.pace_metrics);
            for (int i = 0; i < metrics.length; i++) {
                if (paceMetric.equals(metrics[i])) {
                    return Race.PaceMetric.fromInteger(i - 1);
                }
            }
        }
        return Race.PaceMetric.TimePerKM;
    }

    /**
     * Lap is served from its own string because its constant, 100, is not an array index. Other
     * values index sort_columns directly, and anything outside the array, such as SORT_BY_NONE,
     * shows column 0.
     */
    public static String sortColumnToString(int sortColumn, Resources res) {
        if (sortColumn == SORT_BY_LAP) {
            return res.getString(R.string.Lap);
        }

        final String[] columns = res.getStringArray(R.array.sort_columns);
        if (sortColumn >= 0 && sortColumn < columns.length) {
            return columns[sortColumn];
        } else {
            return columns[0];
        }
    }

    /**
     * The precisions array runs from coarsest to finest: index 0 is TIMING_ACCURACY_1 and index 3
     * is TIMING_ACCURACY_1000. Unknown values show the TIMING_ACCURACY_10 entry.
     */
    public static String timingPrecisionToString(int precision, Resources res) {
        String[] precisions = res.getStringArray(R.array.precisions);
        switch (precision) {
            case Race.TIMING_ACCURACY_1000:
                return precisions[3];
            case Race.TIMING_ACCURACY_100:
                return precisions[2];
            case Race.TIMING_ACCURACY_10:
                return precisions[1];
            case Race.TIMING_ACCURACY_1:
                return precisions[0];
            default:
                return precisions[1];
        }
    }

    /**
     * Inverse of timingPrecisionToString; unmatched text gives TIMING_ACCURACY_10.
     */
    public static int stringToTimingPrecision(String precisionString, Resources res) {
        String[] precisions = res.getStringArray(R.array.precisions);
        for (int i = 0; i < precisions.length; i++) {
            if (precisionString.equals(precisions[i])) {
                if (i == 0) {
                    return Race.TIMING_ACCURACY_1;
                } else if (i == 1) {
                    return Race.TIMING_ACCURACY_10;
                } else if (i == 2) {
                    return Race.TIMING_ACCURACY_100;
                } else if (i == 3) {
                    return Race.TIMING_ACCURACY_1000;
                }
            }
        }
        return Race.TIMING_ACCURACY_10;
    }

    /**
     * Rounds half up to a multiple of the step for the accuracy: 1000 leaves the value unchanged,
     * 100 uses a step of 10, 1 uses 1000, and 10 or any other value uses 100. With the default
     * step, 12345 becomes 12300 and 12350 becomes 12400. For negative times the remainder is
     * negative, so they are only ever truncated toward zero.
     */
    public static long roundUpWithAccuracy(long time, int accuracy) {
        long correction = 0;
        long mod;
        switch (accuracy) {
            case Race.TIMING_ACCURACY_1000:
                return time;
            case Race.TIMING_ACCURACY_100:
                mod = time % 10;
                if (mod < 5) {
                    return time - mod;
                }
                correction = 10 - mod;
                break;
            case Race.TIMING_ACCURACY_1:
                mod = time % 1000;
                if (mod < 500) {
                    return time - mod;
                }
                correction = 1000 - mod;
                break;
            default:
                mod = time % 100;
                if (mod < 50) {
                    return time - mod;
                }
                correction = 100 - mod;
                break;
        }
        return time + correction;
    }

    /**
     * Uses the same step as roundUpWithAccuracy as the limit. Raw times at least one step apart
     * are never tied. Closer times tie only when they round to the same value. At the default
     * accuracy, 12310 and 12340 both round to 12300 and tie, while 12349 and 12351 round to 12300
     * and 12400 and do not tie.
     */
    public static boolean isTie(long time1, long time2, int accuracy) {
        long limit = 100;
        if (accuracy == Race.TIMING_ACCURACY_1000) {
            limit = 1;
        } else if (accuracy == Race.TIMING_ACCURACY_100) {
            limit = 10;
        } else if (accuracy == Race.TIMING_ACCURACY_1) {
            limit = 1000;
        }
        long diff = time1 - time2;
        if (Math.abs(diff) < limit) {
            // For steps of 10 or more, rounded values differ by whole steps, so a half-step bound
            // means equal rounding. At step 1 the half step is 0, so only equal times tie.
            long roundedDiff = roundUpWithAccuracy(time1, accuracy) - roundUpWithAccuracy(time2, accuracy);
            return Math.abs(roundedDiff) <= limit / 2;
        }
        return false;
    }


    /**
     * Formats a time in seconds. Type 0 shows times under a minute as words, e.g. 1 gives "1 sec"
     * and 45 gives "45 secs". Type -1 always shows hours. Type 2 or higher drops minutes when both
     * hours and minutes are zero. Otherwise hours appear only when nonzero: 75 with type 1 gives
     * "01:15", and 3725 gives "1:02:05". A negative time gets a "-" before its formatted
     * magnitude.
     */
    public static String formatTime(long time, int type) {
        String formattedTime = "";
        String negativeIndicator = "";
        if (time < 0) {
            negativeIndicator = "-";
        }
        time = Math.abs(time);

        if (type == 0 && time < 60) {
            return String.format(Locale.getDefault(), "%s%d sec%s", negativeIndicator, time, time != 1 ? "s" : "");
        } else {
            int seconds = (int) (time % 60);
            int hours = (int) (time / 3600);
            int minutes = (int) ((time - hours * 3600) / 60);

            if ((hours <= 0) && (type != -1)) {
                if ((minutes <= 0) && (type > 1)) {
                    formattedTime = String.format(Locale.getDefault(), "%s%02d", negativeIndicator, seconds);
                } else {
                    formattedTime = String.format(Locale.getDefault(),"%s%02d:%02d", negativeIndicator, minutes, seconds);
                }
            } else {
                formattedTime = String.format(Locale.getDefault(),"%s%d:%02d:%02d", negativeIndicator, hours, minutes, seconds);
            }
        }
        return formattedTime;
    }

    /**
     * Type 2: seconds-only output when under a minute.
     */
    public static String formatTimeShort(final long time) {
        return formatTime(time, 2);
    }

    /**
     * Type 1: at least minutes and seconds.
     */
    public static String formatTimeMedium(final long time) {
        return formatTime(time, 1);
    }

    /**
     * Type 0: word form under a minute, otherwise the clock form.
     */
    public static String formatTimeLong(final long time) {
        return formatTime(time, 0);
    }

    /**
     * Uses precision 10 and lets the size of the time pick the layout.
     */
    public static String timeToString(final long time) {
        return timeToString(time, 10, 0);
    }

    public static String timeToString(final long time, int precision) {
        return timeToString(time, precision, 0);
    }

    /**
     * Splits the magnitude with TimeParts and picks the layout from the largest nonzero part. A
     * shortFormat of 2 forces the hours layout and 1 forces at least the minutes layout. Precision
     * 1 drops the fractional field altogether. The result never stays at its initial "-", because
     * every branch assigns it.
     */
    public static String timeToString(final long time, int precision, int shortFormat) {
        String negativeIndicator = "";
        if (time < 0) {
            negativeIndicator = "-";
        }

        String resultString = "-";

        TimeParts parts = new TimeParts(Math.abs(time), precision);
        // A time that rounds to zero is shown without a sign.
        if (parts.isZero()) {
            negativeIndicator = "";
        }
        if (precision != 1) {
            // The width returned by TimeParts is put into the templates through the first
            // String.format pass. The extra "%%s" becomes the slot for the sign in the second
            // pass.
            int fractionWidth = parts.precision(precision);
            if ((parts.h > 0) || (shortFormat == 2)) {
                resultString = String.format(Locale.getDefault(), String.format("%%s" + timeFormatHours, fractionWidth),
                        negativeIndicator,
                        parts.h,
                        parts.m,
                        parts.s,
                        parts.ts);
            } else if ((parts.m > 0) || (shortFormat == 1)) {
                resultString = String.format(Locale.getDefault(), String.format("%%s" + timeFormatMinutes, fractionWidth),
                        negativeIndicator,
                        parts.m,
                        parts.s,
                        parts.ts);
            } else {
                resultString = String.format(Locale.getDefault(), String.format("%%s" + timeFormatSeconds, fractionWidth),
                        negativeIndicator,
                        parts.s,
                        parts.ts);
            }
        } else {
            if ((parts.h > 0) || (shortFormat == 2)) {
                resultString = String.format(Locale.getDefault(),"%s%d:%02d:%02d",
                        negativeIndicator,
                        parts.h,
                        parts.m,
                        parts.s);
            } else if ((parts.m > 0) || (shortFormat == 1)) {
                resultString = String.format(Locale.getDefault(),"%s%d:%02d",
                        negativeIndicator,
                        parts.m,
                        parts.s);
            } else {
                resultString = String.format(Locale.getDefault(),"%s%02d",
                        negativeIndicator,
                        parts.s);
            }
        }
        return resultString;
    }


    /**
     * Uses the device's medium date format and its time format, which follow the user's locale and
     * 12/24-hour setting, joined by a comma.
     */
    public static String formatDate(final Context context, final Date date) {
        java.text.DateFormat dateformat = android.text.format.DateFormat.getMediumDateFormat(context);
        java.text.DateFormat optionalTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
        return String.format("%s, %s", dateformat.format(date), optionalTimeFormat.format(date));
    }

    /**
     * Parses "HH:mm:ss" in the default time zone and returns whole seconds since local midnight,
     * e.g. "12:30:05" gives 45005. Text that does not parse gives -1.
     */
    public static long parseTime(String time) {
        Date date = null;
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

        try {
            date = sdf.parse(time);
        } catch (ParseException e) {
            // ignore
        }
        if (date != null) {
            return milliSecondsSinceMidnight(date.getTime()) / 1000;
        }
        return -1;
    }

    /**
     * Keeps three digits after the last dot and cuts the next four, but only when at least eight
     * characters follow the dot. For example, "12:00:00.1234567Z" becomes "12:00:00.123Z".
     */
    public static String fixDotNetTimeFormat(String time) {
        int index = time.lastIndexOf(".");
        if (index >= 0 && index + 8 < time.length()) {
            time = time.substring(0, index + 4) + time.substring(index + 8);
        }
        return time;
    }

    /**
     * A "dp" suffix needs an integer, while "dip" accepts a decimal that is truncated before
     * scaling. Text with no suffix is taken as whole pixels. Any failure, including null input,
     * gives 0. For example, "16dp" on a density of 2.0 gives 32.0.
     */
    public static float dpString2px(Context context, String dpString) {
        try {
            dpString = dpString.toLowerCase(Locale.getDefault());

            if (dpString.endsWith("dp")) {
                return RaceUtils.dp2px(context, Integer.parseInt(dpString.substring(0, dpString.length() - 2)));
            } else if (dpString.endsWith("dip")) {
                return RaceUtils.dp2px(context, (int) Float.parseFloat(dpString.substring(0, dpString.length() - 3)));
            } else {
                return Integer.parseInt(dpString);
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Uses TypedValue's dip conversion and truncates the result to whole pixels, unlike dp2px,
     * which keeps the fraction.
     */
    public static int dip2px(Context context, int dip) {
        WindowManager wind = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        wind.getDefaultDisplay().getMetrics(displaymetrics);
        float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dip, displaymetrics);
        return (int) density;
    }

    /**
     * Multiplies by the display density, so 10 dp at density 2.625 gives 26.25 px.
     */
    public static float dp2px(Context context, int dp) {
        WindowManager wind = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        wind.getDefaultDisplay().getMetrics(displaymetrics);
        return dp * displaymetrics.density;
    }

    /**
     * Divides by the display density; the inverse of dp2px.
     */
    public static float px2dp(Context context, int px) {
        WindowManager wind = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        wind.getDefaultDisplay().getMetrics(displaymetrics);
        return px / displaymetrics.density;
    }

    /**
     * Width in dp, truncated: 1080 px at density 2.625 gives 411.
     */
    public static int getScreenDPWidth() {
        WindowManager wind = (WindowManager) FenraroApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        wind.getDefaultDisplay().getMetrics(displaymetrics);
        return (int) (displaymetrics.widthPixels / displaymetrics.density);
    }

    /**
     * Height in dp, truncated in the same way as getScreenDPWidth.
     */
    public static int getScreenDPHight() {
        WindowManager wind = (WindowManager) FenraroApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        wind.getDefaultDisplay().getMetrics(displaymetrics);
        return (int) (displaymetrics.heightPixels / displaymetrics.density);
    }

    /**
     * Returns the density bucket in dots per inch, not the scale factor.
     */
    public static int getScreenDpi() {
        WindowManager wind = (WindowManager) FenraroApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        wind.getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.densityDpi;
    }

    /**
     * Fisher-Yates shuffle in place: at step i, element i swaps with a random index from i to the
     * end, so every ordering is equally likely.
     */
    public static void randomPermutation(int[] perm) {
        for (int i = 0; i < perm.length; i++) {
            int n = (int) (Math.random() * (perm.length - i)) + i;
            if (n != i) {
                int temp = perm[i];
                perm[i] = perm[n];
                perm[n] = temp;
            }
        }
    }

    /**
     * Shuffles a list of indexes, then rebuilds the same list object from a shallow copy in that
     * order. Callers holding a reference to the list see the new order.
     */
    public static void sortArrayRandomly(ArrayList<Racer> racers) {
        int len = racers.size();
        int permArr[] = new int[len];
        for (int i = 0; i < len; i++) {
            permArr[i] = i;
        }
        randomPermutation(permArr);
        ArrayList<Racer> temp = (ArrayList<Racer>) racers.clone();
        racers.clear();
        for (int i = 0; i < temp.size(); i++) {
            racers.add(temp.get(permArr[i]));
        }
    }

    /**
     * A distance or category id of 0, or Gender.None, matches every racer. With completedOnly set,
     * racers for which completed() is false are also dropped. The result is a new list, and the
     * input is not changed.
     */
    public static ArrayList<Racer> filterRacerList(ArrayList<Racer> racers, long distanceId, long categoryId, Racer.Gender gender, boolean completedOnly) {
        ArrayList<Racer> filteredList = new ArrayList<>();
        for (Iterator<Racer> i = racers.iterator(); i.hasNext(); ) {
            Racer racer = i.next();
            if ((distanceId == 0 || distanceId == racer.getDistanceId()) && (categoryId == 0 || categoryId == racer.getCategoryId()) && (gender == Racer.Gender.None || gender == racer.getGender())) {
                if (!completedOnly || racer.completed()) {
                    filteredList.add(racer);
                }
            }
        }
        return filteredList;
    }

    public static ArrayList<Racer> filterRacerList(ArrayList<Racer> racers, long distanceId, long categoryId, Racer.Gender gender) {
        return filterRacerList(racers, distanceId, categoryId, gender, false);
    }

    /**
     * Lowercases and trims the text, then keeps only lowercase letters. Every other character,
     * including spaces, digits and punctuation, is dropped and makes the next kept letter
     * uppercase. For example, "john o'neil-smith" becomes "JohnONeilSmith", and "Lap 2 time"
     * becomes "LapTime".
     */
    public static String toCamelCase(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        final int length = s.length();
        final StringBuilder result = new StringBuilder(length);
        String tempString = s.toLowerCase(Locale.getDefault()).trim();
        boolean toBeCapitalized = true;
        for (int i = 0; i < tempString.length(); ++i) {
            final char c = tempString.charAt(i);
            if (Character.isLowerCase(c)) {
                if (toBeCapitalized) {
                    result.append(Character.toUpperCase(c));
                    toBeCapitalized = false;
                } else {
                    result.append(c);
                }
            } else {
                toBeCapitalized = true;
            }
        }
        return result.toString();
    }

    /**
     * Removes at most one copy of toTrim from each end, so trimString("\"abc\"", "\"") gives
     * "abc". Both arguments must be non-null.
     */
    public static String trimString(String s, String toTrim) {
        if (s.startsWith(toTrim)) {
            s = s.substring(toTrim.length());
        }
        if (s.endsWith(toTrim)) {
            s = s.substring(0, s.length() - toTrim.length());
        }
        return s;
    }

    public static String formatString(String format, Object... value) {
        return String.format(Locale.getDefault(), format, value);
    }

    /**
     * Produces two uppercase hex digits per byte, most significant nibble first; null input gives
     * null.
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = hexArray[v >>> 4];
            hexChars[i * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Inverse of bytesToHexString; it expects an even number of hex digits and accepts either
     * case.
     */
    public static byte[] hexStringToBytes(String s) {
        if (s == null) {
            return null;
        }

        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Reverses the elements from i to j inclusive, in place, and returns the same list for
     * chaining.
     */
    static public <T> ArrayList<T> reverseSubArray(ArrayList<T> array, int i, int j) {
        while (i < j) {
            Collections.swap(array, i++, j--);
        }
        return array;
    }

    /**
     * Joins the values with ";" and no trailing separator. A null or empty list gives null rather
     * than an empty string.
     */
    public static String intArrayToString(ArrayList<Integer> intArray) {
        String result = null;
        if (intArray != null && !intArray.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < intArray.size(); i++) {
                stringBuilder.append(intArray.get(i).toString());
                if (i < intArray.size() - 1) {
                    stringBuilder.append(";");
                }
            }
            result = stringBuilder.toString();
        }
        return result;
    }

    /**
     * Inverse of intArrayToString, except the result is sorted ascending. Null or empty text gives
     * null, and a non-numeric piece throws NumberFormatException.
     */
    public static ArrayList<Integer> intArrayFromString(String intArray) {
        ArrayList<Integer> intList = null;
        if (!TextUtils.isEmpty(intArray)) {
            intList = new ArrayList<>();
            String[] values = intArray.split(";");

            for (String value : values) {
                intList.add(Integer.valueOf(value));
            }
            Collections.sort(intList);
        }
        return intList;
    }

    /**
     * Values are 1-based: value v sets bit v - 1, and bits run from the most significant bit of
     * each byte. Value 1 sets 0x80 in byte 0, and value 10 sets 0x40 in byte 1. Values past the
     * vector's capacity are skipped. Bits are ORed in, so the caller must pass a zeroed array to
     * get exactly the listed set.
     */
    public static void intArrayToBitVector(ArrayList<Integer> intArray, byte[] bitVector) {
        if (intArray == null) {
            return;
        }
        for (int i = 0; i < intArray.size(); i++) {
            int value = intArray.get(i) - 1;
            int byteOffset = value % 8;
            if (value < bitVector.length * 8) {
                int byteIndex = value / 8;
                bitVector[byteIndex] |= (byte) (1 << (7 - byteOffset));
            }
        }
    }

    /**
     * Inverse of intArrayToBitVector: it scans every bit in order, so the 1-based values come out
     * ascending.
     */
    public static ArrayList<Integer> intArrayFromBitVector(byte[] bitVector) {
        ArrayList<Integer> intArray = new ArrayList<>();
        for (int i = 0; i < bitVector.length * 8; i++) {
            byte value = (byte) (bitVector[i / 8] >> (7 - i % 8) & 0x01);
            if (value != 0) {
                intArray.add(i + 1);
            }

        }
        return intArray;
    }

    /**
     * Builds the reference instant in GMT; clear() zeroes the milliseconds and the other fields
     * first. Month 0 is January.
     */
    public static long iOSReferenceDate() {
        GregorianCalendar baseDate = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        baseDate.clear();
        baseDate.set(2001, 0, 1, 0, 0, 0);
        return baseDate.getTime().getTime();
    }

    /**
     * The result stays in milliseconds, the same unit as the input.
     */
    public static long timeIntervalSinceIOSReferenceDate(long date) {
        return date - iOSReferenceDate();
    }

    /**
     * Builds a second calendar at local midnight of the same day and subtracts it, so a time of
     * 09:30 local gives 34200000.
     */
    public static long milliSecondsSinceMidnight(long date) {
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.setTimeInMillis(date);
        GregorianCalendar gregorianDate = new GregorianCalendar(gregorianCalendar.get(GregorianCalendar.YEAR), gregorianCalendar.get(GregorianCalendar.MONTH), gregorianCalendar.get(GregorianCalendar.DAY_OF_MONTH));
        gregorianDate.set(GregorianCalendar.MILLISECOND, 0);
        return (gregorianCalendar.getTimeInMillis() - gregorianDate.getTimeInMillis());
    }

    /**
     * Returns the epoch milliseconds of local midnight on the day of the given time.
     */
    public static long milliSecondsAtMidnight(long date) {
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.setTimeInMillis(date);
        GregorianCalendar gregorianDate = new GregorianCalendar(gregorianCalendar.get(GregorianCalendar.YEAR), gregorianCalendar.get(GregorianCalendar.MONTH), gregorianCalendar.get(GregorianCalendar.DAY_OF_MONTH));
        gregorianDate.set(GregorianCalendar.MILLISECOND, 0);
        return (gregorianDate.getTimeInMillis());
    }

    /**
     * A zero time is treated as unset and returns year 0 rather than the year at the epoch.
     */
    public static int yearFromTime(long time) {
        if (time == 0) {
            return 0;
        } else {
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTimeInMillis(time);
            return gc.get(Calendar.YEAR);
        }
    }

    // Return a time one minute past midnight on January 1 of the specified year.
    public static long timeFromYear(int year) {
        // Year 0 stays the unset value 0, so yearFromTime and timeFromYear round-trip the unset
        // case.
        if (year == 0) {
            return 0;
        }
        GregorianCalendar gc = new GregorianCalendar(year, 0, 1, 0, 1);
        return gc.getTimeInMillis();
    }

    /**
     * The month is 0-based as in Calendar, and the result is local midnight.
     */
    public static long timeFromDate(int year, int month, int day) {
        GregorianCalendar gc = new GregorianCalendar(year, month, day, 0, 0);
        return gc.getTimeInMillis();
    }

    /**
     * Accepts "/Date(ms)/" with an optional signed "hhmm" offset, ignoring case. The sign applies
     * to both the hour and minute groups, which are added as hours times 3600 plus minutes times
     * 60, so "-0130" adds -3600 and -1800. Text that does not match, or fails to parse, gives 0.
     */
    static public long dateFromDotNetJSONString(String jsonDotNetDateString) {
        Pattern pattern = Pattern.compile("^\\/date\\((-?\\d++)(?:([+-])(\\d{2})(\\d{2}))?\\)\\/$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(jsonDotNetDateString);
        long date = 0;
        if (matcher.find()) {
            try {
                String dateString = matcher.group(1);
                if (dateString != null) {
                    date = Long.parseLong(dateString);
                    String sign = matcher.group(2);
                    if (sign != null) {
                        date += Long.parseLong(String.format("%s%s", sign, matcher.group(3))) * 3600;
                        date += Long.parseLong(String.format("%s%s", sign, matcher.group(4))) * 60;
                    }
                }
            } catch (Exception e) {
                Log.d(".NETJSON", e.toString());
            }
        }
        return date;
    }

    /**
     * Reads the last six characters as a "+hh:mm" or "-hh:mm" offset and returns milliseconds.
     * "+05:30" gives 19800000, and "-08:00" gives -28800000. Text shorter than six characters, or
     * trailing text that does not parse, gives 0.
     */
    static public int timeZoneOffsetFormString(String timeZoneString) {
        if (timeZoneString.length() < 6) {
            return 0;
        }
        String timeZoneTrailer = timeZoneString.substring(timeZoneString.length() - 6);
        String[] tokens = timeZoneTrailer.split(":");
        int seconds = 0;
        if (tokens.length == 2) {
            try {
                if (tokens[0].startsWith("+")) {
                    tokens[0] = tokens[0].substring(1);
                }
                int hours = Integer.parseInt(tokens[0]);
                int minutes = Integer.parseInt(tokens[1]);
                // A negative hour carries its sign to the minutes, so "-03:30" gives -3 hours and
                // -30 minutes.
                if (hours < 0) {
                    minutes = -minutes;
                }
                seconds = (hours * 3600 + minutes * 60) * 1000;
            } catch (Exception e) {
                // Ignore
            }
        }
        return seconds;
    }

    /**
     * Uses the same most-significant-bit-first layout as intArrayToBitVector, but bit i is
     * 0-based. The array length comes from the highest set bit, so an empty BitSet gives a
     * zero-length array.
     */
    static public byte[] bitSetToByteArray(BitSet bits) {
        byte[] bytes = new byte[(bits.length() + 7) / 8];
        for (int i = 0; i < bits.length(); i++) {
            if (bits.get(i)) {
                bytes[i / 8] |= 1 << (7 - i % 8);
            }
        }
        return bytes;
    }

    /**
     * Draws again until the value is nonzero, so 0 can serve as a no-id value. Negative ids are
     * possible.
     */
    static public int getRandomId() {
        int randomId = 0;
        SecureRandom rand = new SecureRandom();
        while (randomId == 0) {
            randomId = rand.nextInt();
        }
        return randomId;
    }

    /**
     * Checks typed text for hidden commands after lowercasing and trimming it, and returns true
     * when the text was a command and was applied. "ws=" switches the web service endpoint.
     * "!version=" overrides the reported app version. "!wtp=" toggles the WTP reader flag.
     */
    static public boolean reservedName(String name) {
        String lcName = name.toLowerCase(Locale.getDefault()).trim();
        if (lcName.startsWith("ws=")) {
            switch (lcName) {
                case "ws=dev":
                case "ws=wwwdev":
                    FenraroApplication.setWebServiceUrl("http://dev-api.racetiming.example/racetimer/webscorerapi/");
                    break;
                case "ws=stage":
                    FenraroApplication.setWebServiceUrl("http://stage-api.racetiming.example/racetimer/webscorerapi/");
                    break;
                case "ws=www":
                    FenraroApplication.setWebServiceUrl("http://api.racetiming.example/racetimer/webscorerapi/");
                    break;
                // Debug address
                case "ws=wwwdbg":
                    FenraroApplication.setWebServiceUrl("http://192.168.1.13:8008/racetimer/webscorerapi/");
                    break;
                // Any other "ws=" value is taken as a custom host: a trailing slash and the API
                // path are added if missing, and the "ws=" prefix is dropped. For example,
                // "ws=myhost" becomes "myhost/racetimer/webscorerapi/".
                default:
                    if (!lcName.endsWith("/")) {
                        lcName += "/";
                    }
                    if (!lcName.endsWith("racetimer/webscorerapi/")) {
                        lcName += "racetimer/webscorerapi/";
                    }
                    FenraroApplication.setWebServiceUrl(lcName.substring(3));

            }
            return true;
        } else if (lcName.startsWith("!version=")) {
            // A bare "!version=" with nothing after it clears the override by passing null.
            if (lcName.length() > 9) {
                FenraroApplication.getInstance().setAppVersion(lcName.substring(9).trim());
            } else {
                FenraroApplication.getInstance().setAppVersion(null);
            }
            return true;
        } else if (lcName.startsWith("!wtp=")) {
            // Only "1" or "on" enable the reader; any other value after "!wtp=" disables it.
            switch (lcName) {
                case "!wtp=1":
                case "!wtp=on":
                    FenraroApplication.INCLUDE_WTP_READER = true;
                    break;
                default:
                    FenraroApplication.INCLUDE_WTP_READER = false;
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Codes below 400 keep the given reason. Codes from 400 up index the http_errors array at code
     * - 400, so 404 reads index 4, and codes past the end of the array also keep the given reason.
     */
    static public String httpErrorDescription(String defaultReason, int errorCode) {
        if (errorCode < 400) {
            return defaultReason;
        }
        Context context = FenraroApplication.getContext();
        Resources resources = context.getResources();
        String[] descriptions = resources.getStringArray(R.array.http_errors);

        if (errorCode - 400 >= descriptions.length) {
            return defaultReason;
        } else {
            return descriptions[errorCode - 400];
        }
    }

    /**
     * Creates a fresh player for each click, so clicks can overlap. Any failure while creating or
     * starting the player is ignored and no sound plays.
     */
    static public void playClick() {
        try {
            MediaPlayer mMediaPlayer = MediaPlayer.create(FenraroApplication.getContext(), R.raw.tock);
            objectStore.put(mMediaPlayer, mMediaPlayer);

            // On completion the player is reset, released and removed from objectStore, so each
            // player frees its resources after one play.
            mMediaPlayer.setOnCompletionListener (
                    mp -> {
                        mp.reset();
                        mp.release();
                        objectStore.remove(mp);
                    }
            );
            mMediaPlayer.start();
        } catch (Exception e) {
            // Ignore
        }
    }


    /**
     * Same lifecycle as playClick, but it plays the beep resource.
     */
    static public void playBeep() {
        try {
            MediaPlayer mMediaPlayer = MediaPlayer.create(FenraroApplication.getContext(), R.raw.beep);
            objectStore.put(mMediaPlayer, mMediaPlayer);

            mMediaPlayer.setOnCompletionListener (
                    mp -> {
                        mp.reset();
                        mp.release();
                        objectStore.remove(mp);
                    }
            );
            mMediaPlayer.start();
        } catch (Exception e) {
            // Ignore
        }
    }

    static public boolean validateEmail(String emailAddress) {
        String baseAddress = emailAddress.trim();
        if (baseAddress.endsWith("]") && baseAddress.contains("[")) {
            int index = baseAddress.lastIndexOf("[");
            if (index > 0) {
                baseAddress = baseAddress.substring(0, index);
            }
        }
        return baseAddress.matches(EMAIL_PATTERN);
    }

    /**
     * Only the part before the first colon is checked, so a "host:port" form is judged by its
     * host.
     */
    static public boolean validateIpAddress(String address) {
        String[] chunks = address.trim().split(":");
        Pattern pattern = Patterns.IP_ADDRESS;
        return pattern.matcher(chunks[0]).matches();
    }

    /**
     * The Wi-Fi service stores the address with its first octet in the lowest byte, so the bytes
     * are read from low to high. Without a Wi-Fi service, the all-zero address is returned.
     */
    static public String localIPAddress() {
        String ipAddress = "0.0.0.0";
        final Context context = FenraroApplication.getContext().getApplicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {
            int ipAddressInt = wifiManager.getConnectionInfo().getIpAddress();
            ipAddress = String.format("%d.%d.%d.%d", ipAddressInt & 0xff, ipAddressInt >> 8 & 0xff, ipAddressInt >> 16 & 0xff, ipAddressInt >> 24 & 0xff);
        }

        return ipAddress;
    }

    /**
     * Returns the first site-local interface address that has the private prefix tested in the
     * code. If none is found, or the interfaces cannot be listed, it returns a fixed fallback
     * address.
     */
    static public String hotspotAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> ipEnumeration = networkInterface.getInetAddresses(); ipEnumeration.hasMoreElements(); ) {
                    InetAddress inetAddress = ipEnumeration.nextElement();
                    if (inetAddress.isSiteLocalAddress()) {
                        String ipAddress = inetAddress.getHostAddress();
                        if (ipAddress != null) {
                            if (ipAddress.startsWith("192.168.")) {
                                Log.d("HS", String.format("Local hotspot address:%s", ipAddress));
                                return ipAddress;
                            }
                        }
                    }
                }
            }
        } catch (SocketException e) {
            Log.d("HS", e.toString());
        }
        return "192.168.43.1";
    }

    /**
     * The format resource receives the field name and then the minimum length, in that order.
     */
    static public String minLengthError(String name, int minLength) {
        Context context = FenraroApplication.getContext();
        String errorFormat = context.getResources().getString(R.string.min_length_format);
        return String.format(Locale.getDefault(), errorFormat, name, minLength);
    }

    /**
     * True only when the configuration reports a QWERTY keyboard; other hardware keyboard types
     * give false.
     */
    static public boolean hasHardwareKeyboard() {
        Configuration config = FenraroApplication.getContext().getResources().getConfiguration();
        return config.keyboard == Configuration.KEYBOARD_QWERTY;

    }

    /**
     * A new comparator is created on every call; the result follows the Comparator sign
     * convention.
     */
    static public int compareStringNumeric(String str1, String str2) {
        return new StringLogicalComparator().compare(str1, str2);
    }

    /**
     * Keeps only the last group of a random UUID, its 12 hex digits, and puts it after baseGuid.
     * Every generated id therefore shares its leading groups, and only that last group varies.
     */
    static public UUID newUUID () {
        String uuid = java.util.UUID.randomUUID().toString();
        String shortGuid = baseGuid + uuid.substring(uuid.lastIndexOf('-')+1);
        Log.d("UUID", String.format("UUID:%s",shortGuid));
        return UUID.fromString(shortGuid);
    }

    /**
     * Any text without a hyphen counts as short, including an empty string.
     */
    static public boolean isShortUUID(String uuid) {
        return !uuid.contains("-");
    }

    /**
     * Puts baseGuid in front of short ids to rebuild the full form; full ids are returned
     * unchanged.
     */
    static public String UUIDFromShortString(String shortUUID) {
        if (isShortUUID(shortUUID)) {
            return baseGuid + shortUUID;
        } else {
            return shortUUID;
        }
    }

    /**
     * Strips only ids that start with baseGuid, keeping the text after the last hyphen. Other
     * UUIDs come back unchanged, so UUIDFromShortString can round-trip them.
     */
    static public String UUIDToShortString(String UUid) {
        if (UUid.startsWith(baseGuid)) {
            int index = UUid.lastIndexOf('-');
            if (index > 0) {
                UUid = UUid.substring(index + 1);
            }
        }
        return UUid;
    }

    /**
     * str1 keeps the default size, while str2 and str3 each get their own absolute size span of
     * spanSize pixels. The str3 span is added only when str3 is non-empty, and none of the three
     * strings may be null.
     */
    static public SpannableStringBuilder createSpan(String str1, int spanSize, String str2, String str3)
    {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(str1 + str2 + str3);

        stringBuilder.setSpan(new AbsoluteSizeSpan(spanSize), str1.length(), str1.length() + str2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (str3.length() > 0) {
            stringBuilder.setSpan(new AbsoluteSizeSpan(spanSize), str1.length() + str2.length(), str1.length() + str2.length() + str3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return stringBuilder;
    }

}

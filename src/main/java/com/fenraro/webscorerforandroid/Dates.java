/*
 * Static helpers that turn epoch milliseconds into text and back using fixed patterns, all with
 * Locale.US so month and AM/PM text doesn't follow the device language. Every parser returns the
 * distantPast sentinel (midnight UTC at the start of 1800) instead of throwing, and isDistantPast
 * tests for it. The UTC and Zulu helpers pin their formatter to UTC. The others use the default
 * time zone, or, when parsing a Z field, the offset written in the string. Each call builds its
 * own SimpleDateFormat, so no formatter instance is shared between threads.
 */
package com.fenraro.webscorerforandroid;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class Dates {
  public static final String ZULU_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
  public static final String ISO_TIME_FORMAT_WITH_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ss Z";
  public static final String US_TIME_FORMAT = "MM/dd/yyyy hh:mm:ss a";
  public static final String US_TIME_FORMAT_WITH_TIMEZONE = "MM/dd/yyyy hh:mm:ss a Z";
  public static final String ISO_TIME_FORMAT_WITH_MS = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
  public static final String ISO_SHORT_TIME_FORMAT_WITH_MS = "HH:mm:ss.SSS";
  public static final String ISO_DATE_FORMAT = "yyyy-MM-dd";
  /**
   * '+00:00' has no pattern letters, so it is literal text: formatting always writes it and
   * parsing requires it. That matches the instant only because both helpers pin the formatter to
   * UTC.
   */
  public static final String UTC_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss +00:00";


  public static long distantPast()
  {
    GregorianCalendar gregorianCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    // Month 0 is January; the fields are set in UTC so the sentinel is the same instant on every
    // device.
    gregorianCalendar.set(1800,0,1,0,0,0);
    // set() leaves the current time's milliseconds in place, so they are cleared to keep the value
    // identical between calls.
    gregorianCalendar.set(Calendar.MILLISECOND, 0);
    return gregorianCalendar.getTimeInMillis();
  }

  public static boolean isDistantPast(long time)
  {
    // Any earlier instant also counts, so values clamped or defaulted to the sentinel all test
    // true.
    return time <= distantPast();
  }

  public static long yesterday()
  {
    Calendar cal = Calendar.getInstance();

    // Calendar arithmetic in the default zone: one calendar day back at the same wall-clock time,
    // which can differ from 24 hours across a daylight-saving change.
    cal.add(Calendar.DATE, -1);

    return cal.getTimeInMillis();
  }

  public static long parseUTCTime(String date)
  {
    long timeValue = distantPast();
    SimpleDateFormat df = new SimpleDateFormat(UTC_TIME_FORMAT, Locale.US);
    df.setTimeZone(TimeZone.getTimeZone("UTC"));


    // Any exception leaves the sentinel as the result instead of reaching the caller.
    try {
      // DateFormat.parse reads from the start of the string and ignores trailing text. The default
      // lenient mode rolls out-of-range fields over instead of rejecting them.
      Date dt = df.parse(date);

      if ( null != dt ) {
        timeValue = dt.getTime();
      }
    } catch ( Exception ignored ) {
      timeValue = distantPast();
    }

    return timeValue;
  }

  public static String toStringUTCTime(long timeValue)
  {
    SimpleDateFormat formatter = new SimpleDateFormat(UTC_TIME_FORMAT, Locale.US);
    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    return formatter.format(new Date(timeValue));
  }

  public static String toStringZuluTime(long timeValue)
  {
    SimpleDateFormat formatter = new SimpleDateFormat(ZULU_TIME_FORMAT, Locale.US);
    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    return formatter.format(new Date(timeValue));
  }

  public static long parseTimeWithTimeZone(String date)
  {
    long timeValue = distantPast();
    SimpleDateFormat df = new SimpleDateFormat(US_TIME_FORMAT_WITH_TIMEZONE, Locale.US);


    try {
      // The instant comes from the offset in the string's Z field, e.g. -0500, so no zone is set
      // on the parser.
      Date dt = df.parse(date);

      if ( null != dt ) {
        timeValue = dt.getTime();
      }
    } catch ( Exception ignored ) {
      timeValue = distantPast();
    }

    return timeValue;
  }

  public static String toStringWithTimeZone(long timeValue)
  {
    SimpleDateFormat formatter = new SimpleDateFormat(US_TIME_FORMAT_WITH_TIMEZONE, Locale.US);
    // Output uses the default time zone and writes its offset.
    return formatter.format(new Date(timeValue));
  }

  public static long parseTimeWithMS(String date)
  {
    long timeValue = distantPast();
    SimpleDateFormat df = new SimpleDateFormat(ISO_TIME_FORMAT_WITH_MS, Locale.US);

    try {
      Date dt = df.parse(date);

      if ( null != dt ) {
        timeValue = dt.getTime();
      }
    } catch ( Exception ignored ) {
      timeValue = distantPast();
    }

    return timeValue;
  }

  public static String toStringWithMS(long timeValue)
  {
    SimpleDateFormat formatter = new SimpleDateFormat(ISO_TIME_FORMAT_WITH_MS, Locale.US);
    return formatter.format(new Date(timeValue));
  }

  public static String toTimeStringWithMS(long timeValue)
  {
    // Only the time of day in the default zone, e.g. 09:05:03.250; the date is dropped.
    SimpleDateFormat formatter = new SimpleDateFormat(ISO_SHORT_TIME_FORMAT_WITH_MS, Locale.US);
    return formatter.format(new Date(timeValue));
  }

  public static long parseTimeUS(String date)
  {
    long timeValue = distantPast();
    SimpleDateFormat df = new SimpleDateFormat(US_TIME_FORMAT, Locale.US);

    try {
      Date dt = df.parse(date);

      if ( null != dt ) {
        timeValue = dt.getTime();
      }
    } catch ( Exception ignored ) {
      timeValue = distantPast();
    }

    return timeValue;
  }

  public static String toStringISOTime(long timeValue)
  {
    SimpleDateFormat formatter = new SimpleDateFormat(ISO_TIME_FORMAT_WITH_TIMEZONE, Locale.US);
    return formatter.format(new Date(timeValue));
  }

  public static String toStringISODate(long timeValue)
  {
    SimpleDateFormat formatter = new SimpleDateFormat(ISO_DATE_FORMAT, Locale.US);
    return formatter.format(new Date(timeValue));
  }

  private static GregorianCalendar calendarFromDate(long timeValue)
  {
    GregorianCalendar calendar = new GregorianCalendar();
    // Interpreted in the default time zone, so the year check below is local.
    calendar.setTimeInMillis(timeValue);

    return calendar;
  }

  public static long makeValidSqlDate(long timeValue)
  {
    GregorianCalendar calendar = calendarFromDate(timeValue);

    // Dates before 1800 are clamped to Jan 1, 1800.
    if ( calendar.get(Calendar.YEAR) < 1800 ) {
      // The clamp value is local midnight, unlike the UTC midnight of distantPast, so the two
      // coincide only when the default zone is UTC.
      timeValue = new GregorianCalendar(1800,0,1).getTimeInMillis();
    }

    return timeValue;
  }

}

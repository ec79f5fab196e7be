/*
 * Converts between the server's UTC timestamp strings and Date objects, and formats dates for
 * display in the GMT+8 zone as date-time, month-day or weekday text. It also gives relative times
 * through PrettyTime, audio lengths in minutes and seconds, and ages from a count of seconds. Each
 * formatter is created on each call, so no SimpleDateFormat instance is shared between callers.
 */
package com.taltalor.util;

import android.text.TextUtils;

import com.taltalor.MyApp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.ocpsoft.prettytime.Duration;
import org.ocpsoft.prettytime.PrettyTime;
import org.ocpsoft.prettytime.units.Day;
import org.ocpsoft.prettytime.units.TimeUnitComparator;

public class MyPrettyTime {
  private static SimpleDateFormat getFormater() {
    // 'Z' is a quoted literal, so the zone comes from setTimeZone(UTC), not from the string.
    SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.CHINA);
    formater.setTimeZone(TimeZone.getTimeZone("UTC"));

    return formater;
  }

  private static SimpleDateFormat getReadableFormater() {
    SimpleDateFormat readable_formater = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
    readable_formater.setTimeZone(TimeZone.getTimeZone("GMT+8"));

    return readable_formater;
  }

  private static SimpleDateFormat getDailyFormater() {
    SimpleDateFormat formater = new SimpleDateFormat("M月d日", Locale.CHINA);
    formater.setTimeZone(TimeZone.getTimeZone("GMT+8"));

    return formater;
  }

  /**
   * A string that can't be parsed, such as null or "", yields the current time rather than null.
   */
  public static Date parseDate(String time) {
    Date date;

    try {
      date = getFormater().parse(time);
    } catch (Exception e) {
      e.printStackTrace();
      date = new Date();
    }

    return date;
  }

  public static String formatDate(Date date) {
    return date == null ? null : getFormater().format(date);
  }

  public static String format(Date date) {
    return date == null ? null : getReadableFormater().format(date);
  }

  public static String formatDaily(Date date) {
    return date == null ? null : getDailyFormater().format(date);
  }

  /**
   * Returns null for a null date; the weekday is taken in GMT+8, not the device zone.
   */
  public static String formatDailyDay(Date date) {
    String dayOfWeekString = null;

    if (date != null) {
      Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
      calendar.setTime(date);

      switch (calendar.get(Calendar.DAY_OF_WEEK)) {
        case Calendar.SUNDAY:
          dayOfWeekString = "星期日";
          break;
        case Calendar.MONDAY:
          dayOfWeekString = "星期一";
          break;
        case Calendar.TUESDAY:
          dayOfWeekString = "星期二";
          break;
        case Calendar.WEDNESDAY:
          dayOfWeekString = "星期三";
          break;
        case Calendar.THURSDAY:
          dayOfWeekString = "星期四";
          break;
        case Calendar.FRIDAY:
          dayOfWeekString = "星期五";
          break;
        case Calendar.SATURDAY:
          dayOfWeekString = "星期六";
          break;
      }
    }

    return dayOfWeekString;
  }

  public static String formatPretty(Date date) {
    // The GMT+8 date-time text is the fallback if PrettyTime throws.
    String readableString = MyPrettyTime.format(date);

    PrettyTime p;
    if (MyApp.isZh()) {
      p = new PrettyTime(Locale.CHINA);
    } else {
      p = new PrettyTime(Locale.US);
    }

    try {
      readableString = p.format(date);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return readableString;
  }

  /**
   * Takes whole seconds: 45 gives 45" and 75 gives 1'15".
   */
  public static String formatAudio(long progress) {
    String progressText = progress % 60 + "\"";
    if (progress/60 > 0) {
      progressText = progress / 60 + "'" + progressText;
    }

    return progressText;
  }

  public static String normalize(long num) {
    return num < 10 ? "0" + num : "" + num;
  }

  /**
   * Unlike parseDate, a failed parse returns null, and the relative text is always in Chinese.
   */
  public static String parse(String time) {
    String readableString = null;
    PrettyTime p = new PrettyTime(Locale.CHINA);

    SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.CHINA);
    formater.setTimeZone(TimeZone.getTimeZone("UTC"));

    try {
      Date date = formater.parse(time);
      readableString = p.format(date);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return readableString;
  }

  /**
   * bornTime must be a Double of seconds; any other type throws ClassCastException, which is
   * caught, leaving "刚出生".
   */
  public static String parseAge(Object bornTime) {
    String readableString;
    if (bornTime == null) {
      readableString = "-";
    } else {
      readableString = null;
      PrettyTime p = new PrettyTime(Locale.CHINA);

      try {
        long ageMillis = ((Double) bornTime).longValue() * 1000;

        // With the reference at the epoch, the duration runs from 0 to ageMillis, so it measures
        // the age itself.
        p.setReference(new Date(0));
        List<Duration> durations = p.calculatePreciseDuration(new Date(ageMillis));

        // A largest unit smaller than a day is worded by PrettyTime; otherwise whole days are
        // counted: 200000 seconds gives 200000000 / 86400000 = 2 天.
        if (new TimeUnitComparator().compare(durations.get(0).getUnit(), new Day()) < 0) {
          readableString = p.formatDuration(durations.get(0));
        } else {
          readableString = (ageMillis / (new Day().getMillisPerUnit())) + " 天";
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      // Also covers a failed calculation or an empty formatted duration.
      if (TextUtils.isEmpty(readableString)) {
        readableString = "刚出生";
      }
    }

    return readableString;
  }
}

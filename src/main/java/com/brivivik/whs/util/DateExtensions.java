/*
 * Formats and compares calendar times for display, using the account time zone. Formatters are
 * built on first use for each MoxiTimeFormat and cached in two concurrent maps. One map uses the
 * account zone with a 24-hour rewrite of the pattern, the other uses GMT with the pattern
 * unchanged. onTimeFormatOrLocaleChanged clears both maps so the next lookup rebuilds from the
 * current locale and zone. DateFormatter synchronizes each call, so a cached instance can be
 * shared across threads.
 */
package com.brivivik.whs.util;

import android.content.Context;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.MoxiAccount;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class DateExtensions {

	/**
	 * The time zone and the 24-hour choice are fixed when an entry is created. Later changes take
	 * effect only after onTimeFormatOrLocaleChanged clears the map.
	 */
	private static Map<IMoxi.MoxiTimeFormat, DateFormatter> s_formatters = new ConcurrentHashMap<IMoxi.MoxiTimeFormat, DateFormatter>();
	private static Map<IMoxi.MoxiTimeFormat, DateFormatter> s_GMTformatters = new ConcurrentHashMap<IMoxi.MoxiTimeFormat, DateFormatter>();
	
	/**
	 * The check and the put are separate steps. Two threads that miss at the same time may each
	 * build a formatter; the later put wins, and both formatters are equivalent.
	 */
	static public DateFormatter getFormatter(IMoxi.MoxiTimeFormat format) {
		if (!s_formatters.containsKey(format)) {
                    String timeFormat = format.getFormat();
                    String mod = timeFormat;
                    if (is24HourLocale()) {
                        // Every 'h' becomes 'H' and every 'a' is removed. For example, "h:mm a"
                        // becomes "H:mm " with a trailing space.
                        mod = timeFormat.replace("h","H");
                        mod = mod.replace("a","");
                    }
                    DateFormatter formatter = new DateFormatter(mod);
                    formatter.setTimeZone(MoxiAccount.getTimeZone());
                    s_formatters.put(format,formatter);
		}

		return s_formatters.get(format);
	}

    /**
     * Parses midnight as US time and reformats it in the default locale. 12-hour locales print
     * "12", while 24-hour ones print something like "0:00". If the parse fails, local midnight is
     * formatted directly instead.
     */
    public static boolean is24HourLocale() {
        DateFormat dfU = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US);
        DateFormat dfL = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        String s = "";
        try {
            s = dfL.format(dfU.parse("12:00 AM"));
        } catch (ParseException e) {
            Calendar midnight = Calendar.getInstance();
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            s = dfL.format(midnight.getTime());
        }
        // If "12" does not appear in the string, the locale is treated as 24-hour.
        return !s.contains("12");
    }

    /**
     * No 24-hour rewrite is done here, so GMT output keeps the pattern exactly as the format
     * defines it.
     */
    static public DateFormatter getGMTFormatter(IMoxi.MoxiTimeFormat format) {
        if (!s_GMTformatters.containsKey(format)) {
            DateFormatter formatter = new DateFormatter(format.getFormat());
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            s_GMTformatters.put(format,formatter);
        }

        return s_GMTformatters.get(format);
    }

	/**
	 * Changes the time zone of the calendar passed in (the instant is unchanged). today is taken
	 * in the account time zone.
	 */
	static public boolean isToday(Calendar calendar) {
		if (calendar == null) {
			return false;
		}
		
		// The zone is set before fields are read, so DATE, MONTH and YEAR are computed in the
		// account zone, the same zone as today.
		calendar.setTimeZone(MoxiAccount.getTimeZone());
		Calendar today = new GregorianCalendar(MoxiAccount.getTimeZone());
		return ( calendar.get(Calendar.DATE) == today.get(Calendar.DATE) && calendar.get(Calendar.MONTH) == today.get(Calendar.MONTH) && calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) );
	}

    static public int compareStartDate(Calendar date, Calendar from, Calendar to) {
        return compareStartInterval(date, from.getTimeInMillis(), to.getTimeInMillis());
    }

    /**
     * The interval is half-open: [start, end). For example, with start 1000 and end 2000, 999
     * gives 1, 1000 and 1999 give 0, and 2000 gives -1. Bounds given in reverse order are swapped
     * first.
     */
    static public int compareStartInterval(Calendar date, long start, long end) {
        long dTime = date.getTimeInMillis();
        if (end < start) {
            long tmp = start;
            start = end;
            end = tmp;
        }

        if (dTime < start) {
            return 1;
        } else if (dTime >= end) {
            return -1;
        }


        return 0;

    }
	
	
	/**
	 * A date that falls today shows the "today" string stored in preferences, or "Today" if none
	 * is stored. The check also resets the calendar's time zone, as isToday does.
	 */
	static public String formatDate(Calendar calendar, IMoxi.MoxiTimeFormat format) {
		if (calendar == null) {
			return "";
		}
		if (isToday(calendar)) {
			return MoxiSharedPreferences.getInstance().getString("today", "Today");
		} else {
			return getFormatter(format).format(calendar.getTime());
		}
		
	}
	
	/**
	 * With the 12-hour format and both ends in the same half of the day, the start is printed
	 * without its AM/PM marker. For example, 9:00 AM to 10:30 AM prints something like "9:00 -
	 * 10:30 AM".
	 */
	static public String formatStartTime(Context context,Calendar fromCalendar, Calendar toCalendar) {
		if (fromCalendar == null || toCalendar == null) {
			return "";
		}
		
		
		IMoxi.MoxiTimeFormat format = IMoxi.MoxiTimeFormat.getCurrentTimeFormat(context);
		DateFormatter formatter = getFormatter(format);
	
		String start;
		String end;
		
		end = formatter.format(toCalendar.getTime());
		start = formatter.format(fromCalendar.getTime());	
		if (format == IMoxi.MoxiTimeFormat.MoxiTimeFormatTime12 && fromCalendar.get(Calendar.AM_PM) == toCalendar.get(Calendar.AM_PM)) {
			start = getFormatter(IMoxi.MoxiTimeFormat.MoxiTimeFormatTime12NoAmPm).format(fromCalendar.getTime());
		}

		return start + " - " + end;
	}
	
	static public String formatTime(Context context,Calendar calendar) {
		if (calendar == null) {
			return "";
		}
		
		IMoxi.MoxiTimeFormat format = IMoxi.MoxiTimeFormat.getCurrentTimeFormat(context);
		return getFormatter(format).format(calendar.getTime());
	}

    /**
     * The next getFormatter or getGMTFormatter call rebuilds its entry, reading the current locale
     * and account zone again.
     */
    static public void onTimeFormatOrLocaleChanged() {
        s_formatters.clear();
        s_GMTformatters.clear();
    }
}

/*
 * Wraps one SimpleDateFormat, built with the default locale, and synchronizes each call because
 * SimpleDateFormat keeps mutable state and the instances cached in DateExtensions are shared
 * across callers.
 */
package com.brivivik.whs.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter {

	private DateFormat _df;
	public DateFormatter(String format) {
		
		_df = new SimpleDateFormat(format,Locale.getDefault());
	}
	public synchronized void setTimeZone(TimeZone timeZone) {
		_df.setTimeZone(timeZone);

	}
	public synchronized String format(Date date) {
		return _df.format(date);
	}

    public synchronized Date parse(String string) throws ParseException {
        return _df.parse(string);
    }

}

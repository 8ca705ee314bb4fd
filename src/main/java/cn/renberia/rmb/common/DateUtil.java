/*
 * Formats dates as text to the millisecond, passing null through.
 */
package cn.renberia.rmb.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	/**
	 * Date and time to the millisecond; null for null.
	 */
	public static String getDateTimeStr(Date date) {
		// A new SimpleDateFormat is made on each call because that class is not thread-safe and
		// this method is static.
		return date == null ? null : new SimpleDateFormat(DATE_TIME_FORMAT).format(date);
	}

	public static String getDateTimeStr(Long millis) {
		// The null check comes before unboxing, so a null Long gives null rather than a
		// NullPointerException.
		return millis == null ? null : getDateTimeStr(new Date(millis));
	}
}

/*
 * Formats call and message timestamps and durations for display, and converts them to and from an
 * XML date string. initialize must run first, since the format fields start null; it also loads
 * the localized labels and the current day. The Today and Yesterday labels compare Julian days
 * against that cached day, so updateCurrentDay must run again after midnight. Every method shares
 * one static Time object.
 */
package com.elvefen.calllogsmsbackup.util;

import android.text.format.Time;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.activity.CallLogApplication;

import java.util.Date;
import java.util.Locale;

public final class DateTimeUtil {

	private static java.text.DateFormat mDateMediumFormat = null;
	private static java.text.DateFormat mTimeFormat = null;
	private static java.text.DateFormat mDateWithoutYearFormat = null;
	private static java.text.DateFormat mXMLFormat = null;
	private static String mToday = "Today";
	private static String mYesterday = "Yesterday";
	private static int mCurrentJulianDay = 0;
	/**
	 * Scratch Time reused by every method; its value is whatever the last call set.
	 */
	private static Time mTmpTime = new Time();

	private static String mHourAbr = "h ";
	private static String mMinuteAbr = "m ";
	private static String mSecondAbr = "s";

	public static void initialize() {
		mDateMediumFormat = android.text.format.DateFormat
				.getMediumDateFormat(CallLogApplication.getAppContext());
		mTimeFormat = android.text.format.DateFormat.getTimeFormat(CallLogApplication
				.getAppContext());
		mDateWithoutYearFormat = new java.text.SimpleDateFormat("MMM d", Locale.getDefault());
		// The fixed US locale keeps digits and field order stable in backup files. The pattern
		// carries no zone, so dates are read and written in the default time zone.
		mXMLFormat = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

		mToday = CallLogApplication.getAppResources().getString(R.string.day_today);
		mYesterday = CallLogApplication.getAppResources().getString(R.string.day_yesterday);
		mHourAbr = CallLogApplication.getAppResources().getString(R.string.duration_abr_hour);
		mMinuteAbr = CallLogApplication.getAppResources().getString(R.string.duration_abr_minute);
		mSecondAbr = CallLogApplication.getAppResources().getString(R.string.duration_abr_second);

		updateCurrentDay();
	}

	public static void updateCurrentDay() {
		mTmpTime.set(System.currentTimeMillis());
		mCurrentJulianDay = Time.getJulianDay(mTmpTime.toMillis(false), mTmpTime.gmtoff);
	}

	public static String getDateFormat(long longDate) {
		return getDateFormat(longDate, true);
	}

	public static String getDateFormat(long longDate, boolean useRel) {
		if (useRel) {
			mTmpTime.set(longDate);
			// Example: a call at any time yesterday gives 1 and returns the Yesterday label. A
			// future date gives a negative difference and falls through to the medium date.
			int diffDays = mCurrentJulianDay
					- Time.getJulianDay(mTmpTime.toMillis(false), mTmpTime.gmtoff);
			if (diffDays == 0)
				return mToday;
			else if (diffDays == 1)
				return mYesterday;
		}
		return mDateMediumFormat.format(longDate);
	}

	public static String getTimeFormat(long longDate) {
		return mTimeFormat.format(longDate);
	}

	public static String getDateTimeFormat(long longDate) {
		return getDateFormat(longDate) + " " + getTimeFormat(longDate);
	}

	public static String getRelativeTimeFormat(long longDate) {
		mTmpTime.set(longDate);
		int diffDays = mCurrentJulianDay
				- Time.getJulianDay(mTmpTime.toMillis(false), mTmpTime.gmtoff);
		// Same-day entries show only the clock time; anything else shows the month and day without
		// the year.
		if (diffDays == 0)
			return getTimeFormat(longDate);
		else
			return mDateWithoutYearFormat.format(longDate);
	}

	public static String getDuration(int duration) {
		String strDuration = "";
		// Example: 3725 seconds gives 1 hour with 125 left, then 2 minutes and 5 seconds, so with
		// the default labels the result is 1h 2m 5s. Under an hour the hours part is dropped, so
		// 125 gives 2m 5s.
		int hours = duration / 3600;
		duration -= hours * 3600;
		int minutes = duration / 60;
		duration -= minutes * 60;
		int seconds = duration;

		if (hours > 0) {
			strDuration += String.valueOf(hours) + mHourAbr;
		}

		strDuration += String.valueOf(minutes) + mMinuteAbr;
		strDuration += String.valueOf(seconds) + mSecondAbr;

		return strDuration;
	}

	public static String getXMLDate(long longDate) {
		return mXMLFormat.format(longDate);
	}

	public static long getDateXML(String xmlDate) {
		long date = 0;
		try {
			Date result = mXMLFormat.parse(xmlDate);
			date = result.getTime();
		} catch (Exception ex) {
			ExceptionHandling.handleException(ex);
			date = mTmpTime.toMillis(false);
		}
		return date;
	}

}

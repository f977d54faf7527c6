// Stand-in for the Dropbox SDK, written for this app: the "server" is a local folder (see DropboxAPI).
package com.dropbox.client2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class RESTUtility {

	private static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

	private RESTUtility() {}

	/** Parses a date as written in DropboxAPI.Entry.modified; null when it can't be parsed. */
	public static Date parseDate(String date) {
		try {
			return dateFormat().parse(date);
		} catch(ParseException e) {
			return null;
		}
	}

	static String formatDate(Date date) {
		return dateFormat().format(date);
	}

	// SimpleDateFormat is not thread safe, so each call gets its own.
	private static SimpleDateFormat dateFormat() {
		SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}
}

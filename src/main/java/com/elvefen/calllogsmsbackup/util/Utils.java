/*
 * Closes a Closeable, doing nothing for null and ignoring any exception close throws.
 */
package com.elvefen.calllogsmsbackup.util;

import java.io.Closeable;

public final class Utils {

	public static void closeableClose(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception ex) {
			}
		}
	}

}

/*
 * Reports exceptions only by printing their stack trace to standard error.
 */
package com.elvefen.calllogsmsbackup.util;

public class ExceptionHandling {
	public static void handleException(Exception ex) {
		ex.printStackTrace();
	}
}

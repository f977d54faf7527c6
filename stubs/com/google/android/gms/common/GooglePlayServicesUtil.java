// Stand-in for Google Play services' sign-in, handing on to the platform's AccountManager.
package com.google.android.gms.common;

import android.content.Context;

/**
 * Sign-in is handed on to android.accounts.AccountManager, which is always there, so the
 * "services" are always reported as available.
 */
public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static String getErrorString(int errorCode) {
		return errorCode == ConnectionResult.SUCCESS ? "SUCCESS" : "UNKNOWN_ERROR_CODE";
	}
}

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
		switch (errorCode) {
		case ConnectionResult.SUCCESS: return "SUCCESS";
		case ConnectionResult.SERVICE_MISSING: return "SERVICE_MISSING";
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED: return "SERVICE_VERSION_UPDATE_REQUIRED";
		case ConnectionResult.SERVICE_DISABLED: return "SERVICE_DISABLED";
		case ConnectionResult.SIGN_IN_REQUIRED: return "SIGN_IN_REQUIRED";
		case ConnectionResult.INVALID_ACCOUNT: return "INVALID_ACCOUNT";
		case ConnectionResult.NETWORK_ERROR: return "NETWORK_ERROR";
		case ConnectionResult.INTERNAL_ERROR: return "INTERNAL_ERROR";
		case ConnectionResult.SERVICE_INVALID: return "SERVICE_INVALID";
		case ConnectionResult.DEVELOPER_ERROR: return "DEVELOPER_ERROR";
		default: return "UNKNOWN_ERROR_CODE";
		}
	}
}

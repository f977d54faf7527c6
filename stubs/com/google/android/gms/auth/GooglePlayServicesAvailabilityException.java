// Stand-in for Google Play services' sign-in, handing on to the platform's AccountManager.
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Kept because google-api-client-android catches it. This stand-in never throws it, since sign-in
 * goes through AccountManager and needs no Play services.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
	private static final long serialVersionUID = 1L;

	private final int mConnectionStatusCode;

	public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message,
			Intent intent) {
		super(message, intent);
		mConnectionStatusCode = connectionStatusCode;
	}

	public int getConnectionStatusCode() {
		return mConnectionStatusCode;
	}
}

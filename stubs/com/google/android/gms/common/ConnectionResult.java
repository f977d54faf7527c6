// Stand-in for Google Play services' sign-in, handing on to the platform's AccountManager.
package com.google.android.gms.common;

/** Status codes as used by GooglePlayServicesUtil. Only the one this app needs. */
public class ConnectionResult {
	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}

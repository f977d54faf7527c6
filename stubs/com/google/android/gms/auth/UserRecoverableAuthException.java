// Stand-in for Google Play services' sign-in, handing on to the platform's AccountManager.
package com.google.android.gms.auth;

import android.content.Intent;

/** The authenticator asks for user interaction; getIntent() is the Intent it handed back. */
public class UserRecoverableAuthException extends GoogleAuthException {
	private static final long serialVersionUID = 1L;

	private final Intent mIntent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		mIntent = intent;
	}

	public Intent getIntent() {
		return mIntent == null ? null : new Intent(mIntent);
	}
}

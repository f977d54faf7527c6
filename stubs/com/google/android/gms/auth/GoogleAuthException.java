// Stand-in for Google Play services' sign-in, handing on to the platform's AccountManager.
package com.google.android.gms.auth;

/** A token could not be had (no such account, no token, authenticator failure). */
public class GoogleAuthException extends Exception {
	private static final long serialVersionUID = 1L;

	public GoogleAuthException(String message) {
		super(message);
	}
}

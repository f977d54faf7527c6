// Stand-in for the Dropbox SDK, written for this app: the "server" is a local folder (see DropboxAPI).
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession extends Session {

	/** Tokens left by AuthActivity; kept here so checking them needs no Android classes. */
	private static AccessTokenPair sResult = null;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
		super(appKeyPair, type, null);
	}

	/** A session built with stored tokens is linked at once. */
	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
		super(appKeyPair, type, accessTokenPair);
	}

	/** Opens AuthActivity; any older pending result is dropped first. */
	public void startAuthentication(Context context) {
		takeResult();
		Intent intent = new Intent(context, AuthActivity.class);
		if(!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** True while AuthActivity has left a result that finishAuthentication has not taken yet. */
	public boolean authenticationSuccessful() {
		return hasResult();
	}

	/** Takes the pending result into this session, which is then linked. */
	public void finishAuthentication() throws IllegalStateException {
		AccessTokenPair tokens = takeResult();
		if(tokens == null)
			throw new IllegalStateException("No authentication result is pending");
		setAccessTokenPair(tokens);
	}

	static synchronized void recordResult(AccessTokenPair tokens) {
		sResult = tokens;
	}

	private static synchronized boolean hasResult() {
		return sResult != null;
	}

	/** Returns the pending result, or null, and clears it. */
	private static synchronized AccessTokenPair takeResult() {
		AccessTokenPair ret = sResult;
		sResult = null;
		return ret;
	}
}

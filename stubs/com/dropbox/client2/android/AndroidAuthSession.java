// Stand-in for the Dropbox SDK, written for this app: the "server" is a local folder (see DropboxAPI).
package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession extends Session {

	/** Tokens left by AuthActivity until finishAuthentication takes them. */
	static AccessTokenPair sResult = null;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
		super(appKeyPair, null);
	}

	/** A session built with stored tokens is linked at once. */
	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
		super(appKeyPair, accessTokenPair);
	}

	public void startAuthentication(Context context) {
		context.startActivity(new Intent(context, AuthActivity.class));
	}

	/** True while AuthActivity has left a result that finishAuthentication has not taken yet. */
	public boolean authenticationSuccessful() {
		return sResult != null;
	}

	/** Takes the pending result into this session, which is then linked. */
	public void finishAuthentication() throws IllegalStateException {
		setAccessTokenPair(sResult);
		sResult = null;
	}
}

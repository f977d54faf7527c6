// Stand-in for the Dropbox SDK, written for this app: the "server" is a local folder (see DropboxAPI).
package com.dropbox.client2.session;

/**
 * Holds the app key and, once linked, the access tokens. The session works inside the app's own
 * folder on the local server.
 */
public abstract class Session {

	public enum AccessType { APP_FOLDER }

	private final AppKeyPair mAppKeyPair;
	private AccessTokenPair mAccessTokenPair;

	protected Session(AppKeyPair appKeyPair, AccessTokenPair accessTokenPair) {
		mAppKeyPair = appKeyPair;
		mAccessTokenPair = accessTokenPair;
	}

	public AppKeyPair getAppKeyPair() {
		return mAppKeyPair;
	}

	public AccessTokenPair getAccessTokenPair() {
		return mAccessTokenPair;
	}

	protected void setAccessTokenPair(AccessTokenPair accessTokenPair) {
		mAccessTokenPair = accessTokenPair;
	}

	public boolean isLinked() {
		return mAccessTokenPair != null;
	}

	public void unlink() {
		mAccessTokenPair = null;
	}
}

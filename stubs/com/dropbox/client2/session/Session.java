// Stand-in for the Dropbox SDK, written for this app: the "server" is a local folder (see DropboxAPI).
package com.dropbox.client2.session;

/**
 * Holds the app key and, once linked, the access tokens. Every access type works inside the
 * app's own folder on the local server.
 */
public abstract class Session {

	public enum AccessType { APP_FOLDER, DROPBOX }

	private final AppKeyPair mAppKeyPair;
	private final AccessType mAccessType;
	private volatile AccessTokenPair mAccessTokenPair;

	protected Session(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
		if(appKeyPair == null)
			throw new IllegalArgumentException("appKeyPair must not be null");
		mAppKeyPair = appKeyPair;
		mAccessType = type;
		mAccessTokenPair = accessTokenPair;
	}

	public AppKeyPair getAppKeyPair() {
		return mAppKeyPair;
	}

	public AccessType getAccessType() {
		return mAccessType;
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

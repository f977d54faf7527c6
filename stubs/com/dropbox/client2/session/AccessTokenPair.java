// Stand-in for the Dropbox SDK, written for this app: the "server" is a local folder (see DropboxAPI).
package com.dropbox.client2.session;

public final class AccessTokenPair extends TokenPair {

	public AccessTokenPair(String key, String secret) {
		super(key, secret);
	}
}

// Stand-in for the Dropbox SDK, written for this app: the "server" is a local folder (see DropboxAPI).
package com.dropbox.client2.session;

public abstract class TokenPair {

	public final String key;
	public final String secret;

	public TokenPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}

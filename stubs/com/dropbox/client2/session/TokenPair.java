// Stand-in for the Dropbox SDK, written for this app: the "server" is a local folder (see DropboxAPI).
package com.dropbox.client2.session;

public abstract class TokenPair {

	public final String key;
	public final String secret;

	public TokenPair(String key, String secret) {
		if(key == null || secret == null)
			throw new IllegalArgumentException("key and secret must not be null");
		this.key = key;
		this.secret = secret;
	}
}

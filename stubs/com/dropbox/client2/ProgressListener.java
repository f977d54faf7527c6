// Stand-in for the Dropbox SDK, written for this app: the "server" is a local folder (see DropboxAPI).
package com.dropbox.client2;

public abstract class ProgressListener {

	/** Called while a transfer runs with the bytes moved so far and the total. */
	public abstract void onProgress(long bytes, long total);
}

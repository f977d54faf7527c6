// Stand-in for the Dropbox SDK, written for this app: the "server" is a local folder (see DropboxAPI).
package com.dropbox.client2.exception;

public class DropboxFileSizeException extends DropboxException {

	private static final long serialVersionUID = 1L;

	public DropboxFileSizeException(String message) {
		super(message);
	}
}

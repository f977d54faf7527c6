// Stand-in for the Dropbox SDK, written for this app: the "server" is a local folder (see DropboxAPI).
package com.dropbox.client2.exception;

import java.io.IOException;

public class DropboxIOException extends DropboxException {

	private static final long serialVersionUID = 1L;

	public DropboxIOException(IOException cause) {
		super(String.valueOf(cause.getMessage()), cause);
	}
}

// Stand-in for the Dropbox SDK, written for this app: the "server" is a local folder (see DropboxAPI).
package com.dropbox.client2.exception;

/**
 * An error answered by the server: an HTTP-like status code plus the error text.
 */
public class DropboxServerException extends DropboxException {

	private static final long serialVersionUID = 1L;

	public static final int _401_UNAUTHORIZED = 401;
	public static final int _403_FORBIDDEN = 403;
	public static final int _404_NOT_FOUND = 404;
	public static final int _507_INSUFFICIENT_STORAGE = 507;

	public static final class Body {
		/** Text for developers. */
		public final String error;
		/** Text meant for the user; may be null. */
		public final String userError;

		public Body(String error, String userError) {
			this.error = error;
			this.userError = userError;
		}
	}

	public final int error;
	public final Body body;

	public DropboxServerException(int error, String errorText) {
		super(error + ": " + errorText);
		this.error = error;
		this.body = new Body(errorText, null);
	}
}

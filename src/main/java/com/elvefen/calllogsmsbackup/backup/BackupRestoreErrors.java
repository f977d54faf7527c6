/*
 * Defines integer error codes for backup and restore, turns each code into a localized message
 * from the app resources, and raises failures as a plain Exception whose message is that text.
 * Callers such as BackupStorageInfo.getStorage pass a code to throwException, and other code can
 * show the same text through getErrorText. The codes hold no other state, so a new code needs both
 * a constant and a switch case, or it reads as the unknown message.
 */
package com.elvefen.calllogsmsbackup.backup;

import android.content.res.Resources;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.activity.CallLogApplication;
import com.elvefen.calllogsmsbackup.util.GUIWrapperUtil;

public final class BackupRestoreErrors {
	/*
	 * ERROR types
	 */
	public final static class ErrorType {
		/**
		 * ERROR_UNKNOWN has no case of its own in getErrorText and reaches the default branch,
		 * like any unlisted value.
		 */
		public final static int ERROR_UNKNOWN = -1;		
		public final static int ERROR_INVALID_PARAM = 0;
		public final static int ERROR_INVALID_STORE = 1;
		public final static int ERROR_FAILED_WRITE = 2;
		public final static int ERROR_FAILED_READ = 3;
		public final static int ERROR_INVALID_OPERATION = 4;		
		public final static int ERROR_FAILED_GETFILES = 5;
		public final static int ERROR_FAILED_DELETEFILE = 6;
		public final static int ERROR_NOT_AUTH = 7;
		public final static int ERROR_FAILED_AUTH_DROPBOX = 8;
		public final static int ERROR_INVALID_ACCOUNT = 9;
		public final static int ERROR_CONNECTION_TIMEOUT = 10;
		public final static int ERROR_FILENOTFOUND = 11;
		public final static int ERROR_EXTERNALSTORAGE_NOTAVAILABLE = 12;
	}

	/*
	 * Get string format of ERROR type
	 */
	public static final String getErrorText(final int errorType)
	{
		String errorMesage = null;
		final Resources resources = CallLogApplication.getAppResources();
		
		// Each case looks up one string resource, and the default covers every other code, so 13
		// or -1 both give the unknown-error text.
		switch(errorType)
		{
			case ErrorType.ERROR_FAILED_WRITE:
				errorMesage = resources.getString(R.string.err_failed_write_backup);
				break;
			case ErrorType.ERROR_FAILED_READ:
				errorMesage = resources.getString(R.string.err_failed_read_backup);
				break;
			case ErrorType.ERROR_INVALID_PARAM:
				errorMesage = resources.getString(R.string.err_invalid_param);
				break;
			case ErrorType.ERROR_INVALID_STORE:
				errorMesage = resources.getString(R.string.err_invalid_store);
				break;
			case ErrorType.ERROR_INVALID_OPERATION:
				errorMesage = resources.getString(R.string.err_invalid_operation);
				break;
			case ErrorType.ERROR_FAILED_GETFILES:
				errorMesage = resources.getString(R.string.err_failed_getfiles);
				break;
			case ErrorType.ERROR_FAILED_DELETEFILE:
				errorMesage = resources.getString(R.string.err_failed_deletefile);
				break;
			case ErrorType.ERROR_NOT_AUTH:
				errorMesage = resources.getString(R.string.err_not_auth);
				break;
			case ErrorType.ERROR_FAILED_AUTH_DROPBOX:
				errorMesage = resources.getString(R.string.err_failed_auth_dropbox);
				break;
			case ErrorType.ERROR_INVALID_ACCOUNT:
				errorMesage = resources.getString(R.string.err_invalid_account_google);
				break;
			case ErrorType.ERROR_CONNECTION_TIMEOUT:
				errorMesage = resources.getString(R.string.err_connection_timeout);
				break;
			case ErrorType.ERROR_FILENOTFOUND:
				errorMesage = resources.getString(R.string.err_filenotfound);
				break;
			case ErrorType.ERROR_EXTERNALSTORAGE_NOTAVAILABLE:
				errorMesage = resources.getString(R.string.err_no_external_storage);
				break;
			// unknown type
			default:
				errorMesage = resources.getString(R.string.err_unknown);
				break;
		}
		
		return errorMesage;
	}
	
	/*
	 * Throws new Exception with ERROR type and optional-text message
	 */
	public static final void throwException(final int errorType, final String message) throws Exception
	{
		String errorMesage = getErrorText(errorType);		
		// Extra text is added on a new line after the coded message only when it is non-null and
		// non-empty. For example, ERROR_FILENOTFOUND with a path yields the not-found text, a line
		// break, then the path.
		if(message != null && message.length() > 0)
		{
			errorMesage += GUIWrapperUtil.newLine() + message;
		}
		
		// The exception is a generic Exception, so catchers can tell codes apart only by the
		// message text, not by type.
		throw new Exception(errorMesage);
	}
}

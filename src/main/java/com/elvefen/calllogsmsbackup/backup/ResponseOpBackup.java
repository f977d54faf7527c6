/*
 * Holds the outcome of an operation and shows it to the user. The base class keeps the success
 * flag, the cancel flag and the error text, and shows an error dialog only on failure. Subclasses
 * add the data each operation returns. BackupRestore also decides when a canceled run still counts
 * as a partial success.
 */
package com.elvefen.calllogsmsbackup.backup;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.elvefen.calllogsmsbackup.core.LogManager;
import com.elvefen.calllogsmsbackup.core.SMSManager;
import com.elvefen.calllogsmsbackup.dialog.MessageDlg;
import com.elvefen.calllogsmsbackup.dialog.MessageFragmentDlg;

import java.util.ArrayList;

public class ResponseOpBackup {

	/**
	 * Starts true, so an operation that never clears it is reported as succeeded.
	 */
	public boolean mSucceedd = true;
	
	public boolean mCanceled = false;
	
	public String mErrorDescription = "";

	/**
	 * Only FragmentActivity and plain Activity contexts get a dialog, checked in that order
	 * because a FragmentActivity is also an Activity; other contexts show nothing.
	 */
	public void displayResult(Context context, RequestOpBackup request) {
		if (!mSucceedd) {
			if (FragmentActivity.class.isAssignableFrom(context.getClass())) {
				MessageFragmentDlg.showOperationError((FragmentActivity) context, request, mCanceled, mErrorDescription);
			} else if (Activity.class.isAssignableFrom(context.getClass())) {
				MessageDlg.showOperationError((Activity) context, request, mCanceled, mErrorDescription);
			}
		}
	}
	
	public static final class BackupRestore extends ResponseOpBackup {
		public int mTotalCallLog = 0;
		
		public int mSucceededCallLog = 0;
		
		public int mExistCallLog = 0;
		
		public int mTotalSMS = 0;
		
		public int mSucceededSMS = 0;
		
		public int mExistSMS = 0;
		
		public BackupRestore() {
		}
		
		/**
		 * A canceled restore that saved at least one call log or SMS falls through to the success
		 * dialog with its partial counts, for example 5 call logs and 0 SMS. A canceled backup, or
		 * a cancel with nothing saved, shows the error dialog.
		 */
		@Override
		public final void displayResult(Context context, RequestOpBackup request) {
			if (!mSucceedd) {
				if (!mCanceled) {
					super.displayResult(context, request);
					return;
				} else {
					boolean nothingSucceeded = false;
					if (mSucceededCallLog == 0 && mSucceededSMS == 0) {
						nothingSucceeded = true;
					}

					if (nothingSucceeded || request.mOperationType == RequestOpBackup.OperationType.OP_BACKUP_NEW
							|| request.mOperationType == RequestOpBackup.OperationType.OP_BACKUP_ARCHIVE) {
						super.displayResult(context, request);
						return;
					}
				}
			} else {
				if (request.mOperationType == RequestOpBackup.OperationType.OP_BACKUP_NEW
						|| request.mOperationType == RequestOpBackup.OperationType.OP_BACKUP_ARCHIVE) {
					// Only a successful new or archive backup records its storage as the last
					// backup.
					if (request.getClass() == RequestOpBackup.Storage.class) {
						RequestOpBackup.Storage backupRequest = (RequestOpBackup.Storage)request;
						DataStorageUtil.setLastBackup(backupRequest.mStorageInfo);
					}
				}
			}
			// The success dialog is shown only for a FragmentActivity context.
			if (FragmentActivity.class.isAssignableFrom(context.getClass())) {
				MessageFragmentDlg.showOperationSuccess((FragmentActivity) context, request, this);
			}
		}
		
	}

	public static final class GetFiles extends ResponseOpBackup {
		
		/**
		 * Null until the file listing sets it, unlike the SMS and call log lists below, which
		 * start empty.
		 */
		public ArrayList<BackupFileInfo> mBackupFiles = null;
		
		public GetFiles() {
		}
		
	}

	public static final class GetSms extends ResponseOpBackup {
		
		public ArrayList<SMSManager.SMSInfo> mSmsList = new ArrayList<SMSManager.SMSInfo>();
		
		public GetSms() {
		}
		
	}

	public static final class GetCallLog extends ResponseOpBackup {
		
		public ArrayList<LogManager.CallLogInfo> mCallLogs = new ArrayList<LogManager.CallLogInfo>();
		
		public GetCallLog() {
		}
		
	}

	public static final class GetStream extends ResponseOpBackup {
		
		public String mStreamFilePath = "";
		
		public GetStream() {
		}
		
	}
	
}

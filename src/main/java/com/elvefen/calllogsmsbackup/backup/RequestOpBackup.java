/*
 * Describes an operation to run: a numeric operation code plus, in each subclass, the data that
 * operation needs. OpAsyncTask reads the code to choose the operation and casts the request to the
 * subclass it expects, so the code and the subclass must match.
 */
package com.elvefen.calllogsmsbackup.backup;

import android.content.res.Resources;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.activity.CallLogApplication;
import com.elvefen.calllogsmsbackup.core.LogManager;
import com.elvefen.calllogsmsbackup.core.SMSManager;

import java.util.ArrayList;
import java.util.Collection;

public class RequestOpBackup {

	/**
	 * Codes are plain ints matched by OpAsyncTask's switch; OP_NOTHING is the unset default and
	 * has no operation.
	 */
	public static final class OperationType {

		public final static int OP_NOTHING = -1;

		public final static int OP_BACKUP_NEW = 0;

		public final static int OP_BACKUP_ARCHIVE = 1;

		public final static int OP_GETFILES = 2;

		public final static int OP_RESTORE = 3;

		public final static int OP_DELETEFILE = 4;

		public final static int OP_GETBACKUP_STREAM = 5;
		
		public final static int OP_GETBACKUP_SMS = 6;

		public final static int OP_GETBACKUP_CALLLOG = 7;
		
		public final static int OP_RESTORE_SMS = 8;
		
		public final static int OP_RESTORE_CALLLOG = 9;
		
		public final static int OP_DELETE_SMS = 10;
		
		public final static int OP_DELETE_CALLLOG = 11;
		
		/**
		 * Maps a code to its localized name from the app resources, used as the progress dialog
		 * title; OP_NOTHING and any unknown code give an empty string.
		 */
		public final static String getOperationName(int operationType) {
			Resources res = CallLogApplication.getAppResources();
			String operationName = "";
			switch (operationType) {
			case OP_BACKUP_NEW:
				operationName = res.getString(R.string.operation_backup_new);
				break;
			case OP_BACKUP_ARCHIVE:
				operationName = res.getString(R.string.operation_backup_archive);
				break;
			case OP_DELETEFILE:
				operationName  = res.getString(R.string.operation_delete_file);
				break;
			case OP_GETBACKUP_CALLLOG:
				operationName = res.getString(R.string.operation_get_backup_callog);
				break;
			case OP_GETBACKUP_SMS:
				operationName = res.getString(R.string.operation_get_backup_sms);
				break;
			case OP_GETBACKUP_STREAM:
				operationName = res.getString(R.string.operation_get_backup_stream);
				break;
			case OP_GETFILES:
				operationName = res.getString(R.string.operation_get_files);
				break;
			case OP_RESTORE:
				operationName = res.getString(R.string.operation_restore);
				break;
			case OP_RESTORE_CALLLOG:
				operationName = res.getString(R.string.operation_restore_callog);
				break;
			case OP_RESTORE_SMS:
				operationName = res.getString(R.string.operation_restore_sms);
				break;
			case OP_DELETE_CALLLOG:
				operationName = res.getString(R.string.operation_delete_callog);
				break;
			case OP_DELETE_SMS:
				operationName = res.getString(R.string.operation_delete_sms);
				break;
			}
			
			return operationName;
		}
	}

	/**
	 * Stays OP_NOTHING unless set; OpAsyncTask rejects unhandled codes with ERROR_INVALID_OPERATION.
	 */
	public int mOperationType = OperationType.OP_NOTHING;
	
	/**
	 * Used for new and archive backups, file listing, restore, file delete, and reading backed-up
	 * SMS, call logs or a stream.
	 */
	public static final class Storage extends RequestOpBackup {

		public BackupStorageInfo mStorageInfo = new BackupStorageInfo();
		
		/**
		 * Both include flags default to true, so a new Storage request covers SMS and call logs
		 * unless the caller clears one.
		 */
		public boolean mIncludeSMS = true;
		
		public boolean mIncludeCallLog = true;

		public Storage() {
		}
	}
	
	/**
	 * Carries the SMS entries for OP_RESTORE_SMS; the list is null until the caller sets it.
	 */
	public static final class SMSList extends RequestOpBackup {
		public ArrayList<SMSManager.SMSInfo> mSmsList = null;

		public SMSList() {
		}
	}

	/**
	 * Carries the call log entries for OP_RESTORE_CALLLOG; null until set.
	 */
	public static final class CallLogs extends RequestOpBackup {
		public ArrayList<LogManager.CallLogInfo> mCallLogs = null;

		public CallLogs() {
		}
	}

	/**
	 * Carries the ids to delete for OP_DELETE_SMS and OP_DELETE_CALLLOG; the OpAsyncTask factory
	 * methods fill it with a HashSet.
	 */
	public static final class CollectionId extends RequestOpBackup {
		public Collection<Integer> mIds = null;

		public CollectionId() {
			
		}
	}
	
}

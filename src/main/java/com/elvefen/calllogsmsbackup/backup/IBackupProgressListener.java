/*
 * Declares the callback a backup or restore job reports through, plus integer codes naming each
 * kind of step: querying, inserting, merging and deleting call logs and SMS, XML and zip reading
 * and writing, and upload and download. onStart, onProgress and onEnd each carry one of these
 * codes, and getTaskName turns a code into a localized label from the app resources. onProgress
 * passes a current count against a total, and isCancel lets the job poll whether the user
 * cancelled.
 */
package com.elvefen.calllogsmsbackup.backup;

import android.content.res.Resources;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.activity.CallLogApplication;

/*
 * Interface for listening progress-info when backup/restore calllog/sms
 */
public interface IBackupProgressListener {
	/*
	 * Task-type
	 */
	public final class TaskType
	{
		/**
		 * Codes run from 0 to 18 with no gaps. Any new code needs its own case in getTaskName, or
		 * it shows no label.
		 */
		public static final int CALLLOG_QUERY = 0;
		public static final int CALLLOG_INSERT = 1;
		public static final int CALLLOG_MERGE = 2;
		public static final int CALLLOG_XMLWRITE = 3;
		public static final int CALLLOG_XMLREAD = 4;
		public static final int SMS_QUERY = 5;
		public static final int SMS_INSERT = 6;
		public static final int SMS_MERGE = 7;
		public static final int SMS_XMLWRITE = 8;
		public static final int SMS_XMLREAD = 9;
		public static final int SMS_REFRESH = 10;
		public static final int UPLOAD = 11;
		public static final int DOWNLOAD = 12;
		public static final int ZIP_WRITE = 13;
		public static final int ZIP_READ = 14;
		public static final int BACKUP_GETFILES = 15;
		public static final int BACKUP_DELETEFILE = 16;
		public static final int SMS_DELETE = 17;
		public static final int CALLLOG_DELETE = 18;
		
		public static final String getTaskName(final int type) {
			// Starts empty, and the switch has no default, so any code outside the listed ones,
			// such as -1 or 19, returns an empty string rather than an error text.
			String taskName = "";
			final Resources res = CallLogApplication.getAppResources();

			switch (type) {
			case TaskType.CALLLOG_QUERY:
				taskName = res.getString(R.string.tasktype_calllog_query);
				break;
			case TaskType.CALLLOG_INSERT:
				taskName = res.getString(R.string.tasktype_calllog_insert);
				break;
			case TaskType.CALLLOG_MERGE:
				taskName = res.getString(R.string.tasktype_calllog_merge);
				break;
			case TaskType.CALLLOG_XMLWRITE:
				taskName = res.getString(R.string.tasktype_calllog_xmlwrite);
				break;
			case TaskType.CALLLOG_XMLREAD:
				taskName = res.getString(R.string.tasktype_calllog_xmlread);
				break;
			case TaskType.SMS_QUERY:
				taskName = res.getString(R.string.tasktype_sms_query);
				break;
			case TaskType.SMS_REFRESH:
				taskName = res.getString(R.string.tasktype_sms_refresh);
				break;
			case TaskType.SMS_INSERT:
				taskName = res.getString(R.string.tasktype_sms_insert);
				break;
			case TaskType.SMS_MERGE:
				taskName = res.getString(R.string.tasktype_sms_merge);
				break;
			case TaskType.SMS_XMLWRITE:
				taskName = res.getString(R.string.tasktype_sms_xmlwrite);
				break;
			case TaskType.SMS_XMLREAD:
				taskName = res.getString(R.string.tasktype_sms_xmlread);
				break;
			case TaskType.UPLOAD:
				taskName = res.getString(R.string.tasktype_upload);
				break;
			case TaskType.DOWNLOAD:
				taskName = res.getString(R.string.tasktype_download);
				break;
			case TaskType.ZIP_WRITE:
				taskName = res.getString(R.string.tasktype_zip_write);
				break;
			case TaskType.ZIP_READ:
				taskName = res.getString(R.string.tasktype_zip_read);
				break;
			case TaskType.BACKUP_GETFILES:
				taskName = res.getString(R.string.tasktype_backup_getfiles);
				break;
			case TaskType.BACKUP_DELETEFILE:
				taskName = res.getString(R.string.tasktype_backup_deletefile);
				break;
			case TaskType.SMS_DELETE:
				taskName = res.getString(R.string.tasktype_sms_delete);
				break;
			case TaskType.CALLLOG_DELETE:
				taskName = res.getString(R.string.tasktype_calllog_delete);
				break;				
			}

			return taskName;
		}
	}
	
	void onStart(final int taskType);
	/**
	 * current and total are plain counts with no range check here. For example, current 30 of
	 * total 120 means a quarter of the work is done.
	 */
	void onProgress(final int taskType, int current, int total);
	void onEnd(final int taskType);
	
	/*
	 * true: user have already pressed [Cancel] button
	 * false: else or on other process
	 */
	boolean isCancel();
}

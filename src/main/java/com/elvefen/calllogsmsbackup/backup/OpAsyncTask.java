/*
 * Runs one backup, restore, listing or delete operation off the UI thread while a progress dialog
 * and a screen wake lock are shown. A static factory calls setContext and then execute.
 * onPreExecute builds the dialog and the lock, and doInBackground picks a BackupRestoreOperation
 * method by the request's operation code and fills mResponse. Then onPostExecute or onCancelled
 * hands that response to evaluateResult. The task passes itself to the operation as the progress
 * listener, so the operation's start, progress and end messages reach the dialog, and the
 * operation can poll isCancel. mResponse and mFinished are read and written by both the worker
 * thread and the UI thread.
 */
package com.elvefen.calllogsmsbackup.backup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.activity.CallLogApplication;
import com.elvefen.calllogsmsbackup.backup.BackupRestoreErrors.ErrorType;
import com.elvefen.calllogsmsbackup.backup.RequestOpBackup.CallLogs;
import com.elvefen.calllogsmsbackup.backup.RequestOpBackup.CollectionId;
import com.elvefen.calllogsmsbackup.backup.RequestOpBackup.OperationType;
import com.elvefen.calllogsmsbackup.backup.RequestOpBackup.SMSList;
import com.elvefen.calllogsmsbackup.backup.RequestOpBackup.Storage;
import com.elvefen.calllogsmsbackup.backup.ResponseOpBackup.BackupRestore;
import com.elvefen.calllogsmsbackup.backup.ResponseOpBackup.GetCallLog;
import com.elvefen.calllogsmsbackup.backup.ResponseOpBackup.GetFiles;
import com.elvefen.calllogsmsbackup.backup.ResponseOpBackup.GetSms;
import com.elvefen.calllogsmsbackup.backup.ResponseOpBackup.GetStream;
import com.elvefen.calllogsmsbackup.core.LogManager;
import com.elvefen.calllogsmsbackup.core.SMSManager;
import com.elvefen.calllogsmsbackup.util.ExceptionHandling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class OpAsyncTask extends AsyncTask<Void, String, Void> implements
		IBackupProgressListener {

	protected Context mContext = null;
	/**
	 * When false, no Cancel button is added and isCancel always answers false, so the operation
	 * runs to its end.
	 */
	protected boolean mCancelable = false;
	protected RequestOpBackup mRequest = null;
	/**
	 * Created by doInBackground to match the operation; the Cancel button may set mCanceled on it
	 * from the UI thread while the worker is still filling it.
	 */
	protected ResponseOpBackup mResponse = null;
	protected PowerManager.WakeLock mWakeLook;
	/**
	 * Set as the last step of doInBackground, also after a caught exception; waitToFinish polls it
	 * so the cancel path can wait for the worker to finish filling mResponse.
	 */
	protected boolean mFinished = false;
	protected ProgressDialog mProgressDialog = null;
	protected IBackupRestoreResponseListener mResponseListener = null;

	/**
	 * Must run before execute, since onPreExecute reads mContext and mRequest; it also clears any
	 * earlier response and finished flag.
	 */
	protected void setContext(Context context, RequestOpBackup request,
			boolean cancelable, IBackupRestoreResponseListener responseListener) {
		mContext = context;
		mRequest = request;
		mCancelable = cancelable;
		mResponseListener = responseListener;
		mResponse = null;
		mFinished = false;
	}

	@Override
	protected void onPreExecute() {
		String title = "";
		if (mRequest != null) {
			title = RequestOpBackup.OperationType.getOperationName(mRequest.mOperationType);
		}
		
		// SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness during the operation;
		// ON_AFTER_RELEASE resets the user activity timer on release, so the screen does not go
		// off at once.
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		mWakeLook = pm.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE, "BackupRestoreOperation");
		mWakeLook.acquire();

		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setTitle(title);
		// Back key and outside taps cannot close the dialog; the only way to stop is the Cancel
		// button below, and only when the task is cancelable.
		mProgressDialog.setCancelable(false);
		if (mCancelable) {
			mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					mContext.getString(R.string.dialog_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (mCancelable) {
								// mResponse is null until doInBackground creates it, so the flag
								// can only be set once the operation has started.
								if (mResponse != null) {
									mResponse.mCanceled = true;
								}

								// true interrupts the worker thread; Android then calls
								// onCancelled instead of onPostExecute.
								cancel(true);
							}
						}
					});
		}
		mProgressDialog.show();

		super.onPreExecute();
	}

	/**
	 * Runs on the UI thread for both a normal end and a cancel: it dismisses the dialog, releases
	 * the wake lock, then reports the response.
	 */
	protected void evaluateResult() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		if (mWakeLook != null) {
			if (mWakeLook.isHeld()) {
				mWakeLook.release();
				mWakeLook = null;
			}
		}
		// A null response means doInBackground never created one, so a generic failure is
		// reported.
		if (mResponse == null) {
			mResponse = new ResponseOpBackup();
			mResponse.mSucceedd = false;
		}

		// A canceled operation never counts as a success, whatever the worker reported.
		if (mResponse.mCanceled) {
			mResponse.mSucceedd = false;
		}
		// With a listener the caller decides how to show the result; without one the response
		// shows its own dialog.
		if (mResponseListener != null) {
			mResponseListener.onOperationFinish(mRequest, mResponse);
		} else {
			mResponse.displayResult(mContext, mRequest);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		evaluateResult();
	}

	/**
	 * Polls mFinished every 100 ms for at most 20 rounds, so the UI thread waits about two seconds
	 * at most; after that, evaluateResult reads whatever mResponse holds.
	 */
	protected void waitToFinish() {
		try {
			for (int i = 0; i < 20; i++) {
				if (!mFinished) {
					Thread.sleep(100);
				} else {
					break;
				}
			}
		} catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		}
	}

	/**
	 * Newer platforms call onCancelled(Result) and older ones onCancelled(); this override does
	 * not call super, so only one of the two runs per cancel.
	 */
	@Override
	protected void onCancelled(Void result) {
		waitToFinish();
		evaluateResult();
	}

	@Override
	protected void onCancelled() {
		waitToFinish();
		evaluateResult();
	}

	/**
	 * The formatted message goes through publishProgress, so onProgressUpdate sets it on the
	 * dialog on the UI thread; formatting failures are logged and swallowed, so progress reporting
	 * cannot stop the operation.
	 */
	@Override
	public void onStart(int taskType) {
		try {
			Resources res = CallLogApplication.getAppResources();
			String message = res.getString(R.string.message_task_start);
			message = String.format(message, IBackupProgressListener.TaskType.getTaskName(taskType));
			publishProgress(message);
		} catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		}
	}

	/**
	 * message_task_progress is filled with the task name, then progress and total, for example 3
	 * and 10 for the third of ten items.
	 */
	@Override
	public void onProgress(int taskType, int progress, int total) {
		try {
			Resources res = CallLogApplication.getAppResources();
			String message = res.getString(R.string.message_task_progress);
			message = String.format(message, IBackupProgressListener.TaskType.getTaskName(taskType), progress, total);
			publishProgress(message);
		} catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		}
	}

	@Override
	public void onEnd(int taskType) {
		try {
			Resources res = CallLogApplication.getAppResources();
			String message = res.getString(R.string.message_task_end);
			message = String.format(message, IBackupProgressListener.TaskType.getTaskName(taskType));
			publishProgress(message);
		} catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		}
	}

	/**
	 * Non-cancelable tasks such as deletes always answer false here, so the operation never stops
	 * early for them.
	 */
	@Override
	public boolean isCancel() {
		if (!mCancelable) {
			return false;
		} else {
			return super.isCancelled();
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// Only the first value is used; each onStart, onProgress or onEnd call publishes exactly
		// one.
		if (values != null) {
			if (values[0] != null) {
				mProgressDialog.setMessage(values[0]);
			}
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// A missing request is raised as ERROR_INVALID_PARAM. Every exception ends in the catch
			// below, which turns it into a failed response.
			if (mRequest == null) {
				BackupRestoreErrors.throwException(ErrorType.ERROR_INVALID_PARAM, null);
			}
			// Each case creates the response subclass the operation fills and casts the request to
			// the subclass it expects; a request of another subclass throws ClassCastException,
			// which the catch turns into a failure.
			switch (mRequest.mOperationType) {
			case OperationType.OP_BACKUP_ARCHIVE:
				mResponse = new BackupRestore();
				BackupRestoreOperation.backupArchive((Storage) mRequest, (BackupRestore)mResponse, this);
				break;
			case OperationType.OP_BACKUP_NEW:
				mResponse = new BackupRestore();
				BackupRestoreOperation.backupNew((Storage) mRequest, (BackupRestore)mResponse, this);
				break;
			case OperationType.OP_DELETE_CALLLOG:
				mResponse = new ResponseOpBackup();
				BackupRestoreOperation.deleteCallLogs((CollectionId)mRequest, mResponse, this);
				break;
			case OperationType.OP_DELETE_SMS:
				mResponse = new ResponseOpBackup();
				BackupRestoreOperation.deleteSmsList((CollectionId)mRequest, mResponse, this);
				break;
			case OperationType.OP_DELETEFILE:
				mResponse = new ResponseOpBackup();
				BackupRestoreOperation.deleteBackupFiles((Storage) mRequest,
						mResponse, this);
				break;
			case OperationType.OP_GETBACKUP_CALLLOG:
				mResponse = new GetCallLog();
				BackupRestoreOperation.getCallLogs((Storage) mRequest,
						(GetCallLog) mResponse, this);
				break;
			case OperationType.OP_GETBACKUP_SMS:
				mResponse = new GetSms();
				BackupRestoreOperation.getSmsList((Storage) mRequest,
						(GetSms) mResponse, this);
				break;
			case OperationType.OP_GETBACKUP_STREAM:
				mResponse = new GetStream();
				BackupRestoreOperation.downloadBackup((Storage) mRequest,
						(GetStream) mResponse, this);
				break;
			case OperationType.OP_GETFILES:
				mResponse = new GetFiles();
				BackupRestoreOperation.getBackupFiles((Storage) mRequest,
						(GetFiles) mResponse, this);
				break;
			case OperationType.OP_RESTORE:
				mResponse = new BackupRestore();
				BackupRestoreOperation.restore((Storage) mRequest,
						(BackupRestore) mResponse, this);
				break;
			case OperationType.OP_RESTORE_CALLLOG:
				mResponse = new BackupRestore();
				BackupRestoreOperation.restoreCallLogs((CallLogs) mRequest,
						(BackupRestore) mResponse, this);
				break;
			case OperationType.OP_RESTORE_SMS:
				mResponse = new BackupRestore();
				BackupRestoreOperation.restoreSmsList((SMSList) mRequest,
						(BackupRestore) mResponse, this);
				break;
			default:
				BackupRestoreErrors.throwException(ErrorType.ERROR_INVALID_OPERATION, null);
				break;

			}

		} catch (Exception e) {
			// The exception message becomes the error text; a response is created here when the
			// failure came before any case created one.
			ExceptionHandling.handleException(e);
			if (mResponse == null) {
				mResponse = new ResponseOpBackup();
			}
			mResponse.mSucceedd = false;
			mResponse.mErrorDescription = e.getMessage();
		}

		// Placed after the catch so it is reached on every path: success, failure or thrown
		// exception.
		mFinished = true;
		return null;
	}

	/**
	 * The caller sets the operation code on the Storage request; the task is cancelable and
	 * reports to the listener when one is given.
	 */
	public static void newBackupRestoreTask(
			RequestOpBackup.Storage request, Context context,
			IBackupRestoreResponseListener responseListener) {
		OpAsyncTask backupTask = new OpAsyncTask();
		backupTask.setContext(context, request, true, responseListener);
		backupTask.execute();
	}

	/**
	 * Restore tasks are cancelable and have no listener, so the response shows its own result
	 * dialog.
	 */
	public static void newRestoreSmsTask(ArrayList<SMSManager.SMSInfo> smsLogs, Context context) {
		RequestOpBackup.SMSList request = new RequestOpBackup.SMSList();
		request.mOperationType = RequestOpBackup.OperationType.OP_RESTORE_SMS;
		request.mSmsList = smsLogs;
		OpAsyncTask task = new OpAsyncTask();
		task.setContext(context, request, true, null);
		task.execute();
	}

	public static void newRestoreCallLogTask(ArrayList<LogManager.CallLogInfo> callLogs, Context context) {
		RequestOpBackup.CallLogs request = new RequestOpBackup.CallLogs();
		request.mOperationType = RequestOpBackup.OperationType.OP_RESTORE_CALLLOG;
		request.mCallLogs = callLogs;
		OpAsyncTask task = new OpAsyncTask();
		task.setContext(context, request, true, null);
		task.execute();
	}

	/**
	 * Delete tasks are not cancelable; copying the ids into a HashSet drops duplicates and keeps
	 * later changes to the caller's collection away from the task.
	 */
	public static void newDeleteSmsTask(Collection<Integer> ids, Context context) {
		RequestOpBackup.CollectionId request = new RequestOpBackup.CollectionId();
		request.mOperationType = RequestOpBackup.OperationType.OP_DELETE_SMS;
		request.mIds = new HashSet<Integer>(ids);
		OpAsyncTask task = new OpAsyncTask();
		task.setContext(context, request, false, null);
		task.execute();
	}

	public static void newDeleteCallLogTask(Collection<Integer> ids, Context context) {
		RequestOpBackup.CollectionId request = new RequestOpBackup.CollectionId();
		request.mOperationType = RequestOpBackup.OperationType.OP_DELETE_CALLLOG;
		request.mIds = new HashSet<Integer>(ids);
		OpAsyncTask task = new OpAsyncTask();
		task.setContext(context, request, false, null);
		task.execute();
	}

}

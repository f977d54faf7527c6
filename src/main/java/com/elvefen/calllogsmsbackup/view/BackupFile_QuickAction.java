/*
 * Popup menu for one backup file, built on QuickActionBase with a fixed layout. The constructor
 * wires five action rows to this class. Each tap closes the popup and then reports an action code,
 * together with the file name given at construction, to the listener set through
 * setOnActionListener. The codes are the int constants on OnActionListener, 3 through 7.
 */
package com.elvefen.calllogsmsbackup.view;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.core.SMSManager;

public final class BackupFile_QuickAction extends QuickActionBase implements
		View.OnClickListener {

	private String mBackupFileName = "";
	private OnActionListener mListener = null;

	public BackupFile_QuickAction(final FragmentActivity context, final String backupFileName) {
		super(context, R.layout.quickaction_backupfile);

		mBackupFileName = backupFileName;

		mRootView.findViewById(R.id.actionRestore).setOnClickListener(this);
		mRootView.findViewById(R.id.actionViewCallLog).setOnClickListener(this);
		mRootView.findViewById(R.id.actionViewSms).setOnClickListener(this);

		mRootView.findViewById(R.id.actionDelete).setOnClickListener(this);
		mRootView.findViewById(R.id.actionExport).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// The popup is closed before the listener check, so every tap dismisses it even when
		// nobody is notified.
		dismiss();

		if (mListener != null) {
			switch (v.getId()) {
			case R.id.actionRestore:
				mListener.onExecute(OnActionListener.acctionRestoreAllBackup, mBackupFileName);
				break;
			case R.id.actionViewSms:
				mListener.onExecute(OnActionListener.actionViewBackupSms, mBackupFileName);
				break;
			case R.id.actionViewCallLog:
				mListener.onExecute(OnActionListener.actionViewBackupCallLog, mBackupFileName);
				break;
			case R.id.actionDelete:
				mListener.onExecute(OnActionListener.acctionDeleteBackup, mBackupFileName);
				break;
			case R.id.actionExport:
				mListener.onExecute(OnActionListener.actionExportBackup, mBackupFileName);
				break;
			}
		}
	}

	public void setOnActionListener(OnActionListener listener) {
		mListener = listener;
	}

	
	public interface OnSmsQuickActionListener {
		void onShowQuickAction(View v, SMSManager.SMSInfo smsInfo, boolean forAllContacts);
	}
	
	/**
	 * Each row maps to one distinct code, so a receiver can switch on actionId alone and use
	 * backupFileName to know which file it applies to.
	 */
	public interface OnActionListener {
		// backup file actions
		int acctionRestoreAllBackup = 3;
		int acctionDeleteBackup = 4;
		int actionExportBackup = 5;
		
		int actionViewBackupSms = 6;
		int actionViewBackupCallLog = 7;

		void onExecute(final int actionId, final String backupFileName);
	}

}

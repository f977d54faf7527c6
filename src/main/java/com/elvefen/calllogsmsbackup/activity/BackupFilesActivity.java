package com.elvefen.calllogsmsbackup.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.adapter.BackupFileListAdapter;
import com.elvefen.calllogsmsbackup.backup.BackupFileInfo;
import com.elvefen.calllogsmsbackup.backup.IBackupRestoreResponseListener;
import com.elvefen.calllogsmsbackup.backup.OpAsyncTask;
import com.elvefen.calllogsmsbackup.backup.RequestOpBackup;
import com.elvefen.calllogsmsbackup.backup.ResponseOpBackup;
import com.elvefen.calllogsmsbackup.defaultsms.SMSDefaultActions;
import com.elvefen.calllogsmsbackup.dialog.RestoreFragmentDlg;
import com.elvefen.calllogsmsbackup.util.ComponentConnector;
import com.elvefen.calllogsmsbackup.util.CustomActions;
import com.elvefen.calllogsmsbackup.util.ExceptionHandling;
import com.elvefen.calllogsmsbackup.view.BackupFile_QuickAction;

import java.util.ArrayList;

/**
 * Lists the backup files of one storage, as set in ComponentConnector.instanceBackup() by the
 * file listing operation, and offers restore, view, delete and export for each file.
 */
public class BackupFilesActivity extends CallLogBaseActivity implements IBackupRestoreResponseListener,
		BackupFile_QuickAction.OnActionListener
{
	private BackupFileListAdapter mAdapter = null;
	
	private BackupFile_QuickAction mQuickAction = null;
	
	// restore waiting for the default SMS app choice (request code 1002)
	private RequestOpBackup.Storage mPendingRequest = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backupfiles);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.main_restore);
		
		mAdapter = new BackupFileListAdapter(getLayoutInflater());
		mAdapter.updateData(ComponentConnector.instanceBackup().getBackupFiles(),
				ComponentConnector.instanceBackup().getStorageInfo().mStorageType);
		
		ListView listView = (ListView)findViewById(R.id.backupFilesList);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				closeQuickAction();
				mQuickAction = new BackupFile_QuickAction(BackupFilesActivity.this, mAdapter.getItem(position).mFileName);
				mQuickAction.setOnActionListener(BackupFilesActivity.this);
				mQuickAction.show(view);
			}
		});
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		closeQuickAction();
	}
	
	private void closeQuickAction()
	{
		if (mQuickAction != null)
		{
			mQuickAction.dismiss();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				break;
				
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	@Override
	public void onExecute(int actionId, String backupFileName)
	{
		switch (actionId)
		{
			case acctionRestoreAllBackup:
				showRestoreFragment(backupFileName);
				break;
			case actionViewBackupSms:
				startOperation(createRequest(RequestOpBackup.OperationType.OP_GETBACKUP_SMS, backupFileName));
				break;
			case actionViewBackupCallLog:
				startOperation(createRequest(RequestOpBackup.OperationType.OP_GETBACKUP_CALLLOG, backupFileName));
				break;
			case acctionDeleteBackup:
				startOperation(createRequest(RequestOpBackup.OperationType.OP_DELETEFILE, backupFileName));
				break;
			case actionExportBackup:
				startOperation(createRequest(RequestOpBackup.OperationType.OP_GETBACKUP_STREAM, backupFileName));
				break;
		}
	}
	
	/**
	 * The request shares the storage info held by the connector, so the viewers show the file
	 * name set here.
	 */
	private RequestOpBackup.Storage createRequest(int operationType, String backupFileName)
	{
		RequestOpBackup.Storage request = new RequestOpBackup.Storage();
		request.mOperationType = operationType;
		request.mStorageInfo = ComponentConnector.instanceBackup().getStorageInfo();
		request.mStorageInfo.mFileName = backupFileName;
		return request;
	}
	
	private void startOperation(RequestOpBackup.Storage request)
	{
		try
		{
			OpAsyncTask.newBackupRestoreTask(request, this, this);
		}
		catch(Exception ex)
		{
			ExceptionHandling.handleException(ex);
		}
	}
	
	private void showRestoreFragment(final String backupFileName)
	{
		final RestoreFragmentDlg dlgFragment = RestoreFragmentDlg.newInstance(backupFileName);
		dlgFragment.setOnChangeListener(new RestoreFragmentDlg.OnChangeListener() {
			@Override
			public void onOk(boolean restoreSms, boolean restoreCallLogs) {
				dlgFragment.dismiss();
				
				RequestOpBackup.Storage request = createRequest(RequestOpBackup.OperationType.OP_RESTORE, backupFileName);
				request.mIncludeSMS = restoreSms;
				request.mIncludeCallLog = restoreCallLogs;
				
				// Android 4.4 and later write SMS only for the default SMS app: the current one is
				// saved, so it can be given back later, and the role is asked for first.
				if (restoreSms && !SMSDefaultActions.isDefaultSms(BackupFilesActivity.this))
				{
					mPendingRequest = request;
					SMSDefaultActions.saveDefaultSmsApp(BackupFilesActivity.this);
					SMSDefaultActions.setDefaultSms(BackupFilesActivity.this, 1002);
				}
				else
				{
					startOperation(request);
				}
			}
			
			@Override
			public void onCancel() {
				dlgFragment.dismiss();
			}
		});
		
		dlgFragment.show(getSupportFragmentManager(), "restoreFragment");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// 1002 is the request code of the default SMS app choice in showRestoreFragment; the
		// restore runs only when the role was given.
		if ((requestCode == 1002) && (mPendingRequest != null))
		{
			if (resultCode == RESULT_OK)
			{
				startOperation(mPendingRequest);
			}
			mPendingRequest = null;
		}
	}
	
	@Override
	public void onOperationFinish(RequestOpBackup request, ResponseOpBackup result)
	{
		try
		{
			// errors, and the counts of a restore, are shown by the response itself
			result.displayResult(this, request);
			// the default SMS role asked for before an SMS restore is offered back at once
			if (request.mOperationType == RequestOpBackup.OperationType.OP_RESTORE)
			{
				SMSDefaultActions.checkIsDefaultSmsApp(this);
			}
			if (result.mSucceedd == true)
			{
				String backupFileName = ((RequestOpBackup.Storage)request).mStorageInfo.mFileName;
				switch (request.mOperationType)
				{
					case RequestOpBackup.OperationType.OP_GETBACKUP_CALLLOG:
						ComponentConnector.instanceLog().setFromBackup(((ResponseOpBackup.GetCallLog)result).mCallLogs);
						startActivity(new Intent(this, CallLogViewActivity.class));
						break;
						
					case RequestOpBackup.OperationType.OP_GETBACKUP_SMS:
						ComponentConnector.instanceSms().setFromBackup(((ResponseOpBackup.GetSms)result).mSmsList);
						startActivity(new Intent(this, SmsViewActivity.class));
						break;
						
					case RequestOpBackup.OperationType.OP_DELETEFILE:
						// the adapter holds the connector's list, so removing the file there
						// removes its row
						ArrayList<BackupFileInfo> backupFiles = ComponentConnector.instanceBackup().getBackupFiles();
						for (int i = 0; i < backupFiles.size(); i++)
						{
							if (backupFiles.get(i).mFileName.equals(backupFileName))
							{
								backupFiles.remove(i);
								break;
							}
						}
						mAdapter.notifyDataSetChanged();
						break;
						
					case RequestOpBackup.OperationType.OP_GETBACKUP_STREAM:
						CustomActions.actionExportBackup(this, backupFileName,
								((ResponseOpBackup.GetStream)result).mStreamFilePath);
						break;
				}
			}
		}
		catch(Exception ex)
		{
			ExceptionHandling.handleException(ex);
		}
	}
}

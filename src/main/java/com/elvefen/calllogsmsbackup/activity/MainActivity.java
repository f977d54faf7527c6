/*
 * The main screen starts new backups, archive backups and restores, and opens views of the phone's
 * call log and SMS. Each backup or restore button goes through showSelectStoreFragment, which
 * builds a request from the default storage or lets the user pick a storage in a dialog.
 * selectStoreResponse then keeps the request in mPendingRequest and either starts it at once or
 * first opens ExtStorageAuthActivity, whose result in onActivityResult resumes it.
 * startPendingRequest hands the request to OpAsyncTask, and onOperationFinish handles the outcome.
 * The monitor service is started or stopped depending on
 * ComponentConnector.isActivityRegistered().
 */
package com.elvefen.calllogsmsbackup.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.backup.BackupStorageInfo;
import com.elvefen.calllogsmsbackup.backup.BackupStorageInfo.StorageType;
import com.elvefen.calllogsmsbackup.backup.DataStorageUtil;
import com.elvefen.calllogsmsbackup.backup.IBackupRestoreResponseListener;
import com.elvefen.calllogsmsbackup.backup.OpAsyncTask;
import com.elvefen.calllogsmsbackup.backup.RequestOpBackup;
import com.elvefen.calllogsmsbackup.backup.RequestOpBackup.OperationType;
import com.elvefen.calllogsmsbackup.backup.ResponseOpBackup;
import com.elvefen.calllogsmsbackup.backup.StorageBase;
import com.elvefen.calllogsmsbackup.backup.StorageBase.AuthState;
import com.elvefen.calllogsmsbackup.backup.StoragePhone;
import com.elvefen.calllogsmsbackup.defaultsms.SMSDefaultActions;
import com.elvefen.calllogsmsbackup.dialog.MessageFragmentDlg;
import com.elvefen.calllogsmsbackup.dialog.SelectStoreFragmentDlg;
import com.elvefen.calllogsmsbackup.service.MonitorService;
import com.elvefen.calllogsmsbackup.util.ComponentConnector;
import com.elvefen.calllogsmsbackup.util.ExceptionHandling;
import com.elvefen.calllogsmsbackup.util.GUIWrapperUtil;

public class MainActivity extends CallLogBaseActivity implements IBackupRestoreResponseListener {
	
	/**
	 * The request waiting to be started, or null when none is pending. selectStoreResponse sets
	 * it, startPendingRequest clears it after creating the task, and each new button click resets
	 * it.
	 */
	private RequestOpBackup.Storage mPendingRequest = null;
	
	/**
	 * True only on API 19 and above, and only until the first onResume has run the default-SMS
	 * check, so the check runs once per activity instance.
	 */
	private boolean mCheckIsDefaultSmsApp = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // The registration state is read before super.onCreate runs. A false value is taken as the
        // first start and starts the monitor service.
        boolean activityRegistered = ComponentConnector.isActivityRegistered();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        if (activityRegistered == false)
        {
        	//first start -> start monitor service
	        startMonitorService();
        }
        
        updateLastBackup();
        
        // On KitKat (API 19) and later, the default-SMS check is left to onResume. On older
        // versions the default-SMS actions are disabled right away.
        mCheckIsDefaultSmsApp = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
        
        if (mCheckIsDefaultSmsApp == false)
        {
        	//<= API18
        	SMSDefaultActions.disableDefaultSmsApp();
        }
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.mainactivity_option_menu, menu);
        
       
    	MenuItem menuSettingsButton = menu.findItem(R.id.menuitem_settings_button);
    	// The settings button is shown only on devices that hasMenuButton reports as having a menu
    	// key. Both settings items open SettingsActivity.
    	menuSettingsButton.setVisible(hasMenuButton());
        
        return true;
    }
	
	@SuppressLint("NewApi")
    public final boolean hasMenuButton()
    {
        // Stays true if the lookup throws. Below API 14 the result comes from the version alone:
        // API 10 gives true and API 12 gives false. From API 14 on, ViewConfiguration decides.
        boolean hasMenuButton = true;
        try 
        {
           if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
           {
               //menu button available prior 3.0
               hasMenuButton = (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB);
           }
           else
           {
               hasMenuButton = ViewConfiguration.get(this).hasPermanentMenuKey();
           }
        }
        catch(Exception ex)
        {
           ExceptionHandling.handleException(ex);
        }
        return hasMenuButton;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled = true;
        
	    switch (item.getItemId()) 
	    {
	    	case R.id.menuitem_settings_button:
	        // Falls through from menuitem_settings_button, so both ids are handled the same way.
	        case R.id.menuitem_settings:
	            startActivity(new Intent(this, SettingsActivity.class));
	            break;
	            
	        case R.id.menuitem_about:
	        	startActivity(new Intent(this, AboutActivity.class));
	            break;
	            
	        default:
	            handled =  super.onOptionsItemSelected(item);
	    }
	    return handled;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Each resume clears the backup sources, file list and storage info held in
		// ComponentConnector, which onOperationFinish fills before opening BackupFilesActivity.
		removeBackupReferences();
		
		if (mCheckIsDefaultSmsApp)
		{
			//this allows selection in default sms app choose list
			SMSDefaultActions.checkIsDefaultSmsApp(this);
			// Cleared so later resumes skip the check.
			mCheckIsDefaultSmsApp = false;
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The service is stopped only if no activity is registered once this one's destruction has
		// run.
		if (ComponentConnector.isActivityRegistered() == false)
		{
			stopMonitorService();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode)
		{
			// RQC_EXTSTORAGEAUTH_ACTIVITY is the request code used to start ExtStorageAuthActivity in
			// selectStoreResponse.
			case ExtStorageAuthActivity.RQC_EXTSTORAGEAUTH_ACTIVITY:
			{
				// Stays STORAGE_UNKNOWN when no request is pending. It is passed on as the storage type for the
				// error dialog.
				int storageType = StorageType.STORAGE_UNKNOWN;
				if (mPendingRequest != null)
				{
					storageType = mPendingRequest.mStorageInfo.mStorageType;
				}
				
				// A cancelled result, or one without data, shows a connection error with no
				// message. The pending request is not cleared here; the next button click drops
				// it.
				if ((resultCode == RESULT_OK) && (data != null))
				{
					boolean succeedd = data.getBooleanExtra(ExtStorageAuthActivity.RES_AUTH_OK, false);
					if (succeedd == true)
					{
						startPendingRequest();
					}
					else
					{
						MessageFragmentDlg.showConnectionError(this, storageType, 
								data.getStringExtra(ExtStorageAuthActivity.RES_AUTH_MESSAGE));
					}
				}
				else
				{
					MessageFragmentDlg.showConnectionError(this, storageType, null);
				}
				break;
			}
		}
	
	}
	
	protected void startMonitorService()
    {
        try
        {
        	//start monitor service
            Intent serviceIntent = new Intent(this, MonitorService.class);
            // Any failure to start the service is passed to ExceptionHandling and the activity
            // carries on.
            startService(serviceIntent);
        }
        catch(Exception ex)
        {
            ExceptionHandling.handleException(ex);
        }
    }
    
    protected void stopMonitorService()
    {
        try
        {
            Intent service = new Intent(this, MonitorService.class);
            stopService(service);
        }
        catch(Exception ex)
        {
           ExceptionHandling.handleException(ex);
        }
    }

	/**
	 * Clears four references in order. If one call throws, the remaining ones are skipped and the
	 * exception goes to ExceptionHandling.
	 */
	protected void removeBackupReferences()
	{
		try
		{
			ComponentConnector.instanceSms().setFromBackup(null);
			ComponentConnector.instanceLog().setFromBackup(null);
			ComponentConnector.instanceBackup().setBackupFiles(null);
			ComponentConnector.instanceBackup().setStorageInfo(null);
		}
		catch(Exception ex)
		{
			ExceptionHandling.handleException(ex);
		}
	}
	
	
	//on clicks
	public void onBackupNew(View v)
	{
		// The three button handlers differ only in the operation type passed on: new backup,
		// archive backup, or fetching the file list for a restore.
		showSelectStoreFragment(OperationType.OP_BACKUP_NEW);
	}
	
	public void onBackupArchive(View v)
	{
		showSelectStoreFragment(OperationType.OP_BACKUP_ARCHIVE);
	}
	
	public void onRestore(View v)
	{
		showSelectStoreFragment(OperationType.OP_GETFILES);
	}
	
	protected void showSelectStoreFragment(int operationType)
	{
		// Dropped so a request left over from a failed or cancelled authorization cannot start
		// later.
		mPendingRequest = null;
		try
		{ 
			//check if default storage is defined
			BackupStorageInfo defaultStorage = DataStorageUtil.getDefaultStorage();
			// A storage type of STORAGE_UNKNOWN means no default storage is set, so the user picks one in the
			// dialog.
			if (defaultStorage.mStorageType != StorageType.STORAGE_UNKNOWN)
			{
				//default backup location... 
				RequestOpBackup.Storage request = new RequestOpBackup.Storage();
				
				request.mOperationType = operationType;
				request.mIncludeSMS = true;
				request.mIncludeCallLog = true;
				// This shares the object held in defaultStorage, so the file name set below is
				// written into it.
				request.mStorageInfo = defaultStorage;
				
				//create file names
				if (request.mOperationType == OperationType.OP_BACKUP_NEW)
				{
					// A new backup and an archive backup each get their own generated file name.
					// OP_GETFILES keeps the file name held by the default storage.
					request.mStorageInfo.mFileName = BackupStorageInfo.getBackupNewFileName();
				}
				if (request.mOperationType == OperationType.OP_BACKUP_ARCHIVE)
				{
					request.mStorageInfo.mFileName = BackupStorageInfo.getBackupAppendFileName();
				}
				
				// With a default storage the dialog is skipped, and both SMS and the call log are
				// included.
				selectStoreResponse(request);
			}
			else
			{ 
				//show dlg 
				final SelectStoreFragmentDlg dlgFragment = SelectStoreFragmentDlg.newInstance(operationType);
				dlgFragment.setOnChangeListener(new SelectStoreFragmentDlg.OnChangeListener() {
					@Override
					public void onOk(RequestOpBackup.Storage request) {
						// The dialog is dismissed before the request goes on. On cancel, nothing
						// becomes pending.
						dlgFragment.dismiss();
						
						selectStoreResponse(request);
					}
					
					@Override
					public void onCancel() {
						dlgFragment.dismiss();
					}
				});
				
				dlgFragment.show(getSupportFragmentManager(), "selectStoreFragment");
			}
		}
		catch(Exception ex)
		{
			ExceptionHandling.handleException(ex);
		}
	}
	
	public void onViewCallLog(View v)
	{
		try
		{
			//call log from phone
			ComponentConnector.instanceLog().setFromPhone();
			
			// The call log source is switched to the phone before the view opens, so it does not
			// show backup data.
			startActivity(new Intent(this, CallLogViewActivity.class));
		}
		catch(Exception ex)
		{
			ExceptionHandling.handleException(ex);
		}
	}
	
	public void onViewSms(View v)
	{
		try
		{
			//sms from phone
			ComponentConnector.instanceSms().setFromPhone();
			
			startActivity(new Intent(this, SmsViewActivity.class));
		}
		catch(Exception ex)
		{
			ExceptionHandling.handleException(ex);
		}
	}
	
	private void selectStoreResponse(RequestOpBackup.Storage request)
	{
		try
		{
			// OP_NOTHING requests are ignored, and so are storage types for which getInstance
			// returns null.
			if (request.mOperationType != OperationType.OP_NOTHING)
			{
				StorageBase storage = StorageBase.getInstance(request.mStorageInfo.mStorageType);
				if (storage != null)
				{
					// Phone storage needs its backup folder created first. If that fails,
					// only the error is shown and nothing becomes pending.
					if ((storage.getStorageType() == StorageType.STORAGE_PHONE) &&
								(StoragePhone.createBackupPath(request.mStorageInfo.mFilePath) == false))
					{
						//error msg
						MessageFragmentDlg.show(this, getString(R.string.err_dlg_access_path), 
								request.mStorageInfo.mFilePath);
					}
					else
					{
						//check if auth required
						mPendingRequest = request;
						// Any state other than STATE_DONE_OK goes through ExtStorageAuthActivity.
						// mPendingRequest is set before this so onActivityResult can resume it.
						if (storage.getAuthState() != AuthState.STATE_DONE_OK)
						{
							Intent intent = new Intent(this, ExtStorageAuthActivity.class);
							intent.putExtra(ExtStorageAuthActivity.REQ_STORAGE_TYPE, request.mStorageInfo.mStorageType);
							startActivityForResult(intent, ExtStorageAuthActivity.RQC_EXTSTORAGEAUTH_ACTIVITY);
						}
						else
						{
							//ok, already authenticated, start operation
							startPendingRequest();
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			ExceptionHandling.handleException(ex);
		}
	}
	
	private void startPendingRequest()
	{
		try
		{
			if (mPendingRequest != null)
			{
				// Cleared right after the task is created, so a second call finds nothing to
				// start.
				OpAsyncTask.newBackupRestoreTask(mPendingRequest, this, this);
				mPendingRequest = null;
			}
		}
		catch(Exception ex)
		{
			ExceptionHandling.handleException(ex);
		}
	}
	
	@Override
	public void onOperationFinish(RequestOpBackup request, ResponseOpBackup result) 
	{
		try
		{
			// The result is shown whether or not the operation succeeded. Only successful results
			// go on to the steps below.
			result.displayResult(this, request);
			if (result.mSucceedd == true)
			{
				//set as last backup - if new/append backup
				if ((request.mOperationType == OperationType.OP_BACKUP_NEW) || 
							(request.mOperationType == OperationType.OP_BACKUP_ARCHIVE))
				{
					// Only storage requests carry a BackupStorageInfo to remember as the last
					// backup. The label is refreshed right after it is saved.
					if ((request != null) && (request.getClass() == RequestOpBackup.Storage.class))
					{
						DataStorageUtil.setLastBackup(((RequestOpBackup.Storage)request).mStorageInfo);
						updateLastBackup();
					}
				}
				
				//display (maybe empty) list of backup files
				if (request.mOperationType == OperationType.OP_GETFILES)
				{
					//set list
					ComponentConnector.instanceBackup().setBackupFiles(((ResponseOpBackup.GetFiles)result).mBackupFiles);
					// Stored alongside the file list just set. Both are cleared by
					// removeBackupReferences when this activity next resumes.
					ComponentConnector.instanceBackup().setStorageInfo(((RequestOpBackup.Storage)request).mStorageInfo);
					
					//start activity and display list
					startActivity(new Intent(this, BackupFilesActivity.class));
				}
			}
		}
		catch(Exception ex)
		{
			ExceptionHandling.handleException(ex);
		}
	}

    private final void updateLastBackup()
    {
    	try
    	{
    		TextView txtLastBackup = (TextView)findViewById(R.id.lastBackup);
    		
    		DataStorageUtil.LastBackup lastBackup = DataStorageUtil.getLastBackup();
    		if (lastBackup == null)
    		{
    			// With no recorded backup, the label is hidden rather than left empty.
    			txtLastBackup.setVisibility(View.GONE);
    		}
    		else
    		{
    			txtLastBackup.setVisibility(View.VISIBLE);
    			txtLastBackup.setText(GUIWrapperUtil.getLastBackup(lastBackup));
    		}
    	}
    	catch(Exception ex)
    	{
    		ExceptionHandling.handleException(ex);
    	}
    }
}

/*
 * Connects to the storage chosen by the REQ_STORAGE_TYPE extra while a progress dialog with a
 * Cancel button is shown, then returns the result to the caller. onCreate picks the storage
 * singleton and resets its auth state, and onResume starts the state machine. State changes reach
 * NotifyChangeHandler as messages whose what is an AuthState value, and each one runs the next
 * storage step or finishes. onActivityResult feeds account picker and authorization results back
 * in. The result code is always RESULT_OK; success is carried in RES_AUTH_OK and error text in
 * RES_AUTH_MESSAGE.
 */
package com.elvefen.calllogsmsbackup.activity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.backup.BackupRestoreErrors;
import com.elvefen.calllogsmsbackup.backup.BackupRestoreErrors.ErrorType;
import com.elvefen.calllogsmsbackup.backup.BackupStorageInfo.StorageType;
import com.elvefen.calllogsmsbackup.backup.StorageBase;
import com.elvefen.calllogsmsbackup.backup.StorageBase.AuthState;
import com.elvefen.calllogsmsbackup.backup.StorageDropBox;
import com.elvefen.calllogsmsbackup.backup.StorageGoogleDrive;
import com.elvefen.calllogsmsbackup.backup.StoragePhone;

import java.lang.ref.WeakReference;

public class ExtStorageAuthActivity extends Activity {

	// Request 
	public static final int RQC_EXTSTORAGEAUTH_ACTIVITY = 1001;
	public static final String REQ_STORAGE_TYPE	= "elvefen.calllogmanager.REQ_STORAGE_TYPE";
	// Response
	public static final String RES_AUTH_OK	= "elvefen.calllogmanager.RES_AUTH_OK";
	public static final String RES_AUTH_MESSAGE	= "elvefen.calllogmanager.RES_AUTH_MESSAGE";
	private StorageBase mExtStorage;
	/**
	 * Created with the activity; holds it weakly so that pending messages do not keep it alive.
	 */
	private final NotifyChangeHandler mNotifyChangeState = new NotifyChangeHandler(this); 
	private ProgressDialog mProgressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // new storage
        switch (getIntent().getIntExtra(REQ_STORAGE_TYPE, StorageType.STORAGE_UNKNOWN)) {
        case StorageType.STORAGE_PHONE:
        	mExtStorage = StoragePhone.instance();
        	break;
        case StorageType.STORAGE_DROPBOX:
        	mExtStorage = StorageDropBox.instance();
        	break;
        case StorageType.STORAGE_GOOGLEDRIVE:
        	mExtStorage = StorageGoogleDrive.instance();
        	break;
        default:
    		// An unknown storage type finishes at once with failure and an invalid-store error
    		// text.
    		finishAndReturnInternal(false, BackupRestoreErrors.getErrorText(ErrorType.ERROR_INVALID_STORE));
    		return;
        }
        // set the storage to default
        mExtStorage.setAuthState(AuthState.STATE_NONE, null);
        // Progress
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(mExtStorage.getStorageName());
        mProgressDialog.setMessage(getString(R.string.operation_connect));
        // Back and outside touches cannot dismiss the dialog, so the Cancel button is the only way
        // out.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
        	@Override
            public void onClick(DialogInterface dialog, int which) {
        		// Cancelling stops a pending connection check and returns failure with a canceled
        		// message.
        		if (mExtStorage != null)
        			mExtStorage.cancelCheckConnection();
        		// close activity
        		finishAndReturnInternal(false, getString(R.string.err_operation_canceled));
        	}
        });
        // The screen stays on while the dialog is shown.
        mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mProgressDialog.show();
	}

	public StorageBase getExtStorage() {
		return mExtStorage;
	}
	
	/**
	 * Dismisses the dialog before finishing.
	 */
	public void finishAndReturnInternal(boolean authenticated, String message) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		Intent returnIntent = new Intent();
		returnIntent.putExtra(RES_AUTH_OK, authenticated);
		returnIntent.putExtra(RES_AUTH_MESSAGE, message);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	public void finishAndReturn(final boolean authenticated, final String message) {
		// The Handler binds to the calling thread's looper, and the finish runs 100 ms later on
		// it.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		    public void run() {
		    	finishAndReturnInternal(authenticated, message);
		    }
		}, 100);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// resume changed, do authentication
		if (mExtStorage.getAuthState() == AuthState.STATE_NONE)
			mExtStorage.setAuthState(AuthState.STATE_INIT_SESION, mNotifyChangeState);
		// resumed, check authentication, e.g. DropBox does a redir to the app
		else if ((mExtStorage.getStorageType() == StorageType.STORAGE_DROPBOX) && (mExtStorage.getAuthState() == AuthState.STATE_WAIT_AUTHENTIFICATION)) {
			mExtStorage.setAuthState(AuthState.STATE_CHECK_AUTHENTIFICATION, mNotifyChangeState);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// response for accountName
		if (requestCode == StorageGoogleDrive.RQS_ACCOUNT_PICKER) {
			String accountName = null;
			// A null data intent gives a null account name, which is still passed to the storage.
			if (data != null)
				accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			mExtStorage.setAccountName(accountName, this, mNotifyChangeState);
		}
		// response for authorization
		if (requestCode == StorageGoogleDrive.RQS_REQUEST_AUTHORIZATION) {
			// A successful authorization moves to STATE_CHECK_CONNECTION. Anything else moves
			// to STATE_DONE_FAILED.
			if (resultCode == Activity.RESULT_OK)
				mExtStorage.setAuthState(AuthState.STATE_CHECK_CONNECTION, mNotifyChangeState);
			else
				mExtStorage.setAuthState(AuthState.STATE_DONE_FAILED, mNotifyChangeState);
		}
	}

	private static class NotifyChangeHandler extends Handler{ 
	    private final WeakReference<ExtStorageAuthActivity> mActivity; 

	    public NotifyChangeHandler(ExtStorageAuthActivity activity){ 
	        mActivity = new WeakReference<ExtStorageAuthActivity>(activity);
	    } 

	    @Override 
	    public void handleMessage(Message msg) {
	    	// If the activity was collected, the message is dropped.
	    	ExtStorageAuthActivity activity = mActivity.get(); 
			if (activity != null) {
				StorageBase extStorage = activity.getExtStorage(); 
				// authentication states
				switch (msg.what) {
					case AuthState.STATE_INIT_SESION:
						// Each storage step receives this handler so it can post the next state.
						if (extStorage != null)
							extStorage.initSession(activity, this);
						break;
					case AuthState.STATE_CHECK_AUTHENTIFICATION:
						if (extStorage != null)
							extStorage.checkAuthentication(this);
						break;
					case AuthState.STATE_CHECK_CONNECTION:
						if (extStorage != null)
							extStorage.checkConnection(activity, this);
						break;
					case AuthState.STATE_DONE_OK:
						activity.finishAndReturnInternal(true, null);
						break;
					case AuthState.STATE_DONE_FAILED:
						String lastError = null;
						if (extStorage != null)
							lastError = extStorage.getLastError();
						// Failure finishes through the delayed path, while success in STATE_DONE_OK
						// finishes at once.
						activity.finishAndReturn(false, lastError);
						break;
				}
			}
	    }
	} 
}

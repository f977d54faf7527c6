package com.elvefen.calllogsmsbackup.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.activity.CallLogApplication;
import com.elvefen.calllogsmsbackup.backup.BackupStorageInfo;
import com.elvefen.calllogsmsbackup.backup.DataStorageUtil;
import com.elvefen.calllogsmsbackup.backup.RequestOpBackup;
import com.elvefen.calllogsmsbackup.backup.RequestOpBackup.OperationType;
import com.elvefen.calllogsmsbackup.settings.AppSettings;
import com.elvefen.calllogsmsbackup.util.ExceptionHandling;
import com.elvefen.calllogsmsbackup.util.GUIWrapperUtil;

/**
 * Lets the user pick a storage location for a backup and hands the filled RequestOpBackup.Storage
 * to OnChangeListener.
 */
public final class SelectStoreFragmentDlg extends SherlockDialogFragment 
{
	// Key to read the operation type
	public static final String REQ_OPERATION_TYPE = "elvefen.selectstore.REQ_OPERATION_TYPE";

	// Select request that contains the file location chosen by the user
	private RequestOpBackup.Storage mSelectRequest = new RequestOpBackup.Storage();

	// Empty constructor required for DialogFragment
	public SelectStoreFragmentDlg() {
	}
	
	// Factory constructor for creating a new dialog instance
	public static SelectStoreFragmentDlg newInstance(int operationType) {
		SelectStoreFragmentDlg frag = new SelectStoreFragmentDlg();
		Bundle args = new Bundle();
		args.putInt(REQ_OPERATION_TYPE, operationType);
	    frag.setArguments(args);
			
		return frag;
	}
	
	// Listener for calling fragment
	public interface OnChangeListener
	{
		// Called if backup final location is selected
		void onOk(RequestOpBackup.Storage selectRequest);
		
		// Called if the user canceled the wizard.
		void onCancel();
	}

	// Listener
	private OnChangeListener mListener = null;
	
	public void setOnChangeListener(OnChangeListener listener)
	{
		mListener = listener;
	}
	
	// File path
	private TextView mStoragePathText = null;
	
	/**
	 *  Is called when the fragment is created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Receive the operation type
		mSelectRequest.mOperationType = getArguments().getInt(REQ_OPERATION_TYPE, OperationType.OP_NOTHING); 		

		// Set default file name
		if (mSelectRequest.mOperationType == OperationType.OP_BACKUP_NEW) {
			mSelectRequest.mStorageInfo.mFileName = BackupStorageInfo.getBackupNewFileName();
		}
		// Any other operation type, including the OP_NOTHING used when the argument is missing, leaves the
		// file name as Storage set it.
		if (mSelectRequest.mOperationType == OperationType.OP_BACKUP_ARCHIVE) {
			mSelectRequest.mStorageInfo.mFileName = BackupStorageInfo.getBackupAppendFileName();
		}
	}
	
	/**
	 * Creates the content view of the dialog.
	 */
	@Override	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {					
		
		// Create view from layout
		View view = inflater.inflate(R.layout.dlg_fragment_select_store, container, false);		
		
		// Display file information if creating a new file or appending to existing one
		View backupView = view.findViewById(R.id.storeBackupView);
		// For other operation types mStoragePathText stays null, and the radio listener then skips
		// updating the path text.
		if (mSelectRequest.mOperationType == OperationType.OP_BACKUP_NEW ||
			mSelectRequest.mOperationType == OperationType.OP_BACKUP_ARCHIVE )  {
			backupView.setVisibility(View.VISIBLE);
			
			// Set file name
			((TextView)view.findViewById(R.id.storeBackupName)).setText(mSelectRequest.mStorageInfo.mFileName);
			
			// Get file path text control
			mStoragePathText = ((TextView)view.findViewById(R.id.storeBackupPath));
			
		}
		else {
			backupView.setVisibility(View.GONE);
		}
			
		// Fill the radio group with available data storage
		RadioGroup radioGroup = (RadioGroup)view.findViewById(R.id.storeRadioGroup);
		// This runs after mStoragePathText is set and before the buttons are wired. Checking the
		// default button here fills the request location, so OK never sees an unselected location
		// when there is at least one storage.
		fillStorageLocation(radioGroup, inflater);
		
		// Set ok cancel listener to ok cancel button
		triggerOkCancel(view);
		
		return view;
	}
	
	/**
	 *  Creates the dialog with title and icon.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		
		try {
		    dlg.requestWindowFeature(Window.FEATURE_LEFT_ICON);
	 		dlg.setTitle(getTitle());
    		dlg.setContentView(R.layout.dlg_fragment_select_store);
    		dlg.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_launcher);
		} catch (Exception ex) {
		 	ExceptionHandling.handleException(ex);
		}
		return dlg;
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	}	
	
	// Returns the final data storage to save backup to
	public final RequestOpBackup getSelectRequest()
	{
		// Returns the live request rather than a copy, so later radio changes show up in it.
		return mSelectRequest;
	}
	
	public final String getTitle() {
		return CallLogApplication.getAppResources().getString(R.string.dlg_select_storage_title);
	}
		
	// Fill radiobutton and selection listener for final backup location
	private final void fillStorageLocation(RadioGroup radioGroup, LayoutInflater inflater) 
	{
		Context context = CallLogApplication.getAppContext();
		// This must be the same preferences file and key that the OK handler writes to. Otherwise
		// the last location is never preselected.
		SharedPreferences sharedPrefs = context.getSharedPreferences(AppSettings.SETTINGS_FILE_NAME, 
				 Context.MODE_PRIVATE);	

		// Default data storage
    	String lastLocation = sharedPrefs.getString(context.getString(R.string.settings_bakup_lastlocation_key), "");
		
		// The first button is the fallback. A button whose location equals the saved one replaces
		// it, and if several match, the last one wins. If there is no storage at all, nothing is
		// checked and the request location stays unset.
		RadioButton radioButtonDefault = null;
		
		for (final BackupStorageInfo storageInfo : DataStorageUtil.getAllStorageInfo(false)) {
			// Set text storage path = text radio button
			RadioButton radioButton = (RadioButton)inflater.inflate(R.layout.view_store_radiobutton, null);
			
			// Set first radio button as default choice
			if (null == radioButtonDefault) {
				radioButtonDefault = radioButton;
			}
			
			if (lastLocation.equals(storageInfo.mLocation)) {
				radioButtonDefault = radioButton;
			}
			
			radioButton.setText(storageInfo.mDisplayName);
			
			// Set icon from left
			radioButton.setCompoundDrawablesWithIntrinsicBounds(GUIWrapperUtil.getResStorageType(storageInfo.mStorageType), 0, 0, 0);
		
			// Add listener to radio button (select)
			radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					// Copies four fields from the captured storageInfo. The file name chosen in
					// onCreate is kept.
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			            // If the radiobutton that has changed in state is 
				        // now checked...
						if (isChecked) {
							// Store selected location to request
				            mSelectRequest.mStorageInfo.mFilePath = storageInfo.mFilePath;
				            mSelectRequest.mStorageInfo.mLocation = storageInfo.mLocation;
				            mSelectRequest.mStorageInfo.mDisplayName = storageInfo.mDisplayName;
				            mSelectRequest.mStorageInfo.mStorageType = storageInfo.mStorageType;
				        
				            // Update interface
				            if (null != mStoragePathText) {
				            	mStoragePathText.setText(mSelectRequest.mStorageInfo.mLocation);
				            }
				        }
				    }
				});				
				
			// The button must be inside the RadioGroup before it is checked, so the group keeps
			// only one button selected.
			radioGroup.addView(radioButton);		
		}
		
		// Select default data storage location
		if (null != radioButtonDefault) {
			// setChecked fires the listener above, which copies the default location into the
			// request.
			radioButtonDefault.setChecked(true);
		}
	}
	
	// Attach listener on ok cancel button	
	private final void triggerOkCancel(final View parentView)
	{
		if (null != mListener)
		{
			// Show the ok / cancel button
			parentView.findViewById(R.id.btnDialogContainer).setVisibility(View.VISIBLE); 
			
			parentView.findViewById(R.id.btnDialogOk).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					// Save data store to prefs
					Context context = CallLogApplication.getAppContext();
					SharedPreferences sharedPrefs = context.getSharedPreferences(AppSettings.SETTINGS_FILE_NAME, 
							 Context.MODE_PRIVATE);	
					SharedPreferences.Editor editor = sharedPrefs.edit();
					// Remembers the chosen location so fillStorageLocation preselects it next
					// time. commit writes it before onOk runs.
					editor.putString(context.getString(R.string.settings_bakup_lastlocation_key), mSelectRequest.mStorageInfo.mLocation);
					editor.commit();
						
					// Call listener
					mListener.onOk(mSelectRequest);
				}
			});
			
			parentView.findViewById(R.id.btnDialogCancel).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					mListener.onCancel();
				}
			});			
		}
		else
		{
			// Hide the ok / cancel button
			parentView.findViewById(R.id.btnDialogContainer).setVisibility(View.GONE); 			
		}
	}
}

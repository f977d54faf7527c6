package com.elvefen.calllogsmsbackup.dialog;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.activity.CallLogApplication;
import com.elvefen.calllogsmsbackup.util.ExceptionHandling;

/**
 * Asks which data to restore from the named backup file and reports the choice through
 * OnChangeListener.
 */
public final class RestoreFragmentDlg extends SherlockDialogFragment
{
	// Key to read the file name
	public static final String REQ_FILE_NAME = "elvefen.restore.REQ_FILE_NAME";

	// Empty constructor required for DialogFragment
	public RestoreFragmentDlg() {
	}
	
	// Factory constructor for creating a new dialog instance
	public static RestoreFragmentDlg newInstance(String fileName) {
		RestoreFragmentDlg frag = new RestoreFragmentDlg();
		Bundle args = new Bundle();
		// The file name goes into the arguments, not a field, so it is still there when the
		// framework recreates the fragment with the empty constructor.
		args.putString(REQ_FILE_NAME, fileName); 
	    frag.setArguments(args);
			
		return frag;
	}
	
	// Listener
	private OnChangeListener mListener = null;
	
	// Listener for calling fragment
	public interface OnChangeListener
	{
		/** Is called if the user is ok to restore sms and/or call logs. */
		void onOk(boolean restoreSms, boolean restoreCallLogs);
		
		/** Is called if the user canceled the wizard. */
		void onCancel();
	}
	
	/**
	 * Set this before the view is created: triggerOkCancel reads the listener only once, in
	 * onCreateView. The listener is not kept in the arguments, so it must be set again after the
	 * fragment is recreated.
	 */
	public void setOnChangeListener(OnChangeListener listener)
	{
		mListener = listener;
	}
	
	private String mFileName = null;
	
	/**
	 * Both flags start true and change only through the checkbox listeners.
	 */
	private boolean mIncludeSms = true;
	
	private boolean mIncludeCallLogs = true;
	
	/**
	 *  Is called when the fragment is created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Receive the file name
		mFileName = getArguments().getString(REQ_FILE_NAME); 		
	}
	
	/**
	 * Creates the content view of the dialog.
	 */
	@Override	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {					
		
		// Create view from layout
		View view = inflater.inflate(R.layout.dlg_fragment_restore, container, false);		
			
	    // Set listeners on include check boxes
		triggerIncludeCheckBoxes(view);
		
		// Set listener on ok / cancel buttons
		triggerOkCancel(view);
		
		// Show the sms restore notice only on devices with 4.4 or later
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// disabled, not available
			view.findViewById(R.id.restoreSmsNotAvailable).setVisibility(View.VISIBLE);
		}
		else {
			// enabled, available
			view.findViewById(R.id.restoreSmsNotAvailable).setVisibility(View.GONE);
		}
		
		return view;
	}
	
	/**
	 *  Creates the dialog with title and icon.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		
		try {
		    // A window feature has to be requested before content is set, so this call must stay
		    // ahead of setContentView.
		    dlg.requestWindowFeature(Window.FEATURE_LEFT_ICON);
	 		dlg.setTitle(getTitle());
    		dlg.setContentView(R.layout.dlg_fragment_restore);
    		dlg.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_launcher);
		} catch (Exception ex) {
		 	// Any failure is only handled here; the dialog is still returned, possibly without its
		 	// title or icon.
		 	ExceptionHandling.handleException(ex);
		}
		return dlg;
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	}
	
	// Returns the title with file name
	public final String getTitle()
	{
		// Create the title
		String title = CallLogApplication.getAppResources().getString(R.string.dlg_restore_title);
		StringBuilder buffer = new StringBuilder();
		buffer.append(title);
		
		// Without a file name the title is the bare resource string. Otherwise the name is quoted,
		// for example "Restore 'calls.xml'".
		if (null != mFileName) {
			buffer.append("'");
			buffer.append(mFileName);
			buffer.append("'");
		}
		
		return buffer.toString();
	}
	
	// Set checkbox state
	private final void triggerIncludeCheckBoxes(final View parentView) {
		final CheckBox cbIncludeSms = (CheckBox) parentView.findViewById(R.id.restoreIncludeSms);
		cbIncludeSms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				mIncludeSms = isChecked;
			}
		});
		
		final CheckBox cbIncludeCallLogs = (CheckBox) parentView.findViewById(R.id.restoreIncludeCallLogs);
		cbIncludeCallLogs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				mIncludeCallLogs = isChecked;
			}
		});		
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
					
					// Clearing both boxes shows a hint and leaves the dialog open; onOk is never
					// called with both flags false.
					if (!mIncludeSms && !mIncludeCallLogs) {
						Toast.makeText(getActivity(), R.string.restore_message_smsorcalllog, Toast.LENGTH_LONG).show();
					}
					else {
						mListener.onOk(mIncludeSms, mIncludeCallLogs);
					}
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

package com.elvefen.calllogsmsbackup.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.core.ContactManager;
import com.elvefen.calllogsmsbackup.core.LogManager;
import com.elvefen.calllogsmsbackup.settings.AppSettings.ActivityConnectorDef;
import com.elvefen.calllogsmsbackup.view.CallLog_QuickAction;

/**
 * the Activity to show a single call log contact / number: info, history and statistics
 */
public final class CallLogContactActivity extends CallLogBaseActivity implements CallLog_QuickAction.OnCallLogQuickActionListener
{
	/**
	 * holds the contact data shared by the three fragments
	 */
	private ContactDetailsManager mContactDetails = new ContactDetailsManager();
	
	/**
	 * the QuickAction for call log entries
	 */
	private CallLog_QuickAction mQuickActionContact = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// take the phone number and cached name from the intent
		mContactDetails.setData(getIntent().getStringExtra(ActivityConnectorDef.ACTIVITY_LOG_NUMBER),
				getIntent().getStringExtra(ActivityConnectorDef.ACTIVITY_LOG_CACHENAME));
		registerForLogChange();
		// the fragments attach during inflation and get the shared data there
		setContentView(R.layout.activity_calllog_contact);
	}
	
	/**
	 * customize the action bar GUI, the title is the contact's name
	 */
	private final void customizeActionBar()
	{
		ActionBar theActionBar = getSupportActionBar();
		theActionBar.setDisplayHomeAsUpEnabled(true);
		TypedValue theTypedValue = new TypedValue();
		getTheme().resolveAttribute(R.attr.ic_contact, theTypedValue, true);
		theActionBar.setIcon(getResources().getDrawable(theTypedValue.resourceId));
		theActionBar.setTitle(mContactDetails.mContactDetailInfo.getContactName());
	}
	
	@Override
	public void onAttachFragment(Fragment fragment)
	{
		super.onAttachFragment(fragment);
		
		// remember the fragment, and pass the data
		if(ContactDetailsManager.isManagedFragment(fragment))
			mContactDetails.onAttachFragment(fragment);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		closeQuickActions();
		mContactDetails.onDetach();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home: 
				finish(); 
				return true;
				
			default: 
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected final void refreshLogData()
	{
		// check for the flag
		if(mLogDataRefresh == true)
		{
			// reloads the contact's logs and statistics, the title follows the contact
			mContactDetails.refreshLogData();
			customizeActionBar();
			mLogDataRefresh = false;
		}
	}
	
	@Override
	protected final void refreshContactData()
	{
		// check for the flag
		if(mContactDataRefresh == true)
		{
			ContactManager.instance().refreshContactLookup();
			
			// only update if no log update is pending
			if(mLogDataRefresh == false)
			{
				mContactDetails.refreshContactData();
				customizeActionBar();
			}
			
			mContactDataRefresh = false;
		}
	}
	
	@Override
	public void onShowQuickAction(View ancor, LogManager.CallLogInfo callLogInfo, boolean forAllContacts)
	{
		// Only one quick action is open at a time, so the previous one is dismissed first.
		closeQuickActions();
		mQuickActionContact = new CallLog_QuickAction(this, callLogInfo, forAllContacts);
		mQuickActionContact.show(ancor);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		closeQuickActions();
	}
	
	private void closeQuickActions()
	{
		if(mQuickActionContact != null)
			mQuickActionContact.dismiss();
	}
}

package com.elvefen.calllogsmsbackup.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.adapter.Sms_ContactInfo;
import com.elvefen.calllogsmsbackup.core.ContactManager;
import com.elvefen.calllogsmsbackup.core.SMSManager;
import com.elvefen.calllogsmsbackup.fragment.Sms_ContactInfoFragment;
import com.elvefen.calllogsmsbackup.fragment.Sms_ContactListFragment;
import com.elvefen.calllogsmsbackup.settings.AppSettings.ActivityConnectorDef;
import com.elvefen.calllogsmsbackup.view.Sms_QuickAction;

/**
 * the Activity to show a single SMS contact / number
 */
public final class SmsContactActivity extends CallLogBaseActivity implements Sms_QuickAction.OnSmsQuickActionListener
{
	/**
	 * the data for a single SMS contact, will get passed as parameter to the fragments
	 */
	private Sms_ContactInfo mContactInfo = new Sms_ContactInfo();
	
	/**
	 * the contact info fragment
	 */
	private Sms_ContactInfoFragment mContactInfoFragment = null;
	
	/**
	 * the contact list fragment
	 */
	private Sms_ContactListFragment mContactListFragment = null;
	
	/**
	 * the QuickAction for SMS entries
	 */
	private Sms_QuickAction mQuickActionContact = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// take the phone number from the intent
		mContactInfo.setData(getIntent().getStringExtra(ActivityConnectorDef.ACTIVITY_LOG_NUMBER));
		registerForSmsChange();
		// The number must be set before the layout is inflated: the fragments attach during
		// inflation, and onAttachFragment hands them mContactInfo right away.
		setContentView(R.layout.activity_sms_contact);
	}
			
	/**
	 * customize the action bar GUI, probably changes when data-updates are done
	 */
	private final void customizeActionBar()
	{
		ActionBar theActionBar = getSupportActionBar();
		theActionBar.setDisplayHomeAsUpEnabled(true);
		TypedValue theTypedValue = new TypedValue();
		getTheme().resolveAttribute(R.attr.ic_contact, theTypedValue, true);
		theActionBar.setIcon(getResources().getDrawable(theTypedValue.resourceId));
		theActionBar.setTitle(mContactInfo.getContactName());
	}
	
	@Override
	public void onAttachFragment(Fragment fragment)
	{
		super.onAttachFragment(fragment);
		
		// remember the fragment, and pass the data
		if(fragment.getClass() == Sms_ContactInfoFragment.class)
		{
			// The class must match exactly, so a subclass of either fragment would be neither
			// stored nor given the data.
			mContactInfoFragment = (Sms_ContactInfoFragment) fragment;
			mContactInfoFragment.setData(mContactInfo);
		}
		
		if(fragment.getClass() == Sms_ContactListFragment.class)
		{
			mContactListFragment = (Sms_ContactListFragment) fragment;
			mContactListFragment.setData(mContactInfo);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// This only does work while the SMS refresh flag is set.
		refreshSmsData();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		closeQuickActions();
		mContactInfoFragment = null;
		mContactListFragment = null;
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
	protected final void refreshSmsData()
	{
		// check for the flag
		if(mSmsDataRefresh == true)
		{
			// The contact info is reloaded first because the action bar title and both fragments
			// read it. Both fragments must be attached by now, as they are used without null
			// checks.
			mContactInfo.refresh();
			customizeActionBar();
			
			// notify all fragments
			mContactInfoFragment.refreshSmsData();
			mContactListFragment.refreshSmsData();
			mSmsDataRefresh = false;
		}
	}
	
	@Override
	protected final void refreshContactData()
	{
		// check for the flag
		if(mContactDataRefresh == true)
		{
			ContactManager.instance().refreshContactLookup();
			
			// The contact info still holds the contact looked up before, so it is reloaded through
			// the SMS refresh, which also rebuilds the action bar and both fragments.
			mSmsDataRefresh = true;
			refreshSmsData();
			
			mContactDataRefresh = false;
		}
	}
	
	@Override
	public void onShowQuickAction(View ancor, SMSManager.SMSInfo smsInfo, boolean forAllContacts)
	{
		// Only one quick action is open at a time, so the previous one is dismissed first.
		closeQuickActions();
		mQuickActionContact = new Sms_QuickAction(this, smsInfo, forAllContacts);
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

/*
 * Gives subclasses a refresh cycle driven by three dirty flags: subscribing sets a flag, and so
 * does a matching local broadcast. refreshData then calls the three hooks, which subclasses
 * override to reload their data and clear their own flag. Log and SMS subscriptions go through
 * registerForLogChange and registerForSmsChange, for example from a subclass's onCreate, and both
 * share one receiver. A refresh runs on every onResume, and on every broadcast while the activity
 * is resumed. onDestroy drops the receiver and any subscriptions, then unregisters from the
 * connector.
 */
package com.elvefen.calllogsmsbackup.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.elvefen.calllogsmsbackup.core.ContactManager;
import com.elvefen.calllogsmsbackup.settings.AppSettings.RefreshManagerDef;
import com.elvefen.calllogsmsbackup.util.ComponentConnector;
import com.elvefen.calllogsmsbackup.util.GUIWrapperUtil;

/**
 * Base of the app's activities: applies the theme, registers with the ComponentConnector and
 * receives the refresh broadcasts of LogManager, SMSManager and ContactManager.
 */
public class CallLogBaseActivity extends SherlockFragmentActivity
{
	/**
	 * Set here, then read and cleared by the subclass hooks.
	 */
	protected boolean mLogDataRefresh = false;
	protected boolean mSmsDataRefresh = false;
	protected boolean mContactDataRefresh = false;
	
	private boolean mRegisteredLog = false;
	private boolean mRegisteredSms = false;
	/**
	 * True between onResume and onPause; it decides whether a broadcast refreshes at once or
	 * waits.
	 */
	private boolean mResumed = false;
	
	private BroadcastReceiver mRefreshReceiver = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme must be set before super.onCreate so that the views created afterwards use it.
		setTheme(GUIWrapperUtil.appThemeInstance().getThemeRes());
		
		super.onCreate(savedInstanceState);
		
		//register client activity
		ComponentConnector.registerActivity();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		mResumed = true;
		refreshData();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		mResumed = false;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (mRefreshReceiver != null)
		{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mRefreshReceiver);
			mRefreshReceiver = null;
		}
		// These flags record which subscriptions were made, so an activity that never subscribed
		// skips the unregister calls.
		if (mRegisteredLog)
		{
			ComponentConnector.instanceLog().unregisterForChange();
			mRegisteredLog = false;
		}
		if (mRegisteredSms)
		{
			ComponentConnector.instanceSms().unregisterForChange();
			mRegisteredSms = false;
		}
		
		ComponentConnector.unregisterActivity();
	}
	
	protected final void registerForLogChange()
	{
		// The guard keeps registerChange to one call, matching the single unregisterForChange in
		// onDestroy.
		if (mRegisteredLog == false)
		{
			ComponentConnector.instanceLog().registerChange();
			mRegisteredLog = true;
		}
		// the first resume loads the data
		mLogDataRefresh = true;
		registerRefreshReceiver();
	}
	
	protected final void registerForSmsChange()
	{
		if (mRegisteredSms == false)
		{
			ComponentConnector.instanceSms().registerChange();
			mRegisteredSms = true;
		}
		// the first resume loads the data
		mSmsDataRefresh = true;
		registerRefreshReceiver();
	}
	
	private void registerRefreshReceiver()
	{
		// One receiver serves the log, SMS and contact broadcasts, so any later call returns here.
		if (mRefreshReceiver != null)
			return;
		
		// a contact cache that was never built (or is stale) is refreshed on resume
		mContactDataRefresh = ContactManager.instance().getIsDirtyContacts();
		
		mRefreshReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// type is a bit mask, and a missing extra gives 0, which sets no flag. Log and SMS
				// bits count only for a subscribed source.
				int type = intent.getIntExtra(RefreshManagerDef.ACTION_REFRESH_EXTRA_TYPE, 0);
				
				if (mRegisteredLog && (type & RefreshManagerDef.ACTION_REFRESH_EXTRA_LOG) != 0)
					mLogDataRefresh = true;
				if (mRegisteredSms && (type & RefreshManagerDef.ACTION_REFRESH_EXTRA_SMS) != 0)
					mSmsDataRefresh = true;
				if ((type & RefreshManagerDef.ACTION_REFRESH_EXTRA_CONTACTS) != 0)
					mContactDataRefresh = true;
				
				// a paused activity refreshes when it is resumed
				if (mResumed)
					refreshData();
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(mRefreshReceiver,
				new IntentFilter(RefreshManagerDef.ACTION_REFRES));
	}
	
	/**
	 * The base hooks are empty, so only the overridden ones act.
	 */
	private void refreshData()
	{
		refreshLogData();
		refreshSmsData();
		refreshContactData();
	}
	
	protected void refreshLogData()
	{
	}
	
	protected void refreshSmsData()
	{
	}
	
	protected void refreshContactData()
	{
	}
}

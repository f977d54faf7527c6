/*
 * Watches the call log, SMS and MMS, contacts and groups providers and forwards grouped change bit
 * masks to registered callbacks. startListening registers one ContentObserver per URI on a
 * main-looper Handler. Each onChange ORs its DataChange bit into a single pending Message, which
 * fires DELAY_CHECK milliseconds after the first change and hands each callback only the bits it
 * registered for. A burst of changes within that window therefore reaches each callback as one
 * call.
 */
package com.elvefen.calllogsmsbackup.core;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.elvefen.calllogsmsbackup.activity.CallLogApplication;
import com.elvefen.calllogsmsbackup.util.ExceptionHandling;

import java.util.HashMap;
import java.util.Map;

public class DbMonitor{
	static DbMonitor sInstance;
	
	public static synchronized DbMonitor instance()
	{
		if (sInstance==null)
			sInstance=new DbMonitor();
		return sInstance;
	}
	private ContentObserver mObserverHistoryLog;	
	private ContentObserver mObserverLog;
	private ContentObserver mObserverContact;
	private ContentObserver mObserverGroups;
	private ContentObserver mObserverInbox;
	private ContentObserver mObserverSMS;
	
	protected DbMonitor()
	{
		// The main looper makes the observer callbacks and the delayed dispatch run on the main
		// thread, where mCurMessage is read and written.
		mHandler=new Handler(CallLogApplication.getAppContext().getMainLooper());
	}
	private Handler mHandler=null;
	final static String sLock="Lock.Message";
	private Message mCurMessage=null;
	public final int DELAY_CHECK=1000;
	
	/**
	 * A non-null mObserverContact marks an active registration, so a second call returns false
	 * instead of registering every observer twice.
	 */
	public boolean startListening()
	{	
		if (mObserverContact!=null)
			return false;
		
		registerContentObservers();
		return true;
	}
	public boolean stopListening()
	{
		if (mObserverContact==null)
			return false;		
		unregisterContentObservers();
		return true;
	}
	
	/**
	 * Maps each callback to the DataChange bit mask it wants; registering the same callback again
	 * replaces its mask.
	 */
	HashMap<DataChangeCallback, Integer> mMapObservers = new HashMap<DataChangeCallback, Integer>();
	
	public void registerObserver(DataChangeCallback obs, int flags)
	{
		mMapObservers.put(obs, flags);
	}
	public boolean unregisterObserver(DataChangeCallback obs)
	{
		return mMapObservers.remove(obs) != null;
	}
	
	protected void onDataChanged(int dataToRefresh)
	{
		// collect changes into one pending message, dispatched after DELAY_CHECK
		if (mCurMessage!=null)
		{
			// A message is already queued, so its bits are widened in place and handleMessage
			// reads them at dispatch; CONTACT_CHANGE (1) then LOG_CHANGE (2) within the delay
			// deliver 3.
			mCurMessage.what=mCurMessage.what | dataToRefresh;
		}
		else
		{
			// The Runnable becomes the message callback, so the Handler runs it rather than a
			// handleMessage override; the delay counts from the first change, not the last.
			mCurMessage=Message.obtain(mHandler,new Runnable(){
				@Override
				public void run() {
					handleMessage();		
				}});									
			mCurMessage.what=dataToRefresh;
			mHandler.sendMessageDelayed(mCurMessage, DELAY_CHECK);		
		}
	}
	
	public boolean handleMessage()  
	{
		int data;
		if (mCurMessage==null)
			return true;
		
		data=mCurMessage.what;
		// Clearing the pending message before dispatch means a change raised during the callbacks
		// starts a new delayed message instead of widening this spent one.
		mCurMessage=null;
		for(Map.Entry<DataChangeCallback, Integer> entry : mMapObservers.entrySet())
		{
			try
			{							
				// Each callback gets only the intersection of its mask and the pending bits: one
				// registered for 9 (contacts and groups) receives 1 when the pending bits are 3,
				// and is skipped when the result is 0.
				if ((entry.getValue() & data) != 0)				
					entry.getKey().onDataChange(entry.getValue() & data);
			}
			catch (Exception e)
			{
				ExceptionHandling.handleException(e);
			}
		}		
		return true;
	}
	
	
	
	protected void registerContentObservers() 
	{
		ContentResolver cr=CallLogApplication.getAppContext().getContentResolver();
		
		mObserverContact=new ContentObserver(mHandler)
		{
			@Override
			public void onChange(boolean selfChange) {				
				super.onChange(selfChange);
				onDataChanged(DataChange.CONTACT_CHANGE);				
			}};
			
		mObserverHistoryLog=new ContentObserver(mHandler)
		{
			@Override
			public void onChange(boolean selfChange) {				
				super.onChange(selfChange);
				onDataChanged(DataChange.HISTORY_CHANGE);				
			}};
			
			
		mObserverLog=new ContentObserver(mHandler)
		{
			@Override
			public void onChange(boolean selfChange) {				
				super.onChange(selfChange);
				onDataChanged(DataChange.LOG_CHANGE);				
			}};
			
		mObserverGroups=new ContentObserver(mHandler)
		{
			@Override
			public void onChange(boolean selfChange) {				
				super.onChange(selfChange);
				onDataChanged(DataChange.GROUP_CHANGE);				
			}};				
		mObserverInbox=new ContentObserver(mHandler)
		{
			@Override
			public void onChange(boolean selfChange) {				
				super.onChange(selfChange);
				onDataChanged(DataChange.SMS_CONTENT_CHANGE);				
			}};	
		mObserverSMS=new ContentObserver(mHandler)
		{
			@Override
			public void onChange(boolean selfChange) {				
				super.onChange(selfChange);
				onDataChanged(DataChange.SMS_CONTENT_CHANGE);				
			}};			
			
			
		// Both SMS URIs use notifyForDescendants true, so changes on child URIs also report; the
		// other four react only to their exact URI or an ancestor.
		cr.registerContentObserver(Uri.parse("content://logs/historys"),false, mObserverHistoryLog);
		cr.registerContentObserver(Uri.parse("content://mms-sms/conversations"),true, mObserverSMS);
		cr.registerContentObserver(Uri.parse("content://sms/"),true, mObserverInbox);		
		cr.registerContentObserver(CallLog.Calls.CONTENT_URI, false, mObserverLog);
		cr.registerContentObserver(ContactsContract.Contacts.CONTENT_URI,false,mObserverContact);
		cr.registerContentObserver(ContactsContract.Groups.CONTENT_URI, false, mObserverGroups);
	}
	/**
	 * Each observer is null-checked, and nulling all six afterwards clears the marker
	 * startListening tests, so listening can be started again.
	 */
	protected void unregisterContentObservers()
	{ 
		ContentResolver cr=CallLogApplication.getAppContext().getContentResolver();
		
		if (mObserverHistoryLog!=null)
			cr.unregisterContentObserver(mObserverHistoryLog);
		if (mObserverLog!=null)
			cr.unregisterContentObserver(mObserverLog);
		if (mObserverContact!=null)
			cr.unregisterContentObserver(mObserverContact);
		if (mObserverGroups!=null)
			cr.unregisterContentObserver(mObserverGroups);	
		if (mObserverInbox!=null)
			cr.unregisterContentObserver(mObserverInbox);
		if (mObserverSMS!=null)
			cr.unregisterContentObserver(mObserverSMS);
		
		mObserverHistoryLog=null;
		mObserverLog=null;
		mObserverContact=null;
		mObserverGroups=null;
		mObserverSMS=null;
		mObserverInbox=null;
		
	}
		
	/**
	 * Single-bit flags combined with |; DATA_CHANGE_ALL sets every bit.
	 */
	public static final class DataChange
	{
		public static final int DATA_CHANGE_NONE=0;
		public static final int DATA_CHANGE_ALL=~0;
		public static final int CONTACT_CHANGE=1;
		public static final int LOG_CHANGE=2;
		public static final int HISTORY_CHANGE=4;
		public static final int GROUP_CHANGE=8;		
		public static final int SMS_CONTENT_CHANGE=16;
		public static final int MMS_CONTENT_CHANGE=32;
	}
	
	
	public interface  DataChangeCallback
	{
		public void onDataChange(int dataChange);
	}
	
	
}

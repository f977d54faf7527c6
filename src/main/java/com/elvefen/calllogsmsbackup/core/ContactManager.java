/*
 * Caches phone contacts so a phone number can be turned into a contact record without querying the
 * provider on each lookup. One shared instance registers with DbMonitor for contact changes. A
 * change only sets a dirty flag and sends a refresh broadcast; the next refreshContactLookup call
 * rebuilds the cache from the Phone table and clears cached contact photos in ImageCache. Lookups
 * try an exact-string map first, then one of 101 bucket lists chosen by a hash of the number's
 * last six dialable characters, and store misses as placeholder records with no contact id.
 */
package com.elvefen.calllogsmsbackup.core;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.elvefen.calllogsmsbackup.activity.CallLogApplication;
import com.elvefen.calllogsmsbackup.settings.AppSettings.RefreshManagerDef;
import com.elvefen.calllogsmsbackup.util.ExceptionHandling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class ContactManager implements DbMonitor.DataChangeCallback
{
	static ContactManager sInstance;
	/**
	 * Starts true so the first buildContactInfo call loads the contacts; handleContactsChanged
	 * sets it again, and only a completed rebuild clears it.
	 */
	boolean mDirty=true;
	
	public static synchronized ContactManager instance()
	{
		if (sInstance==null)
			sInstance=new ContactManager();
		return sInstance;
	}
	protected ContactManager()
	{
		// Creates the ImageCache and DbMonitor singletons before initialize registers this object
		// with DbMonitor for contact changes.
		ImageCache.instance();		
		DbMonitor.instance();
		initialize();
	}
	final int HASH_SIZE=101;	//should be prime number to improve hash performance
	
	/**
	 * Exact-string cache keyed by the number as given, so a provider number and each differently
	 * formatted lookup string can all point at one ContactInfo.
	 */
	final HashMap<String, ContactInfo> mMapNumberToContactInfo=new HashMap<String, ContactInfo>();
	final ListContactInfo[] mHashListContactInfo=new ListContactInfo[HASH_SIZE];		
	final HashMap<String, ContactInfo> mContactInfo=new HashMap<String, ContactInfo>();
		
		
	protected void initialize()
	{
		DbMonitor.instance().registerObserver(this, DbMonitor.DataChange.CONTACT_CHANGE);				
		// Every bucket object exists from construction, so any index from getHashKey can be used
		// directly; each bucket's list is created on its first add.
		for(int i=0;i<HASH_SIZE; ++i)
			mHashListContactInfo[i]=new ListContactInfo();
	}
	
	public void refreshContactLookup()
	{
		if (buildContactInfo())
			ImageCache.instance().clearContactImage();
	}
	
	/**
	 * Returns false and does nothing while the cache is clean; otherwise it rebuilds both lookup
	 * structures from the Phone table. If the query or a row read throws, the dirty flag stays
	 * set, so the next call tries again.
	 */
	protected boolean buildContactInfo()
	{
				
		if (!getIsDirtyContacts())
			return false;		//so long it is not dirty, do nothing!
		
		Cursor cur=null;
		try
		{			
			// Records handed out earlier report isDirty as true, so holders can tell they belong
			// to the previous contact data.
			for (ContactInfo cInfo : mMapNumberToContactInfo.values())
				cInfo.setDirty();
			mMapNumberToContactInfo.clear();
			for(int i=0;i<HASH_SIZE; ++i)
				if (mHashListContactInfo[i].mContacts!=null)
					mHashListContactInfo[i].mContacts.clear();
			
			String[] projection={
					android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER,		//0
					android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID,	//1
					android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,	//2
					android.provider.ContactsContract.CommonDataKinds.Phone.PHOTO_ID,	//3
					android.provider.ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,	//4
					android.provider.ContactsContract.CommonDataKinds.Phone.TYPE,		//5
					};
			// No selection or sort, so every phone row is read; a contact with three numbers
			// yields three ContactInfo records sharing one contact id.
			cur=CallLogApplication.getAppContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,projection
							,null,null,null);
			
			int colPhone=cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			int colContact=cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
			int colName=cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			int colPhoto=cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID);
			int colRawContact=cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID);
			int colPhoneType = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
			while (cur.moveToNext())
			{
				String number=cur.getString(colPhone);
				ContactInfo info=new ContactInfo(number, cur.getInt(colContact),cur.getString(colName),
						cur.isNull(colPhoto)? ContactInfo.NO_PHOTO_ID:cur.getInt(colPhoto),
						cur.isNull(colRawContact)? ContactInfo.NO_RAWCONTACT_ID:cur.getInt(colRawContact)	,
						cur.isNull(colPhoneType) ? ContactInfo.NO_PHONE_TYPE:cur.getInt(colPhoneType));
				// If two rows carry the same number string, the map keeps the later row while the
				// bucket list keeps both, and findContactInfo returns the earlier one.
				mMapNumberToContactInfo.put(number, info);
				mHashListContactInfo[getHashKey(number)].addContactInfo(info);				
			}						
			
			this.mDirty=false;
			return true;
		}
		catch ( Exception e)
		{
			ExceptionHandling.handleException(e);
		}
		finally
		{
			if (cur!=null)
				cur.close();
		}
		return true;
	}
	public static final class ContactInfo
	{
		public final static int NO_CONTACT_ID=0;
		public final static int NO_PHOTO_ID=0;
		public final static int NO_RAWCONTACT_ID=-1;
		public final static int NO_PHONE_TYPE=-1;
		
		public int mContactId=NO_CONTACT_ID;
		public int mPhotoId=NO_PHOTO_ID;
		public int mRawContactId=NO_RAWCONTACT_ID;
		public int mPhoneType=NO_PHONE_TYPE;
		public final String mContactName;		
		public final String mNumber;
		private boolean mDirty=false;
		
		public ContactInfo(String number, int contactID, String contactName, int photoId, int rawContactId, int phoneType)
		{
			this.mNumber=number;
			mContactId= contactID;
			mContactName= contactName;
			this.mPhotoId=photoId;
			mRawContactId=rawContactId;
			mPhoneType = phoneType;
		}
		public final String getKey()
		{
			// Groups all numbers of one contact: contact id 42 gives "Id_42" for every number it
			// owns, while an unknown number is keyed by the number string itself.
			return mContactId != NO_CONTACT_ID ? "Id_" + String.valueOf(mContactId) : mNumber;
		}
		
		public boolean isDirty()
		{
			return mDirty;
		}
		
		private void setDirty()
		{
			mDirty=true;
		}
		private static Pattern PHONE_NUMBER_PATTERN=null;
		
		/**
		 * True for null or empty input and for the exact strings "-1", "-2" and "-3"; any other
		 * text is false.
		 */
		public final static boolean IsPrivateNumber(String number)
		{
			return TextUtils.isEmpty(number) || number.equals("-1") || number.equals("-2") || number.equals("-3");
		}
		public final static boolean isValidPhoneNumber(String num)
		{
			if (TextUtils.isEmpty(num))
				return false;
			try
			{
				if (PHONE_NUMBER_PATTERN==null)
					PHONE_NUMBER_PATTERN= Pattern.compile("([#]|[\\+\\*])?([0-9.-]|[\\s]|[\\(]|[\\)])+");
				return PHONE_NUMBER_PATTERN.matcher(num).matches();
			}
			catch (Exception e)
			{
			}
			// Reached only if matching throws; the input is then treated as a phone number.
			return true;
		}
	}
	
	
	protected final static class ListContactInfo
	{		
		private ArrayList<ContactInfo> mContacts;
		
		public final void addContactInfo(ContactInfo info)
		{
			if (mContacts==null)
				mContacts=new ArrayList<ContactInfo>();
			mContacts.add(info);
		}
		public final ContactInfo findContactInfo(String phoneNumber)
		{
			if (mContacts==null)
				return null;
			
			if (phoneNumber==null)
				phoneNumber="";
			// Phone-like queries use PhoneNumberUtils.compare, so "5551234567" can match a stored
			// "+1 555-123-4567"; other strings, such as alphanumeric sender names, need exact
			// equality.
			boolean isPhoneNumber=ContactInfo.isValidPhoneNumber(phoneNumber);
			for (ContactInfo info: mContacts)
			{
				if (isPhoneNumber)
				{
					if (PhoneNumberUtils.compare(CallLogApplication.getAppContext(), info.mNumber, phoneNumber))
						return info;
				}
				else
				{
					if (phoneNumber.equals(info.mNumber))
						return info;
				}
			}			
			return null;
		
		}
	}
	
	@Override
	public void onDataChange(int dataChange) 
	{
		if ((dataChange & DbMonitor.DataChange.CONTACT_CHANGE)!=0)
		{
			handleContactsChanged();
		}		
	}
	/**
	 * Does not rebuild here: it only marks the cache dirty and sends a local broadcast with the
	 * contacts refresh type, so the reload waits for the next refreshContactLookup call.
	 */
	protected void handleContactsChanged()
	{
		setDirtyContacts();
		Context ctx=CallLogApplication.getAppContext();		
		Intent intent=new Intent(RefreshManagerDef.ACTION_REFRES);
		intent.putExtra(RefreshManagerDef.ACTION_REFRESH_EXTRA_TYPE, RefreshManagerDef.ACTION_REFRESH_EXTRA_CONTACTS);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}
	
	protected final void setDirtyContacts()
	{
		mDirty=true;
	}
	public final boolean getIsDirtyContacts()
	{
		return mDirty;
	}
	
	/**
	 * Looks up in three steps: exact map hit, then a format-tolerant search of the number's
	 * bucket, then a placeholder. The number must be non-null, because getHashKey calls
	 * number.length().
	 */
	public final ContactInfo getContactInfo(String number)
	{
		ContactInfo result=null;
		ContactInfo info=mMapNumberToContactInfo.get(number);
		if (info!=null)
			return info;
		int hash=getHashKey(number);
		
		result=mHashListContactInfo[hash].findContactInfo(number);
		if (result!=null)
		{
			mMapNumberToContactInfo.put(number, result);
			return result;
		}
		// Unknown numbers get an empty name and no ids and go into both the map and the bucket, so
		// later lookups of that number or a format-equivalent one return this same object until
		// the next rebuild.
		result=new ContactInfo(number,ContactInfo.NO_CONTACT_ID,"",
				ContactInfo.NO_PHOTO_ID,ContactInfo.NO_RAWCONTACT_ID,ContactInfo.NO_PHONE_TYPE);
		mMapNumberToContactInfo.put(number, result);
		mHashListContactInfo[hash].addContactInfo(result);
		
		return result;
	}
	/**
	 * This is the hash*33+ch hash over the last six dialable characters, read from the end. "+1
	 * 555-123-4567" and "5551234567" both hash "765432" and land in the same bucket. The largest
	 * value is about 5381*33^6, roughly 7e12, so the long never overflows and the index stays
	 * within 0..100. With no dialable characters the index is 5381%101 = 28.
	 */
	private final int getHashKey(String number)
	{
		long hash=5381;
		int len=number.length();
		int dialableCount=0;
		// hash over the last 6 dialable characters
		for (int i=len-1;i>=0;--i)
		{
			char ch=number.charAt(i);
			if (PhoneNumberUtils.isDialable(ch))
			{				
				hash=((hash<<5)+hash)+ch;	//hash*33 + ch
				dialableCount++;
				if(dialableCount>=6)
					break;
			}
		}
		return (int) (hash%HASH_SIZE);
	}
	
}

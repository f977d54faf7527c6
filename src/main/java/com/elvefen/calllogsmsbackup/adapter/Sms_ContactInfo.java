/*
 * Collects the SMS messages that belong to one number's contact and counts incoming and outgoing
 * messages, both for that contact and across all messages. setData stores the number. refresh then
 * resolves the contact, resets the list and counters, and rebuilds them in one pass over the SMS
 * manager's list.
 */
package com.elvefen.calllogsmsbackup.adapter;

import android.graphics.Bitmap;

import com.elvefen.calllogsmsbackup.core.ContactManager;
import com.elvefen.calllogsmsbackup.core.ContactManager.ContactInfo;
import com.elvefen.calllogsmsbackup.core.ImageCache;
import com.elvefen.calllogsmsbackup.core.SMSManager;
import com.elvefen.calllogsmsbackup.util.ComponentConnector;

import java.util.ArrayList;
import java.util.Collection;

/**
 * SMS of one number, plus SMS totals across all messages. It starts with an empty contact whose id
 * is NO_CONTACT_ID, so getContactName() shows the number until refresh() runs.
 */
public final class Sms_ContactInfo
{
	private String									mNumber					= "";
	private ArrayList<SMSManager.SMSInfo>			mSmsList				= new ArrayList<SMSManager.SMSInfo>();
	private ContactManager.ContactInfo				mContactInfo			= new ContactManager.ContactInfo("", ContactInfo.NO_CONTACT_ID, "", ContactInfo.NO_PHOTO_ID, ContactInfo.NO_RAWCONTACT_ID, ContactInfo.NO_PHONE_TYPE);

	/**
	 * The mTotal counters cover every message; the plain counters cover only this contact's
	 * messages.
	 */
	public int										mTotalOutgoing			= 0;
	public int										mOutgoing				= 0;
	public int										mTotalIncoming			= 0;
	public int										mIncoming				= 0;

	public final void setData(String number)
	{
		mNumber = number;
	}

	public final String getNumber()
	{
		return (mNumber);
	}

	public final ContactManager.ContactInfo getContactInfo()
	{
		return (mContactInfo);
	}

	/**
	 * Returns the live list, which refresh clears and refills in place.
	 */
	public final ArrayList<SMSManager.SMSInfo> getSmsList()
	{
		return (mSmsList);
	}

	public final void refresh()
	{
		mContactInfo = ContactManager.instance().getContactInfo(mNumber);
		// Messages are matched by contact key, ignoring case, rather than by number.
		String contactKey = mContactInfo.getKey();

		mSmsList.clear();
		mTotalOutgoing = 0;
		mOutgoing = 0;
		mTotalIncoming = 0;
		mIncoming = 0;

		Collection<SMSManager.SMSInfo> smsList = ComponentConnector.instanceSms().getSmsList();
		for (SMSManager.SMSInfo sms : smsList)
		{
			// For example, two incoming messages from this contact and one outgoing message to
			// another contact give mIncoming 2, mTotalIncoming 2, mOutgoing 0 and mTotalOutgoing
			// 1.
			if (sms.getContactInfo().getKey().equalsIgnoreCase(contactKey))
			{
				mSmsList.add(sms);
				if (sms.isIncoming())
				{
					mIncoming++;
					mTotalIncoming++;
				}
				if (sms.isOutgoing())
				{
					mOutgoing++;
					mTotalOutgoing++;
				}
			}
			else
			{
				if (sms.isIncoming())
					mTotalIncoming++;
				if (sms.isOutgoing())
					mTotalOutgoing++;
			}
		}
	}

	public final String getContactName()
	{
		// NO_CONTACT_ID means no matching contact, so the raw number is shown.
		return ((mContactInfo != null && mContactInfo.mContactId != ContactInfo.NO_CONTACT_ID) ? mContactInfo.mContactName : mNumber);
	}

	public final Bitmap getContactPhoto()
	{
		// Before refresh, the id passed here is NO_PHOTO_ID from the initial contact.
		return (ImageCache.instance().getContactImage(mContactInfo.mPhotoId));
	}

}

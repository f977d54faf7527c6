/*
 * Holds one group of SMS messages: a key set at creation and a list of messages in the order
 * addChild appended them. Child lookups bounds-check and return null outside the list, so
 * getFirstChild gives null for an empty group. Subclasses supply the title, the image and the
 * group and child row layouts.
 */
package com.elvefen.calllogsmsbackup.adapter;

import android.graphics.Bitmap;

import com.elvefen.calllogsmsbackup.core.SMSManager.SMSInfo;

import java.util.ArrayList;

public abstract class Sms_GroupBaseAdapter {

	protected final String mKey;
	/**
	 * Sms_GroupDataSetAdapter reads this list directly to count and set checks for the group.
	 */
	protected ArrayList<SMSInfo> mSmsList;

		
	public Sms_GroupBaseAdapter(String key) {
		mSmsList = new ArrayList<SMSInfo>();
		mKey = key;
	}
	
	public String getKey()
	{
		return mKey;
	}	
		
	///////////////////////////////////////////////////////
	//
	// Childs
	//
	//////////////////////////////////////////////////////
	
	public final void addChild(SMSInfo smsInfo){
		mSmsList.add(smsInfo);
	}
	  
	public final SMSInfo getChild(int childPosition) {
		return (childPosition < 0 || childPosition >= mSmsList.size()) ? null : mSmsList.get(childPosition);
	}
	
	public final SMSInfo getFirstChild() {
		return mSmsList.size() == 0 ?  null : getChild(0);
	}

	public final int getChildCount() {
		return mSmsList.size();
		
	}
	
	///////////////////////////////////////////////////////
	//
	// Group
	//
	//////////////////////////////////////////////////////
	
	// title
	public abstract String getTitle();
	
	// image
	public abstract Bitmap getImage();
	
	// resource id
	public abstract int getGroupResLayout();
	public abstract int getChildResLayout();
		
	
}

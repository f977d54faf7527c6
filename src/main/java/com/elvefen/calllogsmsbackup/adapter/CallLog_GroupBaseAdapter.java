/*
 * Holds one group of call-log entries under a fixed key, in the order they are added. Subclasses
 * supply the title, image and row layouts, and they derive the title and image from the first
 * entry.
 */
package com.elvefen.calllogsmsbackup.adapter;

import android.graphics.Bitmap;

import com.elvefen.calllogsmsbackup.core.LogManager;

import java.util.ArrayList;

public abstract class CallLog_GroupBaseAdapter
{
	protected final String									mKey;
	/**
	 * Filled only through addChild, though CallLog_GroupDataSetAdapter reads it directly when
	 * counting checks.
	 */
	protected ArrayList<LogManager.CallLogInfo>	mCallLogs	= new ArrayList<LogManager.CallLogInfo>();

	public CallLog_GroupBaseAdapter(String key)
	{
		mKey = key;
	}

	public String getKey()
	{
		return (mKey);
	}

	public final void addChild(LogManager.CallLogInfo call)
	{
		mCallLogs.add(call);
	}

	public final LogManager.CallLogInfo getChild(int childIndex)
	{
		// An out-of-range index returns null instead of throwing.
		return ((childIndex < 0 || childIndex >= mCallLogs.size()) ? null : mCallLogs.get(childIndex));
	}

	public final LogManager.CallLogInfo getFirstChild()
	{
		return ((mCallLogs.size() == 0) ? null : getChild(0));
	}

	public final int getChildCount()
	{
		return (mCallLogs.size());
	}

	public abstract String getTitle();

	public abstract Bitmap getImage();

	public abstract int getGroupResLayout();

	public abstract int getChildResLayout();

}

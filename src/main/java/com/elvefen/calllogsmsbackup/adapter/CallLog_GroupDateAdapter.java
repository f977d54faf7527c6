/*
 * A call-log group for one day. Its title is the first call's date, formatted by DateTimeUtil and
 * upper-cased; it has no image, and it names the date layouts for the group and child rows.
 */
package com.elvefen.calllogsmsbackup.adapter;

import android.graphics.Bitmap;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.core.LogManager;
import com.elvefen.calllogsmsbackup.util.DateTimeUtil;

public final class CallLog_GroupDateAdapter extends CallLog_GroupBaseAdapter
{

	public CallLog_GroupDateAdapter(String key)
	{
		super(key);
	}

	@Override
	public String getTitle()
	{
		LogManager.CallLogInfo call = getFirstChild();
		return ((call == null) ? null : DateTimeUtil.getDateFormat(call.mDateLong).toUpperCase());
	}

	@Override
	public Bitmap getImage()
	{
		// Date groups show no picture.
		return (null);
	}

	@Override
	public int getGroupResLayout()
	{
		return (R.layout.list_group_date);
	}

	@Override
	public int getChildResLayout()
	{
		return (R.layout.list_child_date);
	}
}

/*
 * A call-log group for one contact. Its title and picture come from the first call's contact data,
 * and it names the contact layouts for the group row and its child rows.
 */
package com.elvefen.calllogsmsbackup.adapter;

import android.graphics.Bitmap;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.core.ImageCache;
import com.elvefen.calllogsmsbackup.core.LogManager;
import com.elvefen.calllogsmsbackup.util.GUIWrapperUtil;

public final class CallLog_GroupContactAdapter extends CallLog_GroupBaseAdapter
{

	public CallLog_GroupContactAdapter(String key)
	{
		super(key);
	}

	@Override
	public String getTitle()
	{
		LogManager.CallLogInfo call = getFirstChild();
		// An empty group gives a null title. In CONTACT mode calls are grouped by contact key, so
		// the first call stands for the whole group.
		return ((call == null) ? null : GUIWrapperUtil.getContactName(call));
	}

	@Override
	public Bitmap getImage()
	{
		LogManager.CallLogInfo call = getFirstChild();
		return ((call != null) ? ImageCache.instance().getContactImage(call.getContactInfo().mPhotoId) : null);
	}

	@Override
	public int getGroupResLayout()
	{
		return (R.layout.list_group_contact);
	}

	@Override
	public int getChildResLayout()
	{
		return (R.layout.list_child_contact);
	}
}

/*
 * A call-log group for one call direction. It is titled with the direction's name and shown with
 * the direction's bitmap, both taken from the first call, and it uses the direction layouts.
 */
package com.elvefen.calllogsmsbackup.adapter;

import android.graphics.Bitmap;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.core.LogManager;
import com.elvefen.calllogsmsbackup.util.GUIWrapperUtil;

public final class CallLog_GroupDirectionAdapter extends CallLog_GroupBaseAdapter
{
	
	public CallLog_GroupDirectionAdapter(String key)
	{
		super(key);
	}

	@Override
	public String getTitle()
	{
		LogManager.CallLogInfo call = getFirstChild();
		// This matches the group key built in DIRECTION mode, since both use getCallDirectionName.
		// An empty group gives null.
		return((call==null) ? null : GUIWrapperUtil.getCallDirectionName(call.mDirection));
	}

	@Override
	public Bitmap getImage()
	{
		LogManager.CallLogInfo call = getFirstChild();
		return((call!=null) ? GUIWrapperUtil.getCallDirectionBitmap(call.mDirection): null);
	}

	@Override
	public int getGroupResLayout()
	{
		return(R.layout.list_group_direction);
	}

	@Override
	public int getChildResLayout()
	{
		return(R.layout.list_child_direction);
	}
}

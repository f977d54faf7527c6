/*
 * Groups messages of one SMS type. The title and image are the type name and type bitmap of the
 * first message, or null when the group is empty. Child rows reuse the date child layout, so their
 * subname comes from GUIWrapperUtil rather than the raw number.
 */
package com.elvefen.calllogsmsbackup.adapter;

import android.graphics.Bitmap;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.core.SMSManager.SMSInfo;
import com.elvefen.calllogsmsbackup.util.GUIWrapperUtil;

public final class Sms_GroupDirectionAdapter extends Sms_GroupBaseAdapter {

	public Sms_GroupDirectionAdapter(String key) {
		super(key);
	}

	
	@Override
	public String getTitle() {
		SMSInfo smsInfo = getFirstChild();
		return smsInfo == null ? null : GUIWrapperUtil.getSmsTypeName(smsInfo.mType);
	}

	@Override
	public Bitmap getImage() {
		SMSInfo smsInfo = getFirstChild();
		return smsInfo == null ? null : GUIWrapperUtil.getSmsTypeBitmap(smsInfo.mType);
	}

	@Override
	public int getGroupResLayout() {
		return R.layout.list_group_direction;
	}

	@Override
	public int getChildResLayout() {
		return R.layout.list_smschild_date;
	}	
}

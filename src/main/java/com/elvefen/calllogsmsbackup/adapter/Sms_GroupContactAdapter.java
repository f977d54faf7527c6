/*
 * Groups messages that share one contact key. The title is the contact name and the image is the
 * contact photo, both taken from the first message, and both are null for an empty group. Its
 * child layout makes the list show the phone number as the subname.
 */
package com.elvefen.calllogsmsbackup.adapter;

import android.graphics.Bitmap;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.core.ImageCache;
import com.elvefen.calllogsmsbackup.core.SMSManager.SMSInfo;
import com.elvefen.calllogsmsbackup.util.GUIWrapperUtil;

public final class Sms_GroupContactAdapter extends Sms_GroupBaseAdapter {

	public Sms_GroupContactAdapter(String key) {
		super(key);
	}

	
	@Override
	public String getTitle() {
		SMSInfo smsInfo = getFirstChild();
		return smsInfo == null ? null : GUIWrapperUtil.getContactName(smsInfo);
	}

	@Override
	public Bitmap getImage() {
		SMSInfo smsInfo = getFirstChild();
		return smsInfo == null ? null : ImageCache.instance().getContactImage(smsInfo.getContactInfo().mPhotoId);
	}

	@Override
	public int getGroupResLayout() {
		return R.layout.list_group_contact;
	}

	@Override
	public int getChildResLayout() {
		return R.layout.list_smschild_contact;
	}	

	
}

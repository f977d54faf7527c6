/*
 * Groups messages from one calendar day. The title is the first message's date, upper-cased in the
 * default locale, and it is null when the group is empty. There is no group image, and both rows
 * use the date layouts.
 */
package com.elvefen.calllogsmsbackup.adapter;

import android.graphics.Bitmap;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.core.SMSManager.SMSInfo;
import com.elvefen.calllogsmsbackup.util.DateTimeUtil;

import java.util.Locale;

public final class Sms_GroupDateAdapter extends Sms_GroupBaseAdapter {

	public Sms_GroupDateAdapter(String key) {
		super(key);
	
	}
		
	@Override
	public String getTitle() {
		SMSInfo smsInfo = getFirstChild();
		return smsInfo == null ? null : DateTimeUtil.getDateFormat(smsInfo.mDateLong).toUpperCase(Locale.getDefault());
	}

	@Override
	public Bitmap getImage() {
		return null;
	}

	@Override
	public int getGroupResLayout() {
		return R.layout.list_group_date;
	}

	@Override
	public int getChildResLayout() {
		return R.layout.list_smschild_date;
	}	


	
}

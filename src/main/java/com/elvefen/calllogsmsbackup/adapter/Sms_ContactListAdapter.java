/*
 * Feeds a list view with SMS messages, one row per message, from a list the caller supplies.
 * getView inflates a row only when no recycled view is given, stores the row's child views in a
 * ViewHolder tag, and fills only the fields whose views are visible.
 */
package com.elvefen.calllogsmsbackup.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.core.SMSManager;
import com.elvefen.calllogsmsbackup.util.DateTimeUtil;
import com.elvefen.calllogsmsbackup.util.GUIWrapperUtil;

import java.util.ArrayList;

public final class Sms_ContactListAdapter extends BaseAdapter
{
	protected ArrayList<SMSManager.SMSInfo>	mSmsList;
	protected final LayoutInflater			mInflater;

	public Sms_ContactListAdapter(LayoutInflater inflater)
	{
		mInflater = inflater;
		mSmsList = new ArrayList<SMSManager.SMSInfo>();
	}

	public final void updateSmsList(ArrayList<SMSManager.SMSInfo> smsList)
	{
		// Keeps the caller's list itself, not a copy, and does not call notifyDataSetChanged, so
		// the caller must do so after swapping or changing the list.
		mSmsList = smsList;
	}

	@Override
	public int getCount()
	{
		return mSmsList.size();
	}

	@Override
	public SMSManager.SMSInfo getItem(int position)
	{
		return mSmsList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Positions serve as ids, so an id follows the position rather than the message when the
		// list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final SMSManager.SMSInfo sms = getItem(position);

		View view = convertView;

		if (view == null)
		{
			view = mInflater.inflate(R.layout.list_sms_contact, null);

			// configure view holder
			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.mSmsNumber = (TextView) view.findViewById(R.id.smsNumber);
			viewHolder.mSmsDate = (TextView) view.findViewById(R.id.smsDate);
			viewHolder.mSmsDirection = (ImageView) view.findViewById(R.id.smsDirection);
			viewHolder.mSmsBody = (TextView) view.findViewById(R.id.smsBody);

			view.setTag(viewHolder);
		}

		// A recycled view already carries its holder, so the findViewById lookups run once per row
		// view.
		final ViewHolder holder = (ViewHolder) view.getTag();

		// Hidden fields are skipped, so a layout that hides a view costs no formatting work for
		// it.
		if (holder.mSmsNumber.getVisibility() == View.VISIBLE)
		{
			holder.mSmsNumber.setText(sms.mNumber);
		}

		if (holder.mSmsDate.getVisibility() == View.VISIBLE)
		{
			holder.mSmsDate.setText(DateTimeUtil.getDateTimeFormat(sms.mDateLong));
		}

		if (holder.mSmsDirection.getVisibility() == View.VISIBLE)
		{
			holder.mSmsDirection.setImageBitmap(GUIWrapperUtil.getSmsTypeBitmap(sms.mType));
		}

		if (holder.mSmsBody.getVisibility() == View.VISIBLE)
		{
			holder.mSmsBody.setText(sms.mBody);
		}

		return view;
	}

	static class ViewHolder
	{
		protected TextView	mSmsNumber;
		protected TextView	mSmsDate;
		protected TextView	mSmsBody;
		protected ImageView	mSmsDirection;
	}

}

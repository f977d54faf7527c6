/*
 * Shows one contact's SMS summary: the contact's photo, plus two doughnut charts for inbox and
 * sent messages. Tapping the photo area asks the hosting activity to open a quick-action popup.
 * onAttach requires the host to implement the quick-action listener. setData only stores the
 * contact; refreshSmsData copies its photo and counts into the views and runs on every resume, so
 * data set later than that needs an explicit refresh.
 */
package com.elvefen.calllogsmsbackup.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.adapter.Sms_ContactInfo;
import com.elvefen.calllogsmsbackup.core.SMSManager;
import com.elvefen.calllogsmsbackup.view.DoughnutView;
import com.elvefen.calllogsmsbackup.view.Sms_QuickAction;

public final class Sms_ContactInfoFragment extends Fragment {

	private Sms_ContactInfo mContactInfo;
	/**
	 * Package-private; it holds the hosting activity, cast in onAttach.
	 */
	Sms_QuickAction.OnSmsQuickActionListener mQuickActionListener;

	public Sms_ContactInfoFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_contact_info, container, false);
		
		TextView textView = (TextView) rootView.findViewById(R.id.incoming_title);
		textView.setText(R.string.smstype_inbox);
		
		textView = (TextView) rootView.findViewById(R.id.outgoing_title);
		textView.setText(R.string.smstype_sent);
		
		rootView.findViewById(R.id.contactImageBk).setOnClickListener(new View.OnClickListener() {	
			@Override			
			public void onClick(View v) {
				// Nothing happens until both a contact has been set and the host is attached.
				if (mContactInfo != null && mQuickActionListener != null) {
					// This SMSInfo carries only the contact's number, with -1 and 0 as its first
					// two values and nulls elsewhere, and it is passed with the flag true.
					SMSManager.SMSInfo smsInfo = new SMSManager.SMSInfo(-1, 0,
							mContactInfo.getNumber(),
							null, null, null, null, null, null,
							null,
							null);
					
					mQuickActionListener.onShowQuickAction(v, smsInfo, true);
				}
			}	
		});
		
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host without the interface is rejected at attach time, with a message naming the
			// activity, rather than failing later on a click.
			mQuickActionListener = (Sms_QuickAction.OnSmsQuickActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnSmsQuickActionListener");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		this.refreshSmsData();
	}

	public final void setData(Sms_ContactInfo contactInfo) {
		mContactInfo = contactInfo;
	}
	
	public final void refreshSmsData() {
		// getView() is only non-null between onCreateView and onDestroyView, so this must run
		// while the view exists; with no contact set, the views keep their layout defaults.
		if (mContactInfo != null) {
			ImageView imageView = (ImageView) getView().findViewById(R.id.contactImage); 
			imageView.setImageBitmap(mContactInfo.getContactPhoto());
			
			int color;
			DoughnutView doughnutView;	
			
			// incoming doughnut
			doughnutView = (DoughnutView) getView().findViewById(R.id.incoming_doughnut_view);
			color = getResources().getColor(R.color.color_incoming);
			// Each chart gets a total, the contact's count and a color; the outgoing chart below
			// makes the same call with the sent fields.
			doughnutView.updateDrawNumber(mContactInfo.mTotalIncoming, mContactInfo.mIncoming, color);

			// outgoing doughnut
			doughnutView = (DoughnutView) getView().findViewById(R.id.outgoing_doughnut_view);
			color = getResources().getColor(R.color.color_outgoing);
			doughnutView.updateDrawNumber(mContactInfo.mTotalOutgoing, mContactInfo.mOutgoing, color);
		}
	}
}

/*
 * Shows a contact's photo and two doughnut charts, one for incoming and one for outgoing traffic,
 * and opens the hosting activity's quick action when the photo area is tapped. onAttach casts the
 * activity to the quick-action listener. setData stores the contact, and onResume or
 * refreshLogData draw from it. The tap handler builds a placeholder log entry from the contact's
 * number and name, because the listener is handed a log entry.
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
import com.elvefen.calllogsmsbackup.adapter.CallLog_ContactInfo;
import com.elvefen.calllogsmsbackup.core.LogManager;
import com.elvefen.calllogsmsbackup.core.LogManager.CallLogInfo.CallDirection;
import com.elvefen.calllogsmsbackup.view.CallLog_QuickAction;
import com.elvefen.calllogsmsbackup.view.DoughnutView;

public final class CallLog_ContactInfoFragment extends Fragment {
	CallLog_QuickAction.OnCallLogQuickActionListener mQuickActionListener;
	private CallLog_ContactInfo mContactDetails;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate( R.layout.fragment_contact_info, container, false);
        TextView incoming = (TextView) view.findViewById(R.id.incoming_title);
        incoming.setText(R.string.calldirection_incoming);
        TextView outgoing = (TextView) view.findViewById(R.id.outgoing_title);
        outgoing.setText(R.string.calldirection_outgoing);
		// The click is caught on the background view around the photo. It is ignored until setData
		// has supplied a contact and the listener is set.
		view.findViewById(R.id.contactImageBk).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (CallLog_ContactInfoFragment.this.mContactDetails != null) {
					if (mQuickActionListener != null) {
						// This is a stand-alone entry built only to carry the number and name. Its
						// id is -1, its time and duration are zero, no direction. It passes true where the
						// list rows pass false.
						LogManager.CallLogInfo item = new LogManager.CallLogInfo(-1,
								CallLog_ContactInfoFragment.this.mContactDetails.getNumber(),
								CallLog_ContactInfoFragment.this.mContactDetails.getContactName(), 0L, 0, CallDirection.NO_DIRECTION);
						mQuickActionListener.onShowQuickAction(v, item, true);
					}
				}
			}
		});
        return view;
    }

	public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	mQuickActionListener = (CallLog_QuickAction.OnCallLogQuickActionListener) activity;
        } catch (ClassCastException e) {
            // A host that does not implement the listener interface fails here, when the fragment
            // is attached.
            throw new ClassCastException(activity.toString() + " must implement OnCallLogQuickActionListener");
        }
    }

	@Override
	public void onResume() {
		super.onResume();

   	    // Refresh adapter data.
		refreshLogData();
	}
	
	public final void setData(CallLog_ContactInfo contactDetails) {
		this.mContactDetails = contactDetails;
	}
	
	/**
	 * Does nothing without a contact. Otherwise it finds every view through getView, so the layout
	 * must already be inflated, as it is by onResume.
	 */
	public final void refreshLogData() {
        if (this.mContactDetails != null) {
        	ImageView imageView = (ImageView) this.getView().findViewById(R.id.contactImage);
        	// The photo is set again on every refresh, so a contact given later through setData
        	// replaces the earlier image.
        	imageView.setImageBitmap(this.mContactDetails.getContactPhoto());
        	
        	CallLog_ContactInfo.Statistics statistics = this.mContactDetails.getStatistics();
        	
        	// Incoming
        	DoughnutView doughutView = (DoughnutView) this.getView().findViewById(R.id.incoming_doughnut_view);
        	// The chart gets the incoming total and, as its second value, calls plus messages. For
        	// example, a total of 40 with 10 incoming calls and 5 incoming messages passes 40 and
        	// 15.
        	doughutView.updateDrawNumber(statistics.mTotalIncoming, statistics.mNumberPhonesIncoming + statistics.mNumberMessagesIncoming, this.getResources().getColor(R.color.color_incoming));

        	// Outgoing
        	doughutView = (DoughnutView) this.getView().findViewById(R.id.outgoing_doughnut_view);
        	// Same as above for outgoing traffic, drawn in its own colour resource.
        	doughutView.updateDrawNumber(statistics.mTotalOutgoing, statistics.mNumberPhonesOutgoing + statistics.mNumberMessagesOutgoing, this.getResources().getColor(R.color.color_outgoing));
        }
    }
}

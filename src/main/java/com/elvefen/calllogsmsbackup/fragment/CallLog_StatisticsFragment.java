/*
 * Fills a statistics table from a contact's Statistics object. It shows counts and durations for
 * incoming, outgoing, missed, rejected and total calls, message counts, and the longest incoming
 * and outgoing call. setData stores the contact, and onResume or refreshLogData write every field.
 * Nothing is filled until a contact is set.
 */
package com.elvefen.calllogsmsbackup.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.adapter.CallLog_ContactInfo;
import com.elvefen.calllogsmsbackup.util.DateTimeUtil;
import com.elvefen.calllogsmsbackup.util.DeviceInfo;
import com.elvefen.calllogsmsbackup.util.GUIWrapperUtil;

public final class CallLog_StatisticsFragment extends Fragment {
	private CallLog_ContactInfo mContactDetails;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; the values are written in onResume.
        return inflater.inflate(R.layout.fragment_contact_statistics, container, false);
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
	 * Reads all views through getView, so the view must already exist when a contact is set.
	 */
	public final void refreshLogData() {
        if (mContactDetails != null) {
        	// Showing statistics: update values on each TextView
			View view = this.getView();
			// Each row's visibility is set in both directions on every refresh. This way, a row
			// shown for one contact is hidden again for the next contact from setData that has no
			// such data.
			CallLog_ContactInfo.Statistics statistics = this.mContactDetails.getStatistics();

			// Phone Statistics
			((TextView) view.findViewById(R.id.stat_phone_incoming_number)).setText(GUIWrapperUtil.getCallsNumber(statistics.mNumberPhonesIncoming));
			((TextView) view.findViewById(R.id.stat_phone_incoming_time)).setText(DateTimeUtil.getDuration(statistics.mDurationPhonesIncoming));

			((TextView) view.findViewById(R.id.stat_phone_outgoing_number)).setText(GUIWrapperUtil.getCallsNumber(statistics.mNumberPhonesOutgoing));
			((TextView) view.findViewById(R.id.stat_phone_outgoing_time)).setText(DateTimeUtil.getDuration(statistics.mDurationPhonesOutgoing));

			((TextView) view.findViewById(R.id.stat_phone_missed_number)).setText( GUIWrapperUtil.getCallsNumber(statistics.mNumberPhonesMissed));

			// Missed call duration is always shown as zero
			((TextView) view.findViewById(R.id.stat_phone_missed_time)).setText(DateTimeUtil.getDuration(0));

			// Show the rejected row only if there are rejected calls
			if (statistics.mNumberPhonesRejected > 0) {
				// Shown only when there is at least one rejected call; a count of zero hides the
				// row, as below.
				view.findViewById(R.id.stat_phone_rejected_row).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.stat_phone_rejected_number)).setText(GUIWrapperUtil.getCallsNumber(statistics.mNumberPhonesRejected));

				// Rejected call duration is always shown as zero
				((TextView) view.findViewById(R.id.stat_phone_rejected_time)).setText(DateTimeUtil.getDuration(0));
			} else {
				view.findViewById(R.id.stat_phone_rejected_row).setVisibility(View.GONE);
			}

			((TextView) view.findViewById(R.id.stat_phone_total_number)).setText(GUIWrapperUtil.getCallsNumber(statistics.mNumberPhones));
			((TextView) view.findViewById(R.id.stat_phone_total_time)).setText(DateTimeUtil.getDuration(statistics.mDurationPhones));

			// Message Statistics, shown only for one device manufacturer type
			if (DeviceInfo.getDeviceManufacturer() == DeviceInfo.MFCT_SAMSUNG) {
				view.findViewById(R.id.stat_message_table).setVisibility(View.VISIBLE);

				((TextView) view.findViewById(R.id.stat_message_incoming)).setText(GUIWrapperUtil.getMessagesNumber(statistics.mNumberMessagesIncoming));
				((TextView) view.findViewById(R.id.stat_message_outgoing)).setText(GUIWrapperUtil.getMessagesNumber(statistics.mNumberMessagesOutgoing));
				((TextView) view.findViewById(R.id.stat_message_total)).setText(GUIWrapperUtil.getMessagesNumber(statistics.mNumberMessages));
			} else {
				view.findViewById(R.id.stat_message_table).setVisibility(View.GONE);
			}

			// Showing Extra
			if (statistics.mLongerIncomingDurationDate > 0) {
				((TextView) view.findViewById(R.id.stat_phone_longerincoming_date)).setText(DateTimeUtil.getDateTimeFormat(statistics.mLongerIncomingDurationDate));
				((TextView) view.findViewById(R.id.stat_phone_longerincoming_time)).setText(DateTimeUtil.getDuration(statistics.mLongerIncomingDurationTime));
				((TextView) view.findViewById(R.id.stat_phone_longerincoming_name)).setText(statistics.mLongerIncomingDurationName);
			} else {
				((TextView) view.findViewById(R.id.stat_phone_longerincoming_date)).setText("");
				((TextView) view.findViewById(R.id.stat_phone_longerincoming_time)).setText(DateTimeUtil.getDuration(0));
				((TextView) view.findViewById(R.id.stat_phone_longerincoming_name)).setText("");
			}

			// Zero or less here, as in the incoming block above, means there is no such call. The
			// row then gets a blank date and name and a zero duration instead of a formatted date.
			if (statistics.mLongerOutgoingDurationDate > 0) {
				((TextView) view.findViewById(R.id.stat_phone_longeroutgoing_date)).setText(DateTimeUtil.getDateTimeFormat(statistics.mLongerOutgoingDurationDate));
				((TextView) view.findViewById(R.id.stat_phone_longeroutgoing_time)).setText(DateTimeUtil.getDuration(statistics.mLongerOutgoingDurationTime));
				((TextView) view.findViewById(R.id.stat_phone_longeroutgoing_name)).setText(statistics.mLongerOutgoingDurationName);
			} else {
				((TextView) view.findViewById(R.id.stat_phone_longeroutgoing_date)).setText("");
				((TextView) view.findViewById(R.id.stat_phone_longeroutgoing_time)).setText(DateTimeUtil.getDuration(0));
				((TextView) view.findViewById(R.id.stat_phone_longeroutgoing_name)).setText("");
			}
			
			// When getStatisticsForContact is true, the name fields of both longest-call rows are
			// hidden. Otherwise they show the names set above.
			if (this.mContactDetails.getStatisticsForContact()) {
				view.findViewById(R.id.stat_phone_longerincoming_name).setVisibility(View.GONE);
				view.findViewById(R.id.stat_phone_longeroutgoing_name).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.stat_phone_longerincoming_name).setVisibility(View.VISIBLE);
				view.findViewById(R.id.stat_phone_longeroutgoing_name).setVisibility(View.VISIBLE);
			}
        }
    }
}

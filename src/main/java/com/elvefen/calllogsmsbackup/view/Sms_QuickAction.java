/*
 * Popup menu for one SMS entry, built the same way as the call log menu on QuickActionBase. The
 * constructor fills the call and message titles with the message's number, and shows the call and
 * message rows only for a number that passes ContactManager.ContactInfo.isValidPhoneNumber. It
 * shows either delete-all or restore, depending on
 * ComponentConnector.instanceSms().isPhoneEntry(). onClick passes the chosen action, the held
 * activity and either the SMS or its contact key to a static CustomActions method.
 */
package com.elvefen.calllogsmsbackup.view;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.core.ContactManager;
import com.elvefen.calllogsmsbackup.core.SMSManager;
import com.elvefen.calllogsmsbackup.util.ComponentConnector;
import com.elvefen.calllogsmsbackup.util.CustomActions;
import com.elvefen.calllogsmsbackup.util.ExceptionHandling;

public final class Sms_QuickAction extends QuickActionBase implements
		View.OnClickListener {

	private boolean mForAllContacts;
	private SMSManager.SMSInfo mSmsInfo;
	private FragmentActivity mActivity;

	public Sms_QuickAction(final FragmentActivity context, final SMSManager.SMSInfo smsInfo, final boolean forAllContacts) {
		super(context, R.layout.quickaction_smscalllog);
		mActivity = context;

		mSmsInfo = smsInfo;
		mForAllContacts = forAllContacts;

		// build title
		((TextView) mRootView.findViewById(R.id.callNumber)).setText(String
				.format(context.getResources().getString(R.string.quickaction_call),
						mSmsInfo.mNumber));
		((TextView) mRootView.findViewById(R.id.messageNumber)).setText(String
				.format(context.getResources().getString(R.string.quickaction_message),
				mSmsInfo.mNumber));
		

		// Rows for an invalid number stay hidden and unwired, so actionCall and actionMessage only
		// reach onClick for a valid number.
		if (ContactManager.ContactInfo.isValidPhoneNumber(mSmsInfo.mNumber)) {
			mRootView.findViewById(R.id.actionCall).setVisibility(View.VISIBLE);
			mRootView.findViewById(R.id.actionMessage).setVisibility(
					View.VISIBLE);

			mRootView.findViewById(R.id.actionCall).setOnClickListener(this);
			mRootView.findViewById(R.id.actionMessage).setOnClickListener(this);
		} else {
			mRootView.findViewById(R.id.actionCall).setVisibility(View.GONE);
			mRootView.findViewById(R.id.actionMessage).setVisibility(View.GONE);
		}

		// Exactly one of delete-all and restore is visible and wired: delete-all when isPhoneEntry
		// is true, restore otherwise.
		if (ComponentConnector.instanceSms().isPhoneEntry()) {
			mRootView.findViewById(R.id.actionDeleteAll).setVisibility(View.VISIBLE);
			mRootView.findViewById(R.id.actionRestore).setVisibility(View.GONE);          
			
			mRootView.findViewById(R.id.actionDeleteAll).setOnClickListener(this);
		} else {
			mRootView.findViewById(R.id.actionDeleteAll).setVisibility(View.GONE);
			mRootView.findViewById(R.id.actionRestore)
					.setVisibility(View.VISIBLE);
			
			// forAllContacts sets the restore title here, and in onClick it chooses between
			// restoring all messages for the contact and restoring only this one.
			if (mForAllContacts) {
				((TextView) mRootView.findViewById(R.id.actionRestore_title))
						.setText(R.string.quickaction_restore_sms_contact);
			} else {
				((TextView) mRootView.findViewById(R.id.actionRestore_title))
						.setText(R.string.quickaction_restore_sms);
			}		
			
			mRootView.findViewById(R.id.actionRestore).setOnClickListener(this);
		}

	}

	@Override
	public void onClick(final View view) {
		// The activity is copied to a local first, because dismiss sets mActivity to null before
		// any action runs.
		final FragmentActivity activity = mActivity;
		dismiss();

		switch (view.getId()) {
		case R.id.actionRestore:
			if (mForAllContacts) {
				CustomActions.actionRestoreAllSmsForContact(activity, mSmsInfo.getContactInfo().getKey());
			} else {
				CustomActions.actionRestoreSms(activity, mSmsInfo);
			}
			break;
		case R.id.actionCall:
		    CustomActions.actionCall(activity, mSmsInfo.mNumber);
			break;
		case R.id.actionMessage:
			CustomActions.actionMessage(activity, mSmsInfo.mNumber);
			break;
		case R.id.actionDeleteAll:
			CustomActions.actionDeleteAllSmsForContact(activity, mSmsInfo.getContactInfo().getKey());
			break;
		}
	}

	@Override
	public void dismiss() {
		// mActivity is cleared before closing, so the reference is dropped even if super.dismiss
		// throws. The exception goes to ExceptionHandling instead of reaching the caller.
		try {
			mActivity = null;
			super.dismiss();
		} catch (final Exception ex) {
			ExceptionHandling.handleException(ex);
		}
	}

	// single sms listener
	public interface OnSmsQuickActionListener {
		void onShowQuickAction(View v, SMSManager.SMSInfo smsInfo, boolean forAllContacts);
	}
}

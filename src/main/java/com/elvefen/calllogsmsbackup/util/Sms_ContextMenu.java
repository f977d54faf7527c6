/*
 * Builds the long-press menu for one SMS and carries out the chosen action. createContextMenu
 * stores the SMS in a static field and shows or hides items by three tests: whether the number is
 * a valid phone number, whether it belongs to a known contact, and whether the list shows phone
 * entries or backup entries. contextItemSelected must follow it, since it acts on that stored SMS
 * and clears it afterwards, so a second selection without a new menu does nothing.
 */
package com.elvefen.calllogsmsbackup.util;

import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.activity.CallLogApplication;
import com.elvefen.calllogsmsbackup.core.ContactManager;
import com.elvefen.calllogsmsbackup.core.SMSManager;

public final class Sms_ContextMenu {

	/**
	 * SMS of the menu last opened; shared by both methods and cleared after a selection is
	 * handled.
	 */
	private static SMSManager.SMSInfo mSmsInfo = null;

	public static void createContextMenu(MenuInflater inflater, ContextMenu menu,
			SMSManager.SMSInfo smsInfo) {
		// Stored before the null check, so passing null also drops any earlier pending SMS.
		mSmsInfo = smsInfo;
		if (mSmsInfo != null) {
			inflater.inflate(R.menu.sms_action_menu, menu);

			// An invalid number hides every action that needs one: call, dial, message, view
			// contact and add contact.
			boolean validPhone = ContactManager.ContactInfo.isValidPhoneNumber(mSmsInfo.mNumber);
			MenuItem actionCall = menu.findItem(R.id.menuitem_action_call);
			actionCall.setTitle(String.format(CallLogApplication.getAppResources().getString(
					R.string.menuitem_action_call_title), mSmsInfo.mNumber));
			actionCall.setVisible(validPhone);
			menu.findItem(R.id.menuitem_action_dial).setVisible(validPhone);
			menu.findItem(R.id.menuitem_action_message).setVisible(validPhone);

			MenuItem actionViewContact = menu.findItem(R.id.menuitem_action_viewcontact);
			MenuItem actionAddContact = menu.findItem(R.id.menuitem_action_addcontact);
			// With no matching contact, the menu offers add instead of
			// view and uses the number as its title.
			if (mSmsInfo.getContactInfo().mContactId != ContactManager.ContactInfo.NO_CONTACT_ID) {

				actionViewContact.setVisible(validPhone);
				actionAddContact.setVisible(false);
				menu.setHeaderTitle(mSmsInfo.getContactName());
			} else {
				actionViewContact.setVisible(false);
				actionAddContact.setVisible(validPhone);
				menu.setHeaderTitle(mSmsInfo.mNumber);
			}
			// Phone entries can be deleted but not restored; backup entries can be restored but
			// not deleted.
			if (ComponentConnector.instanceSms().isPhoneEntry()) {
				menu.findItem(R.id.menuitem_action_restoresms).setVisible(false);
				menu.findItem(R.id.menuitem_action_restoresms_contact).setVisible(false);
				menu.findItem(R.id.menuitem_action_deletesms).setVisible(true);
				menu.findItem(R.id.menuitem_action_deleteallsms).setVisible(true);
			} else {
				menu.findItem(R.id.menuitem_action_restoresms).setVisible(true);
				menu.findItem(R.id.menuitem_action_restoresms_contact).setVisible(true);
				menu.findItem(R.id.menuitem_action_deletesms).setVisible(false);
				menu.findItem(R.id.menuitem_action_deleteallsms).setVisible(false);
			}

		}
	}

	public static void contextItemSelected(FragmentActivity activity, MenuItem item) {
		if (mSmsInfo != null) {
			switch (item.getItemId()) {
			case R.id.menuitem_action_call: {
				CustomActions.actionCall(activity, mSmsInfo.mNumber);
			}
				break;

			case R.id.menuitem_action_dial: {
				CustomActions.actionDial(activity, mSmsInfo.mNumber);
			}
				break;

			case R.id.menuitem_action_message: {
				CustomActions.actionMessage(activity, mSmsInfo.mNumber);
			}
				break;

			case R.id.menuitem_action_viewcontact: {
				// Uses the contact id, unlike the other actions, which use the number or the
				// contact key.
				CustomActions.actionViewContact(activity, mSmsInfo.getContactInfo().mContactId);
			}
				break;

			case R.id.menuitem_action_addcontact: {
				CustomActions.actionAddContact(activity, mSmsInfo.mNumber);
			}
				break;

			case R.id.menuitem_action_copysms: {
				CustomActions.actionSetClipboard(activity, mSmsInfo.mBody);
			}
				break;

			case R.id.menuitem_action_restoresms: {
				CustomActions.actionRestoreSms(activity, mSmsInfo);
			}
				break;

			case R.id.menuitem_action_restoresms_contact: {
				CustomActions.actionRestoreAllSmsForContact(activity, mSmsInfo.getContactInfo()
						.getKey());
			}
				break;

			case R.id.menuitem_action_deletesms: {
				SMSManager.instance().actionDeleteSms(mSmsInfo.mId);
			}
				break;

			case R.id.menuitem_action_deleteallsms: {
				CustomActions.actionDeleteAllSmsForContact(activity, mSmsInfo.getContactInfo()
						.getKey());
			}
				break;

			}

			// Cleared after any item id, including ones no case handles.
			mSmsInfo = null;
		}
	}
}

/*
 * Builds and handles the context menu for one call-log entry, sharing a static field between the
 * two steps. createContextMenu stores the entry and sets which items are visible: by whether the
 * number is valid, whether a contact is linked, and whether the shared call-log view shows phone
 * entries or backup content. contextItemSelected then acts on that stored entry and clears it. The
 * two calls must come in that order; a selection with nothing stored does nothing, and only one
 * entry can be pending at a time.
 */
package com.elvefen.calllogsmsbackup.util;

import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.activity.CallLogApplication;
import com.elvefen.calllogsmsbackup.core.ContactManager;
import com.elvefen.calllogsmsbackup.core.LogManager;

/**
 * helper class to create the ContextMenu for a CallLog Item
 */
public final class CallLog_ContextMenu
{
    /**
     * Holds the entry from the last menu creation until an item is selected; null means nothing is
     * pending, and a new menu replaces any older entry.
     */
    private static LogManager.CallLogInfo mCallLogInfo = null;
    
    /**
     * create the context menu
     * @param menuInflater - the menu inflater for this activity
     * @param menu - a menu to be filled with the context menu
     * @param logInfo - the call-log information
     */
    public static void createContextMenu(MenuInflater menuInflater, ContextMenu menu, LogManager.CallLogInfo logInfo)
    {
        // store the temporary call-log info
        mCallLogInfo = logInfo;        
        // A null logInfo leaves the menu empty and the pending entry cleared.
        if (mCallLogInfo != null)
        {
            menuInflater.inflate(R.menu.calllog_action_menu, menu); 
            // This one check gates call, dial, message and both contact items, so an invalid
            // number hides them all.
            boolean validPhone = ContactManager.ContactInfo.isValidPhoneNumber(mCallLogInfo.mNumber);
            
            MenuItem miAction_Call = menu.findItem(R.id.menuitem_action_call);
            // The title resource is a format string whose placeholder receives the raw number.
            miAction_Call.setTitle(String.format(CallLogApplication.getAppResources().getString(R.string.menuitem_action_call_title), mCallLogInfo.mNumber));
            miAction_Call.setVisible(validPhone);
            
            MenuItem miAction_Dial = menu.findItem(R.id.menuitem_action_dial);
            miAction_Dial.setVisible(validPhone);
            
            MenuItem miAction_Message = menu.findItem(R.id.menuitem_action_message);
            miAction_Message.setVisible(validPhone);
            
            MenuItem miAction_ViewContact = menu.findItem(R.id.menuitem_action_viewcontact);
            MenuItem miAction_AddContact = menu.findItem(R.id.menuitem_action_addcontact);
            // With no contact, add is offered instead of view, and the
            // number becomes the header title.
            if (mCallLogInfo.getContactInfo().mContactId != ContactManager.ContactInfo.NO_CONTACT_ID)
            {
                // A linked contact is viewable only when the number is also valid.
                miAction_ViewContact.setVisible(validPhone);
                miAction_AddContact.setVisible(false);
                menu.setHeaderTitle(mCallLogInfo.getContactName());
            }
            else
            {
                miAction_ViewContact.setVisible(false);
                // Adding a contact is offered only for a valid number with no linked contact.
                miAction_AddContact.setVisible(validPhone);
                menu.setHeaderTitle(mCallLogInfo.mNumber);
            }
            
            // only display the restore log action if the log is not a phone entry
            if (ComponentConnector.instanceLog().isPhoneEntry())
            {
                menu.findItem(R.id.menuitem_action_restorelog).setVisible(false);
                menu.findItem(R.id.menuitem_action_restorelog_contact).setVisible(false);
                menu.findItem(R.id.menuitem_action_deletelog).setVisible(true);
                menu.findItem(R.id.menuitem_action_deletealllogs).setVisible(true);
            }
            else
            {
                // Backup entries can be restored singly or for the whole contact, but cannot be
                // deleted from this menu.
                menu.findItem(R.id.menuitem_action_restorelog).setVisible(true);
                menu.findItem(R.id.menuitem_action_restorelog_contact).setVisible(true);
                menu.findItem(R.id.menuitem_action_deletelog).setVisible(false);
                menu.findItem(R.id.menuitem_action_deletealllogs).setVisible(false);
            }
        }
    }    
    
    /**
     * handle the menu item selection for the context menu.
     * @param activity the current activity
     * @param item - the original menu item
     */
    public static void contextItemSelected(FragmentActivity activity, MenuItem item)
    {   
        // Null when no menu was created or the last selection was already handled.
        if (mCallLogInfo != null)
        {
            // An unmatched item id skips every case but still clears the pending entry below.
            switch (item.getItemId()) 
            {
                case R.id.menuitem_action_call:
                    CustomActions.actionCall(activity, mCallLogInfo.mNumber);
                    break;
                case R.id.menuitem_action_dial:
                    CustomActions.actionDial(activity, mCallLogInfo.mNumber);
                    break;
                case R.id.menuitem_action_message:
                    CustomActions.actionMessage(activity, mCallLogInfo.mNumber);
                    break;
                    
                case R.id.menuitem_action_viewcontact:
                    CustomActions.actionViewContact(activity, mCallLogInfo.getContactInfo().mContactId);
                    break;
                case R.id.menuitem_action_addcontact:
                    CustomActions.actionAddContact(activity, mCallLogInfo.mNumber);
                    break;
                    
                case R.id.menuitem_action_restorelog:
                    CustomActions.actionRestoreLog(activity, mCallLogInfo);
                    break;
                case R.id.menuitem_action_restorelog_contact:
                    // Restores every entry in the current list whose contact key matches this one,
                    // ignoring case, not only the selected entry.
                    CustomActions.actionRestoreAllLogsForContact(activity, mCallLogInfo.getContactInfo().getKey());
                    break;
                    
                case R.id.menuitem_action_deletelog:
                    // A single delete goes straight to LogManager by id, while deleting all
                    // collects matching ids from the current list through CustomActions.
                    LogManager.instance().actionDeleteLog(mCallLogInfo.mId);
                    break;
                case R.id.menuitem_action_deletealllogs:
                    CustomActions.actionDeleteAllLogsForContact(activity, mCallLogInfo.getContactInfo().getKey());
                    break;
            }
        
            // Clearing here means a repeated selection without a new menu does nothing.
            mCallLogInfo = null;
        }
    }    
}

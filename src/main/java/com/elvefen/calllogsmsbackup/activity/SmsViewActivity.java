package com.elvefen.calllogsmsbackup.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.adapter.Sms_GroupDataSetAdapter.GroupBy;
import com.elvefen.calllogsmsbackup.backup.BackupStorageInfo;
import com.elvefen.calllogsmsbackup.backup.OpAsyncTask;
import com.elvefen.calllogsmsbackup.core.ContactManager;
import com.elvefen.calllogsmsbackup.core.SMSManager;
import com.elvefen.calllogsmsbackup.fragment.Sms_GroupListFragment;
import com.elvefen.calllogsmsbackup.settings.AppSettings.ActivityConnectorDef;
import com.elvefen.calllogsmsbackup.util.ComponentConnector;
import com.elvefen.calllogsmsbackup.util.ExceptionHandling;
import com.elvefen.calllogsmsbackup.util.GUIWrapperUtil;
import com.elvefen.calllogsmsbackup.view.Sms_QuickAction;

import java.util.Locale;

/**
 * the Activity to show the list of SMS contacts / numbers
 */
public class SmsViewActivity extends CallLogBaseActivity implements Sms_GroupListFragment.OnSmsGroupListListener, Sms_QuickAction.OnSmsQuickActionListener
{
	/**
	 * the fragment with the exandable list view (contacts)
	 */
	private Sms_GroupListFragment mGroupListFragment = null;
	
	/**
	 * a QuickAction object (when clicked on an entry)
	 */
	private Sms_QuickAction mQuickAction = null;
	
	/**
	 * the mode of the Delete Action bar
	 */
	private ActionMode mDeleteActionMode;
	
	/**
	 * listener receiving changes of the search string
	 */
	private SearchView.OnQueryTextListener mOnTexListener_Search = new SearchView.OnQueryTextListener()
	{
		public boolean onQueryTextChange(String newText)
		{
			// The filter is always handed over in lower case, using the device locale.
			mGroupListFragment.setFilterText(newText.toLowerCase(Locale.getDefault()));
			return true;
		}

		public boolean onQueryTextSubmit(String query)
		{
			// Submit is consumed without any action, because filtering already follows each text
			// change.
			return true;
		}
	};

	/**
	 * action expand listener for action bar search entry
	 */
	private MenuItem.OnActionExpandListener mOnExpandListener_Search = new MenuItem.OnActionExpandListener()
	{
		public boolean onMenuItemActionExpand(MenuItem item)
		{
			return true;
		}

		public boolean onMenuItemActionCollapse(MenuItem item)
		{
			// Collapsing the search view resets the filter text, so leaving search drops any
			// filter.
			mGroupListFragment.setFilterText("");
			return true;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Inflation attaches the group list fragment through onAttachFragment, and
		// customizeStorageInfo looks up views from this layout, so this must come first.
		setContentView(R.layout.activity_sms_view);
		customizeActionBar();
		customizeStorageInfo();
		registerForSmsChange();
	}
	
	@Override
	public void onAttachFragment(Fragment fragment)
	{
		super.onAttachFragment(fragment);
		
		if(fragment.getClass() == Sms_GroupListFragment.class)
			mGroupListFragment = (Sms_GroupListFragment) fragment;
	}
		
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		closeQuickActions();
		mGroupListFragment = null;
	}
	
	private void closeQuickActions()
	{
		if(mQuickAction != null)
			mQuickAction.dismiss();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// create the menu
		getSupportMenuInflater().inflate(R.menu.activity_calllog_menu, menu);
		
		// also customize the search view
		final MenuItem searchItem = menu.findItem(R.id.menuitem_search);
		final SearchView theSearchView = (SearchView) searchItem.getActionView();
		theSearchView.setIconifiedByDefault(true);
		theSearchView.setQueryHint(getResources().getString(R.string.query_hint_text));
		theSearchView.setOnQueryTextListener(mOnTexListener_Search);
		searchItem.setOnActionExpandListener(mOnExpandListener_Search);

		// check selectall
		MenuItem selectAllItem = menu.findItem(R.id.menuitem_selectall);
		// Select all is offered only for the phone list, not for a backup list.
		selectAllItem.setVisible(ComponentConnector.instanceSms().isPhoneEntry());
				
		return true;
	}
	
	/**
	 * customize the action bar GUI, probably changes when data-updates are done
	 */
	private final void customizeActionBar()
	{
		ActionBar theActionBar = getSupportActionBar();
		theActionBar.setDisplayHomeAsUpEnabled(true);
		TypedValue theTypedValue = new TypedValue();
		getTheme().resolveAttribute(R.attr.ic_sms, theTypedValue, true);
		theActionBar.setIcon(getResources().getDrawable(theTypedValue.resourceId));
		
		// the an additional text for the action bar should depend on the list type
		if(ComponentConnector.instanceSms().isPhoneEntry())
			theActionBar.setTitle(R.string.sms_phone_title);
		else
			theActionBar.setTitle(R.string.sms_backup_title);
	}
	
	/**
	 * customize the TextView which indicates the SMS storage file info
	 */
	private final void customizeStorageInfo()
	{
		// Any failure while reading the storage info goes to the exception handler, so creation
		// still completes.
		try
		{
			// should the TextView we visible?
			if(ComponentConnector.instanceSms().isPhoneEntry())
				findViewById(R.id.backupStorageInfo).setVisibility(View.GONE);
			else
			{
				BackupStorageInfo theStorageInfo = ComponentConnector.instanceBackup().getStorageInfo();
				((TextView) findViewById(R.id.backupStoragePath)).setText(theStorageInfo.mLocation);
				((TextView) findViewById(R.id.backupFileName)).setText(theStorageInfo.mFileName);
				((TextView) findViewById(R.id.backupFileName)).setCompoundDrawablesWithIntrinsicBounds(
						GUIWrapperUtil.getResStorageType(theStorageInfo.mStorageType), 0, 0, 0);
			}
		}
		catch (Exception ex)
		{
			ExceptionHandling.handleException(ex);
		}
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		 switch (item.getItemId()) 
		 {
		        case android.R.id.home: 
		        	finish(); 
		        	return true;
		        case R.id.menuitem_popupview:
		        	// Before the submenu opens, tick the entry that matches the current grouping.
		        	// Any other value leaves the ticks as they are.
		        	switch (mGroupListFragment.getGroupBy()) 
		        	{
		        	case GroupBy.DATE:
		        		item.getSubMenu().findItem(R.id.menuitem_groupby_date).setChecked(true); 
		        		break;
		        	case GroupBy.CONTACT:
		        		item.getSubMenu().findItem(R.id.menuitem_groupby_contact).setChecked(true); 
		        		break;
		        	case GroupBy.DIRECTION:
		        		item.getSubMenu().findItem(R.id.menuitem_groupby_direction).setChecked(true); 
		        		break;
		        	}
		        	return super.onOptionsItemSelected(item);
		        	
		        case R.id.menuitem_groupby_date: 
		        	// The list is regrouped only when the mode actually changes.
		        	if(mGroupListFragment.getGroupBy() != GroupBy.DATE)
		        		mGroupListFragment.setGroupBy(GroupBy.DATE); 
		        	break;
		        case R.id.menuitem_groupby_contact: 
		        	if(mGroupListFragment.getGroupBy() != GroupBy.CONTACT) 
		        		mGroupListFragment.setGroupBy(GroupBy.CONTACT); 
		        	break;
		        case R.id.menuitem_groupby_direction: 
		        	if(mGroupListFragment.getGroupBy() != GroupBy.DIRECTION) 
		        		mGroupListFragment.setGroupBy(GroupBy.DIRECTION);
		        	break;
		        case R.id.menuitem_expand: 
		        	mGroupListFragment.expandCollapseAll(true); 
		        	break;
		        case R.id.menuitem_collapse: 
		        	mGroupListFragment.expandCollapseAll(false); 
		        	break;
		        case R.id.menuitem_selectall: 
		        	mGroupListFragment.onCheckAll(); 
		        	// Checking everything changes the count, so the delete action mode has to
		        	// follow it.
		        	updateDeleteActionMode(); 
		        	break;
		        	
		        default: return super.onOptionsItemSelected(item);
		  }
		 
		 return true;
	}
	
	@Override
	public void onListSmsSelected(SMSManager.SMSInfo smsInfo)
	{
		// store the phone number to show detail data and start the new activity
		Intent theIntent = new Intent(this, SmsContactActivity.class);
		// This extra key must match the one SmsContactActivity reads in onCreate.
		theIntent.putExtra(ActivityConnectorDef.ACTIVITY_LOG_NUMBER, smsInfo.mNumber);
		startActivity(theIntent);
	}
	
	/**
	 * callback handler, selected the child-entry in the list
	 * 
	 * @param clickedView the view with the click-event
	 */
	public void onListChildCheck(View clickedView)
	{
		// The view tag must hold an Integer index, or the cast throws.
		mGroupListFragment.onCheckChild((Integer) clickedView.getTag());
		updateDeleteActionMode();
	}
	
	/**
	 * callback handler, selected the group-entry in the list
	 * 
	 * @param clickedView the view with the click-event
	 */
	public void onListGroupCheck(View clickedView)
	{
		mGroupListFragment.onCheckGroup((Integer) clickedView.getTag());
		updateDeleteActionMode();
	}
	
	@Override
	public void onShowQuickAction(View ancor, SMSManager.SMSInfo smsInfo, boolean forAllContacts)
	{
		closeQuickActions();
		mQuickAction = new Sms_QuickAction(this, smsInfo, forAllContacts);
		mQuickAction.show(ancor);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		closeQuickActions();
	}
	
	@Override
	protected final void refreshSmsData()
	{
		// check for the flag
		if(mSmsDataRefresh == true)
		{
			mGroupListFragment.refreshSmsData(true);
			mSmsDataRefresh = false;
			// After the reload, the delete action mode is brought back in step with the check
			// count.
			updateDeleteActionMode();
		}
	}
	
	@Override
	protected final void refreshContactData()
	{
		// check for the flag
		if(mContactDataRefresh == true)
		{
			ContactManager.instance().refreshContactLookup();
			
			// This runs only when no SMS refresh is pending. The flag is read here before
			// refreshSmsData clears it.
			if(mSmsDataRefresh == false)
				mGroupListFragment.refreshContactData();

			mContactDataRefresh = false;
		}
	}
	
	// ------ LOCAL METHODS SPECIFIC TO THIS CLASS ------
	
	/**
	 * updates the status if the delete action mode should be displayed or not
	 */
	public final void updateDeleteActionMode()
	{
		// This keeps the action mode in step with the check count: it starts on the first check,
		// is retitled with the count on each change, and finishes at zero.
		int theCheckCount = mGroupListFragment.getCheckCount();
		
		// should the action mode be started?
		if (theCheckCount > 0) 
		{
			if (mDeleteActionMode == null)
				mDeleteActionMode = startActionMode(new onActionModeDelete());

			// The count is substituted into the title resource, so 3 checked entries put 3 into
			// the format.
			mDeleteActionMode.setTitle(String.format(getResources().getString(R.string.actionmode_delete_title), theCheckCount));
		}
		else 
		// the action mode should be destroyed
		{
			if (mDeleteActionMode != null) 
			{
				// finish() runs onDestroyActionMode, which also nulls the field and resets the
				// checks.
				mDeleteActionMode.finish();
				mDeleteActionMode = null;
			}
		}
	}

	/**
	 * action mode for delete
	 */
	private final class onActionModeDelete implements ActionMode.Callback 
	{
		/**
		 * called when the action mode is created
		 */
		public boolean onCreateActionMode(ActionMode mode, Menu menu) 
		{
			mode.getMenuInflater().inflate(R.menu.actionmode_delete_menu, menu);
			return true;
		}

		/**
		 * called when the action mode is invalidated / prepared
		 */
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) 
		{
			// Returning false means the menu is not changed here.
			return false;
		}

		/**
		 * called when an action item is clicked
		 */
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) 
		{
			switch (item.getItemId()) 
			{
			
			// delete the selected items
			case R.id.menuitem_delete:
	
				// check if all items are selected
				if(mGroupListFragment.getAllChecked())
				{
					// Only a full selection asks for confirmation; a partial selection is deleted
					// at once.
					DialogInterface.OnClickListener theDialogClickListener = new DialogInterface.OnClickListener() 
					{
					    public void onClick(DialogInterface dialog, int button) 
					    {
					        switch (button) 
					        {
					        
					        case DialogInterface.BUTTON_POSITIVE:
					        	// The ids are read before mode.finish() because ending the mode
					        	// resets all checks.
					        	OpAsyncTask.newDeleteSmsTask(mGroupListFragment.getCheckIds(), SmsViewActivity.this);
					        	mode.finish();
					            break;
	
					        case DialogInterface.BUTTON_NEGATIVE:
					            // Declining keeps both the action mode and the selection.
					            break;
					        }
					    }
					};
	
					AlertDialog.Builder theBuilder = new AlertDialog.Builder(SmsViewActivity.this);
					theBuilder.setMessage(R.string.dialog_delete_all).setPositiveButton(R.string.dialog_yes, theDialogClickListener)
					    .setNegativeButton(R.string.dialog_no, theDialogClickListener).show();
				}
				else
				{
					OpAsyncTask.newDeleteSmsTask(mGroupListFragment.getCheckIds(), SmsViewActivity.this);
	    			mode.finish(); 
				}
				break;
			}
			
			// Every click is reported as handled, including unknown items.
			return true;
		}

		/**
		 * called when the action mode is finished
		 */
		public void onDestroyActionMode(ActionMode mode) 
		{
			// This also runs when the user closes the mode, so the selection is always cleared
			// along with it.
			mDeleteActionMode = null;
			mGroupListFragment.onCheckReset();
		}
	};
}

/*
 * Shows call log entries in a grouped list fragment, taken either from the phone or from a backup,
 * and lets the user search, regroup, expand or collapse groups, open a contact view and delete
 * checked entries. The group list fragment is captured in onAttachFragment, and menu actions,
 * search text and check events are then forwarded to it. Checking entries drives a contextual
 * delete action mode whose title shows the check count, and ending that mode resets the checks.
 * Refresh flags inherited from CallLogBaseActivity are consumed in refreshLogData and
 * refreshContactData, and one quick-action popup is kept at a time.
 */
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
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.adapter.CallLog_GroupDataSetAdapter.GroupBy;
import com.elvefen.calllogsmsbackup.backup.BackupStorageInfo;
import com.elvefen.calllogsmsbackup.backup.OpAsyncTask;
import com.elvefen.calllogsmsbackup.core.ContactManager;
import com.elvefen.calllogsmsbackup.core.LogManager;
import com.elvefen.calllogsmsbackup.fragment.CallLog_GroupListFragment;
import com.elvefen.calllogsmsbackup.settings.AppSettings.ActivityConnectorDef;
import com.elvefen.calllogsmsbackup.util.ComponentConnector;
import com.elvefen.calllogsmsbackup.util.ExceptionHandling;
import com.elvefen.calllogsmsbackup.util.GUIWrapperUtil;
import com.elvefen.calllogsmsbackup.view.CallLog_QuickAction;

import java.util.Locale;

public class CallLogViewActivity extends CallLogBaseActivity implements CallLog_GroupListFragment.OnGroupListFragmentListener, CallLog_QuickAction.OnCallLogQuickActionListener {

	/**
	 * Non-null only while the delete action mode is shown; cleared when the check count drops to
	 * zero and in onDestroyActionMode.
	 */
	private ActionMode mDeleteActionMode;
	/**
	 * Set in onAttachFragment and cleared in onDestroy; the listeners, menu handlers and refresh
	 * methods dereference it without a null check, so they rely on the fragment being attached.
	 */
	private CallLog_GroupListFragment mGroupListFragment = null;
	/**
	 * At most one popup is kept; onShowQuickAction dismisses the previous one before replacing it.
	 */
	private CallLog_QuickAction mQuickActionContact = null;

	private SearchView.OnQueryTextListener mOnTexListener_Search = new SearchView.OnQueryTextListener() {
		public boolean onQueryTextChange(String query) {
			// Called when the action bar search text has changed. Update the search filter
			mGroupListFragment.setFilterText(query.toLowerCase(Locale.getDefault()));
			return true;
		}
		// Filtering already happens on every text change, so submit adds nothing; returning true
		// marks the event as handled.
		public boolean onQueryTextSubmit(String query) {
			// nothing
			return true;
		}
	};
	private MenuItem.OnActionExpandListener mOnExpandListener_Search = new MenuItem.OnActionExpandListener() {
		public boolean onMenuItemActionExpand(MenuItem item) {
			// Returning true lets the search item expand.
			return true;
		}
		public boolean onMenuItemActionCollapse(MenuItem item) {
			// Collapsing the search clears the filter so the full list shows again.
			mGroupListFragment.setFilterText("");
			return true;
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setting the default view
		setContentView(R.layout.activity_calllog_view);
        // setContentView must come first, because customizeStorageInfo looks up views from this
        // layout by id.
        customizeActionBar();
        // storage infos
        customizeStorageInfo();
        // register receiver for calllog changes
        registerForLogChange();
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// giving access to the fragment
		if (fragment.getClass() == CallLog_GroupListFragment.class) {
			mGroupListFragment = (CallLog_GroupListFragment)fragment;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// close if opened
		closeQuickActions();
		mGroupListFragment = null;
	}

	private void closeQuickActions() {
		// close if opened
		if (mQuickActionContact != null) {mQuickActionContact.dismiss();}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.activity_calllog_menu, menu);
		// customizing the search
		MenuItem searchItem = menu.findItem(R.id.menuitem_search);
		// The search widget is the menu item's action view, so the listeners are wired here each
		// time the menu is created.
		SearchView searchView = (SearchView) searchItem.getActionView();
		searchView.setIconifiedByDefault(true);
		searchView.setQueryHint(getResources().getString(R.string.query_hint_contact_number));
		searchView.setOnQueryTextListener(mOnTexListener_Search);
		searchItem.setOnActionExpandListener(mOnExpandListener_Search);
		// is call log phone?
		MenuItem selectAll = menu.findItem(R.id.menuitem_selectall);
		// Select-all is offered only when the phone's own call log is shown, not a backup.
		selectAll.setVisible(ComponentConnector.instanceLog().isPhoneEntry());
		return true;
	}

	/**
	 * The icon is resolved through a theme attribute so it follows the active theme; the title
	 * depends on whether phone or backup entries are shown.
	 */
	private final void customizeActionBar() {
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		// loading icon for calllog
		TypedValue outValue = new TypedValue();
		getTheme().resolveAttribute(R.attr.ic_calllog, outValue, true);
		ab.setIcon(getResources().getDrawable(outValue.resourceId));
		// title
		if (ComponentConnector.instanceLog().isPhoneEntry())
			ab.setTitle(R.string.calllog_phone_title);
		else
			ab.setTitle(R.string.calllog_backup_title);
	}

	/**
	 * Phone entries hide the storage panel; backups show location, file name and a storage-type
	 * icon on the left of the file name. Any exception goes to ExceptionHandling, which can leave
	 * the panel partly filled.
	 */
	private final void customizeStorageInfo() {
		try {
			// only for storage
			if (ComponentConnector.instanceLog().isPhoneEntry()) {
				findViewById(R.id.backupStorageInfo).setVisibility(View.GONE);
			} else {
				BackupStorageInfo storageInfo = ComponentConnector.instanceBackup().getStorageInfo(); 
				// text
				((TextView)findViewById(R.id.backupStoragePath)).setText(storageInfo.mLocation);
				((TextView)findViewById(R.id.backupFileName)).setText(storageInfo.mFileName);
				// icon
				((TextView)findViewById(R.id.backupFileName)).setCompoundDrawablesWithIntrinsicBounds(GUIWrapperUtil.getResStorageType(storageInfo.mStorageType), 0, 0, 0);
			}
		} catch (Exception e) {
			ExceptionHandling.handleException(e);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; the popup item and unknown items take the superclass result.
		boolean ret = true;
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			finish();
			break;
		case R.id.menuitem_popupview:
			// group by
			switch (mGroupListFragment.getGroupBy()) {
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
			ret = super.onOptionsItemSelected(item);
			break;
		case R.id.menuitem_groupby_date:
			// Regrouping happens only when the choice differs from the current grouping.
			if (mGroupListFragment.getGroupBy() != GroupBy.DATE)
				mGroupListFragment.setGroupBy(GroupBy.DATE);
			break;
		case R.id.menuitem_groupby_contact:
			if (mGroupListFragment.getGroupBy() != GroupBy.CONTACT)
				mGroupListFragment.setGroupBy(GroupBy.CONTACT);
			break;
		case R.id.menuitem_groupby_direction:
			if (mGroupListFragment.getGroupBy() != GroupBy.DIRECTION)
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
			// Select-all changes the check count, so the action mode is re-evaluated to appear
			// with the new count.
			updateDeleteActionMode();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
		
	@Override
	public void onListCallSelected(LogManager.CallLogInfo logInfo) {
		// raise start up for contact view
		Intent intentContact = new Intent(CallLogViewActivity.this, CallLogContactActivity.class);
		// store data
		intentContact.putExtra(ActivityConnectorDef.ACTIVITY_LOG_NUMBER, logInfo.mNumber);
		// The contact activity receives the number and cached name through extras keyed by
		// ActivityConnectorDef.
		intentContact.putExtra(ActivityConnectorDef.ACTIVITY_LOG_CACHENAME, logInfo.mCacheName);
		// go
		startActivity(intentContact);
	}

	@Override
	public void onListChildCheck(View checkButton) {
		// The check button's tag must hold an Integer identifying the entry, set where the row is
		// built.
		mGroupListFragment.onCheckChild((Integer)checkButton.getTag());
		updateDeleteActionMode();
	}

	@Override
	public void onListGroupCheck(View checkButton) {
		mGroupListFragment.onCheckGroup((Integer)checkButton.getTag());
		updateDeleteActionMode();
	}

	@Override
	public void onShowQuickAction(View ancor, LogManager.CallLogInfo callLogInfo, boolean forAllContacts) {
		// Any open popup is dismissed first, so only one is shown at a time.
		closeQuickActions();
		mQuickActionContact = new CallLog_QuickAction(CallLogViewActivity.this, callLogInfo, forAllContacts);
		mQuickActionContact.show(ancor);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The popup is dismissed when the configuration changes instead of being kept over the
		// re-laid-out screen.
		closeQuickActions();
	}
	
	@Override
	protected final void refreshLogData() {
		// Runs only when a refresh is flagged; the flag is cleared and the action mode re-checked,
		// because reloading may change the checked set.
		if (mLogDataRefresh) {
			mGroupListFragment.refreshLogData(true);
			mLogDataRefresh = false;
			updateDeleteActionMode();
		}
	}

	@Override
	protected final void refreshContactData() {
		// The shared contact lookup is always refreshed, but the fragment's contact refresh is
		// skipped while a log refresh is pending, leaving the update to that refresh.
		if (mContactDataRefresh) {
			// Refresh contact data
			ContactManager.instance().refreshContactLookup();
			// only update if no log update is pending
			if (!mLogDataRefresh)
				mGroupListFragment.refreshContactData();
			mContactDataRefresh = false;
		}
	}

	// ############################
	// #### Action mode delete ####
	// ############################
	public final void updateDeleteActionMode() {
		// Example: three checked entries start the mode if needed and set the formatted title with
		// 3; zero finishes it. finish also triggers onDestroyActionMode, which nulls the field and
		// resets checks.
		int cnt = mGroupListFragment.getCheckCount();
		if (cnt > 0) {
			if (mDeleteActionMode == null)
				mDeleteActionMode = startActionMode(new onActionModeDelete());
			// setting title
			mDeleteActionMode.setTitle(String.format(getResources().getString(R.string.actionmode_delete_title), cnt));
		} else {
			// toggle off?
			if (mDeleteActionMode != null) {
				mDeleteActionMode.finish();
				mDeleteActionMode = null;
			}
		}
	}
	/**
	 * Callback for the contextual delete bar that finishDelete paths and the user's exit both end
	 * through onDestroyActionMode.
	 */
	private final class onActionModeDelete implements ActionMode.Callback {

		// Called when the action mode is created; startActionMode() was called
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			mode.getMenuInflater().inflate(R.menu.actionmode_delete_menu, menu);
			return true;
		}

		// Called each time the action mode is shown. Always called after onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The menu is not changed on prepare, hence false.
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.menuitem_delete:
				// check for real all checked
				if (mGroupListFragment.getAllChecked()) {
					// confirmation dialog
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				            switch (which){
				            case DialogInterface.BUTTON_POSITIVE:
								// start task
								OpAsyncTask.newDeleteCallLogTask(mGroupListFragment.getCheckIds(), CallLogViewActivity.this);
								// close
								mode.finish(); // Action picked, so close the CAB
				                // The negative button falls through with no action, leaving the
				                // action mode and checks in place.
				                break;
				            }
				        }
				    };
				    AlertDialog.Builder builder = new AlertDialog.Builder(CallLogViewActivity.this);
				    builder.setMessage(R.string.dialog_delete_all).setPositiveButton(R.string.dialog_yes, dialogClickListener)
				        .setNegativeButton(R.string.dialog_no, dialogClickListener).show();					
				} else {
					// start task
					OpAsyncTask.newDeleteCallLogTask(mGroupListFragment.getCheckIds(), CallLogViewActivity.this);
					// close
					mode.finish(); // Action picked, so close the CAB
				}
				break;
			default:
				break;
			}
		// Returns true for every item, including ones not handled.
		return true;
		}

		// Called when the user exits the action mode
		public void onDestroyActionMode(ActionMode mode) {
			// Cleared before resetting checks, so a later updateDeleteActionMode starts a new mode
			// instead of using the ended one.
			mDeleteActionMode = null;
			// Reset checked items
			mGroupListFragment.onCheckReset();
		}
	};
}

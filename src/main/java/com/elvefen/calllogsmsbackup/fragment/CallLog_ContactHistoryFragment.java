/*
 * Shows one contact's call log entries in a list and passes taps and long-presses on to the
 * hosting activity and the shared context-menu helper. onAttach casts the activity to the
 * quick-action listener, and onCreateView builds the list with an adapter that starts empty.
 * setData only stores the contact; onResume or refreshLogData then copy its logs into that
 * adapter. The adapter is not kept in a field but looked up through the view on every use.
 */
package com.elvefen.calllogsmsbackup.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.adapter.CallLog_ContactInfo;
import com.elvefen.calllogsmsbackup.adapter.CallLog_ContactListAdapter;
import com.elvefen.calllogsmsbackup.util.CallLog_ContextMenu;
import com.elvefen.calllogsmsbackup.util.ExceptionHandling;
import com.elvefen.calllogsmsbackup.view.CallLog_QuickAction;

public final class CallLog_ContactHistoryFragment extends Fragment {
	CallLog_QuickAction.OnCallLogQuickActionListener mQuickActionListener;
	private CallLog_ContactInfo mContactDetails;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate( R.layout.fragment_contact_history, container, false);
        ListView listView = (ListView) view.findViewById(R.id.listViewCallLog);

        CallLog_ContactListAdapter adapter = new CallLog_ContactListAdapter(inflater);
        listView.setAdapter(adapter);
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mQuickActionListener != null) {
					// The row's own log entry is passed with false, where the contact info
					// fragment's photo tap passes true.
					mQuickActionListener.onShowQuickAction(view, getAdapter().getItem(position), false);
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
            // Rethrows with the host named, so a host without the interface fails as soon as the
            // fragment is attached rather than at the first tap.
            throw new ClassCastException(activity.toString() + " must implement OnCallLogQuickActionListener");
        }
    }
	
	 @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		 super.onCreateContextMenu(menu, v, menuInfo);
		 AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		 // The menu is built for the entry under the long-pressed row, found through the position
		 // in the adapter menu info.
		 CallLog_ContextMenu.createContextMenu(getActivity().getMenuInflater(), menu, getAdapter().getItem(info.position));
	 }
	 
	 @Override
	public boolean onContextItemSelected(MenuItem item) {
		 CallLog_ContextMenu.contextItemSelected(getActivity(), item);
		 // Reports every chosen item as handled, whichever item it was, so the event goes no
		 // further.
		 return true;
	 }
	 
	 /**
	  * Finds the list through the fragment's current view and returns its adapter; if there is no
	  * view yet or the lookup throws, the exception is passed to the handler and null is returned.
	  */
	 private final CallLog_ContactListAdapter getAdapter() {
		 CallLog_ContactListAdapter result = null;
		 try {
			 ListView listView = (ListView) getView().findViewById(R.id.listViewCallLog);
			 result = (CallLog_ContactListAdapter)listView.getAdapter();
		 } catch (Exception ex) {
			 ExceptionHandling.handleException(ex);
		 }
		 return result;
	 }
	 
	@Override
	public void onResume() {
		super.onResume();

   	    // Refresh adapter data.
		refreshLogData();
	}
	
	/**
	 * Only stores the contact; nothing is redrawn until refreshLogData or onResume runs.
	 */
	public final void setData(CallLog_ContactInfo contactDetails) {
		this.mContactDetails = contactDetails;
	}
	
	/**
	 * Does nothing until setData has supplied a contact; after that it reads the adapter through
	 * getView, so the view must already exist.
	 */
	public final void refreshLogData() {
        if (mContactDetails != null) {
            CallLog_ContactListAdapter adapter = this.getAdapter();
        	adapter.updateCallLogs(this.mContactDetails.getCallLogs());
        	adapter.notifyDataSetChanged();
        }
    }
}

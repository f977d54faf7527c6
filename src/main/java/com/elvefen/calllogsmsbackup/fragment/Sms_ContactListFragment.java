/*
 * Lists a single contact's messages and lets the user act on each one. A tap asks the host
 * activity for a quick-action popup. A long press builds a context menu through the shared
 * Sms_ContextMenu helper, which also handles the chosen item. The adapter is created in
 * onCreateView and later reached only through the view tree by getAdapter. setData stores the
 * contact, and refreshSmsData, also run on every resume, copies the contact's SMS list into that
 * adapter.
 */
package com.elvefen.calllogsmsbackup.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.adapter.Sms_ContactInfo;
import com.elvefen.calllogsmsbackup.adapter.Sms_ContactListAdapter;
import com.elvefen.calllogsmsbackup.core.SMSManager;
import com.elvefen.calllogsmsbackup.util.ExceptionHandling;
import com.elvefen.calllogsmsbackup.util.Sms_ContextMenu;
import com.elvefen.calllogsmsbackup.view.Sms_QuickAction;

public final class Sms_ContactListFragment extends Fragment {

	private Sms_ContactInfo mContactInfo;
	Sms_QuickAction.OnSmsQuickActionListener mQuickActionListener;

	public Sms_ContactListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(
				R.layout.fragment_contact_history, container, false);

		ListView listView = (ListView) rootView.findViewById(R.id.listViewCallLog);
		listView.setAdapter(new Sms_ContactListAdapter(inflater));
		// Registering the list makes long presses on its rows call onCreateContextMenu below.
		registerForContextMenu(listView);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mQuickActionListener != null) {
					SMSManager.SMSInfo smsInfo = getAdapter().getItem(position);
					// The tapped message is passed with the flag false, unlike the contact-header
					// tap in Sms_ContactInfoFragment, which passes true.
					mQuickActionListener.onShowQuickAction(view, smsInfo, false);
				}
			}
		});

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mQuickActionListener = (Sms_QuickAction.OnSmsQuickActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnSmsQuickActionListener");
		}
	}

	/** create context menu */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		// For a ListView the menu info is an AdapterContextMenuInfo, whose position indexes the
		// same adapter rows used on tap.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		MenuInflater menuInflater = this.getActivity().getMenuInflater();
		
		SMSManager.SMSInfo smsInfo = getAdapter().getItem(info.position);

		Sms_ContextMenu.createContextMenu(menuInflater, menu, smsInfo);
	}

	/** process context menu */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Sms_ContextMenu.contextItemSelected(getActivity(), item);
		// Returning true consumes every context item selection here, whatever item was chosen.
		return true;
	}
	
	/**
	 * The adapter is looked up through the current view instead of a field. Any failure, such as
	 * no view existing yet, goes to ExceptionHandling, and null is returned.
	 */
	private final Sms_ContactListAdapter getAdapter() {
		
		Sms_ContactListAdapter adapter = null;
		
		try {
		
			ListView listView = (ListView) getView().findViewById(R.id.listViewCallLog);
			adapter = (Sms_ContactListAdapter) listView.getAdapter();
		} catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		}
		
		return adapter;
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
		
		if (mContactInfo != null) {
			// The list is replaced first, and the notify that follows makes the ListView redraw
			// with the new rows.
			getAdapter().updateSmsList(mContactInfo.getSmsList());
			getAdapter().notifyDataSetChanged();
		}
	}
}

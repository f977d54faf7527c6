/*
 * Shares one CallLog_ContactInfo among the three contact tab fragments and routes refreshes to
 * them. The owner sets the contact with setData, forwards fragment attachment (isManagedFragment
 * tells which fragments belong here) and calls onDetach to drop the fragment references. Each
 * refresh first reloads the shared info, then only visible fragments redraw.
 */
package com.elvefen.calllogsmsbackup.activity;

import android.support.v4.app.Fragment;

import com.elvefen.calllogsmsbackup.adapter.CallLog_ContactInfo;
import com.elvefen.calllogsmsbackup.fragment.CallLog_ContactHistoryFragment;
import com.elvefen.calllogsmsbackup.fragment.CallLog_ContactInfoFragment;
import com.elvefen.calllogsmsbackup.fragment.CallLog_StatisticsFragment;

public final class ContactDetailsManager {

	// Contact tab fragments
	private CallLog_ContactInfoFragment mInfoFragment = null;
	private CallLog_ContactHistoryFragment mHistoryFragment = null;
	private CallLog_StatisticsFragment mStatisticsFragment = null;
	/**
	 * Public and created with statistics for the contact enabled in the constructor; every
	 * fragment receives this same instance.
	 */
	public CallLog_ContactInfo mContactDetailInfo = new CallLog_ContactInfo();
	
	public ContactDetailsManager() {
		mContactDetailInfo.setStatisticsForContact(true);
	}
	
	public void setData(String number, String cacheName) {
		mContactDetailInfo.setData(number, cacheName);
	}

	public static boolean isManagedFragment(Fragment thisFragment) {
		if (thisFragment.getClass() == CallLog_ContactInfoFragment.class || 
			thisFragment.getClass() == CallLog_ContactHistoryFragment.class || 
			thisFragment.getClass() == CallLog_StatisticsFragment.class) {
			return true;
		}
		return false;
	}
	
	/**
	 * Matches exact classes only, and hands the shared info to the fragment as it attaches.
	 */
	public final void onAttachFragment(Fragment thisFragment) {
		// giving access to the fragment
		if (thisFragment.getClass() == CallLog_ContactInfoFragment.class) {
			mInfoFragment = (CallLog_ContactInfoFragment)thisFragment;
			mInfoFragment.setData(mContactDetailInfo);
		}
		if (thisFragment.getClass() == CallLog_ContactHistoryFragment.class) {
			mHistoryFragment = (CallLog_ContactHistoryFragment)thisFragment;
			mHistoryFragment.setData(mContactDetailInfo);
		}
		if (thisFragment.getClass() == CallLog_StatisticsFragment.class) {
			mStatisticsFragment = (CallLog_StatisticsFragment)thisFragment;
			mStatisticsFragment.setData(mContactDetailInfo);
		}
	}
	
	public final void onDetach() {
		mInfoFragment = null;
		mHistoryFragment = null;
		mStatisticsFragment = null;
	}

	/**
	 * Hidden or unattached fragments are skipped; they read the refreshed shared info when shown.
	 */
	public final void refreshLogData() {
		mContactDetailInfo.refresh();
		if ((mInfoFragment != null) && (mInfoFragment.isVisible()))
			mInfoFragment.refreshLogData();
		if ((mHistoryFragment != null) && (mHistoryFragment.isVisible()))
			mHistoryFragment.refreshLogData();
		if ((mStatisticsFragment != null) && (mStatisticsFragment.isVisible()))
			mStatisticsFragment.refreshLogData();
	}

	/**
	 * Only the info fragment shows contact data, so the other fragments are not refreshed.
	 */
	public final void refreshContactData() {
		// refresh the contact data
		mContactDetailInfo.refresh();
		// only the info fragment shows contact data
		if ((mInfoFragment != null) && (mInfoFragment.isVisible()))
			mInfoFragment.refreshLogData();
	}
}

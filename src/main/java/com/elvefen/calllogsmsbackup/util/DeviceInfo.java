/*
 * Maps the device manufacturer to one of the MFCT constants and caches the result after the first
 * call. It also turns known contact account type identifiers into localized labels.
 */
package com.elvefen.calllogsmsbackup.util;

import android.os.Build;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.activity.CallLogApplication;

public class DeviceInfo {

	public static final int MFCT_GENERIC = 0;
	public static final int MFCT_HTC = 1;
	public static final int MFCT_SAMSUNG = 2;
	public static final int MFCT_LG = 3;
	public static final int MFCT_SONY = 4;
	public static final int MFCT_MOTOROLA = 5;
	public static final int MFCT_ZTE = 6;
	public static final int MFCT_ASUS = 7;

	static boolean sWasResolved = false;
	static int sMfctType = MFCT_GENERIC;

	public static int getDeviceManufacturer() {
		int mfctType = MFCT_GENERIC;
		// Only the first call inspects Build.MANUFACTURER. The flag is set even when nothing
		// matches, so an unknown maker stays cached as generic.
		if (sWasResolved) {
			mfctType = sMfctType;
		} else {
			sWasResolved = true;
			String mfctName = Build.MANUFACTURER;
			// Matching is case-insensitive and by substring, tested in this order, and the first
			// hit wins. LG is matched by the string lge.
			if (mfctName.toLowerCase().contains("samsung")) {
				mfctType = MFCT_SAMSUNG;
				sMfctType = mfctType;
			} else if (mfctName.toLowerCase().contains("sony")) {
				mfctType = MFCT_SONY;
				sMfctType = mfctType;
			} else if (mfctName.toLowerCase().contains("motorola")) {
				mfctType = MFCT_MOTOROLA;
				sMfctType = mfctType;
			} else if (mfctName.toLowerCase().contains("htc")) {
				mfctType = MFCT_HTC;
				sMfctType = mfctType;
			} else if (mfctName.toLowerCase().contains("zte")) {
				mfctType = MFCT_ZTE;
				sMfctType = mfctType;
			} else if (mfctName.toLowerCase().contains("asus")) {
				mfctType = MFCT_ASUS;
				sMfctType = mfctType;
			} else if (mfctName.toLowerCase().contains("lge")) {
				mfctType = MFCT_LG;
				sMfctType = mfctType;
			}
		}

		return mfctType;
	}

	/**
	 * type must be non-null. Two different identifiers both map to the phone label, and any
	 * unlisted type is returned unchanged.
	 */
	public static String resolveAccountType(String type) {
		if (type.equals("vnd.sec.contact.phone")) {
			type = CallLogApplication.getAppResources().getString(R.string.accounttype_phone);
		} else if (type.equals("DeviceOnly")) {
			type = CallLogApplication.getAppResources().getString(R.string.accounttype_phone);
		} else if (type.equals("com.google")) {
			type = CallLogApplication.getAppResources().getString(R.string.accounttype_google);
		} else if (type.equals("com.skype.contacts.sync")) {
			type = CallLogApplication.getAppResources().getString(R.string.accounttype_skype);
		}
		return type;
	}
}

// Stand-in for the Dropbox SDK, written for this app: the "server" is a local folder (see DropboxAPI).
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dropbox.client2.session.AccessTokenPair;

import java.util.UUID;

/**
 * Sign-in stand-in: opening it grants a fresh random token pair at once and closes it. The
 * result waits in AndroidAuthSession until finishAuthentication takes it.
 */
public class AuthActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidAuthSession.sResult = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
		finish();
	}

	/**
	 * True when the app's manifest declares this activity. alertUser is ignored; nothing is
	 * shown.
	 */
	public static boolean checkAppBeforeAuth(Context context, String appKey, boolean alertUser) {
		try {
			context.getPackageManager().getActivityInfo(new ComponentName(context, AuthActivity.class), 0);
			return true;
		} catch(PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}

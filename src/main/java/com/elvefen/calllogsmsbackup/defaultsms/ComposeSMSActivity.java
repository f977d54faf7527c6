/*
 * Hosts the SMS compose screen, a plain layout, and on each resume runs the check that offers to
 * give the default SMS role back to another app.
 */
package com.elvefen.calllogsmsbackup.defaultsms;

import android.os.Bundle;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.activity.CallLogBaseActivity;

public final class ComposeSMSActivity extends CallLogBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set the content view
        setContentView(R.layout.activity_composesms);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the restore prompt shows again each time the activity returns
		// while this app is still the default.
		SMSDefaultActions.checkIsDefaultSmsApp( this );
	}
	
}

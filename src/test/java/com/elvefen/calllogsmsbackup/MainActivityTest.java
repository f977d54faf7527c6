/*
 * Checks MainActivity at startup: the last-backup line is hidden and the monitor service is
 * started. A second case makes the app the default SMS package, then checks that the activity asks
 * to give that role back and, when the user agrees, sends the change-default intent.
 * Device.install() comes before each activity is built, so the activity starts on the test device
 * state.
 */
package com.elvefen.calllogsmsbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;

import com.elvefen.calllogsmsbackup.activity.MainActivity;
import com.elvefen.calllogsmsbackup.service.MonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void startShowsScreenAndStartsMonitorService()
	{
		Device.install();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		
		// Hidden at startup in this fresh test state.
		assertEquals(View.GONE, activity.findViewById(R.id.lastBackup).getVisibility());
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric records started services rather than running them, so the started intent is
		// read back from the application.
		Intent service = shadowOf(app).getNextStartedService();
		assertNotNull(service);
		assertEquals(MonitorService.class.getName(), service.getComponent().getClassName());
	}
	
	@Test
	public void offersToHandBackTheDefaultSmsRole()
	{
		Device.install();
		// Set before the activity is built, so the check at startup sees the app as the default
		// SMS package.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.default_sms_app), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the button click posted, so the change intent has been started before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent change = shadowOf(activity).getNextStartedActivity();
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, change.getAction());
		assertEquals("com.android.mms", change.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
	}
}

package com.elvefen.calllogsmsbackup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvefen.calllogsmsbackup.activity.MainActivity;
import com.elvefen.drivestub.LocalDriveServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/**
 * Registers the device stand-in, starts the Drive server replacement and points the app at it,
 * starts the app under Robolectric, which stands in for the phone, and prints what the main
 * screen shows. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws IOException
	{
		Device.install();
		// Google Drive is served by the local replacement; the app finds it through its settings
		LocalDriveServer drive = new LocalDriveServer();
		RuntimeEnvironment.getApplication().getSharedPreferences("elvefen.calllogmanager.settings", Context.MODE_PRIVATE)
				.edit().putString("settings_googledrive_rooturl", drive.start(0)).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
		print(activity.findViewById(android.R.id.content));
		drive.stop();
	}
	
	private static void print(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}

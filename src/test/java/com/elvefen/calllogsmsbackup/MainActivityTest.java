package com.elvefen.calllogsmsbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.elvefen.calllogsmsbackup.activity.MainActivity;
import com.elvefen.calllogsmsbackup.service.MonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void startShowsScreenAndStartsMonitorService()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		
		assertEquals(View.GONE, activity.findViewById(R.id.lastBackup).getVisibility());
		Application app = RuntimeEnvironment.getApplication();
		Intent service = shadowOf(app).getNextStartedService();
		assertNotNull(service);
		assertEquals(MonitorService.class.getName(), service.getComponent().getClassName());
	}
}

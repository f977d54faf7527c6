/*
 * Keeps the running Application in a static field from process start, so code without a Context
 * can reach the app context and resources.
 */
package com.elvefen.calllogsmsbackup.activity;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.elvefen.calllogsmsbackup.util.DateTimeUtil;

public class CallLogApplication extends Application
{
	private static CallLogApplication sInstance = null;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		sInstance = this;
		// the date and duration formats are read from the resources once
		DateTimeUtil.initialize();
	}
	
	public static Context getAppContext()
	{
		// Valid only after onCreate has run; before then sInstance is null and this throws.
		return sInstance.getApplicationContext();
	}
	
	public static Resources getAppResources()
	{
		return sInstance.getResources();
	}
}

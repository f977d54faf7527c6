/*
 * Builds the about screen. onCreate fills the version line with a resource label and the installed
 * package's version name. The feedback button's click handler passes the resource's feedback
 * address to the feedback action.
 */
package com.elvefen.calllogsmsbackup.activity;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.util.CustomActions;
import com.elvefen.calllogsmsbackup.util.ExceptionHandling;

public class AboutActivity extends CallLogBaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		try
		{
			//version line, as in the feedback mail
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			TextView txtVersion = (TextView)findViewById(R.id.aboutVersion);
			txtVersion.setText(getString(R.string.about_version) + " " + pInfo.versionName);
		}
		catch(Exception ex)
		{
			// If the lookup fails, the layout's own version text stays and the exception goes to
			// the shared handler.
			ExceptionHandling.handleException(ex);
		}
	}
	
	//on click
	public void onSendFeedback(View v)
	{
		CustomActions.actionSendFeedBack(this, getString(R.string.feedback_email));
	}
}

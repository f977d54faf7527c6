/*
 * Walks the settings and About screens from MainActivity's menu. Each menu click only records an
 * intent, and fromMenu builds the target screen from it. Settings preferences are clicked through
 * their list position and answered in the latest list dialog. The tests cover default storage, the
 * theme, the disclaimer, store links, cloud login summaries and the About feedback mail. Theme
 * state is read back by resolving the settings icon attribute against each screen's theme.
 */
package com.elvefen.calllogsmsbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvefen.calllogsmsbackup.activity.AboutActivity;
import com.elvefen.calllogsmsbackup.activity.MainActivity;
import com.elvefen.calllogsmsbackup.activity.SettingsActivity;
import com.elvefen.calllogsmsbackup.backup.DataStorageUtil;
import com.elvefen.calllogsmsbackup.util.GUIWrapperUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest
{
	private MainActivity mMain;
	
	@Before
	public void setUp()
	{
		Device.install();
		mMain = start(MainActivity.class, null);
	}
	
	private <T extends Activity> T start(Class<T> cls, Intent intent)
	{
		// setup() runs create, start and resume, so the screen is fully shown when it is returned.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
	
	/** a menu item of MainActivity, then the screen it starts */
	private <T extends Activity> T fromMenu(int itemId, Class<T> cls)
	{
		shadowOf(mMain).clickMenuItem(itemId);
		Intent intent = shadowOf(mMain).getNextStartedActivity();
		// Fails if the menu item started a screen other than the one expected.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return start(cls, intent);
	}
	
	private static void clickText(Activity activity, int textRes)
	{
		ArrayList<View> views = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(textRes), View.FIND_VIEWS_WITH_TEXT);
		// Unlike click below, this does not idle the looper; callers that need posted work run do
		// it themselves.
		views.get(0).performClick();
	}
	
	private static Preference click(SettingsActivity settings, int keyRes)
	{
		ListView list = settings.getListView();
		Preference pref = settings.findPreference(settings.getString(keyRes));
		// Finds the preference's adapter position by identity and clicks it there, as a tap on the
		// settings list would.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			if (list.getAdapter().getItem(i) == pref)
				list.performItemClick(null, i, i);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return pref;
	}
	
	private static void choose(int index)
	{
		((AlertDialog)ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private static int settingsIcon(Activity activity)
	{
		TypedValue tv = new TypedValue();
		// The attribute resolves to a different drawable under each theme, so the returned id
		// shows which theme the screen is using.
		activity.getTheme().resolveAttribute(R.attr.ic_settings, tv, true);
		return tv.resourceId;
	}
	
	@Test
	public void defaultStorageSkipsStoreDialogOnBackup()
	{
		SettingsActivity settings = fromMenu(R.id.menuitem_settings, SettingsActivity.class);
		Preference pref = click(settings, R.string.settings_default_storage_key);
		// entries: ask, the phone folder, Dropbox, Google Drive
		assertEquals(4, ((AlertDialog)ShadowDialog.getLatestDialog()).getListView().getCount());
		// Entry 1 is the phone folder; the saved default then has storage type 0, and the
		// preference summary shows the folder path.
		choose(1);
		String folder = DataStorageUtil.getDefaultStorage().mFilePath;
		assertEquals(0, DataStorageUtil.getDefaultStorage().mStorageType);
		assertEquals(folder, pref.getSummary());
		
		// the backup itself is not run here: its background part is dropped
		ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
			public void execute(Runnable r) {}
		});
		// A default storage is set, so the backup skips the storage dialog.
		clickText(mMain, R.string.main_backup_new);
		assertNull(mMain.getSupportFragmentManager().findFragmentByTag("selectStoreFragment"));
		// the operation starts on the chosen folder, which is created for it
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(new File(folder).isDirectory());
	}
	
	@Test
	public void themeSwitchRestartsScreenAndOtherScreensFollow()
	{
		SettingsActivity settings = fromMenu(R.id.menuitem_settings, SettingsActivity.class);
		assertEquals(R.drawable.ic_action_settings_dark, settingsIcon(settings));
		click(settings, R.string.settings_view_theme_key);
		// Choosing entry 0 switches from the dark theme the screen first used to the light one.
		choose(0);
		
		// The theme change finishes the settings screen and starts a new one.
		assertTrue(settings.isFinishing());
		Intent restart = shadowOf(settings).getNextStartedActivity();
		assertEquals(R.drawable.ic_action_settings_light, settingsIcon(start(SettingsActivity.class, restart)));
		// Screens opened later, such as About, use the new theme too.
		assertEquals(R.drawable.ic_action_settings_light, settingsIcon(fromMenu(R.id.menuitem_about, AboutActivity.class)));
	}
	
	@Test
	public void disclaimerOpensDialog()
	{
		SettingsActivity settings = fromMenu(R.id.menuitem_settings, SettingsActivity.class);
		click(settings, R.string.settings_disclaimer_key);
		AlertDialog dlg = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals(settings.getString(R.string.settings_disclaimer_message), shadowOf(dlg).getMessage());
	}
	
	@Test
	public void storeLinkStartsMarketOrShowsToast()
	{
		SettingsActivity settings = fromMenu(R.id.menuitem_settings, SettingsActivity.class);
		click(settings, R.string.settings_supportus_unlimitedcalllog_key);
		assertEquals("market://details?id=com.elvefen.unlimitedcalllog",
				shadowOf(settings).getNextStartedActivity().getDataString());
		
		// With this on, starting an activity that nothing resolves throws, so the second tap takes
		// the error path and shows the toast.
		shadowOf(settings.getApplication()).checkActivities(true);
		click(settings, R.string.settings_supportus_unlimitedcalllog_key);
		assertEquals(settings.getString(R.string.errmessage_failedstartactivity), ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void samsungBuildOpensSamsungStore()
	{
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
				.applicationInfo.metaData.putString("BuildStore", "SAMSUNG");
		SettingsActivity settings = fromMenu(R.id.menuitem_settings, SettingsActivity.class);
		click(settings, R.string.settings_supportus_unlimitedcalllog_key);
		assertEquals("samsungapps://ProductDetail/com.elvefen.unlimitedcalllog",
				shadowOf(settings).getNextStartedActivity().getDataString());
	}
	
	@Test
	public void cloudEntriesShowLoginState()
	{
		// Stored login values for the other cloud service are written before Settings is built, so
		// its summary shows the logged-in state when the screen first shows.
		RuntimeEnvironment.getApplication().getSharedPreferences("elvefen.calllogmanager.settings", 0).edit()
				.putString("security_dropbox_accesskey", "k").putString("security_dropbox_accesssecret", "s")
				.putString("security_dropbox_accountname", "me@example.com").commit();
		SettingsActivity settings = fromMenu(R.id.menuitem_settings, SettingsActivity.class);
		
		assertEquals("Logged in (me@example.com)." + GUIWrapperUtil.newLine() + "Tap to log out of 'Dropbox'",
				settings.findPreference(settings.getString(R.string.settings_dropbox_logged_key)).getSummary());
		// With nothing stored for Google Drive, it still offers to log in.
		assertEquals("Tap to log in to 'Google Drive'",
				settings.findPreference(settings.getString(R.string.settings_googledrive_logged_key)).getSummary());
	}
	
	@Test
	public void aboutShowsVersionAndSendsFeedback()
	{
		AboutActivity about = fromMenu(R.id.menuitem_about, AboutActivity.class);
		assertEquals("version 1.0", ((TextView)about.findViewById(R.id.aboutVersion)).getText().toString());
		
		clickText(about, R.string.feedback_sendemail);
		// The started activity wraps the mail in EXTRA_INTENT, so the ACTION_SEND intent is read
		// from inside it.
		Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(about.getString(R.string.feedback_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}
}

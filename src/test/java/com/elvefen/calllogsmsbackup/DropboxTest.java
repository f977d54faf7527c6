/*
 * Tests the Dropbox backup flows against a local folder. setUp points the "dropbox.server.dir"
 * property at a temporary folder, seeds one call and one SMS for the same number, and opens
 * MainActivity. Helpers click views by exact text, carry out the round trip through
 * ExtStorageAuthActivity and the sign-in, and read the latest dialog's message. Tests cover log in
 * and log out in the settings, new and archive backups, the backup file list with restore, view,
 * delete and export, and the error messages, and check results as files under the app folder.
 */
package com.elvefen.calllogsmsbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.provider.CallLog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.client2.android.AuthActivity;
import com.elvefen.calllogsmsbackup.activity.BackupFilesActivity;
import com.elvefen.calllogsmsbackup.activity.CallLogViewActivity;
import com.elvefen.calllogsmsbackup.activity.ExtStorageAuthActivity;
import com.elvefen.calllogsmsbackup.activity.MainActivity;
import com.elvefen.calllogsmsbackup.activity.SettingsActivity;
import com.elvefen.calllogsmsbackup.activity.SmsViewActivity;
import com.elvefen.calllogsmsbackup.backup.DataStorageUtil;
import com.elvefen.calllogsmsbackup.util.ComponentConnector;
import com.elvefen.calllogsmsbackup.util.DateTimeUtil;
import com.elvefen.calllogsmsbackup.util.GUIWrapperUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DropboxTest
{
	/**
	 * A new temporary folder for each test, deleted afterwards, so the backups of one test never
	 * show up in another.
	 */
	@Rule
	public TemporaryFolder mServer = new TemporaryFolder();
	
	private MainActivity mMain;
	
	@Before
	public void setUp()
	{
		Device.install();
		// Set to this test's folder, under which the tests expect the Dropbox files to appear.
		System.setProperty("dropbox.server.dir", mServer.getRoot().getPath());
		// background parts of AsyncTasks run at once, their results come with idle()
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The call and the SMS carry the same number, which the assertions look for in the backup
		// entries.
		Device.addCall("5550001", CallLog.Calls.INCOMING_TYPE, 1000000000000L, 60, "Ann");
		Device.addSms("5550001", 1, 1000000000000L, "hi");
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
	}
	
	private static void idle()
	{
		// Runs main-looper tasks due within 200 ms, which delivers the results of the AsyncTasks
		// that already ran.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}
	
	private static void click(View root, String text)
	{
		ArrayList<View> views = new ArrayList<View>();
		// findViewsWithText matches substrings without regard to case, so the equality check below
		// makes sure only views with the exact label are clicked; every exact match is clicked.
		root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		for (View view : views)
		{
			if (((TextView)view).getText().toString().equals(text))
				view.performClick();
		}
		idle();
	}
	
	private static void clickPref(SettingsActivity settings, Preference pref)
	{
		ListView list = settings.getListView();
		// The row is found by identity with the Preference object, and the item click is handed to
		// the preference screen's list.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			if (list.getAdapter().getItem(i) == pref)
				list.performItemClick(null, i, i);
		}
		idle();
	}
	
	private void clickMain(int textRes)
	{
		click(mMain.findViewById(android.R.id.content), mMain.getString(textRes));
	}
	
	/** Dropbox as default storage, with keys stored by an earlier log in */
	private void loggedInDefault()
	{
		// commit() writes synchronously, so the keys are stored before any activity reads them.
		prefs().edit().putString("security_dropbox_accesskey", "k").putString("security_dropbox_accesssecret", "s").commit();
		DataStorageUtil.setDefaultStorage(1, "");
	}
	
	private SharedPreferences prefs()
	{
		// The name must match the preferences file the app uses, or the asserts would read a
		// different file.
		return mMain.getSharedPreferences("elvefen.calllogmanager.settings", Context.MODE_PRIVATE);
	}
	
	private File appFolder()
	{
		// Backups and the login folder are expected in this subfolder of the server root.
		return new File(mServer.getRoot(), "YOUR_DROPBOX_APP_KEY");
	}
	
	/** ExtStorageAuthActivity started by from for request 1001, the Dropbox sign-in when it opens, and the result back to from */
	private void authenticate(Activity from)
	{
		// The next pending start-for-result must be the auth request, and its request code is
		// checked.
		ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(1001, request.requestCode);
		// The same start also sits in the plain queue of started activities; dropping it here lets
		// later getNextStartedActivity calls see the next start.
		shadowOf(from).getNextStartedActivity();
		ActivityController<ExtStorageAuthActivity> auth = Robolectric.buildActivity(ExtStorageAuthActivity.class, request.intent).setup();
		idle();
		// A sign-in starts only when no keys are stored; null means the session was already
		// linked.
		Intent signIn = shadowOf(auth.get()).getNextStartedActivity();
		if (signIn != null)
		{
			assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
			Robolectric.buildActivity(AuthActivity.class, signIn).setup();
			// Pause and resume copy a return from the sign-in screen, after which the auth
			// activity completes.
			auth.pause().resume();
			idle();
		}
		// The auth activity must have finished itself before its result code and intent are handed
		// back to from.
		assertTrue(auth.get().isFinishing());
		shadowOf(from).receiveResult(request.intent, shadowOf(auth.get()).getResultCode(), shadowOf(auth.get()).getResultIntent());
		idle();
	}
	
	private static String message()
	{
		// Fails with a ClassCastException if the latest dialog is not an AlertDialog.
		return shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).getMessage().toString();
	}
	
	@Test
	public void settingsLogInShowsAccountAndLogOutClearsKeys()
	{
		shadowOf(mMain).clickMenuItem(R.id.menuitem_settings);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(mMain).getNextStartedActivity()).setup().get();
		// The preference is looked up by its key string, which clickPref then matches by identity.
		Preference pref = settings.findPreference(settings.getString(R.string.settings_dropbox_logged_key));
		clickPref(settings, pref);
		authenticate(settings);
		
		// The account name expected in the summary is the JVM's user.name.
		assertEquals("Logged in (" + System.getProperty("user.name") + ")." + GUIWrapperUtil.newLine() + "Tap to log out of 'Dropbox'",
				pref.getSummary());
		assertTrue(prefs().contains("security_dropbox_accesskey"));
		// Logging in creates the app folder on the server side.
		assertTrue(appFolder().isDirectory());
		
		clickPref(settings, pref);
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Tap to log in to 'Dropbox'", pref.getSummary());
		assertFalse(prefs().contains("security_dropbox_accesskey"));
		assertFalse(prefs().contains("security_dropbox_accesssecret"));
		assertFalse(prefs().contains("security_dropbox_accountname"));
	}
	
	@Test
	public void newBackupChosenInDialogSignsInFirstThenWritesZip() throws Exception
	{
		clickMain(R.string.main_backup_new);
		// The store selection dialog is found by its fragment tag.
		DialogFragment select = (DialogFragment)mMain.getSupportFragmentManager().findFragmentByTag("selectStoreFragment");
		click(select.getView(), mMain.getString(R.string.storagetype_dropbox));
		// No keys are stored yet, so pressing OK leads to the sign-in before anything is written.
		select.getView().findViewById(R.id.btnDialogOk).performClick();
		idle();
		authenticate(mMain);
		
		File[] backups = appFolder().listFiles();
		assertEquals(1, backups.length);
		// A single new file named "Backup_" followed by 14 digits and ".zip".
		assertTrue(backups[0].getName().matches("Backup_\\d{14}\\.zip"));
		assertTrue(Device.zipEntry(backups[0], "CallLogBackup.xml").contains("5550001"));
		assertTrue(Device.zipEntry(backups[0], "SMSBackup.xml").contains("hi"));
		// The message starts with the remote folder, a line break and the file name.
		assertTrue(message().startsWith("<Dropbox>/Apps/BakupSMSCallLog/" + GUIWrapperUtil.newLine() + backups[0].getName()));
		assertEquals(View.VISIBLE, mMain.findViewById(R.id.lastBackup).getVisibility());
	}
	
	@Test
	public void appendToDefaultDropboxAddsOnlyNewEntries() throws Exception
	{
		loggedInDefault();
		
		clickMain(R.string.main_backup_archive);
		// With a default storage set, no store selection dialog is shown.
		assertNull(mMain.getSupportFragmentManager().findFragmentByTag("selectStoreFragment"));
		// stored keys: the session is linked, no sign-in opens
		authenticate(mMain);
		assertTrue(new File(appFolder(), "Backup_Archive.zip").isFile());
		
		Device.addCall("5550002", CallLog.Calls.OUTGOING_TYPE, 1000000100000L, 30, "Bob");
		clickMain(R.string.main_backup_archive);
		// signed in already: no second ExtStorageAuthActivity
		assertNull(shadowOf(mMain).getNextStartedActivityForResult());
		// Total 2 is the seeded call plus the new one, and only the seeded call was already in the
		// archive.
		assertTrue(message().contains("Total: 2" + GUIWrapperUtil.newLine() + "Already present: 1" + GUIWrapperUtil.newLine() + "Added: 1"));
		String callLog = Device.zipEntry(new File(appFolder(), "Backup_Archive.zip"), "CallLogBackup.xml");
		assertTrue(callLog.contains("5550001") && callLog.contains("5550002"));
	}
	
	/** a new backup on Dropbox as default storage (keys stored), then Restore: the backup files screen */
	private BackupFilesActivity backupAndList()
	{
		loggedInDefault();
		clickMain(R.string.main_backup_new);
		authenticate(mMain);
		clickMain(R.string.main_restore);
		return Robolectric.buildActivity(BackupFilesActivity.class, shadowOf(mMain).getNextStartedActivity()).setup().get();
	}
	
	private static void quickAction(BackupFilesActivity files, int action)
	{
		ListView list = (ListView)files.findViewById(R.id.backupFilesList);
		// Tapping the first row opens the quick-action popup.
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The action is looked up by id in the popup's content view.
		shadowOf(files.getApplication()).getLatestPopupWindow().getContentView().findViewById(action).performClick();
		idle();
	}
	
	/** restore of the listed backup's call log only */
	private static void restoreCallLog(BackupFilesActivity files)
	{
		quickAction(files, R.id.actionRestore);
		View dlg = ((DialogFragment)files.getSupportFragmentManager().findFragmentByTag("restoreFragment")).getView();
		// One click on the SMS option toggles it, so the restore covers the call log only.
		dlg.findViewById(R.id.restoreIncludeSms).performClick();
		dlg.findViewById(R.id.btnDialogOk).performClick();
		idle();
	}
	
	@Test
	public void listAndRestoreFromDropbox()
	{
		BackupFilesActivity files = backupAndList();
		File backup = appFolder().listFiles()[0];
		View row = ((ListView)files.findViewById(R.id.backupFilesList)).getChildAt(0);
		assertEquals(backup.getName(), ((TextView)row.findViewById(R.id.backupFileName)).getText().toString());
		// The size is shown in KB with one decimal; for example, 2048 bytes gives "2.0 KB" in a
		// locale that uses a decimal point.
		assertEquals(String.format("%.1f KB", backup.length() / 1024.0), ((TextView)row.findViewById(R.id.backupFileSize)).getText().toString());
		assertEquals(DateTimeUtil.getDateTimeFormat(backup.lastModified()), ((TextView)row.findViewById(R.id.backupFileDate)).getText().toString());
		
		// The call log is emptied first, so the restore must bring back exactly the one call.
		Device.resolver().delete(CallLog.Calls.CONTENT_URI, null, null);
		restoreCallLog(files);
		assertTrue(message().contains("Restored: 1"));
		assertEquals(1, Device.resolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null).getCount());
	}
	
	@Test
	public void viewBackupCallLogAndSmsFromDropbox()
	{
		BackupFilesActivity files = backupAndList();
		quickAction(files, R.id.actionViewCallLog);
		assertEquals(CallLogViewActivity.class.getName(), shadowOf(files).getNextStartedActivity().getComponent().getClassName());
		// After the view action, the shared log instance holds the backup's entries rather than
		// the phone's.
		assertFalse(ComponentConnector.instanceLog().isPhoneEntry());
		assertEquals(1, ComponentConnector.instanceLog().getCallLogs().size());
		
		quickAction(files, R.id.actionViewSms);
		assertEquals(SmsViewActivity.class.getName(), shadowOf(files).getNextStartedActivity().getComponent().getClassName());
		assertEquals("hi", ComponentConnector.instanceSms().getSmsList().iterator().next().mBody);
	}
	
	@Test
	public void deleteRemovesDropboxFile()
	{
		BackupFilesActivity files = backupAndList();
		quickAction(files, R.id.actionDelete);
		// Deleting removes the only file from the folder and the only row from the list.
		assertEquals(0, appFolder().list().length);
		assertEquals(0, ((ListView)files.findViewById(R.id.backupFilesList)).getCount());
	}
	
	@Test
	public void exportCopiesDropboxFileAndSharesIt() throws Exception
	{
		// the copy goes to the app's folder on the external storage, which a phone has mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BackupFilesActivity files = backupAndList();
		File backup = appFolder().listFiles()[0];
		quickAction(files, R.id.actionExport);
		
		Intent share = shadowOf(files).getNextStartedActivity();
		File copy = new File(files.getExternalFilesDir(null), backup.getName());
		// The share intent carries the file URI of the copy in the app's external files folder,
		// and the copy's bytes match the backup's.
		assertEquals(Uri.fromFile(copy), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(Arrays.equals(Files.readAllBytes(backup.toPath()), Files.readAllBytes(copy.toPath())));
	}
	
	@Test
	public void restoreOfFileDeletedOnDropboxShowsNotFound()
	{
		BackupFilesActivity files = backupAndList();
		// The file is removed after the list was loaded, so the list still offers it when the
		// restore is tried.
		appFolder().listFiles()[0].delete();
		restoreCallLog(files);
		assertTrue(message().endsWith("Path not found."));
	}
	
	@Test
	public void failedConnectionShowsStorageError() throws Exception
	{
		// newFile creates a regular file, and pointing the server at it instead of a folder makes
		// the connection fail.
		System.setProperty("dropbox.server.dir", mServer.newFile("not-a-folder").getPath());
		loggedInDefault();
		
		clickMain(R.string.main_backup_new);
		authenticate(mMain);
		AlertDialog dlg = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals("Could not connect to 'Dropbox'!", shadowOf(dlg).getTitle().toString());
		// The dialog's message gives the failure reason.
		assertEquals("Network error.", message());
	}
}

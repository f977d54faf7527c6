/*
 * Drives the app through its Google Drive flows against a local Drive server: logging in and out
 * from Settings, new and archive backups, and listing, restoring, viewing, deleting and exporting
 * backups. setUp starts the server and puts its root URL in the app's settings. It also registers
 * the phone account and its token, makes AsyncTask work run inline, and builds MainActivity last
 * so the activity sees all of that. Helpers click through the store dialog and the log-in screen
 * and hand results back by hand, because Robolectric does not return activity results on its own.
 * The test's own Drive client then reads what the server holds.
 */
package com.elvefen.calllogsmsbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.provider.CallLog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.elvefen.calllogsmsbackup.activity.BackupFilesActivity;
import com.elvefen.calllogsmsbackup.activity.CallLogViewActivity;
import com.elvefen.calllogsmsbackup.activity.ExtStorageAuthActivity;
import com.elvefen.calllogsmsbackup.activity.MainActivity;
import com.elvefen.calllogsmsbackup.activity.SettingsActivity;
import com.elvefen.calllogsmsbackup.activity.SmsViewActivity;
import com.elvefen.calllogsmsbackup.util.GUIWrapperUtil;
import com.elvefen.drivestub.LocalDriveServer;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest
{
	private static final String ACCOUNT = "me@gmail.com";
	/**
	 * Drive query for the app's backup folder by title and folder MIME type; several tests expect
	 * exactly one match, so a second login must reuse the folder rather than create another.
	 */
	private static final String FOLDER_Q = "title = 'BakupSMSCallLog/' and mimeType = 'application/vnd.google-apps.folder'";
	/**
	 * One server per test instance, started in setUp and stopped in tearDown, so no Drive state
	 * carries over between tests.
	 */
	private final LocalDriveServer mServer = new LocalDriveServer();
	private String mRootUrl;
	private MainActivity mMain;
	
	@Before
	public void setUp() throws IOException
	{
		Device.install();
		mRootUrl = mServer.start(0);
		// commit() writes synchronously, so the URL is in place before MainActivity is built at
		// the end of setUp.
		prefs().edit().putString("settings_googledrive_rooturl", mRootUrl).commit();
		// the phone's Google account, and the token its authenticator hands out for Drive
		Account account = new Account(ACCOUNT, "com.google");
		// AccountManager state is per application, so the account and token added here are what
		// the app's own AccountManager calls will see.
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		shadowOf(accounts).addAccount(account);
		// The token type is the Drive scope prefixed with "oauth2: "; a token stored under any
		// other type string would not be found for that scope.
		accounts.setAuthToken(account, "oauth2: " + DriveScopes.DRIVE, "token");
		// the background part of each AsyncTask runs when it is started
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Built after the account, token and executor are set up, so anything the activity does at
		// startup already runs against them.
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
	}
	
	@After
	public void tearDown()
	{
		mServer.stop();
	}
	
	private static SharedPreferences prefs()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("elvefen.calllogmanager.settings", Context.MODE_PRIVATE);
	}
	
	private static void idle()
	{
		// Runs main-looper tasks due within the next 200 ms, not only those due now, so short
		// delayed posts from the app also run before the test checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}
	
	/** a Drive client of the test's own, to see what the server holds */
	private Drive client()
	{
		// A null request initializer sends no credentials; only the root URL ties this client to
		// the local server.
		return new Drive.Builder(new NetHttpTransport(), new GsonFactory(), null).setRootUrl(mRootUrl)
				.setApplicationName("test").build();
	}
	
	private List<File> drive(String q) throws IOException
	{
		// Returns only the first page the server gives; the queries here match few files, so one
		// page is enough.
		return client().files().list().setQ(q).execute().getItems();
	}
	
	/** the entries of a zip on Drive, as one text */
	private String content(File file) throws IOException
	{
		ZipInputStream zip = new ZipInputStream(client().getRequestFactory()
				.buildGetRequest(new GenericUrl(file.getDownloadUrl())).execute().getContent());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// getNextEntry moves to the next entry, and read returns -1 at the end of each one, so the
		// bytes of every entry are appended in order into one buffer.
		while (zip.getNextEntry() != null)
			for (int n; (n = zip.read(buf)) > 0; )
				out.write(buf, 0, n);
		return out.toString("UTF-8");
	}
	
	private static void clickText(View root, String text)
	{
		ArrayList<View> views = new ArrayList<View>();
		root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		// Clicks only the first view whose text matches; if none matches, get(0) throws and the
		// test fails.
		views.get(0).performClick();
		idle();
	}
	
	/** a main screen button, then Google Drive in the storage dialog */
	private void toDrive(int button)
	{
		clickText(mMain.getWindow().getDecorView(), mMain.getString(button));
		// The storage dialog is a fragment tagged "selectStoreFragment"; the Drive option is
		// picked by its visible text and then confirmed with OK.
		View dialog = mMain.getSupportFragmentManager().findFragmentByTag("selectStoreFragment").getView();
		clickText(dialog, "Google Drive");
		dialog.findViewById(R.id.btnDialogOk).performClick();
		idle();
	}
	
	private static String message(FragmentActivity activity)
	{
		DialogFragment dlg = (DialogFragment)activity.getSupportFragmentManager().findFragmentByTag("messageDlg");
		// The app's result message is a DialogFragment tagged "messageDlg" whose dialog is an
		// AlertDialog; this throws if the fragment is absent.
		return shadowOf((AlertDialog)dlg.getDialog()).getMessage().toString();
	}
	
	private SettingsActivity settings()
	{
		shadowOf(mMain).clickMenuItem(R.id.menuitem_settings);
		// The menu click only records the started intent, so the settings screen is built from
		// that intent by hand.
		return Robolectric.buildActivity(SettingsActivity.class, shadowOf(mMain).getNextStartedActivity()).setup().get();
	}
	
	private static Preference clickDrive(SettingsActivity settings)
	{
		ListView list = settings.getListView();
		Preference pref = settings.findPreference(settings.getString(R.string.settings_googledrive_logged_key));
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// Items are matched by identity with the Preference object, and the item is clicked at
			// its adapter position.
			if (list.getAdapter().getItem(i) == pref)
				list.performItemClick(null, i, i);
		}
		idle();
		return pref;
	}
	
	/** the log-in screen from started, with the account chooser, if shown, answered with account (null: cancelled) */
	private static ExtStorageAuthActivity authScreen(Activity from, String account)
	{
		Intent request = shadowOf(from).getNextStartedActivity();
		assertEquals(ExtStorageAuthActivity.class.getName(), request.getComponent().getClassName());
		ExtStorageAuthActivity auth = Robolectric.buildActivity(ExtStorageAuthActivity.class, request).setup().get();
		idle();
		// A screen that finished during setup needed no chooser, for example when an account name
		// is already stored; otherwise it is waiting on the account chooser it started.
		if (!auth.isFinishing())
		{
			Intent chooser = shadowOf(auth).getNextStartedActivity();
			assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.getComponent().getClassName());
			// A null account answers RESULT_CANCELED with no data; otherwise RESULT_OK carries the
			// chosen name under KEY_ACCOUNT_NAME, the form the chooser itself returns.
			shadowOf(auth).receiveResult(chooser, account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
					account == null ? null : new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
			idle();
		}
		return auth;
	}
	
	/** the log-in screen's result handed back to the screen that started it */
	private static void handBack(Activity from, ExtStorageAuthActivity auth)
	{
		assertTrue(auth.isFinishing());
		// The log-in screen's own intent is passed as the request, so Robolectric can match it to
		// the request code `from` started it with.
		shadowOf(from).receiveResult(auth.getIntent(), shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
		idle();
	}
	
	private static void logIn(Activity from, String account)
	{
		handBack(from, authScreen(from, account));
	}
	
	@Test
	public void settingsLogInPicksAccountAndMakesFolder() throws IOException
	{
		SettingsActivity settings = settings();
		Preference pref = clickDrive(settings);
		logIn(settings, ACCOUNT);
		
		// The summary after login names the account and offers to log out, split over two lines
		// with the app's newline.
		assertEquals("Logged in (" + ACCOUNT + ")." + GUIWrapperUtil.newLine() + "Tap to log out of 'Google Drive'", pref.getSummary());
		// Login alone must create the backup folder on Drive.
		assertEquals(1, drive(FOLDER_Q).size());
	}
	
	@Test
	public void logOutClearsAndLogInAgainFindsFolder() throws IOException
	{
		SettingsActivity settings = settings();
		clickDrive(settings);
		logIn(settings, ACCOUNT);
		
		// A second tap while logged in opens a confirmation dialog; its positive button logs out.
		Preference pref = clickDrive(settings);
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Tap to log in to 'Google Drive'", pref.getSummary());
		
		clickDrive(settings);
		logIn(settings, ACCOUNT);
		// Logging in again must find the folder created the first time, so the count stays 1.
		assertEquals(1, drive(FOLDER_Q).size());
	}
	
	@Test
	public void cancelledChooserShowsInvalidAccount()
	{
		SettingsActivity settings = settings();
		Preference pref = clickDrive(settings);
		logIn(settings, null);
		
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		// The cancelled chooser gives the invalid-account message, and the preference still offers
		// to log in.
		assertEquals("Invalid Google account.", shadowOf(dialog).getMessage().toString());
		assertEquals("Tap to log in to 'Google Drive'", pref.getSummary());
	}
	
	@Test
	public void grantAskedByAuthenticatorThenLogsIn() throws IOException
	{
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		// With the cached token removed and an authenticator registered, the token request has to
		// go through the authenticator's consent screen.
		accounts.invalidateAuthToken("com.google", "token");
		shadowOf(accounts).addAuthenticator("com.google");
		SettingsActivity settings = settings();
		Preference pref = clickDrive(settings);
		ExtStorageAuthActivity auth = authScreen(settings, ACCOUNT);
		// the authenticator's screen: the user grants Drive access
		Intent grant = shadowOf(auth).getNextStartedActivity();
		// The token is stored before the grant result is delivered, so the log-in screen's next
		// token request succeeds.
		accounts.setAuthToken(new Account(ACCOUNT, "com.google"), "oauth2: " + DriveScopes.DRIVE, "token");
		shadowOf(auth).receiveResult(grant, Activity.RESULT_OK, null);
		idle();
		handBack(settings, auth);
		
		assertTrue(pref.getSummary().toString().startsWith("Logged in"));
		assertEquals(1, drive(FOLDER_Q).size());
	}
	
	@Test
	public void newBackupLogsInFirstThenWritesZipToFolder() throws IOException
	{
		Device.addCall("5550001", CallLog.Calls.INCOMING_TYPE, 1000000L, 30, "Ann");
		Device.addSms("5550002", 1, 2000000L, "hello drive");
		toDrive(R.string.main_backup_new);
		// Without a stored login, the new backup first opens the log-in screen; handing the result
		// back lets the backup continue.
		logIn(mMain, ACCOUNT);
		
		// Lists the folder's children with a Drive "in parents" query on the folder's id.
		List<File> zips = drive("'" + drive(FOLDER_Q).get(0).getId() + "' in parents");
		assertEquals(1, zips.size());
		String xml = content(zips.get(0));
		assertTrue(xml.contains("5550001") && xml.contains("hello drive"));
		// The result message names the zip that was uploaded.
		assertTrue(message(mMain).contains(zips.get(0).getTitle()));
	}
	
	@Test
	public void appendBackupReplacesArchiveContent() throws IOException
	{
		// With the account name already stored, the log-in screen finishes without a chooser, so
		// the null answer is never used.
		prefs().edit().putString("security_googledrive_accountname", ACCOUNT).commit();
		Device.addCall("5550001", CallLog.Calls.INCOMING_TYPE, 1000000L, 30, "Ann");
		toDrive(R.string.main_backup_archive);
		logIn(mMain, null);
		Device.addCall("5550003", CallLog.Calls.OUTGOING_TYPE, 3000000L, 40, "Bob");
		toDrive(R.string.main_backup_archive);
		// Once logged in, a second archive backup starts no log-in screen.
		assertNull(shadowOf(mMain).getNextStartedActivity());
		
		List<File> zips = drive("title = 'Backup_Archive.zip'");
		assertEquals(1, zips.size());
		String xml = content(zips.get(0));
		// The archive is replaced rather than duplicated: a single zip holds both the first call
		// and the one added later.
		assertTrue(xml.contains("5550001") && xml.contains("5550003"));
		// The second run reports only the call added since the first archive: 2 calls in total, 1
		// added.
		assertTrue(message(mMain).contains("Added: 1"));
	}
	
	/** a new backup on Drive, then Restore with Google Drive chosen: the backup files screen */
	private BackupFilesActivity backupThenList()
	{
		Device.addCall("5550001", CallLog.Calls.INCOMING_TYPE, 1000000L, 30, "Ann");
		Device.addSms("5550002", 1, 2000000L, "hello drive");
		toDrive(R.string.main_backup_new);
		logIn(mMain, ACCOUNT);
		toDrive(R.string.main_restore);
		// Restore with Drive chosen starts the backup files screen, built here from the started
		// intent.
		return Robolectric.buildActivity(BackupFilesActivity.class, shadowOf(mMain).getNextStartedActivity()).setup().get();
	}
	
	private static ListView quickAction(BackupFilesActivity files, int action)
	{
		ListView list = (ListView)files.findViewById(R.id.backupFilesList);
		// Clicks row 0, which is the first child view while the list is scrolled to the top, and
		// then the chosen action in the popup that appears.
		list.performItemClick(list.getChildAt(0), 0, 0);
		shadowOf(files.getApplication()).getLatestPopupWindow().getContentView().findViewById(action).performClick();
		idle();
		return list;
	}
	
	private static <T extends Activity> T started(Activity from, Class<T> cls)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
	
	@Test
	public void listGathersEveryPage() throws IOException
	{
		backupThenList();
		ParentReference folder = new ParentReference().setId(drive(FOLDER_Q).get(0).getId());
		// Adds 100 zips straight to the folder with a six-digit zero-padded counter in each title,
		// for example "000007" for i = 7.
		for (int i = 0; i < 100; i++)
			client().files().insert(new File().setTitle(String.format("Backup_20200101%06d.zip", i)).setParents(Collections.singletonList(folder))
					.setMimeType("application/zip"), new ByteArrayContent("application/zip", new byte[1])).execute();
		toDrive(R.string.main_restore);
		
		// 1 zip from the backup plus the 100 added gives 101; a listing that read only one page of
		// a server returning fewer per page would show fewer.
		assertEquals(101, ((ListView)started(mMain, BackupFilesActivity.class).findViewById(R.id.backupFilesList)).getCount());
	}
	
	@Test
	public void restoreFromDriveGivesBackCalls()
	{
		BackupFilesActivity files = backupThenList();
		// Every call row is removed first, so any call found afterwards came from the restore.
		Device.resolver().delete(CallLog.Calls.CONTENT_URI, null, null);
		quickAction(files, R.id.actionRestore);
		// the call log only, so the default SMS role is not needed
		View restore = files.getSupportFragmentManager().findFragmentByTag("restoreFragment").getView();
		restore.findViewById(R.id.restoreIncludeSms).performClick();
		restore.findViewById(R.id.btnDialogOk).performClick();
		idle();
		
		// Exactly one row with the backed-up number means the call was restored once.
		Cursor calls = Device.resolver().query(CallLog.Calls.CONTENT_URI, null, "number = ?", new String[] { "5550001" }, null);
		assertEquals(1, calls.getCount());
		calls.close();
		assertTrue(message(files).contains("Restored: 1"));
	}
	
	@Test
	public void viewBackupCallLogAndSmsFromDrive()
	{
		BackupFilesActivity files = backupThenList();
		ArrayList<View> found = new ArrayList<View>();
		
		quickAction(files, R.id.actionViewCallLog);
		// Both searches append to the same list, so the total counts matches from both screens.
		started(files, CallLogViewActivity.class).getWindow().getDecorView().findViewsWithText(found, "Ann", View.FIND_VIEWS_WITH_TEXT);
		quickAction(files, R.id.actionViewSms);
		started(files, SmsViewActivity.class).getWindow().getDecorView().findViewsWithText(found, "hello drive", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(2, found.size());
	}
	
	@Test
	public void deleteTrashesDriveFile() throws IOException
	{
		BackupFilesActivity files = backupThenList();
		// The deleted backup is gone from the screen's list.
		assertEquals(0, quickAction(files, R.id.actionDelete).getCount());
		
		// On Drive the file is moved to trash rather than removed: it still matches with trashed =
		// true.
		assertEquals(0, drive("mimeType = 'application/zip' and trashed = false").size());
		assertEquals(1, drive("mimeType = 'application/zip' and trashed = true").size());
	}
	
	@Test
	public void exportSharesDownloadedFile() throws IOException
	{
		// Set before the backup, so the export can download the file to external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BackupFilesActivity files = backupThenList();
		quickAction(files, R.id.actionExport);
		
		Intent share = shadowOf(files).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared stream's URI path is a local file that opens as a zip holding both the
		// call-log and SMS entries.
		ZipFile zip = new ZipFile(((Uri)share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(zip.getEntry("CallLogBackup.xml") != null && zip.getEntry("SMSBackup.xml") != null);
		zip.close();
	}
}

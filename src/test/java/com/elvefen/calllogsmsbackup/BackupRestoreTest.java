/*
 * Robolectric tests that drive the backup app through its screens as a user would, then check the
 * backup files, the device's call log and SMS stores, and the dialogs shown. setUp seeds two calls
 * and two messages and makes another package the default SMS app. The helpers press buttons by
 * their text, open a row's quick action and read the message dialog, idling the main looper first
 * where results must arrive. Tests that need a backup file write one with mainJob and open the
 * file list through openBackupFiles.
 */
package com.elvefen.calllogsmsbackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Telephony;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.elvefen.calllogsmsbackup.activity.BackupFilesActivity;
import com.elvefen.calllogsmsbackup.activity.CallLogViewActivity;
import com.elvefen.calllogsmsbackup.activity.MainActivity;
import com.elvefen.calllogsmsbackup.activity.SmsViewActivity;
import com.elvefen.calllogsmsbackup.backup.DataStorageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest
{
	private MainActivity mMain;
	private File mFolder;
	
	@Before
	public void setUp()
	{
		Device.install();
		// the tasks' background work runs at once; their results arrive when the looper idles
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Another package holds the SMS role, so a restore that includes messages must ask for it,
		// and that package is the one offered back afterwards.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("org.example.sms");
		// The seeded times order the rows: calls at 1000000 and 2000000, messages at 1500000 and
		// 2500000; the restore test's delete of date > 2000000 hits only the later message.
		Device.addCall("5550001", CallLog.Calls.INCOMING_TYPE, 1000000L, 30, "Ann");
		Device.addCall("5550002", CallLog.Calls.OUTGOING_TYPE, 2000000L, 60, null);
		Device.addSms("5550001", 1, 1500000L, "hello");
		Device.addSms("5550003", 2, 2500000L, "bye");
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The tests read the backups they write from this folder.
		mFolder = new File(Environment.getExternalStorageDirectory(), "BakupSMSCallLog");
	}
	
	@Test
	public void newBackupWritesZipAndShowsCounts() throws Exception
	{
		mainJob(R.string.main_backup_new);
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog is up right after OK: the background work has run, but its posted
		// results still wait on the main looper.
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// the first step shown reads the call log, and is named so
		while (TextUtils.isEmpty(shadowOf((ProgressDialog) progress).getMessage()) && !shadowOf(Looper.getMainLooper()).isIdle())
			shadowOf(Looper.getMainLooper()).runOneTask();
		// The loop above runs posted tasks one at a time only until a progress message appears, so
		// the first step's text is read before the looper is run to idle.
		assertTrue(shadowOf((ProgressDialog) progress).getMessage().toString().startsWith(mMain.getString(R.string.tasktype_calllog_query)));
		// Reading the message idles the looper, which finishes the job and shows the result
		// dialog.
		String message = message(mMain);
		
		assertFalse(progress.isShowing());
		String[] files = mFolder.list();
		assertEquals(1, files.length);
		// Exactly one file, named Backup_, then 14 digits and .zip, holding both XML entries.
		assertTrue(files[0], files[0].matches("Backup_\\d{14}\\.zip"));
		ZipFile zip = new ZipFile(new File(mFolder, files[0]));
		assertTrue(zip.getEntry("CallLogBackup.xml") != null && zip.getEntry("SMSBackup.xml") != null);
		zip.close();
		// The succeeded count of 2 fits both the two seeded calls and the two seeded messages.
		assertTrue(message, message.contains(files[0]) && message.contains(mMain.getString(R.string.dlg_response_succeeded) + "2"));
		View lastBackup = mMain.findViewById(R.id.lastBackup);
		assertEquals(View.VISIBLE, lastBackup.getVisibility());
		// The main screen's last-backup line becomes visible and names the new file.
		assertTrue(text(lastBackup).contains(files[0]));
	}
	
	@Test
	public void appendBackupAddsOnlyNewEntries()
	{
		mainJob(R.string.main_backup_archive);
		// Three rows newer than the first archive: this missed call, and the call and message
		// below.
		Device.addCall("5550004", CallLog.Calls.MISSED_TYPE, 3000000L, 0, null);
		// at the time of an archived entry of another number, whose own older entry is archived
		Device.addCall("5550001", CallLog.Calls.INCOMING_TYPE, 2000000L, 5, null);
		// Same time as the archived message of 5550003 but a different number; the expected added
		// count of 1 for messages shows that the time alone doesn't make it a duplicate.
		Device.addSms("5550001", 1, 2500000L, "again");
		mainJob(R.string.main_backup_archive);
		
		String message = message(mMain);
		// Appending rewrites the one archive file instead of making a second one.
		assertEquals(Arrays.asList("Backup_Archive.zip"), Arrays.asList(mFolder.list()));
		String existing = mMain.getString(R.string.dlg_response_existing);
		String added = mMain.getString(R.string.dlg_response_added);
		// calls: 2 there, 2 new; messages: 2 there, 1 new
		assertTrue(message, message.contains(existing + "2\n" + added + "2"));
		// Both checks search the whole text, so the order of the call and message lines isn't
		// tested.
		assertTrue(message, message.contains(existing + "2\n" + added + "1"));
	}
	
	@Test
	public void appendBackupKeepsAnArchiveItCannotReadInFull() throws Exception
	{
		mainJob(R.string.main_backup_archive);
		// Reading the message waits for the first archive to be written.
		message(mMain);
		// the archive's call log breaks off after its first entry
		File archive = new File(mFolder, "Backup_Archive.zip");
		String calls = Device.zipEntry(archive, "CallLogBackup.xml");
		String sms = Device.zipEntry(archive, "SMSBackup.xml");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive));
		out.putNextEntry(new ZipEntry("CallLogBackup.xml"));
		// indexOf("/>") + 2 keeps the text up to and including the first "/>", so the call log
		// entry ends there unclosed.
		out.write(calls.substring(0, calls.indexOf("/>") + 2).getBytes("UTF-8"));
		out.putNextEntry(new ZipEntry("SMSBackup.xml"));
		out.write(sms.getBytes("UTF-8"));
		out.close();
		// The archive's bytes before the failing append, kept to show it is left untouched.
		byte[] before = Files.readAllBytes(archive.toPath());
		
		mainJob(R.string.main_backup_archive);
		
		assertTrue(shadowOf(messageDialog(mMain)).getTitle().toString().startsWith(mMain.getString(R.string.err_dlg_error)));
		// An error dialog is shown and the archive keeps exactly its earlier bytes.
		assertArrayEquals(before, Files.readAllBytes(archive.toPath()));
	}
	
	@Test
	public void phoneFolderThatCannotBeMadeShowsError() throws Exception
	{
		File notAFolder = new File(Environment.getExternalStorageDirectory(), "file");
		notAFolder.createNewFile();
		// The default storage path lies under a plain file, so the backup folder can't be created
		// there.
		DataStorageUtil.setDefaultStorage(0, new File(notAFolder, "BakupSMSCallLog").getPath());
		
		// Unlike mainJob, no storage dialog OK is pressed; the access error is looked for right
		// after the button.
		click(mMain.findViewById(android.R.id.content), mMain.getString(R.string.main_backup_new));
		
		idle();
		assertEquals(mMain.getString(R.string.err_dlg_access_path), shadowOf(messageDialog(mMain)).getTitle());
	}
	
	@Test
	public void restoreIntoEmptiedDeviceGivesBackCallsAndMessages()
	{
		mainJob(R.string.main_backup_new);
		// Snapshots, sorted by date, that the restored stores must match.
		List<String> calls = calls(), messages = messages();
		// the calls are emptied, one message is kept: only what is missing is inserted
		Device.resolver().delete(CallLog.Calls.CONTENT_URI, null, null);
		// Removes the message at 2500000 and keeps the one at 1500000, hence existing 1 and
		// restored 1 below.
		Device.resolver().delete(Device.SMS_URI, "date > 2000000", null);
		BackupFilesActivity files = openBackupFiles();
		
		quickAction(files, 0, R.id.actionRestore);
		DialogFragment restore = (DialogFragment) files.getSupportFragmentManager().findFragmentByTag("restoreFragment");
		restore.getView().findViewById(R.id.restoreIncludeSms).performClick();
		restore.getView().findViewById(R.id.restoreIncludeCallLogs).performClick();
		restore.getView().findViewById(R.id.btnDialogOk).performClick();
		// These two clicks clear both options, so OK only shows a toast and leaves the dialog
		// open; the next two clicks select both again.
		assertEquals(files.getString(R.string.restore_message_smsorcalllog), ShadowToast.getTextOfLatestToast());
		assertTrue(restore.getDialog().isShowing());
		restore.getView().findViewById(R.id.restoreIncludeSms).performClick();
		restore.getView().findViewById(R.id.restoreIncludeCallLogs).performClick();
		restore.getView().findViewById(R.id.btnDialogOk).performClick();
		idle();
		
		// 4.4+: the default SMS role is asked for first; the restore runs once it is given
		Intent ask = shadowOf(files).getNextStartedActivity();
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, ask.getAction());
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(files.getPackageName());
		// RESULT_OK makes onActivityResult start the pending restore; the package is switched
		// first so the app now counts as the SMS default.
		shadowOf(files).receiveResult(ask, Activity.RESULT_OK, null);
		String message = message(files);
		
		assertEquals(calls, calls());
		assertEquals(messages, messages());
		// One message existed and one was restored.
		assertTrue(message, message.contains(files.getString(R.string.dlg_response_existing) + "1\n"
				+ files.getString(R.string.dlg_response_restored) + "1"));
		// the role is offered back at once, to the SMS app saved before the restore
		AlertDialog offer = null;
		// The offer is found among the shown dialogs by its message text.
		for (Dialog shown : ShadowDialog.getShownDialogs())
			if (shown.isShowing() && files.getString(R.string.default_sms_app).equals(shadowOf((AlertDialog) shown).getMessage().toString()))
				offer = (AlertDialog) shown;
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent giveBack = shadowOf(files).getNextStartedActivity();
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, giveBack.getAction());
		// The give-back intent names the package that held the role in setUp.
		assertEquals("org.example.sms", giveBack.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
	}
	
	@Test
	public void viewBackupCallLogAndRestoreOneEntry()
	{
		mainJob(R.string.main_backup_new);
		Device.resolver().delete(CallLog.Calls.CONTENT_URI, null, null);
		BackupFilesActivity files = openBackupFiles();
		
		quickAction(files, 0, R.id.actionViewCallLog);
		// The viewer is built from the intent the file list started once the backup's call log was
		// read.
		CallLogViewActivity viewer = Robolectric.buildActivity(CallLogViewActivity.class,
				shadowOf(files).getNextStartedActivity()).setup().get();
		
		assertEquals(files.getString(R.string.calllog_backup_title), viewer.getSupportActionBar().getTitle());
		restoreFirstEntry(viewer);
		// Restoring one entry brings back one call into the emptied call log.
		assertEquals(1, calls().size());
	}
	
	@Test
	public void viewBackupSmsAndRestoreOneEntry()
	{
		mainJob(R.string.main_backup_new);
		Device.resolver().delete(Device.SMS_URI, null, null);
		BackupFilesActivity files = openBackupFiles();
		
		quickAction(files, 0, R.id.actionViewSms);
		SmsViewActivity viewer = Robolectric.buildActivity(SmsViewActivity.class,
				shadowOf(files).getNextStartedActivity()).setup().get();
		
		assertEquals(files.getString(R.string.sms_backup_title), viewer.getSupportActionBar().getTitle());
		restoreFirstEntry(viewer);
		assertEquals(1, messages().size());
	}
	
	@Test
	public void deleteRemovesFileAndRow()
	{
		mainJob(R.string.main_backup_new);
		BackupFilesActivity files = openBackupFiles();
		
		quickAction(files, 0, R.id.actionDelete);
		idle();
		
		// Both the file and its list row are gone once the delete finishes.
		assertEquals(0, mFolder.list().length);
		assertEquals(0, ((ListView) files.findViewById(R.id.backupFilesList)).getCount());
	}
	
	@Test
	public void exportSharesTheFile()
	{
		mainJob(R.string.main_backup_new);
		BackupFilesActivity files = openBackupFiles();
		
		quickAction(files, 0, R.id.actionExport);
		
		Intent share = shadowOf(files).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share intent carries the backup as a file Uri; the file still exists, so
		// mFolder.list()[0] names it.
		assertEquals(Uri.fromFile(new File(mFolder, mFolder.list()[0])), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}
	
	@Test
	public void failedReadShowsOperationError()
	{
		mainJob(R.string.main_backup_new);
		BackupFilesActivity files = openBackupFiles();
		// The file is deleted after the list was built, so its row remains but reading it fails.
		new File(mFolder, mFolder.list()[0]).delete();
		
		quickAction(files, 0, R.id.actionViewSms);
		
		assertTrue(shadowOf(messageDialog(files)).getTitle().toString().startsWith(files.getString(R.string.err_dlg_error)));
		// No viewer is started when the read fails.
		assertEquals(null, shadowOf(files).getNextStartedActivity());
	}
	
	// ---- the user's steps
	
	/** a main screen button, then OK in the storage dialog (the phone storage is checked first) */
	private void mainJob(int buttonText)
	{
		// Searches the whole content view for a button with this text.
		click(mMain.findViewById(android.R.id.content), mMain.getString(buttonText));
		// Idling attaches the storage dialog fragment before its OK is pressed.
		idle();
		((DialogFragment) mMain.getSupportFragmentManager().findFragmentByTag("selectStoreFragment"))
				.getView().findViewById(R.id.btnDialogOk).performClick();
	}
	
	private BackupFilesActivity openBackupFiles()
	{
		// Waits for the earlier job's result dialog, then lists the backups and opens the activity
		// the listing started.
		message(mMain);
		mainJob(R.string.main_restore);
		idle();
		return Robolectric.buildActivity(BackupFilesActivity.class, shadowOf(mMain).getNextStartedActivity()).setup().get();
	}
	
	private static void quickAction(BackupFilesActivity files, int row, int action)
	{
		ListView list = (ListView) files.findViewById(R.id.backupFilesList);
		// The row index serves as both position and id.
		list.performItemClick(list.getChildAt(row), row, row);
		// The quick action is the latest popup window; the chosen action's view in it is pressed,
		// then the looper runs the operation.
		shadowOf(files.getApplication()).getLatestPopupWindow().getContentView().findViewById(action).performClick();
		idle();
	}
	
	/** in a viewer in backup mode (groups open expanded): the first entry's quick action, restore */
	private static void restoreFirstEntry(FragmentActivity viewer)
	{
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.backupStorageInfo).getVisibility());
		assertTrue(text(viewer.findViewById(R.id.backupFileName)).startsWith("Backup_"));
		// The first shown contact image in the expanded groups opens the entry's quick action.
		visible(viewer.findViewById(R.id.groupListView), R.id.contactImageBk).performClick();
		shadowOf(viewer.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.actionRestore).performClick();
		assertTrue(message(viewer).contains(viewer.getString(R.string.dlg_response_restored) + "1"));
	}
	
	private static boolean click(View view, String text)
	{
		// Depth-first: the first Button whose text matches is clicked and its performClick result
		// returned; false when none matches.
		if (view instanceof Button && text.equals(text(view)))
			return view.performClick();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (click(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}
	
	private static View visible(View view, int id)
	{
		// Depth-first search for the first shown view with this id; a child that contains it is
		// searched a second time to return it.
		if (view.getId() == id && view.isShown())
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (visible(((ViewGroup) view).getChildAt(i), id) != null)
					return visible(((ViewGroup) view).getChildAt(i), id);
		return null;
	}
	
	private static AlertDialog messageDialog(FragmentActivity activity)
	{
		idle();
		// The result dialog belongs to the fragment tagged messageDlg; this throws if none is
		// attached.
		return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("messageDlg")).getDialog();
	}
	
	private static String message(FragmentActivity activity)
	{
		return shadowOf(messageDialog(activity)).getMessage().toString();
	}
	
	private static String text(View view)
	{
		return ((android.widget.TextView) view).getText().toString();
	}
	
	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	// ---- the device's stores
	
	private static List<String> calls()
	{
		return rows(CallLog.Calls.CONTENT_URI, "number", "type", "date", "duration");
	}
	
	private static List<String> messages()
	{
		return rows(Device.SMS_URI, "address", "type", "date", "body");
	}
	
	private static List<String> rows(Uri uri, String... columns)
	{
		List<String> rows = new ArrayList<String>();
		// Rows are sorted by date, so lists compare the same whatever the insertion order; the
		// first seeded call gives 5550001, its type, 1000000 and 30, each followed by '|'.
		Cursor cursor = Device.resolver().query(uri, columns, null, null, "date");
		while (cursor.moveToNext())
		{
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < columns.length; i++)
				row.append(cursor.getString(i)).append('|');
			rows.add(row.toString());
		}
		cursor.close();
		return rows;
	}
}

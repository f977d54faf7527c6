/*
 * Prepares the phone side for each test. install() clears the app's static singletons, registers
 * the call log, SMS, MMS-SMS and contacts providers under their authorities, and sets a default
 * SMS package. The add helpers insert rows through the application's ContentResolver and return
 * the new row's id. zipEntry reads one entry of a backup zip as text. install() has to run before
 * any add call and before an activity is built.
 */
package com.elvefen.calllogsmsbackup;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.elvefen.calllogsmsbackup.device.CallLogProvider;
import com.elvefen.calllogsmsbackup.device.ContactsProvider;
import com.elvefen.calllogsmsbackup.device.MmsSmsProvider;
import com.elvefen.calllogsmsbackup.device.SmsProvider;

import com.elvefen.calllogsmsbackup.util.ComponentConnector;

import java.io.File;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipFile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: registers the device stand-in's stores (stubs/) with Robolectric, and puts
 * entries into them as the phone would; reads an entry of a backup zip.
 */
public final class Device
{
	/**
	 * The content URI for SMS rows; addSms inserts here.
	 */
	public static final Uri SMS_URI = Uri.parse("content://sms/");
	
	public static String zipEntry(File zip, String name) throws Exception
	{
		// Try-with-resources closes both the scanner and the zip file, even when reading fails.
		try (ZipFile file = new ZipFile(zip); Scanner s = new Scanner(file.getInputStream(file.getEntry(name)), "UTF-8"))
		{
			// With "\A" as the delimiter, next() returns the entire entry as one token; an empty
			// entry has no token, and Scanner then throws NoSuchElementException.
			return s.useDelimiter("\\A").next();
		}
	}
	
	public static void install()
	{
		// Singletons are cleared before the providers are created, so app code builds fresh
		// instances against this test's application.
		newProcess();
		Robolectric.buildContentProvider(CallLogProvider.class).create(CallLogProvider.AUTHORITY);
		Robolectric.buildContentProvider(SmsProvider.class).create(SmsProvider.AUTHORITY);
		Robolectric.buildContentProvider(MmsSmsProvider.class).create(MmsSmsProvider.AUTHORITY);
		Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
		// a phone always has a default SMS app: its stock messenger
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");
	}
	
	/**
	 * Robolectric gives each test a new application but keeps the classes loaded, so the app's
	 * singletons are dropped here, as a new process would start without them.
	 */
	private static void newProcess()
	{
		// Each row names a class relative to the app package, followed by the static fields to
		// reset to null.
		String[][] singletons = {
				{ "util.ComponentConnector", "sCallLogInstance", "sSmsLogInstance", "sBackupFilesInstance" },
				{ "core.ContactManager", "sInstance" }, { "core.ImageCache", "sInstance" },
				{ "core.DbMonitor", "sInstance" }, { "core.LogManager", "sInstance" },
				{ "core.SMSManager", "sInstance" }, { "backup.StoragePhone", "sInstance" },
				{ "backup.StorageDropBox", "sInstance" }, { "backup.StorageGoogleDrive", "sInstance", "mService" },
				{ "util.GUIWrapperUtil", "mAppTheme" } };
		for (String[] singleton : singletons)
			for (int i = 1; i < singleton.length; i++)
				ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(Device.class.getClassLoader(),
						"com.elvefen.calllogsmsbackup." + singleton[0]), singleton[i], null);
		// The activity counter is replaced with a new zero counter instead of being nulled.
		ReflectionHelpers.setStaticField(ComponentConnector.class, "mActivityCount", new AtomicInteger(0));
	}
	
	public static ContentResolver resolver()
	{
		return RuntimeEnvironment.getApplication().getContentResolver();
	}
	
	/** a call; type is CallLog.Calls.INCOMING_TYPE etc. */
	public static long addCall(String number, int type, long date, long duration, String cachedName)
	{
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.TYPE, type);
		values.put(CallLog.Calls.DATE, date);
		values.put(CallLog.Calls.DURATION, duration);
		values.put(CallLog.Calls.CACHED_NAME, cachedName);
		// The returned id is parsed from the last path segment of the inserted row's URI.
		return ContentUris.parseId(resolver().insert(CallLog.Calls.CONTENT_URI, values));
	}
	
	/** an SMS; type 1 inbox, 2 sent, 3 draft */
	public static long addSms(String address, int type, long date, String body)
	{
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("type", type);
		values.put("date", date);
		values.put("body", body);
		return ContentUris.parseId(resolver().insert(SMS_URI, values));
	}
	
	/** a contact with one phone number */
	public static long addContact(String name, String number)
	{
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		// The raw contact is inserted first, because its id links the phone data row that follows.
		long id = ContentUris.parseId(resolver().insert(ContactsContract.RawContacts.CONTENT_URI, values));
		values = new ContentValues();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
		values.put(Phone.NUMBER, number);
		values.put(Phone.TYPE, Phone.TYPE_MOBILE);
		resolver().insert(Phone.CONTENT_URI, values);
		// Returns the raw contact id, not the id of the phone data row.
		return id;
	}
}

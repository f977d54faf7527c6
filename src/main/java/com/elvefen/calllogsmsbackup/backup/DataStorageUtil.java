/*
 * Reads and writes backup storage choices and the last backup record in the app's private shared
 * preferences, and builds BackupStorageInfo entries for phone folders and cloud stores.
 * createStorageInfo is the common builder: getDefaultStorage feeds it the saved type and path, and
 * getAllStorageInfo feeds it each candidate location. Every public method catches its own
 * exceptions and passes them to ExceptionHandling, so callers get a fallback value (a blank info,
 * a partial list or null) instead of an exception.
 */
package com.elvefen.calllogsmsbackup.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.activity.CallLogApplication;
import com.elvefen.calllogsmsbackup.settings.AppSettings;
import com.elvefen.calllogsmsbackup.util.ExceptionHandling;
import com.elvefen.calllogsmsbackup.util.GUIWrapperUtil;

import java.util.ArrayList;

/*
 * Properties for working with Storage: phone or cloud
 */
public final class DataStorageUtil
{
	/*
	 * Default-Storage for Call-log and SMS backup
	 */
	public static final BackupStorageInfo getDefaultStorage()
	{
		// Starts as a blank info with type STORAGE_UNKNOWN and empty strings, and that blank info
		// is what is returned if reading the preferences fails.
		BackupStorageInfo info = new BackupStorageInfo();
		
		try
		{
			final Context context = CallLogApplication.getAppContext();
			final SharedPreferences prefs = context.getSharedPreferences(AppSettings.SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
			// A missing type key reads as STORAGE_UNKNOWN and shows the "ask" text.
			// isParent is false, so the saved path is used as a file location without appending
			// the backup folder.
			info = createStorageInfo(
					prefs.getInt(context.getString(R.string.settings_default_storage_type_key), BackupStorageInfo.StorageType.STORAGE_UNKNOWN),
					prefs.getString(context.getString(R.string.settings_default_storage_path_key), ""),
					false);
		}
		catch(final Exception ex)
		{
			ExceptionHandling.handleException(ex);
		}
		
		return info;
	}
	
	/*
	 * Set new Default-Storage for Call-log and SMS backup
	 */
	public static final void setDefaultStorage(final int type, final String location)
	{
		try
		{
			final Context context = CallLogApplication.getAppContext();
			final SharedPreferences prefs = context.getSharedPreferences(AppSettings.SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(context.getString(R.string.settings_default_storage_type_key), type);
			editor.putString(context.getString(R.string.settings_default_storage_path_key), location);
			// commit writes synchronously, so a getDefaultStorage call right after this sees the
			// new values. The location is read back as is, with no backup folder appended.
			editor.commit();
		}
		catch(final Exception ex)
		{
			ExceptionHandling.handleException(ex);
		}
	}
	
	/*
	 * get Storage-information by Storage-type
	 * @param type: {@link BackupStorageInfo.StorageType}
	 * @param location: phone type: location path. Dropbox type: null
	 * @param isParent: phone type: If true: location is an backup-folder, else: location is an backup-file
	 */
	public static final BackupStorageInfo createStorageInfo(final int type, final String location, final boolean isParent)
	{
		// Created outside the try, so a failure part way still returns an object, possibly with
		// only some fields set.
		final BackupStorageInfo info = new BackupStorageInfo();
		
		try
		{
			info.mStorageType = type;			
			if(info.mStorageType == BackupStorageInfo.StorageType.STORAGE_UNKNOWN)
			{
				info.mLocation = info.mDisplayName = CallLogApplication.getAppResources().getString(R.string.settings_storage_type_ask);
			}
			else
			{
				final StorageBase storage = StorageBase.getInstance(info.mStorageType);
				// A type with no StorageBase instance keeps its type code but leaves all its text
				// fields empty.
				if(storage != null)
				{
					if(info.mStorageType == BackupStorageInfo.StorageType.STORAGE_PHONE)
					{
						if(isParent)
						{
							// For a parent folder, the stored path gets the backup subfolder
							// appended. The display name shows the storage name, a line break, and
							// the bare folder in parentheses.
							info.mLocation =
        							info.mFilePath = StoragePhone.appendBackupPath(location);
        					
        					info.mDisplayName = String.format("%s%s(%s)", storage.getStorageName(), GUIWrapperUtil.newLine(), location);
						}
						else
						{        					
        					info.mLocation =
        					info.mFilePath =
        					info.mDisplayName = location;
						}
					}
					// dropbox or google drive
					else
					{
						// Cloud entries take their location and name from the storage object and
						// leave mFilePath empty.
						info.mLocation = storage.getLocation();
						info.mDisplayName = storage.getStorageName();
					}
				}
			}
		}
		catch(final Exception ex)
		{
			ExceptionHandling.handleException(ex);
		}
		
		return info;
	}
	
	/*
	 * get list of all supported Storage-Information in app
	 */
	public static ArrayList<BackupStorageInfo> getAllStorageInfo(final boolean includeAskEntry)
	{
		ArrayList<BackupStorageInfo> listIfno = new ArrayList<BackupStorageInfo>();
		try
		{
			// The list order is fixed: the optional ask entry, then each writable phone path, then
			// Dropbox, then Google Drive. An exception stops the list at whatever point it had
			// reached.
			if(includeAskEntry)
			{
				listIfno.add(createStorageInfo(BackupStorageInfo.StorageType.STORAGE_UNKNOWN, null, false));
			}
			
			final ArrayList<String> paths = StoragePhone.getExternalStorage();
			for(String path: paths)
			{
				// Paths that fail the write check are dropped, so a phone with no writable storage
				// offers only the cloud entries.
				if (StoragePhone.isPathWritable(path))
				{
					listIfno.add(createStorageInfo(BackupStorageInfo.StorageType.STORAGE_PHONE, path, true));
				}
			}
			// add dropbox
			listIfno.add(createStorageInfo(BackupStorageInfo.StorageType.STORAGE_DROPBOX, null, false));
			// add google drive
			listIfno.add(createStorageInfo(BackupStorageInfo.StorageType.STORAGE_GOOGLEDRIVE, null, false));
		}
		catch(final Exception ex)
		{
			ExceptionHandling.handleException(ex);
		}
		
		return listIfno;
	}
	
	/*
	 * save last backup-informations to shareprefernces
	 */
	public static final void setLastBackup(final BackupStorageInfo info)
	{
		try
		{
			final Context context = CallLogApplication.getAppContext();
	    	
			final SharedPreferences sp = context.getSharedPreferences(AppSettings.SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = sp.edit();
			// Records the current time rather than any time taken from info. mFilePath and the
			// storage type are not saved.
			editor.putLong(context.getString(R.string.settings_last_backup_time_key), System.currentTimeMillis());
			editor.putString(context.getString(R.string.settings_last_backup_location_key), info.mLocation);
			editor.putString(context.getString(R.string.settings_last_backup_file_key), info.mFileName);
			editor.commit();
		}
		catch(final Exception ex)
		{
			ExceptionHandling.handleException(ex);
		}
	}
    
	/*
	 * last backup-information
	 */
	public final static class LastBackup
	{
		public long mBackupTime = 0;
		public String mLocation = null;
		public String mFileName = null;
	}
	/*
	 * get last backup-informations
	 */
    public static final LastBackup getLastBackup()
    {
    	// Null is returned unless all three values are present: a nonzero time, a non-empty
    	// location and a non-empty file name. For example, a saved time with an empty location
    	// gives null.
    	LastBackup lastInfo = null;
    	
    	try
    	{
    		final Context context = CallLogApplication.getAppContext();    		
    		final SharedPreferences sp = context.getSharedPreferences(AppSettings.SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
    		lastInfo = new LastBackup();
			lastInfo.mBackupTime = sp.getLong(
					context.getString(R.string.settings_last_backup_time_key),
					0);
			
			// 0 is the default for a missing key, so it stands for no backup ever recorded.
			if (lastInfo.mBackupTime == 0) {
				lastInfo = null;
			} else {
				lastInfo.mLocation = sp
						.getString(context
								.getString(R.string.settings_last_backup_location_key),
								"");
				if (TextUtils.isEmpty(lastInfo.mLocation)) {
					lastInfo = null;
				} else {
					lastInfo.mFileName = sp
							.getString(
									context.getString(R.string.settings_last_backup_file_key),
									"");
					if (TextUtils.isEmpty(lastInfo.mFileName)) {
						lastInfo = null;
					}
				}
			}
    	}
    	catch(final Exception ex)
    	{
    		ExceptionHandling.handleException(ex);
    		lastInfo = null;
    	}

		return lastInfo;
    }
}

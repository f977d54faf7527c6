package com.elvefen.calllogsmsbackup.backup;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/*
 * Backup-file information
 */
public final class BackupStorageInfo {
	/*
	 * Static final definition
	 */
    protected static final String SMS_FileName = "SMSBackup.xml";
    protected static final String CallLog_FileName = "CallLogBackup.xml";
    
    // strings of backup zip-file
    protected static final String Backup_StartFileName = "Backup_";		// Backup_20130412125003.zip
    /**
     * isBackupFile and both filename builders rely on these prefix and extension values. Changing
     * them stops existing backup files from being recognised.
     */
    protected static final String Backup_Extension = ".zip";			// .zip
    protected static final String Backup_AppendName = "Archive";		// Backup_Archive.zip
    
	/*
	 * Common class properties
	 */
    public String mFilePath;
    public String mFileName;		// e.g: Backup_20130412125003.zip
    public String mLocation;
    
	public String mDisplayName;
	public int mStorageType;
	
	public BackupStorageInfo() {
		// All string fields start empty rather than null, and the type starts as unknown.
		mFilePath = mFileName = mLocation = mDisplayName = "";
		mStorageType = StorageType.STORAGE_UNKNOWN;
	}
	
 	/*
	 * Storage type
	 */
	public class StorageType {
		public static final int STORAGE_UNKNOWN = -1;
		public static final int STORAGE_PHONE = 0;
		public static final int STORAGE_DROPBOX = 1;
		public static final int STORAGE_GOOGLEDRIVE = 2;
	}
	
    /*
     * Generate filename for new backup file
     */
    public static final String getBackupNewFileName()
    {
		// Locale.US keeps the digits ASCII whatever the device locale. The time is local and to
		// the second, so 12:50:03 on 12 Apr 2013 gives Backup_20130412125003.zip. Two backups in
		// the same second get the same name.
		final DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		final String date = df.format(Long.valueOf(new Date().getTime()));
		return Backup_StartFileName + date + Backup_Extension;
    }
    
    /*
     * backup AppendName filename
     */
    public static final String getBackupAppendFileName()
    {
    	// Uses the same prefix and extension, so isBackupFile also accepts this append file.
    	return Backup_StartFileName + Backup_AppendName + Backup_Extension;
    }
    
	/*
	 * get storage has been selected ( phone, dropbox or google drive )
	 */
	public final StorageBase getStorage() throws Exception {
		final StorageBase storage = StorageBase.getInstance(mStorageType);
		if(storage == null)
		{
			// throwException always throws, so this method never returns null.
			BackupRestoreErrors.throwException(BackupRestoreErrors.ErrorType.ERROR_INVALID_STORE, null);
		}
		return storage;
	}
	
	/*
	 * Check filename for backup file, with format ^Backup_*.zip
	 */
	public final static boolean isBackupFile(final String filename)
	{
		// The match is case-sensitive and accepts any middle part, including an empty one as in
		// "Backup_.zip".
		return (filename != null
				&& filename.length() != 0
				&& filename.startsWith(Backup_StartFileName) && filename.endsWith(Backup_Extension));
	}
}

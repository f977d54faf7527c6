/*
 * Keeps backups as plain files in a directory on the device, so no sign-in is needed and every
 * session and connection call reports STATE_DONE_OK at once. Writing goes straight to disk through
 * the FileOutputStream from getBackupWriteStream, which leaves writeBackupStream nothing to do;
 * reading, listing and deleting all work on storageInfo.mFilePath. Static helpers find candidate
 * external storage mount points, test whether a path is writable and create the backup folder
 * under a chosen root.
 */
package com.elvefen.calllogsmsbackup.backup;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.activity.CallLogApplication;
import com.elvefen.calllogsmsbackup.util.ExceptionHandling;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class StoragePhone extends StorageBase{
	static StoragePhone sInstance;
	
	public StoragePhone() {
		super(BackupStorageInfo.StorageType.STORAGE_PHONE);
		// Set in the constructor so the storage reports ready even before initSession is called.
		mAuthState = AuthState.STATE_DONE_OK;
	}

	@Override
	public String getStorageName() {
		return CallLogApplication.getAppContext().getString(R.string.storagetype_phone);
	}

	@Override
	public String getLocation() {
		return Backup_Folder;
	}

	@Override
	public String getStoreAcountNameKey() {
		return null;
	}
	
	@Override
	public void initSession(Activity activity, Handler notifyChangeState) {
		setAuthState(AuthState.STATE_DONE_OK, notifyChangeState);
	}
	
	@Override
	public void checkAuthentication(Handler notifyChangeState) {
		setAuthState(AuthState.STATE_DONE_OK, notifyChangeState);
	}

	@Override
	public void checkConnection(Activity activity, Handler notifyChangeState) {
		setAuthState(AuthState.STATE_DONE_OK, notifyChangeState);
	}
	
	@Override
	public void cancelCheckConnection() {
	}
	
	@Override
	public boolean validateSession() {
		return true;
	}
	
	@Override
	public OutputStream getBackupWriteStream(BackupStorageInfo storageInfo) {
		FileOutputStream outputStream = null;
		
		try {
			// Passing false opens in overwrite mode, so an existing backup with the same name is
			// truncated; a failure is reported and returns null.
			outputStream = new FileOutputStream(new File(storageInfo.mFilePath, storageInfo.mFileName), false);
		} catch (Exception ex) {
			handleException(ex);
		}
		
		return outputStream;
	}
	
	@Override
	public boolean writeBackupStream(BackupStorageInfo storageInfo,
			OutputStream outputStream, IBackupProgressListener progressListener) {

		// The data already reached the file through the stream from getBackupWriteStream, so there
		// is nothing to transfer and the listener is not notified.
		return true;
	}
	
	@SuppressWarnings("resource")
	@Override
	public InputStream readBackupStream(BackupStorageInfo storageInfo, IBackupProgressListener progressListener) {
		FileInputStream inputStream = null;
		
		try {
			inputStream = new FileInputStream(new File(storageInfo.mFilePath, storageInfo.mFileName));
		} catch (Exception ex) {
			handleException(ex);
		}
		
		return inputStream;
	}
	
	@Override
	public ArrayList<BackupFileInfo> getBackupFiles(BackupStorageInfo storageInfo) {
		ArrayList<BackupFileInfo> fileList = null;
		try {
			if (!validateSession())
				return null;
			
			fileList = new ArrayList<BackupFileInfo>();
			File dir = new File(storageInfo.mFilePath);
			// listFiles returns null when the path is not a readable directory; the loop then
			// throws, the catch reports it, and the method returns null.
			File[] files = dir.listFiles();
			for (File file : files) {
				// Subdirectories are skipped; only regular files whose names pass isBackupFile are
				// listed.
				if ( !file.isFile() )
					continue;
				String fileNmae = file.getName();
				if (BackupStorageInfo.isBackupFile(fileNmae))
					fileList.add(new BackupFileInfo(fileNmae, file.length(), file.lastModified()));
			}
		} catch (Exception ex) {
			handleException(ex);
			fileList = null;
		}
		return fileList;
	}

	@Override
	public boolean deleteBackupFile(BackupStorageInfo storageInfo) {
		boolean res = false;
		try {
			if (!validateSession())
				return false;
			
			File file = new File(storageInfo.mFilePath, storageInfo.mFileName);
			// delete returns false for a missing file rather than throwing.
			res = file.delete();
		} catch (Exception ex) {
			handleException(ex);
		}
		
		return res;
	}

	/**
	 * The default external storage path always comes first, followed by extra mount points read
	 * from /proc/mounts.
	 */
	public static final ArrayList<String> getExternalStorage() {
		ArrayList<String> results = new ArrayList<String>();
		
		BufferedReader bufReader = null;
		
		try {
			String defualtExternalStorage = Environment.getExternalStorageDirectory().getPath();
			results.add(defualtExternalStorage);
            
			bufReader = new BufferedReader(new FileReader("/proc/mounts"));
			
			// Scanning it line by line
            String line;
            while((line = bufReader.readLine()) != null){
                if( line.contains("vfat") || line.contains("/mnt")) {
                      // Each /proc/mounts line reads device, mount point, type and options. For
                      // example, "/dev/block/vold/x /mnt/extsd vfat ..." yields "/mnt/extsd",
                      // which is kept because it comes from /dev/block/vold and matches none of
                      // the excluded secure, asec, obb, mapper or tmpfs entries.
                      StringTokenizer tokens = new StringTokenizer(line, " ");
                      tokens.nextToken(); //device
                      String mountPoint = tokens.nextToken(); //mount point
                      if (!mountPoint.equals(defualtExternalStorage) 
                    	  && line.contains("/dev/block/vold") && !line.contains("/mnt/secure")
                    	  && !line.contains("/mnt/asec") && !line.contains("/mnt/obb")
                    	  && !line.contains("/dev/mapper") && !line.contains("tmpfs")) {
                    	  results.add(mountPoint);
                      }
                }
            }
            
			// The reader is closed and nulled on success, so the finally block closes it only
			// after an exception.
			bufReader.close();
			bufReader = null;
		} catch (Exception e) {
			ExceptionHandling.handleException(e);
		} finally {
			if (bufReader != null) {
				try {
					bufReader.close();
				} catch (Exception e1) {
					ExceptionHandling.handleException(e1);
				}
			}
		}
		
		return results;
	}
	
	public static final boolean isPathWritable(String path) {
		boolean res = false;
		
		try {
			if (path != null && path.length() != 0) {
				File file = new File(path);
				// canWrite also returns false for a path that does not exist.
				res = file.canWrite();
			}
		} catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		}
		
		return res;
	}
	
	public static final String appendBackupPath(String rootPath) {
		// The result always ends in a slash so file names can be appended directly; for example,
		// the root "/mnt/extsd" gives "/mnt/extsd/" followed by Backup_Folder and "/".
		return new File(rootPath, Backup_Folder).getPath() + "/";
	}
	
	public static final boolean createBackupPath(String pathName) {
		boolean res = false;
		
		try {
			if (pathName != null && pathName.length() != 0) {
				File path = new File(pathName);
				// mkdir creates only the last path segment, so the parent must already exist, and
				// a regular file with the same name makes it return false. An existing directory
				// counts as success only when it is writable.
				if (!path.exists() || ! path.isDirectory()) {
					res = path.mkdir();
				}
				else {
					res = isPathWritable(pathName);
				}
			}
		} catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		}
		
		return res;
	}
	
	/**
	 * Created lazily; synchronized so concurrent first calls share one instance.
	 */
	public static synchronized StoragePhone instance() {
		if (sInstance == null)
			sInstance = new StoragePhone();
		return sInstance;
	}
}

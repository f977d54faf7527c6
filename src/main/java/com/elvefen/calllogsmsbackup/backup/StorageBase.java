/*
 * Abstract base for the places a backup can be kept, pairing a shared login state machine with the
 * zip packing and unpacking every backend reuses. Subclasses supply the raw streams and the upload
 * or download steps. writeFileBackup and readFileBackup run those steps around writeZipArchive and
 * readZipArchive, which move the call log and SMS XML buffers in and out of one archive. Failures
 * are caught and turned into text in mLastError rather than thrown. The account name is kept in
 * the app's private settings under a key each subclass names, and getInstance picks a backend from
 * a storage type code.
 */
package com.elvefen.calllogsmsbackup.backup;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.elvefen.calllogsmsbackup.activity.CallLogApplication;
import com.elvefen.calllogsmsbackup.backup.BackupRestoreErrors.ErrorType;
import com.elvefen.calllogsmsbackup.backup.IBackupProgressListener.TaskType;
import com.elvefen.calllogsmsbackup.settings.AppSettings;
import com.elvefen.calllogsmsbackup.util.ExceptionHandling;
import com.elvefen.calllogsmsbackup.util.Utils;
import com.elvefen.calllogsmsbackup.util.XMLExporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public abstract class StorageBase {

	
	/**
	 * The value ends with a slash, so a file name can be appended to it directly.
	 */
	public static final String Backup_Folder = "BakupSMSCallLog/";
	
	protected int mStorageType = BackupStorageInfo.StorageType.STORAGE_UNKNOWN;
	protected int mAuthState = AuthState.STATE_NONE;
	/**
	 * Starts as empty rather than null, so callers can test it for text without a null check;
	 * handleException also never leaves it null.
	 */
	protected String mLastError = "";
	
	/**
	 * The caller sets the two include flags before readFileBackup. readZipArchive fills the
	 * readers, and a reader stays null when its entry is missing from the archive or excluded by
	 * its flag.
	 */
	public static final class ArchiveReader{
		
		public boolean mIncludeSms = true;
		public boolean mIncludeCallLog = true;
		
		public Reader mCallLogReader = null;
		public Reader mSmsReader = null;
	}
	
	/**
	 * setAuthState sends these values as the what code of an empty Handler message, so a handler
	 * can switch on them directly.
	 */
	public class AuthState
	{
		public static final int STATE_NONE = 0;
	    public static final int STATE_INIT_SESION = 1;
	    public static final int STATE_WAIT_AUTHENTIFICATION = 2;
	    public static final int STATE_CHECK_AUTHENTIFICATION = 3;
	    public static final int STATE_CHECK_CONNECTION = 4;
	    public static final int STATE_DONE_OK = 5;
	    public static final int STATE_DONE_FAILED = 6;
	    
	
	}

	public StorageBase(int storageType)
	{
		mStorageType = storageType;
		mLastError = "";
		mAuthState = AuthState.STATE_NONE;
	}
	
	public int getStorageType() {
		return mStorageType;
	}

    
    public abstract void initSession(Activity activity, Handler notifyChangeState);

   
    public abstract void checkAuthentication(Handler notifyChangeState);

    
    public abstract void checkConnection(Activity activity, Handler notifyChangeState);

    
    public abstract void cancelCheckConnection();

    
    public abstract boolean validateSession();
    
    
    public abstract boolean deleteBackupFile(BackupStorageInfo backupInfo);
    
    
    public String getLastError()
    {
    	return mLastError;
    }
    
    public void clearLastError()
    {
    	mLastError = "";
    }
    
    
    /**
     * mLastError is never left null: it falls back from the localized message to the plain message
     * to the generic ERROR_UNKNOWN text.
     */
    protected void handleException(Exception err)
    {
    	// The exception is passed to the shared handler first, then its text is recorded for
    	// getLastError.
    	ExceptionHandling.handleException(err);
    	mLastError = err.getLocalizedMessage();
    	if (mLastError == null)
    	{
    		mLastError = err.getMessage();
    	}
    	if (mLastError == null)
    	{
    		mLastError = BackupRestoreErrors.getErrorText(ErrorType.ERROR_UNKNOWN);
    	}
    }
    
    public int getAuthState() {
		return mAuthState;
	}
    
    public void setAuthState(int auth, Handler notifyChangeState)
    {
    	mAuthState = auth;
    	
    	if (notifyChangeState != null)
    	{
    		// The state reaches the handler as a queued message, so the receiver sees it on the
    		// handler's own thread, after this call returns.
    		notifyChangeState.sendEmptyMessage(mAuthState);
    	}
    }
    
    public void logOut()
    {
    	// Only the in-memory state is reset; the stored account name is kept and no handler is
    	// notified.
    	mAuthState = AuthState.STATE_NONE;
    }
    
    public boolean hasLogIn()
    {
    	// Base backends count as logged in; a subclass can override this.
    	return true;
    }
    
    public void setAccountName(String accountName, Activity activity, Handler notifyChangeState)
    {
    }
    
    public abstract String getLocation();
    
    /**
     * The steps run in order: get the subclass's stream, zip the buffers into it, then let the
     * subclass finish the upload. The && chain stops at the first step that fails, and result
     * stays false.
     */
    public final boolean writeFileBackup(
    		BackupStorageInfo backupInfo, 
    		ByteArrayOutputStream xmlCallLog, 
    		ByteArrayOutputStream xmlSms, 
    		IBackupProgressListener backupProgress)
    {
    	OutputStream arcStream = null;
    	boolean result = false;
        try
        {
        	if (backupProgress != null)	backupProgress.onStart(TaskType.ZIP_WRITE);
        	
        	arcStream = getBackupWriteStream(backupInfo);
        	if (arcStream != null &&
        		writeZipArchive(arcStream, xmlCallLog, xmlSms) &&
        		writeBackupStream(backupInfo, arcStream, backupProgress))
        	{
        		// Closing here and nulling the variable keeps the finally block from closing it a
        		// second time; if any step fails, finally closes it instead.
        		arcStream.close();
        		arcStream = null;
            	result = true;
        	}
        }
        catch(Exception err)
        {
        	handleException(err);
        	result = false;
        }
        finally
        {
        	// onEnd runs on success and on failure, so each onStart a listener sees is matched by
        	// an onEnd.
        	if (backupProgress != null) backupProgress.onEnd(TaskType.ZIP_WRITE);
        	
        	Utils.closeableClose(arcStream);
        }
        return result;
    }
    
    public abstract OutputStream getBackupWriteStream(BackupStorageInfo backupInfo);
    
    public abstract boolean writeBackupStream(
    		BackupStorageInfo backupInfo, 
    		OutputStream arcStream,
    		IBackupProgressListener backupProgress);

    
    /**
     * A null buffer skips its entry, so passing only one buffer gives a one-entry archive and
     * passing both null gives an empty one. Each buffer is copied whole into the entry through
     * toByteArray.
     */
    protected final boolean writeZipArchive(
    		OutputStream arcStream,
    		ByteArrayOutputStream xmlCallLog, 
    		ByteArrayOutputStream xmlSms) throws IOException
    {
    	ZipOutputStream zip = null;
    	boolean result = false;
        try
        {        	
        	zip = null;
        	zip = new ZipOutputStream(arcStream);
        	
        	if (xmlCallLog != null)
        	{
	    	    zip.putNextEntry(new ZipEntry(BackupStorageInfo.CallLog_FileName));
	    	    
	    	    zip.write(xmlCallLog.toByteArray());
	    	    zip.closeEntry();
        	}
        	
        	if (xmlSms != null)
        	{
	    	    zip.putNextEntry(new ZipEntry(BackupStorageInfo.SMS_FileName));
	    	    
	    	    zip.write(xmlSms.toByteArray());
	    	    zip.closeEntry();
        	}
        	
    	    // Closing the zip writes its central directory; nulling it stops finally from closing
    	    // it again.
    	    zip.close();
    	    zip = null;
    		
    		result = true;
        }
        catch(Exception err)
        {
        	handleException(err);
        	result = false;
        }
        finally
        {
        	Utils.closeableClose(zip);
        }
        return result;
    }
    
    
    public final boolean readFileBackup(
    		BackupStorageInfo backupInfo, 
    		ArchiveReader reader, 
    		IBackupProgressListener backupProgress)
    {
    	InputStream arcStream = null;
    	boolean result = false;
        try
        {
        	// The error text is cleared at the start of a read so any text left afterwards comes
        	// from this call; writeFileBackup does not clear it.
        	mLastError = "";
        	
        	if (backupProgress != null)	backupProgress.onStart(TaskType.ZIP_READ);
        	
        	// The subclass download step provides the stream; a null stream ends the call with
        	// false.
        	arcStream = readBackupStream(backupInfo, backupProgress);
        	if (arcStream != null &&
        		readZipArchive(arcStream, reader))
        	{
        		arcStream.close();
        		arcStream = null;
        		
            	result = true;
        	}
        }
        catch(Exception err)
        {
        	handleException(err);
        	result = false;
        }
        finally
        {
        	if (backupProgress != null)	backupProgress.onEnd(TaskType.ZIP_READ);
        	
        	Utils.closeableClose(arcStream);
        }
        return result;
    }
    
    public abstract InputStream readBackupStream(BackupStorageInfo backupInfo, IBackupProgressListener backupProgress);
    
    /**
     * Returns true whenever the archive can be walked, even if neither expected entry is found, so
     * callers check the reader fields for null.
     */
    protected final boolean readZipArchive(
    		InputStream arcStream,
    		ArchiveReader reader) throws IOException
    {
    	ZipInputStream zip = null;
    	boolean result = false;
        try
        {        	
        	// The readers are reset first so that readers from an earlier call on the same object
        	// never survive when this archive lacks an entry.
        	reader.mSmsReader = null;
        	reader.mCallLogReader = null;
        	
        	zip = null;
        	zip = new ZipInputStream(arcStream);
        	
        	ZipEntry zipEntry;
        	// Entries with other names are skipped. If a name appears twice, the later entry
        	// replaces the reader made from the earlier one.
        	while ((zipEntry = zip.getNextEntry()) != null) 
        	{
        		if (zipEntry.getName().equals(BackupStorageInfo.CallLog_FileName) && reader.mIncludeCallLog)
        		{
        			reader.mCallLogReader = readZipEntry(zip);
        		}
        		if (zipEntry.getName().equals(BackupStorageInfo.SMS_FileName) && reader.mIncludeSms)
        		{
        			reader.mSmsReader = readZipEntry(zip);
        		}
            }
    		
    		result = true;
        }
        catch(Exception err)
        {
        	handleException(err);
        	result = false;
        }
        finally
        {
        	Utils.closeableClose(zip);
        }
        return result;
    }
    
    /**
     * ZipInputStream.read returns -1 at the end of the current entry, so the loop reads just that
     * entry, in 1024-byte chunks. The whole entry is then held in memory and decoded as text with
     * the XML encoding. On failure it returns null and mLastError holds the error text.
     */
    protected final StringReader readZipEntry(ZipInputStream zip) throws IOException
    {
    	StringReader result = null;
    	ByteArrayOutputStream memoryBuffer = null;
    	try
		{
    		memoryBuffer = new ByteArrayOutputStream();
			final byte[] bytes = new byte[1024];
			int read;
			while ( (read = zip.read(bytes)) != -1) 
			{
				memoryBuffer.write(bytes, 0, read);
			}
		
			result = new StringReader(memoryBuffer.toString(XMLExporter.XML_Encoding));
		}
		catch (Exception e)
		{
			handleException(e);
			result = null;
		}
		finally
		{
			Utils.closeableClose(memoryBuffer);
		}
		return result;
    }
    
    /**
     * A null or empty key turns off account name storage: getAccountName returns null, and
     * storeAccountName and clearAccountName do nothing.
     */
    protected abstract String getStoreAcountNameKey();

    public String getAccountName()
    {
    	String name = null;
    	try
        {
    		String key = getStoreAcountNameKey();
    		if (!TextUtils.isEmpty(key))
    		{
    			// Returns null when no name has been stored under this key.
    			name = CallLogApplication.getAppContext().getSharedPreferences(AppSettings.SETTINGS_FILE_NAME, Activity.MODE_PRIVATE).getString(key, null);
    		}
        }
        catch (Exception err)
        {
        	ExceptionHandling.handleException(err);
        }
    	return name;
    }
    protected void storeAccountName(String accountName)
    {
    	try
        {
    		String key = getStoreAcountNameKey();
    		if (!TextUtils.isEmpty(key))
    		{
    			SharedPreferences  settings = CallLogApplication.getAppContext().getSharedPreferences(AppSettings.SETTINGS_FILE_NAME, Activity.MODE_PRIVATE);
    			SharedPreferences.Editor editor = settings.edit();
    			editor.putString(key, accountName);
    			// commit writes the change to disk before returning, so a following getAccountName
    			// reads the new value.
    			editor.commit();
    		}
        }
        catch (Exception err)
        {
        	ExceptionHandling.handleException(err);
        }
    }
    protected void clearAccountName()
    {
    	try
        {
    		String key = getStoreAcountNameKey();
    		if (!TextUtils.isEmpty(key))
    		{
    			SharedPreferences  settings = CallLogApplication.getAppContext().getSharedPreferences(AppSettings.SETTINGS_FILE_NAME, Activity.MODE_PRIVATE);
    			SharedPreferences.Editor editor = settings.edit();
    			editor.remove(key);
    			editor.commit();
    		}
        }
        catch (Exception err)
        {
        	ExceptionHandling.handleException(err);
        }
    }

    /**
     * Synchronized so that concurrent callers take turns through each backend's instance() call.
     * For example, STORAGE_DROPBOX returns what StorageDropBox.instance() gives.
     */
    public static synchronized StorageBase getInstance(int storageType)
	{
		// Any other type returns null.
		StorageBase storage = null;
		switch (storageType)
		{
			case BackupStorageInfo.StorageType.STORAGE_PHONE:
				storage = StoragePhone.instance();
				break;
			case BackupStorageInfo.StorageType.STORAGE_DROPBOX:
				storage = StorageDropBox.instance();
				break;
			case BackupStorageInfo.StorageType.STORAGE_GOOGLEDRIVE:
				storage = StorageGoogleDrive.instance();
				break;
			default:
				break;
		}
		return storage;
	}
    
    public abstract ArrayList<BackupFileInfo> getBackupFiles(BackupStorageInfo backupInfo);
    
    public abstract String getStorageName();

}

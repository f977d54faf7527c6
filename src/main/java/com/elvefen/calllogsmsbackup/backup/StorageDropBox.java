/*
 * Backs up to and restores from the user's Dropbox app folder through the Dropbox Android SDK
 * session and its REST client. Authentication runs in steps that report progress through
 * setAuthState: initSession builds the session, starting the OAuth flow if it has no tokens;
 * checkAuthentication completes that flow and saves the tokens; checkConnection then confirms the
 * link in the background. Access tokens persist in the app's private SharedPreferences, so a later
 * buildSession reuses them. Backups are buffered whole in memory, uploaded with overwrite, and
 * downloaded into memory before being handed back as a stream. SDK failures are turned into
 * mLastError text by handleException.
 */
package com.elvefen.calllogsmsbackup.backup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.android.AuthActivity;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;
import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.activity.CallLogApplication;
import com.elvefen.calllogsmsbackup.backup.BackupRestoreErrors.ErrorType;
import com.elvefen.calllogsmsbackup.backup.IBackupProgressListener.TaskType;
import com.elvefen.calllogsmsbackup.settings.AppSettings;
import com.elvefen.calllogsmsbackup.util.ExceptionHandling;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

public final class StorageDropBox extends StorageBase {

    /**
     * Paired with APP_SECRET in buildSession to form the AppKeyPair, and also used alone to check
     * that the app is set up for the auth activity.
     */
    final static private String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    final static private String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    
    /**
     * Stays null until initSession runs and again after logOut, and validateSession treats null as
     * not authenticated, so every remote operation needs initSession first.
     */
    private DropboxAPI<AndroidAuthSession> mApi;
    
    /**
     * Holds the running connection check so cancelCheckConnection can stop it; the task clears it
     * when it finishes or is cancelled.
     */
    private AsyncTask<Void, Void, Boolean> mCheckConnectionTask = null;

    static StorageDropBox sInstance = null;

    public StorageDropBox() {
    	super(BackupStorageInfo.StorageType.STORAGE_DROPBOX);
    }

	@Override
	public String getStorageName() {
    	return CallLogApplication.getAppContext().getString(R.string.storagetype_dropbox);
	}
	
	@Override
	public String getLocation() {
		return "<Dropbox>/Apps/BakupSMSCallLog/";
	}
	
	@Override
	public String getStoreAcountNameKey() {
		return CallLogApplication.getAppContext().getString(R.string.security_dropbox_accountname);
	}

	@Override
	public void initSession(Activity parentActivity, Handler notifyChangeState) {
		try {
	    	// Reuses an existing client so repeated calls keep the same session and any
	    	// authentication already in progress.
	    	if(mApi == null) {
				AndroidAuthSession session = buildSession();
				mApi = new DropboxAPI<AndroidAuthSession>(session);
	    	}
			
	    	if(!mApi.getSession().isLinked()) {
	    		// If the app is not set up for the SDK's auth activity, fails at once instead of
	    		// starting a flow that cannot finish.
	    		if(!AuthActivity.checkAppBeforeAuth(parentActivity, APP_KEY, false)) {
		    		mLastError = BackupRestoreErrors.getErrorText(ErrorType.ERROR_FAILED_AUTH_DROPBOX);
	    			setAuthState(AuthState.STATE_DONE_FAILED, notifyChangeState);
	    		} else {
		    		// Leaves the app for the Dropbox login; the result is only picked up later by
		    		// checkAuthentication, which is why the state becomes a wait state.
		    		mApi.getSession().startAuthentication(parentActivity);
	    			setAuthState(AuthState.STATE_WAIT_AUTHENTIFICATION, notifyChangeState);
	    		}
			} else {
	    		setAuthState(AuthState.STATE_CHECK_CONNECTION, notifyChangeState);
			}
		} catch(Exception ex) {
			handleException(ex);
			setAuthState(AuthState.STATE_DONE_FAILED, notifyChangeState);
		}
	}

	@Override
	public void logOut() {
		try {
			// Clears the base state first, then unlinks the session and drops the client, so
			// validateSession fails until initSession builds a new one.
			super.logOut();
			
			if(mApi != null) {
				if(mApi.getSession() != null) 
				{
					mApi.getSession().unlink();
				}
					
				mApi = null;
			}

			clearKeys();
			clearAccountName();
			
		} catch(Exception ex) {
			ExceptionHandling.handleException(ex);
		}
	}

	@Override
	public boolean hasLogIn() {
		boolean bRet = false;
		
		try {
			// Checks only that both tokens are stored, not that the session is linked or the
			// server reachable.
			bRet = getKeys() != null;
		} catch(Exception ex) {
			ExceptionHandling.handleException(ex);
		}
		
		return bRet;
	}

	@Override
	public void checkAuthentication(Handler notifyChangeState) {
		try {
			if(!validateSession())
			{
				setAuthState(AuthState.STATE_DONE_FAILED, notifyChangeState);
				return;
			}
				
			AndroidAuthSession session = mApi.getSession();
			// True only right after returning from the Dropbox login; finishAuthentication must
			// run before the token pair can be read and saved.
			if(session.authenticationSuccessful()) {
		    	try {
		    		session.finishAuthentication();
		        	TokenPair tokens = session.getAccessTokenPair(); 
		        	storeKeys(tokens.key, tokens.secret);
		    	} catch(IllegalStateException e) {
		    		// Turns a failed finish into a Dropbox auth error, which the outer catch
		    		// passes to handleException before reporting failure.
		    		BackupRestoreErrors.throwException(ErrorType.ERROR_FAILED_AUTH_DROPBOX, e.getLocalizedMessage());
		    	}
			}

			// Checked whether or not a login just finished, so a session built from stored tokens
			// goes straight to the connection check.
			if(!mApi.getSession().isLinked()) {
	    		mLastError = BackupRestoreErrors.getErrorText(ErrorType.ERROR_NOT_AUTH);
	    		setAuthState(AuthState.STATE_DONE_FAILED, notifyChangeState);
			} else {
	    		setAuthState(AuthState.STATE_CHECK_CONNECTION, notifyChangeState);
			}
		} catch(Exception ex) {
			handleException(ex);
    		setAuthState(AuthState.STATE_DONE_FAILED, notifyChangeState);
		}
	}

	@Override
	public void checkConnection(Activity activity, Handler notifyChangeState) {
        if(!validateSession())
        {
     		setAuthState(AuthState.STATE_DONE_FAILED, notifyChangeState);
        }
        else
        {
			mCheckConnectionTask = new AsyncTask<Void, Void, Boolean>() {
		
				@Override
				protected Boolean doInBackground(Void... arg) {
					try {
				    	// Runs on a background thread since accountInfo is a network call; a
				    	// successful reply also refreshes the stored account name.
				    	DropboxAPI.Account account = mApi.accountInfo();
				    	if(account != null) {
				    		storeAccountName(account.displayName);
				    	}
						return true;
					}
					catch(Exception ex) {
						handleException(ex);
					}
			        
					return false;
				}
				
				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					
					// Runs on the UI thread, so the state handler is told of the result there.
					mCheckConnectionTask = null;
					
					if(result)
						setAuthState(AuthState.STATE_DONE_OK, notifyChangeState);
					else
						setAuthState(AuthState.STATE_DONE_FAILED, notifyChangeState);
				}
				
				@Override
				protected void onCancelled(Boolean result) {
					mCheckConnectionTask = null;
				}
				
				@Override
				protected void onCancelled() {
					mCheckConnectionTask = null;
				}
			};
	        
			mCheckConnectionTask.execute((Void) null);
        }
	}
	
	@Override
	public void cancelCheckConnection() {
		try {
			if(mCheckConnectionTask != null) {
				// Passing true lets the background request be interrupted; onPostExecute then does
				// not run, so no final auth state is sent.
				mCheckConnectionTask.cancel(true);
				mCheckConnectionTask = null;
			}
		}
		catch(Exception ex) {
			ExceptionHandling.handleException(ex);
		}
	}
	
	
	@Override
	protected void handleException(Exception dbEx) 
	{
		try {
		
			ExceptionHandling.handleException(dbEx);
	
			// Matches exact classes with getClass, so a subclass of any listed exception falls to
			// the final branch and the base handler.
			if (dbEx.getClass() == DropboxUnlinkedException.class) {
				mLastError = BackupRestoreErrors.getErrorText(ErrorType.ERROR_NOT_AUTH);
				// The stored tokens are no longer valid, so they are removed and the user must
				// authenticate again.
				logOut();
			} else if (dbEx.getClass() == DropboxFileSizeException.class) {
				mLastError = "This file is too big to upload.";
			} else if (dbEx.getClass() == FileNotFoundException.class) {
				mLastError = BackupRestoreErrors.getErrorText(ErrorType.ERROR_FILENOTFOUND);
			} else if (dbEx.getClass() == DropboxServerException.class) {
				// Server-side exception
				switch (((DropboxServerException)dbEx).error) {
				    case DropboxServerException._401_UNAUTHORIZED:
						// Unauthorized, so the user gets logged out
						mLastError = "Unauthorized.";
					    logOut();
						break;
				    case DropboxServerException._403_FORBIDDEN:
						// Not allowed to access this
						mLastError = "Not allowed to access this.";
						break;
				    case DropboxServerException._404_NOT_FOUND:
						// path not found (or if it was the thumbnail, can't be
						// thumbnailed)
						mLastError = "Path not found.";
						break;
				    case DropboxServerException._507_INSUFFICIENT_STORAGE:
						// user is over quota
						mLastError = "Over quota.";
						break;
				    default:
				    	// Something else
				    	mLastError = ((DropboxServerException)dbEx).body.userError;
						if(mLastError == null) {
							mLastError = ((DropboxServerException)dbEx).body.error;
						}
						if(mLastError == null) {
							mLastError = "Dropbox error.";
						} else {
							super.handleException(dbEx);
						}
						break;
				}
			} else if (dbEx.getClass() == DropboxIOException.class) {
				mLastError = "Network error.";
			} else {
				// Unknown error
				super.handleException(dbEx);
			}
		}
		catch(Exception ex) {}
	}
	
	@Override
	public boolean validateSession() {
        if(mApi == null) {
     		mLastError = BackupRestoreErrors.getErrorText(ErrorType.ERROR_NOT_AUTH);
     		return false;
        }
		
		return true;
	}

		
	protected String [] getKeys() 
	{
		String [] ret = null;
		
		try {
			Context context = CallLogApplication.getAppContext();
			SharedPreferences prefs = context.getSharedPreferences(AppSettings.SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
			String key = prefs.getString(context.getString(R.string.security_dropbox_accesskey), null);
			String secret = prefs.getString(context.getString(R.string.security_dropbox_accesssecret), null);
			
			// Returns a key and secret only when both are stored; one without the other counts as
			// not logged in.
			if (key != null && secret != null) {
			    ret = new String[2];
			    ret[0] = key;
			    ret[1] = secret;
			} 
		}
		catch(Exception ex) {
			ExceptionHandling.handleException(ex);
		}
	
	    return ret;
	}
	
	protected void storeKeys(String key, String secret) {

		try {
			Context context = CallLogApplication.getAppContext();

	    	// Save the access key for later
		    SharedPreferences prefs = context.getSharedPreferences(AppSettings.SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		    SharedPreferences.Editor edit = prefs.edit();
		    edit.putString(context.getString(R.string.security_dropbox_accesskey), key);
		    edit.putString(context.getString(R.string.security_dropbox_accesssecret), secret);
		    // Writes synchronously so the tokens are stored before the caller continues.
		    edit.commit();
		}
		catch(Exception ex) {
			ExceptionHandling.handleException(ex);
		}
	}
	
	protected void clearKeys() 
	{
		try {
			Context context = CallLogApplication.getAppContext();
	
			SharedPreferences prefs = context.getSharedPreferences(AppSettings.SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		    SharedPreferences.Editor edit = prefs.edit();
		    edit.remove(context.getString(R.string.security_dropbox_accesskey));
		    edit.remove(context.getString(R.string.security_dropbox_accesssecret));
		    edit.commit();
		}
		catch(Exception ex) {
			ExceptionHandling.handleException(ex);
		}
	}
	
	/**
	 * Uses app-folder access, so remote paths such as "/" refer to the app's own folder rather
	 * than the whole Dropbox.
	 */
	protected AndroidAuthSession buildSession() {
	    AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
	    AndroidAuthSession session;
	    
	    String[] stored = getKeys();
	    // With stored tokens the session is already linked and initSession skips the login flow.
	    if (stored != null) {
	        AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
	        session = new AndroidAuthSession(appKeyPair, Session.AccessType.APP_FOLDER, accessToken);
	    } else {
	        session = new AndroidAuthSession(appKeyPair, Session.AccessType.APP_FOLDER);
	    }
	    
	    return session;
	}	
	
	public boolean uploadFile(String remoteFileName, ByteArrayOutputStream data) 
	{
		boolean bSucceeded = false;
		
		try {
			if(!validateSession())
				return false;
				
			// Copies the whole buffer so its exact length can be passed with the stream;
			// putFileOverwrite replaces any file already at that path.
			byte [] arr = data.toByteArray();
			InputStream in = new ByteArrayInputStream(arr);
	
			mApi.putFileOverwrite(remoteFileName, in, arr.length, null);
			bSucceeded = true;
		} catch(Exception ex) {
			handleException(ex);
		}
		
		return bSucceeded;
	}
	
	public InputStream downloadFile(String remoteFileName) 
	{
		InputStream ret = null;
		
		try {
			if(!validateSession())
				return ret;
			
		    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
			// Reads the whole remote file into memory before returning, so the caller gets a
			// stream that no longer depends on the network.
			mApi.getFile(remoteFileName, null, buffer, null);

			ret = new ByteArrayInputStream(buffer.toByteArray());
		} catch(Exception ex) {
			handleException(ex);
		}
		
		return ret;
	}
	
	
	
    ///////////////////////////////////////////////////////////////////////////////////
	// Backup storage specific
    ///////////////////////////////////////////////////////////////////////////////////

	@Override
	public OutputStream getBackupWriteStream(BackupStorageInfo storageInfo) 
	{
		// Hands back an in-memory buffer; the backup is written into it and uploaded in one piece
		// by writeBackupStream.
		ByteArrayOutputStream ret = null;
		try {
			ret = new ByteArrayOutputStream();
        } catch(Exception ex) {
        	handleException(ex);
        }
		
		return ret;
	}
	
	@Override
	public boolean writeBackupStream(BackupStorageInfo storageInfo, OutputStream outputStream, IBackupProgressListener progressListener) 
	{
		if(progressListener != null)
			progressListener.onStart(TaskType.UPLOAD);

		// Expects the stream that getBackupWriteStream returned, since it is cast to
		// ByteArrayOutputStream here.
		boolean bRes = uploadFile(storageInfo.mFileName, (ByteArrayOutputStream)outputStream);
		
		// The end notice fires whether or not the upload succeeded; only the return value tells
		// the two apart.
		if(progressListener != null)
			progressListener.onEnd(TaskType.UPLOAD);
		
		return bRes;
	}
	
	@Override
	public InputStream readBackupStream(BackupStorageInfo storageInfo, IBackupProgressListener progressListener) 
	{
		if(progressListener != null)
			progressListener.onStart(TaskType.DOWNLOAD);

		// Returns null on failure, with the reason left in mLastError.
		InputStream res = downloadFile(storageInfo.mFileName);
		
		if(progressListener != null)
			progressListener.onEnd(TaskType.DOWNLOAD);
		
		return res;
	}
	
	@Override
	public ArrayList<BackupFileInfo> getBackupFiles(BackupStorageInfo storageInfo)
	{
		ArrayList<BackupFileInfo> ret = null;
		
		try {
			if(!validateSession())
				return null;
			
			ret = new ArrayList<BackupFileInfo>();
			
			// Get the metadata for a directory
			DropboxAPI.Entry dirEnt = mApi.metadata("/", 0, null, true, null);
	
			if(dirEnt.isDir && dirEnt.contents != null)
			{
				for(DropboxAPI.Entry ent : dirEnt.contents)
				{
					// Add it to the files array
					if(!ent.isDir && !ent.isDeleted) {
						String fileName = ent.fileName();
						if(BackupStorageInfo.isBackupFile(fileName)) {
							Date dLastModifyTime = RESTUtility.parseDate(ent.modified);
							// Stays 0 when the modified date cannot be parsed, so such a file
							// still shows up, with an epoch timestamp.
							long lastModifyDate = 0;
							if(dLastModifyTime != null)
								lastModifyDate = dLastModifyTime.getTime();
						
							ret.add(new BackupFileInfo(fileName, ent.bytes, lastModifyDate));
						}
					}
				}
			}
			
		} catch(Exception ex) {
        	handleException(ex);
			// Discards any partial list, so callers see null on error and an empty list only when
			// the folder has no backups.
			ret = null;
		}
	
		
		return ret;
	}
	
	@Override
	public boolean deleteBackupFile(BackupStorageInfo storageInfo) 
	{
		boolean bRet = false;

		try {
			if(validateSession()) {
				mApi.delete(storageInfo.mFileName);
				bRet = true;
			}
		} catch(Exception ex) {
        	handleException(ex);
			bRet = false;
		}
		
		return bRet;
	}
	
	/**
	 * Creates the shared instance on first use; synchronized so two threads calling at once cannot
	 * each create one.
	 */
	public static synchronized StorageDropBox instance() {
		if (sInstance == null)
			sInstance = new StorageDropBox();
		return sInstance;
	}
}

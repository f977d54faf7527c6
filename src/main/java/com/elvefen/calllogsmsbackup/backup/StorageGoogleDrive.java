/*
 * Stores backup archives as zip files in one folder under the user's Google Drive root, and lists,
 * downloads and trashes them there. Sign-in starts in initSession, which either reuses the static
 * Drive client or launches the account picker. The picked name comes back through setAccountName,
 * and both paths lead to checkConnection, whose background task finds or creates the backup folder
 * and records its id in mParentFolderId. Writing has two phases: getBackupWriteStream hands out an
 * in-memory buffer, and writeBackupStream uploads its whole contents at once. Every operation that
 * talks to Drive first calls validateSession, so a session must be set up before any of them.
 */
package com.elvefen.calllogsmsbackup.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.activity.CallLogApplication;
import com.elvefen.calllogsmsbackup.backup.BackupRestoreErrors.ErrorType;
import com.elvefen.calllogsmsbackup.backup.IBackupProgressListener.TaskType;
import com.elvefen.calllogsmsbackup.settings.AppSettings;
import com.elvefen.calllogsmsbackup.util.ExceptionHandling;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public final class StorageGoogleDrive extends StorageBase{
	public static final String DRIVE_MIME_TYPE_FOLDER = "application/vnd.google-apps.folder";
	public static final String DRIVE_MIME_TYPE_ZIP = "application/zip";
	/**
	 * Query templates for String.format; the placeholders are filled in order, so
	 * DRIVE_FILE_NAME_QUERY takes the mime type, then the title, then the parent folder id.
	 */
	public static final String DRIVE_PARENT_FOLDER_QUERY = "mimeType = '%s' and title = '%s' and trashed = false";
	public static final String DRIVE_FILE_NAME_QUERY = "mimeType = '%s' and title = '%s' and '%s' in parents and trashed = false";
	public static final String DRIVE_FILES_QUERY = "mimeType = '%s' and '%s' in parents and trashed = false";
	
	/**
	 * Request codes passed to startActivityForResult; they tell the activity result of the account
	 * picker apart from the result of the authorization prompt.
	 */
	public static final int RQS_ACCOUNT_PICKER = 1002;
	public static final int RQS_REQUEST_AUTHORIZATION = 1003;
	
	static StorageGoogleDrive sInstance;
	private GoogleAccountCredential mCredential;
	/**
	 * Static, so the Drive client outlives any one instance and is shared; null means there is no
	 * session, which is all validateSession checks.
	 */
	private static Drive mService;
	private AsyncTask<Void, Void, AsyncTaskResult> mCheckConnectionTask = null;
	/**
	 * Id of the backup folder on Drive, used as the parent in every query and upload; set by
	 * checkConnection and checkParentFolder, and cleared when the folder turns out to be trashed
	 * or unreadable.
	 */
	protected String mParentFolderId = null;
	
	public StorageGoogleDrive() {
		super(BackupStorageInfo.StorageType.STORAGE_GOOGLEDRIVE);
	}
	
	@Override
	public String getStorageName() {
		return CallLogApplication.getAppContext().getString(R.string.storagetype_googledrive);
	}

	@Override
	public String getLocation() {
		return "<Google Drive>/BakupSMSCallLog/";
	}

	@Override
	public String getStoreAcountNameKey() {
		return CallLogApplication.getAppContext().getString(
				R.string.security_googledrive_accountname);
	}
	
	@Override
	public void initSession(Activity activity, Handler notifyChangeState) {
		try {
			// The credential is built once per instance with the full Drive scope; later calls
			// only change its selected account.
			if (mCredential == null) 
				mCredential = GoogleAccountCredential.usingOAuth2(CallLogApplication.getAppContext(),
						Arrays.asList(DriveScopes.DRIVE));
			
			// Because mService is static, a client built in an earlier session skips the account
			// lookup and goes straight to the connection check.
			if (mService == null) {
				String accountName = getAccountName();
				// A stored account name avoids the picker; an empty or missing one launches it,
				// and the chosen name arrives later through setAccountName.
				if (accountName != null && accountName.length() > 0) {
					mCredential.setSelectedAccountName(accountName);
					mService = getDriveService(mCredential);
					setAuthState(AuthState.STATE_CHECK_CONNECTION, notifyChangeState);
				}
				else {
					setAuthState(AuthState.STATE_WAIT_AUTHENTIFICATION, notifyChangeState);
					activity.startActivityForResult(mCredential.newChooseAccountIntent(),
						RQS_ACCOUNT_PICKER);
				}
			}
			else {
				setAuthState(AuthState.STATE_CHECK_CONNECTION, notifyChangeState);
			}
		} catch (Exception ex) {
			// Any failure during setup is reported and ends the flow in STATE_DONE_FAILED.
			handleException(ex);
			setAuthState(AuthState.STATE_DONE_FAILED, notifyChangeState);
		}
	}
	
	@Override
	public void logOut() {
		try {
			super.logOut();
			if (mService != null) {
				// Dropping the static client makes validateSession fail until a new session is set
				// up; mCredential itself is kept.
				mService = null;
			}
			clearAccountName();
		} catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		}
	}
	
	@Override
	public boolean hasLogIn() {
		boolean res = false;
		try {
			// Only the stored account name is checked, so a stored name counts as logged in even
			// before the Drive client has been built.
			String accountName = getAccountName();
			if (accountName != null && accountName.length() > 0) {
				res = true;
			}
		} catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		}

		return res;
	}

	@Override
	public void setAccountName(String accountName, Activity activity,
			Handler notifyChangeState) {
		try {
			// Requires initSession to have run first, since only it creates mCredential.
			if (mCredential == null) {
				mLastError = BackupRestoreErrors.getErrorText(ErrorType.ERROR_NOT_AUTH);
				setAuthState(AuthState.STATE_DONE_FAILED, notifyChangeState);
				return;
			}
			
		    if (accountName != null && accountName.length() != 0) {
		    	mCredential.setSelectedAccountName(accountName);
		    	mService = getDriveService(mCredential);
		    	storeAccountName(accountName);
		    	setAuthState(AuthState.STATE_CHECK_CONNECTION, notifyChangeState);
		    }
		    else {
		    	// An empty name means the picker returned nothing; checking Play services first
		    	// reports a Play services problem in place of the generic invalid-account message.
		    	int errCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		    	if (errCode != ConnectionResult.SUCCESS)
		    		mLastError = GooglePlayServicesUtil.getErrorString(errCode);
		    	else
		    		mLastError = BackupRestoreErrors.getErrorText(ErrorType.ERROR_INVALID_ACCOUNT);
		    	setAuthState(AuthState.STATE_DONE_FAILED, notifyChangeState);
		    }
		} catch (Exception ex) {
			handleException(ex);
			setAuthState(AuthState.STATE_DONE_FAILED, notifyChangeState);
		}
	}
	
	@Override
	public void checkAuthentication(Handler notifyChangeState) {
	}
	
	@Override
	public void checkConnection(final Activity activity, final Handler notifyChangeState) {
		try {
			// Returns before starting a background task when no client exists, so doInBackground
			// can rely on mService being set.
			if (!validateSession()) {
				setAuthState(AuthState.STATE_DONE_FAILED, notifyChangeState);
				return;
			}
			
			mCheckConnectionTask = new AsyncTask<Void, Void, AsyncTaskResult>() {
		        @Override
		        protected AsyncTaskResult doInBackground(Void...params) {
		        	AsyncTaskResult res = new AsyncTaskResult();
		            try {
		            	// Looks for a folder named Backup_Folder among the root's children;
		            	// trashed items are excluded, so a trashed folder is never reused.
		            	ChildList folders = mService.children().list("root").setQ(
		            			String.format(DRIVE_PARENT_FOLDER_QUERY, DRIVE_MIME_TYPE_FOLDER, Backup_Folder)).
		            			execute();
		            	
		        	    // With no match the folder is created; with several matches the first one
		        	    // returned is used.
		        	    if (folders.getItems().isEmpty()) {
		        	      File body = new File();
		        	      body.setTitle(Backup_Folder);
		        	      body.setMimeType(DRIVE_MIME_TYPE_FOLDER);

		        	      File file = mService.files().insert(body).execute();
		        	      mParentFolderId = file.getId();
		        	    }
		        	    else {
		        	    	mParentFolderId = folders.getItems().get(0).getId();
		        	    }
		            } catch (UserRecoverableAuthIOException ex) {
		            	handleException(ex);
		            	res.mSucceedd = false;
		            	
		            	try {
		            		res.mIntent = ex.getIntent();
		            	} catch (Exception ex2) {
		            	}
		            } catch (Exception ex) {
		            	handleException(ex);
		            	res.mSucceedd = false;
		            }
		            
		            return res;
		        }


		        /**
		         * Handles the result of the connection check.
		         */
		        @Override
				protected void onPostExecute(AsyncTaskResult result) {
		        	super.onPostExecute(result);
		        	// Cleared before anything else so cancelCheckConnection no longer targets a
		        	// finished task.
		        	mCheckConnectionTask = null;
		            if (result.mSucceedd == true)
		            	setAuthState(AuthState.STATE_DONE_OK, notifyChangeState);
		            else {
		            	// When an authorization intent is present, no state is set here; the
		            	// outcome depends on the result returned for RQS_REQUEST_AUTHORIZATION.
		            	// Only failures without an intent end in STATE_DONE_FAILED.
		            	if (result.mIntent != null)
		            		activity.startActivityForResult(result.mIntent, RQS_REQUEST_AUTHORIZATION);
		            	else {
		            		setAuthState(AuthState.STATE_DONE_FAILED, notifyChangeState);
		            	}
		            }
		        }

		        /**
		         * Handles cancellations of connection.
		         */
		        @Override
				protected void onCancelled(AsyncTaskResult result) {
		            mCheckConnectionTask = null;
		        }

		        // Older platform levels call this parameterless overload on cancel, so clearing
		        // the field here too resets it on every level.
		        @Override
				protected void onCancelled() {
		        	mCheckConnectionTask = null;
		        }
		    };
		    
		    // doInBackground runs off the UI thread and its result arrives in onPostExecute, so
		    // this method returns before the check is finished.
		    mCheckConnectionTask.execute((Void) null);
		    
		} catch (Exception ex) {
			handleException(ex);
			setAuthState(AuthState.STATE_DONE_FAILED, notifyChangeState);
		}
	}
	
	@Override
	public void cancelCheckConnection() {
		try {
			if (mCheckConnectionTask != null) {
				// cancel(true) interrupts the worker; a cancelled task gets onCancelled instead of
				// onPostExecute, so it sets no final auth state.
				mCheckConnectionTask.cancel(true);
				mCheckConnectionTask = null;
			}
		} catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		}
	}
	
	/**
	 * Re-checks the cached folder id before file operations. A folder that was trashed, is no
	 * longer a folder or cannot be fetched is dropped, then looked up again or recreated with the
	 * same root query checkConnection uses.
	 */
	protected void checkParentFolder() throws IOException {
		if (mParentFolderId != null) {
			try {
				File file = mService.files().get(mParentFolderId).execute();
				if (!file.getMimeType().equals(DRIVE_MIME_TYPE_FOLDER) ||
						file.getLabels().getTrashed()) 
					mParentFolderId = null;
			} catch (Exception ex) {
				mParentFolderId = null;
			}
		}
		
		if (mParentFolderId == null){
			try {
            	ChildList folders = mService.children().list("root").setQ(
            			String.format(DRIVE_PARENT_FOLDER_QUERY, DRIVE_MIME_TYPE_FOLDER, Backup_Folder)).
            			execute();
            	
        	    if (folders.getItems().isEmpty()) {
        	      File file = new File();
        	      file.setTitle(Backup_Folder);
        	      file.setMimeType(DRIVE_MIME_TYPE_FOLDER);

        	      file = mService.files().insert(file).execute();
        	      mParentFolderId = file.getId();
        	    }
        	    else {
        	    	mParentFolderId = folders.getItems().get(0).getId();
        	    }
		    } catch (Exception ex) {
		    	// Errors here are reported but not thrown, so callers go on with whatever id is
		    	// left.
		    	ExceptionHandling.handleException(ex);
		    }
		}
	}

	private Drive getDriveService(GoogleAccountCredential credential) {
		// The Drive root comes from the settings file, so the Drive root URL can be overridden.
		Context context = CallLogApplication.getAppContext();
		String rootUrl = context.getSharedPreferences(AppSettings.SETTINGS_FILE_NAME, Context.MODE_PRIVATE)
				.getString(context.getString(R.string.settings_googledrive_rooturl_key), "https://www.googleapis.com/");
	    // The client combines the Android HTTP transport, Gson JSON parsing and the credential,
	    // which adds the OAuth token to each request; the default root applies when the settings
	    // hold no value.
	    return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
	        .setRootUrl(rootUrl).build();
	}
	
	@Override
	public boolean validateSession() {
		boolean res = true;
		// No network call is made here, so an expired token only shows up later as a failed
		// request.
		if (mService == null) {
			mLastError = BackupRestoreErrors.getErrorText(ErrorType.ERROR_NOT_AUTH);
			res = false;
		}
		return res;
	}
	
	public boolean uploadFile(String name, ByteArrayOutputStream outputStream) {
		boolean res = false;
		try {
			if (validateSession()) {
				checkParentFolder();
				
				// toByteArray returns a copy, so the archive is held in memory twice during the
				// upload.
				byte[] buffer = outputStream.toByteArray();
				ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
				
				File body = new File();
				body.setTitle(name);
				body.setMimeType(DRIVE_MIME_TYPE_ZIP);
				body.setParents(Arrays.asList(new ParentReference().setId(mParentFolderId)));
				InputStreamContent mediaContent = new InputStreamContent(DRIVE_MIME_TYPE_ZIP,
						inputStream);
				// getFile returns null both when nothing matches and when its query fails, and in
				// either case a new file is inserted; a match is updated in place with the new
				// content.
				File file = getFile(name);
				if (file != null)
					mService.files().update(file.getId(), body, mediaContent).execute();
				else
					mService.files().insert(body, mediaContent).execute();
				// Success means only that no request threw; any exception leaves res false after
				// handleException.
				res = true;
			}
		} catch (Exception ex) {
			handleException(ex);
		}
		
		return res;
	}
	
	/**
	 * Returns the live HTTP body stream for the caller to read and close. Null signals any
	 * failure, including a missing file, which is thrown as ERROR_FILENOTFOUND and caught below.
	 */
	public InputStream downloadFile(String name) {
		InputStream inputStream = null;
		try {
			if (validateSession()) {
				checkParentFolder();
				File file = getFile(name);
				if (file == null)
					BackupRestoreErrors.throwException(ErrorType.ERROR_FILENOTFOUND, null);
				
				
				// A file without a download URL has no stored content to fetch, so it is treated
				// as not found.
				if (file.getDownloadUrl() != null && file.getDownloadUrl().length() > 0) {
					HttpResponse resp =
							mService.getRequestFactory().buildGetRequest(new GenericUrl(file.getDownloadUrl()))
							.execute();
					inputStream = resp.getContent();
				}
				else
					BackupRestoreErrors.throwException(ErrorType.ERROR_FILENOTFOUND, null);
			}
		} catch (Exception ex) {
			handleException(ex);
		}
		
		return inputStream;
	}
	
	protected File getFile(String name) {
		File file = null;
		try {
			if (!validateSession())
				return null;
			
			// escape the name so it cannot alter the Drive query
			String queryName = name != null ? name.replace("\\", "\\\\").replace("'", "\\'") : null;
			// For example, the name a'b becomes a\'b. Backslashes are doubled first so the ones
			// added for quotes are not doubled again. The search is limited to zip files directly
			// in the backup folder.
			FileList fileList = mService.files().list().setQ(
					String.format(DRIVE_FILE_NAME_QUERY, DRIVE_MIME_TYPE_ZIP, queryName, mParentFolderId))
				.execute();
			// When several zips share the name, only the first match is returned.
			if (fileList.getItems().size() > 0)
				file = fileList.getItems().get(0);
		} catch (Exception ex) {
			handleException(ex);
		}
		return file;
	}
	
	@Override
	public OutputStream getBackupWriteStream(BackupStorageInfo storageInfo) {
		OutputStream outputStream = null;
		
		try {
			// Nothing is written to Drive here; the buffer is uploaded later by writeBackupStream,
			// so the same object must be passed back there.
			outputStream = new ByteArrayOutputStream();
		} catch (Exception ex) {
			handleException(ex);
		}
		
		return outputStream;
	}
	
	@Override
	public boolean writeBackupStream(BackupStorageInfo storageInfo,
			OutputStream outputStream, IBackupProgressListener progressListener) {
		// The listener sees only start and end around the whole upload, with no progress in
		// between.
		if (progressListener != null)
			progressListener.onStart(TaskType.UPLOAD);
		
		// The cast relies on the stream coming from getBackupWriteStream; any other OutputStream
		// throws ClassCastException.
		boolean res = uploadFile(storageInfo.mFileName, (ByteArrayOutputStream)outputStream);
		
		if (progressListener != null)
			progressListener.onEnd(TaskType.UPLOAD);
		
		return res;
	}
	
	@Override
	public InputStream readBackupStream(BackupStorageInfo storageInfo, IBackupProgressListener progressListener) {
		if (progressListener != null)
			progressListener.onStart(TaskType.DOWNLOAD);
		
		InputStream res = downloadFile(storageInfo.mFileName);
		
		if (progressListener != null)
			progressListener.onEnd(TaskType.DOWNLOAD);
		
		return res;
	}
	
	@Override
	public ArrayList<BackupFileInfo> getBackupFiles(BackupStorageInfo storageInfo) {
		ArrayList<BackupFileInfo> fileList = null;
		try {
			if (!validateSession())
				return null;
			
			checkParentFolder();
			fileList = new ArrayList<BackupFileInfo>();
			// Lists zip files directly in the backup folder; results come in pages, and the loop
			// follows nextPageToken until it is null or empty.
			Drive.Files.List request = mService.files().list().setQ(
					String.format(DRIVE_FILES_QUERY, DRIVE_MIME_TYPE_ZIP, mParentFolderId));
			do {
				FileList files = request.execute();

				for (File file : files.getItems()) {
					String fileNmae = file.getTitle();
					// Only names accepted by BackupStorageInfo.isBackupFile are listed, and a
					// missing modified date is stored as 0.
					if (BackupStorageInfo.isBackupFile(fileNmae)) {
						long lastModifyDate = 0;
						DateTime dLastModifyTime = file.getModifiedDate();
						if (dLastModifyTime != null)
							lastModifyDate = dLastModifyTime.getValue();
						fileList.add(new BackupFileInfo(fileNmae, file.getFileSize(), lastModifyDate));
					}
				}
				
				request.setPageToken(files.getNextPageToken());
			} while (request.getPageToken() != null &&
					request.getPageToken().length() > 0);
		} catch (Exception ex) {
			handleException(ex);
			// Any failure, even on a later page, discards the partial list and returns null.
			fileList = null;
		}
		return fileList;
	}
	
	@Override
	public boolean deleteBackupFile(BackupStorageInfo storageInfo) {
		boolean res = false;
		try {
			if (validateSession()) {
				File file = getFile(storageInfo.mFileName);
				if (file == null)
					BackupRestoreErrors.throwException(ErrorType.ERROR_FILENOTFOUND, null);
				
				// The file is moved to the Drive trash rather than removed, so later queries with
				// trashed = false no longer see it.
				mService.files().trash(file.getId()).execute();
				res = true;
			}
		} catch (Exception ex) {
			handleException(ex);
		}
		
		return res;
	}
	
	
	/**
	 * Created lazily; synchronized so concurrent first calls share one instance.
	 */
	public static synchronized StorageGoogleDrive instance() {
		if (sInstance == null)
			sInstance = new StorageGoogleDrive();
		return sInstance;
	}
	
	/**
	 * Carries the outcome from doInBackground to onPostExecute. mSucceedd starts true and only the
	 * exception handlers set it false; mIntent is set only for authorization errors the user can
	 * resolve.
	 */
	protected static final class AsyncTaskResult {
		public boolean mSucceedd = true;
		public String mErrorDescription = "";
		public Intent mIntent = null;
	}
}

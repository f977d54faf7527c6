/*
 * Builds the title and message for connection errors, operation errors and operation results by
 * appending to StringBuilders supplied by the caller. The two show methods here display the error
 * texts as AlertDialogs with one OK button, and MessageFragmentDlg reuses all three builders with
 * a DialogFragment. Builders are appended to, not cleared, so callers pass fresh ones. Each build
 * method catches its own exceptions and passes them to ExceptionHandling, so after a failure the
 * builders may hold partial text and the dialog still shows it.
 */
package com.elvefen.calllogsmsbackup.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.activity.CallLogApplication;
import com.elvefen.calllogsmsbackup.backup.BackupStorageInfo;
import com.elvefen.calllogsmsbackup.backup.RequestOpBackup;
import com.elvefen.calllogsmsbackup.backup.ResponseOpBackup;
import com.elvefen.calllogsmsbackup.backup.StorageBase;
import com.elvefen.calllogsmsbackup.util.ExceptionHandling;
import com.elvefen.calllogsmsbackup.util.GUIWrapperUtil;

public final class MessageDlg {
	/** Message for a connection error */
	public static final void buildConnectionError( int storageType, String message, StringBuilder sbTitle, StringBuilder sbMessage ) {
		try {
			Resources res = CallLogApplication.getAppResources();
			// Title shape: the connecting-error text, then the storage name in quotes if
			// StorageBase has an instance for this type, then "!".
			sbTitle.append( res.getString( R.string.err_dlg_connecting ) );
			
			StorageBase storage = StorageBase.getInstance( storageType );
			if ( storage != null ) {
				sbTitle.append( " '" ).append( storage.getStorageName() ).append( "'" );
			}
			sbTitle.append( "!" );
			
			// A null or empty message falls back to repeating the finished title, so the body is
			// not left blank.
			if ( message != null && message.length() != 0 ) {
				sbMessage.append( message );
			}
			else {
				sbMessage.append( sbTitle.toString() );
			}
		}
		catch ( Exception ex ) {
			ExceptionHandling.handleException( ex );
		}
	}
	
	/** Show a connection error */
	public static void showConnectionError( Activity activity, int storageType, String message ) {
		StringBuilder sbTitle = new StringBuilder();
		StringBuilder sbMsg = new StringBuilder();
		// The builders start empty, so the dialog shows exactly what buildConnectionError
		// appended.
		buildConnectionError( storageType, message, sbTitle, sbMsg );
		
		new AlertDialog.Builder( activity )
			.setTitle( sbTitle.toString() )
			.setMessage( sbMsg.toString() )
			.setPositiveButton( R.string.dialog_ok, null )
			.show();
	}
	
	/** Message for an operation error */
	public static final void buildOperationError( RequestOpBackup request, 
			boolean isCanceled, String message, StringBuilder sbTitle, StringBuilder sbMessage ) {
		try {
			Resources res = CallLogApplication.getAppResources();
			// Not canceled gives error text + " 'Name' " + "!", and canceled gives " 'Name' " +
			// canceled text + "!", which keeps a leading space.
			if ( !isCanceled ) {
				sbTitle.append( res.getString( R.string.err_dlg_error ) );
			}
			sbTitle.append( " '" ).append( RequestOpBackup.OperationType.getOperationName( request.mOperationType ) ).append( "' ");
			
			if ( isCanceled ) {
				sbTitle.append( res.getString( R.string.err_dlg_canceled ) );
			}
			sbTitle.append( "!" );
			
			// Exact class comparison: a subclass of Storage adds no location lines.
			if ( request.getClass() == RequestOpBackup.Storage.class ) {
				BackupStorageInfo info = ((RequestOpBackup.Storage) request ).mStorageInfo;
				// Other types add nothing.
				switch ( request.mOperationType ) {
					// Operations on one file list the folder, then the file name, then a blank
					// line before the message.
					case RequestOpBackup.OperationType.OP_BACKUP_NEW :
					case RequestOpBackup.OperationType.OP_BACKUP_ARCHIVE :
					case RequestOpBackup.OperationType.OP_RESTORE :
					case RequestOpBackup.OperationType.OP_DELETEFILE :
					case RequestOpBackup.OperationType.OP_GETBACKUP_STREAM :
					case RequestOpBackup.OperationType.OP_GETBACKUP_SMS :
					case RequestOpBackup.OperationType.OP_GETBACKUP_CALLLOG :
						// Folder and a file
						sbMessage.append( info.mLocation ).append( GUIWrapperUtil.newLine() ); 
						sbMessage.append( info.mFileName ).append( GUIWrapperUtil.newLine() ).append( GUIWrapperUtil.newLine() );
						break;
					// Listing files only has a folder, so only the location is shown.
					case RequestOpBackup.OperationType.OP_GETFILES :
						// Folder
						sbMessage.append( info.mLocation ).append( GUIWrapperUtil.newLine() ).append( GUIWrapperUtil.newLine() );
						break;
					default :
						break;
				}
			}
			
			// When canceled, the passed message is ignored and the fixed canceled text is used
			// instead.
			if ( !isCanceled ) {
				if ( message != null && message.length() > 0 ) {
					sbMessage.append( message );
				}
			}
			else {
				sbMessage.append( res.getString( R.string.err_operation_canceled ) );
			}
		}
		catch ( Exception ex ) {
			ExceptionHandling.handleException( ex );
		}
	}
	
	/** Show an operation error */
	public static void showOperationError( Activity activity, RequestOpBackup request, 
			boolean isCanceled, String message ) 
	{
		StringBuilder sbTitle = new StringBuilder();
		StringBuilder sbMessage = new StringBuilder();
		buildOperationError( request, isCanceled, message, sbTitle, sbMessage );
		
		// Same layout as the connection error: one OK button that only closes the dialog.
		new AlertDialog.Builder( activity )
			.setTitle( sbTitle.toString() )
			.setMessage( sbMessage.toString() )
			.setPositiveButton( R.string.dialog_ok, null )
			.show();
	}
	
	/** Message for Operation Success */
	public static final void buildOperationSuccess( RequestOpBackup request, 
			ResponseOpBackup.BackupRestore response, StringBuilder sbTitle, StringBuilder sbMessage ) 
	{
		try {
			Resources res = CallLogApplication.getAppResources();
			// Title: the quoted operation name followed by the done or canceled text. Unlike the
			// error title, there is no "!".
			sbTitle.append( "'" ).append( RequestOpBackup.OperationType.getOperationName( request.mOperationType ) ).append( "' " );
			if ( !response.mCanceled ) {
				sbTitle.append( res.getString( R.string.dlg_response_done ) );
			}
			else {
				sbTitle.append( res.getString( R.string.err_dlg_canceled ) );
			}
			
			boolean isIncludeLog = false;
			boolean isIncludeSMS = false;
			// This is an exact class match. Without Storage, both include flags stay false unless
			// OP_RESTORE_SMS or OP_RESTORE_CALLLOG sets them.
			if ( request.getClass() == RequestOpBackup.Storage.class ) {
					isIncludeLog = ((RequestOpBackup.Storage) request ).mIncludeCallLog;
					isIncludeSMS = ((RequestOpBackup.Storage) request ).mIncludeSMS;
				
					BackupStorageInfo info = ((RequestOpBackup.Storage) request ).mStorageInfo;
					switch ( request.mOperationType ) {
						case RequestOpBackup.OperationType.OP_BACKUP_NEW :
						case RequestOpBackup.OperationType.OP_BACKUP_ARCHIVE :
						case RequestOpBackup.OperationType.OP_RESTORE :
							// Add file location information
							sbMessage.append( info.mLocation ).append( GUIWrapperUtil.newLine() ); 
							sbMessage.append( info.mFileName ).append( GUIWrapperUtil.newLine() ).append( GUIWrapperUtil.newLine() );
							break;
						default :
							break;
					}
			}
			
			// Labels the success count: "added" for archive, "restored" for all restores, and
			// "succeeded" otherwise.
			int msgId = R.string.dlg_response_succeeded;
			switch ( request.mOperationType ) {
				case RequestOpBackup.OperationType.OP_BACKUP_ARCHIVE :
					msgId = R.string.dlg_response_added; 
					break;
				case RequestOpBackup.OperationType.OP_RESTORE :
					msgId = R.string.dlg_response_restored; 
					break;
				// Single-type restores force exactly one section and override any flags taken from
				// a Storage request.
				case RequestOpBackup.OperationType.OP_RESTORE_SMS :
					msgId = R.string.dlg_response_restored; 
					isIncludeLog = false;
					isIncludeSMS = true;
					break;
				case RequestOpBackup.OperationType.OP_RESTORE_CALLLOG :
					msgId = R.string.dlg_response_restored; 
					isIncludeLog = true;
					isIncludeSMS = false;
					break;
				default :
					break;
			}
			
			if ( isIncludeLog ) {
				sbMessage.append( res.getString( R.string.dlg_response_callLog ) ).append( GUIWrapperUtil.newLine() );
				sbMessage.append( res.getString( R.string.dlg_response_total ) ).append( response.mTotalCallLog ).append( GUIWrapperUtil.newLine() );
				// The existing-items line appears only when some items already existed.
				if ( response.mExistCallLog > 0 ) {
					sbMessage.append( res.getString( R.string.dlg_response_existing ) ).append( response.mExistCallLog ).append( GUIWrapperUtil.newLine() );
				}
				sbMessage.append( res.getString( msgId ) ).append( response.mSucceededCallLog ).append( GUIWrapperUtil.newLine() );
				sbMessage.append( res.getString( R.string.dlg_response_failed ) ); 
				// failed = total - existing - succeeded, floored at zero. For example, 10 - 3 - 5
				// = 2, while 4 - 2 - 5 = -3 is shown as 0.
				int failedCnt = response.mTotalCallLog - response.mExistCallLog - response.mSucceededCallLog;
				if ( failedCnt < 0 ) {
					failedCnt = 0;
				}
				sbMessage.append( failedCnt ).append( GUIWrapperUtil.newLine() );
			}
			if ( isIncludeSMS ) {
				sbMessage.append( res.getString( R.string.dlg_response_sms ) ).append( GUIWrapperUtil.newLine() );
				sbMessage.append( res.getString( R.string.dlg_response_total ) ).append( response.mTotalSMS ).append( GUIWrapperUtil.newLine() );
				if ( response.mExistSMS > 0 ) {
					sbMessage.append( res.getString( R.string.dlg_response_existing ) ).append( response.mExistSMS ).append( GUIWrapperUtil.newLine() );
				}
				sbMessage.append( res.getString( msgId ) ).append( response.mSucceededSMS ).append( GUIWrapperUtil.newLine() );
				sbMessage.append( res.getString( R.string.dlg_response_failed ) ); 
				// Same formula and zero floor as the call-log section, applied to the SMS
				// counters.
				int failedCnt = response.mTotalSMS - response.mExistSMS - response.mSucceededSMS;
				if ( failedCnt < 0 ) {
					failedCnt = 0;
				}
				sbMessage.append( failedCnt ).append( GUIWrapperUtil.newLine() );
			}
		}
		catch ( Exception ex ) {
			ExceptionHandling.handleException( ex );
		}
	}
	
}

/*
 * Shows message dialogs through a support-library DialogFragment, so the fragment manager owns the
 * dialog. The static helpers fill title and message with MessageDlg's builders, then show puts
 * both into the fragment's argument bundle. onCreateDialog reads them back into mTitle and
 * mMessage and builds an AlertDialog whose single OK button only closes it.
 */
package com.elvefen.calllogsmsbackup.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.backup.RequestOpBackup;
import com.elvefen.calllogsmsbackup.backup.ResponseOpBackup;
import com.elvefen.calllogsmsbackup.util.ExceptionHandling;

public class MessageFragmentDlg extends DialogFragment {
	protected String mTitle = "";
	protected String mMessage = "";
	
	/** Show a dialog */
	public static void show( FragmentActivity activity, String title, String message ) {
		try {
			// The text goes in arguments rather than fields because the fragment manager keeps
			// arguments when it recreates the fragment, for example after rotation.
			MessageFragmentDlg dlgMessage = new MessageFragmentDlg();
			Bundle args = new Bundle();
			args.putString( "title", title );
			args.putString( "message", message );
			dlgMessage.setArguments( args );
			
			// Failures here, such as an IllegalStateException when the activity has already saved
			// its state, go to ExceptionHandling instead of propagating.
			dlgMessage.show( activity.getSupportFragmentManager(), "messageDlg" );
		} catch ( Exception ex ) {
			ExceptionHandling.handleException( ex );
		}
	}
	
	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {
		// Keys must match the ones written in show; a missing key yields null text.
		mTitle = getArguments().getString( "title" );
		mMessage = getArguments().getString( "message" );
		
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		builder.setTitle( mTitle );
		builder.setMessage( mMessage );
		builder.setPositiveButton( R.string.dialog_ok, null );

		return builder.create();
	}
	
	/** Show a connection error */
	public static void showConnectionError( FragmentActivity activity, int storageType, String message ) {
		StringBuilder sbTitle = new StringBuilder();
		StringBuilder sbMsg = new StringBuilder();
		MessageDlg.buildConnectionError( storageType, message, sbTitle, sbMsg );
		
		// Same text as MessageDlg.showConnectionError, shown through a fragment instead of a bare
		// AlertDialog.
		show( activity, sbTitle.toString(), sbMsg.toString() );
	}
	
	/** Show an operation error */
	public static void showOperationError( FragmentActivity activity, RequestOpBackup request, 
			boolean isCanceled, String message ) 
	{
		StringBuilder sbTitle = new StringBuilder();
		StringBuilder sbMessage = new StringBuilder();
		MessageDlg.buildOperationError( request, isCanceled, message, sbTitle, sbMessage );
		
		show( activity, sbTitle.toString(), sbMessage.toString() );
	}

	/** Show Operation Success */
	public static void showOperationSuccess( FragmentActivity activity, RequestOpBackup request, 
			ResponseOpBackup.BackupRestore response ) 
	{
		StringBuilder sbTitle = new StringBuilder();
		StringBuilder sbMsg = new StringBuilder();
		MessageDlg.buildOperationSuccess( request, response, sbTitle, sbMsg );
		
		show( activity, sbTitle.toString(), sbMsg.toString() );
	}
}

/*
 * Tracks and switches the system default SMS app on KitKat and later, and disables the SMS
 * components on older versions. saveDefaultSmsApp stores the package of another app that holds the
 * default role in shared preferences. checkIsDefaultSmsApp, called from
 * ComposeSMSActivity.onResume, shows a dialog while this app holds the role. Its OK button calls
 * restoreDefaultSms, which asks the system to give the role to the saved package, or to one picked
 * by getPossibleDefaultSmsApp. setDefaultSms requests the role for this app. Most failures go to
 * ExceptionHandling or to an on-screen error instead of being thrown.
 */
package com.elvefen.calllogsmsbackup.defaultsms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.text.TextUtils;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.activity.CallLogApplication;
import com.elvefen.calllogsmsbackup.settings.AppSettings;
import com.elvefen.calllogsmsbackup.util.CustomActions;
import com.elvefen.calllogsmsbackup.util.ExceptionHandling;

import java.util.List;

/** SMS default actions */ 
public final class SMSDefaultActions {
	/**
	 * Prefix only: the current versionName is appended, so each app version gets its own flag and
	 * the disable step runs again after the version changes.
	 */
	private static final String DISABLE_SMSAPP_KEY = "elvefen.setting.disablesmsapp";
	/**
	 * Written by saveDefaultSmsApp and read by restoreDefaultSms; it never holds this app's own
	 * package.
	 */
	private static final String DEFAULT_SMSAPP_KEY = "elvefen.setting.defaultsmsapp";
	/**
	 * Fallback target used when no other SMS handler is found or the handler lookup throws.
	 */
	private static final String DEFAULT_ANDROID_SMSAPP = "com.android.mms";
	
	/** Is default SMS app ? */
	@SuppressLint("NewApi")
	public static final boolean isDefaultSms( Activity activity ) {
		// Stays false when the lookup throws. For example, a null package from
		// getDefaultSmsPackage makes equals throw NullPointerException, which is caught below.
		boolean isDefault = false;
		try {
			// Before KitKat the platform has no default SMS app role, so every app counts as
			// default here.
			if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
				isDefault = true;
			}
			else {
				String myPackage = activity.getPackageName();
				String defaultPackage = Telephony.Sms.getDefaultSmsPackage( activity ) ;
				isDefault = defaultPackage.equals( myPackage );
			}
		}
		catch ( Exception ex ) {
			ExceptionHandling.handleException( ex );
		}
		return isDefault;
	}
	
	/** Set to be a default SMS app */
	@SuppressLint("NewApi")
	public static final void setDefaultSms( Activity activity, int requestCode ) {
		try {
			// Does nothing below KitKat. Otherwise the user's choice comes back to the activity's
			// onActivityResult under requestCode.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
				Intent intent = new Intent( Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT );
			    intent.putExtra( Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, activity.getPackageName() );
			    activity.startActivityForResult( intent, requestCode );
			}
		} catch ( Exception eSetDefault ) {
			CustomActions.showError( activity, R.string.errmessage_failedstartactivity );
		}
	}
	
	/** Restore the previous default SMS app */
	@SuppressLint("NewApi")
	public static final void restoreDefaultSms( Activity activity ) {
		try {
			Context context = CallLogApplication.getAppContext();
			SharedPreferences sharedPrefs = context.getSharedPreferences( AppSettings.SETTINGS_FILE_NAME, Context.MODE_PRIVATE );
			// Empty when saveDefaultSmsApp never stored a package, for example when this app was
			// already the default at that time.
			String defaultPackage = sharedPrefs.getString( DEFAULT_SMSAPP_KEY, "" );
			if ( TextUtils.isEmpty( defaultPackage ) ) {
				defaultPackage = getPossibleDefaultSmsApp( activity );
			}
			
			// Uses startActivity rather than startActivityForResult, so the caller is not told
			// whether the user accepted the switch.
			Intent intent = new Intent( Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT );
		    intent.putExtra( Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultPackage );
		    activity.startActivity( intent );
		} catch ( Exception eRestoreDefault ) {
			CustomActions.showError( activity, R.string.errmessage_failedstartactivity );
		}
	}
	
	/** Get and save default SMS */
	@SuppressLint("NewApi")
	public static final void saveDefaultSmsApp( Activity activity ) {
		try {
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
				String myPackage = activity.getPackageName();
				String defaultPackage = Telephony.Sms.getDefaultSmsPackage( activity );
				// Skips saving when the default is empty or is this app, so an earlier saved
				// package is kept and a restore never targets this app itself.
				if ( !TextUtils.isEmpty( defaultPackage ) && !defaultPackage.equals( myPackage ) ) {
					// Save the default SMS package
					Context context = CallLogApplication.getAppContext();
					SharedPreferences sharedPrefs = context.getSharedPreferences( AppSettings.SETTINGS_FILE_NAME, Context.MODE_PRIVATE );
					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.putString( DEFAULT_SMSAPP_KEY, defaultPackage );
					// commit writes synchronously, so the value is on disk before the method
					// returns.
					editor.commit();
				}
			}
		}
		catch ( Exception eSaveDefaultSms ) {
			ExceptionHandling.handleException( eSaveDefaultSms );
		}
	}
	
	/** Get possible default SMS application */
	private static final String getPossibleDefaultSmsApp( Activity activity ) {
		// This value is kept if the query returns null.
		String defaultApp = DEFAULT_ANDROID_SMSAPP;
		try {
			Intent possibleSmsIntent = new Intent( Intent.ACTION_SENDTO );
			possibleSmsIntent.addCategory( Intent.CATEGORY_DEFAULT );
			// Matches activities that can compose to an "sms:" URI, which are the installed SMS
			// apps.
			possibleSmsIntent.setData( Uri.parse( "sms:" ) );
			
			List<ResolveInfo> smsHandlers = activity.getPackageManager().queryIntentActivities( possibleSmsIntent, 0 );
			if ( smsHandlers != null ) {
				String myPackage = activity.getPackageName();
				// Holds the first other SMS app until the stock one is found
				defaultApp = null;
				// Own package is skipped, the stock app wins at once, and otherwise the first
				// other package is kept. For example, [own, X, com.android.mms] gives
				// com.android.mms, and [own, X, Y] gives X.
				for ( int i = 0; i < smsHandlers.size(); i++ ) {
					ResolveInfo resInfo = smsHandlers.get( i );
					if ( resInfo == null || resInfo.activityInfo == null ) {
						continue;
					}
					
					String curPackage = smsHandlers.get( i ).activityInfo.packageName;
					if ( TextUtils.isEmpty( curPackage ) ) {
						continue;
					}
					
					// Own package
					if ( curPackage.equals( myPackage ) ) {
						continue;
					}
					
					// Default android app
					if ( curPackage.equals( DEFAULT_ANDROID_SMSAPP ) ) {
						defaultApp = curPackage;
						break;
					}
					
					// Other package
					if ( TextUtils.isEmpty( defaultApp ) ) {
						defaultApp = curPackage;
					}
				}
				
				// Covers a list holding only this app or unusable entries, so the result is never
				// null or empty.
				if ( TextUtils.isEmpty( defaultApp ) ) {
					defaultApp = DEFAULT_ANDROID_SMSAPP;
				}
			}
		} catch ( Exception ex ) {
			ExceptionHandling.handleException( ex );
			defaultApp = DEFAULT_ANDROID_SMSAPP;
		}
		return defaultApp;
	}
	
	/** Check is a default SMS app now and offer to restore the previous one */
	public static final void checkIsDefaultSmsApp( final Activity activity ) {
		// Short-circuits before isDefaultSms on old versions, where that method returns true and
		// the dialog would otherwise appear on every resume.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isDefaultSms( activity ) ) {
			// Show a dialog
			try {
				// Only a positive button: closing the dialog any other way leaves the role
				// unchanged, and the next resume asks again.
				new AlertDialog.Builder( activity )
					.setTitle( R.string.app_name )
					.setMessage( R.string.default_sms_app )
					.setPositiveButton( R.string.dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int which ) {
							// Start activity with restore default app
							SMSDefaultActions.restoreDefaultSms( activity );
						}
					})
					.show();
			} catch ( Exception ex ) {
				ExceptionHandling.handleException( ex );
			}
		}
	}
	
	/** Disable the provided component */
	private static final void disableComponent( Context context, Class<?> clsComponent ) {
		try {
			PackageManager packageManager = context.getPackageManager();
			ComponentName componentName = new ComponentName( context, clsComponent );
			if ( componentName != null ) {
				// DONT_KILL_APP keeps the running process alive while the component state changes.
				packageManager.setComponentEnabledSetting( 
						componentName, 
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 
						PackageManager.DONT_KILL_APP );
			}
		} catch ( Exception ex ) {
			ExceptionHandling.handleException( ex );
		}
	}
	
	public static final void disableDefaultSmsApp() {
		try {
			// On KitKat and later the components are left as they are.
			if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
				// Disable the SMS app components, once per app version
				Context context = CallLogApplication.getAppContext();
				
				// Get a version
				String version = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 ).versionName;
				
				SharedPreferences sharedPrefs = context.getSharedPreferences( AppSettings.SETTINGS_FILE_NAME, Context.MODE_PRIVATE );
				// Defaults to false, so the first run of each app version disables the components.
				boolean isDisable = sharedPrefs.getBoolean( DISABLE_SMSAPP_KEY + version, false );
				if ( !isDisable ) {
					disableComponent( context, ComposeSMSActivity.class );
					disableComponent( context, SMSBroadcastReceiver.class );
					disableComponent( context, MMSBroadcastReceiver.class );
					disableComponent( context, HeadlessSmsSendService.class );
					
					// Save disable sms app option
					SharedPreferences.Editor editor = sharedPrefs.edit();
					// Set even if a disableComponent call failed, because that method catches its
					// own exceptions.
					editor.putBoolean( DISABLE_SMSAPP_KEY + version, true );
					editor.commit();
				}
			}
		} catch ( Exception ex ) {
			ExceptionHandling.handleException( ex );
		}
	}
}

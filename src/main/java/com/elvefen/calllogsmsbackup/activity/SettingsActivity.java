/*
 * The settings screen covers the default backup storage, the app theme, and login or logout for
 * Dropbox and Google Drive. In onCreate the theme is applied, preferences are bound to the
 * AppSettings file, the default-storage list is filled from DataStorageUtil, and each cloud entry
 * gets a title, summary and click handler. Clicking a cloud entry either confirms a logout or
 * launches ExtStorageAuthActivity, and the storage type is remembered in mAuthStorageType for
 * onActivityResult. Between onResume and onPause, preference changes are watched: a new default
 * storage is written back to DataStorageUtil, and a theme change restarts the activity.
 */
package com.elvefen.calllogsmsbackup.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.TypedValue;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.backup.BackupStorageInfo;
import com.elvefen.calllogsmsbackup.backup.BackupStorageInfo.StorageType;
import com.elvefen.calllogsmsbackup.backup.DataStorageUtil;
import com.elvefen.calllogsmsbackup.backup.StorageBase;
import com.elvefen.calllogsmsbackup.backup.StorageDropBox;
import com.elvefen.calllogsmsbackup.backup.StorageGoogleDrive;
import com.elvefen.calllogsmsbackup.dialog.MessageDlg;
import com.elvefen.calllogsmsbackup.settings.AppSettings;
import com.elvefen.calllogsmsbackup.util.AppStore;
import com.elvefen.calllogsmsbackup.util.ComponentConnector;
import com.elvefen.calllogsmsbackup.util.ExceptionHandling;
import com.elvefen.calllogsmsbackup.util.GUIWrapperUtil;

import java.util.ArrayList;

public class SettingsActivity extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Filled by fillDefaultStorage in the same order as the list entries. It maps a chosen
	 * location string back to its storage info.
	 */
	private ArrayList<BackupStorageInfo> mAllStorageInfo;
	
	/**
	 * The storage type whose authorization is in progress, or STORAGE_UNKNOWN when none is.
	 */
	private int mAuthStorageType = StorageType.STORAGE_UNKNOWN;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		// The theme has to be set before super.onCreate so that views are created with it.
		setTheme(GUIWrapperUtil.appThemeInstance().getThemeRes());
		
    	super.onCreate(savedInstanceState);
    	
    	//register client activity
        ComponentConnector.registerActivity();
        
        // The file name is set before addPreferencesFromResource, so the screen reads and writes
        // the AppSettings file instead of the default preferences.
        getPreferenceManager().setSharedPreferencesName(AppSettings.SETTINGS_FILE_NAME);
        addPreferencesFromResource(R.xml.preferences);
        
        //set custom action bar
        customizeActionBar();

        fillDefaultStorage();
        
        //ext storage -> update preferences (logged in/on)
        updateExtStorageSettings(StorageDropBox.instance(), getString(R.string.settings_dropbox_logged_key));
        updateExtStorageSettings(StorageGoogleDrive.instance(), getString(R.string.settings_googledrive_logged_key));
        
        Preference preferenceDisclaimer = findPreference(getString(R.string.settings_disclaimer_key));
		preferenceDisclaimer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {  
	        public boolean onPreferenceClick(Preference preference) {
	          //show alert dialog
	            new AlertDialog.Builder(SettingsActivity.this)
	                .setTitle(R.string.settings_disclaimer_title)
	                .setMessage(R.string.settings_disclaimer_message)
	                .setPositiveButton(R.string.dialog_ok, null)
	                .show();
	            // Returning false leaves the normal click handling in place.
	            return false;
	        }
	    });
        
        Preference supportUsAdvertising = findPreference(getString(R.string.settings_supportus_unlimitedcalllog_key));
		supportUsAdvertising.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {  
			
	        public boolean onPreferenceClick(Preference preference) {
	        	AppStore.viewAppStore(SettingsActivity.this, AppStore.UNLIMITED_CALLLOG);
	            return false;
	        }
	    });
        
        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ComponentConnector.unregisterActivity();
    }

	private final void customizeActionBar()
    {
		ActionBar actionBar = getSupportActionBar();
    	actionBar.setDisplayHomeAsUpEnabled(true);
    	
        //set icon
    	TypedValue tv = new TypedValue();
	    // The icon is resolved through a theme attribute, so it follows the current theme.
	    getTheme().resolveAttribute(R.attr.ic_settings, tv, true);
		actionBar.setIcon(getResources().getDrawable(tv.resourceId));
        
        //set title
        actionBar.setTitle(R.string.settings_title);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
	        case android.R.id.home:
	            // The action bar home (up) button just closes this screen.
	            super.finish();
	            break;
	            
	        default:
	            handled =  super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    @Override 
    protected void onResume()
    {
    	super.onResume();
        // The listener is registered only while the screen is visible. onPause removes it again.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode)
		{
			// RQC_EXTSTORAGEAUTH_ACTIVITY matches the request code passed to startActivityForResult in
			// onClickExStoragePref.
			case ExtStorageAuthActivity.RQC_EXTSTORAGEAUTH_ACTIVITY:
			{
				if ((resultCode == RESULT_OK) && (data != null))
				{
					boolean succeedd = data.getBooleanExtra(ExtStorageAuthActivity.RES_AUTH_OK, false);
					// On failure, the error names the storage remembered when the click started
					// the authorization.
					if (succeedd == false)
					{
						//error msg
						MessageDlg.showConnectionError(this, mAuthStorageType, 
								data.getStringExtra(ExtStorageAuthActivity.RES_AUTH_MESSAGE));
					}
				}
				else
				{
					//error msg
					MessageDlg.showConnectionError(this, mAuthStorageType, null);
				}
					
				// The login summary is refreshed whether or not authorization succeeded.
				if (mAuthStorageType == StorageType.STORAGE_DROPBOX)
				{
					updateExtStorageSettings(StorageDropBox.instance(), getString(R.string.settings_dropbox_logged_key));
				}
				if (mAuthStorageType == StorageType.STORAGE_GOOGLEDRIVE)
				{
					updateExtStorageSettings(StorageGoogleDrive.instance(), getString(R.string.settings_googledrive_logged_key));
				}
				
				// Reset so a later result not preceded by a click reports storage type STORAGE_UNKNOWN.
				mAuthStorageType = StorageType.STORAGE_UNKNOWN;
				break;
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
		if (key.equals(getString(R.string.settings_default_storage_key)))
		{
			try
			{
				// The stored value is a location string. It is matched against mLocation of each
				// known storage, and the first match becomes the default. If nothing matches,
				// nothing is written.
				String location = sharedPreferences.getString(key, "");
				for(BackupStorageInfo storageInfo : mAllStorageInfo)
				{
					if (location.equals(storageInfo.mLocation) == true)
					{
						DataStorageUtil.setDefaultStorage(storageInfo.mStorageType, storageInfo.mFilePath);
						updateDefaultStorageSummary();
						break;
					}
				}
			}
			catch(Exception ex)
			{
				ExceptionHandling.handleException(ex);
			}
		}
		
		else if (key.equals(getString(R.string.settings_view_theme_key)))
		{
			try
			{
				// The theme id is stored as a string, with LIGHT as the fallback. A value that is
				// not a number throws and is handled below.
				String theme = sharedPreferences.getString(key, String.valueOf(GUIWrapperUtil.AppTheme.LIGHT));
				int themeId = Integer.parseInt(theme);
				// The activity is restarted with its own intent only when setTheme returns true,
				// so onCreate applies the new theme.
				if (GUIWrapperUtil.appThemeInstance().setTheme(themeId))
				{
					Intent intent = getIntent();
		            finish();
		            startActivity(intent);
				}
			}
			catch(Exception ex)
			{
				ExceptionHandling.handleException(ex);
			}
		}
	}

	/**
	 * The summary is built from the login state. When logged in with account name a, it reads:
	 * logged-in status, then " (a).", a new line, then the logout text and the storage name in
	 * single quotes. Without an account name the brackets are left out. When logged out, it is the
	 * login text and the quoted name.
	 */
	private final void updateExtStorageSettings(final StorageBase storage, final String key)
	{
		try
		{
			Preference preference = findPreference(key);
			
			String storageName = storage.getStorageName();
			preference.setTitle(storageName);
			
			//summary
			StringBuilder summary = new StringBuilder();
			if (storage.hasLogIn() == true)
			{
				//logged in summary
				summary.append(getString(R.string.settings_loggedin_status));
				
				String accountName = storage.getAccountName();
				if (!TextUtils.isEmpty(accountName))
				{
					summary.append(" (");
					summary.append(accountName);
					summary.append(")");
				}
				
				summary.append(".");
				summary.append(GUIWrapperUtil.newLine());
				summary.append(getString(R.string.settings_loggout_descr));
				summary.append("'");
				summary.append(storageName);
				summary.append("'");
			}
			else
			{
				summary.append(getString(R.string.settings_loggin_descr));
				summary.append("'");
				summary.append(storageName);
				summary.append("'");
			}
			preference.setSummary(summary.toString());
			
			//on click
			preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {  
	            // The click listener is replaced on each refresh and captures the same storage and
	            // key.
	            public boolean onPreferenceClick(Preference preference) { 
	            	onClickExStoragePref(storage, key);
	                return false;
	            }
	        });
		}
		catch(Exception ex)
		{
			ExceptionHandling.handleException(ex);
		}
	}
	
	private void onClickExStoragePref(final StorageBase storage, final String key) 
	{
		try
		{
			// The login state is checked when the click happens, so the action matches the current
			// state even if the summary is out of date.
			if (storage.hasLogIn() == true)
			{
				//logout -> are you sure?
				String logOutMsg = getString(R.string.settings_loggout_dlgtitle);
				String storageName = storage.getStorageName();
				
				new AlertDialog.Builder(SettingsActivity.this)
				    .setTitle(logOutMsg + "'" + storageName + "' ?")
				    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        	//log out, update settings
				        	storage.logOut();
				        	// After logging out, the summary and listener are rebuilt to show the
				        	// logged-out state.
				        	updateExtStorageSettings(storage, key);
				        }
				    })
				    .setNegativeButton(R.string.dialog_no, null)
				    .show();
			}
			else
			{
				//login/authorize
				mAuthStorageType = storage.getStorageType();
				Intent intent = new Intent(SettingsActivity.this, ExtStorageAuthActivity.class);
				intent.putExtra(ExtStorageAuthActivity.REQ_STORAGE_TYPE, storage.getStorageType());
				startActivityForResult(intent, ExtStorageAuthActivity.RQC_EXTSTORAGEAUTH_ACTIVITY);
			}
		}
		catch(Exception ex)
		{
			ExceptionHandling.handleException(ex);
		}
	}

	
	private final void fillDefaultStorage()
    {
		try
		{
			mAllStorageInfo = DataStorageUtil.getAllStorageInfo(true);
			
			ListPreference listPref = (ListPreference)findPreference(getString(R.string.settings_default_storage_key));
			
			String[] entries = new String[mAllStorageInfo.size()];
			String[] entryValues = new String[mAllStorageInfo.size()];
			// entries and entryValues are parallel arrays: index i holds the display name and
			// location of the same storage.
			for(int i = 0; i < mAllStorageInfo.size(); i++)
			{
				BackupStorageInfo info = mAllStorageInfo.get(i);
				
				entries[i] = info.mDisplayName;
				entryValues[i] = info.mLocation;
			}
			
			listPref.setEntries(entries);
			listPref.setEntryValues(entryValues);
			
			// After the list is filled, the summary shows the current default's display name.
			updateDefaultStorageSummary();
		}
		catch(Exception ex)
		{
			ExceptionHandling.handleException(ex);
		}
    }
	
	private final void updateDefaultStorageSummary()
	{
		try
		{
			BackupStorageInfo defaultStorage = DataStorageUtil.getDefaultStorage();
			
			Preference preference = findPreference(getString(R.string.settings_default_storage_key));
			// The summary is always taken from DataStorageUtil, so it reflects the stored default
			// rather than the raw list value.
			preference.setSummary(defaultStorage.mDisplayName);
		}
		catch(Exception ex)
		{
			ExceptionHandling.handleException(ex);
		}
	}
	
}

/*
 * Opens an app's store page, choosing the Samsung store or Google Play from a "BuildStore"
 * meta-data entry in the running app's manifest. If that lookup fails, it falls back to Google
 * Play. Both viewers fall back to the caller's own package when no package name is given, and if
 * the activity cannot be started they show an error toast.
 */
package com.elvefen.calllogsmsbackup.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.elvefen.calllogsmsbackup.R;

public final class AppStore
{
    /**
     * Values are only compared for equality, never combined.
     */
    protected final static class StoreType
    {
        public final static int GOOGLEPLAY_STORE = 0x1;
        public final static int SAMSUNG_STORE = 0x1 << 1;
    }
    
    public final static String CALLLOG_MONITOR = "com.elvefen.calllog";
    public final static String UNLIMITED_CALLLOG = "com.elvefen.unlimitedcalllog";
    
    public final static void viewAppStore(Activity source, String appPackageName)
    {
        // Any store value other than Samsung, including the default, opens the market URI.
        if (getBuildStore(source) == StoreType.SAMSUNG_STORE)
            actionViewAppSamsung(source, appPackageName);
        else
            actionViewAppMarket(source, appPackageName);
    }
    
    protected final static int getBuildStore(Activity context)
    {
        // This default survives a null context and any failure in the lookup below.
        int nStore = StoreType.GOOGLEPLAY_STORE;
        
        try
        {
            if (context != null)
            {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null) 
                {
                    // With no manifest meta-data or no BuildStore entry, these chained calls
                    // throw, and the catch below leaves the Google Play default.
                    String sBuildStore = applicationInfo.metaData.get("BuildStore").toString();
                    if (sBuildStore != null)
                    {
                        // The match ignores case, so "samsung" and "Samsung" both select the
                        // Samsung store.
                        if (sBuildStore.compareToIgnoreCase("SAMSUNG") == 0)
                            nStore = StoreType.SAMSUNG_STORE;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionHandling.handleException(ex);
        }
        
        return nStore;
    }
    
    protected final static void actionViewAppMarket(Activity source, String appPackageName)
    {
        try
        {
            // TextUtils.isEmpty covers both null and "", so either one opens the page of the app
            // doing the calling.
            String packageName = (TextUtils.isEmpty(appPackageName)) ? source.getPackageName() : appPackageName;
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NO_HISTORY keeps the store screen off the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            source.startActivity(intent);
        }
        catch (Exception ex)
        {
            // Reached when no installed app handles the URI, or when source is null.
            CustomActions.showError(source, R.string.errmessage_failedstartactivity);
        }
    }
    
    @SuppressLint("InlinedApi")
    protected final static void actionViewAppSamsung(Activity source, String appPackageName)
    {
        try
        {
            //samsungapps://ProductDetail/com.elvefen.calllogsmsbackup
            String packageName = (TextUtils.isEmpty(appPackageName)) ? source.getPackageName() : appPackageName;
            Uri uri = Uri.parse("samsungapps://ProductDetail/" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Builds newer than Honeycomb also get FLAG_INCLUDE_STOPPED_PACKAGES, which the
            // SuppressLint on this method allows despite the older minimum API.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) 
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            else
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            
            source.startActivity(intent);
        }
        catch (Exception ex)
        {
            CustomActions.showError(source, R.string.errmessage_failedstartactivity);
        }
    }
}

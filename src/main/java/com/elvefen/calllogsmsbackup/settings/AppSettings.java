/*
 * Constants shared across the app: the settings file name, the action and extra key for refresh
 * broadcasts, and the extra keys for passing a log number and cache name between activities.
 */
package com.elvefen.calllogsmsbackup.settings;

public final class AppSettings
{
    public static final String SETTINGS_FILE_NAME = "elvefen.calllogmanager.settings";
    public final static class RefreshManagerDef
    {
        public final static String ACTION_REFRES = "elvefen.calllogsmsbackup.action.refres";
        public final static String ACTION_REFRESH_EXTRA_TYPE = "elvefen.calllogsmsbackup.refresh.type";
        public final static int ACTION_REFRESH_EXTRA_LOG = 0x1;
        /**
         * Each refresh type is its own bit, so types can be OR-ed into one extra: LOG | SMS is 3,
         * and all three together are 7.
         */
        public final static int ACTION_REFRESH_EXTRA_SMS = 0x1 << 1;
        public final static int ACTION_REFRESH_EXTRA_CONTACTS = 0x1 << 2;
    }
    public final static class ActivityConnectorDef
    {
        public final static String ACTIVITY_LOG_NUMBER = "elvefen.calllogsmsbackup.action.lognumber";
        public final static String ACTIVITY_LOG_CACHENAME = "elvefen.calllogsmsbackup.action.logcachename";
    }  
}

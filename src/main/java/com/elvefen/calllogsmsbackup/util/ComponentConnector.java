package com.elvefen.calllogsmsbackup.util;

import com.elvefen.calllogsmsbackup.backup.BackupFileInfo;
import com.elvefen.calllogsmsbackup.backup.BackupStorageInfo;
import com.elvefen.calllogsmsbackup.core.LogManager;
import com.elvefen.calllogsmsbackup.core.LogManager.CallLogInfo;
import com.elvefen.calllogsmsbackup.core.SMSManager;
import com.elvefen.calllogsmsbackup.core.SMSManager.SMSInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * helper class to exchange information between components.
 * all access from the GUI should take place on the UI-Thread and NOT
 * on a background thread!!
 */
public class ComponentConnector
{
    // store the count of activities which are using this connector
    static AtomicInteger mActivityCount = new AtomicInteger(0);
    /**
     * increment the usage of this connector
     */
    public static void registerActivity()
    {
        // Each register must be paired with an unregister. The count is not clamped, so an extra
        // unregister makes it negative and isActivityRegistered returns false until the calls
        // balance again.
        mActivityCount.incrementAndGet();
    }
    /**
     * decrement the usage of this connector
     */
    public static void unregisterActivity()
    {
        mActivityCount.decrementAndGet();
    }
    /**
     * indicates if at least one activity is currently using the connector
     * @return true if the connector is used otherwise false.
     */
    public static boolean isActivityRegistered()
    {
        return (mActivityCount.get() > 0);
    }
    
    //-kapselt eine collection fuer die CallLog Daten
    static CallLog sCallLogInstance;
    /**
     * class containing the call-log data
     */
    public final static class CallLog
    {
        // true if we currently want to display the phone log, false if we want to display the backup content
        private boolean mPhoneEntry = false;
        
        // holds the backup-call-log data
        private Collection<CallLogInfo> mBackupCallLogs = null;
        
        /**
         * The mode is the one set by the last call to setFromPhone or setFromBackup; a new
         * instance starts in backup mode.
         */
        public boolean isPhoneEntry()
        {
            return mPhoneEntry;
        }
        
        /**
         * Keeps the given collection itself, not a copy. A null collection reads back as an empty
         * list.
         */
        public void setFromBackup(Collection<CallLogInfo> callLogs)
        {
            mPhoneEntry = false;
            mBackupCallLogs = callLogs;
        }
        /**
         * A previously set backup collection is kept and only hidden while phone mode is active.
         */
        public void setFromPhone()
        {
            mPhoneEntry = true;
        }
        
        /**
         * In phone mode this reads LogManager's aggregated log on every call. In backup mode it
         * returns the stored collection, or a new empty list when none was set.
         */
        public Collection<CallLogInfo> getCallLogs()
        {
            Collection<CallLogInfo> result = null;
            
            //return the current call-log-state from the phone-log or the backup-log depending on the previous set value
            if (mPhoneEntry)
                result = LogManager.instance().getAggregatedLog();
            else
                result = (mBackupCallLogs == null) ? new ArrayList<CallLogInfo>() : mBackupCallLogs;
            
            return result;
        }
        
        //-------------change management
        AtomicInteger mChangeRegistrationCount = new AtomicInteger(0);
        /**
         * Counts GUI components registered for call-log changes; the same pairing rule as for the
         * activity count applies.
         */
        public void registerChange()
        {
            mChangeRegistrationCount.incrementAndGet();
        }
        public void unregisterForChange()
        {
            mChangeRegistrationCount.decrementAndGet();
        }
        /**
         * indicates if at least one component is registered for data-call-log changes
         * @return true if a component is registered otherwise false
         */
        public boolean isGUIRegisteredChange()
        {
            return (mChangeRegistrationCount.get() > 0);
        }
    }
    /**
     * get the current instance of the call-log collection
     * @return an instance of the call-log collection
     */
    public static synchronized CallLog instanceLog()
    {
        // Created lazily under the class lock, so concurrent first calls all get the same
        // instance.
        if (sCallLogInstance == null)
            sCallLogInstance = new CallLog();
        return sCallLogInstance;
    }
    
    /**
     * SMS counterpart of CallLog, with the same phone/backup switch and the same rule that a null
     * backup list reads as empty.
     */
    static SmsLog sSmsLogInstance;
    /**
     * class containing the sms-log data
     */
    public final static class SmsLog
    {
        // true if we currently want to display the phone log, false if we want to display the backup content
        private boolean mPhoneEntry = false;
        
        // holds the backup-sms-log data
        private Collection<SMSInfo> mBackupSmsList = null;
        
        public boolean isPhoneEntry()
        {
            return mPhoneEntry;
        }
        
        public void setFromBackup(Collection<SMSInfo> smsList)
        {
            mPhoneEntry = false;
            mBackupSmsList = smsList;
        }
        public void setFromPhone()
        {
            mPhoneEntry = true;
        }
        
        /**
         * Same rules as getCallLogs, with SMSManager's list in phone mode.
         */
        public Collection<SMSInfo> getSmsList()
        {
            Collection<SMSInfo> result = null;
            
            //return the current sms-log-state from the phone-log or the backup-log depending on the previous set value
            if (mPhoneEntry)
                result = SMSManager.instance().getSMSList();
            else
                result = (mBackupSmsList == null) ? new ArrayList<SMSInfo>() : mBackupSmsList;
            
            return result;
        }
        
        //-------------change management
        AtomicInteger mChangeRegistrationCount = new AtomicInteger(0);
        public void registerChange()
        {
            mChangeRegistrationCount.incrementAndGet();
        }
        public void unregisterForChange()
        {
            mChangeRegistrationCount.decrementAndGet();
        }
        /**
         * indicates if at least one component is registered for data-sms-log changes
         * @return true if a component is registered otherwise false
         */
        public boolean isGUIRegisteredChange()
        {
            return (mChangeRegistrationCount.get() > 0);
        }
    }
    /**
     * get the current instance of the sms-log collection
     * @return an instance of the sms-log collection
     */
    public static synchronized SmsLog instanceSms()
    {
        if (sSmsLogInstance == null)
            sSmsLogInstance = new SmsLog();
        return sSmsLogInstance;
    }
    
    
    /**
     * Holds the storage info and the backup file list shown by the GUI.
     */
    static BackupFiles sBackupFilesInstance;
    static public final class BackupFiles
    {
        private BackupStorageInfo mStorageInfo = null;
        private ArrayList<BackupFileInfo> mBackupFiles = null;
        
        public void setStorageInfo(BackupStorageInfo storageInfo)
        {
            mStorageInfo = storageInfo;
        }
        public BackupStorageInfo getStorageInfo()
        {
            return mStorageInfo;
        }
        
        /**
         * Sorts the caller's list in place with BaqckupDateDescComparator. A null list is stored
         * as null, and getBackupFiles then returns null.
         */
        public void setBackupFiles(ArrayList<BackupFileInfo> files)
        {
            mBackupFiles = files;
            if (mBackupFiles != null)
                Collections.sort(mBackupFiles, new BackupFileInfo.BaqckupDateDescComparator());
        }
        public ArrayList<BackupFileInfo> getBackupFiles()
        {
            return mBackupFiles;
        }
    }
    /**
     * Lazily created under the class lock, like instanceLog and instanceSms.
     */
    public static synchronized BackupFiles instanceBackup()
    {
        if (sBackupFilesInstance == null)
            sBackupFilesInstance = new BackupFiles();
        return sBackupFilesInstance;
    }
}

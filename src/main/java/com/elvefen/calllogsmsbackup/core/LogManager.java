/*
 * Keeps an in-memory, newest-first list of calls built from the Android call log and, when
 * DeviceInfo reports MFCT_SAMSUNG, from a second history provider, and offers delete, insert and
 * compare operations on such lists. The singleton registers with DbMonitor when it is constructed.
 * A change notification marks the cache dirty; when a GUI listener is registered, it also rebuilds
 * the cache at once and sends a local refresh broadcast. buildCallLog queries both sources, skips
 * reloading a source whose row count and newest date are unchanged, and merges the two
 * date-descending lists. Static helpers diff one list against another by date and number and
 * reinsert entries oldest first, reporting through an optional IBackupProgressListener.
 */
package com.elvefen.calllogsmsbackup.core;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.activity.CallLogApplication;
import com.elvefen.calllogsmsbackup.backup.IBackupProgressListener;
import com.elvefen.calllogsmsbackup.backup.IBackupProgressListener.TaskType;
import com.elvefen.calllogsmsbackup.core.ContactManager.ContactInfo;
import com.elvefen.calllogsmsbackup.settings.AppSettings.RefreshManagerDef;
import com.elvefen.calllogsmsbackup.util.ComponentConnector;
import com.elvefen.calllogsmsbackup.util.DeviceInfo;
import com.elvefen.calllogsmsbackup.util.ExceptionHandling;
import com.elvefen.calllogsmsbackup.util.SplitParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class LogManager implements DbMonitor.DataChangeCallback {

    /**
     * Single shared instance, created lazily by instance().
     */
    static LogManager sInstance;

    /**
     * Synchronized so that concurrent first calls create only one LogManager; every later call
     * returns that same object.
     */
    public static synchronized LogManager instance() {
        if(null == sInstance) {
            sInstance = new LogManager();
        }

        return sInstance;
    }

    /**
     * Runs only through instance(). The constructor ends by registering this object as a DbMonitor
     * observer, so change callbacks can arrive as soon as it returns.
     */
    protected LogManager() {
        // instantiate before
        ContactManager.instance();
        DbMonitor.instance();
        initialize();
    }

    protected boolean initialize() {
        // Subscribes to every DbMonitor change kind, and onDataChange then keeps only log and
        // history changes. The method always returns true.
        DbMonitor.instance().registerObserver(this, DbMonitor.DataChange.DATA_CHANGE_ALL);

        return true;
    }

    /**
     * Snapshot of one source's last successful query: its row count and the date of its newest
     * row. A count of -1 means nothing is recorded, so the next non-empty query cannot match it
     * and reloads.
     */
    class QueryInfo {
        public int mLastCount = -1;
        public long mlLastDate = 0;
    }

    /**
     * There is one snapshot per source, so each refresh decides on its own whether its list must
     * be reloaded.
     */
    final QueryInfo mLastQueryLog = new QueryInfo();
    final QueryInfo mLastQueryHist = new QueryInfo();

    /**
     * Starts true so that the first getAggregatedLog call builds the lists.
     */
    boolean mLogDirty = true;
    /**
     * Rows from Calls, newest first. refreshLogCalls clears and refills this list in place.
     */
    ArrayList<CallLogInfo> mCallLog = new ArrayList<CallLogInfo>();
    /**
     * Rows from the history provider, newest first. On other devices it stays empty, because
     * refreshHistoryCalls returns before querying.
     */
    ArrayList<CallLogInfo> mCallHistLog = new ArrayList<CallLogInfo>();
    /**
     * Merged result. When the other source is empty, this may be the very same object as mCallLog
     * or mCallHistLog.
     */
    ArrayList<CallLogInfo> mAggCallLog = new ArrayList<CallLogInfo>();

    /**
     * Rebuilds only when marked dirty, then returns a read-only view. The view still reflects
     * later in-place changes to the underlying list.
     */
    public Collection<CallLogInfo> getAggregatedLog() {
        if(mLogDirty)
            buildCallLog();
        return Collections.unmodifiableCollection(mAggCallLog);
    }

    /**
     * Unlike getAggregatedLog, this always calls buildCallLog, though the build may find that
     * nothing changed. It returns the live mutable list, not a copy.
     */
    public final ArrayList<CallLogInfo> getCalLogList(IBackupProgressListener progressListener) {
        if(progressListener != null) progressListener.onStart(TaskType.CALLLOG_QUERY);

        buildCallLog();

        if(progressListener != null) progressListener.onEnd(TaskType.CALLLOG_QUERY);

        return mAggCallLog;
    }

    @Override
    public void onDataChange(int dataChange) {
        // A call log or history change triggers a rebuild.
        if((dataChange & (DbMonitor.DataChange.LOG_CHANGE | DbMonitor.DataChange.HISTORY_CHANGE)) != 0) {
            handleLogChanged();
        }
    }

    /**
     * Marks the cache dirty first. If no GUI listener is registered, nothing is rebuilt here, and
     * the next getAggregatedLog call does the rebuild.
     */
    protected void handleLogChanged() {
        setDirty(true);

        // The short-circuit order matters: buildCallLog runs only when a GUI is registered, and
        // the broadcast is sent only if at least one source actually changed.
        if(ComponentConnector.instanceLog().isGUIRegisteredChange() && buildCallLog()) {
            Context ctx = CallLogApplication.getAppContext();
            Intent intent = new Intent(RefreshManagerDef.ACTION_REFRES);
            intent.putExtra(RefreshManagerDef.ACTION_REFRESH_EXTRA_TYPE, RefreshManagerDef.ACTION_REFRESH_EXTRA_LOG);
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
        }
    }

    public void setDirty(boolean dirty) {
        mLogDirty = dirty;
    }

    protected boolean buildCallLog() {
        // The dirty flag is cleared before querying, so a change notification that arrives during
        // the build sets it again. If neither source changed, mAggCallLog is kept as it was and
        // false is returned.
        mLogDirty = false;

        boolean bLogRefreshed = refreshHistoryCalls(mCallHistLog, mLastQueryHist);
        // refreshLogCalls sits before the || so it is always evaluated, even when the history
        // refresh already returned true.
        bLogRefreshed = refreshLogCalls(mCallLog, mLastQueryLog) || bLogRefreshed;

        if(bLogRefreshed) {
            mAggCallLog = null;

            // If one side is empty, the other list is used directly without copying. A fresh
            // merged list is built only when both sides have rows.
            if(mCallLog.size() == 0 && mCallHistLog.size() == 0) {
                mAggCallLog = new ArrayList<CallLogInfo>();
            } else if (mCallLog.size() == 0) {
                mAggCallLog = mCallHistLog;
            } else if(mCallHistLog.size() == 0) {
                mAggCallLog = mCallLog;
            } else {
                mAggCallLog = new ArrayList<CallLogInfo>();

                int iLogIndex = 0;
                int iHistIndex = 0;

                // Two-pointer merge of date-descending lists that takes the newer head at each
                // step. When both heads share a date, the history entry is kept and the log entry
                // is dropped. Example: log dates [50, 30] and history [50, 40, 10] give 50
                // (history), 40, 30 (log), 10.
                while(iLogIndex < mCallLog.size() && iHistIndex < mCallHistLog.size()) {
                    CallLogInfo logItem = mCallLog.get(iLogIndex);
                    CallLogInfo histItem = mCallHistLog.get(iHistIndex);

                    if(histItem.mDateLong == logItem.mDateLong) {
                        mAggCallLog.add(histItem);
                        ++iHistIndex;
                        ++iLogIndex;
                    }
                    else if(logItem.mDateLong > histItem.mDateLong) {
                        mAggCallLog.add(logItem);
                        ++iLogIndex;
                    }
                    else if(histItem.mDateLong > logItem.mDateLong) {
                        mAggCallLog.add(histItem);
                        ++iHistIndex;
                    }
                }

                // make sure we fetch all remaining element
                if(iLogIndex < mCallLog.size()) {
                    // After the loop, at most one list still has rows left. They are already in
                    // descending order, so they are appended as they are.
                    while(iLogIndex < mCallLog.size()){
                        mAggCallLog.add(mCallLog.get(iLogIndex));
                        ++iLogIndex;
                    }
                } else if (iHistIndex < mCallHistLog.size()) {
                    while(iHistIndex < mCallHistLog.size()){
                        mAggCallLog.add(mCallHistLog.get(iHistIndex));
                        ++iHistIndex;
                    }
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Queries Calls newest first and reloads currentLog only when the count or newest date differs
     * from lastQueryInfo. Returns true when the list was reloaded or emptied. Returns false when
     * nothing changed, when the provider returns no cursor, or on an exception. The cursor is
     * closed in every case.
     */
    protected boolean refreshLogCalls(ArrayList<CallLogInfo> currentLog, QueryInfo lastQueryInfo) {

        Cursor cursor = null;
        try {
            String[] CALL_PROJECTION = { Calls._ID, Calls.NUMBER, Calls.CACHED_NAME, Calls.TYPE, Calls.DATE, Calls.DURATION };
            Context ctx = CallLogApplication.getAppContext();

            cursor = ctx.getContentResolver().query(Calls.CONTENT_URI, CALL_PROJECTION, null, null, Calls.DATE + " DESC");

            // A null cursor empties the list but still returns false, and lastQueryInfo is left
            // unchanged.
            if(cursor == null) {
                currentLog.clear();
                return false;
            }

            int logCount = cursor.getCount();

            if (logCount == 0)
            {
                // An empty log resets the snapshot to -1 so that any later non-empty result counts
                // as a change. It returns true so the merged list is rebuilt empty.
                currentLog.clear();
                lastQueryInfo.mLastCount = -1;
                lastQueryInfo.mlLastDate = 0;
                return true;
            }

            // Retrieve the column index for each column.
            int columnIndexId = cursor.getColumnIndex(Calls._ID);
            int columnIndexNumber = cursor.getColumnIndex(Calls.NUMBER);
            int columnIndexName = cursor.getColumnIndex(Calls.CACHED_NAME);
            int columnIndexDate = cursor.getColumnIndex(Calls.DATE);
            int columnIndexDuration = cursor.getColumnIndex(Calls.DURATION);
            int columnIndexType = cursor.getColumnIndex(Calls.TYPE);

            boolean bFirstRowChecked = false;

            while (cursor.moveToNext()) {

                // Only the first row is checked, and because of the DATE DESC order it is the
                // newest. Example: if the last query had 12 rows with newest date 1000, another 12
                // rows with newest date 1000 returns false without touching the list. Eleven rows,
                // or a newer date, clears and reloads it.
                if(!bFirstRowChecked) {
                    bFirstRowChecked = true;

                    long dateValue = cursor.getLong(columnIndexDate);

                    // unchanged since the last query
                    if(logCount == lastQueryInfo.mLastCount && dateValue == lastQueryInfo.mlLastDate) {
                        return false;
                    }

                    // The list and snapshot are replaced only after a change is confirmed, so an
                    // unchanged result leaves the previous rows in place.
                    currentLog.clear();
                    lastQueryInfo.mLastCount = logCount;
                    lastQueryInfo.mlLastDate = dateValue;
                }

                // Uses the six-argument constructor, so every row from Calls gets type PHONE, with
                // its Calls.TYPE value as the direction.
                CallLogInfo callInfo = new CallLogInfo(cursor.getInt(columnIndexId),
                        cursor.getString(columnIndexNumber),
                        cursor.getString(columnIndexName),
                        cursor.getLong(columnIndexDate),
                        cursor.getInt(columnIndexDuration),
                        cursor.getInt(columnIndexType));

                currentLog.add(callInfo);
            }

            return true;
        } catch (Exception ex) {
            ExceptionHandling.handleException(ex);
        } finally {
            if(cursor != null)
                cursor.close();
        }

        return false;
    }

    /**
     * Column names and content URI of the history provider that this class queries, updates and
     * deletes from. The LOGTYPE column holds the CallLogInfo.CallType codes that
     * refreshHistoryCalls filters on.
     */
    protected static final class SamsungLogHistory {
        public static final String _ID = "_id";
        public static final String NUMBER = "number";
        public static final String CACHED_NAME = "name";
        public static final String DATE = "date";
        public static final String DURATION = "duration";
        public static final String TYPE = "type";

        public static final String LOGTYPE = "logtype";
        public static final String URI = "content://logs/historys";
    }

    /**
     * Applies the same count-and-newest-date change check as refreshLogCalls to the history
     * provider, but it also filters rows by their log type.
     */
    protected boolean refreshHistoryCalls(ArrayList<CallLogInfo> currentHistory, QueryInfo lastQueryInfo) {
        Cursor cursor = null;

        // Only Samsung has this store; other devices report no change and leave
        // currentHistory as it is.
        if (DeviceInfo.getDeviceManufacturer() != DeviceInfo.MFCT_SAMSUNG) {
            return false;
        }

        try {
            String[] CALL_HISTORY_PROJECTION = {
                    SamsungLogHistory._ID, SamsungLogHistory.NUMBER,
                    SamsungLogHistory.CACHED_NAME, SamsungLogHistory.DATE,
                    SamsungLogHistory.DURATION, SamsungLogHistory.TYPE,
                    SamsungLogHistory.LOGTYPE
            };

            Context ctx = CallLogApplication.getAppContext();

            cursor = ctx.getContentResolver().query(Uri.parse(SamsungLogHistory.URI),
                    CALL_HISTORY_PROJECTION, null, null,SamsungLogHistory.DATE + " DESC");

            if (cursor == null) {
                currentHistory.clear();
                return false;
            }

            int logCount = cursor.getCount();

            // Unlike refreshLogCalls, an empty result stores a count of 0 here. Because a
            // non-empty result never has a count of 0, the next non-empty query is always treated
            // as a change.
            if (logCount == 0) {
                currentHistory.clear();
                lastQueryInfo.mLastCount = 0;
                lastQueryInfo.mlLastDate = 0;
                return true;
            }
            // Retrieve the column index for each column.
            int columnIndexId = cursor
                    .getColumnIndex(SamsungLogHistory._ID);
            int columnIndexNumber = cursor
                    .getColumnIndex(SamsungLogHistory.NUMBER);
            int columnIndexName = cursor
                    .getColumnIndex(SamsungLogHistory.CACHED_NAME);
            int columnIndexDate = cursor
                    .getColumnIndex(SamsungLogHistory.DATE);
            int columnIndexDuration = cursor
                    .getColumnIndex(SamsungLogHistory.DURATION);
            int columnIndexType = cursor
                    .getColumnIndex(SamsungLogHistory.TYPE);

            int columnIndexLogType = cursor
                    .getColumnIndex(SamsungLogHistory.LOGTYPE);

            boolean bFirstRowChecked = false;

            while (cursor.moveToNext()) {

                // The change check runs on the first row before any filtering. So logCount and the
                // stored date include rows that the switch below skips.
                if (!bFirstRowChecked) {
                    bFirstRowChecked = true;

                    long dateValue = cursor.getLong(columnIndexDate);

                    // unchanged since the last query
                    if (logCount == lastQueryInfo.mLastCount && dateValue == lastQueryInfo.mlLastDate) {
                        return false;
                    }

                    currentHistory.clear();
                    lastQueryInfo.mLastCount = logCount;
                    lastQueryInfo.mlLastDate = dateValue;
                }

                // Only PHONE, VIDEOPHONE, SMS and MMS rows are kept, with the log type stored as
                // mType. Any other code, EMAIL included, is dropped without notice.
                int callType = cursor.getInt(columnIndexLogType);

                switch (callType) {
                    case CallLogInfo.CallType.MMS:
                    case CallLogInfo.CallType.SMS:
                    case CallLogInfo.CallType.VIDEOPHONE:
                    case CallLogInfo.CallType.PHONE:
                        CallLogInfo callInfo = new CallLogInfo(
                                cursor.getInt(columnIndexId),
                                cursor.getString(columnIndexNumber),
                                cursor.getString(columnIndexName),
                                cursor.getLong(columnIndexDate),
                                cursor.getInt(columnIndexDuration),
                                cursor.getInt(columnIndexType), callType);

                        currentHistory.add(callInfo);
                        break;
                }
            }

            return true;
        } catch (Exception ex) {
            ExceptionHandling.handleException(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Deletes the given Calls ids in chunks, and also from the history provider when DeviceInfo
     * reports MFCT_SAMSUNG. It returns the total number of rows removed across both providers.
     * Whenever a listener is given, onEnd is called from finally, including on the early returns
     * after onStart.
     */
    public int actionDeleteLogs(Collection<Integer> idsToDelete, IBackupProgressListener progressListener) {

        int iLogCountDeleted = 0;

        try {
            String selectionName = Calls._ID;

            if (progressListener != null) {
                progressListener.onStart(TaskType.CALLLOG_DELETE);
                // Cancelling before any work returns 0.
                if(progressListener.isCancel()) {
                    return iLogCountDeleted;
                }
            }

            Context ctx = CallLogApplication.getAppContext();

            // A null or empty collection deletes nothing. These checks come after onStart, so the
            // listener still sees both a start and an end.
            if(idsToDelete == null) return 0;

            int totalCount = idsToDelete.size();
            if(totalCount == 0) return 0;

            if(progressListener != null) progressListener.onProgress(TaskType.CALLLOG_DELETE, 0, totalCount);

            // Each chunk supplies the placeholder list for the IN clause and the matching argument
            // values, so each delete statement covers one chunk of ids.
            for(SplitParam.ParamChunk chunk: SplitParam.split(idsToDelete)){

                // delete in the logs history if present
                if(DeviceInfo.getDeviceManufacturer() == DeviceInfo.MFCT_SAMSUNG){
                    // A failure on the history provider is ignored so that the Calls delete for
                    // the same chunk still runs.
                    try {
                        iLogCountDeleted += ctx.getContentResolver().delete(Uri.parse(SamsungLogHistory.URI), String.format("%s IN (%s)", selectionName, chunk.getParameters()), chunk.getValues());
                    } catch (Exception e) {
                        // do nothing
                    }
                }

                try {
                    iLogCountDeleted += ctx.getContentResolver().delete(Calls.CONTENT_URI, String.format("%s IN (%s)", selectionName, chunk.getParameters()), chunk.getValues());

                } catch (Exception e) {
                    // do nothing
                }

                // Progress is reported as rows deleted so far, not ids processed, so it can differ
                // from totalCount. Cancellation is checked only after a whole chunk is done.
                if(progressListener != null) {
                    progressListener.onProgress(TaskType.CALLLOG_DELETE, iLogCountDeleted, totalCount);

                    if(progressListener.isCancel()) {
                        break;
                    }
                }
            }

        } catch (Exception ex) {
            ExceptionHandling.handleException(ex);
        } finally {
            if(progressListener != null) progressListener.onEnd(TaskType.CALLLOG_DELETE);
        }

        return iLogCountDeleted;
    }

    /**
     * Deletes one row by id. The history provider is tried first when DeviceInfo reports
     * MFCT_SAMSUNG, and Calls is tried only if that removed nothing or threw. Returns true if
     * either provider removed at least one row.
     */
    public boolean actionDeleteLog(int id) {
        Context ctx = CallLogApplication.getAppContext();
        boolean bDeleted = false;

        // delete on logs history if present
        if(DeviceInfo.getDeviceManufacturer() == DeviceInfo.MFCT_SAMSUNG){
            try {
                bDeleted = ctx.getContentResolver().delete(Uri.parse(SamsungLogHistory.URI), String.format("%s = ?", Calls._ID), new String[] { String.valueOf(id) }) > 0;

            } catch (Exception e) {
                bDeleted = false;
            }
        }

        // delete in logs default on fail
        if (!bDeleted) {

            try {
                bDeleted = ctx.getContentResolver().delete(Calls.CONTENT_URI, String.format("%s = ?", Calls._ID), new String[] { String.valueOf(id)}) > 0;

            } catch (Exception e) {
                bDeleted = false;
            }
        }

        return bDeleted;
    }

    /**
     * One call or message entry, either read from a provider or loaded for insertion. All fields
     * are final except the lazily fetched contact.
     */
    public static class CallLogInfo {
        /**
         * Log-type codes stored in mType. PHONE, MMS, SMS and VIDEOPHONE are the values that
         * refreshHistoryCalls keeps from the logtype column.
         */
        public static final class CallType {
            public static final int ALL_TYPES = -1;

            public static final int NO_TYPE = 0;
            public static final int PHONE = 100;

            // MMS and SMS
            public static final int MMS = 200;
            public static final int SMS = 300;
            public static final int EMAIL = 400;

            public static final int VIDEOPHONE = 500;
        }

        /**
         * Codes for mDirection, which holds the TYPE column of whichever provider the row came
         * from and is written back as Calls.TYPE on insert.
         */
        public static final class CallDirection {
            public static final int ALL_DIRECTIONS = -1;

            // see android.provider.CallLog.Calls.TYPE
            public static final int NO_DIRECTION = 0;
            public static final int INCOMING = 1;
            public static final int OUTGOING = 2;
            public static final int MISSED = 3;
            public static final int REJECTED_VOICEMAIL = 4;
            public static final int REJECTED = 5;
            public static final int REJECTED_REFUSEDLIST = 6;
        }

        // call log
        public final int mId;
        public final String mNumber;
        public final String mCacheName;

        /**
         * Date value from the provider. Both the merge in buildCallLog and getCallLogsDifference
         * order and match entries by it.
         */
        public final long mDateLong;
        public final int mDuration;
        public final int mDirection;

        public final int mType;

        /**
         * Cached ContactManager result, filled and refreshed by getContactInfo.
         */
        protected ContactInfo mContactInfo;

        /**
         * Builds an entry from Calls, so mType is always PHONE. A number that
         * ContactInfo.IsPrivateNumber flags is replaced by the localized private_number string,
         * and a null cached name becomes an empty string.
         */
        public CallLogInfo (int id,
                            String number,
                            String cacheName,
                            long dateLong,
                            int duration,
                            int direction
        ){
            mId = id;

            if(ContactInfo.IsPrivateNumber(number)) {
                // translate
                mNumber = CallLogApplication.getAppContext().getString(R.string.private_number);
            }
            else {
                mNumber = number;
            }

            if(cacheName == null)
                cacheName = "";

            mCacheName = cacheName;
            mDateLong = dateLong;
            mDuration = duration;
            mDirection = direction;

            mType = CallType.PHONE;
        }

        /**
         * Follows the same number and name rules as the six-argument constructor but takes an
         * explicit type. History rows use it to keep their log type.
         */
        public CallLogInfo (int id,
                            String number,
                            String cacheName,
                            long dateLong,
                            int duration,
                            int direction,
                            int type
        ){
            mId = id;

            if(ContactInfo.IsPrivateNumber(number)) {
                // translate
                mNumber = CallLogApplication.getAppContext().getString(R.string.private_number);
            }
            else {
                mNumber = number;
            }

            if(cacheName == null)
                cacheName = "";

            mCacheName = cacheName;
            mDateLong = dateLong;
            mDuration = duration;
            mDirection = direction;

            mType = type;
        }

        /*
        * helper
        */
        public static final boolean isPhoneType(int logType){
            return (logType == CallType.PHONE) || (logType == CallType.VIDEOPHONE);
        }

        public static final boolean isMessageType(int logType) {
            return (logType == CallType.SMS) || (logType == CallType.MMS);
        }

        /**
         * Looks the contact up by mNumber on first use, and again whenever the cached info reports
         * itself dirty; otherwise it returns the cached object. For a private number, the lookup
         * uses the substituted localized string.
         */
        public final ContactInfo getContactInfo() {
            if(mContactInfo == null)
            {
                mContactInfo = ContactManager.instance().getContactInfo(mNumber);
            }
            else if(mContactInfo.isDirty())
            {
                mContactInfo = ContactManager.instance().getContactInfo(mNumber);
            }

            return mContactInfo;
        }

        /**
         * Prefers the contact's name when a contact with a real id and a non-empty name is found,
         * then the provider's cached name, then an empty string. It never returns null.
         */
        public final String getContactName() {
            ContactInfo contactInfo = getContactInfo();

            if(contactInfo == null || contactInfo.mContactId == ContactInfo.NO_CONTACT_ID || TextUtils.isEmpty(contactInfo.mContactName)) {

                if (!TextUtils.isEmpty(mCacheName)) {
                    return mCacheName;
                }

                return "";
            }

            return contactInfo.mContactName;
        }
    }

    /**
     * Orders newer dates first. Equal dates compare as 0, so a stable sort keeps such entries in
     * their input order.
     */
    public static class CallLogDateDescComparator implements Comparator<CallLogInfo> {

        public int compare(CallLogInfo call1, CallLogInfo call2) {
            if (call1.mDateLong == call2.mDateLong) {
                return 0;
            }
            return call1.mDateLong  > call2.mDateLong  ? -1 : 1;
        }
    }

    /*
     * Utils
     * */

    public static final ArrayList<CallLogInfo> getCallLogsDifference(ArrayList<CallLogInfo> callLogs, ArrayList<CallLogInfo> subCallLogs, IBackupProgressListener progressListener) {
        // Returns the entries of callLogs that have no counterpart in subCallLogs with the same
        // date and number. Both lists must be sorted newest first, because subIndex only moves
        // forward. If subCallLogs is null or empty, callLogs itself is returned rather than a
        // copy, and onEnd still runs from finally.
        ArrayList<CallLogInfo> differences = new ArrayList<CallLogInfo>();

        try {
            if(progressListener != null) progressListener.onStart(TaskType.CALLLOG_MERGE);

            if(subCallLogs == null || subCallLogs.size() == 0) return callLogs;

            int subIndex = 0;
            for (CallLogInfo entry : callLogs) {

                if(subIndex >= subCallLogs.size()) {
                    // not found
                    differences.add(entry);
                } else {
                    // Skips sub entries newer than the current entry, but does not move past a
                    // matching date, so a later entry with the same date can still match. Example:
                    // callLogs dates [90, 70, 50] against sub [90, 60]. 90 is checked at index 0;
                    // 70 advances to index 1 (60) and is kept; 50 runs past the end and is kept.
                    while(subIndex < subCallLogs.size() && entry.mDateLong < subCallLogs.get(subIndex).mDateLong) {
                        // skip
                        ++subIndex;
                    }

                    // test is the same
                    if(subIndex < subCallLogs.size() && entry.mDateLong == subCallLogs.get(subIndex).mDateLong) {
                        // Several sub entries can share one date, so each of them is scanned for
                        // the same number. A null number matches only null; other numbers are
                        // compared with equals.
                        boolean isExtistant = false;
                        for(int iDateOffset = subIndex; iDateOffset < subCallLogs.size(); ++iDateOffset)
                        {
                            if(subCallLogs.get(iDateOffset).mDateLong != entry.mDateLong)
                            {
                                break;
                            }
                            if(entry.mNumber == null) {
                                if(subCallLogs.get(iDateOffset).mNumber == null) {
                                    isExtistant = true;
                                    break;
                                }
                            } else {
                                if(entry.mNumber.equals(subCallLogs.get(iDateOffset).mNumber)) {
                                    isExtistant = true;
                                    break;
                                }
                            }
                        }

                        if(!isExtistant)
                        {
                            differences.add(entry);
                        }
                    } else {
                        differences.add(entry);
                    }
                }
            }

        } catch (Exception ex) {
            // On an exception, the entries found so far are returned.
            ExceptionHandling.handleException(ex); // prevent crash
        } finally {
            if(progressListener != null) progressListener.onEnd(TaskType.CALLLOG_MERGE);
        }

        return differences;
    }

    /**
     * Sets the logtype column of a history row by id; insertCallLog passes the id parsed from the
     * Calls insert URI. Returns false on other devices, when no row was updated, or on an
     * exception.
     */
    protected static final boolean updateLogTypeInserted(long id, int logType) {
        // set the log type of the history entry

        boolean bRet = false;
        try {

            // Only Samsung has the history store; other devices return false.
            if (DeviceInfo.getDeviceManufacturer() != DeviceInfo.MFCT_SAMSUNG) {
                return bRet;
            }

            Context ctx = CallLogApplication.getAppContext();

            ContentValues valuesLog = new ContentValues();
            valuesLog.put(SamsungLogHistory.LOGTYPE, logType);

            String where = SamsungLogHistory._ID + " = " + String.valueOf(id);

            if (ctx.getContentResolver().update(Uri.parse(SamsungLogHistory.URI), valuesLog, where, null) > 0)
            {
                bRet = true;
            }

        } catch (Exception ex) {
            ExceptionHandling.handleException(ex);
        }
        return bRet;
    }

    /**
     * Extra column name, added only on MFCT_HTC devices when a raw contact id is known.
     */
    private static String HtcCallLog_RAW_CONTACT_ID = "raw_contact_id";

    /**
     * Writes one entry into Calls and returns whether the provider returned a URI. The cached name
     * is set only when a contact id was found. The number, date, duration and direction come
     * straight from the entry.
     */
    public static final boolean insertCallLog(CallLogInfo entry) {

        boolean bRet = false;
        try {
            Context ctx = CallLogApplication.getAppContext();

            ContactInfo contactInfo = entry.getContactInfo();

            ContentValues values = new ContentValues();
            values.put(Calls.NUMBER, entry.mNumber);

            if(contactInfo.mContactId != ContactInfo.NO_CONTACT_ID) {
                values.put(Calls.CACHED_NAME, contactInfo.mContactName);
            }

            values.put(Calls.DATE, entry.mDateLong);
            values.put(Calls.DURATION, entry.mDuration);
            values.put(Calls.TYPE, entry.mDirection);

            // For HTC with a known raw contact, the first insert carries
            // raw_contact_id. If that insert returns null or throws, it is retried without the
            // column.
            if(DeviceInfo.getDeviceManufacturer() == DeviceInfo.MFCT_HTC && contactInfo.mRawContactId != ContactInfo.NO_RAWCONTACT_ID) {
                // The number type is added only when known. Unlike the raw contact id, it stays in
                // values for the retry.
                if(contactInfo.mPhoneType != ContactInfo.NO_PHONE_TYPE) {
                    values.put(Calls.CACHED_NUMBER_TYPE, contactInfo.mPhoneType);
                }

                values.put(HtcCallLog_RAW_CONTACT_ID, contactInfo.mRawContactId);

                try {
                    if(ctx.getContentResolver().insert(Calls.CONTENT_URI, values) != null)
                    {
                        bRet = true;
                        return bRet;
                    }
                } catch (Exception ex) {
                    ExceptionHandling.handleException(ex);
                }

                // retry without the raw contact id
                values.remove(HtcCallLog_RAW_CONTACT_ID);
            }

            // insert in the logs
            Uri insertedUri = ctx.getContentResolver().insert(Calls.CONTENT_URI, values);

            // A null URI means the provider did not insert the row.
            if (insertedUri == null) {
                bRet = false;
            } else {
                bRet = true;

                // history entries need their log type set afterwards
                if (DeviceInfo.getDeviceManufacturer() == DeviceInfo.MFCT_SAMSUNG
                        && entry.mType != CallLogInfo.CallType.PHONE) {

                    // Only non-PHONE entries get this follow-up update. Its result is ignored, so
                    // bRet stays true even if the log type could not be set.
                    updateLogTypeInserted(ContentUris.parseId(insertedUri), entry.mType);
                }
            }

        } catch (Exception ex) {
            ExceptionHandling.handleException(ex);
            bRet = false;
        }

        return bRet;
    }

    /**
     * Inserts each entry through insertCallLog from the last element to the first, so a
     * newest-first list is written oldest first. Returns the number of successful inserts; failed
     * inserts still advance progress but are not counted in the result.
     */
    public static final int insertCallLogList(ArrayList<CallLogInfo> callLogs, IBackupProgressListener progressListener) {
        int insertedElementCount = 0;

        if (callLogs == null)
            return insertedElementCount;

        // insert in the opposite order

        if (progressListener != null) {
            progressListener.onStart(TaskType.CALLLOG_INSERT);

            // Cancelling before the first insert returns 0.
            if (progressListener.isCancel()) {
                return insertedElementCount;
            }
        }

        int iProgressCount = 0;
        int iTotalCount = callLogs.size();

        if (progressListener != null) {
            progressListener.onProgress(TaskType.CALLLOG_INSERT, 0,
                    iTotalCount);
        }

        for (int idx = callLogs.size() - 1; idx >= 0; --idx) {

            if (insertCallLog(callLogs.get(idx))) {
                ++insertedElementCount;
            }

            if (progressListener != null) {
                ++iProgressCount;
                progressListener.onProgress(TaskType.CALLLOG_INSERT,
                        iProgressCount, iTotalCount);

                // A cancel returns the count so far and skips the onEnd call below.
                if (progressListener.isCancel()) {
                    return insertedElementCount;
                }
            }
        }

        if (progressListener != null) {
            progressListener.onEnd(TaskType.CALLLOG_INSERT);
        }
        return insertedElementCount;
    }
}

/*
 * Runs backup, restore, listing, download and delete requests for call logs and SMS against the
 * storage that the request's storage info selects. Results go into a response object, and any
 * exception raised inside is caught, so a failure shows as a response with its success flag false
 * and the exception message. Backups export device records to XML in memory and pass both streams
 * to the storage in a single write. Archive backup and restore first parse the stored XML through
 * getBackupList and compare it with the device records, so only the difference is added. Cancel is
 * polled from the listener between steps, and a cancelled call returns early without marking the
 * response failed.
 */
package com.elvefen.calllogsmsbackup.backup;

import android.os.Environment;

import com.elvefen.calllogsmsbackup.activity.CallLogApplication;
import com.elvefen.calllogsmsbackup.backup.BackupRestoreErrors.ErrorType;
import com.elvefen.calllogsmsbackup.backup.IBackupProgressListener.TaskType;
import com.elvefen.calllogsmsbackup.core.ContactManager;
import com.elvefen.calllogsmsbackup.core.LogManager;
import com.elvefen.calllogsmsbackup.core.SMSManager;
import com.elvefen.calllogsmsbackup.util.ExceptionHandling;
import com.elvefen.calllogsmsbackup.util.Utils;
import com.elvefen.calllogsmsbackup.util.XMLExporter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Holds only static operations; each one takes a request, fills the response it is given and
 * reports progress through an optional listener.
 */
final public class BackupRestoreOperation {
    
    /**
     * Writes a backup of the current device records and takes nothing from any existing archive. A
     * part that is not requested, or whose export returns -1, reaches the storage as a null
     * stream. mTotalCallLog counts the records read and mSucceededCallLog counts those exported;
     * the SMS counters work the same way.
     */
    public final static void backupNew(final RequestOpBackup.Storage request, final ResponseOpBackup.BackupRestore response, final IBackupProgressListener listener){
        ByteArrayOutputStream callLogOutputStream = null;
        ByteArrayOutputStream smsOutputStream = null;
        try{
            if(request == null || request.mStorageInfo == null)
                BackupRestoreErrors.throwException(ErrorType.ERROR_INVALID_PARAM, null);
            
            // Each operation that reads, exports or inserts records refreshes the contact lookup
            // before doing so.
            ContactManager.instance().refreshContactLookup();

            StorageBase storage = request.mStorageInfo.getStorage();
            // Clearing the last error first means any message read from getLastError on failure
            // comes from this run.
            storage.clearLastError();
            
            if(request.mIncludeCallLog){
                callLogOutputStream = new ByteArrayOutputStream();
                ArrayList<LogManager.CallLogInfo> callLogs = LogManager.instance().getCalLogList(listener);
                response.mTotalCallLog = callLogs.size();
                response.mSucceededCallLog = XMLExporter.getXMLFromCallLogs(callLogOutputStream, callLogs, listener);
                // -1 means the export failed: nothing is written for this part
                if(response.mSucceededCallLog == -1){
                    callLogOutputStream = null;
                    response.mSucceededCallLog = 0;
                }
            }
            // A cancel returns before anything is written; mSucceedd is left untouched and the
            // finally block still closes both streams.
            if(listener != null && listener.isCancel())
                return;
            
            if(request.mIncludeSMS){
                smsOutputStream = new ByteArrayOutputStream();
                ArrayList<SMSManager.SMSInfo> smsList = SMSManager.instance().getSMSList(listener);
                response.mTotalSMS = smsList.size();
                response.mSucceededSMS = XMLExporter.getXMLFromSMSList(smsOutputStream, smsList, listener);
                if(response.mSucceededSMS == -1){
                    smsOutputStream = null;
                    response.mSucceededSMS = 0;
                }
            }
            if(listener != null && listener.isCancel())
                return;
                
            // Both streams go to the storage in one call, and either may be null. A false result
            // turns the storage's last error into the thrown error's description.
            if(!storage.writeFileBackup(request.mStorageInfo, callLogOutputStream, smsOutputStream, listener))
                BackupRestoreErrors.throwException(ErrorType.ERROR_FAILED_WRITE, storage.getLastError());

        } catch (Exception ee) {
            // On failure only the succeeded counters are reset to 0; any totals already set keep
            // their values.
            ExceptionHandling.handleException(ee);
            response.mSucceedd = false;
            response.mSucceededSMS = 0;
            response.mSucceededCallLog = 0; 
            response.mErrorDescription = ee.getMessage();
        } finally {
            // Runs on every exit path, including the early returns taken on cancel.
            Utils.closeableClose(callLogOutputStream);
            Utils.closeableClose(smsOutputStream);
        }
    }
    
    /**
     * Merges device records into the archive named by the storage info and writes the whole
     * archive back. For example, an archive with 100 call logs and a device whose difference
     * against it yields 30 records gives a merged list of 130, mTotalCallLog 130, mExistCallLog
     * 100 and, after a successful export, mSucceededCallLog 30.
     */
    public final static void backupArchive(final RequestOpBackup.Storage request, final ResponseOpBackup.BackupRestore response, final IBackupProgressListener listener){
        ByteArrayOutputStream callLogOutputStream = null;
        ByteArrayOutputStream smsOutputStream = null;
        try{
            if(request == null || request.mStorageInfo == null)
                BackupRestoreErrors.throwException(ErrorType.ERROR_INVALID_PARAM, null);
            
            ContactManager.instance().refreshContactLookup();

            StorageBase storage = request.mStorageInfo.getStorage();
            storage.clearLastError();
            
            ArrayList<LogManager.CallLogInfo> backupCallLogs = new ArrayList<LogManager.CallLogInfo>();
            ArrayList<SMSManager.SMSInfo> backupSMSList = new ArrayList<SMSManager.SMSInfo>();              
            // Loads both kinds from the current archive, whatever the request includes, so a part
            // left out of this run can still be written back below. No archive yet (the first run)
            // starts empty; one that is there but cannot be read in full stops the run, so its
            // entries are not written over.
            if(!getBackupList(request.mStorageInfo, backupSMSList, backupCallLogs, true, true, listener)){
                // The read error is saved first because the getBackupFiles call below may replace
                // the storage's last error.
                String readError = storage.getLastError();
                // A null listing, or a listing that holds the requested file name, stops the run.
                // Otherwise the archive counts as absent and the merge starts from the lists that
                // getBackupList has cleared.
                ArrayList<BackupFileInfo> files = storage.getBackupFiles(request.mStorageInfo);
                if(files == null)
                    BackupRestoreErrors.throwException(ErrorType.ERROR_FAILED_READ, readError);
                for(BackupFileInfo file : files)
                    if(file.mFileName.equals(request.mStorageInfo.mFileName))
                        BackupRestoreErrors.throwException(ErrorType.ERROR_FAILED_READ, readError);
            }
            
            if(listener != null && listener.isCancel())
                return;
                        
            if(request.mIncludeCallLog){
                callLogOutputStream = new ByteArrayOutputStream();
                ArrayList<LogManager.CallLogInfo> callLogs = LogManager.instance().getCalLogList(listener);
                // The difference of the device list against the archive list gives the records
                // that are not yet archived.
                ArrayList<LogManager.CallLogInfo> newcallLogs = LogManager.getCallLogsDifference(callLogs, backupCallLogs, listener);
                if(listener != null && listener.isCancel())
                    return;
                
                backupCallLogs.addAll(newcallLogs);
                // Sorting after the append keeps the whole archive newest-first instead of leaving
                // new records at the end.
                Collections.sort(backupCallLogs, new LogManager.CallLogDateDescComparator());                      
                
                response.mTotalCallLog = backupCallLogs.size();
                // The records that were already in the archive are the merged size minus the newly
                // added ones.
                response.mExistCallLog = backupCallLogs.size() - newcallLogs.size();
               
                response.mSucceededCallLog = XMLExporter.getXMLFromCallLogs(callLogOutputStream, backupCallLogs, listener);
                
                if(response.mSucceededCallLog == -1){
                    callLogOutputStream = null;
                    response.mSucceededCallLog = 0;
                } else {
                    // After a successful export, the succeeded count reports only the newly added
                    // records, not everything that was written.
                    response.mSucceededCallLog = newcallLogs.size();
                }
            }
            else if(backupCallLogs.size() > 0){
                // keep the call logs already in the archive
                callLogOutputStream = new ByteArrayOutputStream();
                response.mTotalCallLog = backupCallLogs.size();
                response.mExistCallLog = response.mTotalCallLog;
                // The archived part is exported again so the single write does not drop it, even
                // though nothing new comes from the device.
                response.mSucceededCallLog = XMLExporter.getXMLFromCallLogs(callLogOutputStream, backupCallLogs, listener);
                if(response.mSucceededCallLog == -1){
                    callLogOutputStream = null;
                    response.mSucceededCallLog = 0;
                } else {
                    // Nothing was added for this part, so the succeeded count is 0 even when the
                    // export works.
                    response.mSucceededCallLog = 0;    
                }
            }
            if(listener != null && listener.isCancel())
                return;
            if(request.mIncludeSMS){
                smsOutputStream = new ByteArrayOutputStream();
                ArrayList<SMSManager.SMSInfo> smsList = SMSManager.instance().getSMSList(listener);
                
                // Same merge as for call logs: only messages missing from the archive are
                // appended.
                ArrayList<SMSManager.SMSInfo> newSMSList = SMSManager.getSMSDifference(smsList, backupSMSList, listener);
                if(listener != null && listener.isCancel())
                    return;
                
                backupSMSList.addAll(newSMSList);
                Collections.sort(backupSMSList, new SMSManager.SMSDateDescComparator());
                
                response.mTotalSMS = backupSMSList.size();
                response.mExistSMS = backupSMSList.size() - newSMSList.size();
                
                response.mSucceededSMS = XMLExporter.getXMLFromSMSList(smsOutputStream, backupSMSList, listener);
                
                if(response.mSucceededSMS == -1){
                    smsOutputStream = null;
                    response.mSucceededSMS = 0;
                } else {
                    // As with call logs, the succeeded count is the number of new messages, not
                    // the number exported.
                    response.mSucceededSMS = newSMSList.size();
                }
            }
            else if(backupSMSList.size() > 0){
                // keep the messages already in the archive
                smsOutputStream = new ByteArrayOutputStream();
                response.mTotalSMS = backupSMSList.size();
                response.mExistSMS = response.mTotalSMS;
                // The archived messages are exported again so the write keeps them when SMS is not
                // part of this request.
                response.mSucceededSMS = XMLExporter.getXMLFromSMSList(smsOutputStream, backupSMSList, listener);
                if(response.mSucceededSMS == -1){
                    smsOutputStream = null;
                    response.mSucceededSMS = 0;
                } else {
                    response.mSucceededSMS = 0;
                }
            }
            if(listener != null && listener.isCancel())
                return;
            // Receives the merged archive; a part whose export failed, or that had nothing to
            // keep, arrives as a null stream.
            if(!storage.writeFileBackup(request.mStorageInfo, callLogOutputStream, smsOutputStream, listener))
                BackupRestoreErrors.throwException(ErrorType.ERROR_FAILED_WRITE, storage.getLastError());

        } catch (Exception ee) {
            // As in backupNew, the succeeded counters are zeroed while the totals stay as set.
            ExceptionHandling.handleException(ee);
            response.mSucceedd = false;
            response.mSucceededSMS = 0;
            response.mSucceededCallLog = 0; 
            response.mErrorDescription = ee.getMessage();
        } finally {
            Utils.closeableClose(callLogOutputStream);
            Utils.closeableClose(smsOutputStream);
        }
    }
    
    /**
     * Reads the requested parts of a stored archive and inserts into the device only the records
     * it lacks. For example, an archive of 50 messages, 45 of which the difference finds on the
     * device, gives mTotalSMS 50, mExistSMS 45 and mSucceededSMS equal to what insertSMSList
     * returns for the other 5. Unlike the backups, the catch block leaves the counters as they
     * are.
     */
    public final static void restore(final RequestOpBackup.Storage request, final ResponseOpBackup.BackupRestore response, final IBackupProgressListener listener){

        try{
            if(request == null || request.mStorageInfo == null)
                BackupRestoreErrors.throwException(ErrorType.ERROR_INVALID_PARAM, null);

            ContactManager.instance().refreshContactLookup();

            StorageBase storage = request.mStorageInfo.getStorage();
            storage.clearLastError();
            
            ArrayList<LogManager.CallLogInfo> backupCallLogs = new ArrayList<LogManager.CallLogInfo>();
            ArrayList<SMSManager.SMSInfo> backupSMSList = new ArrayList<SMSManager.SMSInfo>();
           
            // The request's include flags are passed through, so only the requested parts are
            // parsed; any read or parse failure stops the restore.
            if(!getBackupList(request.mStorageInfo, backupSMSList, backupCallLogs, request.mIncludeSMS, request.mIncludeCallLog, listener))
                BackupRestoreErrors.throwException(ErrorType.ERROR_FAILED_READ, storage.getLastError());

            if(listener != null && listener.isCancel())
                return;
            if(request.mIncludeCallLog){
                // call logs
                ArrayList<LogManager.CallLogInfo> callLogs = LogManager.instance().getCalLogList(listener);
                // Here the argument order is reversed from backupArchive: the archive is compared
                // against the device to find the records to insert.
                ArrayList<LogManager.CallLogInfo> restoreCallLogs = LogManager.getCallLogsDifference(backupCallLogs, callLogs, listener);

                response.mTotalCallLog = backupCallLogs.size(); 
                response.mExistCallLog = backupCallLogs.size() - restoreCallLogs.size();
                response.mSucceededCallLog = LogManager.insertCallLogList(restoreCallLogs, listener);
            }
            if((listener != null && listener.isCancel()))
                return;
            if(request.mIncludeSMS){
                ArrayList<SMSManager.SMSInfo> smsList = SMSManager.instance().getSMSList(listener);
                ArrayList<SMSManager.SMSInfo> restoreSMSList = SMSManager.getSMSDifference(backupSMSList, smsList, listener);

                response.mTotalSMS = backupSMSList.size();
                response.mExistSMS = backupSMSList.size() - restoreSMSList.size();
                response.mSucceededSMS = SMSManager.insertSMSList(restoreSMSList, listener);

                // The conversation refresh runs only when at least one message was actually
                // inserted.
                if(response.mSucceededSMS > 0)
                    SMSManager.refreshSMSConversation(listener);
            }
        } catch (Exception ee) {
            ExceptionHandling.handleException(ee);
            response.mSucceedd = false;
            response.mErrorDescription = ee.getMessage();
        }
    }
    
    /**
     * Has the storage open the archive through an ArchiveReader, then parses the SMS reader and
     * the call-log reader, in that order, into the given lists. It returns false on a failed read,
     * a failed parse or any exception, and true on success or cancel. Callers pass a null list
     * only when that part's flag is false.
     */
    protected final static boolean getBackupList(BackupStorageInfo storageInfo, ArrayList<SMSManager.SMSInfo> smsList, ArrayList<LogManager.CallLogInfo> callLogs, boolean smsFlag, boolean callLogFlag, IBackupProgressListener listener){
        StorageBase.ArchiveReader archiveReader = new StorageBase.ArchiveReader();
        archiveReader.mIncludeCallLog = callLogFlag;
        archiveReader.mIncludeSms = smsFlag;
        try{
            // Clearing first means a failed or cancelled read never leaves entries from an earlier
            // call in the caller's lists.
            if(smsList != null)
                smsList.clear();
            if(callLogs != null)
                callLogs.clear();
            
            StorageBase storage = storageInfo.getStorage();
            storage.clearLastError();
            
            // On false, the storage's last error holds the reason, which callers turn into
            // ERROR_FAILED_READ.
            if(!storage.readFileBackup(storageInfo, archiveReader, listener))
                return false;
                
            // a cancelled read is not reported as a failure
            if(listener != null && listener.isCancel())
                return true;
                
            if(archiveReader.mSmsReader != null){
                if(!XMLExporter.getSMSListFromXML(archiveReader.mSmsReader, smsList, listener))
                    return false;
            }
            if(listener != null && listener.isCancel())
                return true;
            if(archiveReader.mCallLogReader != null){
                if(!XMLExporter.getCallLogsFromXML(archiveReader.mCallLogReader, callLogs, listener))
                    return false;
            }
            if(listener != null && listener.isCancel())
                return true;
        } catch (Exception ee) {
            ExceptionHandling.handleException(ee);
            return false;
        } finally {
            // Both readers are closed on every exit, including the early returns. An error on
            // close is handled here and does not change the result.
            try{
                if(archiveReader.mCallLogReader != null)
                    archiveReader.mCallLogReader.close();
                if(archiveReader.mSmsReader != null)
                    archiveReader.mSmsReader.close();
            } catch (Exception ee) {
                ExceptionHandling.handleException(ee);
            }   
        }
        return true;
    }
    
    /**
     * Lists the backup files for the storage info. onEnd is sent from the finally block, so the
     * listener sees it on failure as well. A null list is a failure; an empty list is a success
     * with no files.
     */
    public final static void getBackupFiles(final RequestOpBackup.Storage request, final ResponseOpBackup.GetFiles response, final IBackupProgressListener listener){
        try{
            if(request == null || request.mStorageInfo == null)
                BackupRestoreErrors.throwException(ErrorType.ERROR_INVALID_PARAM, null);
            if(listener != null)
                listener.onStart(TaskType.BACKUP_GETFILES);
            StorageBase storage = request.mStorageInfo.getStorage();
            storage.clearLastError();

            // The storage's list is stored in the response as returned.
            response.mBackupFiles = storage.getBackupFiles(request.mStorageInfo);
            if(response.mBackupFiles == null)
                BackupRestoreErrors.throwException(ErrorType.ERROR_FAILED_GETFILES, storage.getLastError());

        } catch (Exception ee) {
            ExceptionHandling.handleException(ee);
            response.mSucceedd = false;
            response.mErrorDescription = ee.getMessage();
        } finally{
            if(listener != null)
                listener.onEnd(TaskType.BACKUP_GETFILES);
        }
    }
    /**
     * Deletes the backup file named by the storage info; a false result from the storage becomes
     * ERROR_FAILED_DELETEFILE with its last error.
     */
    public final static void deleteBackupFiles(final RequestOpBackup.Storage request, final ResponseOpBackup response, final IBackupProgressListener listener){
		  try{
		  	if(request == null || request.mStorageInfo == null)
				BackupRestoreErrors.throwException(ErrorType.ERROR_INVALID_PARAM, null);
			if(listener != null)
				listener.onStart(TaskType.BACKUP_DELETEFILE);
		  	StorageBase storage = request.mStorageInfo.getStorage();
			storage.clearLastError();
		  	if(!storage.deleteBackupFile(request.mStorageInfo))
				BackupRestoreErrors.throwException(ErrorType.ERROR_FAILED_DELETEFILE, storage.getLastError());
		  } catch (Exception ee) {
			ExceptionHandling.handleException(ee);
			response.mSucceedd = false;
			response.mErrorDescription = ee.getMessage();
		 } finally{
			if(listener != null)
				listener.onEnd(TaskType.BACKUP_DELETEFILE); 
		  }
    }
    /**
     * Fills response.mSmsList from the archive's SMS part only; the call-log list is null and its
     * flag is false, so getBackupList never touches it.
     */
    public final static void getSmsList(final RequestOpBackup.Storage request, final ResponseOpBackup.GetSms response, final IBackupProgressListener listener){
        try{
            if(request == null || request.mStorageInfo == null)
                BackupRestoreErrors.throwException(ErrorType.ERROR_INVALID_PARAM, null);
            
            ContactManager.instance().refreshContactLookup();
            
            StorageBase storage = request.mStorageInfo.getStorage();
            storage.clearLastError();
                      
            if(!getBackupList(request.mStorageInfo, response.mSmsList, null, true, false, listener))
                BackupRestoreErrors.throwException(ErrorType.ERROR_FAILED_READ, storage.getLastError());
            
        } catch (Exception ee) {
            ExceptionHandling.handleException(ee);
            response.mSucceedd = false;
            response.mErrorDescription = ee.getMessage();
        }
    }
    
    /**
     * Same as getSmsList but for call logs: only the call-log part is parsed, into
     * response.mCallLogs.
     */
    public final static void getCallLogs(final RequestOpBackup.Storage request, final ResponseOpBackup.GetCallLog response, final IBackupProgressListener listener){
        try{
            if(request == null || request.mStorageInfo == null)
                BackupRestoreErrors.throwException(ErrorType.ERROR_INVALID_PARAM, null);
            
            ContactManager.instance().refreshContactLookup();
            
            StorageBase storage = request.mStorageInfo.getStorage();
            storage.clearLastError();
            
            if(!getBackupList(request.mStorageInfo, null, response.mCallLogs, false, true, listener))
                BackupRestoreErrors.throwException(ErrorType.ERROR_FAILED_READ, storage.getLastError());
            
        } catch (Exception ee) {
            ExceptionHandling.handleException(ee);
            response.mSucceedd = false;
            response.mErrorDescription = ee.getMessage();
        }
    }
    
    /**
     * Returns in the response a local file path for the backup. A phone backup gives its own path;
     * any other storage is copied into the app's external files directory under the same file
     * name, which needs mounted external storage.
     */
    public final static void downloadBackup(final RequestOpBackup.Storage request, final ResponseOpBackup.GetStream response, final IBackupProgressListener listener){
        InputStream is = null;
        FileOutputStream fout = null; 
        try{ 
            if(request == null || request.mStorageInfo == null)
                BackupRestoreErrors.throwException(ErrorType.ERROR_INVALID_PARAM, null);
            // a backup on the phone is used in place
            if(request.mStorageInfo.mStorageType == BackupStorageInfo.StorageType.STORAGE_PHONE){
                response.mStreamFilePath = new File(request.mStorageInfo.mFilePath, request.mStorageInfo.mFileName).getPath();
                return;
            }
            
            if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                BackupRestoreErrors.throwException(ErrorType.ERROR_EXTERNALSTORAGE_NOTAVAILABLE, null);
            
            StorageBase storage = request.mStorageInfo.getStorage();
            storage.clearLastError();
            
            is = storage.readBackupStream(request.mStorageInfo, listener);
            File extFile = new File(CallLogApplication.getAppContext().getExternalFilesDir(null), request.mStorageInfo.mFileName);
            // append is false, so an earlier download with the same file name is overwritten.
            fout = new FileOutputStream(extFile, false);    
            
            // Copies in chunks until read returns -1. For example, a 2500-byte stream is written
            // as 1024, 1024 and 452 bytes.
            byte[] buffer = new byte[1024];
            int readCount;
            while(true){
                readCount = is.read(buffer);
                if(readCount == -1)
                    break;
                fout.write(buffer, 0, readCount);
            }
            // Closing before the path is set means a caller never receives the path of a file
            // whose output is still open; the finally block closes it again.
            fout.close();
            response.mStreamFilePath = extFile.getPath();
            
        } catch (Exception ee) {
            ExceptionHandling.handleException(ee);
            response.mSucceedd = false;
            response.mErrorDescription = ee.getMessage();
        } finally {
            Utils.closeableClose(is);
            Utils.closeableClose(fout);
        }
    }
    
    /**
     * Inserts messages from a caller-supplied list instead of an archive, skipping those the
     * difference finds on the device. The counters follow restore: total is the list size and
     * existing is the list size minus the messages to insert.
     */
    public final static void restoreSmsList(final RequestOpBackup.SMSList request, final ResponseOpBackup.BackupRestore response, final IBackupProgressListener listener){
        try{
            if(request == null || request.mSmsList == null)
                BackupRestoreErrors.throwException(ErrorType.ERROR_INVALID_PARAM, null);
                
            ContactManager.instance().refreshContactLookup();
            
            ArrayList<SMSManager.SMSInfo> smsList = SMSManager.instance().getSMSList(listener);
            ArrayList<SMSManager.SMSInfo> restoreSMSList = SMSManager.getSMSDifference(request.mSmsList, smsList, listener);
            
            // The cancel check comes after the comparison and before any insert, so a cancelled
            // call changes nothing on the device.
            if(listener != null && listener.isCancel())
                return;
            
            response.mTotalSMS = request.mSmsList.size();
            response.mExistSMS = request.mSmsList.size() - restoreSMSList.size();
            response.mSucceededSMS = SMSManager.insertSMSList(restoreSMSList, listener);
            
            if(response.mSucceededSMS > 0)
                SMSManager.refreshSMSConversation(listener);
            
        } catch (Exception ee) {
            ExceptionHandling.handleException(ee);
            response.mSucceedd = false;
            response.mErrorDescription = ee.getMessage();
        }
    }
    
    /**
     * Does the same as restoreSmsList for call logs, using the caller's list and skipping entries
     * the difference finds on the device.
     */
    public final static void restoreCallLogs(final RequestOpBackup.CallLogs request, final ResponseOpBackup.BackupRestore response, final IBackupProgressListener listener){
        try{
            if(request == null || request.mCallLogs == null)
                BackupRestoreErrors.throwException(ErrorType.ERROR_INVALID_PARAM, null);
                
            ContactManager.instance().refreshContactLookup();
            
            ArrayList<LogManager.CallLogInfo> callLogs = LogManager.instance().getCalLogList(listener);
            ArrayList<LogManager.CallLogInfo> restoreCallLogs = LogManager.getCallLogsDifference(request.mCallLogs, callLogs, listener);
            
            if(listener != null && listener.isCancel())
                return;
            
            response.mTotalCallLog = request.mCallLogs.size();
            response.mExistCallLog = request.mCallLogs.size() - restoreCallLogs.size();
            response.mSucceededCallLog = LogManager.insertCallLogList(restoreCallLogs, listener);
            
        } catch (Exception ee) {
            ExceptionHandling.handleException(ee);
            response.mSucceedd = false;
            response.mErrorDescription = ee.getMessage();
        }
    }
    
     /**
      * Passes the ids straight to SMSManager for deletion; only a null id collection is rejected
      * here.
      */
     public final static void deleteSmsList(final RequestOpBackup.CollectionId request, final ResponseOpBackup response, final IBackupProgressListener listener){
         try{
             if(request == null || request.mIds == null)
                 BackupRestoreErrors.throwException(ErrorType.ERROR_INVALID_PARAM, null);
            
             SMSManager.instance().actionDeleteSmsList(request.mIds, listener);
       
        } catch (Exception ee) {
            ExceptionHandling.handleException(ee);
            response.mSucceedd = false;
            response.mErrorDescription = ee.getMessage();
        }
    }
    
    /**
     * Passes the ids straight to LogManager for deletion; as with SMS, only a null id collection
     * is rejected.
     */
    public final static void deleteCallLogs(final RequestOpBackup.CollectionId request, final ResponseOpBackup response, final IBackupProgressListener listener){
        try{
            if(request == null || request.mIds == null)
                BackupRestoreErrors.throwException(ErrorType.ERROR_INVALID_PARAM, null);

            LogManager.instance().actionDeleteLogs(request.mIds, listener);

        } catch (Exception ee) {
            ExceptionHandling.handleException(ee);
            response.mSucceedd = false;
            response.mErrorDescription = ee.getMessage();
        }
    }
}

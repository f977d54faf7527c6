/*
 * Keeps an in-memory list of SMS messages read from the Android SMS content provider, and offers
 * static helpers used for backup and restore: deleting, inserting and diffing message lists. A
 * lazily created singleton registers with DbMonitor for SMS content changes. Each change marks the
 * cache dirty and, when the GUI is registered, rebuilds it at once and sends a local refresh
 * broadcast. buildSMS compares the row count, newest date and newest type with mLastQuerySMS and
 * skips the rebuild when all three match. Progress listeners get onStart and onEnd around each
 * task, tagged with its TaskType.
 */
package com.elvefen.calllogsmsbackup.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.activity.CallLogApplication;
import com.elvefen.calllogsmsbackup.backup.IBackupProgressListener;
import com.elvefen.calllogsmsbackup.backup.IBackupProgressListener.TaskType;
import com.elvefen.calllogsmsbackup.settings.AppSettings.RefreshManagerDef;
import com.elvefen.calllogsmsbackup.util.ComponentConnector;
import com.elvefen.calllogsmsbackup.util.ExceptionHandling;
import com.elvefen.calllogsmsbackup.util.SplitParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class SMSManager implements DbMonitor.DataChangeCallback {
    /**
     * Created on first instance() call and then reused for the whole process.
     */
    static SMSManager sInstance = null;

    /**
     * Synchronized so that two threads making the first call concurrently cannot each construct an
     * instance.
     */
    public static final synchronized SMSManager instance() {
        if (sInstance == null) {
            sInstance = new SMSManager();
        }
        return sInstance;
    }

    /**
     * DbMonitor.instance() is called before initialize(), so the monitor exists when this object
     * registers as its observer.
     */
    protected SMSManager() {
        //make sure contact manager is initialzed.
        ContactManager.instance();
        DbMonitor.instance();
        
        initialize();
    }

    /**
     * Subscribes only to SMS_CONTENT_CHANGE, so onDataChange receives no other kinds of changes;
     * the result is always true.
     */
    protected boolean initialize() {
        DbMonitor.instance().registerObserver(this,
                DbMonitor.DataChange.SMS_CONTENT_CHANGE);
        
        return true;
    }

    /**
     * Starts true so the first getSMSList() call builds the list. buildSMS clears it before
     * querying.
     */
    boolean mSMSDirty = true;
    
    /**
     * Snapshot of the last changed query (row count, newest date, newest type) that buildSMS
     * checks to detect an unchanged provider.
     */
    final QueryInfo mLastQuerySMS = new QueryInfo();
    
    /**
     * One provider row. Each Integer field is null when its column was NULL in the cursor.
     */
    static public class SMSInfo
    {
        public final int mId;
        public final long mDateLong;
        public final String mNumber;
        public final String mBody;
        public final Integer mContactId;
        public final Integer mProtocol;
        public final Integer mType;
        public final Integer mStatus;
        public final Integer mIsRead;
        public final Integer mIsSeen;
        public final Integer mIsLoked;
        
        /**
         * Codes of the provider's type column. MESSAGE_TYPE_ALL (0) also serves in QueryInfo and
         * buildSMS as the value for a row whose type is NULL.
         */
        public class  SMSType {
            public static final int MESSAGE_TYPE_ALL    = 0;
            public static final int MESSAGE_TYPE_INBOX  = 1;
            public static final int MESSAGE_TYPE_SENT   = 2;
            public static final int MESSAGE_TYPE_DRAFT  = 3;
            public static final int MESSAGE_TYPE_OUTBOX = 4;
            public static final int MESSAGE_TYPE_FAILED = 5; // for failed outgoing messages
            public static final int MESSAGE_TYPE_QUEUED = 6; // for messages to send later
        }
        /**
         * Filled lazily by getContactInfo and replaced whenever the cached entry reports itself
         * dirty.
         */
        protected ContactManager.ContactInfo mContactInfo = null;
        
        /**
         * An empty number is stored as the localized unknown-contact text, and a private number as
         * the private-number text. Those texts, not the raw address, then take part in
         * getSMSDifference matching and are written as the address by insertSMS.
         */
        public SMSInfo(final int id,final long dateLong,  final String number, final String body,
                final Integer contactId, final Integer protocol, final Integer type, 
                final Integer status, final Integer read, final Integer seen, final Integer locked)
        {
            mId = id;
            mDateLong = dateLong;
            if (TextUtils.isEmpty(number)) {
                mNumber = CallLogApplication.getAppContext().getString(R.string.contact_unknown);
            } else if (ContactManager.ContactInfo.IsPrivateNumber(number)) {
                mNumber = CallLogApplication.getAppContext().getString(R.string.private_number);
            } else {
                mNumber = number;
            }
            mBody = body;
            mContactId = contactId;
            mProtocol = protocol;
            mType = type;
            mStatus = status;
            mIsRead = read;
            mIsSeen = seen;
            mIsLoked = locked;
        }

        /**
         * get contact information, reloading it when missing or dirty
         */
        public final ContactManager.ContactInfo getContactInfo()
        {
            if (mContactInfo == null) {
                mContactInfo = ContactManager.instance().getContactInfo(mNumber);
            } else if (mContactInfo.isDirty()) {
                mContactInfo = ContactManager.instance().getContactInfo(mNumber);
            }
            return mContactInfo;
        }
        
        /**
         * Returns an empty string, never null, when no contact is found, the id is NO_CONTACT_ID,
         * or the name is empty.
         */
        public final String getContactName() {
            final ContactManager.ContactInfo contInfo = getContactInfo();
            if ((contInfo != null) && (contInfo.mContactId != ContactManager.ContactInfo.NO_CONTACT_ID) && !TextUtils.isEmpty(contInfo.mContactName)) {
                return contInfo.mContactName;
            }
            
            return "";
        }

        /**
         * A null type counts as neither incoming nor outgoing.
         */
        public final boolean isIncoming() {
            return (mType != null ) && (mType.intValue() == SMSInfo.SMSType.MESSAGE_TYPE_INBOX);
        }

        /**
         * Both sent and outbox count as outgoing. Draft, failed and queued messages are neither
         * incoming nor outgoing.
         */
        public final boolean isOutgoing() {
            return (mType != null ) && ((mType.intValue() == SMSInfo.SMSType.MESSAGE_TYPE_OUTBOX) || 
                    (mType.intValue() == SMSInfo.SMSType.MESSAGE_TYPE_SENT));
        }

        
    }
    

    /**
     * Column names and URIs of the platform SMS provider. thread_id is only used to look up draft
     * recipients.
     */
    protected class SMSDataCols {
        /**
         * The trailing slash lets actionDeleteSms append a row id and refreshSMSConversation
         * append a path directly.
         */
        public static final String SMS_CONTENT_URI = "content://sms/";
        public static final String THREAD_CONTENT_URI = "content://mms-sms/conversations";
        public static final String id = "_id";
        public static final String date = "date";
        public static final String address = "address";
        public static final String body = "body";
        public static final String person = "person";
        public static final String protocol = "protocol";
        public static final String type = "type";
        public static final String status = "status";
        public static final String read = "read";
        public static final String seen = "seen";
        public static final String locked = "locked";
        public static final String thread = "thread_id";
    }
	
    /**
     * Sorts newest first. It compares with relational operators rather than subtracting, so long
     * dates never overflow an int result. Example: dates 200 and 100 give -1, so 200 comes first.
     */
    public static class SMSDateDescComparator implements Comparator<SMSInfo> {
		public int compare(final SMSInfo o1, final SMSInfo o2) {
			if (o1.mDateLong == o2.mDateLong) {
				return 0;
			} else if (o1.mDateLong > o2.mDateLong) {
				return -1;
			} else {
				return 1;
			}
		}
	}


    /**
     * The cached rows in provider order, newest first. It is cleared and refilled in place, so
     * views returned earlier see every rebuild.
     */
    ArrayList<SMSInfo> mSMSList = new ArrayList<SMSInfo>();
        
    /**
     * Rebuilds only when dirty. The unmodifiable wrapper is a live view of mSMSList, not a
     * snapshot.
     */
    public final Collection<SMSInfo> getSMSList() {
        if (mSMSDirty) {
            buildSMS();
        }
        
        return Collections.unmodifiableCollection(mSMSList);
    }

    /**
     * Always queries the provider and returns the mutable internal list itself, so callers share
     * it with the cache.
     */
    public final ArrayList<SMSInfo> getSMSList(final IBackupProgressListener listener) {
        if (listener != null) {
            listener.onStart(TaskType.SMS_QUERY);
        }
        
        // a count no query gives, so flag changes (read, locked) are picked up too
        mLastQuerySMS.mLastCount = -1;
        buildSMS();
        
        if (listener != null) {
            listener.onEnd(TaskType.SMS_QUERY);
        }
        
        return mSMSList;
    }
    
    /**
     * Uses a bit test, so a notification that combines several change flags still triggers the SMS
     * handling.
     */
    @Override
    public void onDataChange(int dataChange) {
        if ((dataChange & DbMonitor.DataChange.SMS_CONTENT_CHANGE) != 0) {
            handleSMSChanged();
        }
    }
    
    /**
     * The dirty flag is set first, so when no GUI is registered the next getSMSList() call
     * rebuilds lazily. Otherwise the list is rebuilt now, and a broadcast goes out only if
     * buildSMS reports a change.
     */
    protected void handleSMSChanged() {
        setDirty(true);
        
        if (ComponentConnector.instanceSms().isGUIRegisteredChange()) {
            if (buildSMS()) {
                Context ctx = CallLogApplication.getAppContext();
                Intent intent = new Intent(RefreshManagerDef.ACTION_REFRES);
                intent.putExtra(RefreshManagerDef.ACTION_REFRESH_EXTRA_TYPE, RefreshManagerDef.ACTION_REFRESH_EXTRA_SMS);
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
            }
        }
		
        
    }
    
    public void setDirty(boolean dirty) {
        mSMSDirty = dirty;
    }

    /**
     * Returns true when mSMSList was refilled or emptied, and false when nothing changed or an
     * exception was handled. The dirty flag is cleared before the query, so a failed query does
     * not leave the cache marked dirty.
     */
    protected boolean buildSMS() {
        mSMSDirty = false;

        Cursor smsCur = null;
        try {
        	String []projection = new String[] 
        	{ 
        		SMSDataCols.id,
        		SMSDataCols.date,
        		SMSDataCols.address,
        		SMSDataCols.body,
        		SMSDataCols.person,
        		SMSDataCols.protocol,
        		SMSDataCols.type,
        		SMSDataCols.status,
        		SMSDataCols.read,
        		SMSDataCols.seen,
        		SMSDataCols.locked,
        	        SMSDataCols.thread
        	   };
            
        	// Newest first, so the first row carries the newest date and type that the change
        	// check compares.
        	String sortOrder = SMSDataCols.date + " desc";
        	final Context ctx = CallLogApplication.getAppContext();
                        
        	smsCur = ctx.getContentResolver().query(Uri.parse(SMSDataCols.SMS_CONTENT_URI),
                        projection, null, null, sortOrder);
    		
    		// A null cursor is treated like an empty provider. The result is true only if there
    		// was something to clear.
    		if (smsCur == null) {
    		    if (mSMSList.size() > 0) {
    		        mSMSList.clear();
    		        return true;
    		    } else {
    		        //no sms now and none before.
                        return false;
    		    }
    		}
        	
                final int count = smsCur.getCount();
                // An empty result resets the snapshot to the QueryInfo defaults. Since no query
                // returns -1 rows, the next non-empty query always rebuilds.
                if (count == 0) {
                    mLastQuerySMS.mLastCount = -1;
                    mLastQuerySMS.mlLastDate = 0;
                    mLastQuerySMS.mType = SMSInfo.SMSType.MESSAGE_TYPE_ALL;
                    if (mSMSList.size() > 0) {
                        mSMSList.clear();
                        return true;
                    } else {
                        return false;
                    }
                }
                
        	int id_idx = smsCur.getColumnIndex(SMSDataCols.id);
    		int date_idx = smsCur.getColumnIndex(SMSDataCols.date);
    		int address_idx = smsCur.getColumnIndex(SMSDataCols.address);
    		int body_idx = smsCur.getColumnIndex(SMSDataCols.body);
    		int person_idx = smsCur.getColumnIndex(SMSDataCols.person);
    		int protocol_idx = smsCur.getColumnIndex(SMSDataCols.protocol);
    		int type_idx = smsCur.getColumnIndex(SMSDataCols.type);
    		int status_idx = smsCur.getColumnIndex(SMSDataCols.status);
    		int read_idx = smsCur.getColumnIndex(SMSDataCols.read);
    		int seen_idx = smsCur.getColumnIndex(SMSDataCols.seen);
    		int locked_idx = smsCur.getColumnIndex(SMSDataCols.locked);
                int thread_idx = smsCur.getColumnIndex(SMSDataCols.thread);
                        		
    		boolean isFirstRow = true;

    		while (smsCur.moveToNext()) {
    		    long currentSMSDate = smsCur.getLong(date_idx);
    		    
    		    // The type is read before the first-row check because the check needs it.
    		    Integer type = null;
                        if (!smsCur.isNull(type_idx)) {
                            type = smsCur.getInt(type_idx);
                        }

    			//need to check change status. just check count is not enough.
    			if (isFirstRow) {
    			    //first row need to check if changed to stop building sms.
    			    int currentSMSType = SMSInfo.SMSType.MESSAGE_TYPE_ALL;
    			    if (type != null) {
    			        currentSMSType = type;
    			    }
    				isFirstRow = false;
    				// Example: the snapshot holds 50 rows, newest date D and type 1, and a new
    				// query returns 50 rows whose newest is D with type 1. The method returns
    				// false and keeps the old list. A change that leaves all three values equal,
    				// such as a read flag on an older message, is only seen when mLastCount is
    				// first forced to -1.
    				if ((count != mLastQuerySMS.mLastCount) || (currentSMSDate != mLastQuerySMS.mlLastDate) 
    				    || (currentSMSType != mLastQuerySMS.mType)){
    					// The list is cleared only after a change is confirmed, so the unchanged
    					// path keeps the previous rows intact.
    					mSMSList.clear();
    					mLastQuerySMS.mLastCount = count;
    					mLastQuerySMS.mlLastDate = currentSMSDate;
                                        mLastQuerySMS.mType = currentSMSType;
    				} else {
    				    //no sms change.
    				    return false;
    				}
    			}

    			String number = null;
    			String body = null;
    			Integer contactId = null;
    			Integer protocol = null;
    			Integer status = null;
    			Integer read = null;
    			Integer seen = null;
    			Integer locked = null;
    			
    			if (!smsCur.isNull(address_idx)) {
    				number = smsCur.getString(address_idx);
    			}

    			if (!smsCur.isNull(body_idx)) {
    				body = smsCur.getString(body_idx);
    			}
    			
    			if (!smsCur.isNull(person_idx)) {
    				contactId = smsCur.getInt(person_idx);
    			}

    			if (!smsCur.isNull(protocol_idx)) {
    				protocol = smsCur.getInt(protocol_idx);
    			}
    			
    			if(!smsCur.isNull(status_idx)) {
    				status = smsCur.getInt(status_idx);
    			}
    			
    			if(!smsCur.isNull(read_idx)) {
    				read = smsCur.getInt(read_idx);
    			}
    			
    			if(!smsCur.isNull(seen_idx)) {
    				seen = smsCur.getInt(seen_idx);
    			}
    			
    			if(!smsCur.isNull(locked_idx)) {
    				locked = smsCur.getInt(locked_idx);
    			}
    			
                        if (TextUtils.isEmpty(number)) {
                            //no address for draft. need to find it in thread.
                            if (type != null && type.intValue() == SMSInfo.SMSType.MESSAGE_TYPE_DRAFT) {
                                // The thread id is read only for drafts with an empty address. If
                                // no number is found, the SMSInfo constructor substitutes the
                                // unknown-contact text.
                                number = getDraftNumber(smsCur.getInt(thread_idx));
                            }
                        }
    			SMSInfo smsInfo = new SMSInfo(smsCur.getInt(id_idx) , currentSMSDate, 
    					number,
    					body,
    					contactId,
    					protocol,
    					type,
    					status,
    					read,
    					seen,
    					locked);
    			mSMSList.add(smsInfo);
    		}
            // Reached only after the first-row check found a change and every remaining row was
            // appended.
            return true;
        } catch (Exception e) {
            ExceptionHandling.handleException(e);
            return false;
        } finally {
            if (null != smsCur) {
    	        smsCur.close();
    	    }
        }
    }
    
    /**
     * Resolves a draft's address in two lookups. The first reads the space-separated recipient_ids
     * of the thread. The second reads the canonical address of the first id. Example: recipients
     * "12 15" lead to a query for _id = 12. Returns null for a null thread, no matching row, empty
     * recipients, or a handled exception.
     */
    protected final String getDraftNumber(final Integer thread){
        if (thread == null) {
            return null;
        }
        
        String number = null;
        Cursor cursor = null;
        try { 
            Context ctx = CallLogApplication.getAppContext();

            cursor = ctx.getContentResolver().query(Uri.parse(SMSDataCols.THREAD_CONTENT_URI+"?simple=true"),
                    new String[] {"recipient_ids"}, SMSDataCols.id + " = " + thread, null, null);

            String recipients = null;
            if (cursor.moveToNext()) {
                recipients = cursor.getString(cursor.getColumnIndex("recipient_ids"));
            }
            // The cursor is closed and nulled here so the finally block does not close it twice
            // when the variable is reused for the second query.
            cursor.close();
            cursor = null;

            if (!TextUtils.isEmpty(recipients)) {
                // Only the first recipient is used, so a draft addressed to several people yields
                // a single number.
                String[] recipientIds = recipients.split(" ");
                if (recipientIds.length != 0 && !TextUtils.isEmpty(recipientIds[0])) {
                    cursor = ctx.getContentResolver().query(Uri.parse("content://mms-sms/canonical-addresses"),
                            new String[] {SMSDataCols.address}, SMSDataCols.id + " = " + recipientIds[0], null, null);
                    if (cursor.moveToNext()) {
                        number = cursor.getString(cursor.getColumnIndex(SMSDataCols.address));
                    }
                    cursor.close();
                    cursor = null;
                }
            }
        } catch (Exception e) {
            ExceptionHandling.handleException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }        
                
        return number;
    }

    
    /**
     * Deletes the given ids in chunks and adds up the row counts the provider reports. Progress is
     * reported after each chunk against ids.size(). Every return inside the try still reaches the
     * finally block, so onEnd(SMS_DELETE) follows every onStart. The result is 0 for null or empty
     * ids or an immediate cancel.
     */
    public final int actionDeleteSmsList(final Collection<Integer> ids, IBackupProgressListener pl)
    {
        int delCount = 0;
        try {
            if (pl != null) {
                pl.onStart(TaskType.SMS_DELETE);
                if (pl.isCancel()) { return delCount; }
            }
            
            final Context ctx = CallLogApplication.getAppContext();
            if (ids == null || ids.size() == 0) { return delCount; }

            if (pl != null) {
                pl.onProgress(TaskType.SMS_DELETE, 0,
                        ids.size());
            }

            // Each chunk supplies the placeholder text for the IN clause and the matching
            // selection arguments.
            for (SplitParam.ParamChunk param : SplitParam.split(ids)) {
                delCount += ctx.getContentResolver().delete(
                        Uri.parse(SMSDataCols.SMS_CONTENT_URI), String.format("%s IN (%s)", SMSDataCols.id, param.getParameters()), param.getValues());
                if (pl != null) {
                    pl.onProgress(TaskType.SMS_DELETE,
                            delCount, ids.size());
                    if (pl.isCancel()) {
                        // The finally block still sends onEnd(SMS_DELETE) on cancel. The conversation
                        // refresh is skipped, though.
                        return delCount;
                    }
                }
            }
            
            
            
            // only notify when needed.            
            if (delCount > 0) {
                  // Conversations are refreshed only when at least one row was deleted. This nests
                  // SMS_REFRESH start and end calls inside the SMS_DELETE task.
                  refreshSMSConversation(pl);
            }

        } catch (Exception e) {
            ExceptionHandling.handleException(e);
        } finally {
            if (pl != null) {
                pl.onEnd(TaskType.SMS_DELETE);
            }
        }

        return delCount;
    }    
	

    /**
     * 
     * @notes: does not invalidate caches.
     */
    public final boolean actionDeleteSms(final int id) {
    	boolean suc = false;
    	
    	final Context ctx = CallLogApplication.getAppContext();
        
         try {
            if (ctx.getContentResolver().delete(
                     Uri.parse(SMSDataCols.SMS_CONTENT_URI + id), null, null) > 0) {
                 suc = true;
            }
         } catch (Exception e) {
             ExceptionHandling.handleException(e);
         }
         
                
        return suc;
    }   
    
    
    /**
     * Issues a delete on the conversations/-1 path of the SMS URI. The result is true when that
     * call does not throw. The inner catch handles provider errors, and the outer try ensures
     * onEnd(SMS_REFRESH) is sent even after a cancel return.
     */
    public static final boolean refreshSMSConversation(IBackupProgressListener pl)
    {
        boolean suc = false;
        try {
            
            if (pl != null) {
                pl.onStart(TaskType.SMS_REFRESH);
                if (pl.isCancel()) { return suc; }
            }

            
            try {

                Context ctx = CallLogApplication.getAppContext();

                ctx.getContentResolver().delete(Uri.parse(SMSDataCols.SMS_CONTENT_URI + "conversations/-1"), null,
                        null);
                suc = true;

                
            } catch (Exception e) {
                ExceptionHandling.handleException(e);
            }
        } catch (Exception e) {
            ExceptionHandling.handleException(e);
        } finally {
            if (pl != null) {
                pl.onEnd(TaskType.SMS_REFRESH);
            }
        }
    	
        return suc;
    }    
    
  

	/**
	 * Returns the messages of mainList that have no counterpart in subList. A counterpart has the
	 * same date and an equal number. Both lists must be sorted newest first, as buildSMS produces
	 * them, because the sub index only moves forward. Example: main dates [300,200,100] against
	 * sub [300,150] with matching numbers at 300 gives [200,100]. A null or empty subList returns
	 * mainList itself, not a copy.
	 */
	public final static ArrayList<SMSInfo> getSMSDifference(final ArrayList<SMSInfo> mainList,
	        final ArrayList<SMSInfo> subList
			, final IBackupProgressListener listener) {
		
		
		final ArrayList<SMSInfo> smsDiff = new ArrayList<SMSInfo>();

		try {
            if (listener != null) {
                listener.onStart(TaskType.SMS_MERGE);
            }
			
            if (subList == null || subList.size() == 0) {
                return mainList;
            }
            
            int subIndex = 0;
	        for (SMSInfo mainInfo : mainList) {  
	          
	        	// Once subList is exhausted, every remaining main message is older than all sub
	        	// entries and counts as new.
	        	if (subIndex >= subList.size()) {
	        		//additional sms.
	        		smsDiff.add(mainInfo);
	        		
	        		continue;
	        	}
	        	
	          // Skips sub entries newer than the current main message. Since both lists are
	          // descending, the skipped entries can never match a later main message.
	          while (subIndex < subList.size() && mainInfo.mDateLong < (subList.get(subIndex).mDateLong)) {
	        	  subIndex++;
	          } //find subindex greater than or equals to mainIndex 
	          
	          //no subIndex >= mainIndex and subIndex not exist, so it's new sms that should backup.
	          if (subIndex >= subList.size()) {
	        	  smsDiff.add(mainInfo);
	        	  continue;
	          }

	          // The first sub entry that is not newer has a different date, so no sub entry shares
	          // this date.
	          if (mainInfo.mDateLong != subList.get(subIndex).mDateLong) {
	        	  smsDiff.add(mainInfo);
	        	  continue;
	          }
	          
	          //compare same date main and sub.
	          boolean isFound = false;
	          // A separate cursor scans the run of equal dates without moving subIndex. Several
	          // main messages with one timestamp can each search the whole run.
	          int findSubIndex = subIndex;
	          while (findSubIndex < subList.size()) {
	        	  if (subList.get(findSubIndex).mDateLong != mainInfo.mDateLong) {
	        		  break;
	        	  }
	        	  // A null number matches only a null number, and otherwise numbers must be equal
	        	  // strings.
	        	  if (mainInfo.mNumber == null) {
	        		  if ((subList.get(findSubIndex).mNumber == null) ) {
	        			  isFound = true;
		        		  break;  		  
	        		  }
	        	  } else if (mainInfo.mNumber.equals(subList.get(findSubIndex).mNumber)) {
	        		  isFound = true;
	        		  break;
	        	  }
	        	  
	        	  findSubIndex++;
	          }
	          
	          if (!isFound) {
	        	  smsDiff.add(mainInfo);
	          }
	        }
		} catch (Exception e) {
		    ExceptionHandling.handleException(e);
		} finally {
		    if (listener != null) {
		        listener.onEnd(TaskType.SMS_MERGE);
		    }
		}
        

        return smsDiff;
	}
	
    /**
     * Only non-null fields are put into the values, so the provider applies its own defaults for
     * the rest. The result is true when insert() does not throw; the returned Uri is not checked.
     */
    public static final boolean insertSMS(final SMSInfo smsInfo)
    {
    	boolean suc  = false;
    	try {
            Context ctx = CallLogApplication.getAppContext();
            
            ContentValues values = new ContentValues();
            values.put(SMSDataCols.date, smsInfo.mDateLong);
            if (smsInfo.mNumber != null) {
                values.put(SMSDataCols.address, smsInfo.mNumber);
            }
            
            // The person column comes from a fresh contact lookup by mNumber, not from the stored
            // mContactId.
            if (smsInfo.getContactInfo().mContactId != ContactManager.ContactInfo.NO_CONTACT_ID) {
                values.put(SMSDataCols.person, smsInfo.getContactInfo().mContactId);
            }
            
            if (smsInfo.mBody != null) {
                values.put(SMSDataCols.body, smsInfo.mBody);
            }
            
            if (smsInfo.mProtocol != null) {
                values.put(SMSDataCols.protocol, smsInfo.mProtocol);
            }
            
            if (smsInfo.mType != null) {
                values.put(SMSDataCols.type, smsInfo.mType);
            }
            
            if (smsInfo.mStatus != null) {
                values.put(SMSDataCols.status, smsInfo.mStatus);
            }
            
            if (smsInfo.mIsRead != null) {
                values.put(SMSDataCols.read, smsInfo.mIsRead);
            }
            
            if (smsInfo.mIsSeen != null) {
                values.put(SMSDataCols.seen, smsInfo.mIsSeen);
            }
            
            if (smsInfo.mIsLoked != null) {
                values.put(SMSDataCols.locked, smsInfo.mIsLoked);
            }
            ctx.getContentResolver().insert(Uri.parse(SMSDataCols.SMS_CONTENT_URI),
                values);
            
    		suc = true;
    	} catch (Exception e) {
    	    ExceptionHandling.handleException(e);
    	}
    	
    	return suc;
    }
  
	
    /**
     * Inserts each message and returns how many succeeded. A null list returns 0 before the
     * listener is started. On cancel it returns right after the current item without calling
     * onEnd, while a full run ends with onEnd(SMS_INSERT).
     */
    public static final int insertSMSList(final ArrayList<SMSInfo> smsList,
            final IBackupProgressListener pl) {
        int insertedCount = 0;
        if (smsList == null) {
            return insertedCount;
        }

        if (pl != null) {
            pl.onStart(TaskType.SMS_INSERT);
            if (pl.isCancel()) {
                return insertedCount;
            }
        }
        int progressCount = 0;
        int totalCount = smsList.size();
   
        if (pl != null) {
            pl.onProgress(TaskType.SMS_INSERT, progressCount,
                    totalCount);
        }
        
        //need to insert sms from latest order
        for (int i = smsList.size() - 1;
        		i >=0; 
        		i--) {
            // insertedCount counts successful inserts. progressCount counts attempts and drives progress only
            // when a listener is present.
            if (SMSManager.insertSMS(smsList.get(i))) {
                insertedCount++;
            }
            
            if (pl != null) {
                progressCount++;
                pl.onProgress(TaskType.SMS_INSERT, progressCount,
                        totalCount);
                if (pl.isCancel()) {
                    return insertedCount;
                }
            }
        }

        
        if (pl != null) {
            pl.onEnd(TaskType.SMS_INSERT);
        }
        return insertedCount;
    }

    /**
     * Defaults equal the values buildSMS resets to after an empty query. A count of -1 never
     * matches a real row count, which forces a rebuild.
     */
    class QueryInfo {
        public int mLastCount = -1;
        public long mlLastDate = 0;
        public int mType = SMSInfo.SMSType.MESSAGE_TYPE_ALL;
    }


}

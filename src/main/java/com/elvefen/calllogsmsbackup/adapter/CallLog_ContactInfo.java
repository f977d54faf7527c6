/*
 * Gathers the call and message history of one phone number and totals it into a Statistics object.
 * The caller sets the number and its cached name through setData, then calls refresh. refresh
 * resolves the contact through ContactManager and walks every log from
 * ComponentConnector.instanceLog(). It keeps the logs whose contact key matches and counts them by
 * type and direction. While mStatisticsForContact is true, logs of other contacts add only to the
 * incoming and outgoing totals. While it is false, every log is kept and counted as if it matched.
 * getContactName and getContactPhoto read the contact found by the latest refresh.
 */
package com.elvefen.calllogsmsbackup.adapter;

import android.graphics.Bitmap;

import com.elvefen.calllogsmsbackup.core.ContactManager;
import com.elvefen.calllogsmsbackup.core.ContactManager.ContactInfo;
import com.elvefen.calllogsmsbackup.core.ImageCache;
import com.elvefen.calllogsmsbackup.core.LogManager;
import com.elvefen.calllogsmsbackup.core.LogManager.CallLogInfo.CallDirection;
import com.elvefen.calllogsmsbackup.util.ComponentConnector;
import com.elvefen.calllogsmsbackup.util.GUIWrapperUtil;

import java.util.ArrayList;
import java.util.Collection;

//----------------------------------------------------------------------------------------------------
// CLASS:     CallLog_ContactInfo
//----------------------------------------------------------------------------------------------------
public final class CallLog_ContactInfo {
    /**
     * Counters that refresh rebuilds on every call. It is an inner class, so each instance belongs
     * to one CallLog_ContactInfo.
     */
    public final class Statistics {
        /**
         * After refresh this equals incoming plus outgoing plus missed calls; rejected calls are
         * not part of it.
         */
        public int mNumberPhones;
        /**
         * Sums incoming and outgoing call durations only; missed and rejected calls add nothing.
         */
        public int mDurationPhones;
        public int mNumberPhonesIncoming;
        public int mDurationPhonesIncoming;
        public int mNumberPhonesOutgoing;
        public int mDurationPhonesOutgoing;
        public int mNumberPhonesMissed;
        public int mNumberPhonesRejected;
        public int mNumberMessages;
        public int mNumberMessagesIncoming;
        public int mNumberMessagesOutgoing;

        /**
         * Records the longest single incoming call: its duration, the contact name and the date.
         * They stay 0 and "" when no incoming call lasted longer than zero.
         */
        public int mLongerIncomingDurationTime;
        public String mLongerIncomingDurationName;
        public long mLongerIncomingDurationDate;
        public int mLongerOutgoingDurationTime;
        public String mLongerOutgoingDurationName;
        public long mLongerOutgoingDurationDate;

        /**
         * Count incoming and outgoing entries of both phone and message logs. While
         * mStatisticsForContact is true, they also count logs of other contacts, so they can
         * exceed the per-contact counters.
         */
        public int mTotalIncoming;
        public int mTotalOutgoing;

        //----------------------------------------------------------------------------------------------------
        public Statistics() {
            // Calls clear so a new object starts in the same state as one that has just been
            // reset.
            clear();
        }

        //----------------------------------------------------------------------------------------------------
        public void clear() {
            mNumberPhones = 0;
            mDurationPhones = 0;
            mNumberPhonesIncoming = 0;
            mDurationPhonesIncoming = 0;
            mNumberPhonesOutgoing = 0;
            mDurationPhonesOutgoing = 0;
            mNumberPhonesMissed = 0;
            mNumberPhonesRejected = 0;
            mNumberMessages = 0;
            mNumberMessagesIncoming = 0;
            mNumberMessagesOutgoing = 0;
            mLongerIncomingDurationTime = 0;
            mLongerIncomingDurationName = "";
            mLongerIncomingDurationDate = 0;
            mLongerOutgoingDurationTime = 0;
            mLongerOutgoingDurationName = "";
            mLongerOutgoingDurationDate = 0;
            mTotalIncoming = 0;
            mTotalOutgoing = 0;
        }
    }

    //----------------------------------------------------------------------------------------------------
    // MEMBERS
    //----------------------------------------------------------------------------------------------------
    private String mNumber = "";
    private String mCacheName = "";
    /**
     * A placeholder contact with every NO_ id, so getContactInfo, getContactName and
     * getContactPhoto have something to read before the first refresh.
     */
    private ContactManager.ContactInfo mContactInfo = new ContactManager.ContactInfo("", ContactInfo.NO_CONTACT_ID, "", ContactInfo.NO_PHOTO_ID, ContactInfo.NO_RAWCONTACT_ID, ContactInfo.NO_PHONE_TYPE);
    /**
     * The same list object is cleared and refilled by each refresh, so a reference taken from
     * getCallLogs sees the new contents.
     */
    private ArrayList<LogManager.CallLogInfo> mCallLogs = new ArrayList<LogManager.CallLogInfo>();
    private Statistics mStatistics = new Statistics();

    /**
     * Defaults to true, which limits kept logs to the resolved contact.
     */
    private boolean mStatisticsForContact = true;

    //----------------------------------------------------------------------------------------------------
    public CallLog_ContactInfo() {
    }

    //----------------------------------------------------------------------------------------------------
    public final void setData(String number, String cacheName) {
        // Only stores the values. Logs, statistics and the resolved contact still describe the
        // previous number until refresh runs.
        mNumber = number;
        mCacheName = cacheName;
    }

    //----------------------------------------------------------------------------------------------------
    public final String getNumber() {
        return mNumber;
    }

    //----------------------------------------------------------------------------------------------------
    public final ContactManager.ContactInfo getContactInfo() {
        return mContactInfo;
    }

    //----------------------------------------------------------------------------------------------------
    public final ArrayList<LogManager.CallLogInfo> getCallLogs() {
        // Returns the live list, not a copy; the next refresh replaces its contents.
        return mCallLogs;
    }

    //----------------------------------------------------------------------------------------------------
    public final Statistics getStatistics() {
        return mStatistics;
    }

    //----------------------------------------------------------------------------------------------------
    public final void setStatisticsForContact(boolean value) {
        // Takes effect on the next refresh; the current statistics are not recomputed.
        mStatisticsForContact = value;
    }

    //----------------------------------------------------------------------------------------------------
    public final boolean getStatisticsForContact() {
        return mStatisticsForContact;
    }

    //----------------------------------------------------------------------------------------------------
    public final void refresh() {
        // The contact is resolved first because its key is what every log below is matched
        // against.
        mContactInfo = ContactManager.instance().getContactInfo(mNumber);
        final String contactKey = mContactInfo.getKey();

        // Both are emptied before the loop, so calling refresh twice does not double the lists or
        // the counts.
        mCallLogs.clear();
        mStatistics.clear();

        int duration;
        final Collection<LogManager.CallLogInfo> callLogs = ComponentConnector.instanceLog().getCallLogs();
        for (LogManager.CallLogInfo callLogInfo : callLogs) {
            // Logs are matched to the person by contact key, ignoring case, not by the raw number.
            if (!callLogInfo.getContactInfo().getKey().equalsIgnoreCase(contactKey)) {
                // With the flag on, a log from someone else raises only the incoming or outgoing
                // total, and is then skipped. Other directions add nothing. With the flag off, the
                // log falls through and is kept and counted like a match.
                if (mStatisticsForContact) {
                    // keep only phones & messages activities of the same person
                    switch (callLogInfo.mDirection) {
                        case CallDirection.INCOMING:
                            ++mStatistics.mTotalIncoming;
                            break;
                        case CallDirection.OUTGOING:
                            ++mStatistics.mTotalOutgoing;
                            break;
                    }
                    continue;
                }
            }

            // add log phone
            mCallLogs.add(callLogInfo);

            // The phone test and the message test are separate ifs, not else-if, so a type that
            // passed both would be counted in both blocks.
            if (LogManager.CallLogInfo.isPhoneType(callLogInfo.mType)) {
                switch (callLogInfo.mDirection) {
                    case CallDirection.INCOMING:
                        ++mStatistics.mTotalIncoming;
                        ++mStatistics.mNumberPhonesIncoming;
                        mStatistics.mDurationPhonesIncoming += callLogInfo.mDuration;

                        duration = callLogInfo.mDuration;
                        // A strict greater-than keeps the first of equal durations. For example,
                        // incoming calls of 30, 45 and 45 record the first 45. A zero duration is
                        // never recorded.
                        if (duration > mStatistics.mLongerIncomingDurationTime) {
                            mStatistics.mLongerIncomingDurationTime = duration;
                            mStatistics.mLongerIncomingDurationName = GUIWrapperUtil.getContactName(callLogInfo);
                            mStatistics.mLongerIncomingDurationDate = callLogInfo.mDateLong;
                        }
                        break;

                    case CallDirection.OUTGOING:
                        ++mStatistics.mTotalOutgoing;
                        ++mStatistics.mNumberPhonesOutgoing;
                        mStatistics.mDurationPhonesOutgoing += callLogInfo.mDuration;

                        duration = callLogInfo.mDuration;
                        if (duration > mStatistics.mLongerOutgoingDurationTime) {
                            mStatistics.mLongerOutgoingDurationTime = duration;
                            mStatistics.mLongerOutgoingDurationName = GUIWrapperUtil.getContactName(callLogInfo);
                            mStatistics.mLongerOutgoingDurationDate = callLogInfo.mDateLong;
                        }
                        break;

                    // Directions other than incoming and outgoing are split: the three rejected
                    // kinds count as rejected, and anything else counts as missed.
                    default:
                        switch (callLogInfo.mDirection) {

                            case CallDirection.REJECTED_VOICEMAIL:
                            case CallDirection.REJECTED:
                            case CallDirection.REJECTED_REFUSEDLIST:
                                ++mStatistics.mNumberPhonesRejected;
                                break;

                            default:
                                ++mStatistics.mNumberPhonesMissed;
                                break;
                        }
                }
            }
            // Message logs with a direction other than incoming or outgoing are added to mCallLogs
            // but counted nowhere.
            if (LogManager.CallLogInfo.isMessageType(callLogInfo.mType)) {
                switch (callLogInfo.mDirection) {
                    case CallDirection.INCOMING:
                        ++mStatistics.mTotalIncoming;
                        ++mStatistics.mNumberMessagesIncoming;
                        break;

                    case CallDirection.OUTGOING:
                        ++mStatistics.mTotalOutgoing;
                        ++mStatistics.mNumberMessagesOutgoing;
                        break;
                }
            }
        }
        // The totals are derived after the loop. For example, 3 incoming, 2 outgoing, 1 missed and
        // 4 rejected calls give mNumberPhones 6.
        mStatistics.mNumberPhones = mStatistics.mNumberPhonesIncoming + mStatistics.mNumberPhonesOutgoing + mStatistics.mNumberPhonesMissed;
        // Adds the incoming and outgoing duration sums gathered in the loop into the overall call
        // duration.
        mStatistics.mDurationPhones = mStatistics.mDurationPhonesIncoming + mStatistics.mDurationPhonesOutgoing;
        mStatistics.mNumberMessages = mStatistics.mNumberMessagesIncoming + mStatistics.mNumberMessagesOutgoing;
    }

    //----------------------------------------------------------------------------------------------------
    public final String getContactName() {
        // NO_CONTACT_ID means no contact was found. The name then falls back to the cached
        // name, and to the number if the cached name is null or empty.
        if ((mContactInfo != null) && (mContactInfo.mContactId != ContactInfo.NO_CONTACT_ID)) {
            return mContactInfo.mContactName;
        }
        return ((mCacheName != null) && (mCacheName.length() > 0)) ? mCacheName : mNumber;
    }

    //----------------------------------------------------------------------------------------------------
    public final Bitmap getContactPhoto() {
        // Uses the photo id of the last resolved contact; before any refresh that is the
        // placeholder's NO_PHOTO_ID.
        return ImageCache.instance().getContactImage(mContactInfo.mPhotoId);
    }

} // class

/*
 * Converts lists of call log entries and SMS messages to and from XML through Android's pull
 * parser and serializer, using one root element with an empty Item element per record whose fields
 * are all attributes. Each public reader clears the caller's list, checks the root name, then
 * walks the Item elements through a private per-record reader. Each public writer emits a root
 * carrying a creation date and ItemCount, then one Item per entry through a private per-record
 * writer. Every public method reports onStart, progress and onEnd to an optional listener and
 * polls isCancel after onStart and after each item. Names and SMS bodies pass through escapeChar
 * on write and unescapeChar on read, so surrogate code units travel as backslash-u hex text.
 */
package com.elvefen.calllogsmsbackup.util;

import android.text.TextUtils;
import android.util.Xml;

import com.elvefen.calllogsmsbackup.backup.IBackupProgressListener;
import com.elvefen.calllogsmsbackup.backup.IBackupProgressListener.TaskType;
import com.elvefen.calllogsmsbackup.core.LogManager;
import com.elvefen.calllogsmsbackup.core.LogManager.CallLogInfo.CallType;
import com.elvefen.calllogsmsbackup.core.SMSManager;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public final class XMLExporter {
    
    /**
     * Used both as the charset given to setOutput and as the encoding declared by startDocument,
     * so the declared and actual encodings match. It is public and not final, so a change here
     * affects every later export.
     */
    public static String XML_Encoding = "UTF-8";
    
    /**
     * Namespace argument passed to every parser and serializer call in this class; the readers
     * turn namespace processing off before parsing.
     */
    private static String XML_Namespace = "";
    
    /**
     * Element and attribute names for the call log document. The root and each Item both use the
     * name Date for different values, which does not clash because they sit on different elements.
     */
    private static String XML_CallLog_Root = "Logs";
    private static String XML_CallLog_DateCreate = "Date";
    private static String XML_CallLog_ItemCount = "ItemCount";
    private static String XML_CallLog_Item = "Item";
    private static String XML_CallLog_Id = "Id";
    private static String XML_CallLog_Number = "Number";
    private static String XML_CallLog_Name = "Name";
    private static String XML_CallLog_Date = "Date";
    private static String XML_CallLog_DateLong = "DateLong";
    private static String XML_CallLog_Duration = "Duration";
    private static String XML_CallLog_Direction = "Direction";
    private static String XML_CallLog_DirectionLong = "DirectionLong";
    private static String XML_CallLog_Type = "Type";
    private static String XML_CallLog_TypeLong = "TypeLong";
    
    /**
     * Text labels written next to the numeric DirectionLong and TypeLong values; the readers never
     * parse these labels back and rebuild entries from the numeric attributes instead.
     */
    private static String XML_Direction_Incoming = "INCOMING";
    private static String XML_Direction_Outgoing = "OUTGOING";
    private static String XML_Direction_Missed = "MISSED";
    private static String XML_Direction_Rejected = "REJECTED";
    
    private static String XML_Type_Phone = "PHONE";
    private static String XML_Type_VideoPhone = "VIDEOPHONE";
    private static String XML_Type_Sms = "SMS";
    private static String XML_Type_Mms = "MMS";
    
    /**
     * Names for the SMS document; as in the call log form, every value is an attribute of an empty
     * Item element.
     */
    private static String XML_SMS_Root = "SMSLog";
    private static String XML_SMS_DateCreate = "Date";
    private static String XML_SMS_ItemCount = "ItemCount";
    private static String XML_SMS_Item = "Item";
    private static String XML_SMS_Id = "Id";
    private static String XML_SMS_Date = "Date";
    private static String XML_SMS_DateLong = "DateLong";
    private static String XML_SMS_Number = "Number";
    private static String XML_SMS_ContactName = "Name";
    private static String XML_SMS_Body = "Body";
    private static String XML_SMS_Protocol = "Protocol";
    private static String XML_SMS_Type = "Type";
    private static String XML_SMS_Status = "Status";
    private static String XML_SMS_IsRead = "IsRead";
    private static String XML_SMS_IsLoked = "IsLoked";
    private static String XML_SMS_IsSeen = "IsSeen";
    
    /**
     * escapeChar writes a backslash and u before four hex digits. Every surrogate code unit lies
     * in D800 to DFFF, so its lowercase hex always starts with d, which lets unescapeChar search
     * for the longer prefix that includes it.
     */
    private static String XML_EncodePrefix = "\\u";
    private static String XML_DecodePrefix = "\\ud";
    
    /**
     * Fills lstCallLogInfo from a call log XML document and returns true only when the root's end
     * tag is reached without error or cancellation. The list is cleared before parsing, so on
     * false it may still hold the entries read up to the failure or cancel. Entries whose
     * attributes fail to parse are dropped but still advance the progress count.
     */
    public static boolean getCallLogsFromXML(Reader reader, ArrayList<LogManager.CallLogInfo> lstCallLogInfo, IBackupProgressListener onBackupProgressListener) {
        boolean isOK = false;
        
        try {
            // Do Backup Start Event
            if(onBackupProgressListener != null){
                onBackupProgressListener.onStart(TaskType.CALLLOG_XMLREAD);
                // Returning here still runs the finally block, so onEnd follows every onStart.
                if(onBackupProgressListener.isCancel()) return false;
            }

            // Null arguments end the call with false before the list is touched.
            if(lstCallLogInfo == null || reader == null)
                return false;
            lstCallLogInfo.clear();

            // Parse XML Document
            int importCount = 0;
            XmlPullParser parser = Xml.newPullParser(); 
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);
            // nextTag skips the XML declaration and any leading whitespace to land on the first
            // start tag, which must be the Logs root or require throws.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, XML_Namespace, XML_CallLog_Root);
            // ItemCount only sizes the progress reports; a missing or non-numeric value makes
            // Integer.valueOf throw, and the whole read returns false.
            importCount = Integer.valueOf(parser.getAttributeValue(XML_Namespace, XML_CallLog_ItemCount));
            
            // Do Backup Progress Init Event
            if(onBackupProgressListener != null){
                onBackupProgressListener.onProgress(TaskType.CALLLOG_XMLREAD, 0, importCount);
            }
            
            // Do Parse
            int progressCount = 0;
            // Stops at the first END_TAG at this level, which is the root's, because each Item's
            // end tag is consumed inside the loop. Whitespace between items arrives as TEXT and is
            // skipped; a document that ends before its root's end tag fails at require.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.TEXT) {
                    continue;
                }
                // Any element other than Item at this level makes require throw, and the read
                // fails.
                parser.require(XmlPullParser.START_TAG, XML_Namespace, XML_CallLog_Item);
                
                // The record reader only reads attributes and leaves the parser on the Item start
                // tag, which the end-tag step below relies on.
                LogManager.CallLogInfo importCallLogInfo = readXMLCalLogInfo(parser);
                if(importCallLogInfo != null){
                    lstCallLogInfo.add(importCallLogInfo);
                }
                
                // Do Backup Progress Update Event
                if(onBackupProgressListener != null){
                    progressCount++;
                    onBackupProgressListener.onProgress(TaskType.CALLLOG_XMLREAD, progressCount, importCount);
                    // Cancelling returns false but leaves the entries already added in the list.
                    if(onBackupProgressListener.isCancel()) return false;
                }
                
                // The writer emits each Item as an empty element, which the parser reports as a
                // start tag followed directly by an end tag; an Item with text or children inside
                // fails this check.
                parser.next(); //Skip read end tag
                parser.require(XmlPullParser.END_TAG, XML_Namespace, XML_CallLog_Item);
            }
            
            // Is OK
            isOK = true;
        } catch (Exception ex) {
            // Handle exception
            ExceptionHandling.handleException(ex);
        } finally {
            // Do Backup End Event
            if(onBackupProgressListener != null){
                onBackupProgressListener.onEnd(TaskType.CALLLOG_XMLREAD);
            }
        }
        return isOK;
    }
    
    /**
     * Writes lstCallLogInfo as a call log XML document to outputStream. Returns the number of
     * entries iterated, 0 when cancelled before starting, or -1 when the stream is null or writing
     * throws. A null collection produces a root with ItemCount 0 and no items. The stream is not
     * closed here, so the caller keeps ownership of it.
     */
    public static int getXMLFromCallLogs(OutputStream outputStream, Collection<LogManager.CallLogInfo> lstCallLogInfo, IBackupProgressListener onBackupProgressListener) {
        int exportCount = -1;
        try {
            // Do Backup Start Event
            if(onBackupProgressListener != null){
                onBackupProgressListener.onStart(TaskType.CALLLOG_XMLWRITE);
                // Cancelling right after onStart returns 0 before anything is written; the finally
                // block still sends onEnd.
                if(onBackupProgressListener.isCancel()) return 0;
            }

            if(outputStream == null)
                return -1;
            
            // Create document
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(outputStream, XML_Encoding);
            // Indentation puts each Item on its own line; the readers cope with the added
            // whitespace because they skip TEXT events.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            // Declares the document standalone, with the same encoding given to setOutput.
            serializer.startDocument(XML_Encoding, true);
            serializer.startTag(XML_Namespace, XML_CallLog_Root);
            serializer.attribute(XML_Namespace, XML_CallLog_DateCreate, DateTimeUtil.getXMLDate(System.currentTimeMillis()));
            
            // ItemCount is taken from the collection size before writing, so null entries, which
            // writeXMLCallLogInfo skips, are still counted here and in exportCount.
            int exportTotal = (lstCallLogInfo == null) ? 0: lstCallLogInfo.size();
            serializer.attribute(XML_Namespace, XML_CallLog_ItemCount, String.valueOf(exportTotal));

            // exportCount leaves -1 only once the header is written, so a failure before this
            // point returns -1.
            exportCount = 0;
            if(lstCallLogInfo != null){
                // Do Backup Progress Init Event
                if(onBackupProgressListener != null){
                    onBackupProgressListener.onProgress(TaskType.CALLLOG_XMLWRITE, 0, exportTotal);
                }

                // Write Doc Content
                int progressCount = 0;
                for (LogManager.CallLogInfo callLogInfo : lstCallLogInfo) {
                    writeXMLCallLogInfo(serializer, callLogInfo);
                    exportCount++;
                    
                    // Do Backup Progress Update Event
                    if(onBackupProgressListener != null){
                        progressCount++;
                        onBackupProgressListener.onProgress(TaskType.CALLLOG_XMLWRITE, progressCount, exportTotal);
                        // A cancel here returns the count so far at once, without writing the
                        // root's end tag or calling endDocument.
                        if(onBackupProgressListener.isCancel()) return exportCount;
                    }
                }
            }
            
            // End document
            serializer.endTag(XML_Namespace, XML_CallLog_Root);
            // endDocument closes any open tags and flushes the serializer's output to the stream.
            serializer.endDocument();
        } catch (Exception ex) {
            // Handle exception
            ExceptionHandling.handleException(ex);
            // Any exception reports -1, even when some items had already been written.
            exportCount = -1;
        } finally {
            // Do Backup End Event
            if(onBackupProgressListener != null){
                onBackupProgressListener.onEnd(TaskType.CALLLOG_XMLWRITE);
            }
        }
        return exportCount;
    }
    
    /**
     * Writes one empty Item element whose attributes carry every field of an entry; a null entry
     * writes nothing. Date, direction and type are each written as both a text form and the raw
     * number, and readXMLCalLogInfo reads back only the raw forms. A null number is written as an
     * empty attribute, and the contact name goes through escapeChar, which turns null into empty
     * text.
     */
    private static void writeXMLCallLogInfo(XmlSerializer serializer, LogManager.CallLogInfo callLogInfo) throws IllegalArgumentException, IllegalStateException, IOException {
        if(callLogInfo != null){
            serializer.startTag(XML_Namespace, XML_CallLog_Item);
            serializer.attribute(XML_Namespace, XML_CallLog_Id, String.valueOf(callLogInfo.mId));
            if(callLogInfo.mNumber != null)
                serializer.attribute(XML_Namespace, XML_CallLog_Number, callLogInfo.mNumber);
            else
                serializer.attribute(XML_Namespace, XML_CallLog_Number, "");
            serializer.attribute(XML_Namespace, XML_CallLog_Name, escapeChar(callLogInfo.getContactName()));
            serializer.attribute(XML_Namespace, XML_CallLog_Date, DateTimeUtil.getXMLDate(callLogInfo.mDateLong));
            serializer.attribute(XML_Namespace, XML_CallLog_DateLong, String.valueOf(callLogInfo.mDateLong));
            serializer.attribute(XML_Namespace, XML_CallLog_Duration, String.valueOf(callLogInfo.mDuration));
            serializer.attribute(XML_Namespace, XML_CallLog_Direction, getDirectionToXML(callLogInfo.mDirection));
            serializer.attribute(XML_Namespace, XML_CallLog_DirectionLong, String.valueOf(callLogInfo.mDirection));
            serializer.attribute(XML_Namespace, XML_CallLog_Type, getTypeToXML(callLogInfo.mType));
            serializer.attribute(XML_Namespace, XML_CallLog_TypeLong, String.valueOf(callLogInfo.mType));
            serializer.endTag(XML_Namespace, XML_CallLog_Item);
        }
    }
    
    /**
     * Builds an entry from the attributes of the current Item start tag without moving the parser.
     * Id, DateLong, Duration, DirectionLong and TypeLong must all be present and numeric; if any
     * is missing or malformed, the exception is handled and null is returned, so the caller drops
     * that item. Number is passed on as read, while Name is unescaped.
     */
    private static LogManager.CallLogInfo readXMLCalLogInfo(XmlPullParser parser){
        LogManager.CallLogInfo callLogInfo = null;
        if(parser == null) return null;
        
        try{
            callLogInfo = new LogManager.CallLogInfo(
                                Integer.valueOf(parser.getAttributeValue(XML_Namespace, XML_CallLog_Id)), 
                                parser.getAttributeValue(XML_Namespace, XML_CallLog_Number), 
                                unescapeChar(parser.getAttributeValue(XML_Namespace, XML_CallLog_Name)),
                                Long.valueOf(parser.getAttributeValue(XML_Namespace, XML_CallLog_DateLong)), 
                                Integer.valueOf(parser.getAttributeValue(XML_Namespace, XML_CallLog_Duration)), 
                                Integer.valueOf(parser.getAttributeValue(XML_Namespace, XML_CallLog_DirectionLong)), 
                                Integer.valueOf(parser.getAttributeValue(XML_Namespace, XML_CallLog_TypeLong)));
        }catch(Exception ex){
            // Handle exception
            ExceptionHandling.handleException(ex);
            callLogInfo = null;
        }
        return callLogInfo;
    }
    
    /**
     * Maps an Android call log type to its label. Voicemail, rejected and blocked calls all share
     * REJECTED, and any value outside the listed constants falls back to MISSED; DirectionLong
     * keeps the exact number.
     */
    private static String getDirectionToXML(int callDirection){
        String xmlDirection = "";
        switch(callDirection){
        case android.provider.CallLog.Calls.INCOMING_TYPE:
            xmlDirection = XML_Direction_Incoming;
            break;
        case android.provider.CallLog.Calls.OUTGOING_TYPE:
            xmlDirection = XML_Direction_Outgoing;
            break;
        case android.provider.CallLog.Calls.MISSED_TYPE:
            xmlDirection = XML_Direction_Missed;
            break;
        case android.provider.CallLog.Calls.VOICEMAIL_TYPE:
        case android.provider.CallLog.Calls.REJECTED_TYPE:
        case android.provider.CallLog.Calls.BLOCKED_TYPE:
            xmlDirection = XML_Direction_Rejected;
            break;
        default:
            xmlDirection = XML_Direction_Missed;
            break;
        }
        return xmlDirection;
    }
    
    /**
     * Maps a CallType value to the text label written in the Type attribute.
     */
    private static String getTypeToXML(int callType){
        String xmlType = "";
        switch (callType){
        case CallType.PHONE:
            xmlType = XML_Type_Phone;
            break;
        case CallType.MMS:
            xmlType = XML_Type_Mms;
            break;
        case CallType.SMS:
            xmlType = XML_Type_Sms;
            break;
        case CallType.VIDEOPHONE:
            xmlType = XML_Type_VideoPhone;
            break;
        // Any other type is labelled PHONE. TypeLong keeps the exact
        // value.
        default:
            xmlType = XML_Type_Phone;
            break;
        }
        return xmlType;
    }
    
    /**
     * SMS counterpart of getCallLogsFromXML with the same contract: the list is cleared first,
     * true means the SMSLog root closed cleanly, and on false the list keeps whatever was read
     * before the failure or cancel.
     */
    public static boolean getSMSListFromXML(Reader reader, ArrayList<SMSManager.SMSInfo> lstSMSInfo, IBackupProgressListener onBackupProgressListener) {
        boolean isOK = false;
        
        try {
            // Do Backup Start Event
            if(onBackupProgressListener != null){
                onBackupProgressListener.onStart(TaskType.SMS_XMLREAD);
                if(onBackupProgressListener.isCancel()) return false;
            }

            if(lstSMSInfo == null || reader == null)
                return false;
            lstSMSInfo.clear();

            // Parse XML Document
            int importCount = 0;
            XmlPullParser parser = Xml.newPullParser(); 
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, XML_Namespace, XML_SMS_Root);
            // A missing or non-numeric ItemCount throws here, and the read returns false.
            importCount = Integer.valueOf(parser.getAttributeValue(XML_Namespace, XML_SMS_ItemCount));
            
            // Do Backup Progress Init Event
            if(onBackupProgressListener != null){
                onBackupProgressListener.onProgress(TaskType.SMS_XMLREAD, 0, importCount);
            }
            
            // Do Parse
            int progressCount = 0;
            // Same shape as the call log loop: TEXT events are skipped, each Item start tag is
            // read, its end tag is then required, and the first end tag met at this level is the
            // root's.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.TEXT) {
                    continue;
                }
                parser.require(XmlPullParser.START_TAG, XML_Namespace, XML_SMS_Item);
                
                SMSManager.SMSInfo importSMSInfo = readXMLSMSInfo(parser);
                // Items that fail to parse come back null and are left out, though the progress
                // count still includes them.
                if(importSMSInfo != null){
                    lstSMSInfo.add(importSMSInfo);
                }
                
                // Do Backup Progress Update Event
                if(onBackupProgressListener != null){
                    progressCount++;
                    onBackupProgressListener.onProgress(TaskType.SMS_XMLREAD, progressCount, importCount);
                    if(onBackupProgressListener.isCancel()) return false;
                }
                
                parser.next(); //Skip read end tag
                parser.require(XmlPullParser.END_TAG, XML_Namespace, XML_SMS_Item);
            }
            
            // Is OK
            isOK = true;
        } catch (Exception ex) {
            // Handle exception
            ExceptionHandling.handleException(ex);
        } finally {
            // Do Backup End Event
            if(onBackupProgressListener != null){
                onBackupProgressListener.onEnd(TaskType.SMS_XMLREAD);
            }
        }
        return isOK;
    }
    
    /**
     * SMS counterpart of getXMLFromCallLogs with the same results: entries iterated, 0 on an early
     * cancel, and -1 on a null stream or any exception.
     */
    public static int getXMLFromSMSList(OutputStream outputStream, Collection<SMSManager.SMSInfo> lstSMSInfo, IBackupProgressListener onBackupProgressListener) {
        int exportCount = -1;
        try {
            // Do Backup Start Event
            if(onBackupProgressListener != null){
                onBackupProgressListener.onStart(TaskType.SMS_XMLWRITE);
                if(onBackupProgressListener.isCancel()) return 0;
            }

            if(outputStream == null)
                return -1;
            
            // Create document
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(outputStream, XML_Encoding);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startDocument(XML_Encoding, true);
            serializer.startTag(XML_Namespace, XML_SMS_Root);
            serializer.attribute(XML_Namespace, XML_SMS_DateCreate, DateTimeUtil.getXMLDate(System.currentTimeMillis()));
            
            // Null entries still count toward ItemCount and exportCount, although writeXMLSMSInfo
            // writes nothing for them.
            int exportTotal = (lstSMSInfo == null) ? 0: lstSMSInfo.size();
            serializer.attribute(XML_Namespace, XML_SMS_ItemCount, String.valueOf(exportTotal));

            exportCount = 0;
            if(lstSMSInfo != null){
                // Do Backup Progress Init Event
                if(onBackupProgressListener != null){
                    onBackupProgressListener.onProgress(TaskType.SMS_XMLWRITE, 0, exportTotal);
                }

                // Write Doc Content
                int progressCount = 0;
                for (SMSManager.SMSInfo smsInfo : lstSMSInfo) {
                    writeXMLSMSInfo(serializer, smsInfo);
                    exportCount++;
                    
                    // Do Backup Progress Update Event
                    if(onBackupProgressListener != null){
                        progressCount++;
                        onBackupProgressListener.onProgress(TaskType.SMS_XMLWRITE, progressCount, exportTotal);
                        // Returns the count so far without writing the root's end tag or calling
                        // endDocument.
                        if(onBackupProgressListener.isCancel()) return exportCount;
                    }
                }
            }
            
            // End document
            serializer.endTag(XML_Namespace, XML_SMS_Root);
            serializer.endDocument();
        } catch (Exception ex) {
            // Handle exception
            ExceptionHandling.handleException(ex);
            exportCount = -1;
        } finally {
            // Do Backup End Event
            if(onBackupProgressListener != null){
                onBackupProgressListener.onEnd(TaskType.SMS_XMLWRITE);
            }
        }
        return exportCount;
    }
    
    /**
     * Writes one empty Item element for a message; a null message writes nothing. Nullable fields
     * are written as empty attributes, which readXMLSMSInfo maps back to null. The contact name
     * and body both go through escapeChar, but readXMLSMSInfo reads only the body, so the Name
     * attribute is not restored on import.
     */
    private static void writeXMLSMSInfo(XmlSerializer serializer, SMSManager.SMSInfo smsInfo) throws IllegalArgumentException, IllegalStateException, IOException {
        if(smsInfo != null){
            serializer.startTag(XML_Namespace, XML_SMS_Item);
            serializer.attribute(XML_Namespace, XML_SMS_Id, String.valueOf(smsInfo.mId));
            serializer.attribute(XML_Namespace, XML_SMS_Date, DateTimeUtil.getXMLDate(smsInfo.mDateLong));
            serializer.attribute(XML_Namespace, XML_SMS_DateLong, String.valueOf(smsInfo.mDateLong));
            if(smsInfo.mNumber != null)
                serializer.attribute(XML_Namespace, XML_SMS_Number, smsInfo.mNumber);
            else
                serializer.attribute(XML_Namespace, XML_SMS_Number, "");
            serializer.attribute(XML_Namespace, XML_SMS_ContactName, escapeChar(smsInfo.getContactName()));
            serializer.attribute(XML_Namespace, XML_SMS_Body, escapeChar(smsInfo.mBody));
            
            if(smsInfo.mProtocol != null)
                serializer.attribute(XML_Namespace, XML_SMS_Protocol, String.valueOf(smsInfo.mProtocol));
            else
                serializer.attribute(XML_Namespace, XML_SMS_Protocol, "");
            
            if(smsInfo.mType != null)
                serializer.attribute(XML_Namespace, XML_SMS_Type, String.valueOf(smsInfo.mType));
            else
                serializer.attribute(XML_Namespace, XML_SMS_Type, "");
            
            if(smsInfo.mStatus != null)
                serializer.attribute(XML_Namespace, XML_SMS_Status, String.valueOf(smsInfo.mStatus));
            else
                serializer.attribute(XML_Namespace, XML_SMS_Status, "");
            
            if(smsInfo.mIsRead != null)
                serializer.attribute(XML_Namespace, XML_SMS_IsRead, String.valueOf(smsInfo.mIsRead));
            else
                serializer.attribute(XML_Namespace, XML_SMS_IsRead, "");
            
            if(smsInfo.mIsSeen != null)
                serializer.attribute(XML_Namespace, XML_SMS_IsSeen, String.valueOf(smsInfo.mIsSeen));
            else
                serializer.attribute(XML_Namespace, XML_SMS_IsSeen, "");
            
            if(smsInfo.mIsLoked != null)
                serializer.attribute(XML_Namespace, XML_SMS_IsLoked, String.valueOf(smsInfo.mIsLoked));
            else
                serializer.attribute(XML_Namespace, XML_SMS_IsLoked, "");
            
            serializer.endTag(XML_Namespace, XML_SMS_Item);
        }
    }
    
    /**
     * Builds a message from the current Item start tag's attributes without moving the parser.
     * Protocol, Type, Status, IsRead, IsSeen and IsLoked are optional: absent or empty text
     * becomes null, while non-empty text must parse as an integer. Id and DateLong are required; a
     * bad value or any failed parse is handled and null is returned. The fifth constructor
     * argument is passed as null rather than read from the document.
     */
    private static SMSManager.SMSInfo readXMLSMSInfo(XmlPullParser parser){
        SMSManager.SMSInfo smsInfo = null;
        if(parser == null) return null;
        
        try{
            Integer xmlProtocal = null;
            Integer xmlType = null;
            Integer xmlStatus = null;
            Integer xmlRead = null;
            Integer xmlSeen = null;
            Integer xmlLoked = null;
            
            // TextUtils.isEmpty treats both a missing attribute, which getAttributeValue returns
            // as null, and the empty value written for a null field as absent.
            String tempString = parser.getAttributeValue(XML_Namespace, XML_SMS_Protocol);
            if(!TextUtils.isEmpty(tempString)){
                xmlProtocal = Integer.valueOf(tempString);
            }
            
            tempString = parser.getAttributeValue(XML_Namespace, XML_SMS_Type);
            if(!TextUtils.isEmpty(tempString)){
                xmlType = Integer.valueOf(tempString);
            }
            
            tempString = parser.getAttributeValue(XML_Namespace, XML_SMS_Status);
            if(!TextUtils.isEmpty(tempString)){
                xmlStatus = Integer.valueOf(tempString);
            }
            
            tempString = parser.getAttributeValue(XML_Namespace, XML_SMS_IsRead);
            if(!TextUtils.isEmpty(tempString)){
                xmlRead = Integer.valueOf(tempString);
            }
            
            tempString = parser.getAttributeValue(XML_Namespace, XML_SMS_IsSeen);
            if(!TextUtils.isEmpty(tempString)){
                xmlSeen = Integer.valueOf(tempString);
            }
            
            tempString = parser.getAttributeValue(XML_Namespace, XML_SMS_IsLoked);
            if(!TextUtils.isEmpty(tempString)){
                xmlLoked = Integer.valueOf(tempString);
            }
            
            smsInfo = new SMSManager.SMSInfo(
                                Integer.valueOf(parser.getAttributeValue(XML_Namespace, XML_SMS_Id)), 
                                Long.valueOf(parser.getAttributeValue(XML_Namespace, XML_SMS_DateLong)), 
                                parser.getAttributeValue(XML_Namespace, XML_SMS_Number), 
                                unescapeChar(parser.getAttributeValue(XML_Namespace, XML_SMS_Body)),
                                null,
                                xmlProtocal, 
                                xmlType, 
                                xmlStatus, 
                                xmlRead, 
                                xmlSeen, 
                                xmlLoked); 
            
        }catch(Exception ex){
            // Handle exception
            ExceptionHandling.handleException(ex);
            smsInfo = null;
        }
        return smsInfo;
    }
    
    // Surrogate chars are written as "\\u" followed by their hex code
    private static String escapeChar(String orgText) {
        // Null input gives empty text, so callers can pass nullable names and bodies straight to
        // the serializer.
        if(orgText != null){
            int charValue = 0;
            StringBuffer retVal = new StringBuffer("");
            for(int i=0; i<orgText.length(); i++){
                charValue = orgText.charAt(i);
                if(charValue > 0xd7ff && charValue < 0xe000){
                    retVal.append(XML_EncodePrefix);
                    retVal.append(Integer.toHexString(charValue));
                }else{
                    retVal.append(orgText.charAt(i));
                }
            }
            return retVal.toString();
        }
        return "";
    }
    
    // Turns the escaped surrogate chars written by escapeChar back into chars
    private static String unescapeChar(String xmlText) {
        // Null and empty text both return empty text.
        if(TextUtils.isEmpty(xmlText)) 
            return "";
        
        // Text without the prefix is returned unchanged, with no copying.
        int startIndex = xmlText.indexOf(XML_DecodePrefix);
        if(startIndex == -1) 
            return xmlText;
        
        char charCode = 0;
        StringBuffer retVal = new StringBuffer("");
        // Each pass needs six characters from the match: backslash, u and four hex digits. A
        // prefix closer than that to the end stops the loop, and the tail is appended unchanged.
        while(startIndex != -1 && startIndex + 6 <= xmlText.length()){
            charCode = 0;
            try {
                // The four characters after the backslash and u are parsed as hex. Only values in
                // the surrogate range are accepted, and a parse failure leaves charCode at zero.
                String hexValue = xmlText.substring(startIndex + 2, startIndex + 6);
                int hexumicode = Integer.parseInt(hexValue, 16);
                if (hexumicode > 0xd7ff && hexumicode < 0xe000){
                    charCode = (char) hexumicode;
                }
            } catch (Exception e) {}
            
            // Text before the match is copied first. xmlText is then cut past what was consumed,
            // so indexes always refer to the part not yet copied.
            if(startIndex > 0){
                retVal.append(xmlText.substring(0, startIndex));
            }
            if(charCode > 0){
                retVal.append(charCode);
                xmlText = xmlText.substring(startIndex + 6);
            }else{
                retVal.append(XML_DecodePrefix);
                xmlText = xmlText.substring(startIndex + 3);
            }
            startIndex = xmlText.indexOf(XML_DecodePrefix);
        }
        // Copies the tail after the last decoded escape, including a final prefix too short to
        // decode.
        if(xmlText.length() > 0)
            retVal.append(xmlText);
        
        return retVal.toString();
    }
    
}

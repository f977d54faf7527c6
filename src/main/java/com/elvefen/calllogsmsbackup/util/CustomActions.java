package com.elvefen.calllogsmsbackup.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.activity.CallLogApplication;
import com.elvefen.calllogsmsbackup.backup.OpAsyncTask;
import com.elvefen.calllogsmsbackup.core.LogManager.CallLogInfo;
import com.elvefen.calllogsmsbackup.core.SMSManager.SMSInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * helper class to perform custom actions securely. All action are isolated in
 * try-catch and show an error on the UI thread instead of the background-thread
 * therefore if the action is invoked from a background-thread a post-message must be
 * used for the UI thread.
 */
public final class CustomActions
{
    /**
     * call the phone number by creating an action.
     * note: for this action the permission CALL_PHONE is necessary!
     * @param source current activity
     * @param phoneNumber phone-number to be called.
     */
    public final static void actionCall(Activity source, String phoneNumber)
    {
        // ACTION_CALL places the call directly. Without CALL_PHONE, startActivity throws a
        // SecurityException, which becomes the error toast below.
        try
        {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            Uri uri = Uri.parse("tel:" + Uri.parse(phoneNumber));
            callIntent.setData(uri);
            source.startActivity(callIntent);
        }
        catch (Exception ex)
        {
            showError(source, R.string.errmessage_failedstartactivity);
        }
    }
   
    /**
     * open the dialer with the provided phone number.
     * @param source current activity
     * @param phoneNumber phone number to dial
     */
    public final static void actionDial(Activity source, String phoneNumber)
    {
        try
        {
            // ACTION_DIAL only opens the dialer with the number filled in, so it needs no call
            // permission.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            Uri uri = Uri.parse("tel:" + Uri.parse(phoneNumber));
            callIntent.setData(uri);
            source.startActivity(callIntent);
        }
        catch (Exception ex)
        {
            showError(source, R.string.errmessage_failedstartactivity);
        }
    }

    /**
     * send an sms to the given phone number. this action will open the sms app
     * @param source current activity
     * @param phoneNumber phone number to send message to.
     */
    public final static void actionMessage(Activity source, String phoneNumber)
    {
        try
        {
            // SENDTO with an "sms:" URI opens a messaging app addressed to the number.
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
            smsIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Uri uri = Uri.parse("sms:" + phoneNumber);
            smsIntent.setData(uri);
            source.startActivity(smsIntent);
        }
        catch (Exception ex)
        {
            showError(source, R.string.errmessage_failedstartactivity);
        }
    }
    
    
    
    /**
     * open a view of a specific contact object
     * @param source current activity
     * @param contactId needs greater zero to work
     */
    public final static void actionViewContact(Activity source, int contactId)
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The id becomes the last path segment of Contacts.CONTENT_URI, e.g. id 42 gives
            // ".../contacts/42".
            intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId)));
            source.startActivity(intent);
        }
        catch (Exception ex)
        {
            showError(source, R.string.errmessage_failedstartactivity);
        }
    }
    /**
     * start an add-contact activity for the provided phone number
     * @param source current activity
     * @param phoneNumber phone number to add into a contact
     */
    public final static void actionAddContact(Activity source, String phoneNumber)
    {
        try
        {
            Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
            // Opens the insert-contact screen with the number prefilled in the phone field.
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
            source.startActivity(intent);
        }
        catch (Exception ex)
        {
            showError(source, R.string.errmessage_failedstartactivity);
        }
    }
    /**
     * delete all call-logs for a specific contact
     * @param source current activity
     * @param key contact-mId, contact-neme or phone number
     */
    public final static void actionDeleteAllLogsForContact(Activity source, String key)
    {
        try
        {
            // A set, so each id is passed to the delete task only once.
            HashSet<Integer> deleteCallLogIds = new HashSet<Integer>();
            // Reads whichever source the connector currently shows, phone log or backup, so the
            // ids come from that source.
            Collection<CallLogInfo> logs = ComponentConnector.instanceLog().getCallLogs();
            for (CallLogInfo log : logs)
            {
                //compare the key and the number of the entry
                if (log.getContactInfo().getKey().equalsIgnoreCase(key))
                {
                    deleteCallLogIds.add(log.mId);
                }
            }
            
            //let us delete all items detected
            OpAsyncTask.newDeleteCallLogTask(deleteCallLogIds, source);
        }
        catch (Exception ex)
        {
            showError(source, R.string.errmessage_failedstartactivity);
        }
    }
    
    /**
     * delete all sms for a specific contact
     * @param source current activity
     * @param key contact-mId, contact-neme or phone number
     */
    public final static void actionDeleteAllSmsForContact(Activity source, String key)
    {
        try
        {
            // A set, so each SMS id is passed to the delete task only once; the list comes from
            // the connector's current source.
            HashSet<Integer> deleteSmsIds = new HashSet<Integer>();
            Collection<SMSInfo> smsList = ComponentConnector.instanceSms().getSmsList();
            for (SMSInfo sms : smsList)
            {
                //compare the key and the number of the entry
                if (sms.getContactInfo().getKey().equalsIgnoreCase(key))
                {
                    deleteSmsIds.add(sms.mId);
                }
            }
            
            //let us delete all items detected
            OpAsyncTask.newDeleteSmsTask(deleteSmsIds, source);
        }
        catch (Exception ex)
        {
            showError(source, R.string.errmessage_failedstartactivity);
        }
    }
    
    /**
     * restores a call-log from a backup source.
     * @param source the current activity
     * @param entry the call-log to be restored.
     */
    public final static void actionRestoreLog(Activity source, CallLogInfo entry)
    {
        try
        {
            // The restore task takes a list, so the single entry is wrapped in a one-element list.
            ArrayList<CallLogInfo> logs = new ArrayList<CallLogInfo>();
            logs.add(entry);
            OpAsyncTask.newRestoreCallLogTask(logs, source);
        }
        catch (Exception ex)
        {
            showError(source, R.string.errmessage_failedstartactivity);
        }
    }
    
    /**
     * restores a collection of call-log from a backup source. all call-logs
     * relating to a specific contact is restored if available at backup
     * @param source the current activity
     * @param key the identification of the contact either contact-mId, phone-number or contact-name
     */
    public final static void actionRestoreAllLogsForContact(Activity source, String key)
    {
        try
        {
            ArrayList<CallLogInfo> logs = new ArrayList<CallLogInfo>();
            // Reads the connector's current source. From the context menu this is backup data,
            // since restore is hidden in phone mode.
            Collection<CallLogInfo> all = ComponentConnector.instanceLog().getCallLogs();
            for (CallLogInfo item : all)
            {
                //compare the key and the number of the entry
                if (item.getContactInfo().getKey().equalsIgnoreCase(key))
                {
                    logs.add(item);
                }
            }
            
            //let us restore all items detected
            OpAsyncTask.newRestoreCallLogTask(logs, source);
        }
        catch (Exception ex)
        {
            showError(source, R.string.errmessage_failedstartactivity);
        }
    }
    
    /**
     * restores a sms from a backup source.
     * @param source the current activity
     * @param entry the sms to be restored.
     */
    public final static void actionRestoreSms(Activity source, SMSInfo entry)
    {
        try
        {
            // Wraps the single SMS in a one-element list for the restore task.
            ArrayList<SMSInfo> smsList = new ArrayList<SMSInfo>();
            smsList.add(entry);
            OpAsyncTask.newRestoreSmsTask(smsList, source);
        }
        catch (Exception ex)
        {
            showError(source, R.string.errmessage_failedstartactivity);
        }
    }
    
    /**
     * restores a collection of sms from a backup source. all sms
     * relating to a specific contact is restored if available at backup
     * @param source the current activity
     * @param key the identification of the contact either contact-mId, phone-number or contact-name
     */
    public final static void actionRestoreAllSmsForContact(Activity source, String key)
    {
        try
        {
            ArrayList<SMSInfo> smsList = new ArrayList<SMSInfo>();
            // Reads the connector's current SMS source, phone or backup.
            Collection<SMSInfo> all = ComponentConnector.instanceSms().getSmsList();
            for (SMSInfo item : all)
            {
                //compare the key and the number of the entry
                if (item.getContactInfo().getKey().equalsIgnoreCase(key))
                {
                    smsList.add(item);
                }
            }
            
            //let us restore all items detected
            OpAsyncTask.newRestoreSmsTask(smsList, source);
        }
        catch (Exception ex)
        {
            showError(source, R.string.errmessage_failedstartactivity);
        }
    }
    
    
    /**
     * put the provided text into the clipboard
     * @param source the current activity
     * @param text the text to be put into the clipboard
     */
    @SuppressLint("NewApi")
    public final static void actionSetClipboard(Activity source, String text)
    {
        try
        {
            // ClipData and android.content.ClipboardManager exist only from API 11, so older
            // versions use the text-only clipboard.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
            {
                @SuppressWarnings("deprecation")
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) CallLogApplication.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);
            }
            else
            {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) CallLogApplication.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // The label is a description of the clip for the user; the text itself is the
                // clipboard content.
                ClipData clip = ClipData.newPlainText(CallLogApplication.getAppResources().getString(R.string.clipboard_message_label), text);
                clipboard.setPrimaryClip(clip);
            }
        }
        catch (Exception ex)
        {
            showError(source, R.string.errmessage_failedstartactivity);
        }
    }    
    
    /**
     * open a intent to export or send a e-mail with the provided data.
     * @param source - current activity
     * @param filename - name of the attachment
     * @param path - path of the attachment
     */
    public final static void actionExportBackup(Activity source, String filename, String path)
    {
        try
        {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/htm");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, filename);
            shareIntent.putExtra(Intent.EXTRA_TEXT, filename);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            source.startActivity(shareIntent);
        }
        catch (Exception ex)
        {
            showError(source, R.string.errmessage_failedstartactivity);
        }
    }
    
    /**
     * send the feedback to a specific email address
     * @param source - current activity
     * @param emailAddress - email address to send to
     */
    public final static void actionSendFeedBack(Activity source, String emailAddress)
    {
        try
        {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            
            // append the build information to the text body of the email
            PackageInfo pInfo = source.getPackageManager().getPackageInfo(source.getPackageName(), 0);
            
            // app version info
            String sBody = pInfo.packageName + " " + source.getResources().getString(R.string.about_version) + " " + pInfo.versionName;
            // phone type info
            sBody = sBody + "\n" + source.getResources().getString(R.string.feedback_phone) + " " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
            // android version info
            sBody = sBody + "\n" + source.getResources().getString(R.string.feedback_androidversion) + " " + android.os.Build.VERSION.CODENAME + " " + android.os.Build.VERSION.RELEASE;
            
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sBody);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, source.getResources().getString(R.string.feedback_emailsubject));

            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailAddress });
            // The chooser makes the user pick the mail app each time instead of using a default.
            source.startActivity(Intent.createChooser(emailIntent, source.getResources().getString(R.string.feedback_sendemail)));
        }
        catch (Exception ex)
        {
            showError(source, R.string.errmessage_failedstartactivity);
        }
    }
    
    /**
     * helper to show an error message as toast
     * @param source - current activity
     * @param resMessage - the resource id of the message to show
     */
    public final static void showError(Activity source, int resMessage)
    {
        // Must never throw, since every action calls it from inside its own catch block.
        try
        {
            // A null activity skips the toast; any failure while showing it goes to
            // ExceptionHandling.
            if (source != null)
            {
                Toast.makeText(source, resMessage, Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception ex)
        {   
            ExceptionHandling.handleException(ex);
        }
    }
}

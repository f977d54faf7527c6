/*
 * An SMS receiver component; on devices below KitKat it is one of the four that
 * SMSDefaultActions.disableDefaultSmsApp disables, once per app version.
 */
package com.elvefen.calllogsmsbackup.defaultsms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class SMSBroadcastReceiver extends BroadcastReceiver {
 	
    @Override
    public void onReceive( Context context, Intent intent ) {
    	throw new UnsupportedOperationException("Not implemented");
    }
}

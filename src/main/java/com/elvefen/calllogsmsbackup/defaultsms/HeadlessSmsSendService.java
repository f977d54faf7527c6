/*
 * One of the four SMS components that SMSDefaultActions.disableDefaultSmsApp disables, once per
 * app version, on devices below KitKat.
 */
package com.elvefen.calllogsmsbackup.defaultsms;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class HeadlessSmsSendService extends Service {

    @Override
    public IBinder onBind( Intent intent ) {
        throw new UnsupportedOperationException("Not implemented");
    }

}

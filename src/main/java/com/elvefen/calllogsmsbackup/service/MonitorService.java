/*
 * Runs as a started background service that brings up the call-log and SMS managers and starts the
 * database monitor when created, then marks both managers dirty and stops the monitor when
 * destroyed. Because it returns START_STICKY, the system recreates it after killing it, and
 * onCreate runs again.
 */
package com.elvefen.calllogsmsbackup.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.elvefen.calllogsmsbackup.core.DbMonitor;
import com.elvefen.calllogsmsbackup.core.LogManager;
import com.elvefen.calllogsmsbackup.core.SMSManager;

public class MonitorService extends Service
{
    @Override
    public void onCreate()
    {
        LogManager.instance();
        SMSManager.instance();
        DbMonitor.instance().startListening();
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStart is empty, so this call does nothing at present; only the returned START_STICKY
        // value has an effect.
        onStart(intent, startId);
        
        //restart the service if it gets killed
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null refuses binding, so the service can only be started, never bound.
        return null;
    }

    @Override
    public void onDestroy()
    {
        LogManager.instance().setDirty(true);
        SMSManager.instance().setDirty(true);
        DbMonitor.instance().stopListening();
    }
}

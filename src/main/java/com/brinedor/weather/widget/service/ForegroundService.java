/*
 * Lends another service a foreground notification. A caller first attaches a service in the static
 * field and then starts this one. Its onStartCommand posts a minimal notification on the attached
 * service's behalf and clears the field. It stops itself either way, so it lives only for that one
 * command.
 */
package com.brinedor.weather.widget.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.brinedor.weather.widget.R;

/**
 * When started, puts the attached service in the foreground with a notification, then stops itself.
 */
public class ForegroundService extends Service {
    private static final int NOTIFICATION_ID = 2;
    private static final String CHANNEL_ID = "weather";
    private static Service attached;

    public static void attach(Service service) {
        attached = service;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (attached != null) {
            Notification.Builder builder = new Notification.Builder(this)
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentTitle(getString(R.string.app_name));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android 8.0 and later a notification needs a channel, and creating an
                // existing channel again does nothing.
                getSystemService(NotificationManager.class).createNotificationChannel(
                        new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN));
                builder.setChannelId(CHANNEL_ID);
            }
            attached.startForeground(NOTIFICATION_ID, builder.build());
            // Cleared, so a later start without a new attach posts nothing.
            attached = null;
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

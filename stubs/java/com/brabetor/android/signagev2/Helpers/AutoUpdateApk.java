/*
 * Stand-in for the outside AutoUpdateApk library that SilentAutoUpdate extends; it is not served
 * by any registry here. It is not the update service: it holds the context and the update
 * preferences, posts the plain "update available" notification and writes errors to the log.
 */
package com.brabetor.android.signagev2.Helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AutoUpdateApk {

    public static final int NOTIFICATION_ID = 0x5A7E;

    protected final Context context;
    protected final SharedPreferences preferences;
    private final String apkUrl;

    public AutoUpdateApk(Context context, String versionUrl, String apkUrl) {
        this.context = context;
        this.apkUrl = apkUrl;
        this.preferences = context.getSharedPreferences("AutoUpdateApk", Context.MODE_PRIVATE);
    }

    /**
     * Posts the notification that an update from apkUrl is ready to install.
     */
    protected void raise_notification() {
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Update available")
                .setContentText(preferences.getString("update_file", apkUrl))
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, notification);
    }

    protected static void Log_e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}

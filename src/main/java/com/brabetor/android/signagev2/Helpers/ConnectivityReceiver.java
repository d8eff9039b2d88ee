/*
 * Turns each connectivity broadcast into a yes/no online answer and passes it to the one listener
 * held in a static field, which MyApplication.setConnectivityListener replaces. The no-argument
 * isConnected reads the network through the application instance, so it needs
 * MyApplication.onCreate to have stored that instance first.
 */
package com.brabetor.android.signagev2.Helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brabetor.android.signagev2.MyApplication;

/**
 * Receives connectivity changes and tells the screen that listens (set through
 * MyApplication.setConnectivityListener) whether the device is online.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Static, so the whole process has one listener at a time: setting a new screen drops the old
     * one, and a broadcast that arrives with none set is ignored.
     */
    public static ConnectivityReceiverListener connectivityReceiverListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (connectivityReceiverListener != null) {
            connectivityReceiverListener.onNetworkConnectionChanged(isConnected(context));
        }
    }

    public static boolean isConnected() {
        return isConnected(MyApplication.getInstance());
    }

    /**
     * A network that is still connecting counts as online, and no active network gives false.
     */
    private static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public interface ConnectivityReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
}

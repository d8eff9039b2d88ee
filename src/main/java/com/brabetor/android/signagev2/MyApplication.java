package com.brabetor.android.signagev2;

import com.brabetor.android.signagev2.Helpers.ConnectivityReceiver;
import com.brabetor.android.signagev2.global.Global;

/**
 * The app's Application: the Global state, the running instance and the screen that listens to
 * connectivity changes.
 */
public class MyApplication extends Global {

    private static MyApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    public void setConnectivityListener(ConnectivityReceiver.ConnectivityReceiverListener listener) {
        ConnectivityReceiver.connectivityReceiverListener = listener;
    }
}

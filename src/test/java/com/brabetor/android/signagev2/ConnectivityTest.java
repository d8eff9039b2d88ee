/*
 * Checks that a connectivity broadcast reaches whichever screen is listening. The slide screen
 * shows its no-internet image while offline and hides it again once online. Once the slide screen
 * is gone, the attach screen toasts the status instead.
 */
package com.brabetor.android.signagev2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Connectivity changes reach the screen that listens. */
public class ConnectivityTest extends SignageHost {

    /**
     * Sets the active network Robolectric reports, sends the broadcast that ConnectivityReceiver
     * handles, and idles the main looper so the listener has run before the assertions. Passing
     * null means no network, so isConnected gives false.
     */
    private void network(NetworkInfo active) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(active);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void theSlidesShowTheNoInternetImageWhileOfflineAndTheAttachScreenToastsTheStatus() {
        // Keeps the default network so it can be put back to go online again.
        NetworkInfo online = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View noInternet = main.get().findViewById(R.id.no_internet);
        assertEquals(View.GONE, noInternet.getVisibility());

        network(null);
        assertEquals(View.VISIBLE, noInternet.getVisibility());
        network(online);
        assertEquals(View.GONE, noInternet.getVisibility());
        // The slide screen is torn down first because the receiver holds only one listener at a
        // time.
        main.pause().stop().destroy();

        Robolectric.buildActivity(LoginActivity.class).setup();
        network(null);
        assertEquals("Net status false", ShadowToast.getTextOfLatestToast());
        network(online);
        assertEquals("Net status true", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Launches LoginActivity with the launcher intent and checks where it sends the device, based on
 * the stored AppSettings. With no stored device it stays open on the Attach button. A stored
 * device that is approved goes to MainActivity, and one that is not goes to WaitScreenActivity,
 * and in both cases LoginActivity finishes itself.
 */
package com.brabetor.android.signagev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The launcher opens the attach screen, or routes a stored device on. */
public class LaunchTest extends SignageHost {

    private LoginActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    @Test
    public void freshInstallShowsTheAttachScreen() {
        LoginActivity login = launch();

        // Not finishing and starting nothing show that a fresh install stops at the attach screen.
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("Attach", ((Button) login.findViewById(R.id.btnLogin)).getText().toString());
    }

    @Test
    public void storedDeviceGoesToSlidesWhenApprovedAndToTheWaitScreenWhenNot() throws Exception {
        attached("lobby-screen", true);
        LoginActivity login = launch();
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // Saves the settings row again with approved false, so the second launch sees the changed
        // flag.
        attached("lobby-screen", false);
        login = launch();
        assertTrue(login.isFinishing());
        assertEquals(WaitScreenActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}

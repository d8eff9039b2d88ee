/*
 * Launches LoginActivity with the home-screen intent and checks the three outcomes of pressing
 * attach. A name the server knows is stored with the device's ANDROID_ID, logged once as a
 * CONNECTED activity and followed by the wait screen. An empty name is refused on the device with
 * a toast. An unknown name shows a failure toast and gives the button back. SignageHost clears the
 * settings before each test, so no device is stored and the attach screen stays open.
 */
package com.brabetor.android.signagev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.brabetor.android.signagev2.domain.AppSettings;
import com.brabetor.android.signagev2.global.Global;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Attaching the device by name from the attach screen. */
public class AttachTest extends SignageHost {

    private LoginActivity login;

    @Before
    public void openAttachScreen() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    private void attach(String name) {
        ((EditText) login.findViewById(R.id.deviceName)).setText(name);
        login.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void knownNameIsStoredLoggedAndOpensTheWaitScreen() throws Exception {
        attach("lobby-screen");

        // The request runs off the main thread, so await keeps running the main looper until both
        // the next activity and exactly one logged request are there.
        await(() -> shadowOf(login).peekNextStartedActivity() != null && server.log().size() == 1);
        assertEquals(WaitScreenActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        AppSettings settings = Global.getAppSettings();
        assertEquals(ANDROID_ID, settings.getDeviceId());
        assertEquals("lobby-screen", settings.getDeviceName());
        assertTrue(server.log().get(0).contains("\"activity\":\"CONNECTED\""));
        assertTrue(server.log().get(0).contains("\"deviceName\":\"lobby-screen\""));
    }

    @Test
    public void emptyNameIsRefusedBeforeAnythingIsSent() throws Exception {
        attach("");

        assertEquals("Please fill device name", ShadowToast.getTextOfLatestToast());
        // Gives any request that was sent anyway time to reach the server log before the log is
        // checked to be empty.
        Thread.sleep(300);
        assertEquals(null, Global.getAppSettings().getDeviceId());
        assertTrue(server.log().isEmpty());
    }

    @Test
    public void unknownNameIsRefusedAndTheButtonComesBack() throws Exception {
        attach("no-such-screen");
        // Checked right after the click, before the looper runs, while the request is still in
        // flight.
        assertEquals("Wait..", ((Button) login.findViewById(R.id.btnLogin)).getText().toString());

        await(() -> "Failed, check device name".equals(ShadowToast.getTextOfLatestToast()));
        Button button = login.findViewById(R.id.btnLogin);
        assertEquals("Attach", button.getText().toString());
        assertTrue(button.isEnabled());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }
}

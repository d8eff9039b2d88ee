/*
 * Runs two RestService server calls against the signage server that SignageHost starts.
 * getSignages runs twice: the first run must store the example schedule, write each media file
 * into the files directory and open LoginActivity. The second run uses a schedule with the
 * "delay": 8, text removed and must leave the stored rows as they were. renewToken runs three
 * times with one listener that records each outcome, for a known device, a renamed one and a
 * stopped server.
 */
package com.brabetor.android.signagev2.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.brabetor.android.signagev2.LoginActivity;
import com.brabetor.android.signagev2.SignageHost;
import com.brabetor.android.signagev2.domain.AppSettings;
import com.brabetor.android.signagev2.global.Global;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The legacy schedule pull and the token renewal. */
public class RestServiceTest extends SignageHost {

    @Test
    public void getSignagesStoresTheScheduleDownloadsItsFilesAndOpensLoginAndKeepsItWhenTheNextCantBeStored() throws Exception {
        attached("lobby-screen", true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        new RestService(activity).getSignages();

        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertExampleScheduleStored();
        for (String file : new String[] {"coffee.png", "sale.png", "promo.mp4", "promo.png", "calm.wav", "upbeat.wav"}) {
            assertTrue(file, app.getFileStreamPath(file).length() > 0);
        }

        // Removing that text gives a schedule the app cannot store, so the row counts must still
        // match the first run.
        serveSchedule("\"delay\": 8,", "");
        // Registers the device again with the restarted server.
        attached("lobby-screen", true);
        new RestService(activity).getSignages();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertExampleScheduleStored();
    }

    @Test
    public void renewTokenSavesTheServersAnswerOrReportsTheFailure() throws Exception {
        AppSettings settings = attached("lobby-screen", true);
        // A wrong deviceId, so a success also shows that the server's answer put ANDROID_ID back.
        settings.setDeviceId("expired");
        settings.save();
        List<String> calls = new ArrayList<>();
        RestService.AfterRenewTokenListener listener = new RestService.AfterRenewTokenListener() {
            @Override
            public void onSuccess() {
                calls.add("success");
            }

            @Override
            public void onFailure() {
                calls.add("failure");
            }
        };

        new RestService().renewToken(listener);
        await(() -> calls.size() == 1);
        assertEquals("success", calls.get(0));
        assertEquals(ANDROID_ID, Global.getAppSettings().getDeviceId());
        assertEquals("lobby-screen", Global.getAppSettings().getDeviceName());

        // A name the server has not registered must end in onFailure.
        settings.setDeviceName("window display");
        settings.save();
        new RestService().renewToken(listener);
        await(() -> calls.size() == 2);
        assertEquals("failure", calls.get(1));

        // With no server to answer, the connection failure must also reach onFailure as the third
        // call.
        server.stop();
        new RestService().renewToken(listener);
        await(() -> calls.size() == 3);
        assertEquals("failure", calls.get(2));
    }
}

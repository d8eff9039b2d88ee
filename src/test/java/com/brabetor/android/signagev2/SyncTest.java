package com.brabetor.android.signagev2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.brabetor.android.signagev2.domain.Product;
import com.brabetor.android.signagev2.global.Global;
import com.brabetor.android.signagev2.service.SyncService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The sync that MainActivity starts stores the schedule and downloads its files. */
public class SyncTest extends SignageHost {

    /**
     * Holds one entry per SERVICE_RESULT broadcast, in order, so a test can compare the exact
     * sequence. JUnit makes a new test instance, and so new lists, for each test.
     */
    private final List<String> messages = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    @Before
    public void listen() {
        // These are registered before any test starts the service, so the first broadcast,
        // "Syncing...", is not missed.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra(SyncService.SERVICE_MESSAGE));
            }
        }, new IntentFilter(SyncService.SERVICE_RESULT));
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(SyncService.SERVICE_ERROR_MESSAGE));
            }
        }, new IntentFilter(SyncService.SERVICE_ERROR_RESULT));
    }

    /**
     * Gives the path of a served file, under the directory named by the signage.data system
     * property. That property must be set, because Paths.get throws on a null first part.
     */
    private static Path served(String path) {
        return Paths.get(System.getProperty("signage.data"), path);
    }

    /**
     * Robolectric does not run started services by itself, so this builds the service and delivers
     * one start with flags 0 and start id 1.
     */
    private void sync() {
        Robolectric.buildService(SyncService.class, new Intent(app, SyncService.class)).create().startCommand(0, 1);
    }

    @Test
    public void mainActivityStartsTheSyncWhichStoresDownloadsReportsAndStartsTheSlides() throws Exception {
        attached("window display", true);
        bindableMusic();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        // Robolectric only records startService calls. The test takes the intent MainActivity
        // sent, checks that it targets SyncService, and runs it by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(SyncService.class, started).create().startCommand(0, 1);
        await(() -> messages.contains("Completed"));

        // There is one "Downloaded" text per finished file, with "file" for a count of 1 and
        // "files" above it.
        assertEquals(Arrays.asList("Syncing...", "Started downloading...", "Downloaded 1 file", "Downloaded 2 files",
                "Downloaded 3 files", "Downloaded 4 files", "Downloaded 5 files", "Downloaded 6 files", "Completed"), messages);
        assertExampleScheduleStored();
        // Files are kept flat under their base name: images/7/coffee.png is stored as coffee.png.
        // Its bytes must match the served copy exactly.
        for (String file : new String[] {"images/7/coffee.png", "images/8/sale.png", "videos/7/promo.mp4", "audios/7/calm.wav", "audios/8/upbeat.wav"}) {
            String name = Paths.get(file).getFileName().toString();
            assertArrayEquals(name, Files.readAllBytes(served(file)), Files.readAllBytes(app.getFileStreamPath(name).toPath()));
        }
        assertNotNull(Global.getSyncDetails().getDate());
        assertEquals(6, Global.getSyncDetails().getProductCount());
        assertTrue(server.log().get(0).contains("\"activity\":\"SYNC\""));
        // "Completed" starts the slides and logs the analytics event.
        assertEquals("Coffee", ((TextView) main.get().findViewById(android.R.id.text1)).getText().toString());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("event sync_7_" + ANDROID_ID));
        main.pause().stop().destroy();
    }

    @Test
    public void anImageWhoseStoredFileMatchesItsChecksumIsNotFetchedAgain() throws Exception {
        attached("lobby-screen", true);
        File same = app.getFileStreamPath("coffee.png");
        Files.copy(served("images/7/coffee.png"), same.toPath());
        // A timestamp of 1000 ms works as a marker: any rewrite of the file would replace it, so
        // the check below shows the matching file was left alone.
        same.setLastModified(1000);
        File stale = app.getFileStreamPath("sale.png");
        // These are 200 zero bytes that don't match the served image, so this file must be fetched
        // again.
        Files.write(stale.toPath(), new byte[200]);

        sync();
        await(() -> messages.contains("Completed"));

        assertEquals(1000, same.lastModified());
        assertArrayEquals(Files.readAllBytes(served("images/8/sale.png")), Files.readAllBytes(stale.toPath()));
    }

    @Test
    public void aScheduleThatCantBeStoredWholeKeepsTheStoredOneAndReportsFailed() throws Exception {
        attached("lobby-screen", true);
        sync();
        await(() -> messages.contains("Completed"));
        Date synced = Global.getSyncDetails().getDate();
        // From here on the host helper serves a changed schedule, one that this test expects
        // cannot be stored whole.
        serveSchedule("\"delay\": 8,", "");
        attached("lobby-screen", true);
        // Cleared so that the first sync's "Completed" can't satisfy the checks that follow.
        messages.clear();

        sync();
        await(() -> messages.contains("Failed"));

        assertExampleScheduleStored();
        // A failed store leaves the last sync's date as it was.
        assertEquals(synced, Global.getSyncDetails().getDate());
        assertFalse(messages.contains("Completed"));
    }

    @Test
    public void aDeviceTheServerDoesNotKnowGetsTheErrorAndNothingIsPulled() throws Exception {
        attached("lobby-screen", true);
        server.stop();
        server = new signagestub.SignageServer(served("")).start(80, 20002);

        sync();
        await(() -> !errors.isEmpty());

        assertEquals(Arrays.asList("Invalid"), errors);
        assertEquals(Arrays.asList("Syncing..."), messages);
        // A check that nothing happened needs a pause first: it gives any storing or downloading
        // still under way time to show.
        Thread.sleep(300);
        assertEquals(0, Product.count(Product.class));
        assertFalse(app.getFileStreamPath("coffee.png").exists());
    }
}

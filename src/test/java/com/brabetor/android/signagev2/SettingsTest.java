/*
 * Covers the way into and out of SettingsActivity. longPress builds the slide screen around one
 * daily product, holds a finger down on its image or video view for one second of looper time, and
 * expects MainActivity to finish and start SettingsActivity. The first test fills the diagnostics
 * list from SyncDetails, AppSettings and the files directory, deletes the unused file, and goes
 * back to the slides without SyncService starting. The logout test expects a RESET entry in the
 * server log, the device id cleared, the products removed and the launcher opened.
 */
package com.brabetor.android.signagev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brabetor.android.signagev2.domain.Product;
import com.brabetor.android.signagev2.domain.SignageAudio;
import com.brabetor.android.signagev2.domain.SyncDetails;
import com.brabetor.android.signagev2.global.Global;
import com.brabetor.android.signagev2.service.SyncService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** A long press on a slide opens the diagnostics screen. */
public class SettingsTest extends SignageHost {

    /** The slides, held down on the given view of the page in front until the press is long. */
    private Intent longPress(String type, String media, int viewId) throws Exception {
        // daily puts the product under signage 11 and copies its media file into place.
        // bindableMusic is needed because the slider binds the music service.
        daily("Slide", 101, type, media);
        bindableMusic();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ViewPager pager = main.get().findViewById(R.id.pager);
        // Gets the fragment of the page in front, whose view holds the image or video to press.
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent and never UP, so the press stays held.
        page.findViewById(viewId).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // One second of looper time is longer than the platform's long-press timeout, so the long
        // press fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(main.get().isFinishing());
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        main.pause().stop().destroy();
        return next;
    }

    /**
     * Collects every TextView's text depth-first in layout order, so the assertion checks both
     * content and order. Buttons are TextViews, so any inside the group are counted too.
     */
    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                texts.add(((TextView) child).getText().toString());
            } else if (child instanceof ViewGroup) {
                texts.addAll(texts((ViewGroup) child));
            }
        }
        return texts;
    }

    private static Button button(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Takes the first match. FIND_VIEWS_WITH_TEXT matches views whose text contains the given
        // text, ignoring case.
        return (Button) found.get(0);
    }

    @Test
    public void longPressOnAnImageShowsTheDetailsAndFilesAndDeletesTheUnusedOnes() throws Exception {
        attached("lobby-screen", true);
        SyncDetails details = Global.getSyncDetails();
        Date synced = new Date();
        details.setUser("lobby-screen");
        details.setDetails("Version : 1.0, Version code : 1");
        details.setDate(synced);
        details.setProductCount(2);
        details.save();
        // The audio sits under signage 11, the signage daily gives the product, which is why
        // calm.wav is listed as used.
        SignageAudio audio = new SignageAudio();
        audio.setServerId(11);
        audio.setAudioName("calm.wav");
        audio.save();
        Intent open = longPress("SIGNAGE_IMAGE", "coffee.png", R.id.imgProductImg);
        // Overwrites the copied image and writes the other two files so their sizes are known:
        // 1024 bytes show as 1 KB, 512 bytes as 0 KB, and 1024 + 512 + 0 = 1536 bytes total gives
        // 1.5 KB.
        Files.write(app.getFileStreamPath("coffee.png").toPath(), new byte[1024]);
        Files.write(app.getFileStreamPath("calm.wav").toPath(), new byte[512]);
        Files.write(app.getFileStreamPath("old.png").toPath(), new byte[0]);

        Activity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        ViewGroup list = settings.findViewById(R.id.list);
        // old.png has no row naming it, so it is unused. coffee.png and calm.wav are named by a
        // ProductImage row and a SignageAudio row.
        assertEquals(Arrays.asList("User : lobby-screen", "Details : Version : 1.0, Version code : 1",
                "Last synced : " + synced, "Files count : 2", "Unique id : " + ANDROID_ID, "Total data size : 1.5 KB",
                "Unused files list :", "old.png ( 0 KB )",
                "Used files list :", "coffee.png ( 1 KB )", "calm.wav ( 0 KB )"), texts(list));

        // Only old.png may go, both from disk and from the list on screen.
        button(settings, "Delete unused files").performClick();
        assertFalse(app.getFileStreamPath("old.png").exists());
        assertTrue(app.getFileStreamPath("coffee.png").exists());
        assertTrue(app.getFileStreamPath("calm.wav").exists());
        assertFalse(texts(list).contains("old.png ( 0 KB )"));

        settings.onBackPressed();
        Intent back = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("settings", false));
        // Drops the service starts recorded so far, so the loop checks only what the slide screen
        // built from the back intent starts.
        shadowOf(app).clearStartedServices();
        ActivityController<MainActivity> slides = Robolectric.buildActivity(MainActivity.class, back).setup();
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            assertFalse(SyncService.class.getName().equals(started.getComponent().getClassName()));
        }
        slides.pause().stop().destroy();
    }

    @Test
    public void longPressOnAVideoOpensTheDiagnosticsToo() throws Exception {
        // The same path through the video view; longPress itself asserts that the settings screen
        // opens.
        longPress("SIGNAGE_VIDEO", "promo.mp4", R.id.videoProduct);
    }

    @Test
    public void logoutResetsTheDeviceAndOpensTheLauncher() throws Exception {
        attached("lobby-screen", true);
        daily("Slide", 101, "SIGNAGE_IMAGE", "coffee.png");
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        button(settings, "Logout").performClick();

        // Logout reaches the server in the background, so its log entry is awaited before anything
        // is checked.
        await(() -> !server.log().isEmpty());
        assertTrue(server.log().get(0).contains("\"activity\":\"RESET\""));
        assertNull(Global.getAppSettings().getDeviceId());
        // Logout also deletes the product that daily saved.
        assertEquals(0, Product.count(Product.class));
        Intent launcher = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }
}

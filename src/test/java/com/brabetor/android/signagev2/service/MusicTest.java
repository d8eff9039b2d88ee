/*
 * Follows MusicService through the slides, with an image product, a video product and two audio
 * records in store. MainActivity starts the service with the audio file names, and the test
 * delivers that start to the instance from bindableMusic. It then drives Robolectric's shadow
 * MediaPlayer through a finished track, a failing one, a video page and a removed record, awaiting
 * each change.
 */
package com.brabetor.android.signagev2.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import com.brabetor.android.signagev2.MainActivity;
import com.brabetor.android.signagev2.R;
import com.brabetor.android.signagev2.SignageHost;
import com.brabetor.android.signagev2.domain.SignageAudio;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** The slider's music service plays the audios of the signages on screen. */
public class MusicTest extends SignageHost {

    /**
     * Copies the served audio into the app's private files, replacing any copy there, and stores a
     * record naming it. Both records get server id 11.
     */
    private SignageAudio audio(String program, String name) throws Exception {
        Files.copy(Paths.get(System.getProperty("signage.data"), "audios", program, name),
                app.getFileStreamPath(name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        SignageAudio audio = new SignageAudio();
        audio.setServerId(11);
        audio.setAudioName(name);
        audio.save();
        return audio;
    }

    /**
     * Builds the data source the shadow player records for a private file, so the two can be
     * compared with equals.
     */
    private DataSource file(String name) {
        return DataSource.toDataSource(app, Uri.fromFile(app.getFileStreamPath(name)));
    }

    @Test
    public void playsInTurnPausesForVideosAndTakesAChangedList() throws Exception {
        daily("Coffee", 101, "SIGNAGE_IMAGE", "coffee.png");
        daily("Promo", 102, "SIGNAGE_VIDEO", "promo.mp4");
        audio("7", "calm.wav");
        SignageAudio upbeat = audio("8", "upbeat.wav");
        // The host's media player knows each audio file as one minute long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        MusicService music = bindableMusic();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent start = null;
        // Other services are started too. The last one carrying "urls" is the music start; if none
        // does, start stays null and the next line throws.
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if (started.hasExtra("urls")) {
                start = started;
            }
        }
        assertEquals(MusicService.class.getName(), start.getComponent().getClassName());
        assertArrayEquals(new String[] {"calm.wav", "upbeat.wav"}, start.getStringArrayExtra("urls"));
        // Robolectric only records the start, so it is handed to the service by hand.
        music.onStartCommand(start, 0, 1);
        ViewPager pager = main.get().findViewById(R.id.pager);

        // Back on an image after the video, at the list's reload: the unchanged list keeps playing.
        await(() -> pager.getCurrentItem() == 2);
        // The pages run Coffee 0, Promo 1, Coffee 2, Promo 3. Page 2 is the image after the video,
        // and page 3 is the video again, where the player is paused.
        assertTrue(music.mPlayer.isPlaying());
        assertEquals(file("calm.wav"), shadowOf(music.mPlayer).getDataSource());
        // A finished track goes on with the next; a track that fails too.
        shadowOf(music.mPlayer).invokeCompletionListener();
        await(() -> music.mPlayer.isPlaying() && file("upbeat.wav").equals(shadowOf(music.mPlayer).getDataSource()));
        // Kept so the test can check that the service replaces the player after the error.
        MediaPlayer failed = music.mPlayer;
        shadowOf(failed).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // The player released on the error is not used again.
        await(() -> music.mPlayer != failed && music.mPlayer.isPlaying() && file("calm.wav").equals(shadowOf(music.mPlayer).getDataSource()));
        await(() -> pager.getCurrentItem() == 3);
        assertFalse(music.mPlayer.isPlaying());

        // With upbeat.wav's record gone, the reloaded list holds calm.wav alone.
        upbeat.delete();
        await(() -> file("calm.wav").equals(shadowOf(music.mPlayer).getDataSource()));
        main.pause().stop().destroy();
    }
}

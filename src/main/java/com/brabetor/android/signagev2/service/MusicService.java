/*
 * Plays a list of audio files from the app's private files directory one after another in a loop
 * through a single MediaPlayer. Callers bind to get the service instance through ServiceBinder and
 * then call pauseMusic, resumeMusic, stopMusic or filesChanged; the first list can also come from
 * the "urls" string-array extra on start. Each track is prepared asynchronously, and the prepared
 * and resumeWhenPrepared flags hold back a requested start until onPrepared fires. onCompletion
 * moves to the next index modulo the list size and rebuilds the player when an error or stop has
 * released it.
 */
package com.brabetor.android.signagev2.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class MusicService extends Service implements
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    private final IBinder mBinder = new ServiceBinder();
    MediaPlayer mPlayer;

    private List<String> audioList;
    /**
     * Playback position in milliseconds saved by pauseMusic and sought to by resumeMusic; reset to
     * 0 for each new track.
     */
    private int length = 0;
    /**
     * Index of the next file to load, advanced modulo the list size; with 3 files, index 2 becomes
     * (2 + 1) % 3 = 0 and the playlist loops.
     */
    private int track = 0;
    /**
     * True only between onPrepared and the next prepareAsync; start requests made while it is
     * false are deferred.
     */
    private boolean prepared = false;
    private boolean resumeWhenPrepared = false;
    private Context context;


    public class ServiceBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }


    /**
     * Replaces the playlist and restarts from the first file at position 0; calling onCompletion
     * directly loads and queues that file the same way a finished track queues the next one.
     */
    public void filesChanged(String[] newList) {

        length = 0;
        track = 0;
        audioList = Arrays.asList(newList);

        try {
            // Only a playing player is reset here; onCompletion resets it again before setting the
            // new source.
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.reset();
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
        if (audioList != null && audioList.size() > 0) {
            onCompletion(mPlayer);
        }
    }


    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        if (resumeWhenPrepared) {
            resumeMusic();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Service Created
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Create a new MediaPlayer to play audio
        mPlayer = new MediaPlayer();

        mPlayer.setOnErrorListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnPreparedListener(this);

        // Set player's audio stream to music
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        context = getApplicationContext();

        if (mPlayer != null) {
            mPlayer.setVolume(100, 100);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The extra is read only while no list is set, so later start commands with other urls do
        // not change the playlist; filesChanged is the way to swap lists.
        if (audioList == null && intent != null) {
            String[] newList = intent.getStringArrayExtra("urls");
            audioList = Arrays.asList(newList);
        }

        if (audioList != null && audioList.size() > 0) {
            try {
                // setDataSource is called without a reset, which MediaPlayer accepts only in its
                // idle state, as right after onCreate.
                mPlayer.setDataSource(this, Uri.fromFile(getFileStreamPath(audioList.get(track))));
                track = (track + 1) % audioList.size();
                prepared = false;
                // Preparation finishes in onPrepared, which starts playback only if resumeMusic
                // was requested in the meantime.
                mPlayer.prepareAsync();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which the null check above handles.
        return START_STICKY;
    }

    public void pauseMusic() {
        resumeWhenPrepared = false;
        try {
            if (mPlayer != null && mPlayer.isPlaying()) {
                // Saving the position lets resumeMusic continue from the same spot.
                length = mPlayer.getCurrentPosition();
                mPlayer.pause();
            }
        } catch (IllegalStateException ex) {
            Log.e("Mediaplayer==", "pauseMusic");
        }

    }

    public void resumeMusic() {
        // A player still preparing starts once it is ready.
        resumeWhenPrepared = !prepared;
        if (!prepared || audioList == null || audioList.isEmpty())
            return;
        try {
            if (mPlayer != null && !mPlayer.isPlaying()) {
                mPlayer.seekTo(length);
                mPlayer.start();
            }
        } catch (IllegalStateException ex) {
            Log.e("Mediaplayer==", "pauseMusic");
        }
    }

    /**
     * After release the field is null; a later filesChanged or onCompletion creates a fresh
     * player.
     */
    public void stopMusic() {
        if (mPlayer != null) {
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
    }


    private void setListener() {
    }

    @Override
    public void onDestroy() {
        // Destroy the MediaPlayer
        super.onDestroy();
        if (mPlayer != null) {
            try {
                mPlayer.release();
            } finally {
                mPlayer = null;
            }
        }
        stopSelf();
    }

    @Override
    public boolean onError(final MediaPlayer player, int what, int extra) {
        if (player != null) {
            try {
                player.release();
            } finally {
                mPlayer = null;
            }
        }
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer player) {

        length = 0;
        // The player is null after onError or stopMusic, so a new one is built with the same
        // listeners and stream type as in onCreate.
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnPreparedListener(this);
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        try {

            if (audioList.size() > 0) {
                mPlayer.reset();
                mPlayer.setDataSource(context, Uri.fromFile(getFileStreamPath(audioList.get(track))));

                prepared = false;
                mPlayer.prepareAsync();
                // Called right after prepareAsync, when prepared is still false, so this only sets
                // resumeWhenPrepared and the new track starts in onPrepared.
                resumeMusic();
                // The index advances after the file is loaded, so track names the file to play
                // next.
                track = (track + 1) % audioList.size();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (IllegalStateException ex2) {
            ex2.printStackTrace();
        }
    }


}

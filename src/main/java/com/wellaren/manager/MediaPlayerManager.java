/*
 * Wraps one MediaPlayer that is replaced on each load. load releases the old player and prepares
 * the new one asynchronously. setPlaying records whether playback is wanted and acts at once if
 * the player is prepared, or later from onPrepared. Because release clears that wish, a new source
 * stays paused until setPlaying(true) is called.
 */
package com.wellaren.manager;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.wellaren.common.ErrorLogger;

/** The app's one audio player, shared by the screens that play audio. */
public final class MediaPlayerManager implements MediaPlayer.OnPreparedListener {
    private MediaPlayer player;
    private boolean prepared;
    private boolean playing;
    public String title;

    /** Loads a new source; it plays once prepared if playing is wanted. */
    public void load(String url, String title) {
        release();
        this.title = title;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Applies a setPlaying call that was made while preparation was still running.
        setPlaying(playing);
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        if (player == null || !prepared) {
            return;
        }
        if (playing && !player.isPlaying()) {
            player.start();
        } else if (!playing && player.isPlaying()) {
            player.pause();
        }
    }

    /**
     * Returns the wanted state, not MediaPlayer's own, so it can be true before preparation ends.
     */
    public boolean isPlaying() {
        return playing;
    }

    private void release() {
        if (player != null) {
            player.release();
        }
        player = null;
        prepared = false;
        playing = false;
    }
}

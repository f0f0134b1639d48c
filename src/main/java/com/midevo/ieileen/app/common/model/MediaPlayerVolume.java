package com.midevo.ieileen.app.common.model;

import android.media.MediaPlayer;

/**
 * Gives a MediaPlayer an animatable "volume" property (ObjectAnimator.ofFloat(this, "volume", ..)).
 */
public class MediaPlayerVolume {

    private MediaPlayer mediaPlayer;

    public MediaPlayerVolume(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    public void setVolume(float volume) {
        try {
            mediaPlayer.setVolume(volume, volume);
        } catch (IllegalStateException e) {
            // stopBackMusic may release the player while a fade is still running
        }
    }
}

/*
 * Tracks the device's music-stream volume and reports it to a VolumeChangeListener. The
 * constructor reads the current level and calls onPrepared once. Each onChange rereads the level,
 * stores it and calls onVolumeChange, with callbacks arriving on the given Handler's thread once
 * the observer is registered for a content URI.
 */
package com.elviza.android.ads;

import util.MessageBuilder;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

public class VolumeContentObserver extends ContentObserver {
    private final static String TAG = "VolumeContentObserver";
    private int volume;
    private Context context;
    private VolumeChangeListener volumeChangeListener;

    public VolumeContentObserver(Context context, Handler handler, VolumeChangeListener volumeChangeListener) {
        super(handler);
        this.context = context;
        this.volumeChangeListener = volumeChangeListener;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        ChocolateLogger.d(TAG, MessageBuilder.begin("Initiate Volume...").append(volume).toString());
        // onPrepared runs inside the constructor, so the listener has the starting level before
        // any change callback can arrive.
        this.volumeChangeListener.onPrepared(volume);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Any change notification triggers a fresh read, so the reported level can equal the
        // previous one; the listener gets an absolute value, not a delta.
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeChangeListener.onVolumeChange(volume);
        ChocolateLogger.d(TAG, MessageBuilder.begin("Volume Changed...").append(volume).toString());
    }

}

/*
 * Defines the contract for a video ad player: subclasses supply playback, seeking, muting, the
 * preview image and the underlying View. create() is the only factory and always returns a
 * VideoAdsViewImpl, so callers depend on this abstract type alone. Callers register error,
 * prepared, completion and click listeners through the setters, which store them in public fields
 * that subclasses can read.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.Constructor;

/**
 * Base class for the views that play video ads.
 */
abstract class AbstractVideoAdsView {
    public AbstractVideoViewClickListener videoViewClickListener;
    public AbstractVideoViewCompletionListener videoViewCompletionListener;
    public AbstractVideoViewErrorListener videoViewErrorListener;
    public AbstractVideoViewPreparedListener videoViewPreparedListener;

    /**
     * The Context is not kept here; subclasses receive it and pass it up through this constructor.
     */
    public AbstractVideoAdsView(Context context) {
    }

    public static AbstractVideoAdsView create(Context context) {
        // Always builds a VideoAdsViewImpl, whatever the Context.
        return new VideoAdsViewImpl(context);
    }

    // helper method to get the Context constructor of a com.vdopia.ads.lw class at runtime.
    private static Constructor<?> loadConstructor(String className) throws Throwable {
        Class<?> clz = Class.forName("com.vdopia.ads.lw." + className);
        Constructor<?> ctor = clz.getDeclaredConstructor(Context.class);
        // setAccessible(true) lets the returned constructor be invoked even when it is not public.
        // A class that cannot be found, or one with no Context constructor, makes the reflection
        // call throw, and that propagates to the caller.
        ctor.setAccessible(true);
        return ctor;
    }

    public abstract void start();

    public abstract void pause();

    public abstract void stopPlayback();

    public abstract void setVideoPath(String path);

    public abstract View getView();

    public abstract boolean isPlaying();

    public abstract ImageView getPreviewImageView();

    public abstract long getDuration();

    public abstract long getCurrentPosition();

    public abstract void seekTo(long position);

    // Video preview image.
    public abstract void setPreviewImage(Bitmap previewImage);

    public abstract void setPreviewImage(int previewImageResId);

    public abstract void setPreviewImage(Uri previewImageUri);

    public abstract void setPreviewImage(Drawable previewImageDrawable);

    public abstract Bitmap getBitmap();

    public abstract void mute();

    public abstract void unmute();

    /**
     * Each setter replaces the stored listener, and passing null clears it.
     */
    public void setOnErrorListener(AbstractVideoViewErrorListener errorListener) {
        videoViewErrorListener = errorListener;
    }

    public void setOnPreparedListener(AbstractVideoViewPreparedListener preparedListener) {
        videoViewPreparedListener = preparedListener;
    }

    public void setOnCompletionListener(AbstractVideoViewCompletionListener completionListener) {
        videoViewCompletionListener = completionListener;
    }

    public void setOnClickListener(AbstractVideoViewClickListener clickListener) {
        videoViewClickListener = clickListener;
    }

    // Listeners notified by the video view.
    public interface AbstractVideoViewErrorListener {
        /**
         * Gets the exception that stopped playback, and returns a boolean to its caller.
         */
        boolean onError(Exception e);
    }

    public interface AbstractVideoViewCompletionListener {
        void onCompletion();
    }


    public interface AbstractVideoViewPreparedListener {
        void onPrepared();
    }

    public interface AbstractVideoViewClickListener {
        void onClick(View v);
    }
}

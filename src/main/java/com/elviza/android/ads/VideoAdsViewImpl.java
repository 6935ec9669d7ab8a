/*
 * Backs the abstract video ad view with a platform VideoView. Playback calls are forwarded to the
 * VideoView, and its prepared, completion, error and click callbacks are relayed to the listener
 * fields inherited from AbstractVideoAdsView. The constructor registers this object for all four
 * callbacks and the relays dereference those fields directly, so they must be set before a video
 * is loaded or the view is clicked. The preview-image setters do nothing, and getPreviewImageView
 * and getBitmap return null.
 */
package com.elviza.android.ads;

import util.MessageBuilder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

class VideoAdsViewImpl extends AbstractVideoAdsView implements View.OnClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    private VideoView videoView;
    private float placeholderValue = 999f;

    public VideoAdsViewImpl(Context context) {
        super(context);

        videoView = new VideoView(context);

        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnClickListener(this);
    }

    @Override
    public long getDuration() {
        return videoView.getDuration();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        videoViewPreparedListener.onPrepared();
    }

    @Override
    public long getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        videoViewCompletionListener.onCompletion();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The MediaPlayer what and extra codes are dropped, and the listener only receives a
        // generic exception. The listener's boolean is returned to MediaPlayer as "handled"; false
        // makes MediaPlayer also call onCompletion.
        return videoViewErrorListener.onError(new Exception("Some Video Exception"));
    }

    @Override
    public void stopPlayback() {
        videoView.stopPlayback();
    }

    @Override
    public void setVideoPath(String url) {
        videoView.setVideoURI(Uri.parse(url));
    }

    @Override
    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    @Override
    public View getView() {
        return videoView;
    }

    @Override
    public void setPreviewImage(int id) {
    }

    @Override
    public void setPreviewImage(Bitmap image) {
    }

    @Override
    public void setPreviewImage(Drawable drawable) {
    }

    @Override
    public void setPreviewImage(Uri uri) {
    }

    @Override
    public ImageView getPreviewImageView() {
        return null;
    }

    @Override
    public void onClick(View v) {
        videoViewClickListener.onClick(v);
    }

    @Override
    public void start() {
        videoView.start();
    }

    @Override
    public void pause() {
        videoView.pause();
    }

    @Override
    public void seekTo(long i) {
        // The narrowing cast keeps only the low 32 bits, so positions beyond Integer.MAX_VALUE
        // milliseconds (about 24.8 days) would wrap, while ordinary ad lengths fit.
        videoView.seekTo((int) i);
    }

    @Override
    public void mute() {
        try {
            AudioManager amanager = (AudioManager) videoView.getContext().getSystemService(Context.AUDIO_SERVICE);
            // ADJUST_MUTE acts on the device-wide STREAM_MUSIC stream, not on this player, so all
            // music-stream audio is silenced. Flags 0 shows no volume UI.
            amanager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
        } catch (Throwable th) {
            // Any failure, including a missing audio service, is logged and swallowed so playback
            // continues unaffected.
            MessageBuilder.logError("mute failed: ", th, "VideoAdsViewImpl");
        }
    }

    @Override
    public void unmute() {
        try {
            AudioManager amanager = (AudioManager) videoView.getContext().getSystemService(Context.AUDIO_SERVICE);
            // Reverses the stream-wide mute above and likewise shows no UI; failures are only
            // logged.
            amanager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
        } catch (Throwable th) {
            MessageBuilder.logError("unmute failed: ", th, "VideoAdsViewImpl");
        }
    }

    @Override
    public Bitmap getBitmap() {
        return null;
    }
}

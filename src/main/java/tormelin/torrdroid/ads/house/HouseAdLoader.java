/*
 * Keeps one image ad on disk and fetches a new copy only when the configured asset URL differs
 * from the URL saved after the last successful download. Subclasses supply the cache file, the
 * config URLs and the saved-URL storage. load() chooses between the cached file and a download,
 * and requestAd() later delivers the ad, waits on the running download or starts a new one. The
 * download task writes the file, saves its URL and then clears task. The constructor registers for
 * the activity's lifecycle so that onDestroy can cancel a running download.
 */
package tormelin.torrdroid.ads.house;

import android.os.AsyncTask;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import base.BaseActivity;

import imagead.FileImageAd;
import imagead.ImageAd;
import imagead.ImageAdCallback;
import imagead.ImageAdSource;

import tormelin.torrdroid.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

public abstract class HouseAdLoader implements ImageAdSource, DefaultLifecycleObserver {
    public final BaseActivity activity;
    public ImageAd ad;
    /**
     * Non-null only while a download is running; requestAd uses it to tell waiting apart from
     * starting a new fetch.
     */
    public AssetDownloadTask task;

    public abstract File cacheFile();

    public abstract String remoteAssetUrl();

    public abstract String remoteDestinationUrl();

    public abstract String storedAssetUrl();

    public abstract String storedDestinationUrl();

    public abstract void saveAssetUrl(String url);

    public abstract void saveDestinationUrl(String url);

    public HouseAdLoader(BaseActivity activity) {
        this.activity = activity;
        activity.getLifecycle().addObserver(this);
    }

    @Override
    public final void onDestroy(LifecycleOwner owner) {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    public final void load() {
        // Store the destination URL if it changed
        String savedDestinationUrl = storedDestinationUrl();
        String remoteDestinationUrl = remoteDestinationUrl();
        // Objects.equals accepts null on either side, so on a first run with nothing saved the
        // config value is stored.
        if (!Objects.equals(savedDestinationUrl, remoteDestinationUrl))
            saveDestinationUrl(remoteDestinationUrl);

        // Download the asset if it changed, otherwise use the cached file
        String savedAssetUrl = storedAssetUrl();
        String currentAssetUrl = remoteAssetUrl();
        // Example: a saved asset URL a with config value b starts a download of b, while a and a
        // reuse the file already cached.
        if (!Objects.equals(savedAssetUrl, currentAssetUrl)) {
            task = (AssetDownloadTask) new AssetDownloadTask().execute(currentAssetUrl);
        } else {
            ad = new FileImageAd(activity, remoteDestinationUrl, cacheFile());
        }
    }

    public final void requestAd(ImageAdCallback callback) {
        if (ad != null) {
            callback.onAdLoaded(ad);
        } else if (task != null) {
            // Only one callback is kept, so a second request during the same download replaces the
            // first.
            task.callback = callback;
        } else {
            task = new AssetDownloadTask();
            task.callback = callback;
            task.execute(remoteAssetUrl());
        }
    }

    public final class AssetDownloadTask extends AsyncTask<String, Void, ImageAd> {

        public ImageAdCallback callback;

        @Override
        public final ImageAd doInBackground(String... params) {
            String url = params[0];
            ImageAd ad = null;
            try {
                // Download the asset into the cache file
                File output = cacheFile();
                AppUtils.copyStream(output, AppUtils.openConnection2(url, null).getInputStream());

                // Save this image's URL
                saveAssetUrl(url);

                // Create an ad backed by the downloaded file
                ad = new FileImageAd(activity, remoteDestinationUrl(), output);
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            return ad;
        }

        @Override
        public final void onPostExecute(ImageAd ad) {
            // Keep track of the advert.
            if (ad != null) {
                HouseAdLoader.this.ad = ad;
                if (callback != null) callback.onAdLoaded(ad);
            } else {
                if (callback != null) callback.onAdFailed();
            }

            // All done.
            task = null;
        }
    }
}

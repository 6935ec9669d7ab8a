/*
 * Bridges Appodeal banner callbacks and lifecycle events to the BannerAd base: a failed load calls
 * loadFailed, and start, resume and destroy show, resume and destroy the banner for the stored
 * activity.
 */
package tormelin.torrdroid.ads.appodeal;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerCallbacks;

import tormelin.torrdroid.ads.BannerAd;

public class Banner extends BannerAd implements BannerCallbacks, androidx.lifecycle.c_2 {

    @Override
    public final void onBannerLoaded(int i, boolean z) {

    }

    @Override
    public final void onBannerFailedToLoad() {
        // This is the only banner callback that acts; every other one has an empty body.
        loadFailed();
    }

    @Override
    public final void onBannerShown() {

    }

    @Override
    public final void onBannerShowFailed() {

    }

    @Override
    public final void onBannerClicked() {

    }

    @Override
    public final void onBannerExpired() {

    }

    @Override
    public final void onPause() {

    }

    @Override
    public final void onResume() {
        Appodeal.onResume(activity, 64);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        Appodeal.destroy(64);
    }

    @Override
    public final void onStart() {
        // Uses the same value 64 as onResume and onDestroy, with a null third argument.
        Appodeal.show(activity, 64, null);
    }

    protected Banner() {
        super(null);
    }
}

/*
 * Adapts the ad SDK's banner to BannerBase. The constructor builds a 320x50 banner, centres it
 * horizontally, and adds it to the container at once, before any ad is loaded. It also registers
 * this object as the banner's listener and as a lifecycle observer of the activity, so pause and
 * resume reach the SDK view. load requests an ad for the configured placement. Each failure is
 * logged and another load is scheduled after 20000, so failures retry repeatedly. BannerConfig
 * carries the handler, activity, placement and container, and create builds the banner from it.
 */
package tormelin.torrdroid.ads.elviza;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.elviza.android.ads.AdSize;
import com.elviza.android.ads.BannerAd;
import com.elviza.android.ads.BannerAdListener;
import com.elviza.android.ads.ErrorCodes;

import adbase.AdConfig;
import adbase.BannerBase;
import adsupport.AdHelper;
import logging.Logger;
import strings.MessageBuilder;

public class ElvizaBanner extends BannerBase implements DefaultLifecycleObserver, BannerAdListener {
    private static final String LOG_TAG = ElvizaBanner.class.getSimpleName();
    private final String placement;
    public BannerAd bannerAd;

    public ElvizaBanner(BannerConfig config) {
        super(config);
        placement = config.placement;
        // activity is inherited and filled by the super constructor, so super(config) must run
        // first.
        bannerAd = new BannerAd(activity);
        bannerAd.setAdSize(AdSize.BANNER_320_50);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bannerAd.setLayoutParams(params);
        config.container.addView(bannerAd);
        bannerAd.setBannerAdListener(this);
        activity.getLifecycle().addObserver(this);
    }

    @Override
    public void destroy() {
        // Releases the SDK view only; it stays in the container it was added to.
        bannerAd.destroyView();
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        bannerAd.onPause();
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        bannerAd.onResume();
    }

    @Override
    public void load() {
        bannerAd.loadAd(AdHelper.buildRequest(activity), placement);
    }

    @Override
    public void onBannerAdLoaded(View view, String s) {

    }

    @Override
    public void onBannerAdFailed(View view, String s, int i) {
        // Logs the placement and the SDK's description of the error code before retrying.
        Logger.getInstance().log(LOG_TAG, MessageBuilder.join("banner load failed for placement ", s, " for reason code = ").append(ErrorCodes.getErrorDescription(i)).toString());
        scheduleReload(20000);
    }

    @Override
    public void onBannerAdClicked(View view, String s) {

    }

    @Override
    public void onBannerAdClosed(View view, String s) {
        Logger.getInstance().log(LOG_TAG, "banner ad was closed for placement " + s);
    }

    public static final class BannerConfig extends AdConfig.Base {
        public final ViewGroup container;
        public final String placement;

        /**
         * handler and component go to the shared base config; container receives the banner as
         * soon as create runs.
         */
        public BannerConfig(@NonNull Handler handler, @NonNull AppCompatActivity component, String placement, ViewGroup container) {
            super(handler, component);
            this.placement = placement;
            this.container = container;
        }

        public ElvizaBanner create() {
            return new ElvizaBanner(this);
        }
    }
}

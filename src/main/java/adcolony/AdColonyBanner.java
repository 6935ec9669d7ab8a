/*
 * Shows an AdColony banner inside the given container. loadAd asks AdColony for a banner-size view
 * for zoneId. On a fill, the listener puts that view in the container and logs an impression. The
 * view stays in adView until release() destroys it.
 */
package adcolony;

import android.os.Handler;
import android.view.ViewGroup;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdSize;
import com.adcolony.sdk.AdColonyAdView;
import com.adcolony.sdk.AdColonyAdViewListener;
import com.adcolony.sdk.AdColonyZone;

import app.ads.BannerAd;
import base.BaseActivity;

/**
 * An AdColony banner in the screen's ad container. A zone with no ad hands over to refresh().
 */
public final class AdColonyBanner extends BannerAd {

    public final ViewGroup container;
    public final String zoneId;
    public AdColonyAdView adView;

    public AdColonyBanner(BannerParams params) {
        super(params);
        this.container = params.container;
        this.zoneId = params.zoneId;
    }

    @Override
    public void loadAd() {
        AdColony.requestAdView(zoneId, new AdColonyAdViewListener() {
            @Override
            public void onRequestFilled(AdColonyAdView ad) {
                // Clearing first means that when a refresh fills again, only the newest ad stays
                // in the container.
                container.removeAllViews();
                adView = ad;
                container.addView(ad);
                logImpression();
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                refresh();
            }
        }, AdColonyAdSize.BANNER);
    }

    @Override
    public void release() {
        super.release();
        if (adView != null) {
            adView.destroy();
            // Nulling makes a second release() skip the destroy.
            adView = null;
        }
    }

    @Override
    public String getAdClassName() {
        return "AdColonyBanner";
    }

    public static final class BannerParams extends Params {

        public final ViewGroup container;
        public final String zoneId;

        public BannerParams(Handler handler, ViewGroup container, BaseActivity activity, String zoneId) {
            super(handler, activity);
            this.container = container;
            this.zoneId = zoneId;
        }
    }
}

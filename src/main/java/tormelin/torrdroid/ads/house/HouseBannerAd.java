/*
 * Shows the loader's image as a banner. loadAd asks the loader, and once the image arrives it
 * replaces whatever the container holds with one clickable image view, resets the waterfall index
 * to zero and logs an impression. A failed load calls refresh(), and a click opens the ad's URL.
 */
package tormelin.torrdroid.ads.house;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import base.BaseActivity;

import imagead.ImageAd;
import imagead.ImageAdCallback;
import imagead.ImageAdSource;

import tormelin.torrdroid.AppUtils;

import app.ads.BannerAd;
import app.ads.BaseAd;
import app.ads.WaterfallBanner;

public final class HouseBannerAd extends BannerAd implements View.OnClickListener, ImageAdCallback {
    public final ImageAdSource loader;
    public final ViewGroup container;

    public ImageAd ad;

    public HouseBannerAd(Builder builder) {
        super(builder);
        loader = builder.loader;
        container = builder.container;
    }

    /**
     * The loader must be a HouseAdLoader, since requestAd is declared there; the result comes back
     * through onAdLoaded or onAdFailed, at once if the ad is already cached.
     */
    @Override
    public final void loadAd() {
        ((HouseAdLoader) loader).requestAd(this);
    }

    @Override
    public final String getAdClassName() {
        return "HouseBanner";
    }

    @Override
    public final void onAdLoaded(ImageAd ad) {
        // Keep reference to the ad
        this.ad = ad;

        // Create a clickable view with this ad's image
        AppCompatImageView button = new AppCompatImageView(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The centring rule only takes effect when container is a RelativeLayout.
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        button.setLayoutParams(params);
        button.setImageBitmap(ad.getImage());
        button.setOnClickListener(this);

        // Replace the previous image with this one in the backing view
        container.removeAllViews();
        // Clearing the container first keeps exactly one banner image in it across repeated loads.
        container.addView(button);

        // Reset the waterfall index
        if (listener != null) {
            ((WaterfallBanner) listener).index = 0;
        }

        // Log this impression
        logImpression();
    }

    @Override
    public final void onAdFailed() {
       refresh();
    }

    @Override
    public final void onClick(View v) {
        AppUtils.openUrl(activity, ad.getUrl());
    }

    public static final class Builder extends BaseAd.Params {
        /**
         * Not final: the factory sets it after construction and refuses to build the ad without
         * it.
         */
        public ImageAdSource loader;
        public final ViewGroup container;

        public Builder(Handler handler, BaseActivity activity, ViewGroup container) {
            super(handler, activity);
            this.container = container;
        }
    }
}

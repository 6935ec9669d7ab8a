/*
 * Wraps the loader's image as a native ad that is fetched first and laid out later. loadAd asks
 * the loader; onAdLoaded only stores the image and resets the waterfall index, which makes
 * isReady() true. populate then inflates the view once, adds it to the given container and logs an
 * impression, while show() detaches the view from any earlier parent.
 */
package tormelin.torrdroid.ads.house;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import base.BaseActivity;

import imagead.ImageAd;
import imagead.ImageAdCallback;
import imagead.ImageAdSource;

import tormelin.torrdroid.AppUtils;
import tormelin.torrdroid.R;

import app.ads.BaseAd;
import app.ads.NativeAd;
import app.ads.WaterfallNativeAd;

public final class HouseNativeAd extends NativeAd implements View.OnClickListener, ImageAdCallback {
    public final ImageAdSource loader;

    public View view;
    public ImageAd ad;

    public HouseNativeAd(Builder builder) {
        super(builder);
        loader = builder.loader;
    }

    /**
     * No image is available, so hand over to load().
     */
    @Override
    public final void onAdFailed() {
        load();
    }

    @Override
    public final void loadAd() {
        ((HouseAdLoader) loader).requestAd(this);
    }

    @Override
    public final String getAdClassName() {
        return "HouseNative";
    }

    @Override
    public final boolean isReady() {
        // populate reads ad when it first builds the view, so it needs this to be true.
        return ad != null;
    }

    @Override
    public final void show() {
        // Detach this view from its previous parent
        if (view != null) {
            // Every child of the parent is removed, not only this view; that lets the reused view
            // be added to a new container, since addView throws while the view still has a parent.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
        }
    }

    @Override
    public final void populate(ViewGroup container) {
        // Times the layout work with Firebase Performance until trace.stop() at the end.
        Trace trace = FirebasePerformance.startTrace("HouseNative.showInLayout");

        // Create our view
        if (view == null) {
            // Inflate our view
            view = LayoutInflater.from(activity).inflate(R.layout.house_native, null);

            // Show the ad's image and handle clicks on it
            final ImageView image = view.findViewById(R.id.native_image);
            image.setImageBitmap(ad.getImage());
            image.setOnClickListener(this);
        }

        // Add this view to the container
        container.addView(view);

        // Log this impression
        logImpression();

        // All done
        trace.stop();
    }

    @Override
    public final void onAdLoaded(ImageAd ad) {
        // Keep reference to the ad
        this.ad = ad;

        // Reset the waterfall index
        if (listener != null) {
            ((WaterfallNativeAd) listener).index = 0;
        }
    }

    @Override
    public final void onClick(View v) {
        AppUtils.openUrl(activity, ad.getUrl());
    }

    public static final class Builder extends BaseAd.Params {
        public ImageAdSource loader;

        public Builder(Handler handler, BaseActivity activity) {
            super(handler, activity);
        }
    }
}

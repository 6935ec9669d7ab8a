/*
 * Combines native ads from several networks, loading them one at a time in list order and wrapping
 * after the last. current is the child last asked to load; isReady, show and populate delegate to
 * it and do nothing or report not ready while it is null. Failure handling lives in NativeAd.load,
 * which reads index.
 */
package app.ads;

import android.os.Handler;
import android.view.ViewGroup;

import java.util.List;

import base.BaseActivity;

public final class WaterfallNativeAd extends NativeAd implements NativeAd.NativeAdListener {

    public final List<NativeAd> nativeAds;

    public int index;
    public NativeAd current;

    public WaterfallNativeAd(WaterfallNativeAdParams params) {
        super(params);
        this.nativeAds = params.nativeAds;
        this.nativeAds.forEach(new NativeAdOwnerBinder(this));
    }

    @Override
    public void release() {
        super.release();

        this.nativeAds.forEach(BaseAd::release);
        this.current = null;
    }

    @Override
    public String getAdClassName() {
        return "WaterfallNativeAd";
    }

    @Override
    public void loadAd() {
        // An empty list would fail here; WaterfallProvider only wraps a non-empty one.
        current = nativeAds.get(index);
        if (index == nativeAds.size() - 1) {
            index = 0;
        } else {
            index++;
        }
        current.loadAd();
    }

    @Override
    public boolean isReady() {
        NativeAd current = this.current;
        return current != null && current.isReady();
    }

    @Override
    public void show() {
        NativeAd current = this.current;
        if (current != null) {
            current.show();
        }
    }

    @Override
    public void populate(ViewGroup layout) {
        NativeAd current = this.current;
        if (current != null) {
            current.populate(layout);
        }
    }

    public static final class WaterfallNativeAdParams extends Params {

        public List<NativeAd> nativeAds;

        public WaterfallNativeAdParams(Handler handler, BaseActivity activity) {
            super(handler, activity);
        }
    }
}

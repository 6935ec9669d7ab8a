/*
 * Base for native ads that can report readiness, be shown and fill a given layout.
 */
package app.ads;

import android.view.ViewGroup;

public abstract class NativeAd extends BaseAd {

    public NativeAdListener listener;

    public NativeAd(Params params) {
        super(params);
    }

    public void load() {
        NativeAdListener listener = this.listener;
        // Inside a waterfall, index 0 means the chain has just wrapped past its last ad, so the
        // waterfall waits 20 seconds before retrying; any other index moves on to the next ad at
        // once. An ad outside a waterfall schedules its own retry.
        if (listener != null) {
            // The listener is the waterfall that owns this ad
            WaterfallNativeAd waterfall = (WaterfallNativeAd) listener;
            if (waterfall.isActivityAlive()) {
                if (waterfall.index == 0) {
                    waterfall.scheduleTimeout();
                } else {
                    waterfall.loadAd();
                }
            }
        } else {
            scheduleTimeout();
        }
    }

    public abstract boolean isReady();

    public abstract void show();

    public abstract void populate(ViewGroup layout);

    public interface NativeAdListener {
    }
}

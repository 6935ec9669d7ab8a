package app.ads;

import config.AppComponent;

public abstract class BannerAd extends BaseAd {

    public Listener listener;

    public BannerAd(Params params) {
        super(params);
        // The refresh rate is read here but not stored
        AppComponent.instance.config.getLong("refreshRate");
    }

    public void onResume() {
        // Optional
    }

    /**
     * With a waterfall owner, index 0 means every network was just tried, so it waits for the
     * timeout; otherwise the next network loads at once. A banner without an owner only waits.
     */
    public final void refresh() {
        if (listener != null) {
            // The listener is the waterfall that owns this banner
            WaterfallBanner waterfall = (WaterfallBanner) listener;
            // Nothing happens once the owner is released or its activity is finishing.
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

    public void onPause() {
        // Optional
    }

    public interface Listener {
    }
}

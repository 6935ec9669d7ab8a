/*
 * Combines interstitials from several networks, trying them in order until one loads and
 * presenting the last one tried as the waterfall's own ad. Each child reports to the waterfall,
 * which forwards shown and closed events to its own listener. The waterfall handles load failures
 * itself by trying the next child and does not forward them.
 */
package app.ads;

import android.os.Handler;

import java.util.List;

import base.BaseActivity;

public final class WaterfallInterstitial extends InterstitialAd implements InterstitialAd.InterstitialListener {

    public final List<InterstitialAd> interstitials;

    public int index;
    public InterstitialAd current;

    public WaterfallInterstitial(WaterfallInterstitialParams params) {
        super(params);
        this.interstitials = params.interstitials;
        this.interstitials.forEach(new InterstitialOwnerBinder(this));
    }

    @Override
    public boolean isAdColony() {
        InterstitialAd current = this.current;
        return current != null && current.isAdColony();
    }

    @Override
    public void release() {
        super.release();

        this.interstitials.forEach(BaseAd::release);
        this.current = null;
    }

    @Override
    public String getAdClassName() {
        return "WaterfallInterstitial";
    }

    @Override
    public void loadAd() {
        // current is set before loading so that isReady, show and isAdColony refer to the child
        // being loaded.
        current = interstitials.get(index);
        if (index == interstitials.size() - 1) {
            index = 0;
        } else {
            index++;
        }
        current.loadAd();
    }

    @Override
    public boolean isReady() {
        InterstitialAd current = this.current;
        return current != null && current.isReady();
    }

    @Override
    public void show() {
        InterstitialAd current = this.current;
        if (current != null) {
            current.show();
        }
    }

    @Override
    public void onInterstitialShown() {
        if (listener != null) {
            listener.onInterstitialShown();
        }
    }

    @Override
    public void onInterstitialClosed() {
        if (listener != null) {
            listener.onInterstitialClosed();
        }
    }

    @Override
    public void onInterstitialLeftApp() {
        // After the user leaves the app from an ad, the next load starts again with the first
        // network.
        index = 0;
    }

    @Override
    public void onInterstitialFailedToLoad() {
        if (!isActivityAlive()) {
            return;
        }
        // index is the next child to try, so 0 means the last child just failed. With three
        // children: child 0 fails, so child 1 loads; it fails, so child 2 loads and index wraps to
        // 0; when that fails, a retry from child 0 is posted 20 seconds later.
        if (index == 0) {
            scheduleTimeout();
        } else {
            loadAd();
        }
    }

    public static final class WaterfallInterstitialParams extends Params {

        public List<InterstitialAd> interstitials;

        public WaterfallInterstitialParams(Handler handler, BaseActivity activity) {
            super(handler, activity);
        }
    }
}

/*
 * Wraps banners from several networks into one and loads them in turn, one per loadAd call,
 * cycling back to the first after the last. BannerAd.refresh reads index to decide whether to move
 * on or wait before retrying.
 */
package app.ads;

import android.os.Handler;

import java.util.List;

import base.BaseActivity;

public final class WaterfallBanner extends BannerAd implements BannerAd.Listener {

    public final List<BannerAd> banners;

    public int index;

    public WaterfallBanner(WaterfallBannerParams params) {
        super(params);
        this.banners = params.banners;
        this.banners.forEach(new BannerOwnerBinder(this));
    }

    @Override
    public void release() {
        super.release();

        this.banners.forEach(BaseAd::release);
    }

    @Override
    public String getAdClassName() {
        return "WaterfallBanner";
    }

    @Override
    public void loadAd() {
        BannerAd banner = this.banners.get(index);
        // With two banners, the first call loads child 0 and index becomes 1; the next loads child
        // 1 and index wraps to 0. The list must not be empty, and WaterfallProvider never builds
        // an empty one.
        if (index == this.banners.size() - 1) {
            index = 0;
        } else {
            index++;
        }

        banner.loadAd();
    }

    public static final class WaterfallBannerParams extends Params {

        public List<BannerAd> banners;

        public WaterfallBannerParams(Handler handler, BaseActivity activity) {
            super(handler, activity);
        }
    }
}

/*
 * WaterfallBanner passes this to List.forEach to make itself the listener of each banner it wraps;
 * any other element type fails the cast.
 */
package app.ads;

import java.util.function.Consumer;

public final class BannerOwnerBinder implements Consumer {

    public final WaterfallBanner owner;

    public BannerOwnerBinder(WaterfallBanner owner) {
        super();

        this.owner = owner;
    }

    @Override
    public void accept(Object t) {
        BannerAd bannerAd = (BannerAd) t;

        bannerAd.listener = this.owner;
    }
}

/*
 * WaterfallNativeAd passes this to List.forEach to make itself the listener of each wrapped native
 * ad; other element types fail the cast.
 */
package app.ads;

import java.util.function.Consumer;

public final class NativeAdOwnerBinder implements Consumer {

    public final WaterfallNativeAd owner;

    public NativeAdOwnerBinder(WaterfallNativeAd owner) {
        super();

        this.owner = owner;
    }

    @Override
    public void accept(Object t) {
        NativeAd ad = (NativeAd) t;

        ad.listener = this.owner;
    }
}

/*
 * WaterfallInterstitial passes this to List.forEach so each wrapped interstitial reports its
 * events to the waterfall; any other element type fails the cast.
 */
package app.ads;

import java.util.function.Consumer;

public final class InterstitialOwnerBinder implements Consumer {

    public final WaterfallInterstitial owner;

    public InterstitialOwnerBinder(WaterfallInterstitial owner) {
        super();

        this.owner = owner;
    }

    @Override
    public void accept(Object t) {
        InterstitialAd interstitial = (InterstitialAd) t;

        interstitial.listener = this.owner;
    }
}

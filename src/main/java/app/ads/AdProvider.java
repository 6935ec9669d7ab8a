/*
 * Common contract that each ad network provider and the combining WaterfallProvider implement.
 */
package app.ads;

public interface AdProvider {

    BannerAd createBanner();

    InterstitialAd createInterstitial();

    NativeAd createNativeAd();

    void initialize(InitCallback callback);
}

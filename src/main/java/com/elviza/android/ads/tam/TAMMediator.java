/*
 * Connects the mediation layer to Amazon's ad SDK for banners and interstitials. A banner show
 * request or an interstitial load request first checks, on a background task, that the price-point
 * data is ready. It then reuses a bid cached under the partner name, a size-or-type key and the
 * placement, or requests a new bid and caches it for ten minutes. resolvePricePoints turns the
 * bid's price-point label into a numeric price off the main thread, sets the partner's yield and
 * reports either a load or a failure code to the banner or interstitial listener.
 * renderNativeAdView and showInterstitialAd then take the bid out of the cache and pass its
 * rendering bundle to a DTBAdView or DTBAdInterstitial, whose SDK listeners send events back to
 * the mediator's listeners.
 */
package com.elviza.android.ads.tam;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdBannerListener;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdInterstitial;
import com.amazon.device.ads.DTBAdInterstitialListener;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.DTBAdView;
import com.elviza.android.ads.AsyncTask;
import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.ElviZaAds;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Mediates a TAM ad.
 */
public class TAMMediator extends Mediator {

    private static final String TAG = "TAMMediator";
    /**
     * Ten minutes in milliseconds (10 * 60 * 1000 = 600000), passed to Cache.putAdObject as the
     * timeout of each stored bid.
     */
    private static final long CACHE_TIMEOUT_MS = 10 * 60 * 1000;
    /**
     * Sentinel that the background step of resolvePricePoints returns when a bid has no price
     * points outside test mode; onPostExecute compares against it to report "15".
     */
    private static final float NO_BID_PRICE = -1f;
    /**
     * Key looked up in both the display and the video custom-parameter maps of a bid response to
     * find the bidder name.
     */
    private static final String AMAZON_BIDDER_KEY = "amznp";

    /**
     * Assigned by showInterstitialAd before fetchAd is called, because
     * interstitialListener.onAdLoaded reads it to call show().
     */
    private DTBAdInterstitial interstitialAd;

    public TAMMediator(Partner partner, Context context) {
        super(partner, context);
        // SDK setup runs here only when AdRegistration is not yet initialized and the context is
        // an Activity; otherwise the load methods later fail with code 10 unless the SDK was set
        // up by another path.
        initIfNeeded(context);
    }

    /**
     * Sends request to the TAM to request ad from the server.
     */
    private void loadBanner() {
        ChocolateLogger.w(TAG, "loading banner. " +
            mPartner.getAdUnitId() + " placement: " + mPlacement +
            " adSize: " + mAdSize.toString());

        // No request can be made without SDK initialization, so the banner listener gets code 10
        // and the method stops.
        if (!AdRegistration.isInitialized()) {
            ChocolateLogger.w(TAG, "loading banner failed. Requires Activity context.");
            if (mBannerListener != null) {
                mBannerListener.onBannerAdFailed(this, null, 10, null);
            }
            return;
        }

        // The same size object is later used by resolvePricePoints to read the price-point label
        // from the response.
        DTBAdSize size = new DTBAdSize(mAdSize.getWidth(), mAdSize.getHeight(), mPartner.getAdUnitId());

        // The banner cache key joins the ad size string and the ad unit id, so a unit "u1" gives
        // mAdSize.toString() + "/u1"; renderNativeAdView reads and removes the same key.
        DTBAdResponse adResponse = (DTBAdResponse) Cache.getAdObject(
            mPartner.getPartnerName(),
            mAdSize.toString() + "/" + mPartner.getAdUnitId(),
            mPlacement);
        if (adResponse != null) {
            // A cached bid skips the network and goes straight to price resolution; the entry
            // stays cached until renderNativeAdView removes it.
            resolvePricePoints(adResponse, size, "cache");
        }
        else {
            DTBAdRequest loader = new DTBAdRequest();
            loader.setSizes(size);

            DTBAdCallback callback = new DTBAdCallback() {
                @Override
                public void onFailure(final AdError error) {
                    ChocolateLogger.e(TAG, "banner request onFailure: " + error.getMessage() + " placement: " + mPlacement + " size: " + mAdSize.toString());
                    if (mBannerListener != null) {
                        // getErrorCode reports NO_FILL as a null code and any other error as its
                        // ordinal in text form.
                        mBannerListener.onBannerAdFailed(TAMMediator.this, null, 0, getErrorCode(error));
                    }
                }

                @Override
                public void onSuccess(final DTBAdResponse adResponse) {
                    //  Saves the bidder
                    mPartner.setBidder(getBidder(adResponse));

                    Cache.putAdObject(
                        mPartner.getPartnerName(),
                        mAdSize.toString() + "/" + mPartner.getAdUnitId(),
                        mPlacement,
                        adResponse,
                        CACHE_TIMEOUT_MS);

                    //  resolve price points
                    resolvePricePoints(adResponse, size, "aps server");
                }
            };

            loader.loadAd(callback);
        }
    }

    /**
     * Initializes the Amazon SDK with the first partner app id found, or the default one.
     * @param context                   The context.
     * @param partnerList               The current partner list.
     */
    @Override
    public void init(Context context, List<Partner> partnerList) {
        // The price-point update check runs first, so it still runs when the context is not an
        // Activity and the method returns early below.
        TAMPricePointService.checkForUpdates(context);

        String appId = "APS_APP_ID_PLACEHOLDER";

        // The first partner with a non-empty app id wins; an empty list, or one where every id is
        // empty, keeps the default value above.
        for (Partner partner : partnerList) {
            if (!TextUtils.isEmpty(partner.getAppId())) {
                appId = partner.getAppId();
                break;
            }
        }
        // AdRegistration is set up only with an Activity context; returning here skips all of the
        // SDK calls below.
        if (!(context instanceof Activity)) {
            ChocolateLogger.w(TAG, "init cannot proceed: Requires Activity context.");
            return;
        }

        ChocolateLogger.i(TAG, "init. app id: " + appId);

        AdRegistration.getInstance(appId, context);
        // Test mode, logging and geolocation are set right after getInstance, and testing and
        // logging both follow the library-wide test mode flag.
        AdRegistration.enableTesting(ElviZaAds.isTestModeEnabled());
        AdRegistration.enableLogging(ElviZaAds.isTestModeEnabled());
        AdRegistration.useGeoLocation(true);
    }

    @Override
    public boolean isBannerSupported() {
        // Accepts whatever the base class supports plus 320x50 and 728x90; the 300x250 branch in
        // getBannerLayoutParams can only be reached through the base class check.
        return super.isBannerSupported() ||
                (mAdSize.getWidth() == 320 && mAdSize.getHeight() == 50) ||
                (mAdSize.getWidth() == 728 && mAdSize.getHeight() == 90);
    }

    /**
     * Load the device bid price assuring the price points data are downloaded.
     * If this is not performed, mediator's interstitial listeners are fired with error "13".
     */
    @Override
    public void loadInterstitialAd() {
        //  Checks whether the pricepoints data is downloaded and updated.
        new AsyncTask<Void, Boolean>() {
            // The readiness check runs in doInBackground, and its result is handled in
            // onPostExecute, which is where the request or the failure callback starts.
            @Override
            public Boolean doInBackground(Void... params) {
                //  Checks whether the price points data are downloaded and ready for use.
                return TAMPricePointService.isReady(mContext);
            }

            @Override
            public void onPostExecute(Boolean isReady) {
                if (isReady) {
                    // The bid request starts only when the price-point data is ready; otherwise
                    // the listener gets "13" and no request is made.
                    loadInterstitial();
                }
                else if (mInterstitialListener != null) {
                    //  if data is not ready, fire onInterstitialFailed.
                    mInterstitialListener.onInterstitialFailed(TAMMediator.this, null, 0, "13");
                }
            }
        }.execute();
    }

    /**
     * Requests an interstitial bid, using a cached one if present.
     */
    private void loadInterstitial() {
        final String adUnitId = mPartner.getAdUnitId();
        ChocolateLogger.w(TAG, "loading interstitial. " +
            adUnitId + " placement: " + mPlacement);

        if (!AdRegistration.isInitialized()) {
            ChocolateLogger.w(TAG, "loading interstitial failed. Requires Activity context.");
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialFailed(this, null, 10, null);
            }
            return;
        }

        // An interstitial size carries only the ad unit id, with no width or height.
        final DTBAdSize.DTBInterstitialAdSize size = new DTBAdSize.DTBInterstitialAdSize(adUnitId);

        // Interstitial bids are keyed by partner type plus ad unit id, for example
        // "interstitial/u1", which is the key showInterstitialAd later reads and removes.
        DTBAdResponse adResponse = (DTBAdResponse) Cache.getAdObject(
                mPartner.getPartnerName(),
                mPartner.getType() + "/" + adUnitId,
                mPlacement);
        if (adResponse != null) {
            // The label is read here only for the log line; resolvePricePoints reads it again in
            // the background.
            String pricePoints = adResponse.getPricePoints(size);
            ChocolateLogger.w(TAG, "Found TAM interstitial in cache: " + adUnitId +
                " placement: " + mPlacement + " price points: " + pricePoints);
            resolvePricePoints(adResponse, size, "cache");
        }
        else {
            DTBAdRequest loader = new DTBAdRequest();
            loader.setSizes(size);

            DTBAdCallback callback = new DTBAdCallback() {
                @Override
                public void onFailure(AdError error) {
                    ChocolateLogger.w(TAG, "interstitial bid request onFailure: " + error.getMessage());
                    if (mInterstitialListener != null) {
                        mInterstitialListener.onInterstitialFailed(TAMMediator.this, null, 0, getErrorCode(error));
                    }
                }

                // On success the bidder is saved and the response is cached before its price is
                // resolved, so a later load or show can find it under the same key.
                @Override
                public void onSuccess(final DTBAdResponse adResponse) {
                    //  Saves the bidder
                    mPartner.setBidder(getBidder(adResponse));

                    Cache.putAdObject(
                            mPartner.getPartnerName(),
                            mPartner.getType() + "/" + adUnitId,
                            mPlacement,
                            adResponse,
                            CACHE_TIMEOUT_MS);

                    //  resolve price points
                    resolvePricePoints(adResponse, size, "aps server");
                }
            };
            loader.loadAd(callback);
        }
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void clear() {
    }

    /**
     * This only loads a bid: after the readiness check, loadBanner reuses or requests one and
     * reports onBannerAdLoaded, and the view itself is built later by renderNativeAdView.
     */
    @Override
    public void showBannerAd() {
        //  Checks whether the pricepoints data is downloaded and updated.
        new AsyncTask<Void, Boolean>() {
            @Override
            public Boolean doInBackground(Void... params) {
                //  Checks whether the price points data are downloaded and ready for use.
                return TAMPricePointService.isReady(mContext);
            }

            @Override
            public void onPostExecute(Boolean isReady) {
                if (isReady) {
                    loadBanner();
                }
                else if (mBannerListener != null) {
                    //  if data is not ready, fire onBannerAdFailed.
                    mBannerListener.onBannerAdFailed(TAMMediator.this, null, 0, "13");
                }
            }
        }.execute();
    }

    @Override
    public View renderNativeAdView() {
        // Looks up the bid that loadBanner cached under the size and ad unit key.
        DTBAdResponse adResponse = (DTBAdResponse) Cache.getAdObject(
            mPartner.getPartnerName(),
            mAdSize.toString() + "/" + mPartner.getAdUnitId(),
            mPlacement);
        if (adResponse != null) {
            // The entry is removed before rendering, so each cached bid renders once; a second
            // call returns null until a new load caches another bid.
            Cache.removeAdObject(
                mPartner.getPartnerName(),
                mAdSize.toString() + "/" + mPartner.getAdUnitId(),
                mPlacement);

            ChocolateLogger.w(TAG, "renderNativeAdView: " + mPartner.getAdUnitId() +
                " placement: " + mPlacement +
                " adSize: " + mAdSize.toString());

            // bannerListener passes only clicks on to mBannerListener; all other SDK banner events
            // are just logged.
            DTBAdView adView = new DTBAdView(mContext, bannerListener);
            adView.setLayoutParams(getBannerLayoutParams());
            // The view is returned right away while the SDK fetches the creative from the bid's
            // rendering bundle.
            adView.fetchAd(adResponse.getRenderingBundle());
            return adView;
        }
        ChocolateLogger.w(TAG, "renderNativeAdView failed. bid null. " +
            mPartner.getAdUnitId() +
            " placement: " + mPlacement +
            " adSize: " + mAdSize.toString());
        // Null is returned when no bid is cached under the key, for example when no load finished
        // or the bid was already rendered.
        return null;
    }

    @Override
    public void showInterstitialAd() {
        String adUnitId = mPartner.getAdUnitId();
        DTBAdResponse adResponse = (DTBAdResponse) Cache.getAdObject(
            mPartner.getPartnerName(),
            mPartner.getType() + "/" + adUnitId,
            mPlacement);
        // Without a cached bid the show fails at once with code 3, the same code
        // interstitialListener uses when the SDK load fails.
        if (adResponse == null) {
            //  show fails immediately because it isn't loaded.
            ChocolateLogger.e(TAG, "showInterstitialAd. adResponse null. INTERNAL_ERROR. placement: " + mPlacement);

            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialFailed(this, null,
                    3, null);
            }
            return;
        }

        // Removing the bid before fetching makes each bid single-use, so a second show without a
        // new load fails with code 3.
        Cache.removeAdObject(
            mPartner.getPartnerName(),
            mPartner.getType() + "/" + adUnitId,
            mPlacement);

        ChocolateLogger.i(TAG, "showInterstitialAd. placement: " +
            mPlacement +
            " adUnitId: " + adUnitId);

        // The field is assigned before fetchAd because the SDK's onAdLoaded callback calls show()
        // on it.
        interstitialAd = new DTBAdInterstitial(mContext, interstitialListener);

        //  the interstitial is shown once it is loaded
        interstitialAd.fetchAd(adResponse.getRenderingBundle());
    }

    /**
     * Rewarded and pushdown ads are not handled by this mediator: these calls do nothing and fire
     * no listener.
     */
    @Override
    public void showRewardedAd() {
    }

    @Override
    public void showPushdownAd() {
    }

    @Override
    public void loadRewardedAd() {
    }

    private void initIfNeeded(Context context) {
        // Returning when already initialized lets several mediator instances share one SDK setup.
        if (AdRegistration.isInitialized()) {
            return;
        }

        //  Can't proceed without an activity context.
        if (!(context instanceof Activity)) {
            ChocolateLogger.w(TAG, "initializeWithActivityContext failed since context is not Activity.");
            return;
        }

        // A one-element list holding this mediator's partner lets init use that partner's app id,
        // or the default when it is empty.
        List<Partner> partnerList = new ArrayList<>(1);
        partnerList.add(mPartner);
        init(context, partnerList);
    }

    /**
     * Resolves the price value of the bid's price points in the background and reports the result to the listener.
     * Without price points (outside test mode) it fails with "15"; an unknown price point fails with "14".
     */
    private void resolvePricePoints(final DTBAdResponse adResponse, final DTBAdSize size, final String source) {
        // The response is passed through execute and read back as params[0]; the callbacks use the
        // captured adResponse, which is the same object.
        new AsyncTask<DTBAdResponse, Float>() {
            @Override
            public Float doInBackground(final DTBAdResponse... params) {
                String pricePoints = params[0].getPricePoints(size);

                // A null or empty label outside test mode returns NO_BID_PRICE, which becomes
                // failure "15". In test mode the lookup continues even with no label.
                if ((pricePoints == null || pricePoints.isEmpty()) && !ElviZaAds.isTestModeEnabled()) {
                    return NO_BID_PRICE;
                }
                // An unknown label gives a null price point, so the method returns null and
                // onPostExecute reports "14".
                TAMPricePointDb.PricePoint pricePoint = TAMPricePointService.getPricePoint(mContext, pricePoints);
                if (ElviZaAds.isTestModeEnabled() && pricePoint == null) {
                    // In test mode a failed lookup is replaced by a fixed price point with value
                    // 7.7, so test bids always reach the loaded callback.
                    pricePoint = new TAMPricePointDb.PricePoint("my_test_price_pt", "my_enc_test_price_point", 7.7f);
                }
                ChocolateLogger.w(TAG, "Received tam bid from: " + source +
                    " adType: " + mPartner.getType() +
                    " adUnitId: " + mPartner.getAdUnitId() +
                    " placement: " + mPlacement +
                    " adSize: " + mAdSize.toString() +
                    " price point label: " + pricePoints +
                    " Price Point Value: " + pricePoint);
                // The returned Float is null only when no price point was found.
                return pricePoint == null ? null : pricePoint.d;
            }

            @Override
            public void onPostExecute(Float price) {
                // Routing depends on the partner type string: "banner" goes to the banner
                // listener, "interstitial" to the interstitial listener, and any other type
                // reports nothing.
                if (mPartner.getType().equals("banner")) {
                    if (mBannerListener != null) {
                        // Traced cases: a price of -1 reports "15"; a price of 2.5 sets the yield
                        // to 2.5 under the partner name and then reports the load; null reports
                        // "14".
                        if (price != null && price == NO_BID_PRICE) {
                            mBannerListener.onBannerAdFailed(TAMMediator.this, null, 0, "15");
                        }
                        else if (price != null) {
                            mPartner.setYield(price, mPartner.getPartnerName());
                            mBannerListener.onBannerAdLoaded(TAMMediator.this, adResponse);
                        }
                        else {
                            mBannerListener.onBannerAdFailed(TAMMediator.this, null, 0, "14");
                        }
                    }
                }
                else if (mPartner.getType().equals("interstitial")) {
                    if (mInterstitialListener != null) {
                        if (price != null && price == NO_BID_PRICE) {
                            mInterstitialListener.onInterstitialFailed(TAMMediator.this, null, 0, "15");
                        }
                        else if (price != null) {
                            mPartner.setYield(price, mPartner.getPartnerName());
                            mInterstitialListener.onInterstitialLoaded(TAMMediator.this, adResponse);
                        }
                        else {
                            mInterstitialListener.onInterstitialFailed(TAMMediator.this, null, 0, "14");
                        }
                    }
                }
            }
        }.execute(adResponse);
    }

    /**
     * Showing happens inside onAdLoaded, so a single showInterstitialAd call fetches the creative
     * and then displays it.
     */
    private final DTBAdInterstitialListener interstitialListener = new DTBAdInterstitialListener() {
        @Override
        public void onAdLoaded(final View view) {
            ChocolateLogger.i(TAG, "interstitial. onAdLoaded. showing. placement: " + mPlacement +
                    " interstitial: " + interstitialAd);

            if (interstitialAd != null) {
                interstitialAd.show();
            }
            else {
                ChocolateLogger.e(TAG, "interstitial. onAdLoaded. cannot show. interstitial is null!");
            }
        }

        @Override
        public void onAdFailed(final View view) {
            // A failure at this stage is logged and reported to the mediator's listener as a
            // failed show.
            ChocolateLogger.i(TAG, "interstitial. onAdFailed. placement: " + mPlacement);
            if (mInterstitialListener != null) {
                // An SDK load failure after show was called is reported with code 3, the same code
                // used when no cached bid exists.
                mInterstitialListener.onInterstitialFailed(TAMMediator.this, null, 3, null);
            }
        }

        @Override
        public void onAdOpen(final View view) {
            // Opening the ad counts as shown and closing it counts as dismissed for the mediator's
            // listener.
            ChocolateLogger.i(TAG, "interstitial. onAdOpen. placement: " + mPlacement);
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialShown(TAMMediator.this, null);
            }
        }

        @Override
        public void onAdClosed(final View view) {
            ChocolateLogger.i(TAG, "interstitial. onAdClosed. placement: " + mPlacement);
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialDismissed(TAMMediator.this, null);
            }
        }

        @Override
        public void onAdClicked(final View view) {
            ChocolateLogger.i(TAG, "interstitial. onAdClicked. placement: " + mPlacement);
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialClicked(TAMMediator.this, null);
            }
        }

        @Override
        public void onAdLeftApplication(final View view) {
            ChocolateLogger.i(TAG, "interstitial. onAdLeftApplication. placement: " + mPlacement);
        }

        @Override
        public void onImpressionFired(final View view) {
            ChocolateLogger.i(TAG, "onImpressionFired. placement: " + mPlacement);
        }
    };

    /**
     * Attached to every DTBAdView built by renderNativeAdView; only onAdClicked calls
     * mBannerListener.
     */
    private final DTBAdBannerListener bannerListener=new DTBAdBannerListener() {
        @Override
        public void onAdLoaded(final View view) {
            ChocolateLogger.i(TAG, "banner onAdLoaded. placement: " + mPlacement + " adSize: " + mAdSize.toString() + " adUnitId: " + mPartner.getAdUnitId());
        }

        @Override
        public void onAdFailed(final View view) {
            ChocolateLogger.i(TAG, "banner onAdFailed. placement: " + mPlacement + " adSize: " + mAdSize.toString() + " adUnitId: " + mPartner.getAdUnitId());
        }

        @Override
        public void onAdOpen(final View view) {
            ChocolateLogger.i(TAG, "banner onAdOpen. placement: " + mPlacement + " adSize: " + mAdSize.toString() + " adUnitId: " + mPartner.getAdUnitId());
        }

        @Override
        public void onAdClosed(final View view) {
            ChocolateLogger.i(TAG, "banner onAdClosed. placement: " + mPlacement + " adSize: " + mAdSize.toString() + " adUnitId: " + mPartner.getAdUnitId());
        }

        @Override
        public void onAdClicked(final View view) {
            ChocolateLogger.i(TAG, "banner onAdClicked. placement: " + mPlacement + " adSize: " + mAdSize.toString() + " adUnitId: " + mPartner.getAdUnitId());
            if (mBannerListener != null) {
                mBannerListener.onBannerAdClicked(TAMMediator.this, null);
            }
        }

        @Override
        public void onAdLeftApplication(final View view) {
            ChocolateLogger.i(TAG, "banner onAdLeftApplication. placement: " + mPlacement + " adSize: " + mAdSize.toString() + " adUnitId: " + mPartner.getAdUnitId());
        }

        @Override
        public void onImpressionFired(final View view) {
            ChocolateLogger.i(TAG, "banner onImpressionFired. placement: " + mPlacement + " adSize: " + mAdSize.toString() + " adUnitId: " + mPartner.getAdUnitId());
        }

    };

    /**
     * NO_FILL maps to null, and any other code maps to its enum ordinal as text, for example the
     * fourth constant gives "3".
     */
    private static String getErrorCode(final AdError error) {
        return error.getCode() == AdError.ErrorCode.NO_FILL ? null : error.getCode().ordinal() + "";
    }

    /**
     * Returns the bidder extracted from the DTBAdResponse.
     */
    private String getBidder(final DTBAdResponse adResponse) {
        // Display parameters are checked before video ones; a null or empty value from either is
        // treated as missing, and null is returned when neither source has a bidder.
        String output = getDisplayBidder(adResponse);
        if (output != null && !output.isEmpty()) {
            return output;
        }
        output = getVideoBidder(adResponse);
        if (output != null && !output.isEmpty()) {
            return output;
        }
        return null;
    }

    /**
     * Selects the first amznp display param as the bidder. Returns null if TAM does not return it.
     */
    private String getDisplayBidder(final DTBAdResponse adResponse) {
        // A response without display parameters returns null here, so getBidder falls through to
        // the video parameters.
        Map<String, List<String>> parametersMap = adResponse.getDefaultDisplayAdsRequestCustomParams();
        if (parametersMap == null) {
            return null;
        }
        for (final String key : parametersMap.keySet()) {
            ChocolateLogger.i(TAG, "getBidderForDisplayAd: " + key + " -> " + parametersMap.get(key) + " adType: " + mPartner.getType());
        }
        if (parametersMap.containsKey(AMAZON_BIDDER_KEY)) {
            final List<String> amznp = parametersMap.get(AMAZON_BIDDER_KEY);
            // Only the first value of the amznp list is used; a missing or empty list gives null.
            if (amznp != null && !amznp.isEmpty()) {
                ChocolateLogger.i(TAG, "getBidderForDisplayAd (returned): " + amznp.get(0) + " adType: " + mPartner.getType());
                return amznp.get(0);
            }
        }
        return null;
    }

    private String getVideoBidder(final DTBAdResponse adResponse) {
        // The video map holds one string per key, so its amznp value is returned as it is, even
        // when null or empty; getBidder discards those cases.
        Map<String, String> videoParametersMap = adResponse.getDefaultVideoAdsRequestCustomParams();
        if (videoParametersMap == null) {
            return null;
        }
        for (final String key : videoParametersMap.keySet()) {
            ChocolateLogger.i(TAG, "getBidderForVideoAd: " + key + " -> " + videoParametersMap.get(key) + " adType: " + mPartner.getType());
        }
        if (videoParametersMap.containsKey(AMAZON_BIDDER_KEY)) {
            String amznp = videoParametersMap.get(AMAZON_BIDDER_KEY);
            ChocolateLogger.i(TAG, "getBidderForVideoAd (returned): " + amznp + " adType: " + mPartner.getType());
            return amznp;
        }
        return null;
    }

    /**
     * Maps the three known sizes to dimension resources, which getDimensionPixelSize converts to
     * pixels; any other size falls back to the small banner dimensions.
     */
    private ViewGroup.LayoutParams getBannerLayoutParams() {
        ViewGroup.LayoutParams adLayoutParams;
        if (mAdSize.getWidth() == 320 &&
            mAdSize.getHeight() == 50) {
            //  small banner
            adLayoutParams = new ViewGroup.LayoutParams(
                mContext.getResources().getDimensionPixelSize(R.dimen.tam_small_banner_width),
                mContext.getResources().getDimensionPixelSize(R.dimen.tam_small_banner_height));
        }
        else if (mAdSize.getWidth() == 300 &&
            mAdSize.getHeight() == 250) {
            //  medium rectangle
            adLayoutParams = new ViewGroup.LayoutParams(
                mContext.getResources().getDimensionPixelSize(R.dimen.tam_mrec_banner_width),
                mContext.getResources().getDimensionPixelSize(R.dimen.tam_mrec_banner_height));
        }
        else if (mAdSize.getWidth() == 728 &&
            mAdSize.getHeight() == 90) {
            //  leaderboard
            adLayoutParams = new ViewGroup.LayoutParams(
                mContext.getResources().getDimensionPixelSize(R.dimen.tam_leaderboard_width),
                mContext.getResources().getDimensionPixelSize(R.dimen.tam_leaderboard_height));
        }
        else {
            //  default to small banner
            adLayoutParams = new ViewGroup.LayoutParams(
                mContext.getResources().getDimensionPixelSize(R.dimen.tam_small_banner_width),
                mContext.getResources().getDimensionPixelSize(R.dimen.tam_small_banner_height));
        }
        return adLayoutParams;
    }
}

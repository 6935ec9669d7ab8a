/*
 * Connects the mediation base class to the com.verizon.ads SDK for banner, interstitial and native
 * ads, and passes results back through the base class's listeners. Banners first look in Cache
 * under partner name, size string and placement. A view made in the current context is reused; any
 * other view is evicted and a new one is loaded through InlineAdFactory. Interstitial and native
 * ads reach Cache through the package's listener classes, stored in holder objects that
 * showInterstitialAd and renderNativeAdView take out and remove. The static accessors let those
 * listener classes read this mediator's placement, template and native listener.
 */
package com.elviza.android.ads.yahoo;

import util.MessageBuilder;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.VisibleForTesting;

import com.elviza.android.ads.AdSize;
import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.MediationNativeAdListener;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;
import com.elviza.android.ads.SspInitPartnerV4;
import com.verizon.ads.ErrorInfo;
import com.verizon.ads.VASAds;
import com.verizon.ads.inlineplacement.InlineAdFactory;
import com.verizon.ads.inlineplacement.InlineAdView;
import com.verizon.ads.interstitialplacement.InterstitialAd;
import com.verizon.ads.nativeplacement.NativeAd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class YahooMediator extends Mediator {

    /**
     * Set by renderNativeAdView and released by destroyNative, which nulls it so a second
     * destroyNative call does nothing.
     */
    private NativeAd nativeAd;
    /**
     * Returned by getAdTypes whenever extras are empty, have no "ad_types" key or fail to parse.
     * The same array instance is returned each time.
     */
    private final String[] defaultAdTypes = {"100", "simpleImage", "simpleVideo"};

    public YahooMediator(Partner partner, Context context) { super(partner, context); }

    public YahooMediator(SspInitPartnerV4 partner, Context context){
        super(partner, context);
    }



    private static final String TAG = "YahooMediator";

    // Accessors used by the listener classes in this package.
    public static String getPlacement(YahooMediator mediator) {
        // The load listener uses this placement as the third part of the interstitial cache key,
        // so it must match the key showInterstitialAd and isAdReadyToShow read.
        return mediator.mPlacement;
    }

    public static MediationNativeAdListener getNativeAdListener(YahooMediator mediator) {
        // The six native-listener accessors below all return this same nativeAdListener field, so
        // a caller may null-check through one name and call through another.
        return mediator.nativeAdListener;
    }

    public static MediationNativeAdListener getNativeAdClickListener(YahooMediator mediator) {
        return mediator.nativeAdListener;
    }

    public static int getTemplate(YahooMediator mediator) {
        // Picks both the cache key suffix ("native" + template) and the layout: 0 gives the small
        // template and any other value the medium one.
        return mediator.template;
    }

    public static String getNativePlacement(YahooMediator mediator) {
        return mediator.mPlacement;
    }

    public static MediationNativeAdListener getNativeAdLoadedListener(YahooMediator mediator) {
        return mediator.nativeAdListener;
    }

    public static MediationNativeAdListener getNativeAdLoadedCallback(YahooMediator mediator) {
        return mediator.nativeAdListener;
    }

    public static MediationNativeAdListener getNativeAdLoadListener(YahooMediator mediator) {
        return mediator.nativeAdListener;
    }

    public static MediationNativeAdListener getNativeAdFailListener(YahooMediator mediator) {
        return mediator.nativeAdListener;
    }

    /**
     * Reads the ad types from the partner extras, falling back to the defaults.
     */
    private String[] getAdTypes() {
        // Empty extras skip parsing. Any exception, such as malformed JSON or a non-array
        // "ad_types", is logged and the defaults are returned. For extras
        // {"ad_types":["100","simpleImage"]} the result is a two-element array, and an empty JSON
        // array gives an empty result, not the defaults.
        try {
            if (!TextUtils.isEmpty(mPartner.getExtras())) {
                JSONObject extras = new JSONObject(mPartner.getExtras());
                if (extras.has("ad_types")) {
                    JSONArray jsonArray = extras.getJSONArray("ad_types");
                    String[] adTypes = new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        adTypes[i] = jsonArray.getString(i);
                    }
                    ChocolateLogger.i(TAG, "adTypes from extras: " + Arrays.toString(adTypes));
                    return adTypes;
                }
            }
        } catch (Exception e) {
            MessageBuilder.logException("getAdTypes failed: ", e, TAG);
        }
        return defaultAdTypes;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    @Override
    public void init(Context activity, List<Partner> partners) {
        try {
            // Only the first partner's app id is used. An empty list, or an application context
            // that is not an Application, throws inside the try, and the catch logs it and
            // returns.
            ChocolateLogger.i(TAG, "init. app id: " + partners.get(0).getAppId());
            VASAds.initialize(((Application)activity.getApplicationContext()), partners.get(0).getAppId());
        } catch (Throwable t) {
            ChocolateLogger.e(TAG, "init failed", t);
        }
    }

    /**
     * Initializes the Verizon SDK from a v4 partner config.
     *
     * @param context
     * @param partner
     */
    @Override
    public void initV4(Context context, SspInitPartnerV4 partner) {
        try {
            ChocolateLogger.i(TAG, "initV4. appId: " + partner.appId);
            // Same initialization as init, but it reads the app id field straight from the v4
            // config.
            VASAds.initialize(((Application)context.getApplicationContext()), partner.appId);
        } catch (Throwable t) {
            ChocolateLogger.e(TAG, "initV4 failed", t);
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    @Override
    public void loadInterstitialAd() {
    }

    @Override
    public boolean isConcurrentRequestAllowed(String placement) {
        // Reports false for every placement.
        boolean rv = false;
        return rv;
    }

    @Override
    public boolean isGDPRReady() {
        return true;
    }

    @Override
    public boolean isAdReadyToShow() {
        // Only a partner typed exactly "interstitial" checks the cache here; a null partner, null
        // type or any other type goes to the base class.
        if (mPartner == null || mPartner.getType() == null || !mPartner.getType().equals("interstitial")) {
            return super.isAdReadyToShow();
        }
        Object obj = Cache.getAdObject(mPartner.getPartnerName(), "interstitial", mPlacement);
        // A holder whose ad is still null, as it is before the load listener calls setAd, counts
        // as not ready.
        return (obj != null) && ((InterstitialAdHolder)obj).getAd() != null;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    @Override
    public void showInterstitialAd() {
        try {
            // With no holder cached, the next line throws, and the catch logs it without telling
            // any listener.
            InterstitialAdHolder interstitialHolder = (InterstitialAdHolder)
                    Cache.getAdObject(mPartner.getPartnerName(),
                            "interstitial", mPlacement);
            InterstitialAd ia = interstitialHolder.getAd();
            if (ia != null) {
                // The entry is removed before show, so each loaded interstitial is shown once and
                // isAdReadyToShow turns false afterwards.
                Cache.removeAdObject(mPartner.getPartnerName(),
                        "interstitial", mPlacement);
                ia.show(mContext);
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "showInterstitialAd failed", e);
        }
    }

    @Override
    public void showPushdownAd() {
    }

    @Override
    public void loadNativeAd() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void destroyNative() {
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    @Override
    public View renderNativeAdView() throws IOException {
        // Requires a NativeAdHolder cached under "native" + template, e.g. "native1" for template
        // 1. With none, a NullPointerException leaves this method, since nothing here catches it.
        nativeAd = ((NativeAdHolder) Cache.getAdObject(
                mPartner.getPartnerName(),
                "native" + template,
                mPlacement)).getAd();

        // Removing the entry means each cached native ad is rendered only once.
        Cache.removeAdObject(mPartner.getPartnerName(), "native" + template, mPlacement);

        ViewGroup adView;
        if (template == 0) {
            adView = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.elviza_small_native_template, null, false);

        } else {
            adView = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.elviza_medium_native_template, null, false);
        }
        // Fills the inflated views from the ad before registerContainerView ties the ad to the
        // container.
        YahooNativeAdHelper.populateAdViews(adView, template, nativeAd);

        // Register the nativeAd to a view
        nativeAd.registerContainerView(adView);
        return adView;
    }

    @Override
    public void clear() {
    }

    @Override
    public int minSDKIntVersion() {
        // Minimum Android API level this partner reports.
        return 19;
    }

    /*
     * knows the banner ad sizes this partner supports.
     */
    @Override
    public boolean isBannerSupported() {
        // Only 320x50 and 300x250 return true; any other size is unsupported.
        if (mAdSize.equals(AdSize.BANNER_320_50))
            return true;
        if (mAdSize.equals(AdSize.MEDIUM_RECTANGLE_300_250))
            return true;
        return false;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    @Override
    public void showBannerAd() {

        // On load, the view is cached and reported before the detach hook is added. On error, only
        // a generic failure is reported.
        InlineAdFactory.InlineAdFactoryListener vasInlineAdFactoryListener = new InlineAdFactory.InlineAdFactoryListener() {
            @Override
            public void onLoaded(InlineAdFactory inlineAdFac, InlineAdView inlineAd) {
                ChocolateLogger.i(TAG, "onLoaded. onBannerAdLoaded. adSize: " + mAdSize + " placement: " + mPartner.getAdPlacement());
                // Stored under the same key the cache lookup below reads, so a later showBannerAd
                // in the same context reuses this view instead of loading again.
                Cache.putView(mPartner.getPartnerName(),
                        mAdSize.toString(),
                        mPlacement, inlineAd);
                if (mBannerListener != null)
                    mBannerListener.onBannerAdLoaded(YahooMediator.this, inlineAd);

                // Destroy the banner once it leaves the window.
                inlineAd.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        ChocolateLogger.i(TAG, "yahoo display ad attached. view: " + v);
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        try {
                            // The listener removes itself first, so a later re-attach and detach
                            // cannot destroy the view a second time. Any throwable from the
                            // cleanup is ignored.
                            v.removeOnAttachStateChangeListener(this);
                            if (v instanceof InlineAdView) {
                                InlineAdView iv = (InlineAdView) v;
                                iv.destroy();
                                ChocolateLogger.i(TAG, "yahoo display ad destroyed: " + v);
                            }
                        } catch (Throwable t) {
                        }
                    }
                });
            }

            @Override
            public void onError(InlineAdFactory factory, ErrorInfo errorInfo) {
                ChocolateLogger.i(TAG, "onError. onBannerAdFailed. adSize: " + mAdSize + " placement: " + mPartner.getAdPlacement() + " error: " + errorInfo);
                if (mBannerListener != null)
                    mBannerListener.onBannerAdFailed(YahooMediator.this, null, 0, null);
            }
        };

        // Every callback here only logs; none reaches mBannerListener.
        InlineAdView.InlineAdListener vasInlineAdViewListener = new InlineAdView.InlineAdListener() {

            @Override
            public void onClicked(InlineAdView inlineAdView) {
                ChocolateLogger.i(TAG, "onClicked. adSize: " + mAdSize + " placement: " + mPartner.getAdPlacement());
            }

            @Override
            public void onAdLeftApplication(InlineAdView inlineAdView) {
                ChocolateLogger.i(TAG, "onAdLeftApplication. adSize: " + mAdSize + " placement: " + mPartner.getAdPlacement());
            }

            @Override
            public void onEvent(InlineAdView inlineAdView, String s, String s1, Map<String, Object> map) {
                MessageBuilder.appendAndLog(new StringBuilder("onEvent. adSize: ").append(mAdSize).append(" placement: ")
                        .append(mPartner.getAdPlacement()).append(" s: ").append(s).append(" s1: "), s1, TAG);
            }

            @Override
            public void onError(InlineAdView inlineAdView, ErrorInfo errorInfo) {
                ChocolateLogger.i(TAG, "onError(2). adSize: " + mAdSize + " placement: " + mPartner.getAdPlacement() + " error: " + errorInfo);
            }

            @Override
            public void onResized(InlineAdView inlineAdView) {
                ChocolateLogger.i(TAG, "onResized. adSize: " + mAdSize + " placement: " + mPartner.getAdPlacement());
            }

            @Override
            public void onCollapsed(InlineAdView inlineAdView) {
                ChocolateLogger.i(TAG, "onCollapsed. adSize: " + mAdSize + " placement: " + mPartner.getAdPlacement());
            }

            @Override
            public void onAdRefreshed(InlineAdView inlineAdView) {
                ChocolateLogger.i(TAG, "onAdRefreshed. adSize: " + mAdSize + " placement: " + mPartner.getAdPlacement());
            }

            @Override
            public void onExpanded(InlineAdView inlineAdView) {
                ChocolateLogger.i(TAG, "onExpanded. adSize: " + mAdSize + " placement: " + mPartner.getAdPlacement());
            }

        };
        try {
            View ad = Cache.getView(mPartner.getPartnerName(),
                    mAdSize.toString(),
                    mPlacement);
            if (ad != null) {
                // A cached view is reused only when it was created with the current context.
                // Otherwise it is evicted, and control falls through to a fresh load.
                if (ad.getContext() != null && ad.getContext().equals(mContext)) {
                    ChocolateLogger.i(TAG, "found banner view in cache: " + ad + " for: " + mPartner.getPartnerName());
                    if (mBannerListener != null)
                        mBannerListener.onBannerAdLoaded(this, ad);
                    // Skips the new load because the cached view was already delivered.
                    return;
                } else {
                    ChocolateLogger.w(TAG, "found banner view in cache, but different original context.  view context: " + ad.getContext() + " current: " + mContext + " for key: " + mPartner.getPartnerName());
                    Cache.removeView(mPartner.getPartnerName(), mAdSize.toString(), mPlacement);
                }
            }
        } catch (Throwable e) {
            // A failure while reading the cache is logged, and a fresh load still follows.
            MessageBuilder.logThrowable("cached banner ad failed: ", e, TAG);
        }
        ChocolateLogger.i(TAG, "showBannerAd. adSize: " + mAdSize + " placement: " + mPartner.getAdPlacement());
        ArrayList<com.verizon.ads.inlineplacement.AdSize> adSizes = new ArrayList<com.verizon.ads.inlineplacement.AdSize>(1);
        // One requested size built from mAdSize, e.g. width 320 and height 50 for the 320x50
        // banner.
        adSizes.add(new com.verizon.ads.inlineplacement.AdSize(mAdSize.getWidth(), mAdSize.getHeight()));
        // The SDK placement id comes from getAdPlacement, while the cache keys above use
        // mPlacement.
        InlineAdFactory ad = new InlineAdFactory(mContext, mPartner.getAdPlacement(), adSizes, vasInlineAdFactoryListener);
        ad.load(vasInlineAdViewListener);
    }
}

/*
 * Connects the Nimbus ad SDK to the Mediator contract for interstitial, rewarded, preroll video
 * and banner or native slots. Each load path first checks Cache for a stored NimbusResponse and
 * otherwise asks NimbusAdManager for a bid. Either way it records the bid as the partner's yield
 * and bidder, and a fresh bid is stored in Cache before the matching listener is told it loaded.
 * Fullscreen shows launch NimbusFullscreenAdActivity and hear back through broadcasts caught by
 * eventReceiver, while preroll and native shows render in place and then drop their cache entry.
 * init configures the SDK once, guarded by a static flag shared by all instances, with the app
 * description and the keys of the first usable partner.
 */
package com.elviza.android.ads.nimbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.valtator.Nimbus;
import com.valtator.NimbusAd;
import com.valtator.NimbusAdManager;
import com.valtator.NimbusError;
import com.valtator.openrtb.request.App;
import com.valtator.openrtb.request.Format;
import com.valtator.render.AdController;
import com.valtator.render.AdEvent;
import com.valtator.render.FANAdRenderer;
import com.valtator.render.StaticAdRenderer;
import com.valtator.render.VideoAdRenderer;
import com.valtator.request.FANDemandProvider;
import com.valtator.request.NimbusRequest;
import com.valtator.request.NimbusResponse;
import com.elviza.android.ads.AdRequest;
import com.elviza.android.ads.AdSize;
import com.elviza.android.ads.Cache;
import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.ElviZaAds;
import com.elviza.android.ads.Mediator;
import com.elviza.android.ads.Partner;

import java.util.List;

/**
 * Bridges Nimbus bidding into the Elviza mediation flow. Loaded responses are cached under
 * partner name, type or scope, and placement, and later shown from that cache. Fullscreen ads run
 * in NimbusFullscreenAdActivity, whose events come back here through eventReceiver.
 */
public class NimbusMediator extends Mediator {

    /**
     * 1000 * 60 * 60 = 3,600,000, which is one hour when read as milliseconds; every
     * Cache.putAdObject call in this class passes it as the entry lifetime.
     */
    public static final long LIFETIME = 1000 * 60 * 60; //60 minuti
    private static final String TAG = "NimbusMediator";
    /**
     * Action of the broadcasts that eventReceiver listens for after showFullscreenAd registers it;
     * the EVENT_ values below arrive in the EXTRA_EVENT_NAME extra.
     */
    public static final String NIMBUS_EVENT_ACTION = "com.elviza.android.ads.nimbus.nimbusEvent";
    public static final String EVENT_IMPRESSION = "impression";
    public static final String EVENT_DESTROYED = "destroyed";
    public static final String EVENT_COMPLETED = "completed";
    public static final String EVENT_CLICKED = "clicked";
    public static final String EVENT_ERROR = "error";

    /**
     * The first two keys are read back from event broadcasts; the last three are put on the intent
     * that starts NimbusFullscreenAdActivity.
     */
    public static final String EXTRA_EVENT_NAME = "event_name";
    public static final String EXTRA_ERROR_CODE = "event_error_code";
    public static final String EXTRA_IS_REWARDED = "isRewarded";
    public static final String EXTRA_PARTNER_NAME = "partnerName";
    public static final String EXTRA_IS_FACEBOOK = "isFacebook";

    /**
     * Static, so it is shared by every NimbusMediator: only the first init call on any instance
     * configures the SDK, and later calls return early.
     */
    private static boolean initialized = false;
    /**
     * Controller of the preroll video rendered by showPreRollAd; pause, resume and clear act on
     * it, and it stays null until a preroll has rendered.
     */
    private AdController currentController;

    private final NimbusAdManager adManager = new NimbusAdManager();
    /**
     * Receives fullscreen ad events for this instance. Whether it calls the rewarded or the
     * interstitial listener is decided by the partner type through isRewardVideo, not by anything
     * in the broadcast. Only a destroyed or error event unregisters it, so impression, click and
     * completion events leave it registered.
     */
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String eventName = intent.getStringExtra(EXTRA_EVENT_NAME);

            // A broadcast without an event name cannot be routed, so it is logged and dropped, and
            // the receiver stays registered.
            if (eventName == null) {
                ChocolateLogger.e(TAG, "onReceive.  eventName is null.");
                return;
            }

            switch (eventName) {
                case EVENT_IMPRESSION:
                    if (isRewardVideo()) {
                        ChocolateLogger.i(TAG, "onRewardedVideoShown");
                        mMediationRewardVideoListener.onRewardedVideoShown(
                                NimbusMediator.this, null);
                    } else {
                        ChocolateLogger.i(TAG, "onInterstitialShown");
                        mInterstitialListener.onInterstitialShown(
                                NimbusMediator.this, null);
                    }
                    break;
                // Clicks are forwarded only for interstitials; the rewarded listener gets no click
                // callback from this receiver.
                case EVENT_CLICKED:
                    if (!isRewardVideo()) {
                        ChocolateLogger.i(TAG, "onInterstitialClicked");
                        mInterstitialListener.onInterstitialClicked(
                                NimbusMediator.this, null);
                    }
                    break;
                // Completion is reported only for rewarded video; a completion event during an
                // interstitial is ignored.
                case EVENT_COMPLETED:
                    if (isRewardVideo()) {
                        ChocolateLogger.i(TAG, "onRewardedVideoCompleted");
                        mMediationRewardVideoListener.onRewardedVideoCompleted(
                                NimbusMediator.this, null);
                    }
                    break;
                // Destroyed is one of the two events that end the registration made in
                // showFullscreenAd; the receiver is released before the dismissal callback runs.
                case EVENT_DESTROYED:
                    NimbusBroadcastManager.getInstance(mContext)
                            .unregisterReceiver(eventReceiver);
                    if (isRewardVideo()) {
                        ChocolateLogger.i(TAG, "onRewardedVideoDismissed");
                        mMediationRewardVideoListener.onRewardedVideoDismissed(
                                NimbusMediator.this, null);
                    } else {
                        ChocolateLogger.i(TAG, "onInterstitialDismissed");
                        mInterstitialListener.onInterstitialDismissed(
                                NimbusMediator.this, null);
                    }
                    break;
                // The failure is reported with code 3 and the string from the broadcast, which is
                // null when the sender put no error code on the intent.
                case EVENT_ERROR:
                    String errorString = intent.getStringExtra(EXTRA_ERROR_CODE);
                    NimbusBroadcastManager.getInstance(mContext)
                            .unregisterReceiver(eventReceiver);
                    if (isRewardVideo()) {
                        ChocolateLogger.i(TAG, "onRewardedVideoFailed errorCode: " + errorString);
                        mMediationRewardVideoListener.onRewardedVideoFailed(
                                NimbusMediator.this, null, 3, errorString);
                    } else {
                        ChocolateLogger.i(TAG, "onInterstitialFailed errorCode: " + errorString);
                        mInterstitialListener.onInterstitialFailed(
                                NimbusMediator.this, null, 3, errorString);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public NimbusMediator(Partner partner, Context context) {
        super(partner, context);
    }

    @Override
    public void init(Context context, List<Partner> list) {
        ChocolateLogger.i(TAG, "init");
        if (initialized) {
            return;
        }
        initialized = true;

        // fallback keys, used when no partner supplies valid ones
        String appKey = "dev-publisher";
        String apiKey = "YOUR_NIMBUS_API_KEY";
        // appId keeps this value, and is passed to FANDemandProvider as is, when no partner
        // supplies all three values.
        String appId = "";

        // The openrtb App object is filled from AdRequest and set on NimbusAdManager before the
        // partner keys are chosen and the SDK is initialized.
        AdRequest adRequest = new AdRequest(context);
        App app = new App();
        app.name = adRequest.getAppName();
        app.bundle = adRequest.getAppBundle();
        app.domain = adRequest.getAppDomain();
        app.storeurl = adRequest.getAppStoreUrl();

        // Only null is replaced by the package name; an empty domain or bundle is kept as it is.
        app.domain = app.domain == null ? context.getPackageName() : app.domain;
        app.bundle = app.bundle == null ? context.getPackageName() : app.bundle;

        ChocolateLogger.w(TAG, "init. name: " + app.name + " bundle: " + app.bundle +
                " domain: " + app.domain + " storeUrl: " + app.storeurl);
        NimbusAdManager.setApp(app);

        for (Partner partner : list) {
            if (partner.getAppKey().startsWith("[") ||
                    partner.getAppKey().endsWith("[") ||
                    partner.getApiKey().startsWith("[") ||
                    partner.getApiKey().endsWith("]")) {
                // skip these values because they are not real values.
                ChocolateLogger.w(TAG, "invalid values. appKey: " + partner.getAppKey() +
                        "  apiKey: " + partner.getApiKey());
                continue;
            }
            // The first partner with a non-empty app key, API key and app id wins and the loop
            // stops. For example, with partner A missing its app id and partner B fully set, A is
            // passed over and B's keys are used.
            if ( !TextUtils.isEmpty(partner.getAppKey()) &&
                    !TextUtils.isEmpty(partner.getApiKey()) &&
                    !TextUtils.isEmpty(partner.getAppId())) {
                appKey = partner.getAppKey();
                apiKey = partner.getApiKey();
                appId = partner.getAppId();
                break;
            }
        }

        // Both branches initialize with the same keys; test mode additionally forwards SDK log
        // messages to ChocolateLogger and switches the SDK into test mode.
        if (ElviZaAds.isTestModeEnabled()) {
            Nimbus.initialize(context, appKey, apiKey);
            Nimbus.addLogger(new Nimbus.Logger() {
                @Override
                public void log(int i, @NonNull String s) {
                    ChocolateLogger.i("NimbusLogger", s);
                }
            });
            Nimbus.setTestMode(true);
        } else {
            Nimbus.initialize(context, appKey, apiKey);
        }

        FANDemandProvider.Companion.initialize(context.getApplicationContext(), appId);
        // The API key is logged only as a mask: "****" when it is set, and empty otherwise.
        ChocolateLogger.i(TAG, "init."+
                "  appKey: " + appKey +
                " apiKey: " + (TextUtils.isEmpty(apiKey) ? "" : "****") +
                " appId: " + appId);
    }

    @Override
    public int minSDKIntVersion() {
        return 19;
    }

    @Override
    public boolean isAdReadyToShow() {
        if (mPartner != null &&
                (mPartner.getType().equals("interstitial") ||
                        mPartner.getType().equals("rewardvideo")))
        {
            return hasCachedAd();
        }

        return super.isAdReadyToShow();
    }

    @Override
    public boolean isBannerSupported() {
        // Only 300x250 and 320x50 pass; for example, 728x90 returns false here even though
        // toNimbusFormat has a mapping for it.
        if (mAdSize.getWidth() == 300 && mAdSize.getHeight() == 250) {
            return true;
        } else if (mAdSize.getWidth() == 320 && mAdSize.getHeight() == 50) {
            return true;
        }
        return false;
    }

    @Override
    public void loadInterstitialAd() {
        NimbusResponse nimbusResponse =
                (NimbusResponse)Cache.getAdObject(mPartner.getPartnerName(),mPartner.getType(),"");
        // A cached response is reported as loaded at once, with no network request, and its yield
        // is set again; for example, bid_in_cents of 250 gives a yield of 2.5.
        if (nimbusResponse != null) {
            ChocolateLogger.i(TAG, "loadNimbusInterstitialAd found in cache.");
            mPartner.setYield(nimbusResponse.bid_in_cents / 100.0f, nimbusResponse.network);
            mPartner.setBidder(nimbusResponse.network);
            mInterstitialListener.onInterstitialLoaded(this, nimbusResponse);
            return;
        }

        // The request placement is mPlacement when it is set, else the partner type. The cache key
        // always uses the type with an empty third part, so all placements of one type share one
        // entry.
        String placement = TextUtils.isEmpty(mPlacement) ? mPartner.getType() : mPlacement;

        adManager.makeRequest(mContext, NimbusRequest.forInterstitialAd(placement),
                new NimbusAdManager.Listener() {
                    @Override
                    public void onAdResponse(NimbusResponse nimbusResponse) {
                        ChocolateLogger.i(TAG, "interstitial onAdResponse" +
                                " network: " + nimbusResponse.network +
                                " yield: " + nimbusResponse.bid_in_cents / 100.0f
                        );
                        mPartner.setYield(nimbusResponse.bid_in_cents / 100.0f,
                                nimbusResponse.network);
                        mPartner.setBidder(nimbusResponse.network);

                        // Storing before the loaded callback means a show started from inside that
                        // callback finds the response in Cache.
                        Cache.putAdObject(
                                mPartner.getPartnerName(),
                                mPartner.getType(),
                                "",
                                nimbusResponse,
                                LIFETIME
                        );
                        mInterstitialListener.onInterstitialLoaded(
                                NimbusMediator.this, nimbusResponse);
                    }

                    @Override
                    public void onError(NimbusError nimbusError) {
                        ChocolateLogger.i(TAG, "loadNimbusInterstitialAd onError: " + nimbusError);
                        // The listener receives the error type's ordinal as the code and
                        // errorCodeString as the message, which is null for NO_BID.
                        mInterstitialListener.onInterstitialFailed(NimbusMediator.this, null,
                                nimbusError.errorType.ordinal(), errorCodeString(nimbusError));
                    }

                    @Override
                    public void onAdRendered(AdController adController) {
                        ChocolateLogger.i(TAG, "loadNimbusInterstitialAd onAdRendered");
                    }
                });
    }

    @Override
    public void showInterstitialAd() {
        // Reads the response cached by the load step without removing it here; a miss is reported
        // as failure code 3 with no message.
        final NimbusResponse nimbusResponse =
                (NimbusResponse)Cache.getAdObject(mPartner.getPartnerName(),mPartner.getType(),"");
        if (nimbusResponse == null) {
            ChocolateLogger.e(TAG, " showInterstitialAd. nimbusResponse not in cache.");
            mInterstitialListener.onInterstitialFailed(NimbusMediator.this, null,
                    3, null);
            return;
        }
        // The network name decides, ignoring case, whether the activity is told the ad comes from
        // Facebook; for example, "Facebook" and "facebook" both count.
        showFullscreenAd(false, nimbusResponse.network().equalsIgnoreCase("facebook"));
    }

    @Override
    public void loadRewardedAd() {
        // Same flow as loadInterstitialAd, but with a rewarded video request and the rewarded
        // listener; the two share the (partner name, type, "") key pattern and differ only in the
        // type string.
        NimbusResponse nimbusResponse =
                (NimbusResponse)Cache.getAdObject(mPartner.getPartnerName(),mPartner.getType(),"");
        if (nimbusResponse != null) {
            ChocolateLogger.i(TAG, "loadRewardedAd found in cache.");
            mPartner.setYield(nimbusResponse.bid_in_cents / 100.0f, nimbusResponse.network);
            mPartner.setBidder(nimbusResponse.network);
            mMediationRewardVideoListener.onRewardedVideoLoaded(this, nimbusResponse);
            return;
        }

        String placement = TextUtils.isEmpty(mPlacement) ? mPartner.getType() : mPlacement;

        adManager.makeRequest(mContext, NimbusRequest.forRewardedVideo(placement),
                new NimbusAdManager.Listener() {
                    @Override
                    public void onAdResponse(NimbusResponse nimbusResponse) {
                        ChocolateLogger.i(TAG, "rewarded onAdResponse" +
                                " network: " + nimbusResponse.network +
                                " yield: " + nimbusResponse.bid_in_cents / 100.0f
                        );
                        mPartner.setYield(nimbusResponse.bid_in_cents / 100.0f,
                                nimbusResponse.network);
                        mPartner.setBidder(nimbusResponse.network);

                        Cache.putAdObject(
                                mPartner.getPartnerName(),
                                mPartner.getType(),
                                "",
                                nimbusResponse,
                                LIFETIME
                        );
                        mMediationRewardVideoListener.onRewardedVideoLoaded(
                                NimbusMediator.this, nimbusResponse);
                    }

                    @Override
                    public void onError(NimbusError nimbusError) {
                        ChocolateLogger.i(TAG, "loadRewardedAd onError: " + nimbusError);
                        mMediationRewardVideoListener.onRewardedVideoFailed(NimbusMediator.this, null,
                                nimbusError.errorType.ordinal(), errorCodeString(nimbusError));
                    }

                    @Override
                    public void onAdRendered(AdController adController) {
                        ChocolateLogger.i(TAG, "loadRewardedAd onAdRendered");
                    }
                });
    }

    @Override
    public void showRewardedAd() {
        final NimbusResponse nimbusResponse =
                (NimbusResponse)Cache.getAdObject(mPartner.getPartnerName(),mPartner.getType(),"");
        if (nimbusResponse == null) {
            ChocolateLogger.e(TAG, " showRewardedAd. nimbusResponse not in cache.");
            // A miss is reported through the rewarded listener with code 3 and no message, and no
            // activity is started.
            mMediationRewardVideoListener.onRewardedVideoFailed(NimbusMediator.this, null,
                    3, null);
            return;
        }

        showFullscreenAd(true, nimbusResponse.network().equalsIgnoreCase("facebook"));
    }

    @Override
    public void loadPreRollAd() {
        // Preroll responses are cached under scope, which is the partner type, a dash and
        // mAdSize's string form, and under mPlacement as given. The request placement falls back
        // to scope when mPlacement is empty.
        final String scope = mPartner.getType() + "-" + mAdSize;
        String placement = TextUtils.isEmpty(mPlacement) ? scope : mPlacement;
        ChocolateLogger.i(TAG, "loadPreRollAd " + placement);
        NimbusResponse nimbusResponse =
                (NimbusResponse)Cache.getAdObject(mPartner.getPartnerName(),scope,mPlacement);
        if (nimbusResponse != null) {
            ChocolateLogger.i(TAG, "loadPreRollAd found cached nimbusResponse. " + placement);
            mPartner.setYield(nimbusResponse.bid_in_cents / 100.0f, nimbusResponse.network);
            mPartner.setBidder(nimbusResponse.network);
            mPrerollVideoListener.onPrerollAdLoaded(NimbusMediator.this, nimbusResponse);
            return;
        }

        adManager.makeRequest(mContext, NimbusRequest.forRewardedVideo(placement),
                new NimbusAdManager.Listener() {
                    @Override
                    public void onAdResponse(NimbusResponse nimbusResponse) {
                        ChocolateLogger.i(TAG, scope + " preroll onAdResponse" +
                                " network: " + nimbusResponse.network +
                                " yield: " + nimbusResponse.bid_in_cents / 100.0f
                        );
                        mPartner.setYield(nimbusResponse.bid_in_cents / 100.0f,
                                nimbusResponse.network);
                        mPartner.setBidder(nimbusResponse.network);

                        // This key matches the one showPreRollAd looks up, so a show within
                        // LIFETIME finds this response.
                        Cache.putAdObject(
                                mPartner.getPartnerName(),
                                scope,
                                mPlacement,
                                nimbusResponse,
                                LIFETIME
                        );
                        mPrerollVideoListener.onPrerollAdLoaded(
                                NimbusMediator.this, nimbusResponse);
                    }

                    @Override
                    public void onError(NimbusError nimbusError) {
                        ChocolateLogger.i(TAG, scope + " loadPreRollAd onError: " + nimbusError);
                        mPrerollVideoListener.onPrerollAdFailed(NimbusMediator.this, null,
                                nimbusError.errorType.ordinal(), errorCodeString(nimbusError));
                    }

                    @Override
                    public void onAdRendered(AdController adController) {
                        ChocolateLogger.i(TAG, scope + " loadPreRollAd onAdRendered");
                    }
                });
    }

    @Override
    public void showPreRollAd(ViewGroup adView) {
        final String scope = mPartner.getType() + "-" + mAdSize;
        ChocolateLogger.i(TAG, "showPreRollAd. " + scope);
        // As in the fullscreen show paths, a cache miss is reported before rendering. It goes
        // through the show-error callback, since a load failure is ignored once the auction is over.
        final NimbusResponse nimbusResponse =
                (NimbusResponse)Cache.getAdObject(mPartner.getPartnerName(),scope,mPlacement);
        if (nimbusResponse == null) {
            ChocolateLogger.e(TAG, " showPreRollAd. nimbusResponse not in cache.");
            mPrerollVideoListener.onPrerollAdShownError(NimbusMediator.this, null, 3);
            return;
        }

        final ViewGroup group = adView;
        // Existing children are cleared so the video becomes the only content of adView.
        group.removeAllViews();
        // Preroll always renders through VideoAdRenderer, whatever the network, unlike renderAd.
        new VideoAdRenderer().render(nimbusResponse, adView, new NimbusAdManager.Listener() {
            @Override
            public void onAdResponse(NimbusResponse nimbusResponse) {
                ChocolateLogger.i(TAG, scope + " onAdResponse");
            }

            @Override
            public void onError(NimbusError nimbusError) {
                ChocolateLogger.i(TAG, scope + " onError: "  + nimbusError);
                mPrerollVideoListener.onPrerollAdFailed(NimbusMediator.this, null,
                        nimbusError.errorType.ordinal(), errorCodeString(nimbusError));
            }

            @Override
            public void onAdRendered(AdController adController) {
                ChocolateLogger.i(TAG, scope + " onAdRendered");
                // The controller is kept for pause, resume and clear, and it is started before its
                // event listener is attached.
                currentController = adController;
                currentController.start();

                adController.listeners().add(new AdController.Listener() {
                    @Override
                    public void onAdEvent(AdEvent adEvent) {
                        ChocolateLogger.i(TAG, scope + " onAdEvent: " + adEvent);

                        // Completion and teardown both count as completed for the preroll
                        // listener, so a video that is closed early also reports completion.
                        if (adEvent == AdEvent.COMPLETED || adEvent == AdEvent.DESTROYED) {
                            mPrerollVideoListener.onPrerollAdCompleted(NimbusMediator.this, adView);
                        } else if (adEvent == AdEvent.CLICKED) {
                            mPrerollVideoListener.onPrerollAdClicked(NimbusMediator.this, adView);
                        } else if (adEvent == AdEvent.IMPRESSION) {
                            mPrerollVideoListener.onPrerollAdShown(NimbusMediator.this, adView);
                        }
                    }

                    @Override
                    public void onError(NimbusError nimbusError) {
                        ChocolateLogger.i(TAG, scope + " onError: "  + nimbusError);
                        // Errors from the running controller use code 6, unlike request and render
                        // errors, which pass the error type's ordinal.
                        mPrerollVideoListener.onPrerollAdFailed(NimbusMediator.this, null,
                                6, errorCodeString(nimbusError));
                    }
                });
            }
        });
        // The entry is removed right after render is called, whatever the render outcome. A later
        // show of the same scope and placement misses unless a new load runs first.
        Cache.removeAdObject(mPartner.getPartnerName(),scope,mPlacement);
    }

    @Override
    public View renderNativeAdView() {
        final String scope = mPartner.getType() + "-" + mAdSize;
        ChocolateLogger.i(TAG, "renderNativeAdView. " + scope);

        // Returns null when the banner entry has expired or was already used by an earlier call.
        final NimbusResponse nimbusResponse =
                (NimbusResponse)Cache.getAdObject(mPartner.getPartnerName(),scope,mPlacement);
        if (nimbusResponse == null) {
            ChocolateLogger.w(TAG, "renderNativeAdView. failed. nimbusResponse removed from cache.");
            return null;
        }

        NimbusAdManager.Listener listener = new NimbusAdManager.Listener() {
            @Override
            public void onAdResponse(NimbusResponse nimbusResponse) {
                ChocolateLogger.i(TAG, scope + " renderNativeAdView onAdResponse" );
            }

            @Override
            public void onError(NimbusError nimbusError) {
                ChocolateLogger.i(TAG, scope + " renderNativeAdView onError: " + nimbusError);
                mBannerListener.onBannerAdFailed(NimbusMediator.this, null,
                        nimbusError.errorType.ordinal(), errorCodeString(nimbusError));
            }

            @Override
            public void onAdRendered(AdController adController) {
                ChocolateLogger.i(TAG, scope + " renderNativeAdView onAdRendered");
            }
        };

        // The FrameLayout is returned at once as the container; renderAd fills it, and render
        // failures reach the banner listener through the listener above.
        FrameLayout frameLayout = new FrameLayout(mContext);
        renderAd(nimbusResponse, frameLayout, listener);
        // Removing the entry means each response is drawn at most once; a second call without a
        // new load returns null.
        Cache.removeAdObject(mPartner.getPartnerName(),scope,mPlacement);
        return frameLayout;
    }

    @Override
    public void showBannerAd() {
        // This is the banner load step: it finds or fetches a response and reports it loaded, and
        // the drawing happens later in renderNativeAdView.
        final String scope = mPartner.getType() + "-" + mAdSize;
        String placement = TextUtils.isEmpty(mPlacement) ? scope : mPlacement;
        ChocolateLogger.i(TAG, "showBannerAd " + placement);
        NimbusResponse nimbusResponse =
                (NimbusResponse)Cache.getAdObject(mPartner.getPartnerName(),scope,mPlacement);
        if (nimbusResponse != null) {
            ChocolateLogger.i(TAG, "showBannerAd found cached nimbusResponse. " + placement);
            mPartner.setYield(nimbusResponse.bid_in_cents / 100.0f, nimbusResponse.network);
            mPartner.setBidder(nimbusResponse.network);
            mBannerListener.onBannerAdLoaded(NimbusMediator.this, nimbusResponse);
            return;
        }

        // The size is translated by toNimbusFormat, and the response is cached under the same
        // scope and placement that renderNativeAdView reads.
        adManager.makeRequest(mContext,
                NimbusRequest.forBannerAd(placement, toNimbusFormat(mAdSize), 0),
                new NimbusAdManager.Listener() {
                    @Override
                    public void onAdResponse(NimbusResponse nimbusResponse) {
                        ChocolateLogger.i(TAG, scope + " makeRequest onAdResponse " + mAdSize +
                                " network: " + nimbusResponse.network +
                                " yield: " + nimbusResponse.bid_in_cents / 100.0f
                        );
                        mPartner.setYield(nimbusResponse.bid_in_cents / 100.0f,
                                nimbusResponse.network);
                        mPartner.setBidder(nimbusResponse.network);

                        Cache.putAdObject(
                                mPartner.getPartnerName(),
                                scope,
                                mPlacement,
                                nimbusResponse,
                                LIFETIME
                        );
                        mBannerListener.onBannerAdLoaded(NimbusMediator.this, nimbusResponse);
                    }

                    @Override
                    public void onError(NimbusError nimbusError) {
                        ChocolateLogger.i(TAG, scope + " makeRequest onError: " + nimbusError);
                        mBannerListener.onBannerAdFailed(NimbusMediator.this, null,
                                nimbusError.errorType.ordinal(), errorCodeString(nimbusError));
                    }

                    @Override
                    public void onAdRendered(AdController adController) {
                        ChocolateLogger.i(TAG, scope + " makeRequest onAdRendered");
                    }
                });
    }

    private boolean isRewardVideo() {
        // Compares the partner type exactly with "rewardvideo"; eventReceiver handles any other
        // type as an interstitial.
        return mPartner.getType().equals("rewardvideo");
    }

    private Format toNimbusFormat(AdSize adSize) {
        // Maps 320x50 to BANNER_320_50, 300x250 to LETTERBOX and 728x90 to LEADERBOARD; any other
        // size, for example 468x60, falls back to BANNER_320_50.
        if (adSize.getWidth() == 320 && adSize.getHeight() == 50) {
            return Format.BANNER_320_50;
        } else if (adSize.getWidth() == 300 && adSize.getHeight() == 250) {
            return Format.LETTERBOX;
        } else if (adSize.getWidth() == 728 && adSize.getHeight() == 90) {
            return Format.LEADERBOARD;
        }
        return Format.BANNER_320_50;
    }

    public static String errorCodeString(NimbusError nimbusError) {
        // NO_BID yields null; every other type yields its ordinal as a decimal string, so an
        // ordinal of 2 becomes "2".
        if (nimbusError.errorType != NimbusError.ErrorType.NO_BID) {
            return "" +  nimbusError.errorType.ordinal();
        }
        return null;
    }

    private void renderAd(NimbusAd nimbusAd, ViewGroup adView, NimbusAdManager.Listener listener) {
        // Responses whose network is "facebook", in any letter case, go to FANAdRenderer; every
        // other network uses StaticAdRenderer.
        if (nimbusAd.network().equalsIgnoreCase("facebook")) {
            new FANAdRenderer().render(nimbusAd, adView, listener);
        } else {
            new StaticAdRenderer().render(nimbusAd, adView, listener);
        }
    }

    private boolean hasCachedAd() {
        // Uses the fullscreen key, so it tells nothing about banner or preroll entries, which are
        // cached under scope and placement.
        NimbusResponse nimbusResponse =
                (NimbusResponse)Cache.getAdObject(mPartner.getPartnerName(),mPartner.getType(),"");
        return nimbusResponse != null;
    }

    @Override
    public void clear() {
        // Stops only the preroll controller; fullscreen ads run in their own activity and are not
        // tracked by this instance.
        if (currentController != null) {
            currentController.stop();
        }
    }

    private void showFullscreenAd(boolean isReward, boolean isFacebook) {
        // Registers eventReceiver before starting the activity, so events the activity sends reach
        // this instance. The receiver and the intent extras are the only link to the activity: it
        // gets the rewarded flag, the partner name and the Facebook flag.
        NimbusBroadcastManager.getInstance(mContext)
                .registerReceiver(eventReceiver, new IntentFilter(NIMBUS_EVENT_ACTION));
        Intent intent = new Intent(mContext, NimbusFullscreenAdActivity.class);
        intent.putExtra(EXTRA_IS_REWARDED, isReward);
        intent.putExtra(EXTRA_PARTNER_NAME, mPartner.getPartnerName());
        intent.putExtra(EXTRA_IS_FACEBOOK, isFacebook);
        mContext.startActivity(intent);
    }

    @Override
    public void pause() {
        // scope is used only for the log line; the stop affects the preroll controller, and only
        // if a preroll has rendered.
        String scope = mPartner.getType() + "-" +mAdSize;
        ChocolateLogger.i(TAG, "pause " + scope);
        if (currentController != null) {
            currentController.stop();
        }
    }

    @Override
    public void resume() {
        String scope = mPartner.getType() + "-" +mAdSize;
        ChocolateLogger.i(TAG, "resume " + scope);
        // Restarts the preroll video that pause stopped; with no rendered preroll, nothing
        // happens.
        if (currentController != null) {
            currentController.start();
        }
    }

    @Override
    public void showPushdownAd() {
        // not implemented
    }

}

package com.elviza.android.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import androidx.annotation.VisibleForTesting;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Ad Mediator Abstract Class. Mediators can choose one or more networks to fetch ads for display.
 */
public abstract class Mediator
{
    private static final String LOG_TAG = Mediator.class.getSimpleName();

    public static final String YIELD_KEY = "YIELD";
    public static final String PARTNER_ID_KEY = "PARTNER_ID";
    public static final String STATUS_KEY = "STATUS";
    public static final String MEASURE_KEY = "MEASURE";
    public static final String RESPONSE_TIME_KEY = "RESPONSE_TIME";
    private static final String USER_ID_KEY = "USER_ID";
    private static final String NAME_KEY = "NAME";
    private static final String AMOUNT_KEY = "AMOUNT";
    private static final String TIMESTAMP_KEY = "TIMESTAMP";
    private static final String DIGEST_KEY = "DIGEST";

    public Partner mPartner;
    public Context mContext;
    public SspInitPartnerV4 sspInitPartnerV4;
    private View adView;
    private MediaController mediaController;

    private LVDOConstants.LVDOAdStatus status;
    public AdRequest mLvdoAdRequest;
    public AdSize mAdSize;
    public String mAdUnitID;
    private String adType;
    public String mPlacement;
    private String auctionId;
    private String networkName;
    private String rewardAdCompleteUrl;
    private String requestId;

    public MediationBannerListener mBannerListener;
    public MediationInterstitialListener mInterstitialListener;
    public MediationNativeAdListener nativeAdListener;
    public MediationThumbnailAdListener thumbnailAdListener;
    public MediationPrerollVideoListener mPrerollVideoListener;
    public MediationRewardVideoListener mMediationRewardVideoListener;
    private Object nativeAdObject;

    public long startTime;
    private long responseTimeMillis;
    private boolean paused;
    private int errorCode;
    public int template;
    private String extraData;
    private boolean isPrefetch;
    private boolean hasAd;
    private LinkedList<Partner> relatedPartners = new LinkedList<>();

    /**
     * Orders partners by ascending order value, with an unset order of 0 placed after every set
     * order. On equal order, the higher effective yield comes first, then the higher ad network id.
     */
    public static final Comparator<Partner> partnerComparator = new Comparator<Partner>()
    {
        @Override
        public int compare(Partner p1, Partner p2)
        {
            // An order of 0 means unset, so such a partner follows every partner with a set order
            // and is placed among other unset partners only by yield and network id.
            if (p1.getOrder() != p2.getOrder())
            {
                if (p1.getOrder() == 0)
                {
                    return 1;
                }
                if (p2.getOrder() == 0)
                {
                    return -1;
                }
                return p1.getOrder() < p2.getOrder() ? -1 : 1;
            }
            if (p1.getEffectiveYield() > p2.getEffectiveYield())
            {
                return -1;
            }
            if (p1.getEffectiveYield() < p2.getEffectiveYield())
            {
                return 1;
            }
            if (p1.getAdNetworkId() > p2.getAdNetworkId())
            {
                return -1;
            }
            if (p1.getAdNetworkId() < p2.getAdNetworkId())
            {
                return 1;
            }
            return 0;
        }
    };

    /**
     * This constructor leaves mPartner null. loadAdByType needs the Partner constructor, and so
     * does buildRewardAdTrackingUrl when the URL holds PARTNER_ID.
     */
    public Mediator(SspInitPartnerV4 sspInitPartnerV4, Context context)
    {
        this.sspInitPartnerV4 = sspInitPartnerV4;
        mContext = context;
    }

    public Mediator(Partner partner, Context context)
    {
        mPartner = partner;
        mContext = context;
    }

    //<editor-fold desc="Abstract Methods">
    public void init(final Context context, final List<Partner> mediatedNetworks)
    {
    }

    public void initV4(final Context context, final SspInitPartnerV4 sspInitPartnerV4)
    {
    }

    public abstract void loadInterstitialAd();

    public abstract void showBannerAd();

    public abstract void showInterstitialAd();

    public abstract void showPushdownAd();

    public abstract void pause();

    public abstract void resume();

    public abstract void clear();
    //</editor-fold>

    //<editor-fold desc="Public Methods">
    public void fireMediatorImpressionEvent()
    {
    }

    public void loadPreRollAd()
    {
        // SSP: Should be implemented in subclass
    }

    public void setTemplate(int template)
    {
        this.template = template;
    }

    public void setResponseTimeMillis(long responseTimeMillis)
    {
        this.responseTimeMillis = responseTimeMillis;
    }

    public void setMediaController(MediaController mediaController)
    {
        this.mediaController = mediaController;
    }

    public void setLvdoAdRequest(AdRequest lvdoAdRequest)
    {
        mLvdoAdRequest = lvdoAdRequest;
    }

    public void setStatus(LVDOConstants.LVDOAdStatus status)
    {
        this.status = status;
    }

    public void setBannerListener(MediationBannerListener bannerListener)
    {
        this.mBannerListener = bannerListener;
    }

    public void setInterstitialListener(MediationInterstitialListener interstitialListener)
    {
        this.mInterstitialListener = interstitialListener;
    }

    public void setNativeAdListener(MediationNativeAdListener nativeAdListener)
    {
        this.nativeAdListener = nativeAdListener;
    }

    public void setPrerollVideoListener(MediationPrerollVideoListener prerollVideoListener)
    {
        this.mPrerollVideoListener = prerollVideoListener;
    }

    public void setRewardVideoListener(MediationRewardVideoListener rewardVideoListener)
    {
        this.mMediationRewardVideoListener = rewardVideoListener;
    }

    public void setNativeAdObject(Object nativeAdObject)
    {
        this.nativeAdObject = nativeAdObject;
    }

    public void setPaused(boolean paused)
    {
        this.paused = paused;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public void addRelatedPartner(Partner p)
    {
        this.relatedPartners.add(p);
    }

    public String getAuctionId()
    {
        return auctionId;
    }

    public void setAdUnitID(String adUnitID)
    {
        this.mAdUnitID = adUnitID;
    }

    public void setHasAd(boolean hasAd)
    {
        this.hasAd = hasAd;
    }

    public String getRequestId()
    {
        return requestId;
    }

    public void setAuctionId(String auctionId)
    {
        this.auctionId = auctionId;
    }

    public void setRequestId(String requestId)
    {
        this.requestId = requestId;
    }

    public boolean isPaused()
    {
        return paused;
    }

    public void destroyNative()
    {
        // To be overridden by subclasses
    }

    public LVDOConstants.LVDOAdStatus getStatus()
    {
        return status;
    }

    public void setAdType(String adType)
    {
        this.adType = adType;
    }

    public MediaController getMediaController()
    {
        return mediaController;
    }

    public void setPlacement(String placement)
    {
        mPlacement = placement;
    }

    public String getAdType()
    {
        return adType;
    }

    public void setRewardAdCompleteUrl(String rewardAdCompleteUrl)
    {
        this.rewardAdCompleteUrl = rewardAdCompleteUrl;
    }

    /**
     * Get an Activity instance
     *
     * @return The Activity
     */
    public Activity getActivity()
    {
        Activity activity;
        // An application or service context is not an Activity, so it goes to the fallback below.
        if ((mContext != null) && (mContext instanceof Activity))
        {
            activity = (Activity) mContext;
        }
        else
        {
            // Else try get an Activity from the ElviZa Client
            activity = ElviZaAds.getActivity();
        }
        return activity;
    }

    /**
     * Get the current AdView
     *
     * @return The Object which represent the ad.
     */
    public View getAdView()
    {
        return adView;
    }

    public String getCountry()
    {
        return ElvizaInternal.getInstance().country;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public Object getNativeAdObject()
    {
        return nativeAdObject;
    }

    public LinkedList<Partner> getRelatedPartners()
    {
        // Returns the live list, so entries added by addRelatedPartner and by callers are shared.
        return relatedPartners;
    }

    /**
     * Get the current AdView
     *
     * @return The Object which represent the ad.
     * @deprecated Use method {@link #getAdView()} instead
     */
    @Deprecated
    public View getView()
    {
        return getAdView();
    }

    public long getResponseTimeMillis()
    {
        return responseTimeMillis;
    }

    public void setNetworkName(String networkName)
    {
        this.networkName = networkName;
    }

    public void nativePrefetch(final Context context, final List<Partner> mediatedNetworks)
    {
        // SSP: Should be implemented in subclass
    }

    public String getRewardAdCompleteUrl()
    {
        return rewardAdCompleteUrl;
    }

    public void setExtraData(String extraData)
    {
        this.extraData = extraData;
    }

    public boolean isAdaptiveBannerAd()
    {
        return false;
    }

    /**
     * True only after selectWinner has set this mediator's status to WON. Having an ad is not
     * enough on its own.
     */
    public boolean isAdReadyToShow()
    {
        return isWinner();
    }

    /**
     * setAdSize must be called first, because a null mAdSize throws here. Unless a subclass
     * overrides this, only 300x250 counts as supported.
     */
    public boolean isBannerSupported()
    {
        if (mAdSize.getWidth() == 300 && mAdSize.getHeight() == 250)
        {
            return true;
        }
        return false;
    }

    public boolean isConcurrentRequestAllowed(String adType)
    {
        // Defaults to false for every ad type. A subclass has to override this to allow concurrent
        // requests.
        return false;
    }

    /**
     * Determine if the GDPR forms are ready.
     *
     * @return The boolean
     */
    public boolean isGDPRReady()
    {
        return false;
    }

    public boolean isPrefetch()
    {
        return isPrefetch;
    }

    /**
     * Mediation should override to return true/ false depending on if the Skip Button Overlay is drawn correctly or not.
     *
     * @return The boolean
     */
    public boolean isSkipButtonOverlayEnabled()
    {
        return true;
    }

    public boolean isTestModeEnabled()
    {
        return ElvizaMainInternal.isTestModeEnabled();
    }

    public String getNetworkName()
    {
        return networkName;
    }

    public String getExtraData()
    {
        return extraData;
    }

    public boolean isHasAd()
    {
        return hasAd;
    }

    /**
     * For App Open Ad, Mediator should implement this method to load app open ad.
     */
    public void loadAppOpenAd()
    {
        // Default for networks without app open ads: it reports a failure with error code 1 so the
        // caller is told at once. With no interstitial listener set, nothing is reported.
        if (null != mInterstitialListener)
        {
            mInterstitialListener.onInterstitialFailed(this, null, 1, null);
        }
    }

    /**
     * Allow Mediator to request a native ad.
     */
    public void loadNativeAd()
    {

    }

    /**
     * Allow Mediator to request a rewarded ad.
     */
    public void loadRewardedAd()
    {

    }

    public void loadThumbnailAd()
    {

    }

    public boolean isWinner()
    {
        return status != null && status == LVDOConstants.LVDOAdStatus.WON;
    }

    /**
     * Minimum SDK version required by the ad-network
     *
     * @return The minimum SDK version
     */
    public int minSDKIntVersion()
    {
        return 17;
    }

    /**
     * Called when an activity is paused. This should pause an ads playback. Mediation partners should store a
     * state whether an ad is being actively shown on-screen.
     */
    public void pauseAd()
    {
        pause();
    }

    /**
     * Mediation Partners should override this method if they provide a Native Ad.
     *
     * @return The native ad view, or null.
     * @throws IOException
     */
    public View renderNativeAdView() throws IOException
    {
        return null;
    }

    public void registerReceiver(BroadcastReceiver broadcastReceiver, final IntentFilter intentFilter)
    {
        LocalBroadcastManager.getInstance(mContext).registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Called when an activity is resumed. This should resume an ads playback. Mediation partners should store a
     * state whether an ad is being actively shown on-screen.
     */
    public void resumeAd()
    {
        resume();
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public void setAdSize(AdSize adSize)
    {
        this.mAdSize = adSize;
    }

    /**
     * Set the current ad view
     *
     * @deprecated Use method {@link #setAdView(View)} instead
     */
    @Deprecated
    public void saveView(View adView)
    {
        setAdView(adView);
    }

    public void setAdView(View adView)
    {
        this.adView = adView;
    }

    public void setErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }

    public void setPrefetch(boolean prefetch)
    {
        isPrefetch = prefetch;
    }

    /**
     * Classifies a no-fill by how long the network took. For a prefetch, more than 35000 ms is
     * reported as AD_NOT_AVAILABLE_AFTER_AUCTION and anything up to that as RESPONSE_EMPTY. Other
     * requests use 6000 ms as the limit. Example: 7000 ms counts as after auction for a normal
     * request but as empty for a prefetch.
     */
    public void sendNoFillTracker(Context context, Mediator mediator, Partner partner, int responseTime)
    {
        // This reads this mediator's prefetch flag, not the flag of the mediator passed in.
        if (isPrefetch)
        {
            if (responseTime > 35000)
            {
                TrackingHelper.sendMediatorTracker(context, mediator, partner, responseTime, LVDOConstants.LVDOAdStatus.AD_NOT_AVAILABLE_AFTER_AUCTION.getValue());
            }
            else
            {
                TrackingHelper.sendMediatorTracker(context, mediator, partner, responseTime, LVDOConstants.LVDOAdStatus.RESPONSE_EMPTY.getValue());
            }
        }
        else
        {
            if (responseTime > 6000)
            {
                TrackingHelper.sendMediatorTracker(context, mediator, partner, responseTime, LVDOConstants.LVDOAdStatus.AD_NOT_AVAILABLE_AFTER_AUCTION.getValue());
            }
            else
            {
                TrackingHelper.sendMediatorTracker(context, mediator, partner, responseTime, LVDOConstants.LVDOAdStatus.RESPONSE_EMPTY.getValue());
            }
        }
    }

    /**
     * Show a loaded app open ad.
     */
    public void showAppOpenAd()
    {

    }

    /**
     * Allow Mediator to show a preroll ad.
     *
     * @param adParent The ViewGroup that can be attached to if needed.
     */
    public void showPreRollAd(final ViewGroup adParent)
    {

    }

    /**
     * Allow Mediator to show a RewardAd.
     */
    public void showRewardedAd()
    {

    }

    public void showThumbnailAd()
    {

    }

    @Override
    public String toString()
    {
        // Goes through the MediatorUtils getters, so it works with a null mPartner. It then prints
        // a null name and type, priority -1 and yield 0.0.
        return "Mediator(" + MediatorUtils.getPartnerName(this) + ") " +
                " Priority: " + MediatorUtils.getPriority(this) +
                "  Yield: " + MediatorUtils.getYield(this) +
                "  Type: " + MediatorUtils.getPartnerType(this) +
                "  Response Time: " + getResponseTimeMillis() +
                "  hasAd ->" + hasAd +
                "  isWinner -> " + isWinner() +
                "  AuctionId: " + auctionId +
                "  Status: " + status;
    }

    /**
     * Fire a tracker for non auction ads.
     *
     * @param context      A context instance of ad.
     * @param partnerId    Partner ID String for tracker.
     * @param impressionId Server impression ID.
     * @param key          Server key for tracker.
     */
    public void trackNonAuctionEvent(Context context, String partnerId, String impressionId, String key)
    {
        TrackingHelper.sendTracker(context, partnerId, impressionId, key);
    }

    public void unregisterReceiver(BroadcastReceiver broadcastReceiver)
    {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(broadcastReceiver);
    }
    //</editor-fold>

    //<editor-fold desc="Public Methods: Encode URL">
    public String buildRewardAdTrackingUrl(String auctionId, String userId, String name, String amount, String secret, boolean sendMediationRewardAdTrackingUrlDigest)
    {
        // Fills the placeholder keys of the reward complete URL. The result is written back into
        // the field, so a later call starts from the already filled URL. Returns an empty string
        // when no URL is set. When the digest flag is false, any DIGEST key is left in the URL as
        // literal text.
        if (TextUtils.isEmpty(rewardAdCompleteUrl))
        {
            ChocolateLogger.w(LOG_TAG, "getRewardAdTrackingUrl failed. uuuuu. mRewardAdCompleteUrl is empty.");
            return "";
        }

        // 2. partner id
        if (rewardAdCompleteUrl.contains(PARTNER_ID_KEY))
        {
            // The partner id is inserted without URL encoding, unlike the user values below, and
            // mPartner must be set here.
            rewardAdCompleteUrl = rewardAdCompleteUrl.replace(PARTNER_ID_KEY, mPartner.getPartnerId());
        }

        // 3. userId
        if (rewardAdCompleteUrl.contains(USER_ID_KEY))
        {
            rewardAdCompleteUrl = rewardAdCompleteUrl.replace(USER_ID_KEY, encodeUrlParam(userId));
        }

        // 4. name
        if (rewardAdCompleteUrl.contains(NAME_KEY))
        {
            rewardAdCompleteUrl = rewardAdCompleteUrl.replace(NAME_KEY, encodeUrlParam(name));
        }

        // 5. amount
        if (rewardAdCompleteUrl.contains(AMOUNT_KEY))
        {
            rewardAdCompleteUrl = rewardAdCompleteUrl.replace(AMOUNT_KEY, encodeUrlParam(amount));
        }

        // A single clock reading is used for both the TIMESTAMP value and the digest input, so the
        // two always carry the same number.
        long createdTimestampMillis = System.currentTimeMillis();

        // 6. timestamp
        if (rewardAdCompleteUrl.contains(TIMESTAMP_KEY))
        {
            String timestampInMillis = String.valueOf(createdTimestampMillis);
            rewardAdCompleteUrl = rewardAdCompleteUrl.replace(TIMESTAMP_KEY, timestampInMillis);
        }

        // 7. auction_id + s2s_secret + userId + amount + name + timestamp
        if (rewardAdCompleteUrl.contains(DIGEST_KEY) && sendMediationRewardAdTrackingUrlDigest)
        {
            // digest before SHA
            StringBuilder sb = new StringBuilder();
            // Uses the raw, unencoded arguments and the auctionId parameter rather than the field.
            // A null argument is appended as "null". Example: a1, s, u, 5, coins and timestamp
            // 1000 give "a1su5coins1000".
            sb.append(auctionId).append(secret).append(userId).append(amount).append(name);
            sb.append(createdTimestampMillis);
            ChocolateLogger.i(LOG_TAG, "getRewardAdTrackingUrl uuuuu. computing digest");

            // If hashing throws, the DIGEST key is still replaced, with an empty value.
            String digest = "";
            try
            {
                String sha256 = LVDOAdUtil.sha256Hex(sb.toString());
                // The hex string is hashed a second time, so the digest is the hex SHA-256 of the
                // first hex SHA-256.
                String sha256Encrypted = LVDOAdUtil.sha256Hex(sha256);
                digest = sha256Encrypted;
            }
            catch (Exception ex)
            {
                ChocolateLogger.e(LOG_TAG, "getSHA256 failed. uuuuu.", ex);
            }

            // Replace dgst before send to server
            rewardAdCompleteUrl = rewardAdCompleteUrl.replace(DIGEST_KEY, digest);
        }

        return rewardAdCompleteUrl;
    }

    /**
     * Null and empty values both become an empty string. Other values are UTF-8 form-encoded, so a
     * space becomes '+'. If encoding throws, the raw value is returned.
     */
    private String encodeUrlParam(String str)
    {
        try
        {
            if (str != null && !str.isEmpty())
            {
                return URLEncoder.encode(str, "UTF-8");
            }
            else
            {
                return "";
            }
        }
        catch (Exception ex)
        {
            return str;
        }
    }
    //</editor-fold>

    public final void loadAdByType() {
        // The first matching substring wins, so the order of checks matters: a type containing
        // both "banner" and "native" is handled as a banner. Banners are shown rather than loaded,
        // and an unmatched type does nothing. mPartner must be non-null.
        if (mPartner.getType().contains("banner")) {
            showBannerAd();
        } else if (mPartner.getType().contains("interstitial")) {
            loadInterstitialAd();
        } else if (mPartner.getType().contains("preroll")) {
            loadPreRollAd();
        } else if (mPartner.getType().contains("rewardvideo")) {
            loadRewardedAd();
        } else if (mPartner.getType().contains("native")) {
            loadNativeAd();
        } else if (mPartner.getType().contains("thumbnail")) {
            loadThumbnailAd();
        }
    }
}

/*
 * Runs one ad auction across partner adapters. A request method stores the size, placement and
 * request, then requestConfig checks the test mode and GDPR status, gets an API key if needed and
 * posts a config job whose result returns through onHandleWebServiceResult. handleResponse filters
 * the partners and builds one Mediator per partner name, dropping those that fail the country,
 * SDK, banner or concurrency checks; it then starts a timeout timer and asks each mediator to load
 * on the UI thread. Adapters report back through onFill, onNoFill and onResponseReceived, which
 * set each mediator's status. performActionWhenDone runs once, when every mediator has a status or
 * when the timer fires, and picks the winner that subclasses display through loadWinner.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

abstract class MediationManager implements RemoteResponseHandler {
    private static final String SIZE_320_480 = "320x480";
    private static final String SIZE_768_1024 = "768x1024";
    public static final String TAG = "MediationManager";
    private static final String FALSE_VALUE = "False";
    public MediationResponse.CapInterval capInterval;
    public Mediator winner;
    /**
     * Holds the server's cap limit from handleResponse, not a time value.
     */
    public int ttl;
    public List<Mediator> mediators;
    public AdSize adSize;
    public AdRequest adRequest;
    public String placementId;
    public String adType;
    public int adCount;
    public boolean fillRequired;
    public int refreshSeconds;
    /**
     * Only ever moves from false to true, so each instance finishes at most one auction; fills and
     * no-fills arriving afterwards are tracked as after-auction events instead.
     */
    private final AtomicBoolean actionDone = new AtomicBoolean(false);
    /**
     * Weak so the manager does not keep the caller's context alive; every get() may return null
     * once the context has been collected.
     */
    public WeakReference<Context> contextRef;
    /**
     * Set just before the timeout timer starts; every response time is measured from it.
     */
    private long startTime;
    private boolean prefetch;
    /**
     * Cancelled by onResponseReceived when all mediators answer first, so the timer does not
     * re-run performActionWhenDone.
     */
    private TimeoutTask timeoutTask;
    /**
     * Filled by requestConfig from the cached key or an async fetch, then sent in the config
     * payload and given to each mediator as its ad unit ID.
     */
    private String apiKey;

    public MediationManager(Context context) {
        this.contextRef = new WeakReference<Context>(context);
    }

    /**
     * Assembles the config payload; age and gender are copied only when the request has them, age
     * going through parseIntSafe, and custom segments only when the object is non-empty.
     */
    private PostGetConfig buildConfig(String securityToken) {
        PostGetConfig config = new PostGetConfig(securityToken, this.adType, this.adSize, "5.0.4", placementId);
        if (this.adRequest != null && this.adRequest.getAge() != null) {
            config.setAge(LVDOAdUtil.parseIntSafe(this.adRequest.getAge()));
        }
        if (this.adRequest != null && this.adRequest.getGender() != null) {
            config.setGender(this.adRequest.getGender());
        }
        config.setDeviceType(LVDOAdUtil.getDeviceType(this.contextRef.get()));
        config.setIfa(LVDOAdUtil.getAdIdentifier(this.contextRef.get()))
                .setConnectionType(LVDOAdUtil.getConnectionType(this.contextRef.get()));
        JSONObject custom = ElvizaMainInternal.getAllCustomSegmentProperties(this.contextRef.get());
        if (custom != null && custom.length() > 0) {
            config.setCustom(custom);
        }
        JSONObject abTest = ElvizaInternal.getABTest2(this.contextRef.get(), adType);
        if (abTest != null) {
            config.setAbTest(abTest);
        }
        config.setActiveSessions(ElvizaInternal.getSessionCount(contextRef.get()));
        config.setInAppPurchaseAmount(ElvizaMainInternal.getTotalInAppPurchases(contextRef.get()));
        return config;
    }

    /**
     * When the request names partners, keeps only server partners whose name is in that set; an
     * ALL entry anywhere returns the list untouched. The passed list is changed in place. Example:
     * requested [X, Y] and server [X, Z, Y] leaves [X, Y]; a null or empty request list keeps
     * everything.
     */
    private List<Partner> filterPartners(List<Partner> partners) {
        if (adRequest != null && adRequest.getPartnerNames() != null &&
                adRequest.getPartnerNames().size() > 0) {
            HashSet<String> accept = new HashSet<String>();
            for (int i = 0; i < adRequest.getPartnerNames().size(); i++) {
                LVDOConstants.PARTNER fs_partner = adRequest.getPartnerNames().get(i);
                if (fs_partner.toString().equals(LVDOConstants.PARTNER.ALL.toString())) {
                    return partners;
                }
                accept.add(fs_partner.toString());
            }
            // Walks backwards so removing index i does not shift the indices still to be visited.
            for (int i = partners.size() - 1; i >= 0; i--) {
                if (!accept.contains(partners.get(i).getPartnerName())) {
                    partners.remove(i);
                }
            }
        }
        return partners;
    }

    /**
     * Ends in one of three ways: bypass test mode fails at once, a GDPR status other than 0 fails
     * and sends a tracker, and status 0 counts a session and posts the config job. That job's
     * result comes back through onHandleWebServiceResult.
     */
    private void requestConfig(final Context context) {
        if (ElviZaAds.automatedTestMode ==
                ElviZaAds.AutomatedTestMode.BYPASS_ALL_ADS) {
            handleAdError(16, null);
        } else {
            GDPRUtil.checkGdprStatus(context, new GDPRUtil.GDPRStatusListener() {
                @Override
                public void onGDPRStatus(int status) {
                    if (status == 0) {
                        ElvizaInternal.incrementSession2(context);
                        apiKey = LVDOAdUtil.getApiKey();
                        if (apiKey == null) {
                            // The key is fetched asynchronously, so the job is built inside the
                            // callback only after the key exists.
                            LVDOAdUtil.fetchApiKey(context, new LVDOAdUtil.ApiKeyCallback() {
                                @Override
                                public void onFoundApiKey(String apiKey) {
                                    MediationManager.this.apiKey = apiKey;
                                    GetConfigNetworkJobThread job = new GetConfigNetworkJobThread(MediationManager.this, getConfigUrl(),
                                            buildConfig(apiKey));
                                    job.startNetworkJob();
                                }

                                @Override
                                public void onApiKeyNotFound() {
                                    handleAdError(8, null);
                                }
                            });
                        } else {
                            GetConfigNetworkJobThread job = new GetConfigNetworkJobThread(MediationManager.this,
                                    getConfigUrl(), buildConfig(apiKey));
                            job.startNetworkJob();
                        }
                    } else {
                        handleAdError(12, null);
                        TrackingHelper.sendGdprTracker(contextRef.get(), status);
                    }
                }
            });
        }
    }

    /**
     * A null request is replaced with a fresh AdRequest, so later code such as applyCoppa can use
     * adRequest without a null check.
     */
    private void initRequest(Context context, AdSize size, AdRequest request, String placementId) {
        contextRef = new WeakReference<Context>(context);
        this.adSize = size;
        this.placementId = placementId;
        if (request != null) {
            this.adRequest = request;
        } else {
            this.adRequest = new AdRequest(context);
        }
    }

    /**
     * Builds the auction from the config response. The list is rebuilt on each call, and a
     * mediator joins it only after passing the country, adapter, test-mode, SDK, banner and
     * concurrency checks, in that order.
     */
    private void handleResponse(final MediationResponse response) {
        this.mediators = new ArrayList<Mediator>(16);

        this.fillRequired = response.isS2SEnabled();

        List<Partner> partners = filterPartners(response.getPartners());
        if (partners.size() == 0) {
            ChocolateLogger.w(TAG, "warning: no partners; returning no fill");
            handleAdError(0, null);
            return;
        }
        ttl = response.getCapLimit();
        capInterval = response.getCapInterval();
        refreshSeconds = response.getBannerAdRefreshSeconds();
        // A non-null status means a server cap, pace or enable flag blocks this ad type; its code
        // is sent as the tracker event and the auction ends with no fill.
        LVDOConstants.LVDOAdStatus tracker =
                ElvizaInternal.checkAdStatus(contextRef.get(), adType, response.getCapInterval(),
                        response.getCapLimit(), response.getPace(), response.isAdEnabled());
        if (tracker != null) {
            ChocolateLogger.w(TAG, "warning: reached ad control limits set by server; returning no fill: " + tracker);
            handleAdError(0, null);
            TrackingHelper.sendFullTracker(contextRef.get(), response.getAuctionId(),
                    tracker.b(), null,
                    null, null, null,
                    null, response.getSecret(),
                    response.getTrackerEndPoint());
            return;
        }

        // Maps each partner name to one mediator. Later partners with the same name become related
        // partners of that mediator rather than new adapters; for [a, b, a] the second a joins a's
        // mediator. A failed adapter is not stored, so a later duplicate tries again.
        final HashMap<String, Mediator> mediatorMap = new HashMap<String, Mediator>(16);
        for (int i = 0; i < partners.size(); i++) {
            Partner partner = partners.get(i);
            partner.setType(adType);

            if (!CountryFilter.isPartnerAllowed(contextRef.get(), partner.getPartnerName())) {
                ChocolateLogger.i(TAG, "performMediation.  country not supported for: " + partner.getPartnerName());
                continue;
            }

            Mediator mediator = null;
            if (mediatorMap.containsKey(partner.getPartnerName())) {
                mediator = mediatorMap.get(partner.getPartnerName());
                if (mediator != null) {
                    mediator.addRelatedPartner(partner);
                }
                continue;
            } else {
                mediator = MediationPartnerFactoryUtil.createMediator(partner, contextRef.get());
                if (mediator != null) {
                    mediatorMap.put(partner.getPartnerName(), mediator);
                }
            }

            if (mediator == null) {
                ChocolateLogger.w(TAG, "Skipping mediation on partner: " + partner.getPartnerName() + " adapter does not exist.");
                continue;
            }

            // In LIMITED_MEDIATION mode only the two PARTNER constants compared here survive; all
            // others are skipped.
            if (ElviZaAds.automatedTestMode == ElviZaAds.AutomatedTestMode.LIMITED_MEDIATION) {
                if (mediator.mPartner.getPartnerName().equals(LVDOConstants.PARTNER.GOOGLE.toString()) ||
                        mediator.mPartner.getPartnerName().equals(LVDOConstants.PARTNER.GOOGLEADMOB.toString())) {
                    ChocolateLogger.w(TAG, "AutomatedTestMode is LIMITED_MEDIATION.  KEEP: " + mediator.mPartner.getPartnerName());
                } else {
                    ChocolateLogger.w(TAG, "AutomatedTestMode is LIMITED_MEDIATION.  SKIP: " + mediator.mPartner.getPartnerName());
                    continue;
                }
            }

            //test for min sdk level support
            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt < mediator.minSDKIntVersion()) {
                ChocolateLogger.e(TAG, "Skipping mediation on partner: " + MediatorUtils.getPartnerName(mediator) +
                        " min sdk not met: " + mediator.minSDKIntVersion() + " device: " + sdkInt);
                continue;
            }

            // Size is set before the banner check and the other setters, so mediators rejected
            // below still have it.
            mediator.setAdSize(adSize);

            // skip mediators that can't serve banners when a banner is requested
            if (adType.contains("banner") && !mediator.isBannerSupported()) {
                continue;
            }

            mediator.setTemplate(adCount);
            mediator.setPlacement(placementId);
            mediator.setPrefetch(prefetch);
            mediator.setAdUnitID(apiKey);
            mediator.setAuctionId(response.getAuctionId());
            mediator.setRequestId(response.getSecret());
            mediator.setLvdoAdRequest(adRequest);
            mediator.setNetworkName(response.getTrackerEndPoint());
            mediator.setRewardAdCompleteUrl(response.getRewardAdCompleteUrl());

            // A partner already loading this ad type is rejected and tracked as CONCURRENT_REJECT
            // unless the adapter allows concurrency. Otherwise the in-progress flag is set here
            // and is cleared through handleAdError with that mediator.
            if (MediationStateManager.isAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType)) {
                if (!mediator.isConcurrentRequestAllowed(adType)) {
                    ChocolateLogger.e(TAG, "Concurrent request of this type not allowed by this mediator: " +
                            MediatorUtils.getPartnerName(mediator) + " " + adType);
                    mediator.setStatus(LVDOConstants.LVDOAdStatus.CONCURRENT_REJECT);
                    LVDOAdUtil.fireTrackEvent2(mediator);
                    continue;
                }
            } else {
                MediationStateManager.setAdRequestInProgress2(MediatorUtils.getPartnerName(mediator), adType, true);
            }

            setMediationListener(partner, mediator);
            //if pass all checks then add partner to array
            mediators.add(mediator);
        }

        if (mediators.isEmpty()) {
            ChocolateLogger.w("medlogs", "There are no mediation partners; no auction");
            handleAdError(0, null);
            return;
        }

        // Sorting happens before loading, so mediators are asked in priority order and
        // selectWinner receives the sorted list.
        MediatorUtils.sortByPriority(mediators);

        // Setting coppa value given by ssp, can be overridden by client directly
        applyCoppa(response);

        ChocolateLogger.d("testlogs", "Time Taken For Yield Optimization And Initialization Of Parallel Request for mediators");
        ChocolateLogger.d(TAG, "START TIMER");
        startTime = System.currentTimeMillis();
        Timer timerObj = new Timer();

        // Each auction gets its own Timer; the deadline is 35000 ms for prefetch and 6000 ms
        // otherwise.
        timerObj.schedule(timeoutTask = new TimeoutTask(), this.isPrefetch() ? 35000 : 6000);

        // An exception from one adapter is logged and does not stop the remaining loads.
        LVDOAdUtil.runOnUiThread(new Runnable() {
            public void run() {
                ChocolateLogger.d(TAG, "About to request to list of mediators size: " + mediators.size());
                for (int i = 0; i < mediators.size(); i++) {
                    try {
                        Mediator mer = mediators.get(i);
                        ChocolateLogger.d(TAG, "Requesting to.." + mer);
                        mer.loadAdByType();
                    } catch (Exception e) {
                        ChocolateLogger.e(TAG, "mediator.fetchAd() ", e);
                    }
                }
            }
        });
    }

    /**
     * The WON tracker fires on the calling thread, while loadWinner, or the no-fill error when the
     * winner is null, runs on the UI thread.
     */
    private void fireWin(final Mediator winnerMediator) {
        if (winnerMediator != null) {
            ChocolateLogger.d(TAG, "FIRING WIN FOR : " + winnerMediator);
            winnerMediator.setStatus(LVDOConstants.LVDOAdStatus.WON);
            LVDOAdUtil.fireTrackEvent2(winnerMediator);
        }
        LVDOAdUtil.runOnUiThread(new Runnable() {
            public void run() {
                if (winnerMediator != null) {
                    loadWinner(winnerMediator);
                    ChocolateLogger.d(TAG, "Winner is : " + winnerMediator);
                } else {
                    handleAdError(0, null);
                }
            }
        });

    }

    /**
     * Status 0 with data starts the auction, status 0 without data is an error, and any other
     * status passes its request state as the error code.
     */
    private void handleWebResult(WebServiceResult result) {
        if (result.getStatus() == 0) {
            MediationResponse response = (MediationResponse) result.getData();
            if (response != null) {
                handleResponse(response);
            } else {
                handleAdError(2, null);
            }
        } else {
            handleAdError(result.getRequestState(), null);
        }
    }

    /**
     * A mediator counts as answered once its status is non-null; an empty list counts as all
     * answered.
     */
    private boolean allResponded() {
        for (int i = 0; i < mediators.size(); i++) {
            if (mediators.get(i).getStatus() == null)
                return false;
        }
        return true;
    }

    /**
     * Applies the server value only when the client has not set COPPA. A null, empty or "False"
     * value (any case) disables it, and anything else enables it; for example "false" gives false
     * and "1" gives true.
     */
    private void applyCoppa(MediationResponse response) {
        //Get value from response and set it
        String coppa = response.getCoppa();
        ChocolateLogger.d(TAG, "Coppa from response: " + coppa);
        if (this.adRequest.isCoppaNotSet()) {
            if (TextUtils.isEmpty(coppa) || coppa.equalsIgnoreCase(FALSE_VALUE))
                this.adRequest.setCOPPAEnabled(false);
            else
                this.adRequest.setCOPPAEnabled(true);
        }
    }

    private String getConfigUrl() {
        return "https://ads.example/adrerver/ssp/getconfig";
    }

    public abstract void setMediationListener(Partner partner, Mediator mediator);

    public abstract void pause();

    public abstract void resume();

    public abstract void loadWinner(Mediator mediator);

    @Override
    public void onHandleWebServiceResult(WebServiceResult result) {
        if (result.getRetries() == 777) { // 777 is the config get
            handleWebResult(result);
            return;
        }
    }

    // called when the timer fires or when all mediators have responded
    private void performActionWhenDone() {
        ChocolateLogger.d(TAG, "performActionWhenDone : has fill: " + (winner != null) + " isTimedOut..." + !allResponded() + " mediators: " + ((mediators != null) ? mediators.size() : 0));
        if (!actionDone.compareAndSet(false, true)) { // beware of multi threading
            return;
        }

        // finding winner

        if (winner == null) {
            if (!mediators.isEmpty()) {
                Mediator winner = null;
                // Locked so that fill and no-fill callbacks, which also lock this, see the
                // statuses and winner in a consistent state.
                synchronized (this) {
                    winner = MediatorUtils.selectWinner(mediators);
                    this.winner = winner;
                }
                if (winner != null) {
                    fireWin(winner);
                } else {
                    handleAdError(0, null);
                }
            } else {
                handleAdError(0, null);
            }
        }

        // tracking
        ChocolateLogger.d(TAG, "PerformActionOnAuctionDone FIRING FINAL TRACKING FOR : ALL");
        for (int i = 0; mediators != null && i < mediators.size(); i++) {
            // Zero means the mediator never answered, so it gets the full elapsed time, the time
            // the auction waited for it.
            if (mediators.get(i).getResponseTimeMillis() == 0) {
                mediators.get(i).setResponseTimeMillis(System.currentTimeMillis() - startTime);
            }
        }

        LVDOAdUtil.expireMediators(mediators, prefetch, adType);
    }

    /**
     * The template count is kept in adCount and later passed to each mediator through setTemplate.
     */
    public void requestNative(Context context, AdRequest request, int templates, String placement) {
        initRequest(context, AdSize.NATIVE, request, placement);
        this.adCount = templates;
        requestConfig(context);
    }

    public void requestWithSize(Context context, AdRequest request, AdSize size, String placementId) {
        initRequest(context, size, request, placementId);
        requestConfig(context);
    }

    /**
     * Uses PREROLL_320_480_B, whereas requestAdDefault uses PREROLL_320_480_A.
     */
    public void requestDefault(Context context, AdRequest request, String placementId) {
        initRequest(context, AdSize.PREROLL_320_480_B, request, placementId);
        requestConfig(context);
    }

    public abstract void clear();

    /**
     * Before the auction ends, the first no-fill sets a status derived from the error and is
     * tracked, while repeats are only logged. After it ends, a mediator with no status or a
     * TIMEOUT status becomes AD_NOT_AVAILABLE_AFTER_AUCTION.
     */
    public void onNoFill(Mediator mediator, int lvdoAdError, String adType) {
        mediator.setHasAd(false);
        mediator.setErrorCode(lvdoAdError);
        mediator.setAdType(adType);

        mediator.setResponseTimeMillis(System.currentTimeMillis() - startTime);
        synchronized (this) {
            if (mediator.getStatus() != null) {
                ChocolateLogger.w(TAG, " NO FILL BUT MULTIPLE RESPONSE : " + mediator);
            }

            if (!actionDone.get()) {
                if (mediator.getStatus() == null) {
                    ChocolateLogger.d(TAG, "FIRING UI FOR : " + mediator);
                    mediator.setStatus(LVDOAdUtil.getTimeoutTrackerEvent(lvdoAdError));
                    LVDOAdUtil.fireTrackEvent2(mediator);
                }
            } else {
                if (mediator.getStatus() == null ||
                        mediator.getStatus() ==
                                LVDOConstants.LVDOAdStatus.TIMEOUT) {
                    ChocolateLogger.d(TAG, " FIRING UI_TO FOR : " + mediator);
                    mediator.setStatus(LVDOConstants.LVDOAdStatus.AD_NOT_AVAILABLE_AFTER_AUCTION);
                    LVDOAdUtil.fireTrackEvent2(mediator);
                }
            }
        }
    }

    /**
     * Ends the auction early once every mediator has a status, cancelling the timer first;
     * otherwise the timer ends it.
     */
    public void onResponseReceived(Mediator mediator, Object nativeObject, View adView) {
        if (nativeObject != null) {
            mediator.setNativeAdObject(nativeObject);
        }

        if (adView != null) {
            mediator.setAdView(adView);
        }
        ChocolateLogger.d(TAG, "Response Received for " + MediatorUtils.getPartnerName(mediator) + " status: " + MediatorUtils.getStatus(mediator));
        synchronized (this) {
            if (winner == null && !actionDone.get()) {
                if (allResponded()) {
                    timeoutTask.cancel();
                    performActionWhenDone();
                } else {
                    ChocolateLogger.d(TAG, "Waiting for all partners to respond...");
                }
            }
        }
    }

    public void setPrefetch(boolean prefetch) {
        this.prefetch = prefetch;
    }

    public void onAdExpired() {
        if (winner != null) {
            LVDOAdUtil.fireImpressionOrClickTrack2(winner, LVDOConstants.LVDOAdStatus.AD_EXPIRE_EVENT.b());
        }
    }

    public void requestAdWithSize(Context context, AdRequest request, AdSize size, String placementId) {
        initRequest(context, size, request, placementId);
        requestConfig(context);
    }

    public void requestAdDefault(Context context, AdRequest request, String placementId) {
        initRequest(context, AdSize.PREROLL_320_480_A, request, placementId);
        requestConfig(context);
    }

    /**
     * Before the auction ends, the status becomes AD_AVAILABLE and is tracked unless it already
     * is. After it ends, each call sets and tracks AD_AVAILABLE_AFTER_AUCTION, repeats included.
     */
    public void onFill(Mediator mediator) {
        mediator.setHasAd(true);

        mediator.setResponseTimeMillis(System.currentTimeMillis() - startTime);

        synchronized (this) {
            if (mediator.getStatus() != null) {
                ChocolateLogger.w(TAG, " FILL BUT MULTIPLE RESPONSE : " + mediator);
            }

            if (!actionDone.get()) {
                if (mediator.getStatus() == null || mediator.getStatus() != LVDOConstants.LVDOAdStatus.AD_AVAILABLE) {
                    ChocolateLogger.d(TAG, " FIRING SI FOR : " + mediator);
                    mediator.setStatus(LVDOConstants.LVDOAdStatus.AD_AVAILABLE);
                    LVDOAdUtil.fireTrackEvent2(mediator);
                }
            } else {
                ChocolateLogger.d(TAG, " FIRING SI_TO FOR : " + mediator);
                mediator.setStatus(LVDOConstants.LVDOAdStatus.AD_AVAILABLE_AFTER_AUCTION);
                LVDOAdUtil.fireTrackEvent2(mediator);
            }
        }
    }

    public void requestThumbnail(Context context, AdRequest request, String placementId) {
        initRequest(context, AdSize.THUMBNAIL_180x180, request, placementId);
        requestConfig(context);
    }

    public String getWinnerName() {
        return MediatorUtils.getPartnerName(winner);
    }

    public boolean isPrefetch() {
        return prefetch;
    }

    /**
     * With a null mediator, as in every call from this class, the base method does nothing; with a
     * mediator it clears that partner's in-progress flag for this ad type.
     */
    public void handleAdError(int retries, Mediator mediator) {
        if (mediator != null) {
            MediationStateManager.setAdRequestInProgress2(MediatorUtils.getPartnerName(mediator), adType, false);
        }
    }


    /**
     * Runs on the Timer's own thread, not the UI thread, so performActionWhenDone can start there.
     */
    public class TimeoutTask extends TimerTask {
        private TimeoutTask() {
        }

        @Override
        public void run() {
            ChocolateLogger.d(TAG, "TIMEOUT OCCURRED");
            performActionWhenDone();
        }
    }
}

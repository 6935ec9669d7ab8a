/*
 * Publisher-facing wrapper for a thumbnail ad. It holds placement, position and activity or
 * fragment filter settings, and delegates mediation to a ThumbnailAdMediationManager that it
 * creates without a listener. The setters only store values. show copies them onto the ad request
 * and asks the manager to display the winner, but only when isReady finds a winner that reports
 * ready. Pause, resume and the winning partner name all read the manager's winner directly.
 */
package com.elviza.android.ads;

import android.app.Activity;
import android.content.Context;

/**
 * Thumbnail ad
 */
public class ThumbnailAd {

    private static final String TAG = "ThumbnailAd";
    /**
     * Created in the constructor with a null listener; setListener installs the publisher's
     * listener later.
     */
    private final ThumbnailAdMediationManager mediationManager;
    private String placement;
    private ThumbnailAdGravity gravity;
    /**
     * Offsets that show copies into the request's leftMargin and topMargin.
     */
    private int marginLeft, marginTop;
    private AdRequest adRequest;
    private final Context context;
    private String[] whitelistActivityPackages;
    private String[] whitelistFragmentPackages;
    /**
     * Blacklist and whitelist arrays are stored as passed, without copying, and handed to the
     * request unchanged.
     */
    private Class<? extends Activity>[] blacklistActivities;
    private Class<? extends Object>[] blacklistFragments;

    public ThumbnailAd(Context context) {
        this.context = context;
        mediationManager = new ThumbnailAdMediationManager(context, null);
    }

    public void setBlackListActivities(
            Class<? extends Activity>... blackListActivities
    ) {
        this.blacklistActivities = blackListActivities;
    }

    public void setBlackListFragments(
            Class<? extends Object>... blackListFragments
    ) {
        this.blacklistFragments = blackListFragments;
    }

    public void setGravity(ThumbnailAdGravity gravity) {
        this.gravity = gravity;
    }

    public void setListener(ThumbnailAdListener listener) {
        mediationManager.setThumbnailListener(listener);
    }

    public void setMargins(int leftMargin, int topMargin) {
        this.marginLeft = leftMargin;
        this.marginTop = topMargin;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setWhiteListActivityPackages(
            String... whiteListActivityPackages
    ) {
        this.whitelistActivityPackages = whiteListActivityPackages;
    }

    public void setWhiteListFragmentPackages(
            String... whiteListFragmentPackages
    ) {
        this.whitelistFragmentPackages = whiteListFragmentPackages;
    }

    public String getWinningPartnerName() {
        String winningPartnerName = null;
        // Returns null when there is no winner yet or the winner has no partner.
        if (mediationManager.winner != null && mediationManager.winner.mPartner != null) {
            winningPartnerName = mediationManager.winner.mPartner.getPartnerName();
        }
        return winningPartnerName;
    }

    public void loadAd(AdRequest adRequest) {
        // No-op.
    }

    /**
     * this method checks whether the winning ad is ready to show
     *
     * @return true if the winning ad is ready to show
     */
    public boolean isReady() {
        return mediationManager.winner != null && mediationManager.winner.isAdReadyToShow();
    }

    /**
     * pauses the winning ad, if any
     */
    public void onPause() {
        if (mediationManager.winner != null) {
            mediationManager.winner.pauseAd();
        }
    }

    /**
     * resumes the winning ad, if any
     */
    public void onResume() {
        if (mediationManager.winner != null) {
            mediationManager.winner.resumeAd();
        }
    }

    private void applyRequestSettings() {
        // Does nothing when no request is held.
        if (adRequest != null) {
            adRequest.leftMargin = marginLeft;
            adRequest.topMargin = marginTop;
            adRequest.blacklistActivities = blacklistActivities;
            adRequest.blacklistFragments = blacklistFragments;
            adRequest.whitelistFragmentPackages = whitelistFragmentPackages;
            adRequest.whitelistActivityPackages = whitelistActivityPackages;
            adRequest.thumbnailAdGravity = gravity;
        }
    }

    public void show() {
        // When the ad is not ready, only a warning is logged and the manager's error path is not
        // reached.
        if (isReady()) {
            applyRequestSettings();
            mediationManager.showThumbnailAd();
        } else {
            ChocolateLogger.w(TAG, "ThumbnailAd not ready. Cannot show.");
        }
    }

}

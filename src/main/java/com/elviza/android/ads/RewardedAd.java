/*
 * Public wrapper that builds an LVDORewardedAd with an adapter listener. Each
 * LVDORewardedAdListener event reaches the caller's RewardedAdListener with only the placement id
 * and any error code, dropping the LVDORewardedAd argument. A null callback is allowed: every
 * adapter method checks it and ignores the event. Destroy, readiness, winning-partner,
 * pause/resume and showRewardAd calls are forwarded to the wrapped ad.
 */
package com.elviza.android.ads;

import android.content.Context;

public class RewardedAd {
    private LVDORewardedAd rewardedAd = null;
    public RewardedAd(Context context, RewardedAdListener callback) {
        rewardedAd = getAd(context, callback);
    }

    /**
     * The anonymous listener captures the callback passed to the constructor, so that object
     * receives every later event.
     */
    private LVDORewardedAd getAd(Context context, RewardedAdListener callback) {
        return new LVDORewardedAd(context, new LVDORewardedAdListener() {
            @Override
            public void onRewardedVideoCompleted(LVDORewardedAd lvdoRewardedAd, String placementId) {
                if (callback != null) {
                    callback.onRewardedVideoCompleted(placementId);
                }
            }

            @Override
            public void onRewardedVideoDismissed(LVDORewardedAd lvdoRewardedAd, String placementId) {
                if (callback != null) {
                    callback.onRewardedVideoDismissed(placementId);
                }
            }

            @Override
            public void onRewardedVideoFailed(LVDORewardedAd lvdoRewardedAd, String placementId, int error) {
                // The error code passes through unchanged.
                if (callback != null) {
                    callback.onRewardedVideoFailed(placementId, error);
                }
            }

            @Override
            public void onRewardedVideoLoaded(LVDORewardedAd lvdoRewardedAd, String placementId) {
                if (callback != null) {
                    callback.onRewardedVideoLoaded(placementId);
                }
            }

            @Override
            public void onRewardedVideoShown(LVDORewardedAd lvdoRewardedAd, String placementId) {
                if (callback != null) {
                    callback.onRewardedVideoShown(placementId);
                }
            }

            @Override
            public void onRewardedVideoShownError(LVDORewardedAd lvdoRewardedAd, String placementId, int error) {
                if (callback != null) {
                    callback.onRewardedVideoShownError(placementId, error);
                }
            }
        });
    }

    public void destroyView() {
        rewardedAd.destroyView();
    }

    public String getWinningPartnerName() {
        return rewardedAd.getWinningPartnerName();
    }

    public boolean isReady() {
        return rewardedAd.isReady();
    }

    public void loadAd(AdRequest adRequest, String placementId) {

    }

    public void loadAd(AdRequest adRequest) {

    }

    public void onPause() {
        rewardedAd.onPause();
    }

    public void onResume() {
        rewardedAd.onResume();
    }

    public void showRewardAd(String s, String s1, String s2, String s3) {
        // The four strings pass through in the same order.
        rewardedAd.showRewardAd(s,s1,s2,s3);
    }
}

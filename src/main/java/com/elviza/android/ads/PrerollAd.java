/*
 * Public wrapper that creates an LVDOPreRollAd from the given context and forwards destroy,
 * readiness, winning-partner and pause/resume calls to it.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.view.View;

public class PrerollAd {
    private LVDOPreRollAd preRollAd = null;

    public PrerollAd(Context context) {
        this.preRollAd = new LVDOPreRollAd(context);
    }

    public void destroyView() {
        preRollAd.destroyView();
    }

    public View getAdView() {
        // Returns the wrapped LVDOPreRollAd itself as the view.
        return preRollAd;
    }

    public String getWinningPartnerName() {
        return preRollAd.getWinningPartnerName();
    }

    public boolean isReady() {
        return preRollAd.isReady();
    }

    public void loadAd(AdRequest adRequest, AdSize adSize, String placementId, PrerollAdListener callback) {

    }

    public void loadAd(AdRequest adRequest, AdSize adSize, PrerollAdListener callback) {

    }

    public void onPause() {
        preRollAd.onPause();
    }

    public void onResume() {
        preRollAd.onResume();
    }

    public void showAd() {

    }
}

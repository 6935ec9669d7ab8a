/*
 * Public interstitial ad that builds an LVDOInterstitialAd and turns its callbacks into
 * InterstitialAdListener calls carrying only the placement id. Showing, readiness, partner name,
 * destruction and pause/resume calls pass straight to the wrapped ad.
 */
package com.elviza.android.ads;

import android.content.Context;

public class InterstitialAd {

    /**
     * Assigned only in the constructor.
     */
    private LVDOInterstitialAd lvdoAd;

    public InterstitialAd(Context context, final InterstitialAdListener adListener) {
        // Each callback checks adListener for null, so a null listener is accepted and its events
        // are dropped.
        this.lvdoAd = new LVDOInterstitialAd(context, new LVDOInterstitialAdListener() {

            @Override
            public void onInterstitialClicked(LVDOInterstitialAd lvdoInterstitialAd, String placementId){
                if(adListener!=null){
                    adListener.onInterstitialClicked(placementId);
                }
            }

            @Override
            public void onInterstitialDismissed(LVDOInterstitialAd lvdoInterstitialAd, String placementId){
                if(adListener!=null){
                    adListener.onInterstitialDismissed(placementId);
                }
            }

            @Override
            public void onInterstitialFailed(LVDOInterstitialAd lvdoInterstitialAd, String placementId, int errorCode){
                if(adListener!=null){
                    adListener.onInterstitialFailed(placementId, errorCode);
                }
            }

            @Override
            public void onInterstitialLoaded(LVDOInterstitialAd lvdoInterstitialAd, String placementId){
                if(adListener!=null){
                    adListener.onInterstitialLoaded(placementId);
                }
            }

            @Override
            public void onInterstitialShown(LVDOInterstitialAd lvdoInterstitialAd, String placementId){
                if(adListener!=null){
                    adListener.onInterstitialShown(placementId);
                }
            }
        });
    }

    public void loadAd(AdRequest request, String placementId){

    }

    public void loadAd(AdRequest request){

    }

    public void show(){
        this.lvdoAd.show();
    }

    public String getWinningPartnerName(){

        // Whatever the wrapped ad reports for the winning partner is returned unchanged.
        return lvdoAd.getWinningPartnerName();
    }

    public boolean isReady(){

        return lvdoAd.isReady();
    }

    public void destroyView() {
        lvdoAd.destroyView();
    }

    public void onResume(){
        lvdoAd.onResume();
    }

    public void onPause(){
        lvdoAd.onPause();
    }
}

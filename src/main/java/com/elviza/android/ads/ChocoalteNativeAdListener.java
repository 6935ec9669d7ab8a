/*
 * Maps banner-named callbacks onto BaseAdListener's native relay methods, and failures pass a null
 * message. The no-argument constructor leaves the banner listener null, so the delegating
 * callbacks need the three-argument form.
 */
package com.elviza.android.ads;

import android.view.View;

class ChocoalteNativeAdListener extends BaseAdListener {

    public ChocoalteNativeAdListener() {

        super((Mediator) null, null, (MediationBannerListener) null);
    }

    public ChocoalteNativeAdListener(Mediator aMediator, Partner aPartner, MediationBannerListener aListener) {

        super(aMediator, aPartner, aListener);
    }

    public void onBannerAdClicked(View view) {
        super.onNativeAdClicked(view);
    }

    public void onBannerAdClosed(View view) {
        super.onNativeAdClosed(view);
    }

    public void onBannerAdFailed(View view, int error) {
        super.onNativeAdFailed(view, error, null);
    }

    public void onBannerAdLoaded(View view) {
    }
}

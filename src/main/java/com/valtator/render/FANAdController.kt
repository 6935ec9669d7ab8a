/*
 * Turns Audience Network callbacks for banner, native, interstitial and rewarded ads into this
 * SDK's ad events and errors. A ViewBinder holds the shown view and a lambda that decides, when a
 * load completes, whether the loaded ad can be displayed. Clicks and impressions also submit a
 * tracker task on the background executor.
 */
package com.valtator.render

import android.view.View
import android.view.ViewGroup
import com.valtator.NimbusAd
import com.valtator.NimbusError
import com.valtator.internal.NimbusTaskManager
import com.valtator.internal.NimbusTrackerTask
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.NativeAdListener
import com.facebook.ads.RewardedVideoAdListener

class FANAdController(@JvmField var adViewBinder: ViewBinder?, @JvmField var nimbusAd: NimbusAd) :
        BaseAdController(), NativeAdListener, InterstitialAdListener,
        RewardedVideoAdListener {

    override val view: View?
        get() = adViewBinder?.view

    /**
     * Releases and clears the binder, then dispatches DESTROYED; with no binder it does nothing,
     * so repeated calls dispatch DESTROYED only once.
     */
    override fun destroy() = adViewBinder?.release()?.also {
        adViewBinder = null
        dispatchAdEvent(AdEvent.DESTROYED)
    } ?: Unit

    override fun onAdClicked(ad: Ad) {
        dispatchAdEvent(AdEvent.CLICKED)
        NimbusTaskManager.background.submit(NimbusTrackerTask(nimbusAd, AdEvent.CLICKED))
    }

    override fun onAdLoaded(ad: Ad) {
        if (adViewBinder?.bind(ad) == true) {
            dispatchAdEvent(AdEvent.LOADED)
        } else {
            dispatchError(NimbusError(NimbusError.ErrorType.RENDERER_ERROR, AdError.INTERNAL_ERROR.errorMessage, null))

            // A null binder means destroy already ran, so the ad that loaded late is destroyed
            // here directly.
            if (adViewBinder == null) {
                ad.destroy()
                dispatchAdEvent(AdEvent.DESTROYED)
            } else {
                destroy()
            }
        }
    }

    override fun onError(ad: Ad, adError: AdError) {
        dispatchError(NimbusError(NimbusError.ErrorType.CONTROLLER_ERROR, adError.errorMessage, null))
        destroy()
    }

    override fun onLoggingImpression(ad: Ad) {
        dispatchAdEvent(AdEvent.IMPRESSION)
        NimbusTaskManager.background.submit(NimbusTrackerTask(nimbusAd, AdEvent.IMPRESSION))
    }

    // InterstitialAdListener
    override fun onInterstitialDisplayed(ad: Ad) {}

    // Interstitial & Rewarded Video
    override fun onInterstitialDismissed(ad: Ad) { destroy() }
    override fun onRewardedVideoClosed() { destroy() }

    override fun onRewardedVideoCompleted() {
        dispatchAdEvent(AdEvent.COMPLETED)
    }
    // END RewardedVideoAdListener

    override fun onMediaDownloaded(ad: Ad) {
    }
    // END NativeAdListener

    class ViewBinder(val bindingAdapter: (ViewBinder.(Ad?) -> Boolean)) {
        @JvmField
        var ad: Ad? = null
        @JvmField
        var view: View? = null

        fun release() {
            ad?.destroy()
            ad = null
            (view?.parent as? ViewGroup)?.run {
                removeView(view)
                view = null
            }
        }

        /**
         * Runs the adapter with this binder as receiver, which lets the lambda set view.
         */
        fun bind(loadedAd: Ad?) = bindingAdapter.invoke(this, loadedAd)
    }
}

/*
 * Renders Audience Network ads from a NimbusAd bid; install registers it under the facebook key in
 * both the inline and the blocking renderer maps. Inline rendering builds a banner AdView or a
 * NativeAd and hands its controller to the listener. It then loads with the bid markup, and the
 * controller's onAdLoaded runs the binder lambda that attaches the view to the container. Blocking
 * rendering builds an interstitial or rewarded ad whose binder shows the ad once it has loaded.
 */
package com.valtator.render

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.valtator.Nimbus
import com.valtator.NimbusAd
import com.valtator.NimbusError
import com.valtator.internal.Component
import com.facebook.ads.AdExperienceType
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.CacheFlag
import com.facebook.ads.InterstitialAd
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase
import com.facebook.ads.NativeAdView
import com.facebook.ads.RewardedVideoAd

class FANAdRenderer : Renderer, Renderer.Blocking, Component {
    companion object {
        const val FACEBOOK = "facebook"

        /**
         * Volatile so a delegate set on one thread is seen by native binder lambdas that read it
         * on another.
         */
        @JvmField
        @Volatile
        var sDelegate: Delegate? = null

        /**
         * Placement ids whose 50-high ads use the legacy 320x50 size; null means none.
         */
        @JvmField
        var legacyIds: Collection<String>? = null

        /**
         * Maps the ad height to a banner size: 50 gives BANNER_320_50 for a legacy placement and
         * BANNER_HEIGHT_50 otherwise, 90 and 250 map to their height sizes, and any other height,
         * such as 300, gives null.
         */
        fun adSizeForNimbusAd(ad: NimbusAd): AdSize? = when (ad.height()) {
            50 -> if (ad.isLegacySize) AdSize.BANNER_320_50 else AdSize.BANNER_HEIGHT_50
            90 -> AdSize.BANNER_HEIGHT_90
            250 -> AdSize.RECTANGLE_HEIGHT_250
            else -> null
        }

        /**
         * False when no legacy ids were set.
         */
        private val NimbusAd.isLegacySize get() = legacyIds?.contains(placementId()) ?: false

        /** Sets a [Delegate] object to support creative patterns not checked by default. */
        fun setDelegate(delegate: Delegate?) {
            sDelegate = delegate
        }

        /**
         * Legacy banner unit ids is used when your ads have a height of 50 and do not support the
         * new 320x50 AdSizing. By default, our renderers will use the new size. Pass these ids to
         * force a legacy 320x50 unit that is recognized by Facebook as a valid Banner Ad.
         */
        fun setLegacyBannerPlacementIds(ids: Collection<String>?) {
            legacyIds = ids
        }
    }

    /**
     * Pass a [Delegate] to [setDelegate] to customize anything not checked by the renderer.
     */
    interface Delegate {
        /**
         * [nativeAd] should render a native ad inside of the given [container]
         * @return returning null will default to [NativeAdView.render] for new Native
         */
        fun customViewForRendering(container: ViewGroup, nativeAd: NativeAd): View?
    }

    /**
     * Both maps point at this one instance, so inline and blocking requests of the facebook type
     * both reach it.
     */
    override fun install() {
        Renderer.INLINE[FACEBOOK] = this
        Renderer.BLOCKING[FACEBOOK] = this
    }

    override fun <T> render(nimbusAd: NimbusAd, container: ViewGroup, listener: T?) where T : Renderer.Listener, T : NimbusError.Listener {
        // Initializes the SDK on first use, before any ad object is created.
        if (!AudienceNetworkAds.isInitialized(container.context)) AudienceNetworkAds.initialize(container.context)
        try {
            when (nimbusAd.type()) {
                "static" -> {
                    val adView = AdView(container.context, nimbusAd.placementId(), adSizeForNimbusAd(nimbusAd))

                    // Accepts the load only when the loaded ad's placement id equals this
                    // AdView's, then fills the container with the view (-1 is MATCH_PARENT).
                    val adController = FANAdController(FANAdController.ViewBinder {
                        when (adView.placementId) {
                            it?.placementId -> {
                                view = adView
                                container.addView(adView, ViewGroup.LayoutParams(-1, -1))
                                true
                            }
                            else -> false
                        }
                    }, nimbusAd)

                    // The controller is handed out before loading starts, so load and error events
                    // arrive after the listener already holds it.
                    listener?.onAdRendered(adController)

                    adView.loadAd(adView.buildLoadAdConfig().withAdListener(adController).withBid(nimbusAd.markup()).build())
                }
                "native" -> {
                    val nativeAd = NativeAd(container.context, nimbusAd.placementId())
                    val adController = FANAdController(FANAdController.ViewBinder {
                        when {
                            // Accepts either the same NativeAd instance or any callback once this
                            // ad reports it has loaded.
                            nativeAd == it || nativeAd.isAdLoaded -> {
                                // A delegate's non-null view takes precedence over the default
                                // NativeAdView.
                                val view = sDelegate?.customViewForRendering(container, nativeAd)
                                        ?: NativeAdView.render(container.context, nativeAd)
                                this.view = view
                                container.addView(view, ViewGroup.LayoutParams(-1, -1))
                                true
                            }
                            else -> false
                        }
                    }, nimbusAd)
                    listener?.onAdRendered(adController)

                    nativeAd.loadAd(nativeAd.buildLoadAdConfig().withMediaCacheFlag(NativeAdBase.MediaCacheFlag.ALL)
                            .withBid(nimbusAd.markup()).withAdListener(adController).build())
                }
                else -> listener?.onError(NimbusError(NimbusError.ErrorType.RENDERER_ERROR, "Facebook ad not supported by this renderer", null))
            }
        } catch (ise: Exception) {
            // Any exception from building the ad or setting up the load becomes a renderer error
            // for the listener instead of propagating.
            listener?.onError(NimbusError(NimbusError.ErrorType.RENDERER_ERROR, "Error loading Facebook Ad", ise))
        }
    }

    /**
     * Returns the controller before loading completes, and the ad is shown later from onAdLoaded
     * through the binder; unsupported types return null.
     */
    override fun render(nimbusAd: NimbusAd, activity: Activity): AdController? {
        if (!AudienceNetworkAds.isInitialized(activity)) AudienceNetworkAds.initialize(activity)
        try {
            return when (nimbusAd.type()) {
                "static" -> {
                    val nativeAd = InterstitialAd(activity, nimbusAd.placementId())
                    FANAdController(FANAdController.ViewBinder {
                        when {
                            // bind reports the result of show, so a failed show becomes a renderer
                            // error and destroys the controller.
                            nativeAd == it && nativeAd.isAdLoaded -> nativeAd.show()
                            else -> false
                        }
                    }, nimbusAd).also {
                        // The controller is the load listener, so its onAdLoaded is what triggers
                        // show.
                        nativeAd.loadAd(nativeAd.buildLoadAdConfig().withCacheFlags(CacheFlag.ALL).withBid(nimbusAd.markup()).withAdListener(it).build())
                    }
                }
                "video" -> {
                    val nativeAd = RewardedVideoAd(activity, nimbusAd.placementId())
                    FANAdController(FANAdController.ViewBinder {
                        when {
                            nativeAd == it && nativeAd.isAdLoaded -> nativeAd.show()
                            else -> false
                        }
                    }, nimbusAd).also {
                        nativeAd.loadAd(nativeAd.buildLoadAdConfig().withAdExperience(AdExperienceType.AD_EXPERIENCE_TYPE_REWARDED_INTERSTITIAL).withBid(nimbusAd.markup()).withAdListener(it).build())
                    }
                }
                else -> null
            }
        } catch (ise: Exception) {
            // A failure is only logged, and the caller gets null from the final return.
            Nimbus.log(Log.WARN, "Error loading Facebook Ad")
        }
        return null
    }
}

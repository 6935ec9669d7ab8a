/*
 * Adapts the ad SDK's native ad to NativeBase. The SDK ad is set to template or non-template mode
 * from the config, given this object as its listener, and paused and resumed with the activity's
 * lifecycle. attach and detach move nativeView between containers. isAvailable depends only on
 * whether nativeView is set. Load failures are logged and another load is scheduled after 20000.
 */
package tormelin.torrdroid.ads.elviza;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.elviza.android.ads.ErrorCodes;
import com.elviza.android.ads.NativeAd;
import com.elviza.android.ads.NativeAdListener;

import adbase.AdConfig;
import adbase.NativeBase;
import adsupport.AdHelper;
import logging.Logger;
import strings.MessageBuilder;

public class ElvizaNative extends NativeBase implements DefaultLifecycleObserver, NativeAdListener {
    private static final String LOG_TAG = ElvizaNative.class.getSimpleName();
    public final boolean useTemplate;
    public final String placement;
    public final NativeAd nativeAd;
    public View nativeView;

    public ElvizaNative(NativeConfig config) {
        super(config);
        useTemplate = config.template;
        placement = config.placement;
        nativeAd = new NativeAd(activity);
        // The boolean flag is mapped to 1 when true and 0 when false.
        nativeAd.setTemplate(useTemplate ? 1 : 0);
        nativeAd.setNativeAdListener(this);
        activity.getLifecycle().addObserver(this);

    }

    /**
     * Clears every child of nativeView's parent, not just the ad view, then tells the SDK ad it
     * lost window focus.
     */
    private void removeNativeView() {
        if (nativeView != null) {
            ViewParent parent = nativeView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeAllViews();
                nativeAd.onWindowFocusChanged(false);
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Only when a view exists is it detached, destroyed and cleared, so later isAvailable
        // calls return false.
        if (isAvailable()) {
            removeNativeView();
            nativeAd.destroyView();
            nativeView = null;
        }
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        nativeAd.onPause();
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        nativeAd.onResume();
    }

    @Override
    public boolean isAvailable() {
        return nativeView != null;
    }

    @Override
    public void detach() {
        removeNativeView();
    }

    /**
     * The view is first removed from any old parent, because Android refuses to add a view that
     * already has one. nativeView must be non-null, so call this only when isAvailable is true.
     */
    @Override
    public void attach(ViewGroup group) {
        removeNativeView();
        group.addView(nativeView);
    }

    @Override
    public void load() {
        // The placement is set on the SDK ad's field before loadAd, since loadAd takes no
        // placement argument.
        nativeAd.placement = placement;
        nativeAd.loadAd(AdHelper.buildRequest(activity));
    }

    @Override
    public void onNativeAdLoaded(View view, String s) {

    }

    @Override
    public void onNativeAdFailed(String s, int i) {
        // Logs the placement and the SDK's error description, then retries.
        Logger.getInstance().log(LOG_TAG, MessageBuilder.join("native load failed for placement ", s, " for reason code = ").append(ErrorCodes.getErrorDescription(i)).toString());
        scheduleReload(20000);
    }

    @Override
    public void onNativeAdClicked(String s) {

    }

    public final static class NativeConfig extends AdConfig.Base {
        public final String placement;
        public boolean template;

        public NativeConfig(@NonNull Handler handler, @NonNull AppCompatActivity component, String placement) {
            super(handler, component);
            this.placement = placement;
        }

        /**
         * Fluent setter; template stays false unless it is called before create.
         */
        public NativeConfig withTemplate(boolean template) {
            this.template = template;
            return this;
        }

        public ElvizaNative create() {
            return new ElvizaNative(this);
        }
    }
}

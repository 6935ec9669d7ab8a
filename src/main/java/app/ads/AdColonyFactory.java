/*
 * Builds AdColony ads for the shared ad interfaces from the ids, activity, container and handler
 * copied by AdProviderBase, and configures the AdColony SDK with GDPR settings. A missing zone id
 * makes the matching create method return null, and native ads are not offered, so a
 * WaterfallProvider leaves this network out of those waterfalls.
 */
package app.ads;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;

import adcolony.AdColonyBanner;
import adcolony.AdColonyInterstitial;
import base.BaseActivity;
import config.ConfigStore;
import config.AppComponent;

public final class AdColonyFactory extends AdProviderBase {

    public AdColonyFactory(AdColonyBuilder builder) {
        super(builder);
    }

    @Nullable
    @Override
    public BannerAd createBanner() {
        // The callers give the banner zone as adUnitId; without it this network offers no banner.
        if (adUnitId == null) {
            return null;
        }
        AdColonyBanner.BannerParams params = new AdColonyBanner.BannerParams(handler, container, activity, adUnitId);
        return new AdColonyBanner(params);
    }

    @Nullable
    @Override
    public InterstitialAd createInterstitial() {
        // The callers give the interstitial zone as zoneId.
        if (zoneId == null) {
            return null;
        }
        AdColonyInterstitial.InterstitialParams params = new AdColonyInterstitial.InterstitialParams(handler, activity, zoneId);
        return new AdColonyInterstitial(params);
    }

    @Nullable
    @Override
    public NativeAd createNativeAd() {
        // Returns null unconditionally: this network supplies no native ads.
        return null;
    }

    @Override
    public void initialize(InitCallback callback) {
        AdColonyAppOptions appOptions = new AdColonyAppOptions();
        ConfigStore configStore = AppComponent.instance.config;
        // Whether GDPR applies comes from the app config store, and the user's consent comes from
        // the default shared preferences. Both default to false when unset, which sends the
        // consent string "0".
        boolean gdprApplicable = configStore.prefs.getBoolean("gdprApplicable", false);
        appOptions.setPrivacyFrameworkRequired("GDPR", gdprApplicable);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean gdprConsent = preferences.getBoolean("gdpr", false);
        appOptions.setPrivacyConsentString("GDPR", gdprConsent ? "1" : "0");
        AdColony.configure(activity.getApplication(), appOptions, "YOUR_ADCOLONY_APP_ID");
        // The callback runs synchronously, before initialize returns.
        callback.onInitialized();
    }

    public static final class AdColonyBuilder extends Builder<AdColonyBuilder> {

        public AdColonyBuilder(BaseActivity activity, ViewGroup container) {
            super(activity, container);
        }

        @Override
        public AdProviderBase build() {
            return new AdColonyFactory(this);
        }
    }
}

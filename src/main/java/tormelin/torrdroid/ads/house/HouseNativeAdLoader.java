/*
 * Binds the shared loader to the native ad's own cache file, config keys and preference keys,
 * keeping its image apart from the banner's.
 */
package tormelin.torrdroid.ads.house;

import base.BaseActivity;

import config.AppComponent;

import java.io.File;

import prefs.AppPrefs;

public class HouseNativeAdLoader extends HouseAdLoader {
    public HouseNativeAdLoader(BaseActivity activity) {
        super(activity);
    }

    @Override
    public final File cacheFile() {
        // Stored in the app's private files directory under a name distinct from the banner file.
        return activity.getFileStreamPath("HouseNative.png");
    }

    @Override
    public final String remoteAssetUrl() {
        return AppComponent.instance.config.getString("houseAdNativeAssetUrl");
    }

    @Override
    public final String remoteDestinationUrl() {
        return AppComponent.instance.config.getString("houseAdNativeDestinationUrl");
    }

    @Override
    public final String storedAssetUrl() {
        return AppPrefs.getPreferences(activity).getString("houseAdNativeAssetUrl", null);
    }

    @Override
    public final String storedDestinationUrl() {
        return AppPrefs.getPreferences(activity).getString("houseAdNativeDestinationUrl", null);
    }

    @Override
    public final void saveAssetUrl(String url) {
        // Written with apply(), so the preference is saved asynchronously; the download thread
        // calls this after a successful copy.
        AppPrefs.getPreferences(activity).edit().putString("houseAdNativeAssetUrl", url).apply();
    }

    @Override
    public final void saveDestinationUrl(String url) {
        AppPrefs.getPreferences(activity).edit().putString("houseAdNativeDestinationUrl", url).apply();
    }
}

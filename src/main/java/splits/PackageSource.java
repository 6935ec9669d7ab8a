/*
 * Answers two package-manager lookups for the app's own package, named by the given context:
 * getMetaData returns the manifest meta-data bundle and getSplitNames returns the installed split
 * names. ApkChecker reads both through one instance.
 */
package splits;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * What the package manager reports for this package: its manifest meta-data and installed splits.
 */
public final class PackageSource {

    public final Context context;
    public final PackageManager packageManager;

    public PackageSource(Context context, PackageManager packageManager) {
        this.context = context;
        this.packageManager = packageManager;
    }

    public Bundle getMetaData() throws PackageManager.NameNotFoundException {
        // GET_META_DATA is needed because ApplicationInfo.metaData is filled only when that flag
        // is passed. It can still be null when the manifest declares no meta-data.
        ApplicationInfo info = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        return info.metaData;
    }

    public String[] getSplitNames() throws PackageManager.NameNotFoundException {
        // Flag 0 requests no extra fields. splitNames is null when no splits are installed.
        PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
        return info.splitNames;
    }
}

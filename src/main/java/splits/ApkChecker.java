/*
 * isMissingApks computes the answer once, under a lock on the shared status reference, and caches
 * it there. check reads the manifest meta-data and the split names from the PackageSource.
 */
package splits;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Tells whether the app was installed without the split APKs that its manifest requires
 * (meta-data com.android.vending.splits.required), as the package manager reports it.
 */
public final class ApkChecker {

    public static final String REQUIRED_KEY = "com.android.vending.splits.required";

    public final Context context;
    public final Runtime runtime;
    public final PackageSource source;
    public final AtomicReference<Boolean> status;

    public ApkChecker(Context context, Runtime runtime, PackageSource source, AtomicReference<Boolean> status) {
        this.context = context;
        this.runtime = runtime;
        this.source = source;
        this.status = status;
    }

    public boolean isMissingApks() {
        synchronized (status) {
            // Holding the lock means concurrent first callers run check only once; later calls
            // return the cached value and never look again.
            if (status.get() == null) status.set(check());
            return status.get();
        }
    }

    private boolean check() {
        try {
            Bundle metaData = source.getMetaData();
            if (metaData == null || !metaData.getBoolean(REQUIRED_KEY, false)) return false;
            String[] splits = source.getSplitNames();
            // For example, the flag set with no split names gives true, while the flag set with
            // one split gives false.
            return splits == null || splits.length == 0;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("ApkChecker", "package not found", e);
            // An unknown package counts as not missing, and that false is cached too.
            return false;
        }
    }
}

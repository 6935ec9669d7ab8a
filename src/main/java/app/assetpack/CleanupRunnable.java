/*
 * A Runnable whose constructor picks one of two modes. Mode 0 tidies every pack directory of an
 * AssetPackStorage and flags outdated versions. Mode 1 runs another Runnable that it holds only
 * through a weak reference.
 */
package app.assetpack;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class CleanupRunnable implements Runnable {
    public final int mode;
    public Object target;

    public CleanupRunnable(AssetPackStorage storage) {
        this.mode = 0;
        this.target = storage;
    }

    public CleanupRunnable(Runnable runnable) {
        this.mode = 1;
        // The WeakReference lets the wrapped runnable be garbage-collected; if it has been, run()
        // does nothing.
        this.target = new WeakReference<>(runnable);
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                AssetPackStorage storage = (AssetPackStorage) this.target;
                for (File packDir : (ArrayList<File>) storage.getPackDirs()) {
                    // Entries whose listFiles() is null, meaning not a directory or unreadable,
                    // are skipped entirely.
                    if (packDir.listFiles() != null) {
                        AssetPackStorage.pruneDirectory(packDir);
                        long latestVersion = AssetPackStorage.latestVersion(packDir, false);
                        // Mark packs built for another app version as stale.
                        if (storage.versionSource.currentVersion() != latestVersion) {
                            // The marker goes inside the newest version directory, for example
                            // packDir/7/stale.tmp when latestVersion returns 7 and the current
                            // version differs.
                            File marker = new File(new File(packDir, String.valueOf(latestVersion)), "stale.tmp");

                            try {
                                marker.createNewFile();
                            } catch (IOException e) {
                                AssetPackStorage.logger.c(6, "Could not write staleness marker.", new Object[0]);
                            }
                        }

                        for (File versionDir : packDir.listFiles()) {
                            AssetPackStorage.pruneDirectory(versionDir);
                        }
                    }
                }
                return;
            }
            default: {
                Runnable runnable = (Runnable) ((WeakReference) this.target).get();
                if (runnable != null) {
                    runnable.run();
                }
            }
        }

    }
}

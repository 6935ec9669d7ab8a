/*
 * Deletes leftovers of a pack on disk. It keeps only the directory of the record's session, the
 * matching version directory inside it and the staleness marker.
 */
package app.assetpack;

import java.io.File;

public final class StaleFileCleaner implements Runnable {
    public final ExtractionChecker store;

    public final SessionRecord record;

    public StaleFileCleaner(ExtractionChecker store, SessionRecord record) {
        this.store = store;
        this.record = record;
    }

    @Override
    public final void run() {
        AssetPackStorage storage = store.storage;
        String packName = record.packName;
        // Example: with sessionId 5, versionId 12 and children "4", "5" and "stale.tmp", it
        // deletes "4" and keeps the others; inside "5", "11" is deleted and "12" kept.
        int sessionId = record.sessionId;
        long versionId = record.versionId;
        File packDir = new File(storage.getBaseDir(), packName);
        // Nothing is done when the pack directory is absent.
        if (packDir.exists()) {
            // Keep only the current session directory (and the staleness marker),
            // and inside it only the current version.
            for (File child : packDir.listFiles()) {
                if (!child.getName().equals(String.valueOf(sessionId)) && !child.getName().equals("stale.tmp")) {
                    AssetPackStorage.deleteRecursively(child);
                } else if (child.getName().equals(String.valueOf(sessionId))) {
                    for (File versionDir : child.listFiles()) {
                        if (!versionDir.getName().equals(String.valueOf(versionId))) {
                            AssetPackStorage.deleteRecursively(versionDir);
                        }
                    }
                }
            }
        }
    }

}

/*
 * The target must be a DependencyModule when get is called and an AssetPackStorage when onSuccess
 * is called; the wrong type throws ClassCastException.
 */
package app.assetpack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import inject.ValueProvider;
import module.DependencyModule;
import provided.Dependency;
import tasks.SuccessListener;
import util.Checks;

// Shared callback: removes stale pack folders on success, or hands out a module's dependency.
public final class StaleFileCleaner2 implements SuccessListener, ValueProvider {
    public final Object target;

    public StaleFileCleaner2(Object obj) {
        this.target = obj;
    }

    @Override // inject.ValueProvider
    public final Object get() {
        Dependency dependency = ((DependencyModule) this.target).dependency;
        Checks.checkNotNull(dependency);
        return dependency;
    }

    @Override // tasks.SuccessListener
    public final void onSuccess(Object obj) {
        AssetPackStorage assetPackStorage = (AssetPackStorage) this.target;
        List list = (List) obj;
        int currentVersion = assetPackStorage.versionCode.get();
        for (File file : (ArrayList<File>) assetPackStorage.getPackDirectories()) {
            // A folder is kept if its name is in the success list or its version matches the
            // current version code. For example, with version 12 and list ["maps"], folder
            // "levels" is deleted at version 11 but kept at 12.
            if (!list.contains(file.getName()) && AssetPackStorage.getPackVersion(file, true) != currentVersion) {
                AssetPackStorage.deleteDirectory(file);
            }
        }
    }
}

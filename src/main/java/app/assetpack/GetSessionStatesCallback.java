/*
 * Turns the service's list of session Bundles into the names of packs in an active state. Each
 * Bundle's "pack_names" are mapped to AssetPackState objects, and the first resulting state is
 * checked. Matching names are collected and set as the task result once every Bundle has been
 * processed.
 */
package app.assetpack;

import android.os.Bundle;

import com.google.android.play.core.assetpacks.AssetPackState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import tasks.TaskCompletion;

public final class GetSessionStatesCallback extends AssetPackCallback<List<String>> {
    /**
     * This is the same manager that the base class receives.
     */
    public final AssetPackManager manager;

    public GetSessionStatesCallback(AssetPackManager manager, TaskCompletion task) {
        super(manager, task);
        this.manager = manager;
    }

    @Override
    public final void onGetSessionStates(ArrayList bundles) {
        super.onGetSessionStates(bundles);
        AssetPackManager manager = this.manager;
        ArrayList activePacks = new ArrayList<>();

        for (Bundle bundle : (ArrayList<Bundle>) bundles) {
            SessionStateMap sessionStates = manager.sessionStates;
            ArrayList extraPacks = new ArrayList<>();
            PackStatusDefaults defaults = PackStatusDefaults.DEFAULT;
            List packNames = bundle.getStringArrayList("pack_names");
            HashMap packStates = new HashMap<>();

            int size = packNames.size();
            int i = 0;
            while (i < size) {
                String packName = (String) packNames.get(i);
                // Each name is resolved against the manager's shared SessionStateMap and
                // PackStatusDefaults.DEFAULT.
                packStates.put(packName, AssetPackState.e(bundle, packName, sessionStates, defaults));
                i++;
            }

            for (String packName : (ArrayList<String>) extraPacks) {
                packStates.put(packName, AssetPackState.d(packName, 4, 0, 0L, 0L, 0.0, 1, ""));
            }
            long totalBytes = bundle.getLong("total_bytes_to_download");
            Iterator stateIterator = new PackStatesSnapshot(totalBytes, packStates).packStates.values().iterator();
            // Only the first value the iterator returns is examined, so with several packs in one
            // Bundle the others are not checked.
            AssetPackState packState = stateIterator.hasNext() ? (AssetPackState) stateIterator.next() : null;
            if (packState == null) {
                AssetPackManager.logger.c(6, "onGetSessionStates: Bundle contained no pack.", new Object[0]);
                // A Bundle with an empty name list is logged and skipped, and the remaining
                // Bundles are still processed.
                continue;
            }

            int state = packState.h();
            // A pack counts as active when h() returns 1, 2, 3 or 7; i is reused here as that
            // flag.
            if (state != 1 && state != 7 && state != 2 && state != 3) {
                i = 0;
            } else {
                i = 1;
            }

            if (i != 0) {
                activePacks.add(packState.g());
            }
        }

        // With no Bundles or no active packs, the result is an empty list rather than an error.
        this.task.setResult(activePacks);
    }
}

/*
 * Asks the session service to sync the given packs, which AssetPackManager.toBundles converts to
 * Bundles. GetSessionStatesCallback answers with the names of active packs, which become task's
 * result.
 */
package app.assetpack;

import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

import core.RemoteTask;
import tasks.TaskCompletion;

public final class SyncPacksTask extends RemoteTask {
    public final AssetPackManager manager;
    public final Map packs;
    public final TaskCompletion task;

    public SyncPacksTask(AssetPackManager manager, TaskCompletion source, HashMap packs, TaskCompletion task) {
        super(source);
        this.manager = manager;
        this.packs = packs;
        this.task = task;
    }

    @Override
    public final void execute() {
        try {
            this.manager.sessionService.service.syncPacks(this.manager.packageName, AssetPackManager.toBundles(this.packs), new GetSessionStatesCallback(this.manager, this.task));
        } catch (RemoteException e) {
            AssetPackManager.logger.b("syncPacks");
            // A RemoteException fails task with a wrapped RuntimeException, so the caller is not
            // left waiting.
            this.task.setException(new RuntimeException(e));
        }

    }
}

/*
 * Sends the locally stored pack versions to the service to sync. It then queues two listeners on
 * the returned task, each on an executor taken from the manager.
 */
package app.assetpack;

import java.util.concurrent.Executor;

import handlers.DefaultHandler;
import tasks.ListenerEntry;
import tasks.PendingTask;
import tasks.SuccessListenerEntry;

public final class StartupTask implements Runnable {
    public final AssetPackManager manager;

    public StartupTask(AssetPackManager assetPackManager) {
        this.manager = assetPackManager;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PendingTask task = this.manager.stateSource.get().syncPacks(this.manager.storage.getPackVersions());
        Executor executor = this.manager.executorSource.get();
        AssetPackStorage assetPackStorage = this.manager.storage;
        // The cleaner receives the success list and deletes pack folders absent from it; each add
        // is followed by notifyListeners on the task.
        task.listenerQueue.add(new SuccessListenerEntry<>(executor, new StaleFileCleaner2(assetPackStorage)));
        task.notifyListeners();
        Executor secondExecutor = this.manager.executorSource.get();
        DefaultHandler handler = DefaultHandler.INSTANCE;
        task.listenerQueue.add(new ListenerEntry<>(secondExecutor, handler));
        task.notifyListeners();
    }
}

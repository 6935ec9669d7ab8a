/*
 * Sends a keep-alive request through keepAliveService with the package name and default options.
 * The reply goes to a KeepAliveCallback built on the same manager and task.
 */
package app.assetpack;

import android.os.RemoteException;

import core.RemoteTask;
import tasks.TaskCompletion;

public final class KeepAliveTask extends RemoteTask {
    public final AssetPackManager manager;
    public final TaskCompletion task;

    public KeepAliveTask(AssetPackManager manager, TaskCompletion source, TaskCompletion task) {
        super(source);
        this.manager = manager;
        this.task = task;
    }

    @Override
    public final void execute() {
        try {
            this.manager.keepAliveService.service.keepAlive(this.manager.packageName, AssetPackManager.defaultOptions(), new KeepAliveCallback(this.manager, this.task));
        } catch (RemoteException e) {
            AssetPackManager.logger.b("keepAlive");
        }

    }
}

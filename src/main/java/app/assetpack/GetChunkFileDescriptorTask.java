/*
 * Remote request for one chunk's file descriptor. execute() packs the session id, module name,
 * slice id and chunk number into a Bundle. It then calls getChunkFileDescriptor on the session
 * service with a ChunkFileDescriptorCallback, which later completes task with the descriptor.
 */
package app.assetpack;

import android.os.Bundle;
import android.os.RemoteException;

import core.RemoteTask;
import tasks.TaskCompletion;

public final class GetChunkFileDescriptorTask extends RemoteTask {
    public final AssetPackManager manager;
    public final TaskCompletion task;

    public final int chunkNumber;
    public final String moduleName;
    public final String sliceId;
    public final int sessionId;

    public GetChunkFileDescriptorTask(AssetPackManager manager, TaskCompletion source, int sessionId, String moduleName, String sliceId, int chunkNumber, TaskCompletion task) {
        // source goes to RemoteTask, while task is the completion that receives the reply or the
        // failure.
        super(source);
        this.manager = manager;
        this.sessionId = sessionId;
        this.moduleName = moduleName;
        this.sliceId = sliceId;
        this.chunkNumber = chunkNumber;
        this.task = task;
    }

    @Override
    public final void execute() {
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("session_id", this.sessionId);
            bundle.putString("module_name", this.moduleName);
            bundle.putString("slice_id", this.sliceId);
            bundle.putInt("chunk_number", this.chunkNumber);
            this.manager.sessionService.service.getChunkFileDescriptor(this.manager.packageName, bundle, AssetPackManager.defaultOptions(), new ChunkFileDescriptorCallback(this.manager, this.task));
        } catch (RemoteException e) {
            // On RemoteException the request parameters are logged and task fails with the
            // exception wrapped in a RuntimeException, so a waiting caller still gets an outcome.
            AssetPackManager.logger.c(6, "getChunkFileDescriptor(%s, %s, %d, session=%d)", new Object[]{this.moduleName, this.sliceId, this.chunkNumber, this.sessionId});
            this.task.setException(new RuntimeException(e));
        }

    }
}

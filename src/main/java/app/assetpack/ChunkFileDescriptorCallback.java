/*
 * Completes a chunk request: after super has released the session service, the
 * ParcelFileDescriptor stored under "chunk_file_descriptor" in the reply becomes the task's
 * result.
 */
package app.assetpack;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import tasks.TaskCompletion;

public final class ChunkFileDescriptorCallback extends AssetPackCallback<ParcelFileDescriptor> {
    public ChunkFileDescriptorCallback(AssetPackManager manager, TaskCompletion task) {
        super(manager, task);
    }

    @Override
    public final void onGetChunkFileDescriptor(Bundle bundle, Bundle extras) throws RemoteException {
        super.onGetChunkFileDescriptor(bundle, extras);
        // Bundle.getParcelable returns null for a missing key, so the task can succeed with a null
        // descriptor.
        ParcelFileDescriptor descriptor = (ParcelFileDescriptor) bundle.getParcelable("chunk_file_descriptor");
        this.task.setResult(descriptor);
    }
}

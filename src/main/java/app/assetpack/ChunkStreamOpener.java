/*
 * Opens one chunk of a pack slice as an input stream. It asks the service for a file descriptor
 * and blocks until that task finishes. Every failure, including a missing descriptor, becomes an
 * ExtractionException carrying the session id.
 */
package app.assetpack;

import android.os.ParcelFileDescriptor;

import java.util.concurrent.ExecutionException;

import core.Lazy;
import tasks.TaskWaiter;

public final class ChunkStreamOpener {
    public final Lazy<AssetPackService> stateSource;

    public ChunkStreamOpener(Lazy<AssetPackService> stateSource) {
        this.stateSource = stateSource;
    }

    public final ParcelFileDescriptor.AutoCloseInputStream openChunkStream(int i, int i2, String str, String str2) {
        try {
            // This blocks the calling thread; i is the session id and i2 the chunk number, as the
            // error messages below show.
            ParcelFileDescriptor parcelFileDescriptor = (ParcelFileDescriptor) TaskWaiter.await(this.stateSource.get().getChunkFileDescriptor(i, i2, str, str2));
            if (parcelFileDescriptor != null && parcelFileDescriptor.getFileDescriptor() != null) {
                // Closing this stream also closes the descriptor, so the caller owns it.
                return new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
            }
            throw new ExtractionException(String.format("Corrupted ParcelFileDescriptor, session %s packName %s sliceId %s, chunkNumber %s", Integer.valueOf(i), str, str2, Integer.valueOf(i2)), i);
        } catch (ExecutionException e) {
            throw new ExtractionException(String.format("Error opening chunk file, session %s packName %s sliceId %s, chunkNumber %s", Integer.valueOf(i), str, str2, Integer.valueOf(i2)), e, i);
        } catch (InterruptedException e2) {
            throw new ExtractionException("Extractor was interrupted while waiting for chunk file.", e2, i);
        }
    }
}

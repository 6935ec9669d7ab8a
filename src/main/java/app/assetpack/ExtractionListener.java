/*
 * Callbacks and requests exchanged with the extraction side: session events keyed by session id
 * and chunk coordinates, plus sync and chunk-descriptor requests that return a PendingTask.
 */
package app.assetpack;

import java.util.HashMap;
import java.util.List;

import tasks.PendingTask;

public interface ExtractionListener {
    void onStatesReceived(List<String> packNames);

    PendingTask requestSync(HashMap versions);

    void onStatus(int sessionId);

    void onChunkTransferred(int sessionId, int chunkNumber, String moduleName, String sliceId);

    void onKeepAlive();

    PendingTask requestChunkDescriptor(int sessionId, int chunkNumber, String moduleName, String sliceId);

    void onError(int sessionId, String packName);
}

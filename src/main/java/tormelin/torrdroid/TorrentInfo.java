/*
 * Declares the operations a torrent offers. These cover reading its state (pieces, rates, sizes,
 * counts, paths and status), controlling it (starting, removing, rechecking, limits, file
 * priorities, sequential mode, moving and magnet or source access) and keeping it in the session.
 * TorrentListener is the callback type for updates and removals, and the static resolveFile builds
 * a File from a directory and an optional file name.
 */
package tormelin.torrdroid;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Common view of a torrent's state and controls, plus a helper that turns a directory and file
 * name into a File.
 */
public interface TorrentInfo {
    boolean[] getPieces();
    boolean[] getFilePriorities();

    int getStatus();

    void remove(boolean deleteFiles);

    int getPieceCount();
    String getName();
    void setName(String name);
    int getErrorCode();
    int getPeers();
    float getAverageDownloadRate();
    void setSequential(boolean enable);
    float getProgress();
    float getUploadRate();
    void setDownloadLimit(int limit);
    void setUploadLimit(int limit);
    int getCompletedPieces();
    String getFileName();
    String getDirectory();

    long getTotalSize();
    long getActiveSeconds();
    int getDownloadLimit();
    int getPieceLength();
    float getUploadRatio();
    float getShareRatio();
    long getTimeLeft();
    long getBytesUploaded();
    long getBytesDownloaded();
    int getUploadLimit();
    int getSeeds();
    float getDownloadRate();
    long[] getFileSizes();

    String getMetainfoPath();

    String[] getFilePaths();
    boolean setMovePath(String savePath);

    /**
     * Raw list with unchecked element types. FileListTorrent stores the result as a List of File.
     */
    ArrayList getFileList();
    /**
     * Like getFileList, this takes a raw ArrayList, so the element type is not checked at compile
     * time.
     */
    void addTrackers(ArrayList trackers);

    boolean isRemoved();
    boolean isSequential();
    boolean isActive();
    boolean isSeedingEnabled();
    boolean isStarted();
    boolean tryCancelMove();
    boolean isComplete();
    void ensureInSession();
    void forceRecheck();
    boolean start();
    void forceReannounce();
    AppUtils.FileCopyTask getCopyTask();
    void stopWithError(int errorCode);
    void setFilePriorities(boolean[] priorities);
    String getMagnetUri();
    String getSource();
    String getMovePath();
    String getInfoHash();

    /**
     * Declares no methods, so it serves only as a type tag.
     */
    interface TorrentMarker {}

    /**
     * Receives a downloader's stop or update (onUpdate) and a state change of an info hash
     * (onRemoved).
     */
    interface TorrentListener {
        void onUpdate(TorrentInfo torrentInfo);
        void onRemoved(String infoHash);
    }

    /**
     * A null or empty fileName gives the directory itself. A null directory makes new File throw.
     */
    static File resolveFile(String directory, String fileName) {
        // TextUtils.isEmpty treats null and "" alike, so both take this branch. For example,
        // ("/data/dl", "") gives /data/dl, while ("/data/dl", "a.mkv") takes the else branch and
        // gives /data/dl/a.mkv.
        if(TextUtils.isEmpty(fileName)) {
            return new File(directory);
        } else {
            return new File(directory, fileName);
        }
    }
}

/*
 * Extends DownloadState with detailed torrent data: ratio, peer and seed counts, byte totals,
 * status text, file path, and per-file arrays of wanted flags, names, sizes and done flags. It is
 * filled from a TorrentStatus or a Parcel. writeToParcel appends these fields after the
 * DownloadState data, in the order the Parcel constructor reads them.
 */
package tormelin.torrdroid;

import android.os.Parcel;

public class FullTorrentState extends DownloadState
{
    public float ratio;
    public int peerCount;
    public int seedCount;
    public long bytesDone;
    public long totalBytes;
    public String statusText;
    public String filePath;
    public boolean hasFile;
    public int pieceCount;
    public int fileCount;
    public int completedFiles;
    public boolean[] fileWanted;
    public String[] fileNames;
    public long[] fileSizes;
    public boolean[] fileDone;
    public boolean seeding;

    public FullTorrentState(Parcel parcel)
    {
        super(parcel);
        ratio = parcel.readFloat();
        peerCount = parcel.readInt();
        seedCount = parcel.readInt();
        bytesDone = parcel.readLong();
        totalBytes = parcel.readLong();
        statusText = parcel.readString();
        filePath = parcel.readString();
        hasFile = parcel.readByte() == 1;
        pieceCount = parcel.readInt();
        fileCount = parcel.readInt();
        completedFiles = parcel.readInt();
        // The per-file block exists only when fileCount is positive; with fileCount 0 all four
        // arrays stay null.
        if (fileCount > 0) {
            int wantedLength = parcel.readInt();
            // A written length of 0 stands for a null fileWanted array, which therefore stays null
            // here.
            if (wantedLength > 0) {
                fileWanted = new boolean[wantedLength];
                parcel.readBooleanArray(fileWanted);
            }
            fileNames = new String[parcel.readInt()];
            parcel.readStringArray(fileNames);
            // Sizes and done flags carry no length of their own and take fileNames' length, so the
            // writer's fileSizes and fileDone must have exactly that length.
            fileSizes = new long[fileNames.length];
            parcel.readLongArray(fileSizes);
            fileDone = new boolean[fileNames.length];
            parcel.readBooleanArray(fileDone);
        }
        seeding = parcel.readByte() == 1;
    }

    public FullTorrentState(TorrentStatus status)
    {
        super(status);
        ratio = status.getRatio();
        peerCount = status.getPeerCount();
        seedCount = status.getSeedCount();
        bytesDone = status.getBytesDone();
        totalBytes = status.getTotalBytes();
        statusText = status.getStatusText();
        filePath = status.getFilePath();
        pieceCount = status.getPieceCount();
        fileCount = status.getFileCount();
        completedFiles = status.getCompletedFiles();
        fileWanted = status.getFileWanted();
        fileNames = status.getFileNames();
        fileSizes = status.getFileSizes();
        fileDone = status.getFileDone();
        seeding = status.isSeeding();
        // hasFile is true only when a file path is known and no move path is set.
        hasFile = filePath != null && status.getMovePath() == null;
    }

    /**
     * Counts fileNames, which can differ from the fileCount field, and returns 0 when the names
     * are null.
     */
    public int getFileCount()
    {
        return fileNames == null ? 0 : fileNames.length;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        super.writeToParcel(parcel, flags);
        parcel.writeFloat(ratio);
        parcel.writeInt(peerCount);
        parcel.writeInt(seedCount);
        parcel.writeLong(bytesDone);
        parcel.writeLong(totalBytes);
        parcel.writeString(statusText);
        parcel.writeString(filePath);
        parcel.writeByte((byte) (hasFile ? 1 : 0));
        parcel.writeInt(pieceCount);
        parcel.writeInt(fileCount);
        parcel.writeInt(completedFiles);
        // With fileCount positive, fileNames must be non-null here, and fileSizes and fileDone
        // must match its length for the reader.
        if (fileCount > 0) {
            if (fileWanted != null)
            {
                parcel.writeInt(fileWanted.length);
                parcel.writeBooleanArray(fileWanted);
            } else
                parcel.writeInt(0);
            parcel.writeInt(fileNames.length);
            parcel.writeStringArray(fileNames);
            parcel.writeLongArray(fileSizes);
            parcel.writeBooleanArray(fileDone);
        }
        parcel.writeByte((byte) (seeding ? 1 : 0));
    }
}

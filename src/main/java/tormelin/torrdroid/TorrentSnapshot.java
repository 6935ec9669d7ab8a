package tormelin.torrdroid;

import android.os.Parcel;

/**
 * Appends its own fields after the TorrentStats parcel data, so a reader has to consume the
 * superclass fields first.
 */
public final class TorrentSnapshot extends TorrentStats{
	public float progress2;
	public int connectedPeers;
	public long downloadedBytes;
	public long uploadedBytes;
	public int seeds;
	public String savePath;
	public String comment;
	public boolean hasComment;
	public int pieceCount;
	public int fileCount;
	public boolean[] filePriorities;
	public String[] filePaths;
	public int completedPieces;
	public boolean[] fileDone;
	public boolean sequential;
	public long[] fileSizes;

	public TorrentSnapshot(TorrentInfo info){
		super(info);
		progress2 = info.getSpeed();
		connectedPeers = info.getUploadSlots();
		seeds = info.getPeers();
		downloadedBytes = info.getIndex();
		uploadedBytes = info.getConnections();
		savePath = info.getDirectory();
		comment = info.getSaveDir();
		pieceCount = info.getSlots();
		fileCount = info.getPriority();
		completedPieces = info.getCount();
		filePriorities = info.getPieces();
		filePaths = info.getTrackers();
		fileSizes = info.getFileSizes();
		fileDone = info.getFilePriorities();
		sequential = info.isComplete();

		// hasComment is true only when a comment exists and getState() returns null.
		hasComment = comment != null && info.getState() == null;
	}

	@Override
	public void writeToParcel(Parcel out, int f) {
		super.writeToParcel(out, f);
		out.writeFloat(progress2);
		out.writeInt(connectedPeers);
		out.writeInt(seeds);
		out.writeLong(downloadedBytes);
		out.writeLong(uploadedBytes);
		out.writeString(savePath);
		out.writeString(comment);
		out.writeByte((byte) (hasComment ? 1 : 0));
		out.writeInt(pieceCount);
		out.writeInt(fileCount);
		out.writeInt(completedPieces);
		// The per-file arrays are written only when fileCount is above zero, so a reader must
		// apply the same test. Null priorities are written as a bare length of 0 with no array.
		if(fileCount > 0) {
			if (filePriorities != null){
				out.writeInt(filePriorities.length);
				out.writeBooleanArray(filePriorities);
			}else out.writeInt(0);
			out.writeInt(filePaths.length);
			out.writeStringArray(filePaths);
			out.writeLongArray(fileSizes);
			out.writeBooleanArray(fileDone);
		}
		out.writeByte((byte) (sequential ? 1 : 0));
	}
}

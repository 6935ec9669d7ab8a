package tormelin.torrdroid;

import android.os.Parcel;

/**
 * Appends its own fields after the TorrentStats parcel data, so a reader has to consume the
 * superclass fields first.
 */
public final class TorrentSnapshot extends TorrentStats{
	public float shareRatio;
	public int seeds;
	public long downloadLimit;
	public long uploadLimit;
	public int leechers;
	public String savePath;
	public String movePath;
	public boolean movePending;
	public int completedPieces;
	public int pieceCount;
	public boolean[] pieces;
	public String[] filePaths;
	public int pieceLength;
	public boolean[] filePriorities;
	public boolean sequential;
	public long[] fileSizes;

	public TorrentSnapshot(TorrentInfo info){
		super(info);
		shareRatio = info.getShareRatio();
		seeds = info.getSeeds();
		leechers = info.getPeers();
		downloadLimit = info.getDownloadLimit();
		uploadLimit = info.getUploadLimit();
		savePath = info.getDirectory();
		movePath = info.getMovePath();
		completedPieces = info.getCompletedPieces();
		pieceCount = info.getPieceCount();
		pieceLength = info.getPieceLength();
		pieces = info.getPieces();
		filePaths = info.getFilePaths();
		fileSizes = info.getFileSizes();
		filePriorities = info.getFilePriorities();
		sequential = info.isSequential();

		// movePending is true only when a movePath exists and getCopyTask() returns null.
		movePending = movePath != null && info.getCopyTask() == null;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeFloat(shareRatio);
		out.writeInt(seeds);
		out.writeInt(leechers);
		out.writeLong(downloadLimit);
		out.writeLong(uploadLimit);
		out.writeString(savePath);
		out.writeString(movePath);
		out.writeByte((byte) (movePending ? 1 : 0));
		out.writeInt(completedPieces);
		out.writeInt(pieceCount);
		out.writeInt(pieceLength);
		// The per-file arrays are written only when pieceCount is above zero, so a reader must
		// apply the same test. Null pieces are written as a bare length of 0 with no array.
		if(pieceCount > 0) {
			if (pieces != null){
				out.writeInt(pieces.length);
				out.writeBooleanArray(pieces);
			}else out.writeInt(0);
			out.writeInt(filePaths.length);
			out.writeStringArray(filePaths);
			out.writeLongArray(fileSizes);
			out.writeBooleanArray(filePriorities);
		}
		out.writeByte((byte) (sequential ? 1 : 0));
	}
}

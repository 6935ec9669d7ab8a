/*
 * Parcelable snapshot of a torrent's transfer figures, adding byte counts, rates, progress, share
 * ratio and time left to TorrentSummary. It is built from a live TorrentInfo, a stored
 * DownloadItem or a Parcel. writeToParcel writes the summary fields first and then its own fields,
 * in the exact order the Parcel constructor reads them. equals compares every field, so two
 * snapshots of one torrent differ once any figure changes.
 */
package tormelin.torrdroid;

import android.os.Parcel;
import android.os.Parcelable;

public class TorrentStats extends TorrentSummary {
    /**
     * createFromParcel calls the Parcel constructor, which reads the summary fields through super
     * first.
     */
    public static final Parcelable.Creator<TorrentStats> CREATOR = new Parcelable.Creator() {
        @Override // android.os.Parcelable.Creator
        public final Object createFromParcel(Parcel parcel) {
            return new TorrentStats(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public final Object[] newArray(int size) {
            return new TorrentStats[size];
        }
    };
    public long downloaded;
    public float downloadRate;
    public float progress;
    public float ratio;
    public long timeLeft;
    public boolean started;
    public long totalSize;
    public long uploaded;
    public float uploadRate;

    @Override // tormelin.torrdroid.TorrentSummary, android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    /**
     * Every figure is taken as reported, including the ratio, which comes from the torrent's own
     * upload ratio rather than being computed.
     */
    public TorrentStats(TorrentInfo torrentInfo) {
        super(torrentInfo);
        this.downloaded = torrentInfo.getBytesDownloaded();
        this.uploaded = torrentInfo.getBytesUploaded();
        this.totalSize = torrentInfo.getTotalSize();
        this.downloadRate = torrentInfo.getDownloadRate();
        this.uploadRate = torrentInfo.getUploadRate();
        this.timeLeft = torrentInfo.getTimeLeft();
        this.progress = torrentInfo.getProgress();
        this.ratio = torrentInfo.getUploadRatio();
        this.started = torrentInfo.isStarted();
    }

    /**
     * totalSize is copied before the ratio and progress are derived, and both are set only when it
     * is positive. With zero or negative size they stay 0, so there is no division by zero. Rates
     * and time left are never set here and stay 0.
     */
    public TorrentStats(DownloadItem downloadItem) {
        super(downloadItem);
        this.downloaded = downloadItem.downloaded;
        this.uploaded = downloadItem.uploaded;
        this.totalSize = downloadItem.totalSize;
        this.started = downloadItem.started;
        if (this.totalSize > 0) {
            this.progress = downloadItem.progress;
            // Ratio here is uploaded over total size, e.g. 300 bytes uploaded of a 1200-byte
            // torrent gives 0.25.
            this.ratio = ((float) this.uploaded) / ((float) this.totalSize);
        }
    }

    public TorrentStats(Parcel parcel) {
        super(parcel);
        // Reads must follow writeToParcel field by field: uploaded, downloaded, totalSize, the two
        // rates, timeLeft, ratio, progress, started. Swapping two longs would exchange their
        // values without error.
        this.uploaded = parcel.readLong();
        this.downloaded = parcel.readLong();
        this.totalSize = parcel.readLong();
        this.downloadRate = parcel.readFloat();
        this.uploadRate = parcel.readFloat();
        this.timeLeft = parcel.readLong();
        this.ratio = parcel.readFloat();
        this.progress = parcel.readFloat();
        // started travels as a byte, 1 or 0, and any positive byte reads as true.
        this.started = parcel.readByte() > 0;
    }

    @Override // tormelin.torrdroid.TorrentSummary, android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeLong(this.uploaded);
        parcel.writeLong(this.downloaded);
        parcel.writeLong(this.totalSize);
        parcel.writeFloat(this.downloadRate);
        parcel.writeFloat(this.uploadRate);
        parcel.writeLong(this.timeLeft);
        parcel.writeFloat(this.ratio);
        parcel.writeFloat(this.progress);
        parcel.writeByte(this.started ? (byte) 1 : (byte) 0);
    }

    @Override // tormelin.torrdroid.TorrentSummary
    public final boolean equals(Object obj) {
        if (obj instanceof TorrentStats) {
            if (super.equals(obj)) {
                TorrentStats torrentStats = (TorrentStats) obj;
                // Float fields are compared with ==, so rates, ratio and progress must match
                // exactly.
                return this.uploaded == torrentStats.uploaded && this.downloaded == torrentStats.downloaded && this.totalSize == torrentStats.totalSize && this.downloadRate == torrentStats.downloadRate && this.uploadRate == torrentStats.uploadRate && this.timeLeft == torrentStats.timeLeft && this.ratio == torrentStats.ratio && this.progress == torrentStats.progress && this.started == torrentStats.started;
            }
            return false;
        }
        return false;
    }
}

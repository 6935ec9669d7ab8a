/*
 * Parcelable core of a torrent's identity and state, holding the info hash, name and status. It is
 * built from a TorrentInfo, a DownloadItem or a Parcel. writeToParcel and the Parcel constructor
 * share the order hash, status, name, and subclasses such as TorrentStats extend it by writing
 * after super.
 */
package tormelin.torrdroid;

import android.os.Parcel;
import android.os.Parcelable;

public class TorrentSummary implements Parcelable {
    /**
     * Rebuilds plain summaries only; TorrentStats declares its own CREATOR.
     */
    public static final Parcelable.Creator<TorrentSummary> CREATOR = new Parcelable.Creator() {
        @Override // android.os.Parcelable.Creator
        public final Object createFromParcel(Parcel parcel) {
            return new TorrentSummary(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public final Object[] newArray(int size) {
            return new TorrentSummary[size];
        }
    };
    public String hash;
    public String name;
    public int status;

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public TorrentSummary(TorrentInfo torrentInfo) {
        this.hash = torrentInfo.getInfoHash();
        this.status = torrentInfo.getStatus();
        this.name = torrentInfo.getName();
    }

    public TorrentSummary(DownloadItem downloadItem) {
        this.hash = downloadItem.infoHash;
        this.status = downloadItem.status;
        this.name = downloadItem.name;
    }

    public TorrentSummary(Parcel parcel) {
        this.hash = parcel.readString();
        this.status = parcel.readInt();
        this.name = parcel.readString();
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.hash);
        parcel.writeInt(this.status);
        parcel.writeString(this.name);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TorrentSummary) {
            TorrentSummary torrentSummary = (TorrentSummary) obj;
            // Equal when hash and name match by value and status by number; this object's hash and
            // name must be non-null.
            return this.hash.equals(torrentSummary.hash) && this.status == torrentSummary.status && this.name.equals(torrentSummary.name);
        }
        return false;
    }
}

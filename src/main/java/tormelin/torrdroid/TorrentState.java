/*
 * Snapshot of one torrent: its info hash, an integer status code and a name, built from a database
 * cursor, a parcel, a DownloadItem, a TorrentStatus or another state. The static factories choose
 * a subclass from the status code and session membership. Only name and status can be changed by
 * key, through setField and applyBundle.
 */
package tormelin.torrdroid;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import core.Copyable;

public class TorrentState implements Parcelable, Copyable<TorrentState> {
    public static final String NAME = "name";
    public static final String STATUS = "status";
    public static final String INFOHASH = "infohash";
    public static final Creator<TorrentState> CREATOR = new Creator<TorrentState>() {
        @Override
        public TorrentState createFromParcel(Parcel in) {
            return new TorrentState(in);
        }

        @Override
        public TorrentState[] newArray(int size) {
            return new TorrentState[size];
        }
    };
    public String infoHash;
    public int status;
    public String name;

    public TorrentState(Cursor c) {
        infoHash = c.getString(c.getColumnIndex("infoHash"));
        // The status is read from the cursor column named "count".
        status = c.getInt(c.getColumnIndex("count"));
        name = c.getString(c.getColumnIndex("name"));
    }

    public TorrentState(Parcel in) {
        infoHash = in.readString();
        status = in.readInt();
        name = in.readString();
    }

    public TorrentState(DownloadItem item) {
        infoHash = item.infoHash;
        // The status is taken from the item's fileCount field.
        status = item.fileCount;
        name = item.torrentName;
    }

    public TorrentState(TorrentState state) {
        copyFrom(state);
    }

    public TorrentState(TorrentStatus s) {
        infoHash = s.getInfoHash();
        status = s.getStatus();
        name = s.getName();
    }

    /**
     * Picks CompleteDownloadState only when the code is 2 and the torrent is not in the active
     * session; any other case gives DownloadState. Example: code 2 in session gives DownloadState.
     */
    public static TorrentState fromDownloadItem(DownloadItem item, boolean inActiveSession) {
        final int status = item.fileCount;
        return status == 2 && !inActiveSession ? new CompleteDownloadState(item) :
                new DownloadState(item);
    }

    /**
     * Code 2 gives DownloadState while the torrent is in the session and CompleteDownloadState
     * otherwise; code 4 gives MovingDownloadState; any other code gives DownloadState.
     */
    public static TorrentState fromHandle(TorrentStatus status) {
        final int s = status.getStatus();
        return switch (s) {
            case 2 -> status.isInSession() ? new DownloadState(status) : new CompleteDownloadState(status);
            case 4 -> new MovingDownloadState(status);
            default -> new DownloadState(status);
        };
    }

    @Override
    public TorrentState copy() {
        return new TorrentState(this);
    }

    @Override
    public void copyFrom(TorrentState state) {
        infoHash = state.infoHash;
        status = state.status;
        name = state.name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof TorrentState)) return false;
        TorrentState another = (TorrentState) obj;
        // Compares all three fields; this instance's infoHash and name are dereferenced, so they
        // must be non-null.
        return infoHash.equals(another.infoHash) && status == another.status && name.equals(another.name);
    }

    /**
     * Only the name and status keys are applied; INFOHASH and any other key are ignored.
     */
    public void setField(String key, Object value) {
        switch (key) {
            case NAME:
                name = (String) value;
                break;
            case STATUS:
                status = (int) value;
        }
    }

    /**
     * Unlike SearchItem.applyBundle there is no null check, so args must be non-null.
     */
    public void applyBundle(Bundle args) {
        //noinspection ConstantConditions
        for (String arg : args.keySet()) {
            setField(arg, args.get(arg));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must match the Parcel constructor.
        dest.writeString(infoHash);
        dest.writeInt(status);
        dest.writeString(name);
    }
}

/*
 * Holds the list of files belonging to a finished download, on top of the common TorrentState
 * data. An instance is built in one of four ways. From a stored DownloadItem, it resolves the
 * item's directory and file name and collects the files there. It can also take the list from a
 * live TorrentStatus, copy another instance, or read a Parcel. writeToParcel writes the superclass
 * data first and then the list, the order in which the Parcel constructor reads it back.
 */
package tormelin.torrdroid;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.Objects;

import files.FilePathResolver;

import java.io.File;
import java.util.List;

class CompleteDownloadState extends TorrentState {

    public List<File> files;

    public static final Parcelable.Creator<CompleteDownloadState> CREATOR =
        new Parcelable.Creator<CompleteDownloadState>() {
            public CompleteDownloadState createFromParcel(Parcel source) {
                return new CompleteDownloadState(source);
            }

            public CompleteDownloadState[] newArray(int size) {
                return new CompleteDownloadState[size];
            }
        };

    public CompleteDownloadState(DownloadItem item) {
        super(item);
        files =
            AppUtils.collectFiles(FilePathResolver.resolve(item.directory, item.fileName), null);
    }

    public CompleteDownloadState(TorrentStatus status) {
        super(status);
        files = status.getFiles();
    }

    public CompleteDownloadState(CompleteDownloadState other) {
        super(other);
        // Shares the same list object with other instead of building a new one, so a change to one
        // list shows in both states.
        files = other.files;
    }

    public CompleteDownloadState(Parcel parcel) {
        super(parcel);
        // super(parcel) must consume the superclass fields first so the list is read from the
        // position where writeToParcel wrote it.
        files = parcel.readArrayList(File.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof CompleteDownloadState) || !super.equals(obj)) {
            return false;
        }

        CompleteDownloadState other = (CompleteDownloadState) obj;
        // Objects.equal treats two null lists as equal and otherwise defers to List.equals, which
        // compares element by element.
        return Objects.equal(files, other.files);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeList(files);
    }
}

/*
 * Reports a download whose data is being moved: the file path, the move progress and a ready flag.
 * An instance is built from a TorrentStatus or a Parcel. writeToParcel writes the superclass data
 * and then these three fields, the order the Parcel constructor reads them.
 */
package tormelin.torrdroid;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Nullable;

class MovingDownloadState extends TorrentState {
    public String filePath;
    public float moveProgress;
    public boolean ready;

    public static final Parcelable.Creator<MovingDownloadState> CREATOR =
        new Parcelable.Creator<MovingDownloadState>() {
            public MovingDownloadState createFromParcel(Parcel source) {
                return new MovingDownloadState(source);
            }

            public MovingDownloadState[] newArray(int size) {
                return new MovingDownloadState[size];
            }
        };

    public MovingDownloadState(TorrentStatus status) {
        super(status);
        filePath = status.getFilePath();
        // The status' general progress value serves as the move progress.
        moveProgress = status.getProgress();
        // ready becomes true once the status reports no move path.
        ready = status.getMovePath() == null;
    }

    public MovingDownloadState(Parcel parcel) {
        super(parcel);
        filePath = parcel.readString();
        moveProgress = parcel.readFloat();
        ready = parcel.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof MovingDownloadState) || !super.equals(obj)) {
            return false;
        }

        MovingDownloadState other = (MovingDownloadState) obj;
        // TextUtils.equals treats two null paths as equal; the floats are compared exactly.
        return TextUtils.equals(filePath, other.filePath)
            && moveProgress == other.moveProgress
            && ready == other.ready;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(filePath);
        parcel.writeFloat(moveProgress);
        parcel.writeByte((byte) (ready ? 1 : 0));
    }
}

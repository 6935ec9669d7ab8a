/*
 * Adds transfer figures to TorrentState: byte counts, size, speeds, estimated time, download and
 * upload progress and an active flag. They are filled from a DownloadItem, a TorrentStatus,
 * another instance or a Parcel. Afterwards they change either all at once through copyFrom or one
 * at a time through setField, using the key constants declared here. The Parcel layout is the
 * superclass data followed by these fields in declaration order, with active as one byte.
 */
package tormelin.torrdroid;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

public class DownloadState extends TorrentState {
    /**
     * Keys accepted by setField; each selects one of the fields below.
     */
    public static final String DL_PROGRESS = "dlProgress";
    public static final String UL_PROGRESS = "ulProgress";
    public static final String DOWNLOAD = "download";
    public static final String UPLOAD = "upload";
    public static final String SIZE = "size";
    public static final String DL_SPEED = "dlSpeed";
    public static final String UL_SPEED = "ulSpeed";
    public static final String ETA = "eta";
    public long downloaded;
    public long uploaded;
    public long size;
    public float dlSpeed;
    public float ulSpeed;
    public long eta;
    public float dlProgress;
    public float ulProgress;
    public boolean active;

    public DownloadState(Parcel parcel) {
        super(parcel);
        downloaded = parcel.readLong();
        uploaded = parcel.readLong();
        size = parcel.readLong();
        dlSpeed = parcel.readFloat();
        ulSpeed = parcel.readFloat();
        eta = parcel.readLong();
        dlProgress = parcel.readFloat();
        ulProgress = parcel.readFloat();
        // Any positive byte counts as active, while writeToParcel writes 1 or 0.
        active = parcel.readByte() > 0;
    }

    public static final Parcelable.Creator<DownloadState> CREATOR =
        new Parcelable.Creator<DownloadState>() {
            public DownloadState createFromParcel(Parcel source) {
                return new DownloadState(source);
            }

            public DownloadState[] newArray(int size) {
                return new DownloadState[size];
            }
        };

    public DownloadState(DownloadItem item) {
        super(item);
        downloaded = item.downloaded;
        uploaded = item.uploaded;
        size = item.totalLength;
        active = item.active;

        // Progress is set only when size is positive, which keeps the division away from zero;
        // otherwise both values stay 0. Uploading 50 of size 200 gives ulProgress 0.25, and the
        // value passes 1 once more than size has been uploaded.
        if (size > 0) {
            dlProgress = item.progress;
            ulProgress = uploaded / (float) size;
        }
    }

    public DownloadState(TorrentStatus status) {
        super(status);
        downloaded = status.getDownloaded();
        uploaded = status.getUploaded();
        size = status.getSize();
        dlSpeed = status.getDlSpeed();
        ulSpeed = status.getUlSpeed();
        eta = status.getEta();
        dlProgress = status.getProgress();
        ulProgress = status.getUlProgress();
        active = status.isActive();
    }

    public DownloadState(DownloadState other) {
        super(other);
        copyFields(other);
    }

    /**
     * Shared by the copy constructor and copyFrom, so both copy the same nine fields.
     */
    private void copyFields(DownloadState other) {
        downloaded = other.downloaded;
        uploaded = other.uploaded;
        size = other.size;
        dlSpeed = other.dlSpeed;
        ulSpeed = other.ulSpeed;
        eta = other.eta;
        dlProgress = other.dlProgress;
        ulProgress = other.ulProgress;
        active = other.active;
    }

    @Override
    public void copyFrom(TorrentState other) {
        // other must be a DownloadState or a subclass; any other TorrentState makes this cast
        // throw ClassCastException.
        DownloadState downloadState = (DownloadState) other;
        super.copyFrom(downloadState);
        copyFields(downloadState);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof DownloadState) || !super.equals(obj)) {
            return false;
        }
        DownloadState other = (DownloadState) obj;
        return downloaded == other.downloaded
            && uploaded == other.uploaded
            && size == other.size
            && dlSpeed == other.dlSpeed
            && ulSpeed == other.ulSpeed
            && eta == other.eta
            && dlProgress == other.dlProgress
            && ulProgress == other.ulProgress
            && active == other.active;
    }

    @Override
    public void setField(String field, Object value) {
        // The superclass handles its keys first. Keys not listed here leave these fields
        // unchanged, and no key here sets active.
        super.setField(field, value);
        switch (field) {
            case DOWNLOAD: {
                downloaded = (long) value;
                break;
            }
            case UPLOAD: {
                uploaded = (long) value;
                break;
            }
            case SIZE: {
                size = (long) value;
                break;
            }
            case DL_SPEED: {
                // The value must be a boxed Long even though the field is a float: the cast
                // unboxes a long, which is then widened, so a Float value throws
                // ClassCastException here and for UL_SPEED.
                dlSpeed = (long) value;
                break;
            }
            case UL_SPEED: {
                ulSpeed = (long) value;
                break;
            }
            case ETA: {
                eta = (long) value;
                break;
            }
            case DL_PROGRESS: {
                // Both progress keys need a boxed Float, not a Double or Long.
                dlProgress = (float) value;
                break;
            }
            case UL_PROGRESS: {
                ulProgress = (float) value;
                break;
            }
        }
    }

    @Override
    public DownloadState copy() {
        return new DownloadState(this);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeLong(downloaded);
        parcel.writeLong(uploaded);
        parcel.writeLong(size);
        parcel.writeFloat(dlSpeed);
        parcel.writeFloat(ulSpeed);
        parcel.writeLong(eta);
        parcel.writeFloat(dlProgress);
        parcel.writeFloat(ulProgress);
        parcel.writeByte((byte) (active ? 1 : 0));
    }
}

/*
 * Extends TorrentSummary with a title, a float rating and a flag, carried across Parcel boundaries
 * through CREATOR. The Parcel constructor must read these fields in exactly the order
 * writeToParcel writes them, after the superclass's own fields.
 */
package tormelin.torrdroid;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public final class ParcelableItem extends TorrentSummary {

	public static final Parcelable.Creator<ParcelableItem> CREATOR = new Parcelable.Creator<ParcelableItem>(){
		public ParcelableItem createFromParcel(Parcel in) {
			return new ParcelableItem(in);
		}

		public ParcelableItem[] newArray(int size) {
			return new ParcelableItem[size];
		}
	};
	public float rating;
	public boolean flagged;
	public String title;

	public ParcelableItem(Parcel parcel) {
		super(parcel);
		title = parcel.readString();
		rating = parcel.readFloat();
		flagged = parcel.readByte() == 1;
	}

	/**
	 * Fills the fields from a TorrentInfo: title from its move path, rating from its progress, and
	 * flagged is true when it has no copy task.
	 */
	public ParcelableItem(TorrentInfo info) {
		super(info);
		title = info.getMovePath();
		rating = info.getProgress();
		flagged = info.getCopyTask() == null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object input) {
		if (input instanceof ParcelableItem && super.equals(input)) {
			ParcelableItem item = (ParcelableItem) input;
			// TextUtils.equals treats two null titles as equal.
			return TextUtils.equals(title, item.title) && rating == item.rating && flagged == item.flagged;
		}
		return false;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(title);
		dest.writeFloat(rating);
		dest.writeByte((byte) (flagged ? 1 : 0));
	}
}

/*
 * Keyword-watch entry holding search settings and runtime state, passed between components as a
 * Parcelable. The field order used by writeToParcel must match the Parcel constructor exactly.
 * Equality depends only on id.
 */
package tormelin.torrdroid;

import android.os.Parcel;
import android.os.Parcelable;

public final class ListItem implements Parcelable {
	/**
	 * Written as minutes and turned into milliseconds once, by the static block at class load. For
	 * example, 5 becomes 300000.
	 */
	public static final int[] INTERVALS_MS = {0, 5, 60, 180, 720, 1440};
	
	public String keyword;
	public int updateTime;
	
	public boolean active;
	public boolean autoDownload;
	public int downLimit;
	public int fileType;
	public int searchCount;
	public int id;
	public int attemptCount;
	public int searchState = 0;
	
	public String status = "Queued";
	
	/**
	 * Written with writeValue, so it must hold a type that Parcel can write.
	 */
	public volatile Object extra;
	
	public ListItem() {}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them, and booleans travel as single
	 * bytes.
	 */
	public ListItem(Parcel src) {
		this.keyword = src.readString();
		this.updateTime = src.readInt();
		this.fileType = src.readInt();
		this.active = src.readByte() != 0;
		this.downLimit = src.readInt();
		this.id = src.readInt();
		this.attemptCount = src.readInt();
		this.autoDownload = src.readByte() > 0;
		this.status = src.readString();
		this.searchState = src.readInt();
		this.searchCount = src.readInt();
		this.extra = src.readValue(Object.class.getClassLoader());
	}
	
	public ListItem(ListItem item) {
		copyFrom(item);
	}
	
	/**
	 * The copy is shallow: extra is shared by reference with the source item.
	 */
	public void copyFrom(ListItem item) {
		keyword = item.keyword;
		updateTime = item.updateTime;
		fileType = item.fileType;
		active = item.active;
		downLimit = item.downLimit;
		id = item.id;
		attemptCount = item.attemptCount;
		autoDownload = item.autoDownload;
		status = item.status;
		searchState = item.searchState;
		searchCount = item.searchCount;
		extra = item.extra;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public boolean equals(Object o) {
		// Items with the same id count as equal even when their other fields differ.
		return o instanceof ListItem && ((ListItem) o).id == this.id;
	}
	
	@Override
	public String toString() {
		// fileType codes 1 to 4 map to audio, video, ebook and software; any other value prints as
		// "other".
		return String.format("{keyword : %s, fileType : %s}", keyword != null ? keyword : "null", fileType == 1 ? "audio" : fileType == 2 ? "video" : fileType == 3 ? "ebook" : fileType == 4 ? "software" : "other");
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(keyword);
		dest.writeInt(updateTime);
		dest.writeInt(fileType);
		dest.writeByte((byte) (active ? 1 : 0));
		dest.writeInt(downLimit);
		dest.writeInt(id);
		dest.writeInt(attemptCount);
		dest.writeByte((byte) (autoDownload ? 1 : 0));
		dest.writeString(status);
		dest.writeInt(searchState);
		dest.writeInt(searchCount);
		dest.writeValue(extra);
	}
	
	public static final Creator<ListItem> CREATOR = new Creator<ListItem>() {
		public ListItem createFromParcel(Parcel in) {
			return new ListItem(in);
		}
		
		public ListItem[] newArray(int size) {
			return new ListItem[size];
		}
	};
	
	static {
		// Runs once per class load; running it again would multiply the values by 60000 a second
		// time.
		for(int i = 0; i < INTERVALS_MS.length; i++) {
			INTERVALS_MS[i] *= 60 * 1000;
		}
	}
}

/*
 * Extends a torrent summary with the list of files it contains. That list comes from a
 * TorrentInfo, or is collected from disk for a DownloadItem, or is rebuilt from a Parcel.
 * writeToParcel writes the superclass fields first and then the list, and the Parcel constructor
 * reads them back in the same order.
 */
package tormelin.torrdroid;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import java.io.File;
import java.util.List;

public final class FileListTorrent extends TorrentSummary {
	public List<File> files;
	
	public FileListTorrent(TorrentInfo torrent) {
		super(torrent);
		files = torrent.getFileList();
	}
	
	public FileListTorrent(DownloadItem item) {
		super(item);
		// The file list is collected from disk under the item's directory and file name, so it
		// only shows files that exist now.
		files = AppUtils.collectFiles(TorrentInfo.resolveFile(item.directory, item.fileName), null);
	}
	
	public FileListTorrent(Parcel src) {
		super(src);
		// Must be read after super(src) so that it matches the order used by writeToParcel.
		files = src.readArrayList(File.class.getClassLoader());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public boolean equals(Object o) {
		// Two objects are equal only when the superclass fields match and their file lists match
		// element by element.
		if(o instanceof FileListTorrent && super.equals(o)) {
			FileListTorrent other = (FileListTorrent) o;
			return Objects.equals(files, other.files);
		}
		
		return false;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeList(files);
	}
	
	@SuppressWarnings("hiding")
	public static final Parcelable.Creator<FileListTorrent> CREATOR = new Parcelable.Creator<FileListTorrent>() {
		public FileListTorrent createFromParcel(Parcel in) {
			return new FileListTorrent(in);
		}
		public FileListTorrent[] newArray(int size) {
			return new FileListTorrent[size];
		}
	};
}

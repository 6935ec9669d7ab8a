/*
 * Describes one download: its info hash, display and file names, target directory, source, byte
 * counts, status and progress. It also holds the absolute paths of its .resume and .settings files
 * in the app's files directory, both named after the info hash. The source is a torrent file path
 * or a magnet URI. Instances come from a database row, a parsed torrent file, a magnet URI through
 * parseMagnetLink, or a Parcel written by writeToParcel in the same field order. equals and
 * hashCode use infoHash alone, so it must be set before an item is compared or put in a hash
 * collection.
 */
package tormelin.torrdroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.libtorrent4j.swig.torrent_info;

import java.io.File;
import java.net.URLDecoder;

public class DownloadItem implements Parcelable {
    /**
     * volatile so a value written on one thread is seen by reads on other threads.
     */
    public volatile boolean started;
    public final String settingsFile;
    public String infoHash;
    public String name = "";
    public String directory;
    public String fileName;
    public int id;
    public long downloaded;
    public long uploaded;
    public long totalSize;
    public int status;
    public float progress;
    public String source;
    public final String resumeFile;

    /**
     * Suppresses the lint check on getColumnIndex possibly returning -1, so every named column
     * must exist in the row. id comes from column 0, status from the count column, source from
     * metinfoName and totalSize from length.
     */
    @SuppressLint("Range")
    public DownloadItem(Cursor dbRow, Context context) {
        id = dbRow.getInt(0);
        infoHash = dbRow.getString(dbRow.getColumnIndex("infoHash"));
        name = dbRow.getString(dbRow.getColumnIndex("name"));
        directory = dbRow.getString(dbRow.getColumnIndex("directory"));
        downloaded = dbRow.getLong(dbRow.getColumnIndex("downloaded"));
        uploaded = dbRow.getLong(dbRow.getColumnIndex("uploaded"));
        status = dbRow.getInt(dbRow.getColumnIndex("count"));
        source = dbRow.getString(dbRow.getColumnIndex("metinfoName"));
        totalSize = dbRow.getLong(dbRow.getColumnIndex("length"));
        fileName = dbRow.getString(dbRow.getColumnIndex("fileName"));
        progress = dbRow.getFloat(dbRow.getColumnIndex("progress"));

        // Both paths are named after infoHash, so it must be read before they are built.
        resumeFile = new File(context.getFilesDir(), infoHash + ".resume").getAbsolutePath();
        settingsFile = new File(context.getFilesDir(), infoHash + ".settings").getAbsolutePath();
    }

    public DownloadItem(Context context, File torrentFile) throws TorrentException {
        try {
            org.libtorrent4j.TorrentInfo info = new org.libtorrent4j.TorrentInfo(torrentFile);
            torrent_info ti = info.swig();
            // Any failure, including an invalid torrent, ends in a TorrentException. status stays
            // 0, so getDataFile can later return the torrent file named by source once totalSize
            // is non-zero.
            if (ti.is_valid()) {
                String name = info.name();
                // Falls back to the torrent file's own name when the metadata gives no name;
                // fileName then starts equal to name.
                if (name != null) this.name = name;
                else this.name = torrentFile.getName();
                fileName = this.name;

                totalSize = ti.total_size();
                File dir = AppUtils.getStorageDir(context, 0);
                directory = dir.getAbsolutePath();

                // When AppUtils.isReadOnlyTree reports true for this name under the storage
                // directory, fileName is replaced by the result of AppUtils.uniqueFileName, while
                // name keeps the torrent's own name.
                boolean readOnly = AppUtils.isReadOnlyTree(dir, fileName);
                if (readOnly)
                    fileName = AppUtils.uniqueFileName(dir, fileName);

                infoHash = ti.info_hash().to_hex();
                source = torrentFile.getAbsolutePath();
                resumeFile = new File(context.getFilesDir(), infoHash + ".resume")
                    .getAbsolutePath();
                settingsFile = new File(context.getFilesDir(), infoHash + ".settings")
                    .getAbsolutePath();
            } else {
                throw new TorrentException("Invalid Torrent");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A TorrentException is rethrown unchanged so its own message, such as Invalid
            // Torrent, survives; any other exception is wrapped with its message.
            if (e instanceof TorrentException) throw (TorrentException) e;
            throw new TorrentException(e.getMessage());
        }
    }

    /**
     * While status is 3, getDataFile returns null, so the magnet URI stored in source is never
     * opened as a file.
     */
    public DownloadItem(String magnetUri, Context context) throws TorrentException {
        try {
            this.status = 3;
            this.source = magnetUri;
            // Sets infoHash, name and fileName. It must run before the two paths below, which are
            // named after infoHash; totalSize stays 0.
            parseMagnetLink(magnetUri);
            directory = AppUtils.getStorageDir(context, 0L).getAbsolutePath();
            resumeFile = new File(context.getFilesDir(), infoHash + ".resume")
                .getAbsolutePath();
            settingsFile = new File(context.getFilesDir(), infoHash + ".settings")
                .getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof TorrentException) throw (TorrentException) e;
            throw new TorrentException(e.getMessage());
        }
    }

    public DownloadItem(Parcel source) {
        infoHash = source.readString();
        id = source.readInt();
        name = source.readString();
        downloaded = source.readLong();
        uploaded = source.readLong();
        totalSize = source.readLong();
        directory = source.readString();
        this.source = source.readString();
        resumeFile = source.readString();
        status = source.readInt();
        started = source.readByte() == 1;
        settingsFile = source.readString();
        fileName = source.readString();
        progress = source.readFloat();
    }

    public static final Parcelable.Creator<DownloadItem> CREATOR =
        new Parcelable.Creator<DownloadItem>() {
            public DownloadItem createFromParcel(Parcel source) {
                return new DownloadItem(source);
            }

            public DownloadItem[] newArray(int size) {
                return new DownloadItem[size];
            }
        };

    /**
     * Reads the hash after btih: up to the next & or the end of the link. For a link containing
     * btih:H&dn=My%20File, start points at btih:, start + 5 skips those five characters, and end
     * is the index of &. A 40-character hex H is lowercased. A 32-character H is uppercased,
     * passed to AppUtils.compressToHex and lowercased. Any other length is rejected.
     */
    public final void parseMagnetLink(String link) throws TorrentException.BadMagnetLinkException {
        try {
            String hash = "btih:";
            int start = link.indexOf(hash);
            if (start < 0)
                throw new TorrentException.BadMagnetLinkException("Invalid link " + link);
            int end = link.indexOf("&", start);
            // indexOf returns -1 when no & follows the hash, so end falls back to the link length.
            if (end <= start)
                end = link.length();
            hash = link.substring(start + 5, end);
            int len = hash.length();
            if (len == 40 && hash.matches("^[0-9A-Fa-f]{40}$")) {
                infoHash = hash.toLowerCase();
            } else if (len == 32) {
                hash = hash.toUpperCase();
                hash = AppUtils.compressToHex(hash);
                infoHash = hash.toLowerCase();
            } else throw new TorrentException.BadMagnetLinkException("Invalid link " + link);

            String nameKey = "dn=";
            // Only a dn= preceded by & is found. When it is missing, indexOf gives -1 and start
            // becomes 3, so the name falls back to the info hash; when & sits at index 60, start
            // is 64, just past dn=.
            start = link.indexOf("&" + nameKey) + 4;
            if (start <= 4) {
                this.name = infoHash;
            } else {
                end = link.indexOf("&", start);
                if (end <= start)
                    end = link.length();
                this.name = link.substring(start, end);
                // Decodes percent escapes and plus signs as UTF-8, so My%20File becomes My File.
                this.name = URLDecoder.decode(this.name, "UTF-8");
            }
            fileName = this.name;
        } catch (Exception e) {
            // Every failure, including a BadMagnetLinkException thrown above, is rethrown as a new
            // BadMagnetLinkException carrying the message.
            e.printStackTrace();
            throw new TorrentException.BadMagnetLinkException(e.getMessage());
        }
    }

    /**
     * Returns the file at source only when status is not 3, totalSize is non-zero and the file
     * exists. Otherwise it returns null.
     */
    public File getDataFile() {
        File ret = null;
        if (status != 3 && totalSize != 0) {
            File f = new File(source);
            if (f.exists()) ret = f;
        }
        return ret;
    }

    public File getResumeFile() {
        return new File(getResumePath());
    }

    public String getResumePath() {
        return resumeFile;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public File getSettingsFile() {
        return new File(getSettingsPath());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DownloadItem)) return false;

        DownloadItem other = (DownloadItem) obj;

        return infoHash.equals(other.infoHash);
    }

    public String getSettingsPath() {
        return settingsFile;
    }

    /**
     * A looser variant of parseMagnetLink: the hash after btih: is not checked for length or hex
     * characters. Only a 32-character hash goes through AppUtils.compressToHex, and any other
     * value is just lowercased. The dn handling matches parseMagnetLink.
     */
    public void parseMagnetUri(String url) throws TorrentException.BadMagnetLinkException {
        try {
            int i = url.indexOf("btih:");
            int j = url.indexOf("&", i);
            if (j <= i) j = url.length();
            String hashHex = url.substring(i + 5, j);
            if (hashHex.length() == 32) hashHex = AppUtils.compressToHex(hashHex.toUpperCase());
            this.infoHash = hashHex.toLowerCase();
            i = url.indexOf("&dn=") + 4;
            if (i <= 4) name = infoHash;
            else {
                j = url.indexOf("&", i);
                if (j <= i) j = url.length();
                // name first holds the raw substring, so if decoding throws, name keeps the
                // undecoded value.
                this.name = URLDecoder.decode(name = url.substring(i, j), "UTF-8");
            }
            fileName = name;
        } catch (Exception e) {
            e.printStackTrace();
            throw new TorrentException.BadMagnetLinkException(e.getMessage());
        }
    }

    @Override
    public int hashCode() {
        return infoHash.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Order is mirrored by the Parcel constructor. started is written as one byte, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(infoHash);
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeLong(downloaded);
        dest.writeLong(uploaded);
        dest.writeLong(totalSize);
        dest.writeString(directory);
        dest.writeString(source);
        dest.writeString(getResumePath());
        dest.writeInt(status);
        dest.writeByte((byte) (started ? 1 : 0));
        dest.writeString(getSettingsPath());
        dest.writeString(fileName);
        dest.writeFloat(progress);
    }
}

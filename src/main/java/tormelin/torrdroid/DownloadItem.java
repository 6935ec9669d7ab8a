package tormelin.torrdroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import tormelin.torrdroid.TorrentMetaInfo;

import java.io.File;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stored record of one torrent download, built from a database row, a .torrent file, a magnet URI
 * or a Parcel. Identity rests on infoHash alone.
 */
public class DownloadItem implements Parcelable {
    public volatile boolean active;
    private String settingsFilePath;
    public String infoHash;
    public String torrentName = "";
    public String directory;
    public String fileName;
    public int rowId;
    public long downloaded;
    public long uploaded;
    public long totalLength;
    public int fileCount;
    public float progress;
    public String source;
    private String resumeFilePath;

    @SuppressLint("Range")
    public DownloadItem(Cursor dbRow, Context context) {
        // Column 0 is read by position as the row id. All other columns are looked up by name, and
        // a name that is absent yields index -1.
        rowId = dbRow.getInt(0);
        infoHash = dbRow.getString(dbRow.getColumnIndex("infoHash"));
        torrentName = dbRow.getString(dbRow.getColumnIndex("name"));
        directory = dbRow.getString(dbRow.getColumnIndex("directory"));
        downloaded = dbRow.getLong(dbRow.getColumnIndex("downloaded"));
        uploaded = dbRow.getLong(dbRow.getColumnIndex("uploaded"));
        fileCount = dbRow.getInt(dbRow.getColumnIndex("count"));
        source = dbRow.getString(dbRow.getColumnIndex("metinfoName"));
        totalLength = dbRow.getLong(dbRow.getColumnIndex("length"));
        fileName = dbRow.getString(dbRow.getColumnIndex("fileName"));
        progress = dbRow.getFloat(dbRow.getColumnIndex("progress"));

        // Resume and settings files are named after infoHash in the app files dir, so items with
        // the same hash share them.
        resumeFilePath = new File(context.getFilesDir(),
                infoHash + ".resume"
            ).getAbsolutePath();
        settingsFilePath = new File(context.getFilesDir(),
                infoHash + ".settings"
            ).getAbsolutePath();
    }

    /**
     * Name falls back to the torrent file's name, and fileName mirrors it. source keeps the
     * .torrent path. Any failure surfaces as TorrentException, and one already of that type is
     * rethrown as is.
     */
    public DownloadItem(File torrentFile, Context context) throws TorrentException {
        try {
            TorrentMetaInfo info = new TorrentMetaInfo(torrentFile);
            if (info.isValid()) {
                String name = info.getName();
                if (name != null) torrentName = name;
                else torrentName = torrentFile.getName();
                fileName = torrentName;

                totalLength = info.getTotalLength();
                directory = AppUtils.getStorageDir(context, 0L).getAbsolutePath();
                infoHash = info.getInfoHash().toHex();
                source = torrentFile.getAbsolutePath();
                resumeFilePath = new File(context.getFilesDir(), infoHash + ".resume")
                    .getAbsolutePath();
                settingsFilePath = new File(context.getFilesDir(), infoHash + ".settings")
                    .getAbsolutePath();
            } else {
                throw new TorrentException("Invalid Torrent");
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof TorrentException) throw (TorrentException) e;
            throw new TorrentException(e.getMessage());
        }
    }

    /**
     * While fileCount is 3, getDataFile returns null, so the magnet URI stored in source is never
     * opened as a file.
     */
    public DownloadItem(String magnetUri, Context context) throws TorrentException {
        try {
            this.fileCount = 3;
            this.source = magnetUri;
            // Must run before the paths below, which are built from infoHash.
            parseMagnetUri(magnetUri);
            directory = AppUtils.getStorageDir(context, 0L).getAbsolutePath();
            resumeFilePath = new File(context.getFilesDir(), infoHash + ".resume")
                .getAbsolutePath();
            settingsFilePath = new File(context.getFilesDir(), infoHash + ".settings")
                .getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof TorrentException) throw (TorrentException) e;
            throw new TorrentException(e.getMessage());
        }
    }

    /**
     * Field order must match writeToParcel exactly, or every later field is misread.
     */
    public DownloadItem(Parcel source) {
        infoHash = source.readString();
        rowId = source.readInt();
        torrentName = source.readString();
        downloaded = source.readLong();
        uploaded = source.readLong();
        totalLength = source.readLong();
        directory = source.readString();
        this.source = source.readString();
        resumeFilePath = source.readString();
        fileCount = source.readInt();
        active = source.readByte() == 1;
        settingsFilePath = source.readString();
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

    private void parseMagnetLink(String url) throws TorrentException.BadMagnetLinkException {
        try {
            Pattern p =
                Pattern.compile("btih:([a-zA-z0-9]+).*&dn=(.+)(?=&.+=|$)");

            Matcher m = p.matcher(url);
            boolean f = m.find();

            if (!f) throw new TorrentException.BadMagnetLinkException("Invalid magnet link");

            String hashHex = m.group(1);
            // A 32-character btih value is taken as base32 and converted to hex. Other lengths are
            // kept as given, then lowercased.
            if (hashHex.length() == 32) hashHex = AppUtils.compressToHex(hashHex.toUpperCase());
            infoHash = hashHex.toLowerCase();
            if (m.groupCount() >= 2)
                torrentName = URLDecoder.decode(m.group(2), "UTF-8");
            else
                torrentName = infoHash;
        } catch (Exception e) {
            e.printStackTrace();

            throw new TorrentException.BadMagnetLinkException(e.getMessage());
        }
    }

    /**
     * Returns the file at source only when fileCount is not 3, totalLength is non-zero and the
     * file exists. Otherwise it returns null.
     */
    public File getDataFile() {
        File ret = null;
        if (fileCount != 3 && totalLength != 0) {
            File f = new File(source);
            if (f.exists()) ret = f;
        }
        return ret;
    }

    public File getResumeFile() {
        return new File(getResumePath());
    }

    public String getResumePath() {
        return resumeFilePath;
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
        // equals and hashCode use infoHash only, so it must be non-null before either is called.
        if (!(obj instanceof DownloadItem)) return false;

        DownloadItem di = (DownloadItem) obj;

        return infoHash.equals(di.infoHash);
    }

    public String getSettingsPath() {
        return settingsFilePath;
    }

    /**
     * The hash runs from just after "btih:" to the next '&' or the end. Example:
     * "magnet:?xt=urn:btih:ABC&dn=My%20File" gives infoHash "abc" and name "My File".
     */
    public void parseMagnetUri(String url) throws TorrentException.BadMagnetLinkException {
        try {
            int i = url.indexOf("btih:");
            int j = url.indexOf("&", i);
            // indexOf gives -1 when no '&' follows, so the value runs to the end of the string.
            if (j <= i) j = url.length();
            String hashHex = url.substring(i + 5, j);
            if (hashHex.length() == 32) hashHex = AppUtils.compressToHex(hashHex.toUpperCase());
            this.infoHash = hashHex.toLowerCase();
            i = url.indexOf("&dn=") + 4;
            // If "&dn=" is absent, indexOf gives -1, so i is 3. The check then falls back to the
            // hash as the name.
            if (i <= 4) torrentName = infoHash;
            else {
                j = url.indexOf("&", i);
                if (j <= i) j = url.length();
                // Decoded as UTF-8, so "%20" and "+" both become spaces.
                this.torrentName = URLDecoder.decode(torrentName = url.substring(i, j), "UTF-8");
            }
            fileName = torrentName;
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
        return torrentName;
    }

    /**
     * Order is mirrored by the Parcel constructor. active is written as one byte, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(infoHash);
        dest.writeInt(rowId);
        dest.writeString(torrentName);
        dest.writeLong(downloaded);
        dest.writeLong(uploaded);
        dest.writeLong(totalLength);
        dest.writeString(directory);
        dest.writeString(source);
        dest.writeString(getResumePath());
        dest.writeInt(fileCount);
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeString(getSettingsPath());
        dest.writeString(fileName);
        dest.writeFloat(progress);
    }
}

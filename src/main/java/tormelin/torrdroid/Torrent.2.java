package tormelin.torrdroid;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.net.URLDecoder;

import org.libtorrent4j.swig.torrent_info;

import torrent.TorrentMetadata;

/**
 * Equality and hash code use infoHash alone, so two records with the same hash are equal whatever
 * their other fields. infoHash must be set before either is called.
 */
public final class Torrent implements Parcelable{
	public long downloaded, uploaded, totalSize;
	public String infoHash, name = "", directory, fileName, source;
	public int id;
	public int status;
	
	public final String resumeFile, settingsFile;
	public volatile boolean started;
	public float progress;
	
	public Torrent(Context context, File file) throws TorrentException{
		try{
			TorrentMetadata meta = new TorrentMetadata(file);
			torrent_info ti = (torrent_info) meta.torrentInfo;
			if(!ti.is_valid())
				throw new TorrentException("Invalid Torrent");

			name = meta.getName();
			fileName = name;
			totalSize = ti.total_size();
			File dir = AppUtils.getStorageDir(context, 0);

			directory = dir.getAbsolutePath();

			// When the target tree is read-only, the data is saved under a unique file name in the
			// same directory, while name keeps the torrent's own name.
			boolean readOnly = AppUtils.isReadOnlyTree(dir, fileName);
			if(readOnly)
				fileName = AppUtils.uniqueFileName(dir, fileName);
				
			infoHash = ti.info_hash().to_hex();
			source = file.getAbsolutePath();
			
			// Resume and settings files are keyed by info hash in the app files directory, so
			// records with the same hash share them.
			resumeFile = new File(context.getFilesDir(), infoHash + ".resume").getAbsolutePath();
			settingsFile = new File(context.getFilesDir(), infoHash + ".settings").getAbsolutePath();
		}catch (Exception e){
			e.printStackTrace();
			if(e instanceof TorrentException)
				throw (TorrentException) e;

			else throw new TorrentException(e.getMessage());
		}
	}
	
	@SuppressLint("Range")
	public Torrent(Cursor c, Application application){
		// The id comes from column 0 by position; the other fields are looked up by column name.
		// Status is read from the "count" column.
		id = c.getInt(0);
		infoHash = c.getString(c.getColumnIndex("infoHash"));
		name = c.getString(c.getColumnIndex("name"));
		directory = c.getString(c.getColumnIndex("directory"));
		downloaded = c.getLong(c.getColumnIndex("downloaded"));
		uploaded = c.getLong(c.getColumnIndex("uploaded"));
		status = c.getInt(c.getColumnIndex("count"));
		source = c.getString(c.getColumnIndex("metinfoName"));
		totalSize = c.getLong(c.getColumnIndex("length"));
		fileName = c.getString(c.getColumnIndex("fileName"));
		progress = c.getFloat(c.getColumnIndex("progress"));
		
		resumeFile = new File(application.getFilesDir(), infoHash + ".resume").getAbsolutePath();
		settingsFile = new File(application.getFilesDir(), infoHash + ".settings").getAbsolutePath();
	}
	
	public Torrent(String magnet, Context context) throws TorrentException {
		
		try {
			// A record made from a magnet link starts with status 3. Its name falls back to the
			// info hash when the link has no dn parameter.
			status = 3;
			source = magnet;
			parseMagnetLink(magnet);
			
			File dir = AppUtils.getStorageDir(context, 0);

			directory = dir.getAbsolutePath();

			resumeFile = new File(context.getFilesDir(), infoHash + ".resume").getAbsolutePath();
			settingsFile = new File(context.getFilesDir(), infoHash + ".settings").getAbsolutePath();
		}catch (Exception e) {
			e.printStackTrace();
			if(e instanceof TorrentException)
				throw (TorrentException) e;

			throw new TorrentException(e.getMessage());
		}
	}
	
	public final void parseMagnetLink(String link) throws TorrentException.BadMagnetLinkException {
		try {
			String hash = "btih:";
			int start = link.indexOf(hash);
			if(start < 0)
				throw new TorrentException.BadMagnetLinkException("Invalid link " + link);
			int end = link.indexOf("&", start);
			// With no '&' after "btih:", the hash runs to the end of the link.
			if(end <= start)
				end = link.length();
			// Skips the five characters of "btih:". In "magnet:?xt=urn:btih:<hash>&dn=x", only
			// <hash> is kept.
			hash = link.substring(start + 5, end);
			int len = hash.length();
			// A 40-character hash must be all hex and is only lowercased. Any 32-character hash is
			// uppercased and passed to AppUtils.compressToHex. Every other length is rejected.
			if(len == 40 && hash.matches("^[0-9A-Fa-f]{40}$")){
				infoHash = hash.toLowerCase();
			}else if(len == 32){
				hash = hash.toUpperCase();
				hash = AppUtils.compressToHex(hash);
				infoHash = hash.toLowerCase();
			}else throw new TorrentException.BadMagnetLinkException("Invalid link " + link);
			
			String name = "dn=";
			// The + 4 skips "&dn=". When the parameter is missing, indexOf gives -1 and start
			// becomes 3. A "dn=" without a leading '&' is never found.
			start = link.indexOf("&" + name) + 4;
			if(start <= 4){
				this.name = infoHash;
			}else {
				end = link.indexOf("&", start);
				if (end <= start)
					end = link.length();
				this.name = link.substring(start, end);
				// URLDecoder turns "%20" and '+' into spaces, so "a+b%21" becomes "a b!".
				this.name = URLDecoder.decode(this.name, "UTF-8");
			}
			fileName = this.name;
		} catch (Exception e) {
			e.printStackTrace();
			// Any error here, including a failed decode, is reported as BadMagnetLinkException.
			throw new TorrentException.BadMagnetLinkException(e.getMessage());
		}
	}

	public static final Parcelable.Creator<Torrent> CREATOR = new Parcelable.Creator() {
        public Torrent createFromParcel(Parcel p) {
            return new Torrent(p);
        }

        public Torrent[] newArray(int size) {
            return new Torrent[size];
        }
    };

	/**
	 * Fields must be read in exactly the order writeToParcel writes them. The started flag travels
	 * as a single byte.
	 */
	public Torrent(Parcel p) {
		infoHash = p.readString();
		id = p.readInt();
		name = p.readString();
		downloaded = p.readLong();
		uploaded = p.readLong();
		totalSize = p.readLong();
		directory = p.readString();
		source = p.readString();
		resumeFile = p.readString();
		status = p.readInt();
		started = p.readByte() == 1;
		settingsFile = p.readString();
		fileName = p.readString();
		progress = p.readFloat();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int f) {
		p.writeString(infoHash);
		p.writeInt(id);
		p.writeString(name);
		p.writeLong(downloaded);
		p.writeLong(uploaded);
		p.writeLong(totalSize);
		p.writeString(directory);
		p.writeString(source);
		p.writeString(resumeFile);
		p.writeInt(status);
		p.writeByte((byte) (started ? 1 : 0));
		p.writeString(settingsFile);
		p.writeString(fileName);
		p.writeFloat(progress);
	}
	
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Torrent && infoHash.equals(((Torrent) obj).infoHash);
	}
	
	@Override
	public int hashCode() {
		return infoHash.hashCode();
	}
	
	@Override
	public String toString() {
		return name;
	}
}

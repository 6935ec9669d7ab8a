/*
 * Keeps ListItem records in the "data" table and downloads in the "torrents" table, through one
 * shared DatabaseHelper. queryRecords turns each row into a ListItem and decodes its bencoded
 * extra column into either a list of TorrentItem entries or a message string. The other methods
 * insert, update or delete single rows. One instance is shared through getInstance.
 */
package tormelin.torrdroid;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import crash.CrashLogger;

public final class TorrentStore {

    /**
     * Volatile so that a thread reading it outside the synchronized getInstance sees the fully
     * built store.
     */
    public static volatile TorrentStore instance;
    public final DatabaseHelper dbHelper;
    public Application application;

    public TorrentStore(Application application) {
        dbHelper = DatabaseHelper.getInstance(application);
        this.application = application;
    }

    /**
     * Only the first call's application is used; later arguments are ignored once the instance
     * exists.
     */
    public static synchronized TorrentStore getInstance(Application application) {
        // single shared instance
        if(instance == null) instance = new TorrentStore(application);
        return instance;
    }

    public final void deleteTorrent(String infoHash) {
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        final int deletedRows = writableDatabase.delete("torrents",  "infoHash = ?", new String[]{infoHash});
        // A zero count means no row had that infoHash; this is only logged, not thrown.
        if (deletedRows==0) CrashLogger.getInstance().log("could not delete infohash "+infoHash);
    }

    /**
     * Passing a null selection reads every row of "data"; selectionArgs fill the ? placeholders in
     * order.
     */
    public final ArrayList<ListItem> queryRecords(String selection, String[] selectionArgs) {
        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
        Cursor query =
                readableDatabase.query("data", null, selection, selectionArgs,
                        null, null, null);
        ArrayList<ListItem> newList = new ArrayList<>();
        if (query != null) {
            while (query.moveToNext()) {
                ListItem item = new ListItem();

                // Columns are read by position, so this depends on the column order of the "data"
                // table: 0 id, 1 keyword, 2 updateTime, 3 status, 4 active, 5 autoDownload, 6
                // downLimit, 7 fileType, 8 attemptCount, 9 extra.
                int id = query.getInt(0);
                item.id = id;
                String keyword = query.getString(1);
                item.keyword = keyword;
                int updateTime = query.getInt(2);
                item.updateTime = updateTime;
                int active = query.getInt(4);
                item.active = active != 0;
                int fileType = query.getInt(7);
                item.fileType = fileType;
                int downLimit = query.getInt(6);
                item.downLimit = downLimit;
                int attemptCount = query.getInt(8);
                item.attemptCount = attemptCount;
                // autoDownload is true only for a positive value once narrowed to a byte.
                byte autoDownload = (byte) query.getInt(5);
                item.autoDownload = autoDownload > 0;
                final String extra = query.getString(9);
                item.extra = extra;
                String status = query.getString(3);
                item.status = status;

                if (item.extra != null && !((String) item.extra).equals("")) {
                    Map<String, Object> m = null;
                    try {
                        // ISO-8859-1 maps each char from 0 to 255 to a single byte, giving the
                        // byte stream that the bencode decoder reads.
                        byte[] b = ((String) item.extra).getBytes(StandardCharsets.ISO_8859_1);
                        try {
                            m = (Map<String, Object>) Bencode.decode(new BufferedInputStream(new ByteArrayInputStream(b)));
                        } catch (TorrentException.BencodeException e) {
                            e.printStackTrace();
                        }
                        switch (m.get("type").toString()) {
                            case "torrents": {
                                final List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) m.get
                                        ("torrents");
                                item.extra = new ArrayList<TorrentItem>();
                                TorrentItem torrent;
                                // Each entry needs name, size and downloadUrl, and size must parse
                                // as a long, for example "1048576"; source may be absent.
                                for (HashMap<String, Object> t : list) {
                                    torrent = new TorrentItem(t.get("name").toString(), Long.parseLong(t.get("size").toString()), t.get
                                            ("downloadUrl").toString());
                                    torrent.source = (String) t.get("source");
                                    ((ArrayList<TorrentItem>) item.extra).add(torrent);
                                }
                                break;
                            }
                            case "message":
                                item.extra = m.get("message");
                                // A missing or empty message is stored as null rather than as an
                                // empty string.
                                if (item.extra == null || ((String) item.extra).isEmpty())
                                    item.extra = null;
                                break;
                            default: // unknown type
                                item.extra = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        item.extra = null;
                    }
                } else item.extra = null;
                // Inserting at index 0 reverses the cursor order: rows read as A, B, C come out as
                // C, B, A.
                newList.add(0, item);
            }
            query.close();
        }
        return newList;
    }

    public final long insertTorrent(DownloadItem torrent) {
        ContentValues cv = new ContentValues();
        cv.put("name", torrent.name);
        cv.put("directory", torrent.directory);
        cv.put("infoHash", torrent.infoHash);
        cv.put("metinfoName", torrent.source);
        cv.put("length", torrent.totalSize);
        cv.put("fileName", torrent.fileName);
        final SQLiteDatabase database = dbHelper.getWritableDatabase();
        // CONFLICT_IGNORE keeps an existing row that clashes with a constraint. The call then
        // returns -1, as it also does on error; otherwise it returns the new row ID.
        return database.insertWithOnConflict("torrents", null, cv,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    public final int updateRecord(ListItem item, ContentValues values) {
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        // Matches the _ID column against item.id and returns the number of changed rows, which is
        // 0 when no row matches.
        return writableDatabase.update("data", values, "_ID =?", new String[]{String.valueOf(item.id)});
    }
}

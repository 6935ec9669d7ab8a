/*
 * Imports a torrent from a URI on a background thread, records it and starts the download.
 * doInBackground picks a path by scheme. An http or https .torrent is downloaded and renamed after
 * its info hash. A magnet link builds the item from the URI text. A file or content URI is
 * bencode-decoded and rewritten under the SHA-1 of its info dictionary. Each item that gets that
 * far is inserted into TorrentStore, given a settings file and sent to DownloadService. The
 * outcome travels in resultCode to onPostExecute, which calls the callback and shows a message.
 */
package tormelin.torrdroid;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import crash.CrashLogger;

public class AddTorrentTask extends AsyncTask<Boolean, Void, DownloadItem> {
    public final AddTorrentCallback callback;
    public Application app;
    /**
     * Set in doInBackground and read in onPostExecute: 1 added, 2 invalid, 3 insert refused, 4 I/O
     * failure, 5 file or content import failed, 6 no free space, 7 file error. An unsupported
     * scheme returns without setting it, so it stays 0 and falls to the default message.
     */
    public int resultCode;
    /**
     * When non-null, this is saved under "source" in the torrent's settings file.
     */
    public String source;
    public final Uri uri;

    public AddTorrentTask(Uri uri, Activity activity, AddTorrentCallback torrentCallback, String torrentSource) {
        this.uri = uri;
        this.app = activity.getApplication();
        this.callback = torrentCallback;
        this.source = torrentSource;
    }

    @Override
    public final void onPreExecute() {
        // startsWith("http") matches both http and https, so only network imports show the
        // downloading toast.
        if (this.uri.getScheme().startsWith("http")) {
            Toast.makeText(this.app, R.string.toast_downloading_file, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public DownloadItem doInBackground(Boolean... params) {
        // 0 = https, 1 = http, 2 = magnet, 3 = file, 4 = content, -1 = unsupported
        int kind = 0;
        // True only when a first argument exists and is true; a null or empty argument list gives
        // false.
        boolean setDownloadFlags = params != null && params.length != 0 && params[0];
        DownloadItem torrent = null;
        File file = null;
        File tempFile = null;
        try {
            String scheme = this.uri.getScheme();
            switch (scheme) {
                case "file":
                    kind = 3;
                    break;
                case "http":
                    kind = 1;
                    break;
                case "https":
                    break;
                case "content":
                    kind = 4;
                    break;
                case "magnet":
                    kind = 2;
                    break;
                default:
                    kind = -1;
                    break;
            }
            // Rejects a URI before connecting when its last path segment does not end in
            // ".torrent", e.g. a last segment "get" fails.
            if (kind == 0 || kind == 1) {
                String lastPathSegment = this.uri.getLastPathSegment();
                if (lastPathSegment == null || !lastPathSegment.endsWith(".torrent")) {
                    throw new TorrentException.InvalidMetadataException();
                }
                URLConnection connection = AppUtils.openConnection2(this.uri.toString(), null);
                // Refuses a declared length over 8388608 bytes (8 MiB); a server that sends no
                // length gives -1 and passes.
                if (connection.getContentLength() > 8388608) {
                    throw new TorrentException.InvalidMetadataException();
                }
                // The body lands in a fixed "temp" file, which the IOException handler deletes; it
                // is renamed to "<hash>.torrent" only after the hash is read.
                tempFile = new File(this.app.getFilesDir(), "temp");
                AppUtils.copyStream(tempFile, connection.getInputStream());
                String hash = Bencode.infoHash(tempFile);
                file = new File(this.app.getFilesDir(), hash + ".torrent");
                tempFile.renameTo(file);
                torrent = new DownloadItem(this.app, file);
            } else if (kind == 2) {
                torrent = new DownloadItem(this.uri.toString(), this.app);
            } else if (kind == 3 || kind == 4) {
                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    // Content URIs are read through the ContentResolver. File URIs need a
                    // non-empty path, or the task ends with code 2.
                    if (scheme.equals("content")) {
                        inputStream = this.app.getContentResolver().openInputStream(this.uri);
                    } else {
                        String path = this.uri.getPath();
                        if (path == null || path.isEmpty()) {
                            this.resultCode = 2;
                            return null;
                        }
                        inputStream = new FileInputStream(new File(path));
                    }
                    // This throw is caught by the catch just below, not by the outer handler, so
                    // an oversized file ends with code 5.
                    if (inputStream.available() > 8388608) {
                        throw new TorrentException("Torrent file is too big");
                    }
                    // The torrent is decoded and re-encoded rather than copied, and its file name
                    // comes from the hash of the "info" dictionary alone.
                    Map map = (Map) Bencode.decode(new BufferedInputStream(inputStream));
                    String hash = Bencode.sha1Hex((Map) map.get("info"));
                    file = new File(this.app.getFilesDir(), hash + ".torrent");
                    fileOutputStream = new FileOutputStream(file);
                    fileOutputStream.write(Bencode.encode(map));
                    torrent = new DownloadItem(this.app, file);
                } catch (Exception e) {
                    e.printStackTrace();
                    this.resultCode = 5;
                    CrashLogger.getInstance().recordException(e);
                    CrashLogger.getInstance().log("112 : " + e.getClass().getName() + ", Uri = " + this.uri);
                    return null;
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                return null;
            }
            // A negative row id from the store leads to code 3 below.
            long rowId = TorrentStore.getInstance(this.app).insertTorrent(torrent);
            torrent.id = (int) rowId;
            if (torrent.id > -1) {
                // The map holds download_flags = 1 only when requested and the source when given;
                // an empty map is still encoded and written.
                HashMap hashMap = new HashMap();
                if (setDownloadFlags) {
                    hashMap.put("download_flags", 1);
                }
                String torrentSource = this.source;
                if (torrentSource != null) {
                    hashMap.put("source", torrentSource);
                }
                AppUtils.writeBytes(new File(torrent.settingsFile), Bencode.encode(hashMap));
                Application application = this.app;
                Intent intent = new Intent(application, DownloadService.class);
                intent.putExtra("downloadItem", torrent);
                application.startService(intent);
                this.resultCode = 1;
                return torrent;
            }
            this.resultCode = 3;
            return null;
        } catch (TorrentException e) {
            if (e instanceof TorrentException.NoFreeSpaceException) {
                this.resultCode = 6;
            } else if (e instanceof TorrentException.FileException) {
                this.resultCode = 7;
            } else {
                this.resultCode = 2;
                if (torrent != null) {
                    TorrentStore.getInstance(this.app).deleteTorrent(torrent.infoHash);
                }
                if (file != null && file.exists()) {
                    file.delete();
                }
            }
            e.printStackTrace();
            CrashLogger.getInstance().recordException(e);
            StringBuilder sb = new StringBuilder();
            sb.append("152 : ").append(e.getClass().getName());
            CrashLogger.getInstance().log(sb.append(", Uri = ").append(this.uri).toString());
            return null;
        } catch (IOException e) {
            this.resultCode = 4;
            e.printStackTrace();
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
            CrashLogger.getInstance().recordException(e);
            StringBuilder sb = new StringBuilder();
            sb.append("158 : ").append(e.getClass().getName());
            CrashLogger.getInstance().log(sb.append(", Uri = ").append(this.uri).toString());
            return null;
        }
    }

    @Override // android.os.AsyncTask
    public void onPostExecute(DownloadItem torrent) {
        this.callback.onTorrentReady(torrent);
        if (torrent != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("callback class = ").append(this.callback.getClass().getName());
            sb.append(", Uri = ").append(this.uri);
            sb.append(", hash = ").append(torrent.infoHash);
            CrashLogger.getInstance().log(sb.toString());
        }
        // Code 7 shows no toast and calls onFileError instead; 5, 0 and any unknown code share the
        // download-failed message.
        switch (this.resultCode) {
            case 1:
                Toast.makeText(this.app, R.string.toast_torrent_added, Toast.LENGTH_LONG).show();
                return;
            case 2:
                Toast.makeText(this.app, R.string.toast_invalid_torrent, Toast.LENGTH_LONG).show();
                return;
            case 3:
                Toast.makeText(this.app, R.string.toast_duplicate_torrent, Toast.LENGTH_LONG).show();
                return;
            case 4:
                Toast.makeText(this.app, R.string.toast_no_internet, Toast.LENGTH_LONG).show();
                return;
            case 5:
            default:
                Toast.makeText(this.app, R.string.toast_download_failed, Toast.LENGTH_LONG).show();
                return;
            case 6:
                Toast.makeText(this.app, R.string.no_free_space, Toast.LENGTH_LONG).show();
                return;
            case 7:
                this.callback.onFileError();
                return;
        }
    }

    /**
     * Runs on the main thread through onPostExecute: onTorrentReady after every run, onFileError
     * only for code 7.
     */
    public interface AddTorrentCallback {
        void onFileError();

        void onTorrentReady(DownloadItem torrent);
    }
}

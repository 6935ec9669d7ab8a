/*
 * Loads bencoded torrent data from a file or byte array into a native libtorrent torrent_info
 * through the JNI bindings, keeps it in an untyped field, and reads its file list and name from
 * it. The no-argument constructor leaves the field null, so it must be assigned before getFiles or
 * getName is called.
 */
package torrent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.libtorrent4j.swig.bdecode_node;
import org.libtorrent4j.swig.byte_vector;
import org.libtorrent4j.swig.error_code;
import org.libtorrent4j.swig.file_storage;
import org.libtorrent4j.swig.libtorrent_jni;
import org.libtorrent4j.swig.torrent_info;

import storage.FileBytes;
import storage.TorrentFiles;
import vectors.ByteVectors;

public final class TorrentMetadata {

    public Object torrentInfo;

    public TorrentMetadata() {
    }

    public TorrentMetadata(final File file) {
        FileInputStream inStream = null;
        final byte[] data;
        try {
            inStream = FileBytes.openInputStream(file);
            // Reads exactly file.length() bytes from the stream, so the file size decides how much
            // data is decoded.
            data = FileBytes.readBytes(inStream, file.length());
        } catch (final IOException e) {
            // Read failures surface as IllegalArgumentException, with the IOException kept as the
            // cause.
            throw new IllegalArgumentException("Can't decode data from file: " + file, e);
        } finally {
            if (inStream != null) {
                try {
                    // A failure while closing is ignored, because the data has already been read
                    // or an exception is already on its way out.
                    inStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        torrentInfo = parse(data);
    }

    // Decodes bencoded torrent data into a native torrent_info.
    public static torrent_info parse(final byte[] data) {
        final byte_vector encodedData = ByteVectors.toByteVector(data);
        final bdecode_node node = new bdecode_node();
        final error_code ec = new error_code();
        if (libtorrent_jni.bdecode_node_bdecode(encodedData.swigCPtr, encodedData, node.swigCPtr, node,
                ec.swigCPtr, ec) != 0) {
            throw new IllegalArgumentException("Can't decode data: " + ec.a());
        }
        // Resets the error code after a successful bdecode, so the check below reflects only the
        // torrent_info construction.
        libtorrent_jni.error_code_clear(ec.swigCPtr, ec);
        // Following the SWIG convention, true makes this Java wrapper own the native object.
        final torrent_info ti = new torrent_info(libtorrent_jni.new_torrent_info__SWIG_2(node.swigCPtr, node,
                ec.swigCPtr, ec), true);
        // Empties the native copy of the input as soon as construction returns, before the error
        // check, so it is cleared on both success and failure.
        encodedData.clear();
        if (libtorrent_jni.error_code_value(ec.swigCPtr, ec) != 0) {
            throw new IllegalArgumentException("Can't decode data: " + ec.a());
        }
        return ti;
    }

    public final TorrentFiles getFiles() {
        final torrent_info info = (torrent_info) torrentInfo;
        final file_storage files = new file_storage(libtorrent_jni.torrent_info_files(info.swigCPtr, info));
        return new TorrentFiles(files, info);
    }

    public final String getName() {
        final torrent_info info = (torrent_info) torrentInfo;
        return libtorrent_jni.torrent_info_name(info.swigCPtr, info);
    }
}

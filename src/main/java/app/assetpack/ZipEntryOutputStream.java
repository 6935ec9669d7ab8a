/*
 * OutputStream that splits a ZIP byte stream as it arrives. HeaderBuffer parses each entry header,
 * and stored (method 0) file entries are written to files under outputDir. Headers, compressed
 * entry data and everything from the central directory onward go to the ZipEntryListener. When
 * remainingBytes and writtenBytes are both zero, the next bytes are expected to be a header.
 */
package app.assetpack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ZipEntryOutputStream extends OutputStream {
    public final HeaderBuffer parser = new HeaderBuffer();
    public final ZipEntryListener listener;

    public final File outputDir;

    public ZipEntryHeader currentEntry;
    public long remainingBytes;
    public long writtenBytes;

    public FileOutputStream currentFile;

    public ZipEntryOutputStream(File outputDir, ZipEntryListener listener) {
        this.outputDir = outputDir;
        this.listener = listener;
    }

    /**
     * Resolves an entry name against dir and throws IOException when its canonical path falls
     * outside dir, so a name such as "../x" is rejected.
     */
    private static File resolveEntryFile(File dir, String name) throws IOException {
        File file = new File(dir, name);
        String basePath = dir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            // Appending the separator makes a sibling such as "/data/out2" fail the prefix test
            // for "/data/out".
            basePath += File.separator;
        }
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Entry name is outside of the output directory: " + name);
        }
        return file;
    }

    public void write(int b) throws IOException {
        // Single bytes go through the array overload, so every write shares one parsing path.
        this.write(new byte[]{(byte) b}, 0, 1);
    }

    public void write(byte[] bytes) throws IOException {
        this.write(bytes, 0, bytes.length);
    }

    public void write(byte[] bytes, int offset, int length) throws IOException {
        // Stored entries go to files on disk; headers, compressed data and the trailing
        // archive data are forwarded to the listener.
        while (length > 0) {
            int written;
            if (this.remainingBytes == 0L && this.writtenBytes == 0L) {
                int consumed = this.parser.parse(bytes, offset, length);
                // On -1 the call returns without changing this stream's fields, so the next write
                // starts by parsing a header again.
                if (consumed == -1) {
                    return;
                }

                offset += consumed;
                length -= consumed;
                this.currentEntry = this.parser.getHeader();
                if (this.currentEntry.isCentralDirectory) {
                    this.remainingBytes = 0L;
                    this.listener.writeHeader(this.currentEntry.headerBytes.length, this.currentEntry.headerBytes);
                    // Once writtenBytes is nonzero it is never reset, so no further headers are
                    // parsed and every later byte is appended to the listener from this point on.
                    this.writtenBytes = (long) this.currentEntry.headerBytes.length;
                } else if (this.currentEntry.compressionMethod == 0 && (this.currentEntry.name == null || !this.currentEntry.name.endsWith("/"))) {
                    this.listener.startFile(this.currentEntry.headerBytes);
                    File file = resolveEntryFile(this.outputDir, this.currentEntry.name);
                    file.getParentFile().mkdirs();
                    this.remainingBytes = this.currentEntry.size;
                    // A zero-size stored entry still gets its file created: the copy below writes
                    // 0 bytes, remainingBytes is 0 and the file is closed at once.
                    this.currentFile = new FileOutputStream(file);
                } else {
                    this.listener.writeHeader(this.currentEntry.headerBytes.length, this.currentEntry.headerBytes);
                    this.remainingBytes = this.currentEntry.size;
                }
            }

            if (this.currentEntry.name == null || !this.currentEntry.name.endsWith("/")) {
                if (this.currentEntry.isCentralDirectory) {
                    this.listener.writeAt(this.writtenBytes, bytes, offset, length);
                    this.writtenBytes += (long) length;
                    written = length;
                } else if (this.currentEntry.compressionMethod == 0) {
                    // The copy stops at the entry boundary, and the rest of the input goes to the
                    // parser as the next header on the next loop pass.
                    written = (int) Math.min((long) length, this.remainingBytes);
                    this.currentFile.write(bytes, offset, written);
                    this.remainingBytes -= (long) written;
                    if (this.remainingBytes == 0L) {
                        this.currentFile.close();
                    }
                } else {
                    written = (int) Math.min((long) length, this.remainingBytes);
                    // The position counts from the start of the header. With a 30-byte header and
                    // size 100, the first data byte goes to 30, and after 40 bytes are written the
                    // next lands at 70.
                    this.listener.writeAt((long) this.currentEntry.headerBytes.length + this.currentEntry.size - this.remainingBytes, bytes, offset, written);
                    this.remainingBytes -= (long) written;
                }

                offset += written;
                length -= written;
            }
        }

    }
}

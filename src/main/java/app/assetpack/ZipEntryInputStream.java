/*
 * Reads a ZIP archive front to back as a stream, one local entry at a time, with no seeking.
 * nextEntry parses the next header into headerBuffer and sets remainingBytes to that entry's size.
 * read then returns only that entry's bytes and -1 at its end. Callers therefore alternate
 * nextEntry and read until the central directory or the end of input is reached.
 */
package app.assetpack;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class ZipEntryInputStream extends FilterInputStream {
    public byte[] buffer;
    public boolean eof;
    public final HeaderBuffer headerBuffer;
    public boolean atCentralDirectory = false;
    public long remainingBytes;

    public ZipEntryInputStream(InputStream inputStream) {
        super(inputStream);
        HeaderBuffer headerBuffer = new HeaderBuffer();
        this.headerBuffer = headerBuffer;
        this.buffer = new byte[4096];
        this.eof = false;
    }

    public final ZipEntryHeader nextEntry() throws IOException {
        // Skip whatever is left of the current entry first.
        if (this.remainingBytes > 0) {
            // The loop ends because read returns -1 once remainingBytes reaches 0.
            do {
            } while (read(this.buffer, 0, this.buffer.length) != -1);
        }
        if (this.eof || this.atCentralDirectory) {
            return new ZipEntryHeader(-1, -1L, null, false, false, null);
        }
        // 30 is the fixed size of a ZIP local file header.
        if (!fillHeader(30)) {
            this.eof = true;
            return this.headerBuffer.parse();
        }
        ZipEntryHeader header = this.headerBuffer.parse();
        if (header.centralDirectory) {
            this.atCentralDirectory = true;
            return header;
        }
        // 0xFFFFFFFF in the size field is the ZIP64 marker, meaning the real size is stored
        // elsewhere, so such entries are refused.
        if (header.size == 4294967295L) {
            throw new ExtractionException("Files bigger than 4GiB are not supported.");
        }
        int i = this.headerBuffer.headerLength - 30;
        long j = i;
        int length = this.buffer.length;
        if (j > length) {
            // Doubles the buffer until the variable part fits; e.g. 4096 with 10000 bytes needed
            // grows to 8192, then 16384.
            int i2 = length + length;
            while (i2 < j) {
                i2 += i2;
            }
            this.buffer = Arrays.copyOf(this.buffer, i2);
        }
        if (!fillHeader(i)) {
            this.eof = true;
            return this.headerBuffer.parse();
        }
        ZipEntryHeader entryHeader = this.headerBuffer.parse();
        this.remainingBytes = entryHeader.size;
        return entryHeader;
    }

    public final boolean fillHeader(int i) throws IOException {
        // Tries at most two reads. For 30 bytes, a first read of 12 is followed by one read of 18
        // at offset 12; if that second read is short, only the first 12 bytes are appended and the
        // method returns false.
        int bytesRead = Math.max(0, super.read(this.buffer, 0, i));
        if (bytesRead != i) {
            int i2 = i - bytesRead;
            if (Math.max(0, super.read(this.buffer, bytesRead, i2)) != i2) {
                this.headerBuffer.append(this.buffer, 0, bytesRead);
                return false;
            }
        }
        this.headerBuffer.append(this.buffer, 0, i);
        return true;
    }

    @Override // java.io.FilterInputStream, java.io.InputStream
    public final int read(byte[] bArr) throws IOException {
        return read(bArr, 0, bArr.length);
    }

    @Override // java.io.FilterInputStream, java.io.InputStream
    public final int read(byte[] bArr, int i, int i2) throws IOException {
        long j = this.remainingBytes;
        if (j <= 0 || this.eof) {
            return -1;
        }
        // Caps the request at the bytes left in the entry, so reads never run into the next
        // header.
        int read = super.read(bArr, i, (int) Math.min(j, i2));
        int bytesRead = Math.max(0, read);
        this.remainingBytes -= bytesRead;
        if (bytesRead == 0) {
            // A zero or -1 from the underlying stream marks the end; this call returns 0, and
            // later calls return -1.
            this.eof = true;
        }
        return bytesRead;
    }
}

/*
 * Builds the fixed 68-byte outgoing BitTorrent handshake and checks a received one by finding its
 * 20-byte hash after the variable-length protocol string and comparing it with an expected value;
 * failures are reported with the nested HandshakeException.
 */
package tormelin.torrdroid;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import unnamed.PeerDefaults;
import unnamed.TorrentClient;

public class Handshake {

    byte[] infoHash;

    public Handshake(byte[] infoHash) {
        this.infoHash = infoHash;
    }

    public ByteBuffer toByteBuffer() {
        try {
            // 68 bytes = 1 length byte + 19 protocol bytes + 8 reserved bytes + 20 hash bytes + 20
            // peer id bytes, so both arrays must be exactly 20 bytes long to fill it.
            ByteBuffer buffer = ByteBuffer.allocate(68);
            byte[] protocol = "BitTorrent protocol".getBytes("ISO-8859-1");
            byte[] reservedBytes = new byte[8];
            if (TorrentClient.extensionsEnabled) {
                reservedBytes[5] |= 0x10; //enable ext messages
            }
            buffer.put((byte) 19).put(protocol).put(reservedBytes).put(infoHash).put(PeerDefaults.peerId);
            buffer.flip();
            return buffer;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean verify(byte[] src, byte[] expectedHash) {
        int idx = src[0]; //length of BitTorrent protocol
        byte[] hash = new byte[20];
        // With src[0] = 19 the hash starts at index 19 + 9 = 28, and the message must be 49 + 19 =
        // 68 bytes long.
        System.arraycopy(src, idx + 9, hash, 0, hash.length); //8 reserved bytes + offset at idx+1
        boolean length = src.length == 49 + idx;
        return Arrays.equals(expectedHash, hash) && length;

    }

    public static class HandshakeException extends Exception {
        static String defaultMessage = "Handshake failed";

        public HandshakeException() {
            super(defaultMessage);
        }

        public HandshakeException(String message) {
            super(message);
        }
    }
}

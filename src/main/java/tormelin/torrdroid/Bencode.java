/*
 * Converts between bencoded bytes and plain Java values, and computes a torrent's info hash. write
 * walks a value recursively into a byte buffer, and encode wraps it. decode reads one value per
 * call from a stream, recursing for lists and dictionaries, and returns null for a closing 'e'.
 * infoHash decodes a torrent file, takes its info dictionary, re-encodes it through encode and
 * hashes the bytes with sha1Hex. Strings pass through ISO-8859-1 in both directions, so each char
 * is one byte and binary fields survive a round trip.
 */
package tormelin.torrdroid;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Bencode format is a very simple format used by BitTorrent
 * <p>
 * Strings are length-prefixed base ten followed by a colon and the string. For example 4:spam corresponds to 'spam'.
 * Integers are represented by an 'i' followed by the number in base 10 followed by an 'e'. For example i3e corresponds to 3 and i-3e corresponds to -3.
 * Lists are encoded as an 'l' followed by their elements (also bencoded) followed by an 'e'. For example l4:spami3ee corresponds to ['spam', 3].
 * Dictionaries are encoded as a 'd' followed by a list of alternating keys and their corresponding values followed by an 'e'. For example, d3:cow3:moo4:spam4:eggse corresponds to {'cow': 'moo', 'spam': 'eggs'} and d4:spaml1:a1:bee corresponds to {'spam': ['a', 'b']}. Keys are written in sorted order.
 * The BNF is:
 * <p>
 * <pre>{@code
 * string: number `:` <number chars>
 * number: (digit1-9)(digit)*
 * <p>
 * integer: "i" number "e"
 * <p>
 * list: "l" *bencodedValue "e"
 * dict: "d" (bencodedString bencodedValue)* "e"
 * bencodedValue: string / integer / list / dict
 * }</pre>
 */

public final class Bencode {
    /**
     * Appends the bencoding of value to outputStream, recursing into maps and lists. An
     * unsupported type anywhere inside aborts the whole write with a BencodeException, after the
     * bytes before it were already written.
     */
    public static void write(Object value, ByteArrayOutputStream outputStream) throws TorrentException.BencodeException {
        try {

            if (value instanceof String) {
                // ISO-8859-1 gives one byte per char, so the length prefix counts bytes; for
                // example "spam" becomes 4:spam.
                byte[] data = ((String) value).getBytes(StandardCharsets.ISO_8859_1);
                outputStream.write(String.valueOf(data.length).getBytes(StandardCharsets.ISO_8859_1));
                outputStream.write(':');
                outputStream.write(data);
            } else if (value instanceof Long || value instanceof Integer || value instanceof Float || value instanceof Double) {
                // The number's decimal text goes between i and e; for example -3 becomes i-3e.
                byte[] data = String.valueOf(value).getBytes(StandardCharsets.ISO_8859_1);
                outputStream.write('i');
                outputStream.write(data);
                outputStream.write('e');
            } else if (value instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) value;
                // Copying into a TreeMap sorts the keys in natural String order, as bencoded
                // dictionaries require; the cast assumes every key is a String.
                map = new TreeMap<>(map); /*TreeMap is Sorted*/

                outputStream.write('d');
                for (Map.Entry<String, Object> e : map.entrySet()) {
                    write(e.getKey(), outputStream);
                    write(e.getValue(), outputStream);
                }
                outputStream.write('e');

            } else if (value instanceof List) {
                List<Object> list = (List<Object>) value;
                outputStream.write('l');

                for (Object o : list) {
                    write(o, outputStream);
                }
                outputStream.write('e');
            } else {
                // Null values also end up here, because instanceof is false for null.
                throw new TorrentException.BencodeException("object type doesn't belong to bencoded types");
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw new TorrentException.BencodeException("couldn't bencode String");
        }
    }


    public static byte[] encode(Object value) throws TorrentException.BencodeException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Each call builds a fresh buffer, so the returned array holds exactly one encoded value.
        write(value, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    public static String infoHash(File file) throws TorrentException.BencodeException {
        try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
            // The top-level value must be a dictionary. A missing info key yields null, which
            // encode rejects. Any failure, including a ClassCastException, is rewrapped below as a
            // BencodeException.
            Map<String, Object> infoMap = (Map<String, Object>) ((Map<String, Object>) decode(inputStream)).get("info");

            String infoHash = sha1Hex(infoMap);
            if (infoHash == null) throw new TorrentException.BencodeException("Invalid torrent");
            return infoHash;
        } catch (Exception e) {
            // Only the message is kept, so the original exception type and stack trace are
            // dropped.
            throw new TorrentException.BencodeException(e.getMessage());
        }
    }

    public static String sha1Hex(Map<String, Object> infoMap) throws TorrentException.BencodeException {
        byte[] hash = null;
        byte[] data = Bencode.encode(infoMap);
        synchronized (Bencode.class) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                digest.update(data);
                hash = digest.digest();
                digest.reset();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        // hash stays null only when SHA-1 is unavailable; that case is reported here rather than
        // in the catch.
        if (hash == null) throw new TorrentException.BencodeException("No Such algorithm sha1");
        return AppUtils.toHex(hash);
    }

    /**
     * Reads exactly one value from the stream's current position. Callers loop on it and treat a
     * null return as the end marker of the enclosing list or dictionary.
     */
    public static Serializable decode(BufferedInputStream inputStream) throws TorrentException.BencodeException {
        try {
            char c = (char) inputStream.read();

            switch (c) {
                case 'i':
                    boolean neg = false;
                    long bencInt = 0;
                    while (true) {
                        c = (char) inputStream.read();
                        if (c == 'e' || inputStream.available() <= 0) break;
                        // Digits accumulate in base ten. For i-42e, '-' sets neg, then 4 gives 4
                        // and 2 gives 42, and -42 is returned.
                        if (c > '/' && c < ':') bencInt = bencInt * 10 + (c - '0');
                        else if (c == '-') neg = true;
                        else
                            throw new TorrentException.BencodeException("Invalid character " + c + " while available =" + inputStream.available());

                    }
                    if (neg) return -bencInt;
                    return bencInt;
                case 'l':
                    List<Serializable> list = new ArrayList<>();
                    while (true) {
                        Serializable val = decode(inputStream);
                        // A null here means the list's own closing e was consumed.
                        if (val == null) break;
                        list.add(val);
                    }
                    return (Serializable) list;

                case 'd':
                    Map<Serializable, Serializable> map = new HashMap<Serializable, Serializable>();

                    while (true) {
                        Serializable key = decode(inputStream);
                        // A null key is the dictionary's closing e. A null value right after a key
                        // means the dictionary ended in the middle of a pair, which is rejected.
                        if (key == null) break;
                        Serializable value = decode(inputStream);
                        if (value == null)
                            throw new TorrentException.BencodeException("bytes available =" + inputStream.available());
                        map.put(key, value);
                    }
                    return (Serializable) map;
                case 'e':
                    // End marker for the innermost open list or dictionary; at the top level it
                    // makes decode return null.
                    return null;

                default:
                    if (c >= '0' && c <= '9') {
                        // A string starts with its decimal byte length, and the first digit was
                        // already read as the switch character.
                        int bencStrLen = c - '0';
                        while (true) {
                            c = (char) inputStream.read();
                            if (c == ':') break;
                            else if (c < '0' || c > '9')
                                throw new TorrentException.BencodeException("Unexpected character " + c + " while available =" + inputStream.available());
                            // Checks before multiplying that bencStrLen * 10 + digit stays within
                            // Integer.MAX_VALUE, so an oversized prefix fails instead of wrapping
                            // to a negative length.
                            if (bencStrLen > (Integer.MAX_VALUE - (c - '0')) / 10)
                                throw new TorrentException.BencodeException("String length too large while available =" + inputStream.available());
                            bencStrLen = bencStrLen * 10 + (c - '0');

                        }
                        // The whole body must be available. For example, 10:spam with only 4 bytes
                        // left is rejected before the array is allocated.
                        if (bencStrLen > inputStream.available())
                            throw new TorrentException.BencodeException("bytes available =" + inputStream.available());
                        byte[] bytes = new byte[bencStrLen];
                        // A single read must fill the array; a short read is treated as an error,
                        // not retried.
                        int count = inputStream.read(bytes);
                        if (count != bencStrLen)
                            throw new TorrentException.BencodeException("bytes available =" + inputStream.available());

                        return new String(bytes, StandardCharsets.ISO_8859_1);
                    }
                    throw new TorrentException.BencodeException("Invalid character " + c + " while available =" + inputStream.available());
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw new TorrentException.BencodeException();
        }
    }

    /**
     * Decodes the first value in a file. A BencodeException is rethrown, while other I/O failures
     * are logged and yield null.
     */
    public static Serializable decodeFile(File file) throws TorrentException.BencodeException {
        try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {

            return decode(inputStream);
        } catch (TorrentException.BencodeException | IOException e) {
            e.printStackTrace();
            if (e instanceof TorrentException.BencodeException) throw ((TorrentException.BencodeException) e);
            return null;
        }


    }
}

/*
 * Defines a checked exception hierarchy for torrent errors. Each subclass supplies a fixed default
 * message when it is built without one. Catching TorrentException covers all of them, and
 * NoFreeSpaceException extends FileException, so a handler for file errors also receives it.
 */
package tormelin.torrdroid;

public class TorrentException extends Exception {

    /**
     * Built this way, getMessage returns null. Every subclass's no-argument constructor passes a
     * message instead.
     */
    public TorrentException() {}

    public TorrentException(String message) {
        super(message);
    }

    public static class FileException extends TorrentException {
        public FileException() {
            super("invalid File Path");
        }

        public FileException(String message) {
            super(message);
        }
    }

    public static class BadMagnetLinkException extends TorrentException {
        public BadMagnetLinkException() {
            super("Bad Magnet Link");
        }

        public BadMagnetLinkException(String message) {
            super(message);
        }
    }

    public static class InvalidMetadataException extends TorrentException {
        public InvalidMetadataException() {
            super("Invalid metadata");
        }

        public InvalidMetadataException(String message) {
            super(message);
        }
    }

    public static class BencodeException extends TorrentException {

        public BencodeException() {
            super("Bencode Exception");
        }

        public BencodeException(String message) {
            super(message);
        }

    }

    public static class NoFreeSpaceException extends FileException {
        public NoFreeSpaceException() {
            super("No free space available");
        }

        /**
         * The int argument is ignored, and the result is the same as with the no-argument
         * constructor.
         */
        public NoFreeSpaceException(final int i) {
            this();
        }
    }

    public static class UnexpectedValueException extends TorrentException {
        public UnexpectedValueException() {
            super("Unexpected error");
        }

        public UnexpectedValueException(String message){
            super(message);
        }
    }

    /**
     * It has only a no-argument constructor, so every instance carries the same message.
     */
    public static class HandshakeException extends TorrentException {
        public HandshakeException() {
            super("Invalid handshake message");
        }
    }
}

/*
 * Maps a spinner position to a type name: 1 gives audio, 2 video, 3 ebook and 4 software, and any
 * other value, such as 0 or 5, gives other.
 */
package core;

/**
 * Names of the file-type options (the position in the file-type spinner).
 */
public final class FilePathResolver {
    public static String getFileTypeName(int fileType) {
        return fileType == 1 ? "audio" : fileType == 2 ? "video" : fileType == 3 ? "ebook" : fileType == 4 ? "software" : "other";
    }
}

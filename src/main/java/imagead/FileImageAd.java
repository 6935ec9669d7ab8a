/*
 * Decodes the file into a bitmap once, in the constructor, and then serves that bitmap and the
 * given url unchanged.
 */
package imagead;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * An image ad read from a cached file. A missing or unreadable file gives a null image.
 */
public final class FileImageAd implements ImageAd {

    public final String url;
    public final Bitmap image;

    public FileImageAd(Context context, String url, File file) {
        this.url = url;
        // Decoding runs on the calling thread, so a large file slows down whoever builds the ad.
        this.image = BitmapFactory.decodeFile(file.getPath());
    }

    @Override
    public Bitmap getImage() {
        return image;
    }

    @Override
    public String getUrl() {
        return url;
    }
}

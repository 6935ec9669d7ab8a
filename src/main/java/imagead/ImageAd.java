/*
 * The value that ImageAdCallback.onAdLoaded receives: an image together with the address it leads
 * to.
 */
package imagead;

import android.graphics.Bitmap;

/**
 * An ad that is one image and the address it opens.
 */
public interface ImageAd {

    Bitmap getImage();

    String getUrl();
}

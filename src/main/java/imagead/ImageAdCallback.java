/*
 * Receives an image ad source's outcome: either the loaded ad, or a failure that comes with no
 * details.
 */
package imagead;

public interface ImageAdCallback {

    void onAdLoaded(ImageAd ad);

    void onAdFailed();
}

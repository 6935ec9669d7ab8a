/*
 * requestAd reports its result through the given callback instead of returning a value.
 */
package imagead;

/**
 * Where image ads come from.
 */
public interface ImageAdSource {

    void requestAd(ImageAdCallback callback);
}

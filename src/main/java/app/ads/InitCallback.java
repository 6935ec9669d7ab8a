/*
 * A single-method callback that an ad provider's initialize method calls once it is done.
 */
package app.ads;

/**
 * Told once a provider has set up its network.
 */
public interface InitCallback {

    void onInitialized();
}

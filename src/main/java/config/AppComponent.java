/*
 * Exposes one ConfigStore through a static instance, so any code can reach the remote settings.
 */
package config;

import config.ConfigStore;

/**
 * The app-wide holder of the remote settings store. MyApplication creates it once.
 */
public final class AppComponent {

    public static AppComponent instance;

    public final ConfigStore config;

    public AppComponent(ConfigStore config, int kind) {
        this.config = config;
    }
}

/*
 * Passes the mode unchanged to AppCompatDelegate, which sets it as the default night mode for the
 * whole app.
 */
package appcompat;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Applies the theme setting: 1 light, 2 dark, -1 follow the system, 3 follow battery saver.
 */
public final class ThemeHelper {

    public static void applyTheme(int mode) {
        AppCompatDelegate.setDefaultNightMode(mode);
    }
}

/*
 * Stores only the application context, so passing an activity here never keeps that activity
 * alive.
 */
package measurement;

import android.content.Context;

/**
 * Holds the application context from which the analytics client is made.
 */
public final class AssetLoader {

    public final Context context;

    public AssetLoader(Context context) {
        this.context = context.getApplicationContext();
    }
}

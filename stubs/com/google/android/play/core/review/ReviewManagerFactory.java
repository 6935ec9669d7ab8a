// Stand-in for Play's in-app review service (a store service, not rebuilt): creates the manager.
package com.google.android.play.core.review;

import android.content.Context;

public final class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}

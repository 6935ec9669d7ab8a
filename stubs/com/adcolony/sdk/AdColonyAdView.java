// Stand-in for the AdColony SDK's banner view; the stand-in never fills a request, so none is made.
package com.adcolony.sdk;

import android.content.Context;
import android.widget.FrameLayout;

public class AdColonyAdView extends FrameLayout {

    AdColonyAdView(Context context) {
        super(context);
    }

    /**
     * Frees nothing and just returns true.
     */
    public boolean destroy() {
        return true;
    }
}

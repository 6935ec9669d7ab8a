/*
 * Holds the settings every network provider shares, copied once from a self-typed Builder: the
 * activity, ad container, three optional ids, an enabled flag and a Handler. Callers fill the
 * builder's public fields and then call create(), which supplies a default Handler before the
 * subclass's build() constructs the provider.
 */
package app.ads;

import android.os.Handler;
import android.view.ViewGroup;

import base.BaseActivity;

public abstract class AdProviderBase implements AdProvider {

    public final String zoneId;
    public final String placementId;
    public final String adUnitId;
    public final ViewGroup container;
    public final BaseActivity activity;
    public final Handler handler;
    public final boolean adEnabled;

    public AdProviderBase(Builder<?> builder) {
        this.activity = builder.activity;
        this.container = builder.container;
        this.placementId = builder.placementId;
        this.adUnitId = builder.adUnitId;
        this.zoneId = builder.zoneId;
        this.adEnabled = builder.adEnabled;
        this.handler = builder.handler;
    }

    public static abstract class Builder<T extends Builder<T>> {

        public final BaseActivity activity;
        public final ViewGroup container;

        public Handler handler;
        public String placementId;
        public String adUnitId;
        public String zoneId;
        public boolean adEnabled;

        public Builder(BaseActivity activity, ViewGroup container) {
            super();

            this.activity = activity;
            this.container = container;
        }

        public abstract AdProviderBase build();

        public AdProviderBase create() {
            // new Handler() binds to the calling thread's Looper, so create() must run on a thread
            // that has one, such as the main thread.
            if (handler == null) {
                handler = new Handler();
            }
            return build();
        }
    }
}

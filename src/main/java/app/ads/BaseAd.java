/*
 * Base of all ad kinds, holding the activity and Handler an ad works with and a reusable retry
 * task. scheduleTimeout posts loadAd again after 20 seconds while the activity is alive. release
 * cancels that task and drops the activity, which also stops any later scheduling. Subclasses
 * supply loading and a class name used in impression logging.
 */
package app.ads;

import android.os.Bundle;
import android.os.Handler;

import com.google.firebase.perf.metrics.Trace;

import analytics.AnalyticsTracker;
import base.BaseActivity;

public abstract class BaseAd {

    public final Handler handler;
    public BaseActivity activity;
    public Runnable timeoutTask;

    public Trace trace;

    public BaseAd(Params params) {
        this.handler = params.handler;
        this.activity = params.activity;
    }

    public void release() {
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
        activity = null;
    }

    public final boolean isActivityAlive() {
        return activity != null && !activity.isFinishing();
    }

    public abstract void loadAd();

    public abstract String getAdClassName();

    public void logImpression() {
        Bundle extras = new Bundle();
        extras.putString("className", getAdClassName());
        extras.putString("network", null);
        AnalyticsTracker.instance.logEvent("ad_impression", extras);
    }

    public void scheduleTimeout() {
        if (!isActivityAlive()) {
            return;
        }
        // The task is created once and reused so that release can cancel it with removeCallbacks.
        // loadAd dispatches on this ad, so a waterfall retries its whole chain.
        if (timeoutTask == null) {
            timeoutTask = this::loadAd;
        }
        handler.postDelayed(timeoutTask, 20 * 1000);
    }

    public final void finishTrace(boolean success) {
        trace.putMetric("success", success ? 1L : 0L);
        trace.stop();
        trace = null;
    }

    public static class Params {

        public Handler handler;
        public BaseActivity activity;

        public Params(Handler handler, BaseActivity activity) {
            this.handler = handler;
            this.activity = activity;
        }
    }
}

/*
 * Gates the SDK's log calls on one process-wide switch that starts undecided, can be set from a
 * boolean resource or through enable, and reads as off until set. Each level method and logChunked
 * return early through isEnabled when the switch is off.
 */
package com.elviza.android.ads;

import util.MessageBuilder;

import android.content.Context;

public final class ChocolateLogger {
    public static final String TAG = "ChocSDK:";
    /**
     * null means not decided yet. initFromResources only acts while it is null, so an earlier
     * enable() call takes precedence over the resource.
     */
    private static Boolean enabled = null;

    private ChocolateLogger() {

    }

    /**
     * Reads the resource once. If it throws, or the context or resources are null, enabled stays
     * null, so a later call tries again.
     */
    public static void initFromResources(final Context applicationContext) {
        if (enabled != null) {
            return;
        }
        try {
            if (applicationContext != null) {
                if (applicationContext.getResources() != null) {
                    enabled = applicationContext.getResources().getBoolean(R.bool.enable_vdopia_logs);
                }
            }
        } catch (Exception ex) {
            MessageBuilder.logFailure("Could not enable logger: ", ex, TAG);
        }
    }

    /**
     * @hide
     */
    public static void enable(boolean enable) {
        // Any explicit value, including false, also stops later initFromResources calls from
        // changing it.
        ChocolateLogger.enabled = enable;
    }

    /**
     * @hide
     */
    public static void logChunked(String tag, String msg, int chunkSize) {
        if (!isEnabled()) {
            return;
        }

        // Walks the message in chunkSize steps. For example, a length of 10 with a chunkSize of 4
        // takes [0,4) and [4,8); then 2 remaining is below 4, so the tail from 8 is taken and the
        // loop ends.
        int length = msg.length();
        int count = 0;
        while (length > 0)
        {
            if (chunkSize > length) {
                msg.substring(count);
                break;
            } else {
                msg.substring(count, count+chunkSize);
                length -= chunkSize;
                count += chunkSize;
            }
        }
    }

    private static boolean isEnabled() {
        // A null-safe unboxing: an undecided switch counts as disabled.
        return enabled != null && enabled;
    }

    /**
     * @hide
     */
    public static void d(String tag, String msg) {
        if (!isEnabled()) {
            return;
        }
    }

    public static void d(String tag, String msg, Throwable t) {
        if (!isEnabled()) {
            return;
        }
    }

    public static void e(String tag, String msg) {
        if (!isEnabled()) {
            return;
        }
    }

    /**
     * @hide
     */
    public static void e(String tag, String msg, Throwable t) {
        if (!isEnabled()) {
            return;
        }
    }

    public static void i(String tag, String msg) {
        if (!isEnabled()) {
            return;
        }
    }

    public static void i(String tag, String msg, Throwable t) {
        if (!isEnabled()) {
            return;
        }
    }

    public static void info(String tag, Throwable t) {
        if (!isEnabled()) {
            return;
        }
    }

    public static void v(String tag, String msg) {
        if (!isEnabled()) {
            return;
        }
    }

    public static void v(String tag, String msg, Throwable t) {
        if (!isEnabled()) {
            return;
        }
    }

    public static void w(String tag, String msg) {
        if (!isEnabled()) {
            return;
        }
    }

    /**
     * @hide
     */
    public static void w(String tag, String msg, Throwable t) {
        if (!isEnabled()) {
            return;
        }
    }
}

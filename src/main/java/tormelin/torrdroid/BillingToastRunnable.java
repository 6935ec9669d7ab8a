/*
 * A Runnable that shows a message dialog on the billing helper's activity; the string resource msg
 * is resolved only when it runs, using that activity.
 */
package tormelin.torrdroid;

import android.content.Context;

/**
 * Shows a message dialog with the given string resource.
 */
public final class BillingToastRunnable implements Runnable {
    public final BillingHelper helper;
    public final int msg;

    public BillingToastRunnable(final BillingHelper helper, final int msg) {
        this.helper = helper;
        this.msg = msg;
    }

    @Override
    public void run() {
        Context context = helper.activity;
        AppUtils.buildMessageDialog(context, context.getString(msg));
    }

}

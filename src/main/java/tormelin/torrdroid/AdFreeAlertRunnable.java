/*
 * Posted as a Runnable, it shows an alert saying whether ad-free mode was switched on or off. The
 * OK button has no handler of its own, so it only closes the dialog, and closing it in any way
 * reaches RecreateOnDismissListener.
 */
package tormelin.torrdroid;

import androidx.appcompat.app.AlertDialog;

/**
 * A simple {@link Runnable} to display the alert dialog when ad-free purchase is activated or deactivated.
 */

public final class AdFreeAlertRunnable implements Runnable {
    public final boolean activated;
    public final MainActivity activity;

    public AdFreeAlertRunnable(final MainActivity a, final boolean activated) {
        this.activated = activated;
        activity = a;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The activated flag picks the message: true for activated, false for deactivated.
        builder.setMessage(activated ? R.string.alert_ad_free_activated : R.string.alert_ad_free_deactivated);
        builder.setPositiveButton(R.string.ok, null);

        RecreateOnDismissListener dl = new RecreateOnDismissListener(activity);
        builder.setOnDismissListener(dl);
        builder.show();
    }
}

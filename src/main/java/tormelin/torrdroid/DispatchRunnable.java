/*
 * A Runnable whose type selects both the action and how first and second are cast. Type 0 shows
 * the String second as a long toast on the BillingHelper's activity; type 1 shows the AlertDialog
 * second for the HistoryFragment first. Any other type does nothing, and mismatched objects throw
 * ClassCastException when it runs.
 */
package tormelin.torrdroid;

import android.app.Dialog;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/**
 * A {@link Runnable} that performs one of several actions selected by its type.
 */

public final class DispatchRunnable implements Runnable {
    public final int type;
    public final Object first;
    public final Object second;

    public DispatchRunnable(final int type, final Object first, final Object second) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (type) {
            case 0:
                BillingHelper billing = (BillingHelper) first;
                String message = (String) second;
                Toast.makeText(billing.activity, message, Toast.LENGTH_LONG).show();
                break;
            case 1:
                HistoryFragment fragment = (HistoryFragment) first;
                Dialog dialog = (AlertDialog) second;
                // Skipped once the host activity is finishing, because a dialog cannot be shown on
                // an activity that is going away.
                if (!fragment.host.isFinishing()) dialog.show();
                break;
        }
    }


}

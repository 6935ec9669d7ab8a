package tormelin.torrdroid;

import android.content.DialogInterface;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public final class RecreateOnDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;

    public RecreateOnDismissListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        // From API 28 the activity is recreated directly. On older versions ActivityCompat
        // works around the platform's recreate faults first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity.recreate();
        } else {
            ActivityCompat.recreate(activity);
        }
    }
}

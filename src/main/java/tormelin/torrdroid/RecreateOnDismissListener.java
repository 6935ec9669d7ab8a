package tormelin.torrdroid;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;

import compat.ActivityUtils;
import compat.RecreateState;

public final class RecreateOnDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;

    public RecreateOnDismissListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        Activity activity = (Activity) this.activity;
        int i = MainActivity.defaultPage;
        activity.getClass();
        int mode = RecreateState.mode;
        // From API 28 the activity is recreated directly. On older versions ActivityUtils.recreate
        // is tried first, and plain recreate() runs only when it returns false.
        if (Build.VERSION.SDK_INT >= 28) {
            activity.recreate();
        } else if (!ActivityUtils.recreate(activity)) {
            activity.recreate();
        }
    }
}

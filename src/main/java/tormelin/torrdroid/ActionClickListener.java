/*
 * Handles clicks for two unrelated places, chosen by the kind given at construction: kind 0 opens
 * the configured privacy URL from an AboutActivity and logs an event, and any other kind stops a
 * move or copy task. The target must match the kind, because onClick casts it without checking and
 * a mismatch throws ClassCastException.
 */
package tormelin.torrdroid;

import android.view.View;

import analytics.AnalyticsTracker;
import config.AppComponent;

public final class ActionClickListener implements View.OnClickListener {

    public final int kind;
    public final Object target;

    public ActionClickListener(final Object target, final int kind){
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(final View view) {
        switch(this.kind){
            case 0: {
                final AboutActivity activity = (AboutActivity) this.target;

                final String privacyUrl = AppComponent.instance.config.getString("privacyUrl");
                AppUtils.openUrl(activity.getApplicationContext(), privacyUrl);
                AnalyticsTracker.instance.logEvent("privacyUrlOpened", null);
                break;
            }
            default: {
                final FileChooserDialog.MoveCopyTask moveCopyTask = (FileChooserDialog.MoveCopyTask) this.target;

                stopAction(moveCopyTask, view);
                break;
            }
        }
    }

    private void stopAction(final FileChooserDialog.MoveCopyTask moveCopyTask, final View view) {
        // The copy task may not exist yet. When it does, its running flag is cleared, and the
        // progress dialog is dismissed in both cases.
        final AppUtils.FileCopyTask task = moveCopyTask.copyTask;
        if(task != null) {
            task.running = false;
        }
        moveCopyTask.progressDialog.dismiss();
    }
}

package tormelin.torrdroid;

import android.view.View;

import analytics.AnalyticsTracker;
import config.AppComponent;

/**
 * kind selects how target is cast. 0 means an AboutActivity, and any other value means a
 * MoveCopyTask. A mismatched pair fails when cast.
 */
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
                final AboutActivity page = (AboutActivity) this.target;

                // The privacy URL is read from the app configuration, and its opening is logged to
                // analytics.
                final String privacyUrl = AppComponent.instance.config.getString("privacyUrl");
                AppUtils.openUrl(page.getApplicationContext(), privacyUrl);
                AnalyticsTracker.instance.logEvent("privacyUrlOpened", null);
                break;
            }
            default: {
                final FileChooserDialog.MoveCopyTask page = (FileChooserDialog.MoveCopyTask) this.target;

                stopAction(page, view);
                break;
            }
        }
    }

    /**
     * Clears the running flag of the copy task if there is one. The progress dialog is dismissed
     * even when there is no task.
     */
    private void stopAction(final FileChooserDialog.MoveCopyTask page, final View view) {
        final AppUtils.FileCopyTask task = page.result;
        if(task != null) {
            task.running = false;
        }
        page.progressDialog.dismiss();
    }
}

/*
 * Sends the options picked in the feedback list to Firebase Analytics as a "feedback" event, then
 * closes the dialog.
 */
package tormelin.torrdroid;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class FeedbackClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final RecyclerView feedbackList;
    public final AlertDialog dialog;

    public FeedbackClickListener(MainActivity activity, RecyclerView feedbackList, AlertDialog dialog) {
        this.activity = activity;
        this.feedbackList = feedbackList;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        final Bundle bundle = ((OptionsAdapter) feedbackList.getAdapter()).selectedValues;
        // With nothing selected the click does nothing and the dialog stays open; the list's
        // adapter must be an OptionsAdapter for the cast above.
        if(bundle.isEmpty()) return;
        FirebaseAnalytics.getInstance(activity).logEvent("feedback", bundle);
        dialog.dismiss();
    }
}

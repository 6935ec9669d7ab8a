/*
 * "No" button of the seeding prompt. It logs a "seeding_prompt" analytics event with response
 * "no", using the activity of the reply handler's fragment, and then closes the dialog with no
 * other action.
 */
package tormelin.torrdroid;

import android.content.DialogInterface;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class SeedingPromptNoListener implements DialogInterface.OnClickListener {
    public final DownloadsFragment.ReplyHandler owner;

    public SeedingPromptNoListener(DownloadsFragment.ReplyHandler replyHandler) {
        this.owner = replyHandler;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        Bundle bundle = new Bundle();
        bundle.putString("response", "no");
        FirebaseAnalytics.getInstance(owner.fragment.getActivity()).logEvent("seeding_prompt", bundle);
        dialog.dismiss();
    }
}

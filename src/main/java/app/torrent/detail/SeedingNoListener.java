/*
 * Handles the "no" answer to the seeding prompt. It logs a seeding_prompt analytics event with
 * response "no" and closes the dialog, changing no setting and sending nothing to the service.
 */
package app.torrent.detail;

import android.content.DialogInterface;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import tormelin.torrdroid.details.TorrentDetailActivity;

public final class SeedingNoListener implements DialogInterface.OnClickListener {
    public final TorrentDetailActivity.TorrentMessageHandler prompt;

    public SeedingNoListener(TorrentDetailActivity.TorrentMessageHandler torrentMessageHandler) {
        this.prompt = torrentMessageHandler;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        Bundle bundle = new Bundle();
        bundle.putString("response", "no");
        // The prompt handler's activity must still be set when the button is clicked.
        FirebaseAnalytics.getInstance(this.prompt.activity.getApplication()).logEvent("seeding_prompt", bundle);
        dialogInterface.dismiss();
    }
}

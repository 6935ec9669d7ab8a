/*
 * Handles the "yes" answer to the seeding prompt. It stores the seeding preference, starts seeding
 * the current torrent unless the activity reports a missing state, logs the answer and closes the
 * dialog.
 */
package app.torrent.detail;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import tormelin.torrdroid.details.TorrentDetailActivity;
import ipc.TorrentOps;
import prefs.AppPrefs;

public final class SeedingYesListener implements DialogInterface.OnClickListener {
    public final TorrentDetailActivity.TorrentMessageHandler prompt;

    public SeedingYesListener(TorrentDetailActivity.TorrentMessageHandler torrentMessageHandler) {
        this.prompt = torrentMessageHandler;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        TorrentDetailActivity.TorrentMessageHandler torrentMessageHandler = this.prompt;
        SharedPreferences.Editor edit = AppPrefs.getPreferences(torrentMessageHandler.activity.getApplication()).edit();
        edit.putBoolean("seeding", true);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background, without reporting any failure.
        edit.apply();
        TorrentDetailActivity torrentDetailActivity = torrentMessageHandler.activity;
        // When reportMissingState returns true, only the preference is stored and no seeding
        // request is sent.
        if (!torrentDetailActivity.reportMissingState()) {
            TorrentOps.startSeeding(torrentDetailActivity.replyMessenger, torrentDetailActivity.serviceMessenger, torrentDetailActivity.torrent.hash);
        }
        Bundle bundle = new Bundle();
        bundle.putString("response", "yes");
        FirebaseAnalytics.getInstance(torrentMessageHandler.activity.getApplication()).logEvent("seeding_prompt", bundle);
        dialogInterface.dismiss();
    }
}

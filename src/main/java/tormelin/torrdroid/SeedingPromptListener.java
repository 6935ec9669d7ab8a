/*
 * Handles Yes on the seeding prompt. It saves a "seeding" preference as true and asks the download
 * service, through the fragment's messengers, to seed the torrent whose state was shown. It then
 * logs a seeding_prompt event with response "yes" and closes the dialog. The fragment is reached
 * through the reply handler that built the prompt.
 */
package tormelin.torrdroid;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import ipc.TorrentOps;
import prefs.AppPrefs;

public final class SeedingPromptListener implements DialogInterface.OnClickListener {
    public final DownloadsFragment.ReplyHandler handler;
    public final TorrentSummary state;

    public SeedingPromptListener(DownloadsFragment.ReplyHandler handler, TorrentSummary state) {
        this.handler = handler;
        this.state = state;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SharedPreferences sharedPreferences = AppPrefs.getPreferences(handler.fragment.getActivity());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("seeding", true);
        // apply writes the preference in the background, so the click does not wait for storage.
        editor.apply();

        DownloadsFragment fragment = handler.fragment;
        String hash = state.hash;
        TorrentOps.setSeeding(fragment.replyMessenger,
                fragment.serviceMessenger, hash);

        Bundle extra = new Bundle();
        extra.putString("response", "yes");
        FirebaseAnalytics firebaseAnalytics =
                FirebaseAnalytics.getInstance(handler.fragment.getActivity());
        firebaseAnalytics.logEvent("seeding_prompt", extra);
        dialog.dismiss();
    }
}

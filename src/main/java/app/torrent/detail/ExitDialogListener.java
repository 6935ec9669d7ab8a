/*
 * Answers the exit prompt and then leaves the detail screen, either through the ad controller's
 * exit dialog or by finishing the activity directly.
 */
package app.torrent.detail;

import android.content.DialogInterface;

import app.ads.ExitDialogController;
import tormelin.torrdroid.details.TorrentDetailActivity;

/**
 * Handles the exit prompt. On DialogInterface.BUTTON_POSITIVE it saves through the save
 * button first.
 */
public final class ExitDialogListener implements DialogInterface.OnClickListener {
    public final TorrentDetailActivity activity;

    public ExitDialogListener(TorrentDetailActivity torrentDetailActivity) {
        this.activity = torrentDetailActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        TorrentDetailActivity torrentDetailActivity = this.activity;
        // Any other button skips saving but still leaves the screen.
        if (i == DialogInterface.BUTTON_POSITIVE) {
            torrentDetailActivity.saveFab.callOnClick();
        }
        ExitDialogController exitDialogController = torrentDetailActivity.adController;
        // When a controller exists, finish is not called here; only showExitDialog runs.
        if (exitDialogController != null) {
            exitDialogController.showExitDialog();
        } else {
            torrentDetailActivity.finish();
        }
    }
}

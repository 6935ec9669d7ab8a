/*
 * Opens the file chooser as a directory chooser of type DIR_CHOOSER_COPY, titled with the move_to
 * string, when the folder button is clicked.
 */
package app.torrent.detail;

import android.content.Intent;
import android.view.View;

import tormelin.torrdroid.FileChooserDialog;
import tormelin.torrdroid.R;

public final class MoveToClickListener implements View.OnClickListener {
    public final TorrentInfoFragment fragment;

    public MoveToClickListener(TorrentInfoFragment torrentInfoFragment) {
        this.fragment = torrentInfoFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        TorrentInfoFragment torrentInfoFragment = this.fragment;
        Intent intent = new Intent(torrentInfoFragment.getActivity(), FileChooserDialog.class);
        intent.putExtra("type", FileChooserDialog.DIR_CHOOSER_COPY);
        intent.putExtra("title", torrentInfoFragment.getString(R.string.move_to));
        // The chooser is started from the activity rather than the fragment, so the chosen folder
        // comes back to the activity's onActivityResult with request code 1.
        torrentInfoFragment.getActivity().startActivityForResult(intent, 1);
    }
}

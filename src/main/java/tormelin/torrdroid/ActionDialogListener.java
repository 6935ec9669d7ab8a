/*
 * Handles the positive button of two dialogs, with the action code choosing which. Code 0 removes
 * the selected rows from the downloads list at once, then asks the download service to delete
 * those torrents, with their files when the check box is ticked. Any other code turns the search
 * box text into a web search ending in "torrent" and logs it to analytics. The list is changed
 * locally before the service is told, so the rows disappear even when no service messenger is set.
 */
package tormelin.torrdroid;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DiffUtil;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import crash.CrashLogger;

public final class ActionDialogListener implements DialogInterface.OnClickListener {
    /**
     * Picks the branch in onClick, so target and view must have the types the constructor's docs
     * give for that code, or the casts in onClick throw ClassCastException.
     */
    public final int action;
    public final Object target;
    public final TextView view;

    /**
     * @param target a {@link DownloadsFragment} for action 0, else a {@link MainActivity}
     * @param view   the "delete files" check box for action 0, else the search box
     * @param action 0 removes the selected downloads, any other value runs a web search
     */
    public ActionDialogListener(Object target, TextView view, int action) {
        this.action = action;
        this.target = target;
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                DownloadsFragment dlsFragment = (DownloadsFragment) target;

                // Holds the infohashes to send; the full list size is only an upper bound on how
                // many are selected.
                ArrayList<String> hashes = new ArrayList<>(dlsFragment.adapter.items.size());
                // A copy is edited so DiffUtil can compare old and new lists. Selected entries are
                // positions in the old list, so each is read through getItem before anything is
                // cleared, and remove drops that object from the copy: selecting 0 and 2 in [A, B,
                // C] leaves [B].
                ArrayList<TorrentSummary> newItems = new ArrayList<>(dlsFragment.adapter.items);
                for (Integer index : dlsFragment.adapter.selected){
                    TorrentSummary state = dlsFragment.adapter.getItem(index);
                    hashes.add(state.hash);
                    newItems.remove(state);
                }

                // The diff must be computed while items still holds the old list, since the
                // callback compares it with the copy; dispatching after the swap animates only the
                // removed rows.
                DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DownloadListAdapter.DownloadDiffCallback(dlsFragment.adapter.items, newItems));
                dlsFragment.adapter.items.clear();
                dlsFragment.adapter.items.addAll(newItems);
                // Stored positions point into the old list and would mark the wrong rows after the
                // removal, so the selection is emptied.
                dlsFragment.adapter.selected.clear();
                diffResult.dispatchUpdatesTo(dlsFragment.adapter);

                Messenger replyMessenger = dlsFragment.replyMessenger;
                Messenger serviceMessenger = dlsFragment.serviceMessenger;
                boolean deleteFiles = ((CheckBox) view).isChecked();

                // With either messenger missing, nothing is sent: the rows stay removed from the
                // display and the service is not told.
                if (replyMessenger != null && serviceMessenger != null) {
                    Message msg = Message.obtain();
                    // The message carries the hashes and the "withFiles" flag. Replies come back
                    // through replyMessenger.
                    msg.what = DownloadService.MSG_DELETE_TORRENTS;
                    Bundle data = new Bundle();
                    data.putStringArrayList("hashes", hashes);
                    data.putBoolean("withFiles", deleteFiles);
                    msg.setData(data);
                    msg.replyTo = replyMessenger;
                    try {
                        serviceMessenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                // Clears the highlight and lets the action mode refresh itself; with nothing
                // selected, onPrepareActionMode then finishes it.
                dlsFragment.refreshSelection();
                dialog.dismiss();
                break;
            default:
                final MainActivity mainActivity = (MainActivity) target;
                EditText editText = (AutoCompleteTextView) view;

                // Trimmed so blank input counts as empty. "ubuntu" becomes "ubuntu torrent", while
                // "ubuntu torrent" is kept as typed.
                String text = editText.getText().toString().trim();
                try {
                    if (!text.isEmpty()) {
                        if (!text.endsWith("torrent"))
                            text += " torrent";
                        AppUtils.webSearch(mainActivity, text);

                        Bundle extra = new Bundle();
                        extra.putString(FirebaseAnalytics.Param.SEARCH_TERM, text);
                        extra.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "MANUAL");
                        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(mainActivity);
                        analytics.logEvent("search", extra);

                        // The dialog closes only after the search was started; an empty keyword,
                        // or webSearch throwing ActivityNotFoundException, leaves it open for
                        // another try.
                        dialog.dismiss();
                    } else
                        Toast.makeText(mainActivity.getApplicationContext(),
                                R.string.toast_keyword_missing, Toast.LENGTH_LONG).show();
                } catch (ActivityNotFoundException e) {
                    // No app could handle the search, so the exception is recorded and the user is
                    // told with a toast.
                    CrashLogger.getInstance().recordException(e);
                    Toast.makeText(mainActivity, R.string.toast_cannot_open_link, Toast.LENGTH_LONG).show();
                }
        }
    }
}

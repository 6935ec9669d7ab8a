/*
 * A single click listener that does one of three unrelated jobs chosen by kind, casting owner and
 * payload to the types that job expects. Kind 0 dismisses the consent dialog, records consent and
 * may show the welcome instructions. Kind 1 opens a help dialog for the search page, logs its use
 * to Firebase Analytics and marks that help button as seen. Any other kind opens one file of the
 * torrent shown by a file list row. A kind paired with the wrong objects throws ClassCastException
 * at click time.
 */
package tormelin.torrdroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;

import app.torrent.detail.FileListAdapter;
import config.AppComponent;

public final class DialogActionClickListener implements View.OnClickListener {
    // Selects the action: 0 = consent dialog accept, 1 = help box, otherwise open a torrent file
    public final int kind;
    /**
     * These have no fixed type; each branch casts them, e.g. kind 1 expects a SearchFragment owner
     * and a String help message.
     */
    public final Object owner;
    public final Object payload;

    public DialogActionClickListener(int kind, Object owner, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                GdprHelper gdprHelper = (GdprHelper) this.owner;
                AlertDialog alertdialog = (AlertDialog) this.payload;
                // Throws at once when owner is null, before the dialog is touched.
                gdprHelper.getClass();
                alertdialog.dismiss();
                gdprHelper.setConsent(true);
                GdprHelper.GdprCallback callback = gdprHelper.callback;
                if (callback != null) {
                    // The callback must be MainActivity for this cast to succeed; instructions
                    // appear only when the "showWelcome" config flag is true.
                    MainActivity mainActivity = (MainActivity) callback;
                    if (AppComponent.instance.config.getBoolean("showWelcome")) {
                        mainActivity.showInstructions();
                    }
                }
                return;
            }
            case 1: {
                SearchFragment searchFragment = (SearchFragment) this.owner;
                String helpMessage = (String) this.payload;
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(searchFragment.host);
                View dialogView = ((LayoutInflater) searchFragment.host.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_layout, null);
                TextView helpText = (TextView) dialogView.findViewById(R.id.help_text);
                helpText.setText(helpMessage);
                builder.setView(dialogView);
                builder.show();
                Bundle bundle = new Bundle();
                // The help message must have at least 10 characters, or substring throws. Its
                // first ten characters become the content_type of the "help_box_used" event.
                bundle.putString("content_type", helpMessage.substring(0, 10));
                FirebaseAnalytics.getInstance(view.getContext()).logEvent("help_box_used", bundle);
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(helpText.getContext());
                // The clicked view's id picks which "helpN_seen" preference to set. The first
                // click stops that button's animation and stores the flag, later clicks change
                // nothing, and other ids skip this step.
                switch (view.getId()) {
                    case R.id.help1:
                        if (!defaultSharedPreferences.getBoolean("help1_seen", false)) {
                            view.clearAnimation();
                            SharedPreferences.Editor edit = defaultSharedPreferences.edit();
                            edit.putBoolean("help1_seen", true);
                            edit.apply();
                            return;
                        }
                        return;
                    case R.id.help2:
                        if (!defaultSharedPreferences.getBoolean("help2_seen", false)) {
                            view.clearAnimation();
                            SharedPreferences.Editor edit = defaultSharedPreferences.edit();
                            edit.putBoolean("help2_seen", true);
                            edit.apply();
                            return;
                        }
                        return;
                    case R.id.help3:
                        if (!defaultSharedPreferences.getBoolean("help3_seen", false)) {
                            view.clearAnimation();
                            SharedPreferences.Editor edit = defaultSharedPreferences.edit();
                            edit.putBoolean("help3_seen", true);
                            edit.apply();
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
            default: {
                FileListAdapter fileListAdapter = (FileListAdapter) this.owner;
                RecyclerView.ViewHolder viewholder = (FileListAdapter.FileViewHolder) this.payload;
                TorrentSnapshot torrentSnapshot = fileListAdapter.torrent;
                // The row's adapter position indexes filePaths, resolved against savePath; e.g.
                // position 2 opens savePath/filePaths[2].
                AppUtils.openFile(fileListAdapter.activity, new File(torrentSnapshot.savePath, torrentSnapshot.filePaths[viewholder.getAdapterPosition()]));
                return;
            }
        }
    }
}

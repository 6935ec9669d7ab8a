/*
 * Handles the OK button of the add-link dialog. It reads the typed text, turns it into a URI and
 * starts an AddTorrentTask for it, or shows a toast when the text is empty. In both cases the
 * dialog is then dismissed and an "add_link_ok" analytics event is logged.
 */
package tormelin.torrdroid;

import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class AddLinkClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText linkField;

    public AddLinkClickListener(MainActivity mainActivity, EditText editText) {
        this.activity = mainActivity;
        this.linkField = editText;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity mainActivity = this.activity;
        String link = this.linkField.getText().toString().trim();
        // The text is trimmed first, so input of only spaces counts as empty and shows a toast.
        if (!TextUtils.isEmpty(link)) {
            // a bare info hash becomes a magnet link
            if (!link.contains(":")) {
                link = "magnet:?xt=urn:btih:".concat(link);
            }
            Uri uri = Uri.parse(link);
            Boolean[] params = new Boolean[0];
            new AddTorrentTask(uri, mainActivity, mainActivity, "magnet").execute(params);
        } else {
            Toast.makeText(mainActivity, R.string.toast_invalid_link, Toast.LENGTH_LONG).show();
        }
        dialogInterface.dismiss();
        FirebaseAnalytics.getInstance(mainActivity.getApplicationContext()).logEvent("add_link_ok", null);
    }
}

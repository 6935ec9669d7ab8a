/*
 * Dialog button handler whose action is fixed by the button text id given at construction. The
 * search_in_play_store id opens a Play Store app search for the extension followed by "reader",
 * and any other id just dismisses the dialog.
 */
package tormelin.torrdroid;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public final class PlayStoreLinkListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final int buttonTextId;
    public final String extension;

    public PlayStoreLinkListener(Activity activity, int buttonTextId, String extension) {
        this.buttonTextId = buttonTextId;
        this.extension = extension;
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        if (buttonTextId == R.string.search_in_play_store) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                // The doubled %% gives a literal %20, an encoded space, so extension "epub"
                // searches for "epub reader".
                intent.setData(Uri.parse(String.format("https://play.google.com/store/search?q=%s%%20reader&c=apps", extension)));
                intent.setPackage("com.android.vending");
                activity.startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.toast_cannot_open_link, Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Any other button text only dismisses the dialog. The search branch returns before
        // reaching this.
        dialogInterface.dismiss();
    }
}

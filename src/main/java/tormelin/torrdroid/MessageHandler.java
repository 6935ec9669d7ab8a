/*
 * Handles messages whose what is 0 by reading a title and a text from a Map or Bundle in obj. When
 * both are non-empty, it shows them in a dialog built from title_text_layout.
 */
package tormelin.torrdroid;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Map;

/**
 * Shows a dialog with the title and text carried by a message.
 */
public final class MessageHandler implements Handler.Callback {
    public final MainActivity activity;

    public MessageHandler(MainActivity activity) {this.activity = activity;}

    @Override
    /* does not modify message! */
    public final boolean handleMessage(Message message) {
        if(message.what == 0) {
            final String title, text;
            // A Map must hold both values as Strings under "title" and "text"; an obj of any other
            // type makes the handler return false at once.
            if(message.obj instanceof Map) {
                final Map<String, Object> map = (Map<String, Object>) message.obj;
                // noinspection unchecked
                title = (String) map.get("title");
                // noinspection unchecked
                text = (String) map.get("text");
            } else if(message.obj instanceof Bundle) {
                final Bundle bundle = (Bundle) message.obj;
                title = bundle.getString("title");
                text = bundle.getString("text");
            } else {
                return false;
            }
            // If either value is null or empty, no dialog is shown.
            if(!TextUtils.isEmpty(title) && !TextUtils.isEmpty(text)) {
                final View view = LayoutInflater.from(activity)
                        .inflate(R.layout.title_text_layout, null);
                ((TextView) view.findViewById(R.id.title)).setText(title);
                ((TextView) view.findViewById(R.id.text)).setText(text);
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setView(view);
                builder.show();
            }
        }

        // Always returns false, so the message counts as unhandled and the Handler's own
        // handleMessage still runs.
        return false;
    }
}

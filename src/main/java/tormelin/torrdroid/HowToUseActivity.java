/*
 * Shows one scrolling screen of static text: it inflates a text-only layout, gives its text view
 * the Roboto font bundled in assets, fills it with the about string resource, and only then makes
 * it the activity's content.
 */
package tormelin.torrdroid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class HowToUseActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater)   getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.text_only_scrollview, null);

        TextView aboutText = (TextView) layout.findViewById(R.id.textOnly);

        // The font file is read from the app's assets each time the activity is created.
        Typeface roboto = Typeface.createFromAsset(getResources().getAssets(),
                "Roboto-Regular.ttf");
        aboutText.setTypeface(roboto);
        aboutText.setText(R.string.about);

        setContentView(layout);

    }
}

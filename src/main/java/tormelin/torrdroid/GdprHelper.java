/*
 * Decides whether the consent dialog is needed and stores the answer. The question applies only
 * when the config's gdprApplicable flag is set and no "gdpr" preference has been saved yet. The
 * dialog cannot be cancelled, so it stays until a button is used; its body is built from the app
 * name the subclass supplies and the privacy URL from config, with clickable links. Saving consent
 * writes the preference and sets the analytics "npa" property to its opposite.
 */
package tormelin.torrdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import analytics.AnalyticsTracker;
import config.AppComponent;

public abstract class GdprHelper {
    public Activity activity;
    public GdprCallback callback;

    public GdprHelper(Activity activity, GdprCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public static void saveGdprConsent(Activity activity, boolean consent) {
        PreferenceManager.getDefaultSharedPreferences(activity)
                .edit().putBoolean("gdpr", consent).apply();

        // The opposite of the consent goes to analytics as the "npa" user property
        String npa = String.valueOf(!consent);
        AnalyticsTracker.instance.analytics.setUserProperty("npa", npa);
    }

    public boolean isGdprApplicable() {
        return AppComponent.instance.config.prefs.getBoolean("gdprApplicable", false);
    }

    public abstract String getAppName();

    public interface GdprCallback {
    }

    public void setConsent(boolean consent) {
        GdprHelper.saveGdprConsent(this.activity, consent);
    }

    public boolean shouldShowGdpr() {
        // Once any answer is saved, contains("gdpr") is true, so a saved false also keeps the
        // dialog from showing again.
        return isGdprApplicable() && !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("gdpr", false)
                && !PreferenceManager.getDefaultSharedPreferences(activity).contains("gdpr");
    }

    public void showDialog() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.gdpr, null);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(v)
                .setCancelable(false)
                .create();

        String privUrl = AppComponent.instance.config.getString("privacyUrl");
        TextView body = (TextView) v.findViewById(R.id.body);
        Spanned text = Html.fromHtml(activity.getString(R.string.gdpr_body,
                getAppName(), privUrl),
                Html.FROM_HTML_MODE_COMPACT);
        body.setText(text);
        // If making the links clickable throws, the privacy URL is opened directly instead.
        try {
            body.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.openUrl(activity, privUrl);
        }

        Button positive = (Button) v.findViewById(R.id.positive);
        // The positive button runs DialogActionClickListener with code 0 on this helper and
        // dialog; the negative button runs DismissAndWelcomeListener.
        positive.setOnClickListener(new DialogActionClickListener(0, this, dialog));


        Button negative = (Button) v.findViewById(R.id.negative);
        negative.setOnClickListener(new DismissAndWelcomeListener(this, dialog));

        dialog.show();
    }
}

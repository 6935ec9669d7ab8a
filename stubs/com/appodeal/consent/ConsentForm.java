// Stand-in for the Appodeal consent SDK's form: the form is served by Appodeal, which can't be
// reached here, so loading reports an error to the listener.
package com.appodeal.consent;

import android.content.Context;

public class ConsentForm {

    private final IConsentFormListener listener;

    public ConsentForm(Context context, IConsentFormListener listener) {
        this.listener = listener;
    }

    public void load() {
        listener.onConsentFormError(new ConsentManagerError("The consent form can't be loaded"));
    }

    /**
     * Shows nothing here, where Appodeal displays the loaded form.
     */
    public void show() {
    }
}

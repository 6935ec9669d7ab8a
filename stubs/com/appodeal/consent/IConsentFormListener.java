// Stand-in for the Appodeal consent SDK's form listener.
package com.appodeal.consent;

public interface IConsentFormListener {

    void onConsentFormLoaded(ConsentForm form);

    void onConsentFormError(ConsentManagerError error);

    void onConsentFormOpened();

    void onConsentFormClosed(Consent consent);
}

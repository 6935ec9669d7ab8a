// Stand-in for the Appodeal consent SDK's manager: with no consent server to ask, the zone is the
// one named by the system property "appodeal.consent.zone" (UNKNOWN, GDPR or CCPA; UNKNOWN without
// it) and no form needs showing.
package com.appodeal.consent;

public class ConsentManager {

    public static Consent.Zone getConsentZone() {
        return Consent.Zone.valueOf(System.getProperty("appodeal.consent.zone", "UNKNOWN"));
    }

    public static boolean getShouldShow() {
        return false;
    }
}

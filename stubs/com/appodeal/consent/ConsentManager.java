// Stand-in for the Appodeal consent SDK's manager: with no consent server to ask, the zone is
// unknown and no form needs showing.
package com.appodeal.consent;

public class ConsentManager {

    public static Consent.Zone getConsentZone() {
        return Consent.Zone.UNKNOWN;
    }

    public static boolean getShouldShow() {
        return false;
    }
}

// Stand-in for the Appodeal consent SDK's answer: its zone and whether the user agreed.
package com.appodeal.consent;

public class Consent {

    public enum Zone { UNKNOWN, GDPR, CCPA }

    private final Zone zone;
    private final boolean status;

    public Consent(Zone zone, boolean status) {
        this.zone = zone;
        this.status = status;
    }

    public boolean isGDPRScope() {
        return zone == Zone.GDPR;
    }

    public boolean getBooleanStatus() {
        return status;
    }
}

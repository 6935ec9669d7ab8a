// Stand-in for the AdColony SDK's zone, handed to a listener with an unfilled request.
package com.adcolony.sdk;

public class AdColonyZone {

    AdColonyZone() {
    }
}

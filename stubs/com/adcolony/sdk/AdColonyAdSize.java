// Stand-in for the AdColony SDK's banner size.
package com.adcolony.sdk;

public class AdColonyAdSize {

    /**
     * Carries no width or height here, while AdColony's BANNER is 320 by 50.
     */
    public static final AdColonyAdSize BANNER = new AdColonyAdSize();
}

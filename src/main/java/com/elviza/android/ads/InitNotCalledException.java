/*
 * Checked exception telling the caller to initialize with the given application code before
 * requesting ads.
 */
package com.elviza.android.ads;

public class InitNotCalledException extends Exception {
    public InitNotCalledException(String applicationCode) {
        super("You must call Chocolate.init(context, " + applicationCode + ") in Application.onCreate() or Activity.onCreate() before requesting ads.");
    }

}

/*
 * Sends one GET request to a URL and ignores the body, except for logging an error when it equals
 * insecureKey. It then calls queueManager.stopIfIdle.
 */
package com.elviza.android.ads;

import helpers.MessageBuilder;

class HttpGetRunnable implements Runnable {

    private WorkQueueManager queueManager;
    private static final String TAG = "AdTrackerThread";
    private String url;
    private String insecureKey;

    public HttpGetRunnable(WorkQueueManager queueManager, String url, String insecureKey) {
        this.queueManager = queueManager;
        this.url = url;
        this.insecureKey = insecureKey;
    }

    @Override
    public void run() {
        ChocolateLogger.d(TAG, "Start Process Command Url : " + url);

        try {
            HttpMessage httpMessage = new HttpMessage(url);
            String response = httpMessage.getString();
            if (response != null && response.equalsIgnoreCase(insecureKey)) {
                ChocolateLogger.e(TAG, "Attempting insecure url connection..." + url);
            }
        } catch (Throwable e) {
            MessageBuilder.logThrowable("Throwable : ", e, TAG);
        }
        ChocolateLogger.d(TAG, "End Process Command...");

        // Runs after the catch block, so the queue manager is notified even when the request
        // throws.
        queueManager.stopIfIdle();
    }
}

/*
 * Fires tracker URLs as HTTP GETs: fireTrackersAsync moves the work to a background thread, and
 * fireTrackers forwards to sendTrackers, which signs each URL with the stored context and requests
 * it.
 */
package com.elviza.android.ads;

import android.content.Context;

/**
 * Helper used to send different tracker URLs
 */
class VASTTrackerHelper {

	private static final String LOG_TAG = "VASTTrackerHelper";

	private Context context;

	public VASTTrackerHelper(Context context) {
		this.context = context;
	}

	public void fireTrackersAsync(final String... trackers) {
		LVDOAdUtil.runOnBackgroundThread(new Runnable() {
			@Override
			public void run() {
				fireTrackers(VASTTrackerHelper.this, trackers);
			}
		});
	}

	public static Void fireTrackers(VASTTrackerHelper helper, String[] trackers) {
		return helper.sendTrackers(trackers);
	}

	private Void sendTrackers(String... tracker) {
		if (tracker != null && tracker.length > 0) {
			LVDOAdUtil.log(LOG_TAG, "Tracker URL Size : " + tracker.length);
			for (String url : tracker) {
				// Each URL has its own try, so a failing one is logged and the rest are still
				// sent; null or empty input sends nothing.
				try {
					String tUrl = ChocolateAdUrlBuilder.buildSignedUrl(url, context);
					LVDOAdUtil.executeHttpGet(tUrl, "chocolate", null);
				} catch (Exception e) {
					LVDOAdUtil.log(LOG_TAG, "Tracker Exception : " + e);
				}
			}
		}
		return null;
	}
}

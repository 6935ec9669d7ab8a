/*
 * Fetches one URL on a background thread and hands a WebServiceResult to the RemoteResponseHandler
 * at most once. Subclasses supply fetchResponse and onResponse; run checks the retry count and
 * connectivity, arms a five-second timeout, fetches and parses, waits for SDK initialization, then
 * calls finish. If the result status is still 4 when the timeout fires, retry re-runs run on
 * another background thread with a higher retry count. finish and fail share the lock and clear
 * the handler, so whichever delivers first wins and later attempts deliver nothing.
 */
package com.elviza.android.ads;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * handles a network job in a background thread
 */
abstract class NetworkJobThread extends Thread {
	private static final String TAG = "NetworkJobThread";

	//retry if no response within 5 seconds
	private static final long TIMEOUT_MS = 5000;

	private final String requestUrl;
	private final WebServiceResult result = new WebServiceResult();
	private RemoteResponseHandler handler;
	private long startTime;
	private int retryCount;
	private Timer timeoutTimer;

	/**
	 * Instantiates a new network handler.
	 *
	 * @param remoteResponseHandler the remote response handler
	 * @param url                   the url to fetch the response from
	 * @param requestCode           the request code
	 */
	public NetworkJobThread(RemoteResponseHandler remoteResponseHandler, String url, int requestCode) {
		handler = remoteResponseHandler;
		requestUrl = url;
		result.setRetries(requestCode);
	}

	public abstract String fetchResponse(String url) throws Exception;

	public abstract void onResponse(String url, WebServiceResult result);

	/**
	 * start the network job in a background thread
	 */
	public void startNetworkJob() {
		start();
	}

	@Override
	public void run() {
		try {
			// After two retries the job gives up with status 1; a missing connection below gives
			// status 3, and both use request state 2.
			if (retryCount >= 2) {
				fail(1, 2, null);
				return;
			}

            if (!LVDOAdUtil.isInternetAvailable(ElvizaMainInternal.getAppContext())) {
				fail(3, 2, null);
                return;
            }

			// Kept from the first attempt, so the logged total time covers all retries.
			startTime = startTime == 0 ? System.currentTimeMillis() : startTime;
			startTimeoutTimer();

			String optString = fetchResponse(requestUrl);

			// Holding the lock and checking the handler means a response arriving after finish or
			// fail is not parsed.
			synchronized (this) {
				if (handler != null) {
					// parse response
					onResponse(optString, result);
				}
			}

			// Polls every 64 ms until the SDK finishes initializing; an interrupt ends the wait
			// and the result is delivered anyway.
			while (ElvizaInternal.getInstance().isInitializing()) {
				try {
					ChocolateLogger.w(TAG, "sdk is still initializing...");
					Thread.sleep(64);
				} catch (InterruptedException ignore) {
					break;
				}
			}

			// process response
			finish();
		} catch (IOException e) {
			// An IOException is only logged; the timeout timer started above stays armed.
			ChocolateLogger.e(TAG, "NetworkHandler failed 1: " + e);
		} catch (Exception e) {
			ChocolateLogger.e(TAG, "NetworkHandler failed 2: ", e);
			fail(2, 3, e);
		}
	}

	private void retry() {
		LVDOAdUtil.runOnBackgroundThread(new Runnable() {
			@Override
			public void run() {
				retryCount++;
				ChocolateLogger.d(TAG, "Retrying NetworkHandler retryCounter: " + retryCount);
				NetworkJobThread.this.run();
			}
		});
	}

	private synchronized void finish() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}

		if (handler != null) {
			handler.onHandleWebServiceResult(result);
		}

		ChocolateLogger.d(TAG, "finish()  result: " + result + "  Total time: " + (System.currentTimeMillis() - startTime) + " remoteResponseHandler: " + handler);
		// Cleared so that later finish or fail calls, such as one from a retry, deliver nothing.
		handler = null;
	}

	private void startTimeoutTimer() {
		TimerTask interstitialRefresherTimerTask = new TimerTask() {
			@Override
			public void run() {
				// 4: request still in progress
				if (result.getStatus() != 4) {
					ChocolateLogger.d(TAG, "TimerTask web service finished already. Do nothing. " + result);
					return;
				}
				ChocolateLogger.d(TAG, "TimerTask encountered timeout. Retry. " + result);
				retry();
			}

		};
		timeoutTimer = new Timer();
		timeoutTimer.schedule(interstitialRefresherTimerTask, TIMEOUT_MS);
		ChocolateLogger.d(TAG, "TimerTask started " + result);
	}

	private synchronized void fail(int status, int requestState, Exception e) {
		if (handler == null) {
			return;
		}
		result.setStatus(status);
		result.setRequestState(requestState);
		result.setException(e);

		finish();
	}
}

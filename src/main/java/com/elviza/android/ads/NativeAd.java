package com.elviza.android.ads;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * A view that represents a native ad.
 */
public class NativeAd extends FrameLayout implements ViewTreeObserver.OnScrollChangedListener {
	/**
	 * Displayed percentage must be strictly greater than this for the ad to count as visible, so
	 * exactly 50% is not visible.
	 */
	private static final String TAG = "NativeAd";

	private static final int VISIBLE_PERCENT = 50;

	//native ad templates
	public static final int TEMPLATE_SMALL = 0;
	public static final int TEMPLATE_MEDIUM = 1;

	public String placement;
	public int template = TEMPLATE_SMALL;

	public AdRequest adRequest;

	private NativeAdListener listener;
	private InternalNativeAd internalAd;
	private long lastRefreshTime;
	private CountDownTimer refreshTimer;
	private boolean refreshInProgress;
	private boolean pendingRefresh;
	private boolean pausedByWindow;

	/**
	 * the internal ad listener
	 */
	private final NativeAdListener internalListener = new NativeAdListener() {
		// Forwards clicks and failures to the public listener, which may be null or replaced at
		// any time.
		@Override
		public void onNativeAdClicked(String nativePlacement) {
			if (listener != null) {
				listener.onNativeAdClicked(nativePlacement);
			}
		}

		@Override
		public void onNativeAdFailed(String nativePlacement, int errorCode) {
			if (listener != null) {
				listener.onNativeAdFailed(nativePlacement, errorCode);
			}
		}

		@Override
		public void onNativeAdLoaded(View adView, String nativePlacement) {
		}
	};

	/**
	 * Instantiates a new native ad.
	 *
	 * @param context the context
	 */
	public NativeAd(Context context) {
		this(context, null);
	}

	/**
	 * Instantiates a new native ad.
	 *
	 * @param context    the context
	 * @param attributes the attributes
	 */
	public NativeAd(Context context, AttributeSet attributes) {
		super(context, attributes);

		// Stays false when the template attribute is missing (-1) or holds any value other than 0
		// or 1; template then keeps its default.
		boolean setupRequest = false;

		TypedArray a = context.getTheme().obtainStyledAttributes(attributes, R.styleable.NativeAd, 0, 0);
		try {
			placement = a.getString(R.styleable.NativeAd_ElvizaNativeAdPlacement);
			int customTemplate = a.getInteger(R.styleable.NativeAd_ElvizaNativeAdTemplate, -1);
			switch (customTemplate) {
				case TEMPLATE_SMALL:
					setupRequest = true;
					template = TEMPLATE_SMALL;
					break;
				case TEMPLATE_MEDIUM:
					template = TEMPLATE_MEDIUM;
					setupRequest = true;
					break;
			}
		} catch (Throwable t) {
			ChocolateLogger.e(TAG, "NativeAd(Context context, AttributeSet attrs) failed: " + t);
			// If reading the attributes throws, the request is still set up, with whatever
			// template was read so far.
			setupRequest = true;
		} finally {
			// Recycled in finally so the TypedArray is released even when reading throws.
			a.recycle();
		}

		setupInternalAd(context, setupRequest);
	}

	/**
	 * Builds the ad request.
	 *
	 * @param context context
	 */
	private void setupInternalAd(Context context, boolean setupAdRequest) {
		// Always created here, so every later call on internalAd can rely on it being non-null.
		internalAd = new InternalNativeAd(context, this, internalListener);

		if (setupAdRequest) {
			if (adRequest == null) {
				adRequest = new AdRequest(context);
			}
		}
	}

	/**
	 * Destroy the ad view. Free up resources.
	 */
	public void destroyView() {
		try {
			internalAd.destroyView();
		} catch (Exception e) {
			ChocolateLogger.e(TAG, "destroyView", e);
		}

		cancelRefreshTimer();
		ChocolateLogger.i(TAG, "destroyView. refresh timer cancelled");
	}

	/**
	 * get the native ad template type
	 *
	 * @return template
	 */
	public int getTemplate() {
		return template;
	}

	/**
	 * Gets the winning partner name
	 *
	 * @return the winning partner name
	 */
	public String getWinningPartnerName() {
		return internalAd.getWinningPartnerName();
	}

	/**
	 * check if ad loaded and ready to be displayed
	 *
	 * @return true if ad ready to be displayed
	 */
	public boolean isReady() {
		return internalAd.isReady();
	}

	/**
	 * load an ad
	 *
	 * @param request the ad request
	 */
	public void loadAd(final AdRequest request) {

	}

	/**
	 * load an ad
	 *
	 * @param request   the ad request
	 * @param adCapture the ad capture
	 */
	public void loadAd(AdRequest request, String adCapture) {

	}

	@Override
	public void onAttachedToWindow() {
		ChocolateLogger.i(TAG, "onAttachedToWindow");

		super.onAttachedToWindow();
		try {
			getViewTreeObserver().addOnScrollChangedListener(this);
		} catch (Throwable ignored) {
		}

		// Passes the last refresh time so the timer only waits for what is left of the refresh
		// period.
		startRefreshTimer(lastRefreshTime);
	}

	@Override
	public void onDetachedFromWindow() {
		ChocolateLogger.i(TAG, "onDetachedFromWindow. refresh timer cancelled");

		super.onDetachedFromWindow();
		try {
			getViewTreeObserver().removeOnScrollChangedListener(this);
		} catch (Throwable ignored) {
		}

		cancelRefreshTimer();
	}

	/**
	 * on pause (e.g. on activity pause)
	 */
	public void onPause() {
		try {
			internalAd.pauseMediator();
		} catch (Exception e) {
			ChocolateLogger.i(TAG, "onPause", e);
		}

		//pause refresh
		cancelRefreshTimer();
	}

	/**
	 * on resume (e.g. on activity resume)
	 */
	public void onResume() {
		try {
			internalAd.resumeMediator();
		} catch (Exception e) {
			ChocolateLogger.i(TAG, "onResume", e);
		}

		startRefreshTimer(lastRefreshTime);
	}

	@Override
	public void onScrollChanged() {
		try {
			// A refresh skipped while off-screen runs on the first scroll that makes the view
			// visible. The flag is cleared first; refresh() sets it again if the view is still
			// hidden.
			if (isVisible() && pendingRefresh) {
				pendingRefresh = false;
				refresh();
			}
		} catch (Throwable t) {
			ChocolateLogger.e(TAG, "onScrollChanged: ", t);
		}
	}

	@Override
	public void onWindowFocusChanged(final boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		ChocolateLogger.i(TAG, "onWindowFocusChanged: " + hasWindowFocus + " isVisible: " + isVisible());

		if (hasWindowFocus) {
			// Only a timer cancelled by losing focus is restarted here; one cancelled by onPause
			// waits for onResume.
			if (pausedByWindow) {
				pausedByWindow = false;
				startRefreshTimer(lastRefreshTime);
			}
		} else {
			pausedByWindow = true;
			cancelRefreshTimer();
		}
	}

	/**
	 * Sets the native ad listener.
	 *
	 * @param nativeAdListener the new native ad listener
	 */
	public void setNativeAdListener(NativeAdListener nativeAdListener) {
		this.listener = nativeAdListener;
	}

	/**
	 * set native ad template type
	 *
	 * @param template the template
	 */
	public void setTemplate(int template) {
		this.template = template;
	}

	//scheduling refresh

	private void startRefreshTimer(long adLoadTime) {
		// Zero means "start counting now": the current time becomes the new lastRefreshTime and
		// the full period is used.
		if (adLoadTime == 0) {
			lastRefreshTime = System.currentTimeMillis();
		}

		// Any running timer is cancelled first so at most one timer is ever pending.
		cancelRefreshTimer();
		if (!isRefreshEnabled()) {
			ChocolateLogger.i(TAG, "startRefreshTimer.  refresh not enabled: " + getAdRefreshSeconds());
			return;
		}

		// With 30 refresh seconds and an ad loaded 12 s ago, the delay is 30000 - 12000 = 18000
		// ms. Past the period, the delay is negative and refresh runs at once.
		long adLifespan = adLoadTime == 0 ? adLoadTime : System.currentTimeMillis() - adLoadTime;
		long refreshDelay = (getAdRefreshSeconds() * 1000) - adLifespan;
		if (refreshDelay < 0) {
			refresh();
			return;
		}

		ChocolateLogger.i(TAG, "startRefreshTimer: " + refreshDelay / 1000);
		// The tick interval is unused; only onFinish matters.
		refreshTimer = new CountDownTimer(refreshDelay, 1000) {
			@Override
			public void onFinish() {
				try {
					refresh();
				} catch (Throwable t) {
					ChocolateLogger.e(TAG, "onFinish.  refresh failed: ", t);
				}
			}

			@Override
			public void onTick(long millisUntilFinished) {
			}
		};

		refreshTimer.start();
	}

	private void cancelRefreshTimer() {
		if (refreshTimer != null) {
			ChocolateLogger.i(TAG, "cancelRefreshTimer");
			refreshTimer.cancel();
		}
	}

	/**
	 * check if refresh is enabled for this ad
	 *
	 * @return true if refresh is enabled. else false
	 */
	private boolean isRefreshEnabled() {
		// Enabled only for 11 to 999 seconds, both ends exclusive of 10 and 1000, which also keeps
		// the millisecond product within int range.
		return (getAdRefreshSeconds() > 10 && getAdRefreshSeconds() < 1000);
	}

	private void refresh() {
		if (!isVisible()) {
			ChocolateLogger.i(TAG, "refresh. not visible. do not refresh.");
			pendingRefresh = true;
			return;
		}

		// Prevents a second refresh request while one is still outstanding.
		if (refreshInProgress) {
			ChocolateLogger.i(TAG, "refresh already in progress...");
			return;
		}

		ChocolateLogger.i(TAG, "refreshing...");

		InternalNativeAd refreshAd = new InternalNativeAd(getContext(), this);
		NativeAdListener refreshListener = new NativeAdListener() {
			@Override
			public void onNativeAdClicked(String nativePlacement) {
				if (listener != null) {
					listener.onNativeAdClicked(nativePlacement);
				}
			}

			@Override
			public void onNativeAdFailed(String nativePlacement, int errorCode) {
				// A failed refresh clears the guard and schedules a full new period from now.
				refreshInProgress = false;

				//reschedule refresh for this ad
				startRefreshTimer(0);
			}

			@Override
			public void onNativeAdLoaded(View adView, String nativePlacement) {
				refreshInProgress = false;

				//reschedule refresh for this ad
				startRefreshTimer(0);
			}
		};

		refreshInProgress = true;
		refreshAd.setListener(refreshListener);
		refreshAd.enqueue();
	}

	private int getAdRefreshSeconds() {
		// The refresh period in seconds is taken from the internal ad's priority.
		return internalAd.getPriority();
	}

	/**
	 * Attached with a View parent: visible above 50%. Attached with any other parent: visible. Not
	 * attached, or any exception: not visible.
	 */
	private boolean isVisible() {
		try {
			if (isAttachedToWindow() && getParent() instanceof View) {
				return (LVDOAdUtil.getViewDisplayPercentage(this, (View) getParent()) > VISIBLE_PERCENT);
			}

			if (!isAttachedToWindow()) {
				ChocolateLogger.i(TAG, "isVisible: not attached to window");
				return false;
			}

			return true;
		} catch (Throwable t) {
			ChocolateLogger.e(TAG, "isVisible: ", t);
		}

		return false;
	}
}

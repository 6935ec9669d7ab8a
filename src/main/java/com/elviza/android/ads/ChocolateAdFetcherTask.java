/*
 * Fetches VAST XML, parses it and reports the result to a listener on the UI thread, reusing a
 * cached result for the same key when one exists. loadVast checks ChocolateAdCache first and
 * otherwise executes the task. doInBackground calls parseVast, which fetches the first document
 * and follows wrapper URLs. onPostExecute turns the task's flags and parser into a failure code or
 * a completion, and caches this task on success. fetchVast, the wrapper callback and onPostExecute
 * share state through fields such as vastParser, wrapperUrl, secureSource and rawVastXml.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * AsyncTask that fetches and parses vast info.
 */

class ChocolateAdFetcherTask extends android.os.AsyncTask<String, Void, VASTXmlParser> {
	public interface VastXmlParserListener {
		void onComplete(VASTXmlParser vastXmlParser);
		void onFailed(int errorCode);
	}

	private static final String TAG = "ChocolateAdFetcher";

	private VastXmlParserListener listener;
	private WeakReference<Context> contextRef;
	/**
	 * Cleared when there is no connection; onPostExecute tests it before any other failure reason.
	 */
	private boolean networkAvailable = true;
	/**
	 * Cleared by fetchVast when a URL starts with http:, which makes the task fail with code 4.
	 */
	private boolean secureSource = true;
	private VASTXmlParser vastParser;
	private String wrapperUrl;
	/**
	 * Counts wrapper hops so parseVast stops following wrappers after six fetches.
	 */
	private int wrapperDepth;
	private String cacheKey;
	/**
	 * First XML longer than 32 characters fetched, that is the outermost document, kept for VPAID
	 * ads.
	 */
	private String rawVastXml;

	public ChocolateAdFetcherTask(Context context, String cacheKey, VastXmlParserListener listener) {
		contextRef = new WeakReference<>(context);
		this.listener = listener;
		wrapperDepth = 0;
		this.cacheKey = cacheKey;
	}

	public void loadVast(final String url) {
		// A cached task means an earlier fetch for this key passed; its parser is delivered on the
		// UI thread without a network call, and this task is never executed.
		final ChocolateAdFetcherTask vastParserCache = ChocolateAdCache.getAd(cacheKey);
		if (vastParserCache != null) {
			// deliver the cached result on the ui thread
			LVDOAdUtil.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onComplete(vastParserCache.vastParser);
				}
			});
		} else {
			execute(url);
		}
	}

	public VASTXmlParser parseVast(String url) {
		vastParser = fetchVast(url);

		//Vast Wrapper
		if (!TextUtils.isEmpty(wrapperUrl)) {
			// The outer parser stays the result; each fetched inner document only adds its
			// click-through and media file URLs to it.
			VASTXmlParser vastWrapperParser = vastParser;
			VASTXmlParser outerParser = vastParser;

			while (vastWrapperParser != null && vastWrapperParser.isWrapper()) {
				// Post-increment: depths 0 through 5 pass, so up to six wrapper documents are
				// fetched and the seventh pass breaks.
				if (wrapperDepth++ > 5) {
					break;
				}

				LVDOAdUtil.log(TAG, "Inside vastWrapperXmlParser.hasWrapper()");

				// fetchVast overwrites the vastParser field and, through the listener, wrapperUrl
				// when the inner document is itself a wrapper; the next line restores the outer
				// parser.
				vastWrapperParser = fetchVast(wrapperUrl);
				vastParser = outerParser;

				LVDOAdUtil.log(TAG, "wrapper media file url: " + vastParser.getMediaFileUrl());
				if (vastWrapperParser != null) {
					if (vastWrapperParser.getClickThroughUrl() != null) {
						vastParser.addFallbackClickUrl(vastWrapperParser.getClickThroughUrl());
					}

					if (vastWrapperParser.getMediaFileUrl() != null ) {
						vastParser.addMediaFileUrl(vastWrapperParser.getMediaFileUrl());
					}
				}
			}
		}

		return vastParser;
	}

	@Override
	public VASTXmlParser doInBackground(String... params) {
		try {
			// With no connection the task records networkAvailable false and returns null; any
			// Throwable also yields null.
			if (LVDOAdUtil.isInternetAvailable(contextRef.get())) {
				return parseVast(params[0]);
			} else {
				networkAvailable = false;
				vastParser = null;
				ChocolateLogger.e(TAG, "isNetworkAvailable : " + networkAvailable);
			}
		} catch (Throwable ex) {
			vastParser = null;

			ChocolateLogger.e(TAG, "doInBackground failed : ", ex);
		}

		return null;
	}

	@Override
	public void onPostExecute(final VASTXmlParser vastXmlParser) {
		LVDOAdUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Checks run in this order, so code 2 is returned for no network, 4 for an http:
				// source, 0 for no parser and 3 for a non-VPAID ad without a media file; only a
				// result passing all checks is cached.
				if (!networkAvailable) {
					listener.onFailed(2);
				} else if(!secureSource) {
					listener.onFailed(4);
				} else if (vastParser == null) {
					listener.onFailed(0);
				} else if (vastParser.getMediaFileUrl() == null && !vastParser.vpaid) {
					listener.onFailed(3);
				} else {
					// Dont need to keep pointers to vpaid data
					if (vastParser.vpaid && rawVastXml != null) {
						vastParser.adSystem = rawVastXml;
						rawVastXml = null;
					}

					ChocolateAdCache.putAd(cacheKey, ChocolateAdFetcherTask.this);

					ChocolateLogger.d(TAG, "Parsed vast response. isVpaid: " + vastParser.vpaid);

					listener.onComplete(vastXmlParser);
				}
			}
		});
	}

	private VASTXmlParser fetchVast(String url) {
		ChocolateLogger.d(TAG, "ChocolateAdFetcher.backgroundVastFetch() " + url);
		String xml = null;

		try {
			// Plain http URLs are refused and mark the source insecure; https goes through
			// HttpMessage, the fixed test strings load bundled raw resources, and any other URL
			// leaves xml null.
			if (url.startsWith("http:")) {
				secureSource = false;
				return null;
			} else {
				if (url.startsWith("https")) {
					HttpMessage httpMessage = new HttpMessage(url);
					xml = httpMessage.getString();
				} else if (url.equals("test vast vpaid")) {
					xml = LVDOAdUtil.readRawResource(contextRef.get(), R.raw.vast_vpaid);
				} else if (url.equals("test vast 2")) {
					xml = LVDOAdUtil.readRawResource(contextRef.get(), R.raw.vast2);
				} else if (url.equals("test vast 4 in extension")) {
					xml = LVDOAdUtil.readRawResource(contextRef.get(), R.raw.vast_verifications_extension);
				} else if (url.equals("test vast 4")) {
					xml = LVDOAdUtil.readRawResource(contextRef.get(), R.raw.vast4);
				}

				int i = xml != null ? xml.length() : 0;
				// A missing response, or one of 32 characters or fewer, counts as empty and
				// produces no parser.
				if (i > 32) {
					if (rawVastXml == null) {
						rawVastXml = xml;
					}

					vastParser = new VASTXmlParser(new VASTXmlParser.VASTWrapperListener() {
						@Override
						public void onVASTWrapperFound(String s) {
							LVDOAdUtil.log(TAG, "Wrapper URL : " + s);
							wrapperUrl = s;
						}
					}, xml);
				} else {
					vastParser = null;
				}
			}

			contextRef = null;
		} catch (SocketTimeoutException e) {
			vastParser = null;
			ChocolateLogger.e(TAG, "SocketTimeoutException : " + e.getMessage());
		} catch (XmlPullParserException e) {
			vastParser = null;
			ChocolateLogger.e(TAG, "XmlPullParserException : " + e.getMessage());
		} catch (IOException e) {
			vastParser = null;
			ChocolateLogger.e(TAG, "IOException : " + e.getMessage());
		} catch (Exception e) {
			vastParser = null;
			ChocolateLogger.e(TAG, "Exception : " + e.getMessage());
		}

		return vastParser;
	}
}

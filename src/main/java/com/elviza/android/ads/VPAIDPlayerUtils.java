/*
 * Sets up a WebView to host the VPAID player page from the app assets, and sends player log lines
 * to ChocolateLogger under one tag. configureWebView attaches a VPAIDWebViewClient carrying the
 * caller's click listener and a chrome client with a blank poster. It loads the page last, so
 * JavaScript and the other settings are in place before the page starts.
 */
package com.elviza.android.ads;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

class VPAIDPlayerUtils {

    public VPAIDPlayerUtils() {
    }

    public static void configureWebView(WebView myWebVW, View.OnClickListener webViewClickListener) {
        myWebVW.setBackgroundColor(Color.BLACK);

        myWebVW.setWebViewClient(new VPAIDWebViewClient(webViewClickListener));
        myWebVW.setWebChromeClient(new MyWebChromeClientCustomPoster());
        myWebVW.getSettings().setAllowUniversalAccessFromFileURLs(false);
        myWebVW.getSettings().setJavaScriptEnabled(true);
        myWebVW.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        myWebVW.setHorizontalScrollBarEnabled(false);
        myWebVW.setVerticalScrollBarEnabled(false);
        myWebVW.loadUrl("file:android_asset/vpaid_player.html");
    }


    public static void logInfo(String message) {
        ChocolateLogger.i("VPAIDPlayer", message);
    }

    public static void logError(String message, Throwable throwable) {
        ChocolateLogger.e("VPAIDPlayer", message, throwable);
    }

    static public class MyWebChromeClientCustomPoster extends WebChromeClient {

        @Override
        public Bitmap getDefaultVideoPoster() {
            // A newly created ARGB_8888 bitmap has all pixels transparent, so the poster shown
            // before a video plays is an empty 10x10 image.
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }
    }
}

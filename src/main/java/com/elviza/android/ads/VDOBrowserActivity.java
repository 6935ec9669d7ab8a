/*
 * Shows a click URL in an in-app web browser with a close button and back, forward, refresh and
 * share controls. onCreate drops the title bar and builds the view tree in code before it sets up
 * the WebView and button listeners, which use the fields buildLayout fills. The WebViewClient
 * keeps http and https pages in the view, while other schemes and app store links go to another
 * app and the browser closes. It also swaps the arrow images to match history, and the
 * WebChromeClient drives the progress bar.
 */
package com.elviza.android.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * This is to render the click URL in Internal browser inside ad unit
 */
public class VDOBrowserActivity extends Activity implements View.OnClickListener{

    private final static String LOG_TAG = "VDOBrowserActivity";

    /**
     * Both IDs exist so the RelativeLayout rules can place the middle layout below the top bar and
     * above the bottom bar, and they must differ.
     */
    private final static int TOP_BAR_ID = 1; // any arbitrary id number
    private final static int BOTTOM_BAR_ID = 10002; // any arbitrary id number

    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageButton shareButton;
    private ProgressBar progressBar;
    private WebView webView;

    /**
     * Close control: unlike the toolbar buttons it is an ImageView whose image follows the pressed
     * state.
     */
    private ImageView closeButton;

    /**
     * Builds the whole hierarchy in code: an outer vertical LinearLayout holds one RelativeLayout,
     * which contains the top bar, the bottom bar and a middle layout with the progress bar over
     * the WebView. It also assigns the close, toolbar, progress bar and WebView fields, so it has
     * to run before any code that uses them.
     */
    private View buildLayout() {
        // Outermost LinearLayout of the view in vertical orientation
        LinearLayout outerLayout = new LinearLayout(this);
        LinearLayout.LayoutParams outerLayoutParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT);
        outerLayout.setLayoutParams(outerLayoutParams);
        outerLayout.setOrientation(LinearLayout.VERTICAL);

        // The bars and the middle layout all sit in this RelativeLayout, so their position rules
        // resolve against it.
        RelativeLayout rl = new RelativeLayout(this);
        rl.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        outerLayout.addView(rl);

        // Top Bar of RelativeLayout
        RelativeLayout topBar = new RelativeLayout(this);
        topBar.setId(TOP_BAR_ID);
        RelativeLayout.LayoutParams topLayoutParams =
                new RelativeLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        // Pinned to the top of the RelativeLayout; the middle layout refers to it through
        // TOP_BAR_ID.
        topLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        topBar.setPadding(5, 5, 5, 5);
        topBar.setLayoutParams(topLayoutParams);
        topBar.setBackgroundColor(Color.DKGRAY);

        int dim;
        // adding a close button
        final float scale = getResources().getDisplayMetrics().density;

        TextView mTextView = new TextView(this);
        mTextView.setText("Ads by Example Ads");
        mTextView.setTextColor(Color.WHITE);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mTextView.setLayoutParams(layoutParams);

        topBar.addView(mTextView);

        closeButton = new ImageView(this);
        // 30 dp in pixels, rounded by adding 0.5 and truncating: at density 2.0, 30 * 2.0 + 0.5 =
        // 60.5 gives 60; at 1.5, 45.5 gives 45.
        dim = (int) (30 * scale + 0.5f);

        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(dim, dim);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        StateListDrawable closeImage = new StateListDrawable();
        // A negated state attribute matches when the view is not pressed, so the normal image
        // shows at rest and the pressed image while touched.
        closeImage.addState(new int[] { -android.R.attr.state_pressed }, MraidUtils.VDODrawables.CLOSE_NORMAL.decodeImage(this));
        closeImage.addState(new int[] { android.R.attr.state_pressed }, MraidUtils.VDODrawables.CLOSE_PRESS.decodeImage(this));
        closeButton.setImageDrawable(closeImage);
        closeButton.setScaleType(ImageView.ScaleType.FIT_XY);

        topBar.addView(closeButton, buttonLayoutParams);
        rl.addView(topBar);


        LinearLayout bottomBar = new LinearLayout(this);
        bottomBar.setId(BOTTOM_BAR_ID);

        RelativeLayout.LayoutParams bottomBarLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pinned to the bottom; the middle layout refers to it through BOTTOM_BAR_ID.
        bottomBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        bottomBar.setLayoutParams(bottomBarLayoutParams);
        bottomBar.setBackgroundColor(Color.DKGRAY);

        backButton =
                createToolbarButton(MraidUtils.VDODrawables.LEFT_ARROW.decodeImage(this));
        forwardButton =
                createToolbarButton(MraidUtils.VDODrawables.RIGHT_ARROW.decodeImage(this));
        refreshButton =
                createToolbarButton(MraidUtils.VDODrawables.REFRESH.decodeImage(this));

        shareButton =
                createToolbarButton(MraidUtils.VDODrawables.SHARE.decodeImage(this));
        // The add order sets the left-to-right order of the controls, and the equal weights from
        // createToolbarButton share the width.
        bottomBar.addView(backButton);
        bottomBar.addView(forwardButton);
        bottomBar.addView(refreshButton);
        bottomBar.addView(shareButton);

        rl.addView(bottomBar);

        // Middle layout holding the webview
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        // These two rules place the middle layout between the bars, and they depend on both bars
        // carrying the IDs set above.
        mainLayoutParams.addRule(RelativeLayout.ABOVE, BOTTOM_BAR_ID);
        mainLayoutParams.addRule(RelativeLayout.BELOW, TOP_BAR_ID);
        mainLayout.setLayoutParams(mainLayoutParams);
        // Progress bar
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);

        // Progress runs from 0 to 100, matching the WebChromeClient values; the bar starts hidden
        // and takes no space until loading reports progress.
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);

        // Full width and 5 pixels tall, above the WebView in the middle layout.
        LinearLayout.LayoutParams progressBarLayoutParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, 5);
        progressBar.setLayoutParams(progressBarLayoutParams);

        // Settings for the WebView
        webView = new WebView(this);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        LinearLayout.LayoutParams webViewLayoutParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT);

        webView.setLayoutParams(webViewLayoutParams);

        mainLayout.addView(progressBar);
        mainLayout.addView(webView);

        rl.addView(mainLayout);

        return outerLayout;
    }

    /**
     * Each button gets weight 1, so the four buttons in the bottom bar split its width equally,
     * centered vertically.
     */
    private ImageButton createToolbarButton(final Drawable drawableSource) {
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        final ImageButton button = new ImageButton(this);
        button.setLayoutParams(layoutParams);
        button.setImageDrawable(drawableSource);
        return button;
    }

    /**
     * Gets the progress bar.
     *
     * @return the progress bar
     */
    public static ProgressBar getProgressBar(VDOBrowserActivity parentActivity) {
        return parentActivity.progressBar;
    }

    /**
     * Gets the forward button.
     *
     * @return the forward button
     */
    public static ImageButton getForwardButton(VDOBrowserActivity parentActivity) {
        return parentActivity.forwardButton;
    }

    /**
     * Gets the back button.
     *
     * @return the back button
     */
    public static ImageButton getBackButton(VDOBrowserActivity parentActivity) {
        return parentActivity.backButton;
    }

    /**
     * Turns on zoom, the wide viewport and JavaScript, and installs the page and progress
     * callbacks before loadUrl, so the first load already reports to them.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(Intent intent) {
        //WebSettings
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);

        //WebViewClient
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                BitmapDrawable drawable;
                // After each load the back arrow shows the enabled image only when history allows
                // going back; the forward arrow below follows the same rule.
                if (view.canGoBack())
                    drawable =
                            MraidUtils.VDODrawables.LEFT_ARROW.decodeImage(VDOBrowserActivity.this);
                else
                    drawable =
                            MraidUtils.VDODrawables.UNLEFT_ARROW.decodeImage(VDOBrowserActivity.this);

                // The static getters take the activity so these anonymous callbacks can reach its
                // private views.
                VDOBrowserActivity.getBackButton(VDOBrowserActivity.this).setImageDrawable(drawable);

                if (view.canGoForward())
                    drawable =
                            MraidUtils.VDODrawables.RIGHT_ARROW.decodeImage(VDOBrowserActivity.this);
                else
                    drawable =
                            MraidUtils.VDODrawables.UNRIGHT_ARROW.decodeImage(VDOBrowserActivity.this);

                VDOBrowserActivity.getForwardButton(VDOBrowserActivity.this).setImageDrawable(drawable);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The forward arrow is shown disabled as soon as a load starts, and onPageFinished
                // restores it if forward history remains.
                BitmapDrawable drawable =
                        MraidUtils.VDODrawables.UNRIGHT_ARROW.decodeImage(VDOBrowserActivity.this);

                VDOBrowserActivity.getForwardButton(VDOBrowserActivity.this).setImageDrawable(drawable);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Load errors are only logged; the page and buttons stay as they are.
                ChocolateLogger.e(LOG_TAG, "Error : " + description);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the URL itself.
                if (url == null) {
                    return false;
                }
                String host = Uri.parse(url).getHost();
                //Non-web and store links are handed to an external app
                if ((url.startsWith("http:") || url.startsWith("https:")) && !("play.google.com".equals(host) || "market.android.com".equals(host))) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    ChocolateLogger.e(LOG_TAG, "ActivityNotFoundException..." + e);
                    ChocolateLogger.e(LOG_TAG, "Unable to start activity for " + url + ". Ensure that your phone can handle this intent.");
                }
                // The browser closes after every handed-off link, even when no app could open it,
                // and returning true keeps the WebView from loading it.
                finish();
                return true;
            }
        });

        //WebChromeClient
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Each callback shows the bar with the new value and only a value of 100 hides it,
                // so a page that never reports 100 leaves the bar visible.
                getProgressBar(VDOBrowserActivity.this).setProgress(newProgress);
                getProgressBar(VDOBrowserActivity.this).setVisibility(View.VISIBLE);

                if (newProgress == 100) {
                    getProgressBar(VDOBrowserActivity.this).setVisibility(View.GONE);
                }
            }
        });

        // The page to show comes only from the launching intent's extra_url string.
        String url = intent.getStringExtra("extra_url");
        webView.loadUrl(url);
    }

    /**
     * Clears the default button backgrounds so only the images show, and routes all five controls
     * to onClick.
     */
    private void setButtonListeners() {
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setOnClickListener(this);
        backButton.setBackgroundColor(Color.TRANSPARENT);
        backButton.setOnClickListener(this);
        forwardButton.setBackgroundColor(Color.TRANSPARENT);
        forwardButton.setOnClickListener(this);
        refreshButton.setBackgroundColor(Color.TRANSPARENT);
        refreshButton.setOnClickListener(this);
        shareButton.setBackgroundColor(Color.TRANSPARENT);
        shareButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatch compares view identity against the stored fields, so it matches only the
        // instances buildLayout created.
        if (v == closeButton) {
            finish();
        } else if (v == backButton) {
            // The canGoBack and canGoForward checks make taps with no history do nothing.
            if (webView.canGoBack()) {
                webView.goBack();
            }
        } else if (v == forwardButton) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        } else if (v == refreshButton) {
            webView.reload();
        } else if (v == shareButton) {
            try{
                // Shares the page shown now, which after navigation may differ from the starting
                // URL; a chooser lets the user pick the app, and any failure is only logged.
                String shareUrl = webView.getUrl();
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareUrl);
                startActivity(Intent.createChooser(sharingIntent, "Share by"));
            }catch (Exception e){
                ChocolateLogger.e(LOG_TAG, "Exception..." + e);
                ChocolateLogger.d(LOG_TAG, "Error while share : " + e.getMessage());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to come before setContentView, since Android rejects it once content
        // has been added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(buildLayout());
        Intent intent = getIntent();
        // setupWebView and setButtonListeners use the fields buildLayout assigned, so they must
        // follow it.
        setupWebView(intent);
        setButtonListeners();
    }
}

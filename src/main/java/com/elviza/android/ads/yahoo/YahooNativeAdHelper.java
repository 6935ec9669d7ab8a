/*
 * Places the parts of a loaded native ad into placeholder frames of an inflated ad layout.
 * populateAdViews asks the ad for each named component and skips any that is absent. For each one
 * found, it gets the component's view, empties the matching FrameLayout in the container and adds
 * the view. The main image and body are placed only when fixedAssetCount is 1. Text sizes come
 * from dimension resources, converted back to sp through pixelsToSp, and the call to action,
 * disclaimer and title texts are passed to ChocolateLogger.i with TAG.
 */
package com.elviza.android.ads.yahoo;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elviza.android.ads.ChocolateLogger;
import com.verizon.ads.nativeplacement.NativeAd;
import com.verizon.ads.verizonnativecontroller.NativeImageComponent;
import com.verizon.ads.verizonnativecontroller.NativeTextComponent;

import java.io.IOException;

class YahooNativeAdHelper
{
    private static final String TAG = "YahooMediatorHlp";

    public YahooNativeAdHelper() {}

    /**
     * Converts a pixel length back to scaled pixels by dividing by the display's scaledDensity,
     * which includes the user's font scale; 28 px with scaledDensity 2.0 gives 14 sp.
     */
    private static float pixelsToSp(Context context, float px) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float scaledDensity = displayMetrics.scaledDensity;
        return px / scaledDensity;
    }

    /**
     * Each component is optional: a null component leaves its frame's current contents untouched.
     * The container must already hold every FrameLayout id used below.
     */
    public static void populateAdViews( ViewGroup container,
                                        int fixedAssetCount,
                                        NativeAd nativeAd ) throws IOException
    {
        // Used to read display metrics and dimension resources; the views themselves are created
        // from container.getContext(), the same context.
        Context context = container.getContext();

        // Determine the layout to display.
        // Main image and main text only available if fixedAssetCount == 1
        if( fixedAssetCount == 1 )
        {
            // Main image
            final NativeImageComponent imageComponent = (NativeImageComponent) nativeAd.getComponent( "mainImage" );
            if( imageComponent != null )
            {
                final View imageView = imageComponent.getView( container.getContext() );
                // If the container has no view with this id, findViewById yields null and the
                // addView call below fails.
                FrameLayout frame = container.findViewById( R.id.media_view_container );
                // Emptying the frame first lets the method run again on the same container without
                // stacking ad views.
                frame.removeAllViews();
                // MATCH_PARENT makes the ad view fill the frame, so the frame's own size in the
                // layout decides how large the image is.
                frame.addView( imageView, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT,
                                                                        FrameLayout.LayoutParams.MATCH_PARENT ) );
            }

            // Main body text
            final NativeTextComponent textComponent = (NativeTextComponent) nativeAd.getComponent( "body" );
            if( textComponent != null )
            {
                final View textView = textComponent.getView( container.getContext() );
                // getDimension returns the resource in pixels, and setTextSize with
                // COMPLEX_UNIT_SP scales its value again, so the value is converted back to sp
                // first. For a 14sp resource at scaledDensity 2.0, getDimension gives 28,
                // pixelsToSp gives 14, and the view draws 28 px.
                textComponent.setTextSize( TypedValue.COMPLEX_UNIT_SP, pixelsToSp( context, context.getResources().getDimension( R.dimen.vz_body_text_size )) );
                FrameLayout frame = container.findViewById( R.id.body_container );
                frame.removeAllViews();
                frame.addView( textView, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT,
                                                                       FrameLayout.LayoutParams.MATCH_PARENT ) );
            }
        }

        // Icon image
        final NativeImageComponent imageComponent = (NativeImageComponent) nativeAd.getComponent( "iconImage" );
        // From here on, components are placed whatever fixedAssetCount is; this imageComponent is
        // a new local, because the earlier one was scoped to the if block.
        if( imageComponent != null )
        {
            final View imageView = imageComponent.getView( container.getContext() );
            FrameLayout frame = container.findViewById( R.id.icon_container );
            frame.removeAllViews();
            frame.addView( imageView, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT,
                                                                    FrameLayout.LayoutParams.MATCH_PARENT ) );
        }

        // Call to action text
        final NativeTextComponent textComponent = (NativeTextComponent) nativeAd.getComponent( "callToAction" );
        if( textComponent != null )
        {
            final View textView = textComponent.getView( container.getContext() );
            textComponent.setTextSize( TypedValue.COMPLEX_UNIT_SP, pixelsToSp( context, context.getResources().getDimension( R.dimen.vz_cta_text_size )) );
            FrameLayout frame = container.findViewById( R.id.cta_container );
            frame.removeAllViews();
            frame.addView( textView, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT,
                                                                   FrameLayout.LayoutParams.MATCH_PARENT ) );
            // Logs the text only after the view is attached, and only when the component exists.
            ChocolateLogger.i( TAG, "callToActionTextComponent (cta): " + textComponent.getText() );
        }

        // Disclaimer text
        final NativeTextComponent disclaimerComponent = (NativeTextComponent) nativeAd.getComponent( "disclaimer" );
        if( disclaimerComponent != null )
        {
            final View disclaimerView = disclaimerComponent.getView( container.getContext() );
            FrameLayout frame = container.findViewById( R.id.disclaimer_container );
            frame.removeAllViews();
            // Unlike the other components, the disclaimer keeps its natural size through
            // WRAP_CONTENT and gets no text size from a dimension resource.
            frame.addView( disclaimerView, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT,
                                                                         FrameLayout.LayoutParams.WRAP_CONTENT ) );
            ChocolateLogger.i( TAG, "disclaimer: " + disclaimerComponent.getText() );
        }

        // Title text
        final NativeTextComponent primaryComponent = (NativeTextComponent) nativeAd.getComponent( "title" );
        if( primaryComponent != null )
        {
            final View primaryView = primaryComponent.getView( container.getContext() );
            primaryComponent.setTextSize( TypedValue.COMPLEX_UNIT_SP, pixelsToSp( context, context.getResources().getDimension( R.dimen.vz_title_text_size )) );
            FrameLayout frame = container.findViewById( R.id.primary_container );
            frame.removeAllViews();
            frame.addView( primaryView, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT,
                                                                      FrameLayout.LayoutParams.MATCH_PARENT ) );
            ChocolateLogger.i( TAG, "title (primary): " + primaryComponent.getText() );
        }
    }
}

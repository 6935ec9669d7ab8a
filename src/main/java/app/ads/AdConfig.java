/*
 * Holds a screen's ad settings as final fields copied from a builder, so a built config never
 * changes even if the builder is edited later. Builder fields left unset give false, and 0 for
 * mediation.
 */
package app.ads;

/**
 * Which ads a screen shows and from which mediation, fixed once built.
 */
public final class AdConfig {

    public final int mediation;
    public final boolean bannerEnabled;
    public final boolean nativeAdEnabled;
    public final boolean interstitialEnabled;
    public final boolean exitDialogEnabled;
    public final boolean fullScreen;
    public final boolean adEnabled;

    public AdConfig(AdConfigBuilder builder) {
        this.mediation = builder.mediation;
        this.bannerEnabled = builder.bannerEnabled;
        this.nativeAdEnabled = builder.nativeEnabled;
        // The builder's nativeEnabled lands in nativeAdEnabled.
        this.interstitialEnabled = builder.interstitialEnabled;
        this.exitDialogEnabled = builder.exitDialogEnabled;
        this.fullScreen = builder.fullScreen;
        this.adEnabled = builder.adEnabled;
    }

    /**
     * The exit dialog is on unless a screen turns it off.
     */
    public static abstract class AdConfigBuilder {

        public int mediation;
        public boolean bannerEnabled;
        public boolean nativeEnabled;
        public boolean interstitialEnabled;
        public boolean exitDialogEnabled = true;
        public boolean fullScreen;
        /**
         * AdConfig copies no testMode, so this flag is seen only where the builder itself is read.
         */
        public boolean testMode;
        public boolean adEnabled;
    }
}

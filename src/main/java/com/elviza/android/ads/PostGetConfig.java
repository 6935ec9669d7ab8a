/*
 * Collects ad request parameters and serializes them to a JSON string. The constructor fixes the
 * API key, format, size, SDK version and placement, and setters add optional targeting data.
 * buildRequestJson then derives ad_unit from resolveAdType plus buildAdUnit's placement suffix and
 * size from buildSize, writing each optional field only when it is set or positive. adFormat and
 * adSize must be non-null before building, since both are dereferenced.
 */
package com.elviza.android.ads;

import org.json.JSONException;
import org.json.JSONObject;

class PostGetConfig {

    private String apiKey;

    /**
     * E.g. banner
     */
    private String adFormat;
    private String placement;

    private AdSize adSize;

    private String sdkVersion;
    private String connectionType;
    private int age;
    private String gender;
    private String ifa;

    private JSONObject custom;
    private JSONObject abTest;
    private int activeSessions;
    private String deviceType;
    private float inAppPurchaseAmount;

    public PostGetConfig(String apiKey, String adFormat, AdSize adSize, String sdkVersion,
                         String placement) {
        this.apiKey = apiKey;
        this.sdkVersion = sdkVersion;
        this.adFormat = adFormat;
        this.adSize = adSize;
        this.placement = placement;
    }


    /**
     * Example: format "banner", size 320x50, placement "Home_P3" is lowercased to "home_p3", the
     * last "_p" sits at index 4, "3" parses, giving "banner_p3". A non-numeric tail such as
     * "top_panel" is logged and the unit stays "banner". The placement field stays lowercased
     * afterward.
     */
    private String buildAdUnit() {
        String adUnit = resolveAdType();

        if (placement != null) {
            // append the number after the last "_p" of the placement to the ad unit
            placement = placement.toLowerCase();

            int index = placement.lastIndexOf("_p");
            if (index != -1) {
                try {
                    // Parsing drops leading zeros, so "_p07" appends "_p7".
                    adUnit = adUnit + "_p" + Integer.parseInt(placement.substring((index + 2)));
                } catch (Throwable t) {
                    ChocolateLogger.e("PostGetConfig", "could not parse user placement: " + placement);
                }
            }
        }

        return adUnit;
    }



    /**
     * A banner request at LEADERBOARD_728_90 is sent with BANNER_320_50's size string; every other
     * size and format is sent unchanged.
     */
    private String buildSize() {
        if (adFormat.equals("banner")) {
            if (adSize.equals(AdSize.LEADERBOARD_728_90)) {
                return AdSize.BANNER_320_50.toString();
            }
            return adSize.toString();
        }
        return adSize.toString();
    }

    // a 300x250 banner is requested as "inview"
    private String resolveAdType() {
        // Other banner sizes map to "banner", and any non-banner format string is used as is.
        String prodAdUnit = null;
        if (adFormat.equals("banner")) {
            if (adSize.getWidth() == 300 && adSize.getHeight() == 250) {
                prodAdUnit = "inview";
            }
            else {
                prodAdUnit = "banner";
            }
        }
        else {
            prodAdUnit = adFormat;
        }
        return prodAdUnit;
    }

    private int getActiveSessions(){
        return activeSessions;
    }

    /**
     * Send in user specific data that's useful for ad targeting.  Optional.
     *
     * @param ifa Advertising ID for ad targeting.
     * @return builder
     */
    public PostGetConfig setIfa(String ifa) {
        this.ifa = ifa;
        return this;
    }

    public PostGetConfig setAbTest(JSONObject abTest) {
        this.abTest = abTest;
        return this;
    }

    /**
     * setIfa, setAbTest, setConnectionType, setCustom, setAge and setGender return this for
     * chaining; this setter and the session and device-type setters return void.
     */
    public void setInAppPurchaseAmount(float inAppPurchaseAmount) {
        this.inAppPurchaseAmount = inAppPurchaseAmount;
    }

    public void setActiveSessions(int activeSessions) {
        this.activeSessions = activeSessions;
    }

    public PostGetConfig setConnectionType(String connectionType) {
        this.connectionType = connectionType;
        return this;
    }

    public PostGetConfig setCustom(JSONObject custom) {
        this.custom = custom;
        return this;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getAdFormat() {
        return adFormat;
    }

    public String buildRequestJson() throws JSONException {
        JSONObject jsonRequest = new JSONObject();
        // Required
        jsonRequest.put("apikey", apiKey);
        jsonRequest.put("ad_unit", buildAdUnit());
        jsonRequest.put("size", buildSize());

        // Optional
        if (connectionType != null)
            jsonRequest.put("connection_type", connectionType);

        if (ifa != null)
            jsonRequest.put("ifa", ifa);

        // Zero or negative age, session count and purchase amount count as unset and are omitted.
        if (age > 0)
            jsonRequest.put("age", age);

        if (gender != null)
            jsonRequest.put("gender", gender);

        jsonRequest.put("sdk_version", sdkVersion);

        if (custom != null)
            jsonRequest.put("custom", custom);

        // ab test
        if (abTest != null)
            jsonRequest.put("ab_test", abTest);

        if (getActiveSessions() > 0)
            jsonRequest.put("active_sessions", getActiveSessions());

        // The amount is sent as a string, so 2.5f becomes "2.5".
        if(inAppPurchaseAmount > 0)
            jsonRequest.put("in_app_purchase_amount", inAppPurchaseAmount+"");

        if(deviceType != null)
            jsonRequest.put("devicetype", deviceType);

        return jsonRequest.toString();
    }

    /**
     * @return the deviceType
     */
    public String getDevicetype() {
        return this.deviceType;
    }

    /**
     * @return the inAppPurchaseAmount
     */
    public float getInAppPurchaseAmount() {
        return inAppPurchaseAmount;
    }

    public PostGetConfig setAge(int age) {
        this.age = age;
        return this;
    }

    public PostGetConfig setGender(String gender) {
        this.gender = gender;
        return this;
    }
}

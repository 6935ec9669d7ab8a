/*
 * Turns server JSON into Partner and SspInitPartnerV4 objects. parsePartners walks a JSON array
 * and hands each element to parsePartner. parsePartner copies each recognized key it finds onto a
 * new Partner through its setters, using getFloat for decimal fields and parseRevShareMap for the
 * per-network override list; absent keys leave the Partner's defaults untouched. Several keys
 * write the same setter, so the order of the checks decides which value wins. sspInitPartnerV4From
 * is separate: it reads a different camel-case key set with lenient opt lookups and returns null
 * instead of throwing.
 */
package com.elviza.android.ads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PartnerUtil {
    /**
     * Key names read by parsePartner and parseRevShareMap; PARTNER_NAME_KEY is the only one
     * visible outside the class.
     */
    private static final String                TAG                        = "PartnerUtil";
    private static final String                NETWORK_REV_SHARE_OVERRIDE_KEY = "network_rev_share_override";
    private static final String                NETWORK_KEY                    = "network";
    private static final String                REV_SHARE_KEY                  = "rev_share";
    private static final String                SKIP_DELAY_KEY                 = "skip_delay";
    private static final String                EXTRAS_KEY                     = "extras";
    private static final String                APP_ID_KEY                     = "app_id";
    private static final String                API_KEY_KEY                    = "api_key";
    private static final String                AD_SPACE_NAME_KEY              = "ad_space_name";
    private static final String                AD_PLACEMENT_KEY               = "ad_placement";
    private static final String                SDK_KEY_KEY                    = "sdk_key";
    private static final String                APP_KEY_KEY                    = "app_key";
    private static final String                PLACEMENT_ID_KEY               = "placement_id";
    private static final String                PLACEMENT_NAME_KEY             = "placement_name";
    private static final String                GAME_ID_KEY                    = "game_id";
    private static final String                APP_SIGNATURE_KEY              = "app_signature";
    private static final String                ACCOUNT_ID_KEY                 = "account_id";
    private static final String                ZONE_ID_KEY                    = "zone_id";
    private static final String                ADUNIT_ID_KEY                  = "adunit_id";
    private static final String                EFFICIENCY_KEY                 = "efficiency";
    private static final String                PRIORITY_KEY                   = "priority";
    private static final String                FLOOR_KEY                      = "floor";
    private static final String                YIELD_KEY                      = "yield";
    private static final String                AD_REQUEST_URL_KEY             = "adRequestURL";
    private static final String                SECURE_AD_REQUEST_URL_KEY      = "secureadRequestURL";
    private static final String                PARTNER_MED_CLS_NAME_KEY       = "partner_med_cls_name";
    public static final String                 PARTNER_NAME_KEY               = "partner_name";
    private static final String                PARTNER_ID_KEY                 = "partner_id";
    private static final String                TYPE_KEY                       = "type";
    private static final String                ORDER_KEY                      = "order";
    private static final String                AD_NETWORK_ID_KEY              = "ad_network_id";

    // we don't want any external access to this one to create an instance
    private PartnerUtil() { }

    /**
     * Reads the key as a string and parses it, so "2.75" gives 2.75f and an empty string gives
     * 0.0f. Any failure, such as a missing key or "abc" raising NumberFormatException, is logged
     * and also yields 0, so callers cannot tell a real zero from a bad value.
     */
    private static float getFloat(JSONObject json, String key) {
        try {
            String str = json.getString(key);
            return str.isEmpty() ? 0.0f : Float.parseFloat(str);
        }
        catch (Exception e) {
            ChocolateLogger.e(TAG, "getFloat: ", e);
        }
        return 0;
    }

    /**
     * Each field is set only when its key is present. Wrong types at the unguarded getInt and
     * getString calls throw JSONException to the caller, and a non-integer priority throws
     * NumberFormatException. Bad decimals, a bad override list or a bad skip_delay are logged and
     * skipped instead.
     */
    public static Partner parsePartner(JSONObject json) throws JSONException {
        Partner partner = new Partner();

        if (json.has(AD_NETWORK_ID_KEY)) {
            partner.setAdNetworkId(json.getInt(AD_NETWORK_ID_KEY));
        }

        if (json.has(ORDER_KEY)) {
            partner.setOrder(json.getInt(ORDER_KEY));
        }

        if (json.has(PARTNER_ID_KEY)) {
            partner.setPartnerId(json.getString(PARTNER_ID_KEY));
        }

        if (json.has(PARTNER_NAME_KEY)) {
            partner.setPartnerName(json.getString(PARTNER_NAME_KEY).toLowerCase()); // make sure it is lower case
        }

        if (json.has(PARTNER_MED_CLS_NAME_KEY)) {
            partner.setPartnerMediatorClassName(json.getString(PARTNER_MED_CLS_NAME_KEY));
        }

        if (json.has(YIELD_KEY)) {
            partner.setYield2(getFloat(json, YIELD_KEY));
        }

        if (json.has(TYPE_KEY)) {
            partner.setType(json.getString(TYPE_KEY));
        }

        if (json.has(FLOOR_KEY)) {
            partner.setFloor(getFloat(json, FLOOR_KEY));
        }

        if (json.has(PRIORITY_KEY)) {
            partner.setPriority(Integer.parseInt(json.getString(PRIORITY_KEY)));
        }

        if (json.has(EFFICIENCY_KEY)) {
            partner.setEfficiency(getFloat(json, EFFICIENCY_KEY));
        }

        if (json.has(ADUNIT_ID_KEY)) {
            partner.setAdUnitId(json.getString(ADUNIT_ID_KEY));
        }

        if (json.has(ZONE_ID_KEY)) {
            partner.setZoneId(json.getString(ZONE_ID_KEY));
        }

        if (json.has(ACCOUNT_ID_KEY)) {
            partner.setAccountId(json.getString(ACCOUNT_ID_KEY));
        }

        if (json.has(APP_KEY_KEY)) {
            partner.setAppKey(json.getString(APP_KEY_KEY));
        }

        if (json.has(SDK_KEY_KEY)) {
            partner.setSdkKey(json.getString(SDK_KEY_KEY));
        }

        // ad_placement, placement_name and placement_id all write the ad placement and are checked
        // in that order, so the last one present wins; {"ad_placement":"a","placement_id":"c"}
        // leaves "c".
        if (json.has(AD_PLACEMENT_KEY)) {
            partner.setAdPlacement(json.getString(AD_PLACEMENT_KEY));
        }

        if (json.has(PLACEMENT_NAME_KEY)) {
            // placement_name also maps to the ad placement
            partner.setAdPlacement(json.getString(PLACEMENT_NAME_KEY));
        }

        // app_signature is stored through setSdkKey and, coming after sdk_key, replaces it when
        // both are given.
        if (json.has(APP_SIGNATURE_KEY)) {
            partner.setSdkKey(json.getString(APP_SIGNATURE_KEY));
        }

        if (json.has(APP_ID_KEY)) {
            partner.setAppId(json.getString(APP_ID_KEY));
        }

        // game_id is stored as the ad unit id and overrides adunit_id when both are present.
        if (json.has(GAME_ID_KEY)) {
            partner.setAdUnitId(json.getString(GAME_ID_KEY));
        }

        if (json.has(PLACEMENT_ID_KEY)) {
            partner.setAdPlacement(json.getString(PLACEMENT_ID_KEY));
        }

        if (json.has(API_KEY_KEY)) {
            partner.setApiKey(json.getString(API_KEY_KEY));
        }

        if (json.has(AD_SPACE_NAME_KEY)) {
            partner.setAdSpaceName(json.getString(AD_SPACE_NAME_KEY));
        }

        if (json.has(REV_SHARE_KEY)) {
            partner.setRevShare(getFloat(json, REV_SHARE_KEY));
        }

        // Parsed in its own try, so a non-array value is logged and leaves the yield map unset
        // rather than aborting the whole partner.
        if (json.has(NETWORK_REV_SHARE_OVERRIDE_KEY)) {
            try {
                partner.setYieldMap(parseRevShareMap(json.getJSONArray(NETWORK_REV_SHARE_OVERRIDE_KEY)));
            }
            catch (Exception e) {
                ChocolateLogger.e(TAG, "Failed to parse network_rev_share_override", e);
            }
        }

        // skip_delay is kept as the sort index; PrerollMediationManager reads it as the
        // skip-button delay in seconds, and negative values turn the button off.
        if (json.has(SKIP_DELAY_KEY)) {
            try {
                partner.setSortIndex(json.getInt(SKIP_DELAY_KEY));
            }
            catch (Exception e) {
                ChocolateLogger.e(TAG, "Failed to parse skip_delay", e);
            }
        }

        if (json.has(EXTRAS_KEY)) {
            partner.setExtras(json.getString(EXTRAS_KEY));
        }

        // prefer an https secure request URL; Chocolate never falls back to adRequestURL
        if (json.has(SECURE_AD_REQUEST_URL_KEY) && json.getString(SECURE_AD_REQUEST_URL_KEY).startsWith("https://")) {
            partner.setAdURLSecure(json.getString(SECURE_AD_REQUEST_URL_KEY));
        }
        else if (LVDOConstants.PARTNER.CHOCOLATE.toString().equalsIgnoreCase(partner.getPartnerName())){
            // When the partner name equals the constant in LVDOConstants.PARTNER (ignoring case),
            // secure URLs are turned off and adRequestURL is never consulted.
            partner.setAdURLSecureEnabled(false);
        }
        else if (json.has(AD_REQUEST_URL_KEY) && json.getString(AD_REQUEST_URL_KEY).startsWith("https://")) {
            partner.setAdURLSecure(json.getString(AD_REQUEST_URL_KEY));
        }
        else {
            // No usable https URL, so secure requests are disabled.
            partner.setAdURLSecureEnabled(false);
        }

        ChocolateLogger.i(TAG, "partner: " + partner.toString());
        return partner;
    }

    /**
     * Returns null for a null or empty array, otherwise a map from lowercased network name to rev
     * share. Elements lacking either key are skipped, and a repeated network keeps its last value
     * ("ABC" 0.5 then "abc" 0.7 gives abc to 0.7). An unparsable share becomes 0 through getFloat.
     * A non-object element stops the loop through the outer catch, which returns the entries
     * gathered so far.
     */
    private static Map<String, Float> parseRevShareMap(JSONArray revShareArray) {
        Map<String, Float> revShareOverride = null;
        if (revShareArray != null && revShareArray.length() > 0) {
            try {
                revShareOverride = new HashMap<>(revShareArray.length());
                for (int i = 0; i < revShareArray.length(); ++i) {
                    JSONObject obj = revShareArray.getJSONObject(i);
                    if (obj.has(NETWORK_KEY) && obj.has(REV_SHARE_KEY)) {
                        try {
                            revShareOverride.put(obj.getString(NETWORK_KEY).toLowerCase(), getFloat(obj, REV_SHARE_KEY));
                        }
                        catch (Exception e) {
                            ChocolateLogger.e(TAG, "Failed to parse", e);
                        }
                    }
                }
            }
            catch (Exception e) {
                ChocolateLogger.e(TAG, "Failed to build map", e);
            }
        }
        return revShareOverride;
    }

    /**
     * Keeps array order; a single element that fails to parse throws, and no list is returned.
     */
    public static List<Partner> parsePartners(JSONArray json) throws JSONException {
        List<Partner> partners = new ArrayList<Partner>();
        for (int i = 0; i < json.length(); i++) {
            partners.add(parsePartner(json.getJSONObject(i)));
        }
        return partners;
    }

    /**
     * Missing strings become "" and a missing height or width becomes 0 through the opt accessors.
     * Only a malformed array element, such as a non-object entry in placements, reaches the catch.
     * The catch logs the error and returns null, discarding everything read so far.
     */
    public static SspInitPartnerV4 sspInitPartnerV4From(JSONObject jsonObject) {
        try {
            SspInitPartnerV4 partner = new SspInitPartnerV4();
            partner.partnerId = jsonObject.optString("partnerId");
            partner.partnerName = jsonObject.optString("partnerName");
            partner.adUnitId = jsonObject.optString("adUnitId");
            partner.placementId = jsonObject.optString("placementId");
            partner.appId = jsonObject.optString("appId");
            partner.sdkKey = jsonObject.optString("sdkKey");
            partner.appKey = jsonObject.optString("appKey");
            partner.apiKey = jsonObject.optString("apiKey");
            partner.extras = jsonObject.optString("extras");

            // supported countries
            JSONArray supportedCountriesArray = jsonObject.optJSONArray("supportedCountries");
            // An absent or empty array leaves the partner's list as constructed.
            if (supportedCountriesArray != null && supportedCountriesArray.length() > 0) {
                for (int i = 0; i < supportedCountriesArray.length(); i++) {
                    partner.supportedCountries.add(supportedCountriesArray.getString(i));
                }
            }

            // placements
            JSONArray placementsArray = jsonObject.optJSONArray("placements");
            if (placementsArray != null && placementsArray.length() > 0) {
                // parse height, width, placementId, type
                for (int i = 0; i < placementsArray.length(); i++) {
                    SspPlacementV4 placement = new SspPlacementV4();
                    JSONObject placementJsonObject = placementsArray.getJSONObject(i);
                    placement.height = placementJsonObject.optInt("height");
                    placement.width = placementJsonObject.optInt("width");
                    placement.placementId = placementJsonObject.optString("placementId");
                    placement.type = placementJsonObject.optString("type");
                    partner.placements.add(placement);
                }
            }

            return partner;
        }
        catch (Exception e) {
            ChocolateLogger.e(TAG, "sspInitPartnerV4From(json) failed", e);
            return null;
        }
    }
}

/*
 * Fetches and parses the mediation configuration. fetchResponse posts the JSON built by
 * postGetConfig to the URL and returns the body, and onResponse parses that body into a
 * MediationResponse stored on the WebServiceResult. Status 0 with data means success. Status 2
 * with request state 4 marks a null or insecure body, and status 2 with state 3 plus the exception
 * marks a JSON error. While parsing, any A/B test block is also stored through ElvizaInternal.
 */
package com.elviza.android.ads;

import helpers.MessageBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GetConfigNetworkJobThread extends NetworkJobThread {
    private static final String TAG2 = "GetConfigNetworkJobThread";
    /**
     * Used both to build the request body and to choose the ad format for A/B data. fetchResponse
     * requires it to be non-null, while parseResponse accepts null.
     */
    private PostGetConfig postGetConfig;

    private static final String COPPA_KEY = "coppa";
    private static final String AUCTION_ID_KEY = "auction_id";
    private static final String TRACKER_KEY = "tracker";
    private static final String TRK_URL_KEY = "trk_url";
    private static final String S2S_KEY = "S2S";
    private static final String REWARD_AD_COMPLETE_URL_KEY = "reward_ad_complete_url";
    private static final String PARTNERS_KEY = "partners";
    private static final String INSECURE_KEY = "insecure";

    public GetConfigNetworkJobThread(RemoteResponseHandler remoteResponseHandler, String url,
                                     PostGetConfig postGetConfig) {
        super(remoteResponseHandler, url, 777);
        ChocolateLogger.d(TAG2,"First Request To CHOCOLATE Server(GetConfig)");
        this.postGetConfig = postGetConfig;
    }

    /**
     * Returns IntervalSeconds only when the block's Enable value is 1; a missing, disabled or
     * unreadable block gives 0. Example: {"Enable":1,"IntervalSeconds":30} gives 30, while
     * {"Enable":0,"IntervalSeconds":30} gives 0.
     */
    private int getBannerAdRefreshSeconds(String banner, JSONObject jsonResponse) {
        int seconds = 0;
        try {
            JSONObject bannerRefreshJsonObject = jsonResponse.getJSONObject(banner);

            if (bannerRefreshJsonObject.optInt("Enable", 0) == 1) {
                seconds = bannerRefreshJsonObject.optInt("IntervalSeconds", 0);
            }
        } catch (Exception e) {
            MessageBuilder.logException("getBannerAdRefreshSeconds failed: ", e, TAG2);
        }

        return seconds;
    }

    /**
     * A missing key and a value that is not boolean both give defaultValue; org.json also accepts
     * the strings true and false.
     */
    private boolean getBooleanOrDefault(String key, JSONObject jsonResponse,
                                        boolean defaultValue) {
        boolean result = defaultValue;
        try {
            if(jsonResponse.has(key)) {
                result = jsonResponse.getBoolean(key);
            }
        } catch (JSONException ignored) {

        }
        return result;
    }

    /**
     * Returns 0 for a missing key or for a value that can be read neither as an int nor as a
     * numeric string. Example: 5 or "5" gives 5, and "five" gives 0.
     */
    private int getIntOrDefault(String key, JSONObject root) {
        int result = 0;
        try {
            if (root.has(key)) {
                result = root.getInt(key);
            }
        } catch (JSONException ignored) {
            // Ignore exception and try retrieving the value as a string then converting to int.
            try {
                result = Integer.parseInt(root.getString(key));
            } catch (Exception ignored1) {

            }
        }
        return result;
    }

    private void parseResponse(final String response, WebServiceResult webServiceResult) {
        // A null body, or the word insecure in any letter case, is reported as a failure without
        // any parsing.
        if (response == null || response.equalsIgnoreCase(INSECURE_KEY)) {
            webServiceResult.setStatus(2);
            webServiceResult.setRequestState(4);
        } else {
            try {
                ChocolateLogger.d("medlogs", "Start parsing segments and AB response...");
                MediationResponse mediationResponse = new MediationResponse();

                JSONObject jsonResponse = new JSONObject(response);
                // auction_id, secret, tracker_endpoint and partners are required. If any of them
                // is missing, a JSONException fails the whole response; every other key is
                // optional.
                mediationResponse.setAuctionId(jsonResponse.getString(AUCTION_ID_KEY));

                mediationResponse.setSecret(jsonResponse.getString("secret"));

                if (jsonResponse.has(COPPA_KEY)) {
                    mediationResponse.setCoppa(jsonResponse.getString(COPPA_KEY));
                }

                mediationResponse.setTrackerEndPoint(jsonResponse.getString("tracker_endpoint"));

                if (jsonResponse.has("cap") ) {
                    JSONObject capJSONObject = jsonResponse.getJSONObject("cap");
                    ChocolateLogger.d(TAG2, "cap: " + capJSONObject);

                    if (capJSONObject.has("limit")) {
                        mediationResponse.setCapLimit(getIntOrDefault("limit", capJSONObject));
                    }

                    // Only hour and day are recognized; any other interval leaves the cap interval
                    // unset by this parse.
                    if (capJSONObject.has("interval")) {
                        String capInterval = capJSONObject.getString("interval");

                        if (capInterval.equals("hour")) {
                            mediationResponse.setCapInterval(MediationResponse.CapInterval.hour);
                        } else if (capInterval.equals("day")) {
                            mediationResponse.setCapInterval(MediationResponse.CapInterval.day);
                        }
                    }
                }

                if (jsonResponse.has("pace")) {
                    mediationResponse.setPace(getIntOrDefault("pace", jsonResponse));
                }

                if (jsonResponse.has("ad_enabled")) {
                    // The key is known to be present here, so the default true applies only when
                    // the value is not a boolean.
                    mediationResponse.setAdEnabled(getBooleanOrDefault("ad_enabled", jsonResponse, true));
                }

                if (jsonResponse.has("ad_refresh")) {
                    // An ad_refresh value that is not an object yields 0 instead of failing the
                    // response, because getBannerAdRefreshSeconds catches its own errors.
                    mediationResponse.setBannerAdRefreshSeconds(getBannerAdRefreshSeconds("ad_refresh", jsonResponse));
                }

                JSONObject abTestJsonObject = jsonResponse.optJSONObject("ab_test");
                // A/B data is stored as soon as it is read, so it is kept even if a later required
                // key is missing and the response as a whole fails.
                if (abTestJsonObject != null && postGetConfig != null
                        && postGetConfig.getAdFormat() != null) {
                    ElvizaInternal.setABTest2(
                      ElvizaMainInternal.getAppContext(),
                      postGetConfig.getAdFormat(),
                      abTestJsonObject
                    );
                }

                if (jsonResponse.has(REWARD_AD_COMPLETE_URL_KEY)) {
                    String rewardAdUrl = jsonResponse.getString(REWARD_AD_COMPLETE_URL_KEY);
                    if (rewardAdUrl.startsWith("http://")) {
                        rewardAdUrl = rewardAdUrl.replace("http://", "https://");
                    }
                    mediationResponse.setRewardAdCompleteUrl(rewardAdUrl);
                }

                // Any value starting with t or y in either case, such as true, Yes or T, enables
                // S2S; every other value disables it. When both the S2S and s2s keys are present,
                // the uppercase key wins.
                if (jsonResponse.has(S2S_KEY)) {
                    String s2s = jsonResponse.getString(S2S_KEY);
                    if (s2s.toLowerCase().startsWith("t") || s2s.toLowerCase().startsWith("y")) {
                        mediationResponse.setS2SEnabled(true);
                    } else {
                        mediationResponse.setS2SEnabled(false);
                    }
                } else if (jsonResponse.has(S2S_KEY.toLowerCase())) {
                    // Also accept the lowercase key
                    String s2s = jsonResponse.getString(S2S_KEY.toLowerCase());
                    if (s2s.toLowerCase().startsWith("t") || s2s.toLowerCase().startsWith("y")) {
                        mediationResponse.setS2SEnabled(true);
                    } else {
                        mediationResponse.setS2SEnabled(false);
                    }
                }

                JSONArray jsonPartnersArray = jsonResponse.getJSONArray(PARTNERS_KEY);
                Partner[] partners = PartnerUtil.parsePartners(jsonPartnersArray);
                mediationResponse.setPartners(partners);

                ChocolateLogger.d(TAG2, "Time Taken For Parsing...");

                // Status and data are set only after every field has been parsed, so a failure
                // never leaves a partial MediationResponse on the result.
                webServiceResult.setStatus(0);
                webServiceResult.setData(mediationResponse);

            } catch (JSONException jsonEx) {
                ChocolateLogger.e(
                        TAG2, "Failed to convert json response to object", jsonEx);
                webServiceResult.setStatus(2);
                webServiceResult.setRequestState(3);
                webServiceResult.setException(jsonEx);
            }
        }

    }

    @Override
    public String fetchResponse(String url) throws Exception {
        String retVal = null;

        ChocolateLogger.d(TAG2, "Get Config URL: " + url);
        HttpMessage httpMessage =
                new HttpMessage(url);
        // The request body is rebuilt from postGetConfig on every fetch. Only response.data is
        // returned, and parseResponse treats a null value as a failure.
        Response response =  httpMessage.post(postGetConfig.buildRequestJson().toString());

        retVal = response.data;

        return retVal;
    }
    @Override
    public void onResponse(String result, WebServiceResult webServiceObject) {
        parseResponse(result, webServiceObject);
    }
}

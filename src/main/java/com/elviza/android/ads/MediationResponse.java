/*
 * Holds the settings carried by one mediation response: auction id, tracking endpoint, reward ad
 * capping and pacing, banner refresh period, COPPA value, secret, an ad-enabled flag and the
 * partner list. Values go in through setters and come back out through getters. The only logic
 * beyond storage is the clamp on the cap limit and a readable string form.
 */
package com.elviza.android.ads;

import java.util.ArrayList;
import java.util.List;

/**
 * Mediation Response.
 */
class MediationResponse {


    /**
     * Period of hour or day stored beside capLimit; nothing in this class ties the two together.
     */
    public enum CapInterval {
        hour,
        day
    }

    private String auctionId;
    private String trackerEndPoint;
    private boolean s2sEnabled;
    private String rewardAdCompleteUrl;
    private String coppa;
    private String secret;
    private int capLimit;        // Reward Ad Capping Limit.
    private int bannerAdRefreshSeconds;        //Banner Ad Refresh Frequency in Seconds.
    private CapInterval capInterval;
    private int pace;            // Reward Ad Pacing Interval
    /**
     * Starts true, so a response that never calls setAdEnabled reports ads as enabled.
     */
    private boolean adEnabled = true;

    /**
     * Starts as an empty list, so getPartners returns a non-null list unless setPartners is given
     * null. setPartners keeps the caller's list itself and getPartners returns that same
     * reference, so a change made through either one is seen through the other.
     */
    private List<Partner> partners = new ArrayList<>();

    public MediationResponse() {
    }

    public String getAuctionId() {
        return auctionId;
    }

    /**
     * Values at or below the limit are stored unchanged, zero and negative ones included; for
     * example 50000 becomes 43000 and 120 stays 120.
     */
    public void setCapLimit(int capLimit) {
        // Values above 43000 are clamped to 43000.
        this.capLimit = capLimit > 43000 ? 43000 : capLimit;
    }

    public void setCapInterval(CapInterval capInterval) {
        this.capInterval = capInterval;
    }

    public void setAuctionId(String auctionId) {
        this.auctionId = auctionId;
    }

    public void setPartners(List<Partner> partners) {
        this.partners = partners;
    }

    public void setAdEnabled(boolean adEnabled) {
        this.adEnabled = adEnabled;
    }

    public CapInterval getCapInterval() {
        return capInterval;
    }

    public void setPace(int pace) {
        this.pace = pace;
    }

    public void setCoppa(String coppa) {
        this.coppa = coppa;
    }

    public void setS2SEnabled(boolean s2sEnabled) {
        this.s2sEnabled = s2sEnabled;
    }

    public int getCapLimit() {
        return capLimit;
    }

    public void setRewardAdCompleteUrl(String rewardAdCompleteUrl) {
        this.rewardAdCompleteUrl = rewardAdCompleteUrl;
    }

    public String getCoppa() {
        return coppa;
    }

    public void setTrackerEndPoint(String trackerEndPoint) {
        this.trackerEndPoint = trackerEndPoint;
    }

    public int getPace() {
        return pace;
    }

    public List<Partner> getPartners() {
        return partners;
    }

    public String getRewardAdCompleteUrl() {
        return rewardAdCompleteUrl;
    }

    public int getBannerAdRefreshSeconds() {
        return bannerAdRefreshSeconds;
    }

    public String getSecret() {
        return secret;
    }

    public String getTrackerEndPoint() {
        return trackerEndPoint;
    }

    public boolean isAdEnabled() {
        return adEnabled;
    }

    public boolean isS2SEnabled() {
        return s2sEnabled;
    }

    public void setBannerAdRefreshSeconds(int bannerAdRefreshSeconds) {
        this.bannerAdRefreshSeconds = bannerAdRefreshSeconds;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    @Override
    public String toString() {
        // Includes every field except bannerAdRefreshSeconds and partners; a null string or a null
        // capInterval prints as "null".
        return "auctionId: " + auctionId +
                " trackerEndPoint: " + trackerEndPoint +
                " isS2SEnabled: " + s2sEnabled +
                " rewardAdCompleteUrl: " + rewardAdCompleteUrl +
                " coppa: " + coppa +
                " secret: " + secret +
                " capLimit: " + capLimit +
                " capInterval: " + capInterval +
                " pace: " + pace +
                " ad_enabled: " + adEnabled;
    }


}

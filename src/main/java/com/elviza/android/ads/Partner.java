package com.elviza.android.ads;

import java.util.Map;

/**
 * 
 * Data for bid partners
 *
 */
public class Partner {
	private static final String TAG = "Partner";

	private String partnerId;
	private String partnerName;
	private String partnerMediatorClassName;
	private int priority;
	private String type;
	private String accountId;
	private String zoneId;
	private String adSpaceName;
	private String yieldKey;
	/**
	 * Maps a yield key to a rev share percentage.
	 */
	private Map<String, Float> yieldMap;
	private Float revShare;
	private float yieldValue;
	private String adURL;
	private String adURLSecure;
	private String sdkKey;
	/**
	 * Boxed, so getSortIndex returns null until a sort index is set.
	 */
	private Integer sortIndex;
	private String adUnitId;
	private String adPlacement;
	private int adNetworkId;
	private String bidder;
	private String appKey;
	private String appId;
	private String apiKey;
	private String url;
	private AdSize impliedSize;
	private String extras;
	private float floor;
	/**
	 * -1 marks efficiency as unset; toString leaves it out.
	 */
	private float efficiency = -1;
	/**
	 * Secure ad URLs are enabled unless turned off.
	 */
	private boolean adURLSecureEnabled = true;
	private int order;

	public void setFloor(float floor) {
		this.floor = floor;
	}

	public float getFloor() {
		return floor;
	}
	public void setImpliedSize(AdSize impliedSize) {
		this.impliedSize = impliedSize;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public void setYieldMap(Map<String, Float> yieldMap) {
		this.yieldMap = yieldMap;
	}

	public Map<String, Float> getYieldMap() {
		return yieldMap;
	}
	/**
	 * @param yieldValue the yieldValue to set
	 */
	public void setYield2(float yieldValue) {
		// Changes only the yield value; the yield key used for the rev share lookup is left as it
		// was.
		this.yieldValue = yieldValue;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getOrder() {
		return order;
	}
	public void setAdSpaceName(String adSpaceName) {
		this.adSpaceName = adSpaceName;
	}

    public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}

	public String getPartnerId() {
		return partnerId;
	}
    /**
     * @return the partnerMediatorClassName
     */
    public String getPartnerMediatorClassName() {
        return partnerMediatorClassName;
    }

    /**
	 * @return the partnerName
	 */
	public String getPartnerName() {
		return partnerName;
	}

	/**
	 * @param partnerName the partnerName to set
	 */
	public void setPartnerName(String partnerName) {
		this.partnerName = partnerName;
	}

	/**
	 * @param partnerMediatorClassName the partnerMediatorClassName to set
	 */
    public void setPartnerMediatorClassName(String partnerMediatorClassName) {
        this.partnerMediatorClassName = partnerMediatorClassName;
    }

	/**
	 * @param priority the priority to set
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * @return the priority
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		//the 'inview' type is stored as 'banner'
		this.type = type.replace("inview", "banner");
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param adPlacement the adPlacement to set
	 */
	public void setAdPlacement(String adPlacement) {
		this.adPlacement = adPlacement;
	}

	/**
	 * @param adUnitId the adUnitId to set
	 */
	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	/**
	 * @return the accountId
	 */
	public String getAccountId() {
		return accountId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	/**
	 * @param zoneId the zoneId to set
	 */
	public void setZoneId(String zoneId) {
		this.zoneId = zoneId;
	}

	/**
	 * @return the zoneId
	 */
	public String getZoneId() {
		return zoneId;
	}

	/**
	 * @return the adSpaceName
	 */
	public String getAdSpaceName() {
		return adSpaceName;
	}

	/**
	 * @return the adPlacement
	 */
	public String getAdPlacement() {
		return adPlacement;
	}

	/**
	 * The key selects this partner's rev share from yieldMap in getEffectiveYield.
	 */
	public void setYield(float yield, String yieldKey) {
		this.yieldValue = yield;
		this.yieldKey = yieldKey;
	}

	/**
	 * @return the yieldValue less the revShare percentage, if any
	 */
	public float getEffectiveYield() {
		// A matching map entry overwrites revShare, and the new value stays in the field after
		// this call.
		if (yieldKey != null && yieldMap != null && yieldMap.containsKey(yieldKey)) {
			this.revShare = yieldMap.get(yieldKey);
		}
		// revShare is a percentage: yield 2.0 with revShare 25 gives 2.0 - 0.25 * 2.0 = 1.5. A
		// revShare of 100 gives 0, and anything above 100 gives a negative yield.
		if (revShare != null && revShare != 0) {
			return yieldValue - ((this.revShare / 100) * yieldValue);
		}
		return yieldValue;

	}

	/**
	 * @param adURL the adURL to set
	 */
	public void setAdURL(String adURL) {
		this.adURL = adURL;
	}

	/**
	 * @return the adURL
	 */
	public String getAdURL() {
		return adURL;
	}

	/**
	 * @param adURLSecure the adURLSecure to set
	 */
	public void setAdURLSecure(String adURLSecure) {
		this.adURLSecure = adURLSecure;
	}

	/**
	 * @return the adURLSecure
	 */
	public String getAdURLSecure() {
		return adURLSecure;
	}
	
    /**
     * @param sdkKey the sdkKey to set
     */
    public void setSdkKey(String sdkKey) {
        this.sdkKey = sdkKey;
    }

    /**
     * @return the sdkKey
     */
    public String getSdkKey() {
        return sdkKey;
    }

	/**
	 * @param sortIndex the sortIndex to set
	 */
	public void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}

	/**
	 * @return the sortIndex
	 */
	public Integer getSortIndex() {
		return sortIndex;
	}

	/**
	 * @return the appKey
	 */
	public String getAppKey() {
		return appKey;
	}


	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}
	/**
	 * @param appKey the appKey to set
	 */
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @param appId the appId to set
	 */
	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * @return the appId
	 */
	public String getAppId() {
		return appId;
	}

	/**
	 * @param apiKey the apiKey to set
	 */
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	/**
	 * @return the apiKey
	 */
	public String getApiKey() {
		return apiKey;
	}

	/**
	 * @return the bidder
	 */
	public String getBidder() {
		return bidder;
	}

	/**
	 * @param bidder the bidder to set
	 */
	public void setBidder(String bidder) {
		this.bidder = bidder;
	}

	/**
	 * @return the impliedSize
	 */
	public AdSize getImpliedSize() {
		return impliedSize;
	}

	/**
	 * @return the extras
	 */
	public String getExtras() {
		return extras;
	}

	/**
	 * @param extras the extras to set
	 */
	public void setExtras(String extras) {
		this.extras = extras;
	}

	/**
	 * Null string fields, a zero adNetworkId or priority, and an efficiency of -1 are left out.
	 * sdkKey, apiKey and appKey appear when set.
	 */
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();

		str.append("Partner: ").append(partnerName)
		.append(" id: ").append(partnerId)
		.append(" type: ").append(type);

		if (adUnitId != null) str.append(" adUnitId: ").append(adUnitId);
		if (accountId != null) str.append(" accountId: ").append(accountId);
		if (zoneId != null) str.append(" zoneId: ").append(zoneId);
		if (adSpaceName != null) str.append(" adSpaceName: ").append(adSpaceName);
		if (adPlacement != null) str.append(" adPlacement: ").append(adPlacement);
		if (sdkKey != null) str.append(" sdkKey: ").append(sdkKey);
		if (apiKey != null) str.append(" apiKey: ").append(apiKey);
		if (appKey != null) str.append(" appKey: ").append(appKey);
		if (appId != null) str.append(" appId: ").append(appId);
		if (partnerMediatorClassName != null) str.append(" partnerMediatorClassName: ").append(partnerMediatorClassName);
		if (url != null) str.append(" url: ").append(url);

		str.append(" yield: ").append(yieldValue)
		.append(" floor: ").append(floor);

		if (adURLSecure != null) str.append(" adURLSecure: ").append(adURLSecure);
		if (adNetworkId != 0) str.append(" adNetworkId: ").append(adNetworkId);
		if (priority != 0) str.append(" priority: ").append(priority);
		if (efficiency != -1) str.append(" efficiency: ").append(efficiency);
		if (adURL != null) str.append(" adURL: ").append(adURL);

        return str.toString();
    }

	/**
	 * @return the adNetworkId
	 */
	public int getAdNetworkId() {
		return adNetworkId;
	}

	/**
	 * @param adNetworkId the adNetworkId to set
	 */
	public void setAdNetworkId(int adNetworkId) {
		this.adNetworkId = adNetworkId;
	}

	/**
	 * @return the efficiency
	 */
	public float getEfficiency() {
		return efficiency;
	}

	/**
	 * @param efficiency the efficiency to set
	 */
	public void setEfficiency(float efficiency) {
		this.efficiency = efficiency;
	}

	/**
	 * @return the revShare
	 */
	public Float getRevShare() {
		return revShare;
	}

	/**
	 * @param revShare the revShare to set
	 */
	public void setRevShare(Float revShare) {
		// Replaced by the yieldMap entry whenever getEffectiveYield finds the yield key there.
		this.revShare = revShare;
	}

	/**
	 * @return the adURLSecureEnabled
	 */
	public boolean isAdURLSecure() {
		// Returns the enabled flag, not whether an adURLSecure value is set.
		return adURLSecureEnabled;
	}

	/**
	 * @param adURLSecureEnabled the adURLSecureEnabled to set
	 */
	public void setAdURLSecureEnabled(boolean adURLSecureEnabled) {
		this.adURLSecureEnabled = adURLSecureEnabled;
	}
}

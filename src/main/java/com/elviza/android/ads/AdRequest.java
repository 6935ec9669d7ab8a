/*
 * Holds the targeting data and app metadata for one ad request, and flattens it for the server and
 * for Parcel transport. Setters only store values. Several getters resolve values lazily: they
 * prefer a non-null ElvizaInternal global over the per-request field, then fall back to LVDOAdUtil
 * lookups that use the Context given at construction. buildTargetingParams joins the non-null
 * targeting fields into a string of pipe-terminated pairs. writeToParcel and the private Parcel
 * constructor must keep the same field order. The parcel carries only the string fields, the
 * partner list and custom targeting, so age, gender, birthday, marital status, location, keywords,
 * test devices, the flags and the Context are not restored.
 */
package com.elviza.android.ads;

import util.MessageBuilder;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Targeting and app information sent along with an ad request.
 */
public class AdRequest implements Parcelable {

    /**
     * Male
     */
    public static String GENDER_MALE = "m";
    /**
     * Female
     */
    public static String GENDER_FEMALE = "f";
    /**
     * Unknown
     */
    public static String GENDER_NEUTRAL = "u";

    /**
     * Sent verbatim as maritalStatus=<value>| by buildTargetingParams; setMaritalStatus accepts
     * any string, not just these.
     */
    public static String MARITAL_STATUS_SINGLE = "single";
    public static String MARITAL_STATUS_MARRIED = "married";
    public static String MARITAL_STATUS_UNKNOWN = "unknown";

    private static final String TAG = "AdRequest";
    /**
     * Android uses this to rebuild a request from a Parcel; newArray only allocates the array.
     */
    public static final Parcelable.Creator<AdRequest> CREATOR = new Parcelable.Creator<AdRequest>() {
        @Override
        public AdRequest createFromParcel(Parcel in) {
            return new AdRequest(in);
        }
        @Override
        public AdRequest[] newArray(int size) {
            return new AdRequest[size];
        }
    };

    /**
     * Free-form targeting strings. Each non-null one becomes a key=value| pair in
     * buildTargetingParams, and all of them are written to the Parcel.
     */
    private String ethnicity;
    private String postalCode;
    private String currPostal;
    private String dmaCode;
    private String geo;
    private String metro;
    /**
     * App and publisher metadata. Several getters override these with ElvizaInternal globals or
     * fill them in lazily, and some of those getters write the result back into the field.
     */
    private String requester;
    private String appVersion;
    private String appDomain;
    private String appBundle;
    private String appName;
    private String appStoreUrl;
    private String category;
    private String publisherDomain;
    private String userAgent;
    /**
     * Null or empty means no partner restriction (see isPartnerEnabled). Order is kept through a
     * Parcel because the enum ordinals are stored.
     */
    private List<LVDOConstants.PARTNER> partnerNames;

    /**
     * Custom name/value targeting pairs
     */
    private JSONObject customTargeting;
    private String age;

    /**
     * Sent as yyyy-MM-dd only, so the time of day is dropped.
     */
    private Date birthday;

    private String gender;

    /**
     * Joined with commas in the set's own iteration order.
     */
    private Set<String> keywords;

    private String maritalStatus;

    private Location location;

    /**
     * Null until COPPA is explicitly set
     */
    private Boolean coppaEnabled = null;

    /**
     * Sent as test_devices in buildTargetingParams; not parcelled.
     */
    private Set<String> testDevices;

    private boolean testModeEnabled;

    /**
     * Set to true by AppOpenManager for app open ad requests
     */
    private boolean appOpenAdRequest;

    public Class<? extends Activity>[] blacklistActivities;
    public Class<? extends Object>[] blacklistFragments;
    public int leftMargin;
    public ThumbnailAdGravity thumbnailAdGravity;
    public int topMargin;
    public String[] whitelistActivityPackages;
    public String[] whitelistFragmentPackages;

    /**
     * Used only by the lazy lookups in getAppBundle, getAppName and getAppVersion. It is not
     * parcelled, so a request rebuilt from a Parcel has a null Context.
     */
    private Context context;


    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later field.
     */
    private AdRequest(Parcel in) {
        metro = in.readString();
        ethnicity = in.readString();
        postalCode = in.readString();
        currPostal = in.readString();
        dmaCode = in.readString();
        geo = in.readString();
        appVersion = in.readString();
        requester = in.readString();
        appDomain = in.readString();
        appBundle = in.readString();
        appName = in.readString();
        appStoreUrl = in.readString();
        category = in.readString();
        publisherDomain = in.readString();
        userAgent = in.readString();

        // The count written before the array sizes the buffer that readIntArray then fills.
        int[] ordinals = new int[in.readInt()];
        in.readIntArray(ordinals);
        // An empty array turns into null, so a null list and an empty list both come back as null.
        partnerNames = toPartnerList(ordinals);

        // Malformed or null JSON leaves customTargeting null, rather than failing the rest of the
        // read.
        try {
            String str = in.readString();
            customTargeting = (str != null) ? new JSONObject(str) : null;
        } catch(Exception e) {/* no-op */}
    }

    public AdRequest(Context context) {
        this.context = context;
    }

    /**
     * Maps stored ordinals back to PARTNER constants by index. Reordering the enum therefore
     * changes what an existing parcel decodes to, and an ordinal outside the enum throws
     * ArrayIndexOutOfBoundsException.
     */
    private List<LVDOConstants.PARTNER> toPartnerList(int[] ordinals) {
        if (ordinals == null || ordinals.length <= 0) {
            return null;
        } else {
            List<LVDOConstants.PARTNER> partners = new ArrayList<>(ordinals.length);
            for (int i = 0; i < ordinals.length; i++) {
                partners.add(LVDOConstants.PARTNER.values()[ordinals[i]]);
            }
            return partners;
        }
    }

    /**
     * Returns an empty array, never null, for a null or empty list; this matches the count of 0
     * that writeToParcel sends.
     */
    private int[] getPartnerOrdinals() {
        int[] ordinals = new int[0];
        if (partnerNames != null && partnerNames.size() > 0) {
            ordinals = new int[partnerNames.size()];
            for (int i = 0; i < partnerNames.size(); i++) {
                ordinals[i] = partnerNames.get(i).ordinal();
            }
        }
        return ordinals;
    }

    /**
     * Required Implementation of Parcelable
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Builds the targeting parameter string of this request
     */
    public String buildTargetingParams() {
        // Example: gender "m", keywords {a, b} and age "30" give sex=m|keywords=a,b|age=30|. Pairs
        // always come in this fixed order, and an empty string results when nothing is set.
        String targetParam = "";
        // Any exception is logged, and the pairs built so far are still returned.
        try {
            if (this.getGender() != null) {
                targetParam = "sex=" + this.getGender().toString() + "|";
            }
            if (this.getBirthday() != null) {
                // Locale.ENGLISH keeps the date digits ASCII whatever the device locale.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                targetParam += "birthday=" + simpleDateFormat.format(this.getBirthday()) + "|";
            }
            if (this.getLocation() != null) {
                // Latitude and longitude are joined by a slash, e.g. latlong=37.4/-122.1|.
                targetParam += "latlong=" + this.getLocation().getLatitude() + "/" + this.getLocation().getLongitude() + "|";
            }
            if (this.getKeywords() != null) {
                Iterator<String> iterator = this.getKeywords().iterator();
                String strList = "";
                while (iterator.hasNext()) {
                    // An empty strList marks the first element, which is taken without a comma. An
                    // empty set still emits keywords=|.
                    if ("".equals(strList)) {
                        strList = iterator.next();
                    } else {
                        strList += "," + iterator.next();
                    }
                }
                targetParam += "keywords=" + strList + "|";
            }
            // Same comma joining as for keywords; an empty set still emits test_devices=|.
            if (this.getTestDevices() != null) {
                Iterator<String> iterator = this.getTestDevices().iterator();
                String strList = "";
                while (iterator.hasNext()) {
                    if ("".equals(strList)) {
                        strList = iterator.next();
                    } else {
                        strList += "," + iterator.next();
                    }
                }
                targetParam += "test_devices=" + strList + "|";
            }
            if (this.getAge() != null) {
                targetParam += "age=" + this.getAge() + "|";
            }
            if (this.getMaritalStatus() != null) {
                targetParam += "maritalStatus=" + this.getMaritalStatus() + "|";
            }
            if (this.getMetro() != null) {
                targetParam += "metro=" + this.getMetro() + "|";
            }
            if (this.getEthnicity() != null) {
                targetParam += "ethnicity=" + this.getEthnicity() + "|";
            }
            if (this.getPostalCode() != null) {
                targetParam += "postalcode=" + this.getPostalCode() + "|";
            }
            if (this.getCurrPostal() != null) {
                targetParam += "currpostal=" + this.getCurrPostal() + "|";
            }
            if (this.getDmaCode() != null) {
                targetParam += "dmacode=" + this.getDmaCode() + "|";
            }
            if (this.getGeo() != null) {
                targetParam += "geo=" + this.getGeo() + "|";
            }
        } catch (Exception e) {
            MessageBuilder.logException("Exception : ", e, TAG);
        }
        ChocolateLogger.d(TAG, "AdRequest : target params : " + targetParam);
        return targetParam;
    }

    public void setAppOpenAdRequest(boolean appOpen) {
        appOpenAdRequest = appOpen;
    }

    /**
     * Evaluates and returns TRUE when the PARTNER is enabled for this Ad Request
     */
    public boolean isPartnerEnabled(String partner) {
        // A null or empty partner name counts as enabled.
        if (TextUtils.isEmpty(partner)) {
            return true;
        }
        // No list, an empty list, or ALL anywhere in the list allows every partner.
        if (getPartnerNames() == null || getPartnerNames().isEmpty() || getPartnerNames().contains(LVDOConstants.PARTNER.ALL)) {
            return true;
        }
        for (int i = 0; i < getPartnerNames().size(); i++) {
            // Matches on PARTNER.toString(), so the argument must equal that text exactly, case
            // included.
            if (getPartnerNames().get(i).toString().equals(partner)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a custom targeting name/value pair
     */
    public void addCustomTargeting(String name, String value) {
        // Created lazily, so getCustomTargeting() stays null until the first pair is added.
        if (customTargeting == null) {
            customTargeting = new JSONObject();
        }
        try {
            // A repeated name overwrites the earlier value. A null name makes JSONObject throw,
            // and that error is only logged.
            customTargeting.put(name, value);
        } catch(Exception e) {
            MessageBuilder.logException("addCustomTargeting: ", e, TAG);
        }
    }

    /**
     * Adds a partner to the partners enabled for this request
     */
    public void addPartnerName(LVDOConstants.PARTNER partnerName) {
        // Duplicates are allowed; the list is appended to as is.
        if (partnerNames == null){
            partnerNames = new ArrayList<LVDOConstants.PARTNER>();
        }
        partnerNames.add(partnerName);
    }

    public boolean isCoppaNotSet(){
        // Tells an unset COPPA choice apart from an explicit false, which isCOPPAEnabled alone
        // cannot do.
        return coppaEnabled == null;
    }

    /**
     * Removes all custom targeting
     */
    public void clearCustomTargeting() {
        customTargeting = null;
    }

    public String getAge() {
        return age;
    }

    public String getAppBundle() {
        // An empty bundle is looked up through LVDOAdUtil and cached in the field, so later calls
        // skip the lookup.
        if (TextUtils.isEmpty(appBundle)){
            appBundle = LVDOAdUtil.getAppBundleId(context);
        }
        return appBundle;
    }

    public String getAppDomain() {
        // A non-null global ElvizaInternal value always wins over the per-request one.
        String appDomain = ElvizaInternal.appDomain;
        return appDomain == null ? this.appDomain : appDomain;
    }
    /**
     * Returns the Application name, either provided or automatically derived
     */
    public String getAppName() {
        String tmpAppName = ElvizaInternal.appName;
        // A non-null global overwrites the stored field on every call, so setAppName has no effect
        // while ElvizaInternal.appName is set. An empty result then falls back to LVDOAdUtil, and
        // that value is cached.
        appName = tmpAppName == null ? appName : tmpAppName;
        if (TextUtils.isEmpty(appName)) {
            appName = LVDOAdUtil.getAppName(context);
        }
        return appName;
    }

    /**
     * Returns the App Store URL, either provided or as a default derived value with the
     * following URL format: https://play.google.com/store/apps/details?id=[app bundle]
     */
    public String getAppStoreUrl() {
        String tmpStoreUrl = ElvizaInternal.appStoreUrl;
        appStoreUrl = (tmpStoreUrl == null) ? appStoreUrl : tmpStoreUrl;
        // A value that is empty, or that does not start with http in any letter case, is replaced
        // by the store URL built from getAppBundle(). The replacement is cached in the field.
        if (TextUtils.isEmpty(appStoreUrl) || !appStoreUrl.toLowerCase().startsWith("http")) {
            appStoreUrl = MessageBuilder.begin("https://play.google.com/store/apps/details?id=").append(getAppBundle()).toString();
        }
        return appStoreUrl;
    }

    public String getAppVersion() {
        // The assignment inside the conditional caches the looked-up version, so only an empty
        // value triggers LVDOAdUtil.
        return TextUtils.isEmpty(appVersion) ? appVersion = LVDOAdUtil.getAppVersionName(context) : appVersion;
    }

    public Date getBirthday() {
        return birthday;
    }

    public String getCategory() {
        // A non-null global category wins, but unlike getAppName it is not written back to the
        // field.
        String category = ElvizaInternal.category;
        return category == null ? this.category : category;
    }

    public String getCurrPostal() {
        return currPostal;
    }

    public String getCustomTargeting(String name) {
        try {
            // With no pairs added, customTargeting is null and the call throws; the catch logs
            // this and returns null. A name that is not present also yields null because of the
            // null fallback.
            return customTargeting.optString(name, null);
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "getCustomTargeting: " + "name: " + name, e);
            return null;
        }
    }

    public JSONObject getCustomTargeting(){
        // Returns the object held by this request, so changes made by the caller show up in later
        // parcels and lookups.
        return customTargeting;
    }

    public String getDmaCode() {
        return dmaCode;
    }

    public String getEthnicity() {
        return ethnicity;
    }

    public String getGender() {
        return gender;
    }

    public String getGeo() {
        return geo;
    }

    public Set<String> getKeywords() {
        return keywords;
    }

    public Location getLocation() {
        return location;
    }

    public String getMaritalStatus() {
        return maritalStatus;
    }

    public String getMetro() {
        return metro;
    }

    public List<LVDOConstants.PARTNER> getPartnerNames() {
        return partnerNames;
    }

    public String getPostalCode() {
        return postalCode;
    }
    /**
     * Falls back to the app domain when no publisher domain is set
     */
    public String getPublisherDomain() {
        String tmpPublisherDomain = ElvizaInternal.publisherDomain;
        // Follows the same rule as getAppName: a global overrides the field and is cached. An
        // empty result falls back to getAppDomain(), which may itself come from ElvizaInternal.
        publisherDomain = tmpPublisherDomain == null ? publisherDomain : tmpPublisherDomain;
        return TextUtils.isEmpty(publisherDomain) ? getAppDomain() : publisherDomain;
    }

    public String getRequester() {
        String requester = ElvizaInternal.requester;
        // A non-null global requester wins and is not cached.
        return requester == null ? this.requester: requester;
    }

    public Set<String> getTestDevices() {
        return testDevices;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public boolean isAppOpenAdRequest() {
        return appOpenAdRequest;
    }

    public boolean isCOPPAEnabled() {
        // Null, meaning never set, reads as false.
        return coppaEnabled != null && coppaEnabled;
    }

    /**
     * Retrieves the current testModeEnabled configuration
     */
    public boolean isTestModeEnabled() {
        return testModeEnabled;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public void setAppBundle(String appBundle) {
        this.appBundle = appBundle;
    }

    public void setAppDomain(String appDomain) {
        this.appDomain = appDomain;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppStoreUrl(String appStoreUrl) {
        this.appStoreUrl = appStoreUrl;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    /**
     * Instructs if COPPA compliance is required or not
     */
    public void setCOPPAEnabled(boolean enabled) {
        // After this call, isCoppaNotSet returns false even when enabled is false.
        this.coppaEnabled = enabled;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCurrPostal(String currPostal) {
        this.currPostal = currPostal;
    }

    public void setDmaCode(String dmaCode) {
        this.dmaCode = dmaCode;
    }

    public void setEthnicity(String ethnicity) {
        this.ethnicity = ethnicity;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setGeo(String geo) {
        this.geo = geo;
    }

    public void setKeywords(Set<String> keywords) {
        this.keywords = keywords;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setMaritalStatus(String maritalStatus) {
        this.maritalStatus = maritalStatus;
    }

    public void setMetro(String metro) {
        this.metro = metro;
    }

    public void setPartnerNames(List<LVDOConstants.PARTNER> partnerNames) {
        // Keeps the caller's list itself, so addPartnerName later appends to that same list.
        this.partnerNames = partnerNames;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setPublisherDomain(String publisherDomain) {
        this.publisherDomain = publisherDomain;
    }

    public void setRequester(String requester) {
        this.requester = requester;
    }

    public void setTestDevices(Set<String> testDevices) {
        this.testDevices = testDevices;
    }

    /**
     * Sets test mode.
     */
    public void setTestModeEnabled(boolean testModeEnabled) {
        this.testModeEnabled = testModeEnabled;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Raw fields are written, not getter results, so ElvizaInternal overrides and lazy lookups
        // reach the parcel only if a getter has already cached them.
        out.writeString(metro);
        out.writeString(ethnicity);
        out.writeString(postalCode);
        out.writeString(currPostal);
        out.writeString(dmaCode);
        out.writeString(geo);
        out.writeString(appVersion);
        out.writeString(requester);
        out.writeString(appDomain);
        out.writeString(appBundle);
        out.writeString(appName);
        out.writeString(appStoreUrl);
        out.writeString(category);
        out.writeString(publisherDomain);
        out.writeString(userAgent);
        // A null partnerNames writes 0 and an empty array, which the reader turns back into null.
        out.writeInt(partnerNames != null ? partnerNames.size() : 0);
        out.writeIntArray(getPartnerOrdinals());
        // Custom targeting travels as its JSON text, and null is written as a null string.
        out.writeString(customTargeting != null ? customTargeting.toString() : null);
    }

}

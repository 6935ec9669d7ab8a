/*
 * Turns a partner name into a Mediator adapter by reflection: a fixed table maps each known name
 * to an adapter class name, the class is loaded with Class.forName, and its (Partner, Context) or
 * (SspInitPartnerV4, Context) constructor is invoked. Constructors are looked up once per class
 * name and cached in one map per constructor shape. A class that cannot be found is cached with a
 * null constructor, so it is not searched again. Both create methods return null for empty or
 * unknown names and on any failure, letting callers skip that partner.
 */
package com.elviza.android.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

class MediationPartnerFactoryUtil {
    private static final String LOG_TAG = "MediationPartnerFactoryUtil";
    /**
     * Keys must match the server's partner names exactly, since lookup is a case-sensitive HashMap
     * lookup.
     */
    private static Map<String, String> mediatorClassNames = new HashMap<>(20);
    /**
     * Keyed by adapter class name; a stored entry may hold a null constructor, which marks a class
     * already found missing.
     */
    private static Map<String, Map.Entry<String, Constructor<?>>> constructorCache = new HashMap<>(20);
    private static Map<String, Map.Entry<String, Constructor<?>>> v4ConstructorCache = new HashMap<>(20);

    static {
        mediatorClassNames.put("mopub", "com.elviza.android.ads.mopub.MoPubMediator");
        mediatorClassNames.put("vungle", "com.elviza.android.ads.vungle.VungleMediator");
        mediatorClassNames.put("google", "com.elviza.android.ads.google.GAMMediator");
        mediatorClassNames.put("googleadmob", "com.elviza.android.ads.admob.AdmobMediator");
        mediatorClassNames.put("facebook", "com.elviza.android.ads.facebook.FacebookMediator");
        mediatorClassNames.put("fyber", "com.elviza.android.ads.fyber.FyberMediator");
        mediatorClassNames.put("adcolony", "com.elviza.android.ads.adcolony.AdColonyMediator");
        mediatorClassNames.put("yahoo", "com.elviza.android.ads.yahoo.YahooMediator");
        mediatorClassNames.put("applovin", "com.elviza.android.ads.applovin.AppLovinMediator");
        mediatorClassNames.put("applovinmax", "com.elviza.android.ads.applovinmax.AppLovinMAXMediator");
        mediatorClassNames.put("unity", "com.elviza.android.ads.unityads.UnityAdsMediator");
        mediatorClassNames.put("tapjoy", "com.elviza.android.ads.tapjoy.TapjoyMediator");
        mediatorClassNames.put("criteo", "com.elviza.android.ads.criteo.CriteoMediator");
        mediatorClassNames.put("verizon", "com.elviza.android.ads.verizon.VerizonMediator");
        mediatorClassNames.put("smaato", "com.elviza.android.ads.smaato.SmaatoMediator");
        mediatorClassNames.put("nimbus", "com.elviza.android.ads.nimbus.NimbusMediator");
        mediatorClassNames.put("tam", "com.elviza.android.ads.tam.TAMMediator");
        mediatorClassNames.put("pangle", "com.elviza.android.ads.pangle.PangleMediator");
        mediatorClassNames.put("hyprmx", "com.elviza.android.ads.hyprmx.HyprMXMediator");
        mediatorClassNames.put("prebid", "com.elviza.android.ads.prebid.PrebidMediator");
        mediatorClassNames.put("ogury", "com.elviza.android.ads.ogury.OguryMediator");
    }

    private MediationPartnerFactoryUtil() {
    }

    /**
     * Records the adapter class name on the partner before the lookup, and that stored name is the
     * cache key. Throwable is caught, so errors thrown while loading a class escape
     * findConstructor and land here; nothing is cached then, and the next call tries again.
     */
    public static Mediator createMediator(Partner sspPartner, Context context) {
        Mediator mediator = null;
        String mediatorClassName = null;
        String partnerName = sspPartner.getPartnerName();
        if (TextUtils.isEmpty(partnerName)) {
            return null;
        }
        try {
            if (!mediatorClassNames.containsKey(sspPartner.getPartnerName())) {
                return null;
            }
            mediatorClassName = mediatorClassNames.get(sspPartner.getPartnerName());
            sspPartner.setPartnerMediatorClassName("" + mediatorClassName);
            Map.Entry constructorEntry = constructorCache.get(sspPartner.getPartnerMediatorClassName());
            if (constructorEntry == null) {
                constructorEntry = makeEntry(sspPartner.getPartnerMediatorClassName(), findConstructor(sspPartner.getPartnerMediatorClassName()));
                constructorCache.put((String) constructorEntry.getKey(), constructorEntry);
            }
            Constructor<?> elementConstructor = (Constructor<?>) constructorEntry.getValue();
            if (elementConstructor != null) {
                // Exceptions from the adapter's constructor arrive wrapped by reflection, and a
                // class that is not a Mediator fails the cast; both are caught below and give
                // null.
                Object instancie = elementConstructor.newInstance(sspPartner, context);
                mediator = (Mediator) instancie;
            }
        } catch (Throwable e) {
            ChocolateLogger.w(LOG_TAG, "getMediationPartner() failed to instantiate mediator.  Partner name: " + partnerName + " error: " + e);
            mediator = null;
        }

        if (mediator != null) {
            ChocolateLogger.w(LOG_TAG, "Mediator Name : " + sspPartner.getPartnerMediatorClassName() + " " + MediatorUtils.getPartnerName(mediator));
        }
        return mediator;
    }

    /**
     * Same flow as createMediator, but it uses the SspInitPartnerV4 constructor, keeps a separate
     * cache because the signature differs, and does not record the class name on the partner.
     */
    public static Mediator createMediatorV4(SspInitPartnerV4 sspPartner, Context context) {
        Mediator mediator = null;
        String partnerName = sspPartner.partnerName;
        String mediatorClassName = null;
        if (TextUtils.isEmpty(partnerName)) {
            return null;
        }
        try {
            if (!mediatorClassNames.containsKey(sspPartner.partnerName)) {
                return null;
            }
            mediatorClassName = mediatorClassNames.get(sspPartner.partnerName);
            Map.Entry constructorEntry =
                    v4ConstructorCache.get(mediatorClassName);
            if (constructorEntry == null) {
                constructorEntry = makeEntry(mediatorClassName, findConstructorV4(mediatorClassName));
                v4ConstructorCache.put((String) constructorEntry.getKey(), constructorEntry);
            }
            Constructor<?> elementConstructor = (Constructor<?>) constructorEntry.getValue();
            if (elementConstructor != null) {
                mediator = (Mediator) elementConstructor.newInstance(sspPartner, context);
            }
        } catch (Throwable e) {
            ChocolateLogger.w(LOG_TAG, "getMediationPartnerV4() failed to instantiate mediator.  partnerName: " + sspPartner.partnerName + " error: " + e);
            mediator = null;
        }

        if (mediator != null) {
            ChocolateLogger.w(LOG_TAG, "mediatorClassName : " + mediatorClassName + " partnerName: " + MediatorUtils.getPartnerName(mediator));
        }

        return mediator;
    }

    /**
     * getDeclaredConstructor also finds non-public constructors, and setAccessible lets
     * newInstance call them. A missing class or constructor is logged and returns null.
     */
    @SuppressLint("LongLogTag")
    private static Constructor<?> findConstructor(String partnerMediationClassName) {
        Constructor<?> constructor = null;
        try {
            ChocolateLogger.d(LOG_TAG, "partnerMediationClassName in get constructor.." + partnerMediationClassName);
            if (TextUtils.isEmpty(partnerMediationClassName)) {
                return null;
            }

            Class<?> elementClass = Class.forName(partnerMediationClassName);
            constructor = elementClass.getDeclaredConstructor(Partner.class, Context.class);
            constructor.setAccessible(true);
        } catch (Exception e) {
            // not found
            ChocolateLogger.e(LOG_TAG, "Exception : " + partnerMediationClassName + " not found : " + e);
            constructor = null;
        }
        return constructor;

    }

    /**
     * Builds a fixed pair of class name and constructor, possibly null, for the caches.
     */
    private static Map.Entry<String, Constructor<?>> makeEntry(final String key, final Constructor<?> constructor) {
        return new Map.Entry<String, Constructor<?>>() {

            @Override
            public String getKey() {
                return key;
            }

            @Override
            public Constructor<?> getValue() {
                return constructor;
            }

            @Override
            public Constructor<?> setValue(Constructor<?> object) {
                return null;
            }
        };
    }

    /**
     * Same as findConstructor but looks for the (SspInitPartnerV4, Context) signature.
     */
    @SuppressLint("LongLogTag")
    private static Constructor<?> findConstructorV4(String partnerMediationClassName) {
        Constructor<?> constructor = null;
        try {
            ChocolateLogger.v(LOG_TAG, "partnerMediationClassName in get constructor.." + partnerMediationClassName);
            if (TextUtils.isEmpty(partnerMediationClassName)) {
                return null;
            }

            Class<?> elementClass = Class.forName(partnerMediationClassName);

            constructor = elementClass.getDeclaredConstructor(SspInitPartnerV4.class, Context.class);
            constructor.setAccessible(true);
        } catch (Exception e) {
            // not found
            ChocolateLogger.e(LOG_TAG, "Exception : " + partnerMediationClassName + " not found : " + e);
            constructor = null;
        }
        return constructor;

    }

}

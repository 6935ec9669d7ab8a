/*
 * Builds ad-request URLs by appending a query template full of bracketed placeholders to a base
 * URL, then replacing each placeholder from a map of values. buildUrl fills that map in two
 * stages. buildVideoMacros adds key, size, format and targeting values, plus the do-not-track flag
 * and ad identifier from addCommonMacros. addRequestMacros then adds URL-encoded request, app and
 * device fields. buildSignedUrl works on a separately supplied URL: it fills the timestamp and
 * default placeholders, then replaces the sign placeholder with a hex MD5 digest of part of the
 * query string.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

final class ChocolateAdUrlBuilder {

  private static final String TAG = "ChocolateAdUrlBuilder";
  private static final String SDK_VERSION = "5.0.4";
  private static final String DIF_DPID = "dpid";
  private static final String CHANNEL_APP = "app";
  private static final String LINEARITY_LINEAR = "1";
  private static final String UTF_8 = "UTF-8";
  private static final String NOT_AVAILABLE = "na";
  private static final String UNSUPPORTED_ENCODING = "UnsupportedEncodingException:";

  private static final String DISPLAY_MANAGER_MPSDK = "mpsdk";
  private static final String CONTAINER_ANDROID_WEB = "androidWebNot";

  /**
   * Each macro key is a regular expression with escaped brackets, because replaceMacros passes
   * keys to String.replaceAll; unescaped, "[vdo_ak]" would be read as a character class matching
   * single letters.
   */
  private static final String MACRO_AK = "\\[vdo_ak\\]";
  private static final String MACRO_CI = "\\[vdo_ci\\]";
  private static final String MACRO_AI = "\\[vdo_ai\\]";
  private static final String MACRO_DI = "\\[vdo_di\\]";
  private static final String MACRO_TS = "\\[vdo_ts\\]";
  private static final String MACRO_DU = "\\[vdo_du\\]";
  private static final String MACRO_SIGN = "\\[vdo_sign\\]";
  private static final String MACRO_CALLER = "\\[vdo_caller\\]";
  private static final String MACRO_AD_FORMAT = "\\[vdo_adFormat\\]";
  private static final String MACRO_FULLSCREEN = "\\[vdo_fullscreen\\]";
  private static final String MACRO_CONTAINER = "\\[vdo_container\\]";
  private static final String MACRO_TARGET_PARAMS = "\\[vdo_target_params\\]";
  private static final String MACRO_VERSION = "\\[vdo_version\\]";
  private static final String MACRO_SHOW_CLOSE = "\\[vdo_showClose\\]";
  private static final String MACRO_SLEEP_AFTER = "\\[vdo_sleepAfter\\]";
  private static final String MACRO_AD_SIZE = "\\[vdo_adSize\\]";
  private static final String MACRO_OUTPUT = "\\[vdo_output\\]";
  private static final String OUTPUT_SDKVAST = "sdkvast";
  private static final String OUTPUT_VAST = "vast";
  private static final String MACRO_REQUESTER = "\\[vdo_requester\\]";
  private static final String MACRO_DIF = "\\[vdo_dif\\]";
  private static final String MACRO_UA = "\\[vdo_ua\\]";
  private static final String MACRO_CB = "\\[vdo_cb\\]";
  private static final String MACRO_TYPE = "\\[vdo_type\\]";
  private static final String MACRO_APP_DOMAIN = "\\[vdo_appDomain\\]";
  private static final String MACRO_APP_BUNDLE = "\\[vdo_appBundle\\]";
  private static final String MACRO_APP_NAME = "\\[vdo_appName\\]";
  /**
   * Both spellings get the same encoded value in addRequestMacros, so a template using either case
   * is filled.
   */
  private static final String MACRO_APP_STORE_URL_CAPS = "\\[vdo_appStoreURL\\]";
  private static final String MACRO_APP_STORE_URL = "\\[vdo_appStoreUrl\\]";  // Alias for appStoreURL
  private static final String MACRO_CATEGORY = "\\[vdo_Category\\]";
  private static final String MACRO_DNT = "\\[vdo_dnt\\]";
  private static final String MACRO_POS = "\\[vdo_pos\\]";
  private static final String MACRO_LINEARITY = "\\[vdo_linearity\\]";
  private static final String MACRO_PUBLISHER_DOMAIN = "\\[vdo_publisherdomain\\]";
  private static final String MACRO_DEVICE_MODEL = "\\[vdo_devicemodel\\]";
  private static final String MACRO_DEVICE_TYPE = "\\[vdo_devicetype\\]";
  private static final String MACRO_DEVICE_OS = "\\[vdo_deviceos\\]";
  private static final String MACRO_DEVICE_OSV = "\\[vdo_deviceosv\\]";

  /**
   * Placeholders with no entry in the final map are left in the URL as written; with a null
   * request, for example, requester, appName and ua are never filled.
   */
  private static final String QUERY_PARAMS = "&requester=[vdo_requester]" +
          "&dif=[vdo_dif]" +
          "&ua=[vdo_ua]" +
          "&cb=[vdo_cb]" +
          "&type=[vdo_type]" +
          "&appDomain=[vdo_appDomain]" +
          "&appBundle=[vdo_appBundle]" +
          "&appName=[vdo_appName]" +
          "&appStoreUrl=[vdo_appStoreUrl]" +
          "&category=[vdo_Category]" +
          "&dnt=[vdo_dnt]" +
          "&pos=[vdo_pos]" +
          "&linearity=[vdo_linearity]" +
          "&publisherdomain=[vdo_publisherdomain]" +
          "&devicetype=[vdo_devicetype]" +
          "&devicemodel=[vdo_devicemodel]" +
          "&deviceos=[vdo_deviceos]" +
          "&deviceosv=[vdo_deviceosv]";

   /**
    * These two strings are also the only sizes isSupportedSize accepts, compared against
    * AdSize.toString().
    */
   private static final String SIZE_PHONE = "320x480";
   private static final String SIZE_TABLET = "768x1024";

  /**
   * All members are static, so no instance is created.
   */
  private ChocolateAdUrlBuilder() {}

  /**
   * The size must be non-null, since isSupportedSize calls toString on it. buildVideoMacros must
   * run before addRequestMacros because the second adds to the map the first creates. The fixed
   * fields are appended after substitution, so they are never touched by macro replacement, and
   * the privacy string is appended without encoding.
   */
  public static String buildUrl(final Context context, final String key, final AdRequest request,
      final AdSize size, final String baseUrl) {
    String url = baseUrl + QUERY_PARAMS;
    String countryCode = "";
    // Target params are fetched only for a non-null request with COPPA off; otherwise an empty
    // string is used.
    if (request != null && !request.isCOPPAEnabled()) {
      countryCode = LVDOAdUtil.getTargetParams(request, context);
    }
    // getTargetParams may return null, and URLEncoder.encode in buildVideoMacros needs a non-null
    // string.
    if (countryCode == null) {
      countryCode = "";
    }
    Map<String, String> params = buildVideoMacros(key, context, countryCode, size);
    params = addRequestMacros(context, params, request);

    StringBuilder finalUrl = new StringBuilder();
    finalUrl.append(replaceMacros(url, params))
        .append("&apiFramework=")
        .append(2)
        .append("&channelType=")
        .append(CHANNEL_APP)
        .append("&displaymanager=")
        .append("chocolate")
        .append("&displaymanagerver=")
        .append(SDK_VERSION)
        .append("&us_privacy=")
        .append(ElvizaInternal.usPrivacyString);

    url = finalUrl.toString();
    return url;
  }



  /**
   * A null input gives "na", and so does an encoding failure, because response keeps its default.
   * For example, "My App" becomes "My+App".
   */
  private static String encodeParam(String param) {
    String response = NOT_AVAILABLE;
    if (param != null) {
      try {
        response = URLEncoder.encode(param, UTF_8);
      } catch (UnsupportedEncodingException e) {
        ChocolateLogger.e(TAG, "UnsupportedEncodingException:" + e);
      }
    }
    return response;
  }
   /**
    * A null URL returns null. Defaults are filled before signing so the timestamp is already in
    * the query text when the digest is computed.
    */
   public static String buildSignedUrl(String rawUrl, Context context) {
    if (rawUrl != null) {
      rawUrl = replaceMacros(rawUrl, defaultMacros(context));
      rawUrl = appendSignature(rawUrl);
    } else {
      rawUrl = null;
    }
    return rawUrl;
  }

  /**
   * The digest covers the text between the first '?' and the first "&t=", with a fixed suffix
   * appended. For "h/p?a=1&b=2&t=5&s=[vdo_sign]" the input is "a=1&b=2" plus the suffix. If "&t="
   * is absent or does not come after the start, md5String stays empty and the placeholder is
   * replaced with nothing.
   */
  private static String appendSignature(final String tempurl) {
    String md5String = "";
    // With no '?', indexOf returns -1, so strtIndex is 0 and the substring starts at the beginning
    // of the URL.
    int strtIndex = tempurl.indexOf('?') + 1;
    int endIndex = tempurl.indexOf("&t=");

    if (strtIndex >= 0 && strtIndex < tempurl.length() && endIndex > strtIndex && endIndex < tempurl
        .length()) {
      String substr = tempurl.substring(strtIndex, endIndex);
      substr += "test string to check logging";
      try {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // getBytes uses the platform default charset, so non-ASCII characters in the query affect
        // the digest according to that charset.
        byte[] digest = md5.digest(substr.getBytes());
        md5String = toHex(digest);

        LVDOAdUtil.log(TAG, "substr:" + substr + ". md5:" + md5String + ". str:" + tempurl);

      } catch (Exception ex) {
        ChocolateLogger.e(TAG, "Exception while creating digest : ", ex);
      }
    }
    LVDOAdUtil.log(TAG, tempurl + " converted to " + tempurl.replaceFirst(MACRO_SIGN, md5String));
    return tempurl.replaceFirst(MACRO_SIGN, md5String);
  }

  /**
   * Map values are used as regex replacement strings, so a '$' or '\' in a value is interpreted by
   * replaceAll. Percent-encoded values, which contain only '%', '+' and safe characters, pass
   * through unchanged. HashMap iteration order does not matter, because each key matches a
   * distinct placeholder.
   */
  private static String replaceMacros(final String url, final Map<String, String> params) {
    String result = url;
    for (String key : params.keySet()) {
      LVDOAdUtil.log(TAG, "Replacing Variables " + key + " to " + params.get(key));
      result = result.replaceAll(key, params.get(key));
    }
    LVDOAdUtil.log("Vdopia Replacing", url + " converted to " + result);
    return result;
  }

  /**
   * Produces two lowercase hex digits per byte, so a 16-byte MD5 digest yields 32 characters.
   * Masking with 0xff maps negative bytes to 0–255; for example, byte -1 becomes 255, giving "ff",
   * and 10 is padded to "0a".
   */
  private static String toHex(final byte[] digest) {
    StringBuilder hash = new StringBuilder();
    for (final byte element : digest) {
      final int i = element & 0xff;
      if (i < 0x10) {
        hash.append("0");
      }
      hash.append(Integer.toHexString(i));
    }

    return hash.toString();
  }

  /**
   * Used only for signed URLs: du, ci and ai are set to "na", and ts is the current Unix time in
   * whole seconds.
   */
  private static Map<String, String> defaultMacros(Context context) {
    Map<String, String> macros = new HashMap<String, String>();

    macros.put(MACRO_DU, NOT_AVAILABLE);

    macros.put(MACRO_CI, NOT_AVAILABLE);
    macros.put(MACRO_AI, NOT_AVAILABLE);
    macros.put(MACRO_TS, Long.toString(System.currentTimeMillis() / 1000));

    macros = addCommonMacros(context, macros);
    return macros;
  }

  /**
   * Mutates and returns the same map. The DNT value is read from the global flag at call time, so
   * a later flag change affects only URLs built afterwards.
   */
  private static Map<String, String> addCommonMacros(Context context,
      Map<String, String> macros) {
    if (LVDOConstants.doNotTrack) {
      macros.put(MACRO_DNT, "1");
    } else {
      macros.put(MACRO_DNT, "0");
    }
    macros.put(MACRO_DI, LVDOAdUtil.getAdIdentifier(context));
    return macros;
  }

  /**
   * Three separate try blocks keep a failure in one group from skipping the later groups. Within
   * the first block, though, an exception stops the puts that follow it.
   */
  private static Map<String, String> addRequestMacros(Context context,
      Map<String, String> macros, AdRequest request) {
    try {
      if (request != null) {
        macros.put(MACRO_REQUESTER, encodeParam(request.getRequester()));
        macros.put(MACRO_APP_DOMAIN, encodeParam(request.getAppDomain()));
        macros.put(MACRO_APP_BUNDLE, encodeParam(request.getAppBundle()));
        macros.put(MACRO_APP_NAME, encodeParam(request.getAppName()));
        macros.put(MACRO_APP_STORE_URL_CAPS, encodeParam(request.getAppStoreUrl()));
        macros.put(MACRO_APP_STORE_URL, encodeParam(request.getAppStoreUrl()));
        macros.put(MACRO_CATEGORY, encodeParam(request.getCategory()));
        macros.put(MACRO_PUBLISHER_DOMAIN, encodeParam(request.getPublisherDomain()));
        // Position is always "0" whenever a request is given.
        macros.put(MACRO_POS, "0");
      }
      macros.put(MACRO_DIF, DIF_DPID);
      // Integer division truncates milliseconds to seconds; 1234567 ms becomes "1234".
      long currentTimeMilis = System.currentTimeMillis();
      macros.put(MACRO_CB, Long.toString(currentTimeMilis / 1000));
      macros.put(MACRO_LINEARITY, LINEARITY_LINEAR);
      macros.put(MACRO_DEVICE_OS, "android");
    } catch (Exception e) {
      ChocolateLogger
          .e(TAG, "Exception : ", e);
    }
    try {
      if (request != null) {
        // Unlike the fields above, the user agent is encoded without encodeParam, so it gets no
        // "na" default; any exception is logged, and the ua entry stays unset.
        macros.put(MACRO_UA, URLEncoder.encode(request.getUserAgent(), UTF_8));
      }
    } catch (Exception e) {
      ChocolateLogger
          .e(TAG, "UnsupportedEncodingException:", e);
    }

    try {
      macros.put(MACRO_DEVICE_MODEL, URLEncoder.encode(Build.MODEL, UTF_8));
      macros.put(MACRO_DEVICE_OSV, URLEncoder.encode(Build.VERSION.RELEASE, UTF_8));
      macros.put(MACRO_DEVICE_TYPE, LVDOAdUtil.getConnectionType(context));
    } catch (Exception e) {
      ChocolateLogger
          .e(TAG, "UnsupportedEncodingException:", e);
    }
    return macros;
  }

  /**
   * The size map depends on the device, not the requested value, once the size is supported.
   * Requesting 320x480 on a tablet yields 768x1024 with fullscreen "1". Any other size keeps its
   * own string, with fullscreen "0".
   */
  private static Map<String, String> buildVideoMacros(String key, Context context,
      String countryCode, AdSize size) {
    Map<String, String> macros = new HashMap<>();

    macros.put(MACRO_AK, key);
    macros.put(MACRO_OUTPUT, OUTPUT_VAST);
    macros.put(MACRO_SLEEP_AFTER, "0");
    macros.put(MACRO_AD_FORMAT, "preappvideo");
    macros.put(MACRO_VERSION, SDK_VERSION);
    macros.put(MACRO_CONTAINER, CONTAINER_ANDROID_WEB);

    if (isSupportedSize(size)) {
      macros.put(MACRO_FULLSCREEN, "1");
      boolean isTablet = LVDOAdUtil.isTablet(context);
      ChocolateLogger.d(TAG, "Tablet Loading : " + isTablet);
      if (isTablet) {
        macros.put(MACRO_AD_SIZE, SIZE_TABLET);
      } else {
        macros.put(MACRO_AD_SIZE, SIZE_PHONE);
      }
    } else {
      macros.put(MACRO_FULLSCREEN, "0");
      macros.put(MACRO_AD_SIZE, size.toString());
    }

    macros.put(MACRO_SHOW_CLOSE, "1");

    try {
      // An empty JSON-like "{}" is treated as having no target params and becomes an empty string.
      // Any other value, including "", is URL-encoded as is.
      if (!"{}".equals(countryCode)) {
        macros.put(MACRO_TARGET_PARAMS, URLEncoder.encode(countryCode, UTF_8));
      } else {
        macros.put(MACRO_TARGET_PARAMS, URLEncoder.encode("", UTF_8));
      }
    } catch (UnsupportedEncodingException e) {
      ChocolateLogger.e(TAG, "UnsupportedEncodingException:" + e);
    }

    macros = addCommonMacros(context, macros);
    return macros;
  }

  /**
   * Matches on the string form, so two AdSize objects with the same text are treated alike.
   */
  private static boolean isSupportedSize(AdSize size) {
    String sizeString = size.toString();
    switch (sizeString) {
      case SIZE_TABLET:
        return true;
      case SIZE_PHONE:
        return true;
      default:
        return false;
    }
  }

}

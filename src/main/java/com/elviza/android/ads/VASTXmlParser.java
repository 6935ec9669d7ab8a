/*
 * Parses a VAST XML document with the Android pull parser into one flat set of ad values: media
 * file, click, impression and tracking URLs, duration, skip offset, price, priority, extension
 * values and verification scripts. The result can travel between components as a Parcelable. The
 * public constructor stores the wrapper listener and then runs parseXml, which walks from VAST to
 * Ad to InLine or Wrapper and from there into nested parse methods that all write into the shared
 * instance fields. Repeated elements append to lists, while single values are overwritten, so the
 * last occurrence in the document wins. The Parcel constructor and writeToParcel must handle the
 * same fields in the same order.
 */
package com.elviza.android.ads;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Xml;

import com.iab.omid.library.chocolateplatform.adsession.VerificationScriptResource;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * VASTXmlParser object is responsible for parsing the VAST xml document.
 */
class VASTXmlParser implements Parcelable {

	/**
	 * Element and attribute names are compared with equals, so matching is case-sensitive.
	 * Namespace processing is off, so a prefixed element would not match these names.
	 */
	private static final String VAST_TAG = "VAST";
	private static final String AD_TAG = "Ad";
	private static final String INLINE_TAG = "InLine";
	private static final String WRAPPER_TAG = "Wrapper";
	private static final String IMPRESSION_TAG = "Impression";
	private static final String CREATIVES_TAG = "Creatives";
	private static final String CREATIVE_TAG = "Creative";
	private static final String LINEAR_TAG = "Linear";
	private static final String SKIP_OFFSET_ATTRIBUTE = "skipoffset";
	private static final String DURATION_TAG = "Duration";
	private static final String TRACKING_EVENTS_TAG = "TrackingEvents";
	private static final String TRACKING_TAG = "Tracking";
	private static final String MEDIA_FILES_TAG = "MediaFiles";
	private static final String MEDIA_FILE_TAG = "MediaFile";
	private static final String VIDEO_CLICKS_TAG = "VideoClicks";
	private static final String CLICK_THROUGH_TAG = "ClickThrough";
	private static final String CLICK_TRACKING_TAG = "ClickTracking";
	private static final String EXTENSIONS_TAG = "Extensions";
	private static final String EXTENSION_TAG = "Extension";
	private static final String TEMPLATES_TAG = "Templates";
	private static final String BLUEKAI_TAG = "BluekaiTag";
	private static final String PRIORITY_LEVEL_TAG = "PriorityLevel";
	private static final String SKIP_AFTER_SECONDS_TAG = "SkipAfterSeconds";
	private static final String AD_VERIFICATIONS_TAG = "AdVerifications";
	private static final String VERIFICATION_TAG = "Verification";
	private static final String JAVASCRIPT_RESOURCE_TAG = "JavaScriptResource";
	private static final String VERIFICATION_PARAMETERS_TAG = "VerificationParameters";
	private static final String MOAT_TAG = "Moat";
	private static final String MOAT_ON_OFF_TAG = "MoatOnOff";
	private static final String MOAT_PARTNER_CODE_TAG = "MoatPartnerCode";
	private static final String ADVERTISER_TAG = "Advertiser";

	private static final String CAMPAIGN_TAG = "Campaign";
	private static final String LINE_ITEM_TAG = "LineItem";
	private static final String SITE_APP_TAG = "SiteApp";
	private static final String PLACEMENT_TAG = "Placement";
	private static final String PRICE_TAG = "Price";
	private static final String VAST_AD_TAG_URI_TAG = "VASTAdTagURI";
	private static final String LOG_TAG = "VASTXmlParser";

	/**
	 * Set to true by parseMediaFiles when a MediaFile declares apiFramework VPAID with type
	 * application/javascript. It is never reset to false, and it is not written to the parcel.
	 */
	public boolean vpaid;
	public String adSystem;
	/**
	 * Stays at -1 unless an Extension carries a PriorityLevel. A non-numeric PriorityLevel makes
	 * Integer.parseInt throw out of the constructor.
	 */
	private int priority = -1;
	/**
	 * Stays at -1 unless an Extension carries a Price. The value is read with Float.parseFloat, so
	 * text that is not a number throws NumberFormatException out of the constructor.
	 */
	private float priceCPM = -1;
	/**
	 * Set only when parseAd meets a Wrapper element. It travels through the parcel as a single
	 * byte, 1 or 0.
	 */
	private boolean wrapper;
	private String clickThroughUrl;
	private String clickTrackingUrl;
	/**
	 * Holds either the Linear skipoffset attribute or the SkipAfterSeconds extension value,
	 * whichever is parsed last. It is set to "" when the attribute is missing or blank.
	 */
	private String skipOffset;
	private String duration;
	private String templates;
	private String bluekaiTag;
	private String moatOnOffTag;
	private String moatPartnerCodeTag;
	private String advertiserTag;
	private String campaignTag;
	private String lineItemTag;
	private String creativeTag;
	private String siteAppTag;
	private String placementTag;
	/**
	 * Holds only non-empty video/mp4 URLs from parsing, plus any URL passed to addMediaFileUrl.
	 * getMediaFileUrl exposes only the first entry.
	 */
	private List<String> mediaFileUrls = new ArrayList<>(2);
	/**
	 * Impression URLs from both InLine and Wrapper elements go into this same list, in document
	 * order.
	 */
	private List<String> impressionUrls = new ArrayList<>(20);
	private List<Tracking> trackings = new ArrayList<>(20);
	/**
	 * Gets an entry only for a Verification element that has a non-empty JavaScriptResource.
	 */
	private List<ChocolateVerificationScriptResource> verificationResources = new ArrayList<>(3);
	/**
	 * Filled only through addFallbackClickUrl. getClickThroughUrl uses the last entry when no
	 * ClickThrough was parsed.
	 */
	private List<String> fallbackClickUrls = new ArrayList<>();
	/**
	 * Not written to the parcel, so an instance rebuilt by CREATOR has a null listener.
	 */
	private VASTWrapperListener wrapperListener;

	/**
	 * Rebuilds an instance from a parcel. Each read must match the type and position of the write
	 * in writeToParcel, or every later field gets the wrong bytes. Parsed tracking and
	 * verification entries are added to the lists the field initializers created.
	 */
	private VASTXmlParser(Parcel parcel) {

		priority = parcel.readInt();
		priceCPM = parcel.readFloat();
		clickThroughUrl = parcel.readString();
		clickTrackingUrl = parcel.readString();
		skipOffset = parcel.readString();
		duration = parcel.readString();
		templates = parcel.readString();
		bluekaiTag = parcel.readString();
		moatOnOffTag = parcel.readString();
		moatPartnerCodeTag = parcel.readString();
		advertiserTag = parcel.readString();
		campaignTag = parcel.readString();
		lineItemTag = parcel.readString();
		creativeTag = parcel.readString();
		siteAppTag = parcel.readString();
		placementTag = parcel.readString();

		// The lists were written with writeArray, which stores a length followed by the values.
		// readArrayList reads that layout back into a new ArrayList.
		mediaFileUrls = parcel.readArrayList(String.class.getClassLoader());
		impressionUrls = parcel.readArrayList(String.class.getClassLoader());

		// The parcelable arrays come back as Parcelable[], so each element is cast back to its
		// concrete type before it is added.
		Parcelable[] tempTrackings = parcel.readParcelableArray(Tracking.class.getClassLoader());
		if (tempTrackings != null && tempTrackings.length > 0) {
			for (int i= 0; i < tempTrackings.length; i++)
				trackings.add((Tracking)tempTrackings[i]);
		}
		Parcelable[] verificationtempTrackings = parcel.readParcelableArray(ChocolateVerificationScriptResource.class.getClassLoader());
		if (verificationtempTrackings != null && verificationtempTrackings.length > 0) {
			for (int i= 0; i < verificationtempTrackings.length; i++)
				verificationResources.add((ChocolateVerificationScriptResource)verificationtempTrackings[i]);
		}
		wrapper = parcel.readByte() == 1;
		fallbackClickUrls = parcel.readArrayList(String.class.getClassLoader());
	}

	/**
	 * The listener has to be stored before parseXml runs, because parseAdTagUri calls it in the
	 * middle of parsing. Malformed XML or a bad Price or PriorityLevel makes construction fail
	 * with an exception.
	 */
	public VASTXmlParser(VASTWrapperListener wrapperListener, String vastXmlCode) throws XmlPullParserException, IOException {
		this.wrapperListener = wrapperListener;
    	parseXml(vastXmlCode);
	}

	/**
	 * Returns null instead of an empty string when the first entry is empty. Callers therefore see
	 * null both for "no media file" and for "blank media file".
	 */
	private String firstValueOf(List<String> list) {
    	if (list == null || list.size() == 0 || android.text.TextUtils.isEmpty(list.get(0)))
    		return null;
    	return list.get(0);
	}

    /**
     * Passes the wrapped VAST URI to the listener synchronously, while the constructor is still
     * running. Nothing here fetches or parses the wrapped document. Without a listener the URI is
     * only logged and then dropped.
     */
    private void parseAdTagUri(XmlPullParser xmlXmlPullParser) throws IOException, XmlPullParserException {
		xmlXmlPullParser.require(XmlPullParser.START_TAG, null, VAST_AD_TAG_URI_TAG);
		String line = readText(xmlXmlPullParser);
		xmlXmlPullParser.require(XmlPullParser.END_TAG, null, VAST_AD_TAG_URI_TAG);
		if (wrapperListener != null) {
			wrapperListener.onVASTWrapperFound(line);
		} else {
			ChocolateLogger.e(LOG_TAG, "No listener set for wrapped VAST xml.");
		}
	}



	/**
	 * writeToParcel needs a Parcelable[] rather than a List, so this copies the entries across in
	 * order.
	 */
	private Parcelable[] verificationResourcesArray() {
		Parcelable[] result = new Parcelable[this.verificationResources.size()];
		for (int i = 0; i < this.verificationResources.size(); i++) {
			result[i] = this.verificationResources.get(i);
		}
		return result;
	}

	/**
	 * Turns a tracking offset into whole seconds. A value with "%" is taken as a percentage of the
	 * duration: for "25%" and 120 seconds, the result is 25 * 120 / 100 = 30, with integer
	 * division truncating. A plain number such as "10" is returned as is. The form "01:02:03"
	 * gives 3600 + 120 + 3 = 3723. Shapes that match no branch return 0. Parse errors propagate to
	 * getProgressOffsetSeconds.
	 */
	private int convertOffset(int durationSeconds, String offsetTag) {
		if (offsetTag.contains("%")) {
			String[] splitOffSet = offsetTag.split("%");
			if (!TextUtils.isEmpty(splitOffSet[0])) {
				return (Integer.parseInt(splitOffSet[0]) * durationSeconds) / 100;
			}
		} else if (offsetTag.contains(":")) {
			String[] skipOffSetNew = offsetTag.split(":");
			if (skipOffSetNew.length == 1) {
				return Integer.parseInt(skipOffSetNew[2]);
			} else if (skipOffSetNew.length == 2) {
				int minutes = Integer.parseInt(skipOffSetNew[1]);
				int seconds = Integer.parseInt(skipOffSetNew[2]);
				return (minutes * 60) + seconds;

			} else if (skipOffSetNew.length == 3) {

				int hours = Integer.parseInt(skipOffSetNew[0]);
				int minutes = Integer.parseInt(skipOffSetNew[1]);
				int seconds = Integer.parseInt(skipOffSetNew[2]);
				return (hours * 60 * 60) + (minutes * 60) + seconds;
			}
		} else {
			return Integer.parseInt(offsetTag);
		}
		return 0;
	}

	/**
	 * Runs through the children of one Ad. An InLine and a Wrapper are each handed to their own
	 * parser, which leaves the parser on that child's end tag so the loop can move on. Meeting a
	 * Wrapper also marks the whole result as a wrapper.
	 */
	private void parseAd(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
		xmlPullParser.require(XmlPullParser.START_TAG, null, AD_TAG);
		while (xmlPullParser.next() != XmlPullParser.END_TAG) {
			if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = xmlPullParser.getName();
			if (name.equals(INLINE_TAG)) {
				ChocolateLogger.i(LOG_TAG, "VAST file contains inline ad information.");
				parseInLine(xmlPullParser);
			}
			if (name.equals(WRAPPER_TAG)) {
				ChocolateLogger.i(LOG_TAG, "VAST file contains wrapped ad information.");
				wrapper = true;
				parseWrapper(xmlPullParser);
			}
		}
	}

	/**
	 * Copies the tracking entries into a Parcelable[] for writeParcelableArray, keeping the list
	 * order.
	 */
	private Parcelable[] trackingsArray() {
		Parcelable[] result = new Parcelable[this.trackings.size()];
		for (int i = 0; i < this.trackings.size(); i++) {
			result[i] = this.trackings.get(i);
		}
		return result;
	}

	/**
	 * Entry point for parsing. nextTag skips the prolog and whitespace to the root element, and
	 * require makes parsing fail with XmlPullParserException unless the root is VAST. Each Ad
	 * child is then parsed in turn into the same fields, so several ads merge into one result.
	 */
	private void parseXml(String xml) throws XmlPullParserException, IOException {
		XmlPullParser xmlPullParser = Xml.newPullParser();
		// With namespaces off, getName returns names exactly as written, which lets the
		// null-namespace require calls match.
		xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,false);
		xmlPullParser.setInput(new StringReader(xml));
		xmlPullParser.nextTag();
		xmlPullParser.require(XmlPullParser.START_TAG, null, VAST_TAG);
		while (xmlPullParser.next() != XmlPullParser.END_TAG) {
			if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (xmlPullParser.getName().equals(AD_TAG))
				parseAd(xmlPullParser);
		}
	}

	/**
	 * Collects every Verification child and skips anything else whole, so unknown markup cannot
	 * end the loop early. This method is reached from InLine, from Wrapper and from inside an
	 * Extension.
	 */
	private void parseVerifications(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException{
		xmlPullParser.require(XmlPullParser.START_TAG, null, AD_VERIFICATIONS_TAG);

		while (xmlPullParser.next() != XmlPullParser.END_TAG) {

			if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = xmlPullParser.getName();
			if (name != null && name.equals(VERIFICATION_TAG)) {
				parseVerification(xmlPullParser);
			}else{
				skipElement(xmlPullParser);
			}
		}
	}

	/**
	 * The skipoffset attribute must be read while the parser is still on the Linear start tag.
	 * Once parseLinear advances, the attributes are no longer available. Non-Linear creatives,
	 * such as companions, are skipped whole.
	 */
	private void parseCreative(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
		xmlPullParser.require(XmlPullParser.START_TAG, null, CREATIVE_TAG);

		while (xmlPullParser.next() != XmlPullParser.END_TAG) {

			if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = xmlPullParser.getName();
			if (name != null && name.equals(LINEAR_TAG)) {
				// A later Linear overwrites the value from an earlier one. A SkipAfterSeconds
				// extension parsed afterwards also replaces it.
				String setSkipOffset = xmlPullParser.getAttributeValue(null, SKIP_OFFSET_ATTRIBUTE);
				if (setSkipOffset != null && setSkipOffset.trim().length() > 0) {
					skipOffset = setSkipOffset;
				} else {
					skipOffset = "";
				}
				parseLinear(xmlPullParser);
			}else{
				skipElement(xmlPullParser);
			}
		}
	}

	private void parseCreatives(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
		xmlPullParser.require(XmlPullParser.START_TAG, null, CREATIVES_TAG);

		while (xmlPullParser.next() != XmlPullParser.END_TAG) {
			if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = xmlPullParser.getName();
			if (name != null && name.equals(CREATIVE_TAG)) {
					parseCreative(xmlPullParser);
			}else{
				skipElement(xmlPullParser);
			}
		}
    }

	/**
	 * Reads Price and PriorityLevel as numbers and nested AdVerifications as verification scripts.
	 * Any other child is skipped whole so the loop stays at this element's depth.
	 */
	private void parseExtension(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {

		xmlPullParser.require(XmlPullParser.START_TAG, null, EXTENSION_TAG);

		while (xmlPullParser.next() != XmlPullParser.END_TAG) {

			if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = xmlPullParser.getName();
			ChocolateLogger.d(LOG_TAG, "TAG NAME IN EXTENSION : "+name);
			if (name != null && name.equals(PRICE_TAG)) {
				xmlPullParser.require(XmlPullParser.START_TAG, null, PRICE_TAG);
				String price = readText(xmlPullParser);
				xmlPullParser.require(XmlPullParser.END_TAG, null, PRICE_TAG);
				priceCPM = Float.parseFloat(price);
				ChocolateLogger.d(LOG_TAG, "Price Tag Value : " + priceCPM);
			} else if (name != null && name.equals(PRIORITY_LEVEL_TAG)) {
				xmlPullParser.require(XmlPullParser.START_TAG, null, PRIORITY_LEVEL_TAG);
				String priorityLevel = readText(xmlPullParser);
				xmlPullParser.require(XmlPullParser.END_TAG, null, PRIORITY_LEVEL_TAG);
				priority = Integer.parseInt(priorityLevel);
				ChocolateLogger.d(LOG_TAG, "Priority Tag Value : " + priority);
			} else if (name != null && name.equals(AD_VERIFICATIONS_TAG)) {
				parseVerifications(xmlPullParser);
			} else{
				skipElement(xmlPullParser);
			}
		}
	}

	/**
	 * Reads the known extension children into fields and hands nested Moat and Extension elements
	 * to their own parsers. Anything else is skipped, so unknown extensions are ignored whole.
	 */
	private void parseExtensions(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
		xmlPullParser.require(XmlPullParser.START_TAG, null, EXTENSIONS_TAG);
		while (xmlPullParser.next() != XmlPullParser.END_TAG) {

			if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = xmlPullParser.getName();
			ChocolateLogger.i(LOG_TAG, "vast extensions tag names : "+name);
			if (name != null && name.equals(TEMPLATES_TAG)) {
				xmlPullParser.require(XmlPullParser.START_TAG, null, TEMPLATES_TAG);
				templates = readText(xmlPullParser);
				ChocolateLogger.i(LOG_TAG, "templatesData: " + templates);
				xmlPullParser.require(XmlPullParser.END_TAG, null, TEMPLATES_TAG);
			} else if (name != null && name.equals(BLUEKAI_TAG)){
				xmlPullParser.require(XmlPullParser.START_TAG, null, BLUEKAI_TAG);
				bluekaiTag = readText(xmlPullParser);
				xmlPullParser.require(XmlPullParser.END_TAG, null, BLUEKAI_TAG);
				ChocolateLogger.i(LOG_TAG, "bluekai script: " + bluekaiTag);
			} else if (name != null && name.equals(SKIP_AFTER_SECONDS_TAG)){
				xmlPullParser.require(XmlPullParser.START_TAG, null, SKIP_AFTER_SECONDS_TAG);
				skipOffset = readText(xmlPullParser);
				// Pads a bare seconds count into clock form. For example, "5" becomes "00:00:05"
				// and "15" becomes "00:00:15". Longer values, such as "120" or a value already in
				// clock form, are kept unchanged.
				if(skipOffset.length() == 1 ){
					skipOffset = "00:00:0" + skipOffset;
				}else if (skipOffset.length() == 2){
					skipOffset = "00:00:" + skipOffset;
				}
				xmlPullParser.require(XmlPullParser.END_TAG, null, SKIP_AFTER_SECONDS_TAG);
			}else if(name != null && name.equals(MOAT_TAG)){
				parseMoat(xmlPullParser);
			}else if(name != null && name.equals(EXTENSION_TAG)){
				parseExtension(xmlPullParser);
			}else{
				skipElement(xmlPullParser);
			}
		}
	}

	/**
	 * Impression URLs accumulate in the list. Creatives, Extensions and AdVerifications are passed
	 * to their own parsers, and any other child is skipped whole so that its end tag does not end
	 * this loop.
	 */
	private void parseInLine(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
		xmlPullParser.require(XmlPullParser.START_TAG, null, INLINE_TAG);
		while (xmlPullParser.next() != XmlPullParser.END_TAG) {
			if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = xmlPullParser.getName();
			if (name != null && name.equals(IMPRESSION_TAG)) {
				xmlPullParser.require(XmlPullParser.START_TAG, null, IMPRESSION_TAG);
				// readText leaves the parser on the Impression end tag, which is why the require
				// on the next line holds. An empty element yields "" and still adds an entry to
				// the list.
				String impressionTrackerUrl = readText(xmlPullParser);
				this.impressionUrls.add(impressionTrackerUrl);
				xmlPullParser.require(XmlPullParser.END_TAG, null, IMPRESSION_TAG);
				LVDOAdUtil.log(LOG_TAG, "Impression tracker url: " + this.impressionUrls);
			} else if (name != null && name.equals(CREATIVES_TAG)) {
				parseCreatives(xmlPullParser);
			} else if(name != null && name.equals(EXTENSIONS_TAG)){
				ChocolateLogger.d(LOG_TAG, "inside VAST_EXTENSIONS_TAG");
				parseExtensions(xmlPullParser);
			}else if(name != null && name.equals(AD_VERIFICATIONS_TAG)){
				parseVerifications(xmlPullParser);
			}else {
				skipElement(xmlPullParser);
			}
		}
	}

	/**
	 * Collects duration text, tracking events, media files and click URLs from one Linear
	 * creative. With several Linear creatives, duration and the click URLs from the last one win,
	 * while the lists grow.
	 */
	private void parseLinear(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
		xmlPullParser.require(XmlPullParser.START_TAG, null, LINEAR_TAG);
        while (xmlPullParser.next() != XmlPullParser.END_TAG) {
            if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = xmlPullParser.getName();
            if (name != null && name.equals(DURATION_TAG)) {
	            xmlPullParser.require(XmlPullParser.START_TAG, null, DURATION_TAG);
                duration = readText(xmlPullParser);
	            xmlPullParser.require(XmlPullParser.END_TAG, null, DURATION_TAG);
                LVDOAdUtil.log(LOG_TAG, "Video duration: " + duration);
            } else if (name != null && name.equals(TRACKING_EVENTS_TAG)) {
                parseTrackingEvents(xmlPullParser);
            } else if (name != null && name.equals(MEDIA_FILES_TAG)) {
                parseMediaFiles(xmlPullParser);
            } else if (name != null && name.equals(VIDEO_CLICKS_TAG)) {
                parseVideoClicks(xmlPullParser);
            } else {
                skipElement(xmlPullParser);
            }
        }
    }

    /**
     * Only non-empty MediaFile URLs with type video/mp4 (compared case-insensitively) are kept for
     * playback. A VPAID JavaScript file is not kept; it only sets the vpaid flag.
     */
    private void parseMediaFiles(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        xmlPullParser.require(XmlPullParser.START_TAG, null, MEDIA_FILES_TAG);
        while (xmlPullParser.next() != XmlPullParser.END_TAG) {
            if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = xmlPullParser.getName();
            if (name != null && name.equals(MEDIA_FILE_TAG)) {
				
				// The attributes are read before readText, because readText moves the parser off
				// the start tag, and the attributes are only available there.
				String type = xmlPullParser.getAttributeValue(null, "type");
				String apiFramework = xmlPullParser.getAttributeValue(null, "apiFramework");
				
	            xmlPullParser.require(XmlPullParser.START_TAG, null, MEDIA_FILE_TAG);
	            String mediaFileUrl = readText(xmlPullParser);
	            if(!"".equals(mediaFileUrl) && type != null && "video/mp4".equalsIgnoreCase(type))
	                this.mediaFileUrls.add(mediaFileUrl);
	            
	            if(apiFramework != null && apiFramework.equalsIgnoreCase("VPAID") && "application/javascript".equalsIgnoreCase(type)) {
	            	vpaid = true;
	            }
	            
	            xmlPullParser.require(XmlPullParser.END_TAG, null, MEDIA_FILE_TAG);
	            ChocolateLogger.i(LOG_TAG, "Media File url: " + mediaFileUrl);
            } else {
                skipElement(xmlPullParser);
            }
        }
    }

	/**
	 * Stores each recognised child's trimmed text in its own field, with the last occurrence
	 * winning. Unknown children are skipped whole.
	 */
	private void parseMoat(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException{
		xmlPullParser.require(XmlPullParser.START_TAG, null, MOAT_TAG);
		while(xmlPullParser.next() != XmlPullParser.END_TAG){
			if(xmlPullParser.getEventType() != XmlPullParser.START_TAG){
				continue;
			}
			String name = xmlPullParser.getName();
			if (name != null && name.equals(MOAT_ON_OFF_TAG)){
				xmlPullParser.require(XmlPullParser.START_TAG, null, MOAT_ON_OFF_TAG);
				moatOnOffTag = readText(xmlPullParser);
				ChocolateLogger.i(LOG_TAG, "moatOnOffTag: " + moatOnOffTag);
				xmlPullParser.require(XmlPullParser.END_TAG, null, MOAT_ON_OFF_TAG);
			}else if(name != null && name.equals(MOAT_PARTNER_CODE_TAG)){
				xmlPullParser.require(XmlPullParser.START_TAG, null, MOAT_PARTNER_CODE_TAG);
				moatPartnerCodeTag = readText(xmlPullParser);
				ChocolateLogger.i(LOG_TAG, "moatPartnerCodeTag: " + moatPartnerCodeTag);
				xmlPullParser.require(XmlPullParser.END_TAG, null, MOAT_PARTNER_CODE_TAG);
			}else if(name != null && name.equals(ADVERTISER_TAG)){
				xmlPullParser.require(XmlPullParser.START_TAG, null, ADVERTISER_TAG);
				advertiserTag = readText(xmlPullParser);
				xmlPullParser.require(XmlPullParser.END_TAG, null, ADVERTISER_TAG);
				ChocolateLogger.i(LOG_TAG, "advertiserTag: " + advertiserTag);
			}else if(name != null && name.equals(CAMPAIGN_TAG)){
				xmlPullParser.require(XmlPullParser.START_TAG, null, CAMPAIGN_TAG);
				campaignTag = readText(xmlPullParser);
				xmlPullParser.require(XmlPullParser.END_TAG, null, CAMPAIGN_TAG);
				ChocolateLogger.i(LOG_TAG, "campaignTag: " + campaignTag);
			}else if(name != null && name.equals(LINE_ITEM_TAG)){
				xmlPullParser.require(XmlPullParser.START_TAG, null, LINE_ITEM_TAG);
				lineItemTag = readText(xmlPullParser);
				xmlPullParser.require(XmlPullParser.END_TAG, null, LINE_ITEM_TAG);
				ChocolateLogger.i(LOG_TAG, "lineItemTag: " + lineItemTag);
			}else if(name != null && name.equals(CREATIVE_TAG)){
				xmlPullParser.require(XmlPullParser.START_TAG, null, CREATIVE_TAG);
				creativeTag = readText(xmlPullParser);
				xmlPullParser.require(XmlPullParser.END_TAG, null, CREATIVE_TAG);
				ChocolateLogger.i(LOG_TAG, "creativeTag: " + creativeTag);
			}else if(name != null && name.equals(SITE_APP_TAG)){
				xmlPullParser.require(XmlPullParser.START_TAG, null, SITE_APP_TAG);
				siteAppTag = readText(xmlPullParser);
				xmlPullParser.require(XmlPullParser.END_TAG, null, SITE_APP_TAG);
				ChocolateLogger.i(LOG_TAG, "siteAppTag: " + siteAppTag);
			}else if(name != null && name.equals(PLACEMENT_TAG)){
				xmlPullParser.require(XmlPullParser.START_TAG, null, PLACEMENT_TAG);
				placementTag = readText(xmlPullParser);
				xmlPullParser.require(XmlPullParser.END_TAG, null, PLACEMENT_TAG);
				ChocolateLogger.i(LOG_TAG, "placementTag: " + placementTag);
			}else{
				skipElement(xmlPullParser);
			}
		}
	}

	private String readText(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        String result = "";
		if (xmlPullParser.next() == XmlPullParser.TEXT) {
            result = xmlPullParser.getText();
            xmlPullParser.nextTag();
		} else {
			// If the element has child elements instead of text, the parser is left on the child's
			// start tag. The caller's require(END_TAG) then throws.
			ChocolateLogger.w(LOG_TAG, "No text: " + xmlPullParser.getName());
		}
		return result.trim();
    }


    /**
     * Each Tracking element becomes one entry holding the raw event name, the trimmed URL and, for
     * "progress" events only, the offset attribute. Other events get an empty offset.
     */
    private void parseTrackingEvents(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        xmlPullParser.require(XmlPullParser.START_TAG, null, TRACKING_EVENTS_TAG);
        while (xmlPullParser.next() != XmlPullParser.END_TAG) {
            if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = xmlPullParser.getName();
            if (name != null && name.equals(TRACKING_TAG)) {

				// The attributes are read before readText moves the parser off the start tag. A
				// progress event with no offset attribute stores null, which
				// getProgressOffsetSeconds turns into 0.
				String eventType = xmlPullParser.getAttributeValue(null, "event");
				String progressOffSet = "";

				if(eventType != null
						&& "progress".equals(eventType)){
					progressOffSet = xmlPullParser.getAttributeValue(null, "offset");
				}

				xmlPullParser.require(XmlPullParser.START_TAG, null, TRACKING_TAG);
				this.trackings.add(new Tracking(eventType, this.readText(xmlPullParser), progressOffSet));
				xmlPullParser.require(XmlPullParser.END_TAG, null, TRACKING_TAG);
            } else {
                skipElement(xmlPullParser);
            }
        }
		ChocolateLogger.d("TAG","TRACKING SIZE : "+trackings.size());
    }


	/**
	 * The vendor attribute is read on the start tag before the loop advances. JavaScriptResource
	 * and VerificationParameters are then read as trimmed text, and any other child is skipped.
	 */
	private void parseVerification(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException{

		xmlPullParser.require(XmlPullParser.START_TAG, null, VERIFICATION_TAG);

		String vendor = xmlPullParser.getAttributeValue(null, "vendor");
		String javaScriptResource = null;
		String verificationParameters = null;

		while (xmlPullParser.next() != XmlPullParser.END_TAG) {
			if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = xmlPullParser.getName();
			ChocolateLogger.d(LOG_TAG, "TAG NAME IN EXTENSION : "+name);
			if (name != null && name.equals(JAVASCRIPT_RESOURCE_TAG)) {
				xmlPullParser.require(XmlPullParser.START_TAG, null, JAVASCRIPT_RESOURCE_TAG);
				javaScriptResource = readText(xmlPullParser);
				xmlPullParser.require(XmlPullParser.END_TAG, null, JAVASCRIPT_RESOURCE_TAG);
			} else if (name != null && name.equals(VERIFICATION_PARAMETERS_TAG)) {
				xmlPullParser.require(XmlPullParser.START_TAG, null, VERIFICATION_PARAMETERS_TAG);
				verificationParameters = readText(xmlPullParser);
				xmlPullParser.require(XmlPullParser.END_TAG, null, VERIFICATION_PARAMETERS_TAG);
			} else{
				skipElement(xmlPullParser);
			}
		}

		// A Verification without a script URL is dropped. When the script is present, a missing
		// parameters value becomes "k=v" and a missing vendor becomes "dummyVendor", so the
		// resource never carries empty values.
		if(!TextUtils.isEmpty(javaScriptResource)) {
			if (TextUtils.isEmpty(verificationParameters))
				verificationParameters = "k=v";
			if(TextUtils.isEmpty(vendor))
				vendor = "dummyVendor";

			ChocolateVerificationScriptResource verificationMetadata =
					new ChocolateVerificationScriptResource(javaScriptResource, vendor,
							verificationParameters);
			this.verificationResources.add(verificationMetadata);
		}
	}

    /**
     * Keeps a single click-through and a single click-tracking URL. When an element repeats, each
     * one overwrites the last, so only the final ClickTracking survives.
     */
    private void parseVideoClicks(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        xmlPullParser.require(XmlPullParser.START_TAG, null, VIDEO_CLICKS_TAG);
        while (xmlPullParser.next() != XmlPullParser.END_TAG) {
            if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = xmlPullParser.getName();
            if (name != null && name.equals(CLICK_THROUGH_TAG)) {
	            xmlPullParser.require(XmlPullParser.START_TAG, null, CLICK_THROUGH_TAG);
                this.clickThroughUrl = readText(xmlPullParser);
                LVDOAdUtil.log(LOG_TAG, "Video click through url: " + this.clickThroughUrl);
	            xmlPullParser.require(XmlPullParser.END_TAG, null, CLICK_THROUGH_TAG);
            } else if (name != null && name.equals(CLICK_TRACKING_TAG)) {
	            xmlPullParser.require(XmlPullParser.START_TAG, null, CLICK_TRACKING_TAG);
                this.clickTrackingUrl = readText(xmlPullParser);
                LVDOAdUtil.log(LOG_TAG, "Video click tracking url: " + this.clickTrackingUrl);
	            xmlPullParser.require(XmlPullParser.END_TAG, null, CLICK_TRACKING_TAG);
            } else {
                skipElement(xmlPullParser);
            }
        }
    }

    /**
     * Handles the same children as parseInLine, plus VASTAdTagURI, which is reported to the
     * listener. Impressions and trackings found here are added to the same lists as inline ones.
     */
    private void parseWrapper(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
	    xmlPullParser.require(XmlPullParser.START_TAG, null, WRAPPER_TAG);
        while (xmlPullParser.next() != XmlPullParser.END_TAG) {
            if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = xmlPullParser.getName();
	        if (name != null && name.equals(IMPRESSION_TAG)) {
		        xmlPullParser.require(XmlPullParser.START_TAG, null, IMPRESSION_TAG);
		        String impressionTrackerUrl = readText(xmlPullParser);
		        this.impressionUrls.add(impressionTrackerUrl);
		        xmlPullParser.require(XmlPullParser.END_TAG, null, IMPRESSION_TAG);
		        LVDOAdUtil.log(LOG_TAG, "Impression tracker url: " + this.impressionUrls);
	        } else if (name != null && name.equals(CREATIVES_TAG)) {
		        parseCreatives(xmlPullParser);
	        } else if(name != null && name.equals(EXTENSIONS_TAG)){
		        ChocolateLogger.d(LOG_TAG, "inside VAST_EXTENSIONS_TAG");
		        parseExtensions(xmlPullParser);
	        } else if (name != null && name.equals(VAST_AD_TAG_URI_TAG)) {
		        parseAdTagUri(xmlPullParser);
	        }else if(name != null && name.equals(AD_VERIFICATIONS_TAG)){
		        parseVerifications(xmlPullParser);
	        }else {
		        skipElement(xmlPullParser);
	        }
        }
    }

    // Skips tags the parser isn't interested in. Uses depth to handle nested tags. i.e.,
    // if the next tag after a START_TAG isn't a matching END_TAG, it keeps going until it
    // finds the matching END_TAG (as indicated by the value of "depth" being 0).
    private void skipElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        // Must be called while the parser sits on the start tag of the element to skip. Any other
        // position throws IllegalStateException.
        if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // For example, skipping <A><B/></A> moves depth from 1 to 2 at B, back to 1 at B's end,
        // and to 0 at A's end. That leaves the parser on A's end tag, as the callers' loops
        // expect.
        int depth = 1;
        while (depth != 0) {
            int nextEvent = xmlPullParser.next();

            if (nextEvent == XmlPullParser.END_TAG) {
                depth--;
            } else if (nextEvent == XmlPullParser.START_TAG) {
                depth++;
            }
        }
    }

    /**
     * Returns 0 for a null, empty or unparseable offset instead of throwing. For example, "abc"
     * fails in convertOffset and the exception is only logged. Surrounding spaces are trimmed
     * first, so " 50% " with 60 seconds gives 30.
     */
    public int getProgressOffsetSeconds(int videoDurationSeconds, String progressOffSetString) {

        try {
            if (!TextUtils.isEmpty(progressOffSetString)) {
                progressOffSetString = progressOffSetString.trim();
                return convertOffset(videoDurationSeconds, progressOffSetString);
            }
        } catch (Exception e) {
            ChocolateLogger.e("VASTXmlParser", "Exception convertProgressOffsetToSeconds : ", e);
        }
        return 0;
    }

    /**
     * Returns the URLs of the trackings whose event type equals the given code, in parse order.
     * The result is a new list, which is empty when nothing matches.
     */
    public List<String> getTrackingUrls(int eventType) {
        List<String> urlList = new ArrayList<>(4);
        if (trackings.size() == 0) {
            return urlList;
        }

        for (Tracking t : trackings) {
			if(t.getEventType() == eventType)
				urlList.add(t.getUrl());
        }
        return urlList;
    }

	/**
	 * Entries are only appended. getClickThroughUrl falls back to the most recently added one.
	 */
	public void addFallbackClickUrl(String url) {
    	fallbackClickUrls.add(url);
	}

	public void addMediaFileUrl(String url) {
		this.mediaFileUrls.add(url);
	}

	public String getAdvertiser() {
		return advertiserTag;
	}

	public String getBluekaiTag() {
		return bluekaiTag;
	}

	public void setSkipOffset(String skipOffset) {
		this.skipOffset = skipOffset;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getCampaign() {
		return campaignTag;
	}

	/**
	 * Returns the live list, so changes made by callers affect this instance and anything written
	 * to a parcel later.
	 */
	public List<ChocolateVerificationScriptResource> getVerificationResources(){

		return verificationResources;
	}

	/**
	 * A parsed ClickThrough that is empty is "" rather than null, so it still takes precedence
	 * over the fallbacks.
	 */
	public String getClickThroughUrl() {
		String result = clickThroughUrl;
		// without a parsed click through URL, use the last fallback URL added
		if (result == null && fallbackClickUrls != null && !fallbackClickUrls.isEmpty()) {
			result = fallbackClickUrls.get(fallbackClickUrls.size() - 1);
		}
		return result;
	}

	public float getPriceCPM() {
		return priceCPM;
	}

	/**
	 * Returns a fresh list with at most one URL, because parseVideoClicks keeps only the last
	 * ClickTracking.
	 */
	public List<String> getClickTrackingUrls() {
    	ArrayList<String> temp = new ArrayList<>();
		if (clickTrackingUrl != null)
			temp.add(clickTrackingUrl);
		return temp;
	}

	public String getCreativeTag() {
		return creativeTag;
	}

	public synchronized boolean isReady(){
		return true;
	}
	
	public String getDuration() {
		return duration;
	}

	public List<String> getImpressionUrls() {return impressionUrls; }

	public String getLineItem() {
		return lineItemTag;
	}

	/**
	 * Returns the first mp4 URL, in document order, or the first URL added through
	 * addMediaFileUrl. Returns null when there is none or when it is empty.
	 */
	public String getMediaFileUrl() {
		return firstValueOf(mediaFileUrls);
	}

	public String getMoatOnOff() {
		return moatOnOffTag;
	}

	public String getMoatPartnerCode() {
		return moatPartnerCodeTag;
	}

	public String getPlacement() { return placementTag; }

	public int getPriority() {
		return priority;
	}

	public String getSiteApp() {
		return siteAppTag;
	}

	public String getSkipOffset() { return skipOffset; }

	public String getTemplates() {
		return templates;
	}

	public List<Tracking> getTrackings() {return trackings; }

	/**
	 * Converts each stored script into a VerificationScriptResource for measurement. A script
	 * string that is not a valid URL makes new URL throw, which aborts the whole conversion. The
	 * method returns null, not an empty list, when no script was parsed.
	 */
	public List<VerificationScriptResource> getVerificationScriptResources() throws Exception {

		if(this.verificationResources != null && this.verificationResources.size() > 0 ){

			ArrayList<VerificationScriptResource> trackingTemp = new ArrayList<>(this.verificationResources.size());
			for (int i = 0; i < this.verificationResources.size(); i++) {
				ChocolateVerificationScriptResource ts = this.verificationResources.get(i);
				URL url = new URL(ts.getJavaScriptResource());
				VerificationScriptResource resource =  VerificationScriptResource.createVerificationScriptResourceWithParameters(ts.getVendor(),
						url, ts.getVerificationParameters());
				trackingTemp.add(resource);
			}
			return trackingTemp;
		}
		return null;
	}

	public List<String> getFallbackClickUrls() {
    	return fallbackClickUrls;
	}

	/**
	 * The write order here defines the parcel layout read by the private constructor, so a field
	 * added to one must be added at the same position in the other. Only these fields are written;
	 * vpaid, adSystem and the listener are not.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(priority);
		out.writeFloat(priceCPM);
		out.writeString(clickThroughUrl);
		out.writeString(clickTrackingUrl);
		out.writeString(skipOffset);
		out.writeString(duration);
		out.writeString(templates);
		out.writeString(bluekaiTag);
		out.writeString(moatOnOffTag);
		out.writeString(moatPartnerCodeTag);
		out.writeString(advertiserTag);
		out.writeString(campaignTag);
		out.writeString(lineItemTag);
		out.writeString(creativeTag);
		out.writeString(siteAppTag);
		out.writeString(placementTag);
		out.writeArray(mediaFileUrls.toArray());
		out.writeArray(impressionUrls.toArray());
		out.writeParcelableArray(trackingsArray(), 0);
		out.writeParcelableArray(verificationResourcesArray(), 0);
		out.writeByte((byte) (wrapper ? 1 : 0));
		out.writeArray(fallbackClickUrls.toArray());
	}

	/**
	 * Required by the Parcelable contract. It rebuilds instances through the private Parcel
	 * constructor and never parses XML again.
	 */
	public static final Parcelable.Creator<VASTXmlParser> CREATOR = new Parcelable.Creator<VASTXmlParser>() {
		@Override
		public VASTXmlParser createFromParcel(Parcel in) {
			return new VASTXmlParser(in);
		}

		@Override
		public VASTXmlParser[] newArray(int size) {
			return new VASTXmlParser[size];
		}
	};

	/**
	 * Receives the VASTAdTagURI text of a Wrapper while the document is still being parsed. It can
	 * be called once for each such element.
	 */
	public interface VASTWrapperListener {
		void onVASTWrapperFound(String uri);
	}

	/**
	 * True once any Ad in the document contained a Wrapper, even if an InLine was parsed as well.
	 */
	public boolean isWrapper() {
		return wrapper;
	}
}

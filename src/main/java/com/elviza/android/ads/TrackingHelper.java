/*
 * Builds tracking items from mediation results, GDPR status changes and ad events, stores them
 * through TrackingDb, and sends the stored backlog as one JSON payload. Every store or send runs
 * on WorkQueueManager's executor while holding the TrackingDb instance lock, the same monitor its
 * synchronized methods use. That way inserting, reading every auction, posting and deleting happen
 * as one step. A payload carries every stored auction with its trackers, not only the newest item.
 * The tables are emptied only after an HTTP 200, so a failed send leaves rows to be included next
 * time.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TrackingHelper {

    private static final String TAG = "TrackingHelper";
    /**
     * Keys inside the JSON stored in extra3, reused as the key names in each payload tracker.
     */
    private static final String PFR_KEY = "pfr";
    private static final String BIDDER_KEY = "bidder";

    private TrackingHelper() {
    }

    /**
     * Each GDPR item gets a fresh random auctionId, so it lands in an auction of its own. The
     * status goes into extra2, the only field buildAuctionsJson reads gdpr_status from.
     */
    private static TrackingDb.AuctionItem createGdprItem(int statusCode) {
        TrackingDb.AuctionItem mItem = new TrackingDb.AuctionItem();
        mItem.auctionId = UUID.randomUUID().toString();
        mItem.measure = "gdpr";
        mItem.timestamp = LVDOAdUtil.getFormattedDate();
        mItem.extra1 = "https://tracker.example/trk";
        mItem.extra2 = "" + statusCode;
        return mItem;
    }

    /**
     * Public alias for buildWinItem, used when storing a batch.
     */
    public static TrackingDb.AuctionItem buildItem(Mediator mediator) {
        return buildWinItem(mediator);
    }

    /**
     * Records one partner's outcome: partner fields come from partner, delta is stored as the
     * response time, and no pfr is set, so extra3 holds at most the bidder.
     */
    private static TrackingDb.AuctionItem buildPartnerItem(Mediator mediator, Partner partner,
                                                           int delta, String measure) {
        return buildFullItem(mediator.getAuctionId(), measure, null,
                partner.getPartnerId(),
                partner.getEffectiveYield()+"",
                partner.getBidder(),
                partner.getPriority()+"",
                delta+"", mediator.getRequestId(),
                mediator.getNetworkName());
    }

    /**
     * Same fields as buildWinItem, except that the measure is the caller's string instead of the
     * mediator status.
     */
    private static TrackingDb.AuctionItem buildMediatorItem(Mediator mediator, String measure) {
        return buildFullItem(mediator.getAuctionId(), measure, mediator.getAdType(),
                mediator.mPartner.getPartnerId(),
                mediator.mPartner.getEffectiveYield()+"",
                mediator.mPartner.getBidder(),
                mediator.mPartner.getPriority()+"",
                mediator.getResponseTimeMillis()+"", mediator.getRequestId(),
                mediator.getNetworkName());
    }

    /**
     * Also uses a fresh auctionId per item; adType is stored as the pfr value in extra3.
     */
    private static TrackingDb.AuctionItem buildStringItem(String name, String string, String adType) {
        TrackingDb.AuctionItem mItem = new TrackingDb.AuctionItem();
        mItem.auctionId = UUID.randomUUID().toString();
        mItem.measure = string;
        mItem.partnerId = name;
        mItem.timestamp = LVDOAdUtil.getFormattedDate();
        mItem.extra1 = "https://tracker.example/trk";
        mItem.extra3 = buildExtraJson(adType, null);
        return mItem;
    }

    /**
     * Central builder: secret goes to auctionSecret, endpoint to extra1, and pfr and bidder are
     * packed into extra3. Callers turn numeric fields into strings before passing them.
     */
    private static TrackingDb.AuctionItem buildFullItem(String auctionId, String measure, String pfr, String partnerId,
                                                        String eCPM, String bidder, String priority,
                                                        String responseTime, String secret, String endpoint) {
        TrackingDb.AuctionItem mItem = new TrackingDb.AuctionItem();
        mItem.auctionId = auctionId;
        mItem.measure = measure;
        mItem.partnerId = partnerId;
        mItem.yieldValue = eCPM;
        mItem.pri = priority;
        mItem.responseTime = responseTime;
        mItem.timestamp = LVDOAdUtil.getFormattedDate();
        mItem.auctionSecret = secret;
        mItem.extra1 = endpoint;
        mItem.extra3 = buildExtraJson(pfr, bidder);
        return mItem;
    }

    /**
     * Takes the first item's secret as the auction's secret; secrets on later items are not sent.
     */
    private static String getSecret(TrackingDb.Auction auction) {

        if (auction.items != null && !auction.items.isEmpty()) {
            return auction.items.get(0).auctionSecret;
        }

        return null;
    }

    /**
     * Null or blank values are left out. With pfr "banner" and a null bidder, the result is
     * {"pfr":"banner"}; with both absent, it is {}.
     */
    private static String buildExtraJson(String pfr, String bidder) {
        JSONObject o = new JSONObject();
        try {
            if (pfr != null && !pfr.trim().isEmpty()) {
                o.put(PFR_KEY, pfr);
            }

            if (bidder != null && !bidder.trim().isEmpty()) {
                o.put(BIDDER_KEY, bidder);
            }
        } catch (Exception ignore) {
        }
        return o.toString();
    }

    /**
     * Reads every stored auction. The ad identifier and API key are added only when some stored
     * item carried a GDPR status, which buildAuctionsJson signals by setting hasGDPR.
     */
    public static JSONObject buildPayload(Context context) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("version", "5.0.4");
        JSONObject auctions = buildAuctionsJson(context);
        object.put("auctions", auctions.getJSONArray("auctions"));
        if (auctions.has("hasGDPR")) {
            object.put("ifa", LVDOAdUtil.getAdIdentifier(context));
            object.put("apikey", "" + LVDOAdUtil.loadApiKey(context));
        }
        return object;
    }

    /**
     * Stores a tracker carrying the given GDPR status.
     *
     * @param context  Application Context
     * @param gdprStat GDPR status sent as gdpr_status
     */
    public static void sendGdprTracker(Context context, int gdprStat) {
        saveAuctionItem(context, false, createGdprItem(gdprStat));
    }

    /**
     * Stores the mediator's outcome without sending; it goes out with the next payload that is
     * posted.
     */
    public static void sendMediatorTracker(Context context, Mediator mediator) {
        saveAuctionItem(context, false, buildWinItem(mediator));
    }

    public static void sendPartnerTracker(Context context,
                                          Mediator mediator,
                                          Partner partner,
                                          int delta,
                                          String measure) {

        saveAuctionItem(context, false, buildPartnerItem(mediator, partner, delta, measure));
    }

    public static void sendMediatorTrackerWithPfr(Context context, Mediator mediator, String measure) {
        saveAuctionItem(context, false, buildMediatorItem(mediator, measure));
    }

    public static void sendTracker(Context context, String name, String measure, String adType) {
        saveAuctionItem(context, false, buildStringItem(name, measure, adType));
    }

    /**
     * Only this entry point sends at once: sendNow is true, and the endpoint argument, stored in
     * extra1, is where the payload is posted.
     */
    public static void sendFullTracker(Context context, String auctionId, String measure, String partnerId,
                                       String eCPM, String bidder, String priority,
                                       String responseTime, String secret, String endpoint) {
        saveAuctionItem(context, true, buildFullItem(auctionId, measure, null, partnerId, eCPM, bidder, priority, responseTime, secret, endpoint));
    }

    /**
     * Stores one item per mediator in the history, then builds the payload from the whole
     * database. The post happens only when no mediator has WON status and some mediator gave a
     * network name; the first name found is the endpoint. Any exception is logged, and the rows
     * stay for a later send.
     */
    public static void sendBatchImmediate(Context context, List<Mediator> mediatorHistory) {
        WorkQueueManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Locks the same monitor as TrackingDb's synchronized methods, so no other
                    // store or delete can run between the inserts, the post and the delete.
                    synchronized (TrackingDb.getInstance(context)) {
                        String endpoint = null;

                        for (int i = 0; mediatorHistory != null && i < mediatorHistory.size(); i++) {
                            Mediator mediator = mediatorHistory.get(i);
                            if (endpoint == null) {
                                endpoint = mediator.getNetworkName();
                            }
                            TrackingDb.AuctionItem mTrk = buildItem(mediator);
                            TrackingDb.getInstance(context).createAuctionItem(mTrk);
                        }

                        JSONObject object = buildPayload(context);

                        if (!hasWonItem(mediatorHistory) && endpoint != null) {

                            HttpMessage msg = new HttpMessage(endpoint);
                            HttpMessage.HttpResponse response = msg.post(object.toString());
                            ChocolateLogger.d(TAG, "trackEventSendImmediate: result: " + response);

                            // Only a 200 clears the tables; any other status keeps every stored
                            // row, so the next payload resends it.
                            if (response.statusCode == 200) {
                                TrackingDb.getInstance(context).deleteAllAuctions();
                                ChocolateLogger.i(TAG, "posted tracker (1): " + endpoint + " -> " + object.toString());
                            }
                        }
                    }

                } catch (Throwable e) {
                    ChocolateLogger.e(TAG, "trackEventSendImmediate() failed, will re-try later.", e);
                }
            }
        });
    }

    /**
     * Queues the insert on the work executor. When sendNow is true, it then posts everything
     * stored to the item's extra1 and clears the tables on a 200. A failed send is logged and
     * leaves the rows in place.
     */
    private static void saveAuctionItem(Context context, boolean sendNow, TrackingDb.AuctionItem mTrk) {

        WorkQueueManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {

                synchronized (TrackingDb.getInstance(context)) {
                    TrackingDb.getInstance(context).createAuctionItem(mTrk);

                    if (sendNow) {
                        try {
                            String endpoint = mTrk.extra1;
                            JSONObject object = buildPayload(context);

                            HttpMessage msg = new HttpMessage(endpoint);
                            HttpMessage.HttpResponse response = msg.post(object.toString());
                            ChocolateLogger.d(TAG, "saveAuctionItem: result: " + response);

                            if (response.statusCode == 200) {
                                TrackingDb.getInstance(context).deleteAllAuctions();
                                ChocolateLogger.i(TAG, "posted tracker (2): " + endpoint + " -> " + object.toString());
                            }
                        } catch (Throwable e) {
                            ChocolateLogger.e(TAG, "trackEventSendImmediate() failed", e);
                        }
                    }
                }
            }
        });
    }

    public static boolean hasWonItem(List<Mediator> mHistory) {
        return containsWon(mHistory);
    }

    /**
     * The mediator's status value becomes the measure and its ad type becomes pfr; auctionSecret
     * takes the request id and extra1 the network name.
     */
    private static TrackingDb.AuctionItem buildWinItem(Mediator mediator) {
        return buildFullItem(mediator.getAuctionId(), mediator.getStatus().getValue(), mediator.getAdType(),
                mediator.mPartner.getPartnerId(),
                mediator.mPartner.getEffectiveYield()+"",
                mediator.mPartner.getBidder(),
                mediator.mPartner.getPriority()+"",
                mediator.getResponseTimeMillis()+"", mediator.getRequestId(),
                mediator.getNetworkName());
    }

    /**
     * Groups trackers under their auction, and each tracker object gets only its non-empty fields.
     * hasGDPR is put on the returned root, outside the auctions array, for buildPayload to check.
     * Integer.valueOf throws on a non-numeric extra2, which ends the whole build.
     */
    private static JSONObject buildAuctionsJson(Context context) throws JSONException {
        JSONObject root = new JSONObject();
        JSONArray aucArray = new JSONArray();

        List<TrackingDb.Auction> mAuctions = TrackingDb.getInstance(context).getAllAuctions();
        TrackingDb.Auction mAuction;
        for (int i = 0; i < mAuctions.size(); i++) {
            mAuction = mAuctions.get(i);
            JSONObject aucObj = new JSONObject();
            aucObj.put("id", mAuction.auctionId);

            String secret = getSecret(mAuction);
            if (!TextUtils.isEmpty(secret)) {
                aucObj.put("secret", secret);
            }

            JSONArray trackers = new JSONArray();
            for (int j = 0; j < mAuction.items.size(); j++) {
                TrackingDb.AuctionItem mTrk = mAuction.items.get(j);
                JSONObject trkObj = new JSONObject();

                if (!TextUtils.isEmpty(mTrk.measure)) {
                    trkObj.put("measure", mTrk.measure);
                }

                if (!TextUtils.isEmpty(mTrk.timestamp)) {
                    trkObj.put("timestamp", mTrk.timestamp);
                }

                if (!TextUtils.isEmpty(mTrk.partnerId)) {
                    trkObj.put("partner_id", mTrk.partnerId);
                }

                if (!TextUtils.isEmpty(mTrk.pri)) {
                    trkObj.put("pri", mTrk.pri);
                }

                if (!TextUtils.isEmpty(mTrk.responseTime)) {
                    trkObj.put("response_time", mTrk.responseTime);
                }

                if (!TextUtils.isEmpty(mTrk.yieldValue)) {
                    trkObj.put("yield", mTrk.yieldValue);
                }

                if (!TextUtils.isEmpty(mTrk.extra2)) {
                    trkObj.put("gdpr_status", Integer.valueOf(mTrk.extra2));
                    root.put("hasGDPR", true);
                }

                // A malformed extra3 is logged and skipped; the tracker is still added, without
                // pfr or bidder.
                if (!TextUtils.isEmpty(mTrk.extra3)) {
                    try {
                        JSONObject o = new JSONObject(mTrk.extra3);
                        if (o.has(PFR_KEY)) {
                            trkObj.put(PFR_KEY, o.getString(PFR_KEY));
                        }

                        if (o.has(BIDDER_KEY)) {
                            trkObj.put(BIDDER_KEY, o.getString(BIDDER_KEY));
                        }
                    } catch (Exception e) {
                        ChocolateLogger.e(TAG, "getAuctions (extra3, pfr, bidder): ", e);
                    }
                }

                trackers.put(trkObj);
            }
            aucObj.put("trackers", trackers);
            aucArray.put(aucObj);
        }

        root.put("auctions", aucArray);
        return root;
    }

    /**
     * Compares each status value with WON's value; mediators with no status are skipped.
     */
    private static boolean containsWon(List<Mediator> mList) {
        Mediator mTrk;
        for (int i = 0; i < mList.size(); i++) {
            mTrk = mList.get(i);
            if (mTrk.getStatus() != null && mTrk.getStatus().getValue().equals(LVDOConstants.LVDOAdStatus.WON.getValue())) {
                return true;
            }
        }

        return false;
    }
}

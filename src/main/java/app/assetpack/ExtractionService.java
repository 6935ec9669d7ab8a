/*
 * Extraction service that keeps the context and pack storage handed to it at construction, plus
 * its own log tag, alongside whatever BaseService provides.
 */
package app.assetpack;

import android.content.Context;

import core.BaseService;

public final class ExtractionService extends BaseService {
    public final com.appodeal.ads.modules.libs.network.httpclients.verification.a_2 logTag = new com.appodeal.ads.modules.libs.network.httpclients.verification.a_2("AssetPackExtractionService");
    public final Context context;
    public final AssetPackStorage storage;

    public ExtractionService(Context context, AssetPackStorage assetPackStorage) {
        this.context = context;
        this.storage = assetPackStorage;
    }
}

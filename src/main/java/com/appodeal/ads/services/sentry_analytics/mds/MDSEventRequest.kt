/*
 * Posts a batch of JSON event strings as one JSON array. The request is capped at 20 seconds, and
 * a timeout becomes a failure.
 */
package com.appodeal.ads.services.sentry_analytics.mds

import com.appodeal.ads.modules.common.internal.ext.asFailure
import com.appodeal.ads.modules.common.internal.ext.jsonArray
import com.appodeal.ads.modules.libs.network.HttpClient
import com.appodeal.ads.modules.libs.network.HttpError
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

class MDSEventRequest {
    private val method = HttpClient.Method.POST

    private val json = HttpClient.Json

    private val timeoutMillis = 20_000

    /**
     * Each string is parsed with JSONObject, so a malformed event throws a JSONException.
     */
    private val dataBinder: (List<String>) -> JSONArray =
        { data -> jsonArray { data.forEach { put(JSONObject(it)) } } }

    suspend fun invoke(
        url: String,
        data: ArrayList<String>,
    ): Result<List<String>> = withTimeoutOrNull(timeoutMillis.toLong()) {
        val body = dataBinder(data).toString().toByteArray()
        val result = json.enqueue(method, url, body) { data }
        // A null body on success is turned into an empty list.
        result.map { it ?: listOf() }
    } ?: HttpError.TimeoutError.asFailure()
}

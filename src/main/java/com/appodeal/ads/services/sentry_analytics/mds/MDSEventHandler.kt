/*
 * Sends queued events, stored as one delimited string in private shared preferences, to a URL.
 * send checks for a connection, a non-empty queue and an idle job. It then parses the string with
 * parseEvents on a single-thread scope and posts it through MDSEventRequest. On failure it waits
 * two minutes and calls itself again.
 */
package com.appodeal.ads.services.sentry_analytics.mds

import android.content.Context
import com.appodeal.ads.modules.common.internal.data.DeviceData
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext

class MDSEventHandler(
    private val context: Context,
    private val deviceData: DeviceData,
    private val url: String,
    unlimited: Boolean
) {

    /**
     * All launches run on this one thread. The supervisor job keeps a failed child from cancelling
     * the scope.
     */
    private val handlerName by lazy { newSingleThreadContext("mds_handler") }
    private val supervisorJob by lazy { SupervisorJob() }
    private val scope by lazy { CoroutineScope(handlerName + supervisorJob) }

    /**
     * Holds the running send, so a second call returns instead of posting the same batch again.
     */
    private var currentJob: Job? = null
    private val prefs by lazy {
        context.getSharedPreferences(
            "mds_events",
            Context.MODE_PRIVATE
        )
    }

    fun send() {
        when {
            !deviceData.isConnected() -> return
            prefs.getString(MDS_PREFS_KEY, null).isNullOrEmpty() -> return
            currentJob?.isActive == true -> return
        }
        currentJob = scope.launch {
            val request = MDSEventRequest()
            val events = parseEvents(this@MDSEventHandler, false)
            request.invoke(url, events)
                .onSuccess { events -> scope.launch { deliverEvents(events, this@MDSEventHandler) } }
                .onFailure {
                    // Retry the whole batch after a pause
                    delay(TIME_RETRY_FAILED_EVENTS_MS)
                    // This coroutine is still active here, so without clearing the field the
                    // recursive send would see it and return.
                    currentJob = null
                    send()
                }
        }
    }

    companion object {
        // Stored events form one string joined by VALUES_DELIMITER; limit 0 means no limit
        fun parseEvents(handler: MDSEventHandler, unlimited: Boolean): ArrayList<String> {
            val eventsLine = handler.prefs.getString(MDS_PREFS_KEY, null)
            return if (eventsLine.isNullOrEmpty()) {
                ArrayList()
            } else {
                // With a limit of zero, both the loop and the tail step below take every piece.
                val limit = if (unlimited) 0 else MAX_EVENT_COUNT_IN_PACKET_KEY_VALUE_SERIALIZER
                val delimiter: Pattern =
                    Pattern.compile(VALUES_DELIMITER, Pattern.CASE_INSENSITIVE)
                val matcher = delimiter.matcher(eventsLine)
                val matchList = ArrayList<String>(limit)
                var index = 0
                // For "a:::b:::c" with limit 2 this yields "a" and "b" and stops. With limit 0 it
                // yields the same two, then the step below adds "c".
                while (matcher.find() && (matchList.size < limit || limit == 0)) {
                    matchList.add(eventsLine.subSequence(index, matcher.start()).toString())
                    index = matcher.end()
                }
                if (limit == 0 && index > 0) {
                    matchList.add(eventsLine.subSequence(index, eventsLine.length).toString())
                }
                // A string without a delimiter, such as "x", leaves the loop empty, so the whole
                // string becomes the single event.
                if (eventsLine.isNotEmpty() && matchList.isEmpty()) {
                    matchList.add(eventsLine)
                }
                matchList
            }
        }


        const val MDS_PREFS_KEY = "mds_events"
        const val VALUES_DELIMITER = ":::"
        const val MAX_EVENT_COUNT_IN_PACKET_KEY_VALUE_SERIALIZER = 2
        const val TIME_RETRY_FAILED_EVENTS_MS = 120_000L
    }


}

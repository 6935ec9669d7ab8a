/*
 * Sends stored analytics events in batches to an endpoint, using a coroutine scope on the IO
 * dispatcher. Each report call runs its block first, then starts a sending round only if no round
 * is already running. A successful send removes the sent events and starts another round, so a
 * backlog drains one batch at a time. resume sets flushPending, which lets one batch smaller than
 * batchSize go out.
 */
package com.appodeal.ads.services.stack_analytics.event_service

import android.content.Context
import com.appodeal.ads.services.stack_analytics.NetworkState
import com.appodeal.ads.services.stack_analytics.ReportClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

internal class EventWorker(
    internal val context: Context,
    internal val storage: EventStorage,
    internal val networkState: NetworkState,
    internal val endpoint: String?,
    internal val batchSize: Long,
    internal val resumeDelay: Long
) {

    internal var reportJob: Job? = null
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    private val reporting = AtomicBoolean(false)
    private val flushPending = AtomicBoolean(false)

    fun report(block: suspend () -> Unit) {
        scope.launch {
            block()
            // compareAndSet lets only one coroutine claim the round; the others finish after
            // running their block.
            if (reporting.compareAndSet(false, true)) {
                try {
                    tryReport()
                } catch (_: Throwable) {
                    reporting.set(false)
                }
            }
        }
    }

    private fun tryReport() {
        if (!networkState.connection.isConnected()) {
            reporting.compareAndSet(true, false)
            return
        }
        val size = storage.size()
        // For example, with batchSize 20 and 5 stored events, a batch is sent only if flushPending
        // is set, and this check clears that flag.
        if (size > 0 && (size >= batchSize || flushPending.compareAndSet(true, false))) {
            if (!endpoint.isNullOrEmpty()) {
                val batch = storage.batch(batchSize)
                batch.size
                reportJob = scope.launch {
                    val client: ReportClient = ReportClient.Default(endpoint, networkState)
                    val result = client.send(context, batch)
                    if (result.isSuccess) {
                        val body = result.getOrNull() as JSONObject
                        val ids = batch.map { it.id }
                        storage.remove(ids)
                        // The flag is cleared before report is called again so that the next round
                        // can claim it.
                        reporting.compareAndSet(true, false)
                        report { }
                    }
                    result.exceptionOrNull()?.let {
                        it.message
                        reporting.compareAndSet(true, false)
                    }
                }
                return
            }
        }
        // This is reached when there is nothing to send or no endpoint, and it frees the flag for
        // later calls.
        reporting.compareAndSet(true, false)
    }

    // Waits for the resume delay, then allows the next report to flush a partial batch.
    fun resume() {
        report {
            delay(resumeDelay)
            flushPending.compareAndSet(false, true)
        }
    }
}

/*
 * Batches telemetry events in an in-memory list guarded by that list's own monitor. A batch is
 * sent once the list reaches BATCH_SIZE or when publishing is forced.
 */
package com.linkedin.audiencenetwork.core.internal.telemetry

import com.google.gson.JsonElement
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Queues telemetry events and POSTs them as a JSON array to [telemetryUrl], through the
 * [authHttpInterceptor]. Events that fail to go are queued again for the next publish.
 */
internal class TelemetryServiceImpl(
    private val networkService: NetworkService,
    private val authHttpInterceptor: HttpInterceptor,
    private val telemetryUrl: String,
    @ModuleType("CORE_MODULE")
    private val logger: Logger
) : TelemetryService {

    private val queue = mutableListOf<TelemetryEvent>()

    override suspend fun reportEvent(event: TelemetryEvent, forcePublish: Boolean) {
        // Adding, checking and taking the batch happen under one lock, so each queued event is
        // taken by only one caller. For example, with 9 queued, a 10th event makes a batch of 10
        // and empties the list; with forcePublish the batch is whatever is queued, this event
        // included.
        val batch = synchronized(queue) {
            queue.add(event)
            // Because synchronized is inline, this return leaves reportEvent itself, and nothing
            // is sent.
            if (!forcePublish && queue.size < BATCH_SIZE) return
            queue.toList().also { queue.clear() }
        }
        val request = HttpRequest(
            url = telemetryUrl,
            method = "POST",
            body = Json.encodeToString(ListSerializer(TelemetryEvent.serializer()), batch)
        )
        networkService.execute(request, object : HttpResponseListener<JsonElement> {
            override fun onSuccess(response: JsonElement, statusCode: Int) {
                logger.debug(TAG) { "Published ${batch.size} telemetry events" }
            }

            override fun onFailure(error: String, statusCode: Int) {
                logger.warn(TAG, { "Publishing ${batch.size} telemetry events failed ($statusCode): $error" })
                // Inserting at index 0 keeps failed events ahead of newer ones in the next batch.
                synchronized(queue) { queue.addAll(0, batch) }
            }
        }, JsonElement::class.java, authHttpInterceptor)
    }

    private companion object {
        const val TAG = "TelemetryServiceImpl"
        const val BATCH_SIZE = 10
    }
}

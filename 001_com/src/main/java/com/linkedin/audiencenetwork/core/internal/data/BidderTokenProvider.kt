/*
 * Builds the bidder token on the IO context. It looks up the component that CoreServiceProvider
 * holds at each call rather than using an injected provider, so it reflects whichever component is
 * stored there.
 */
package com.linkedin.audiencenetwork.core.internal.data

import android.content.Context
import android.util.Base64
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.LanSdkClient
import com.linkedin.audiencenetwork.core.logging.Logger
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlin.coroutines.CoroutineContext

/**
 * Makes the bidder token: this client's [LanSdkClient] under [LanSdkClient.LAN_SDK_CLIENT_KEY] in a
 * JSON object, Base64 encoded.
 */
internal class BidderTokenProvider(
    @ModuleType("CORE_MODULE")
    private val logger: Logger,
    appContext: Context,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext
) {
    /**
     * The client is read from the started component's LanSdkDataProvider; without a component the
     * object is empty.
     */
    suspend fun fetchBase64EncodedBidderToken(): String = withContext(ioCoroutineContext) {
        // Null when no component exists yet; the token then encodes an empty object, "{}", which
        // is "e30=" in Base64.
        val lanSdkClient = CoreServiceProvider.component?.lanSdkDataProvider()?.lanSdkClient
        val bidderToken = buildJsonObject {
            lanSdkClient?.let {
                put(LanSdkClient.LAN_SDK_CLIENT_KEY, Json.encodeToJsonElement(LanSdkClient.serializer(), it))
            }
        }
        logger.debug(TAG) { "fetchBase64EncodedBidderToken(): client known? ${lanSdkClient != null}" }
        // toByteArray encodes UTF-8 and NO_WRAP leaves out line breaks, so the token is a single
        // line.
        Base64.encodeToString(bidderToken.toString().toByteArray(), Base64.NO_WRAP)
    }

    private companion object {
        const val TAG = "BidderTokenProvider"
    }
}

/*
 * Turns a JSON response object into an AccessToken, passing the token string and its expires-in
 * value together with the clock's current timestamp in milliseconds. Only the JSONObject overload
 * builds anything; the other build variants return null.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.data.DataModelBuilder
import com.linkedin.audiencenetwork.core.logging.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A [DataModelBuilder] that builds an [AccessToken] object from a json object.
 */
open class AccessTokenBuilder(
    @ModuleType("CORE_MODULE")
    private val logger: Logger,
    private val clock: Clock
) : DataModelBuilder {

    /**
     * A missing key or a wrongly typed value makes getString or getLong throw JSONException, which
     * is logged with the whole response and becomes a null result instead of propagating.
     */
    override fun build(response: JSONObject): DataModel? {
        return try {
            AccessToken(
                response.getString(AccessToken.ACCESS_TOKEN_KEY),
                response.getLong(AccessToken.ACCESS_TOKEN_EXPIRES_IN_KEY),
                clock.currentTimestamp.timestampInMillis
            )
        } catch (e: JSONException) {
            logger.warn(TAG, { "Failed to build AccessToken from response: $response" }, e)
            null
        }
    }

    override suspend fun build(): DataModel? {
        return null
    }

    override fun build(response: JSONArray): DataModel? {
        return null
    }

    override suspend fun buildWithRestLiEncoding(): DataModel? {
        return null
    }

    companion object {
        const val TAG = "AccessTokenBuilder"
    }
}

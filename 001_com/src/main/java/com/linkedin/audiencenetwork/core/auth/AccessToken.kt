package com.linkedin.audiencenetwork.core.auth

import com.linkedin.audiencenetwork.core.data.DataModel
import kotlinx.serialization.Serializable

/**
 * Encapsulates an access token.
 *
 * @property token                 String representation of the access token
 * @property expiresInSeconds      Lifetime of the token in seconds.
 * @property generatedTimeInMillis Instance creation time in [Long] epoch milliseconds.
 */
@Serializable
public data class AccessToken(
        val token: String,
        private val expiresInSeconds: Long,
        private val generatedTimeInMillis: Long
) : DataModel {
    /**
     * Expiry time of the access token in milliseconds.
     */
    public fun expirationTimeInMillis(): Long = generatedTimeInMillis + (expiresInSeconds * 1000)

    /**
     * Returns `true` if this access token's expiry time stamp lies before [currentTimeInMillis].
     * Otherwise, this function returns `false`.
     */
    public fun hasExpired(currentTimeInMillis: Long): Boolean = expirationTimeInMillis() < currentTimeInMillis

    /**
     * The key values match the property names token and expiresInSeconds, which
     * kotlinx.serialization uses as JSON field names by default. Renaming either property breaks
     * that match. No key exists for generatedTimeInMillis, and ACCESS_TOKEN_CACHE_KEY names the
     * cached entry, not a field.
     */
    public companion object {
        /**
         * Key used to cache the access token.
         */
        public const val ACCESS_TOKEN_CACHE_KEY: String = "x-li-access-token"

        /**
         * Key used to identify the "token" field in the JSON object.
         */
        public const val ACCESS_TOKEN_KEY: String = "token"

        /**
         * Key used to identify the "expiresInSeconds" field in the JSON object.
         */
        public const val ACCESS_TOKEN_EXPIRES_IN_KEY: String = "expiresInSeconds"
    }
}

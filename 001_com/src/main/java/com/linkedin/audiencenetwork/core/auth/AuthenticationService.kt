package com.linkedin.audiencenetwork.core.auth

import com.linkedin.audiencenetwork.core.Service

/**
 * Orchestrates the authentication of the LanSDK client.
 */
public interface AuthenticationService : Service {
    /**
     * Returns the client session identifier.
     * @return The client session UUID.
     */
    public fun getClientSessionUUID(): String

    /**
     * Returns the most recently obtained access token.
     * @return The instance of access token if any token is present, and `null` otherwise.
     */
    public fun getAccessToken(): AccessToken?

    /**
     * Fetches an access token.
     * @return The [AccessToken] instance that contains the details of the fetched access token.
     * */
    public suspend fun fetchAccessToken(): AccessToken

    /**
     * Revokes the current access token.
     * @return `true` if the access token was successfully revoked, `false` otherwise.
     */
    public fun revokeAccessToken(): Boolean
}

package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptResult
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import dagger.Lazy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Intercepts http requests and responses
 */
class AuthHttpInterceptor(
    @ModuleType("CORE_MODULE")
    private val logger: Logger,
    private val authenticationService: Lazy<AuthenticationService>,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext
) : HttpInterceptor {

    /**
     * With a cached token, the request goes ahead with "Authorization: Bearer <token>". Without
     * one, a background fetch starts and this request fails at once, so the caller must retry it
     * later.
     */
    override fun intercept(httpRequest: HttpRequest): HttpInterceptResult {
        val accessToken = authenticationService.get().getAccessToken()
        logger.debug(TAG, { "Intercepting http request, access token available: ${accessToken != null}" })

        // The return skips the fetch below whenever an unexpired token is held.
        accessToken?.token?.let {
            httpRequest.headers[AUTHORIZATION_HEADER] = "$BEARER_PREFIX$it"
            logger.debug(TAG, { "Added authorization header to the http request" })

            return HttpInterceptResult(true, null)
        }

        // Do not wait for this coroutine to complete.
        // Let it do the background job.
        CoroutineScope(ioCoroutineContext).launch {
            authenticationService.get().fetchAccessToken()
        }

        val errorMessage =
            "Failed to fetch 'AccessToken' from cache. " +
                "Triggered the request to fetch 'AccessToken' from server, " +
                "so retry this network request again after some time."
        return HttpInterceptResult(false, errorMessage)
    }

    override fun shouldIntercept(httpRequest: HttpRequest): Boolean {
        // Since the AuthHttpInterceptor is responsible for
        // fetching authentication token, so all requests
        // will go through AuthHttpInterceptor.
        return true
    }

    /**
     * On 401 the cached token is revoked first, so later intercepts cannot attach it again, and
     * then a replacement is fetched in the background. The failed response itself is not retried
     * here.
     */
    override fun <T> intercept(httpResponse: HttpResponse<T>) {
        if (httpResponse.statusCode == AUTHORIZATION_FAILED_STATUS_CODE) {
            logger.debug(TAG, { "Http response status code ${httpResponse.statusCode}, revoking access token" })

            // Access Token is invalidated, refresh the token
            authenticationService.get().revokeAccessToken()

            // Do not wait for this coroutine to complete.
            // Let it do the background job.
            CoroutineScope(ioCoroutineContext).launch {
                authenticationService.get().fetchAccessToken()
            }
        }
    }

    companion object {
        const val TAG = "AuthHttpInterceptor"
        private const val AUTHORIZATION_HEADER = "Authorization"
        private const val BEARER_PREFIX = "Bearer "
        private const val AUTHORIZATION_FAILED_STATUS_CODE = 401
    }
}

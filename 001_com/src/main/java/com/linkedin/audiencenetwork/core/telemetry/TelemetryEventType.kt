/*
 * Enumerates the telemetry event kinds that TelemetryEvent carries as its type, grouped by area:
 * network retries, bidder and access tokens, client info, candidates, models and ranking.
 */
package com.linkedin.audiencenetwork.core.telemetry

/**
 * An enum class to represent the different types of telemetry events.
 */
internal enum class TelemetryEventType {
    NETWORK_REQUEST_RETRY_LIMIT_REACHED,

    BIDDER_TOKEN_WRITE_TO_CACHE_FAILED,
    BIDDER_TOKEN_READ_FROM_CACHE_FAILED,
    BIDDER_TOKEN_READ_BY_INTEGRATOR,
    DEFAULT_BIDDER_TOKEN_CREATED,
    BIDDER_TOKEN_GENERATION_COMPLETE,
    BIDDER_TOKEN_GENERATION_FAILED,

    ACCESS_TOKEN_FETCH_FAILED,
    ACCESS_TOKEN_READ_FROM_CACHE_FAILED,
    ACCESS_TOKEN_WRITE_TO_CACHE_FAILED,

    CLIENT_INFO_WRITE_TO_CACHE_FAILED,

    CANDIDATES_FETCH_FAILED,
    CANDIDATES_WRITE_TO_CACHE_FAILED,
    CANDIDATES_READ_FROM_CACHE_FAILED,
    CANDIDATES_FETCH_RESOLVED_TO_EMPTY_LIST,

    MODEL_DOWNLOAD_FROM_AMBRY_FAILED,
    MODEL_INFO_FETCH_FAILED,
    MODEL_INFO_WRITE_TO_CACHE_FAILED,
    MODEL_INFO_READ_FROM_CACHE_FAILED,
    MODEL_COMPILE_FAILED,

    /**
     * Unlike most neighbouring entries, this names a score falling below a threshold rather than a
     * failed operation.
     */
    GROUP_RANKER_SCORE_BELOW_THRESHOLD,

    MODEL_PREDICTION_FAILED,
    MODEL_INITIALIZATION_FAILED
}

package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.Serializable

/**
 * The app that embeds the SDK.
 */
@Serializable
public data class MobilePublisher(
    public val clientVersion: String,
    public val sdkVersion: String,
    public val clientApplicationId: String,
) : DataModel

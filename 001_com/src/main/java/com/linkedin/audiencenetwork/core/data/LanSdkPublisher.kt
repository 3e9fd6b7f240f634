package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.Serializable

/**
 * The publisher of the client.
 */
@Serializable
public data class LanSdkPublisher(
    public val mobilePublisher: MobilePublisher
) : DataModel

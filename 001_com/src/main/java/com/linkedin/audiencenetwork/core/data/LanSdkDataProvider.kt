/*
 * Read-only view of this client's descriptors: AuthenticationServiceImpl posts
 * lanSdkClientInJSONFormat as its token request body, and BidderTokenProvider encodes
 * lanSdkClient.
 */
package com.linkedin.audiencenetwork.core.data

/**
 * Describes this client: its session, device and publisher.
 */
public interface LanSdkDataProvider {
    public val lanSdkClient: LanSdkClient

    /**
     * [lanSdkClient] as JSON.
     */
    public val lanSdkClientInJSONFormat: String

    public val lanSdkDevice: LanSdkDevice

    public val lanSdkPublisher: LanSdkPublisher

    public val mobilePublisher: MobilePublisher
}

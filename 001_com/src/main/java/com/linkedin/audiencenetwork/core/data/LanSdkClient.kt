package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.Serializable

/**
 * Every property type must itself be serializable for this class to compile, so the device and
 * publisher types carry the same requirement.
 */
@Serializable
public data class LanSdkClient(
    public val clientSessionUUID: String, // Unique identifier for the client session
    public val device: LanSdkDevice,
    public val publisher: LanSdkPublisher
) : DataModel {
    /**
     * LAN_SDK_CLIENT_KEY names the whole object rather than one of its fields.
     */
    public companion object {
        /**
         * Key used to identify the "clientSessionUUID" field.
         */
        public const val CLIENT_SESSION_UUID_KEY: String = "clientSessionUUID"

        /**
         * Key used to identify the "device" field.
         */
        public const val DEVICE_KEY: String = "device"

        /**
         * Key used to identify the "publisher" field.
         */
        public const val PUBLISHER_KEY: String = "publisher"

        /**
         * Key used to identify the "lanSdkClient" field.
         */
        public const val LAN_SDK_CLIENT_KEY: String = "lanSdkClient"
    }
}

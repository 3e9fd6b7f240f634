package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.Serializable

/**
 * None of the four strings has a default, so decoding fails when any field is absent.
 */
@Serializable
public data class LanSdkDevice(
    public val osVersion: String,
    public val clientType: String,
    public val osName: String,
    public val deviceModel: String,
) : DataModel {
    /**
     * Key values mirror the property names, so renaming a property requires changing its key.
     */
    public companion object {
        /**
         * Key used to identify the "clientType" field.
         */
        public const val CLIENT_TYPE_KEY: String = "clientType"

        /**
         * Key used to identify the "osName" field.
         */
        public const val OS_NAME_KEY: String = "osName"

        /**
         * Key used to identify the "osVersion" field.
         */
        public const val OS_VERSION_KEY: String = "osVersion"

        /**
         * Key used to identify the "deviceModel" field.
         */
        public const val DEVICE_MODEL_KEY: String = "deviceModel"
    }
}

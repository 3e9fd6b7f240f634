/*
 * Assembles the SDK client description from three parts: the session UUID from the authentication
 * service, a device record read from android.os.Build, and a publisher record from the injected
 * app id and versions. Every property is a getter, so each read rebuilds its objects and asks for
 * the session UUID again. lanSdkClientInJSONFormat serialises a freshly built client with
 * kotlinx.serialization.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import android.os.Build
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkClient
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.data.LanSdkDevice
import com.linkedin.audiencenetwork.core.data.LanSdkPublisher
import com.linkedin.audiencenetwork.core.data.MobilePublisher
import kotlinx.serialization.json.Json

/**
 * LanSdkDataProviderImpl uses [AuthenticationService] to fetch LAN
 * related details
 */
class LanSdkDataProviderImpl(
    @SdkProperty("CLIENT_APPLICATION_ID")
    private val clientAppId: String,
    @SdkProperty("CLIENT_VERSION")
    private val clientVersion: String,
    @SdkProperty("LAN_SDK_VERSION")
    private val lanSdkVersion: String,
    private val authenticationService: AuthenticationService
) : LanSdkDataProvider {

    override val lanSdkClient: LanSdkClient
        get() = LanSdkClient(
            authenticationService.getClientSessionUUID(),
            lanSdkDevice,
            lanSdkPublisher
        )

    override val lanSdkClientInJSONFormat: String
        get() = Json.encodeToString(LanSdkClient.serializer(), lanSdkClient)

    override val lanSdkDevice: LanSdkDevice
        get() {
            val model = Build.MODEL
            val nullEquivalent = "unknown"

            // Get basic device info
            val deviceModel = when {
                // The checks against "UNKNOWN" are case-sensitive, and either match yields
                // "unknown". The brand is prefixed only when the model doesn't already contain it,
                // ignoring case. For example, brand "samsung" with model "SM-G991B" gives "Samsung
                // SM-G991B", while model "samsung SM-G991B" is kept as it is.
                model == "UNKNOWN" -> nullEquivalent
                Build.BRAND == "UNKNOWN" -> nullEquivalent
                model.contains(Build.BRAND, ignoreCase = true) -> model
                else -> Build.BRAND.replaceFirstChar {
                    it.titlecaseChar()
                } + " $model"
            }

            return LanSdkDevice(
                osVersion = Build.VERSION.SDK_INT.toString(),
                clientType = "ANDROID",
                osName = "Android OS",
                deviceModel = deviceModel
            )
        }

    override val lanSdkPublisher: LanSdkPublisher
        get() = LanSdkPublisher(mobilePublisher)

    /**
     * Only the part of lanSdkVersion before the first hyphen is kept, so "1.2.0-beta" becomes
     * "1.2.0", and a version with no hyphen passes through whole.
     */
    override val mobilePublisher: MobilePublisher
        get() = MobilePublisher(
            clientVersion,
            lanSdkVersion.split("-")[0],
            clientAppId
        )
}

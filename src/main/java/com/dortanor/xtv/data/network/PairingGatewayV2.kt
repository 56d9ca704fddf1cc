/*
 * Declares Retrofit suspend endpoints for device pairing: request a pairing, then check its status
 * and exchange it using a pairingId in the path, plus session challenge, session creation and
 * refresh calls. Paths have no leading slash, so they resolve relative to the Retrofit base URL.
 */
package com.dortanor.xtv.data.network

import com.dortanor.xtv.data.DeviceCodeRequest
import com.dortanor.xtv.data.DeviceCodeResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface PairingGatewayV2 {
    /**
     * Posts to a fixed script path outside the versioned API and returns the older
     * DeviceCodeResponse type.
     */
    @POST("api/index.php")
    suspend fun deviceCodeLegacy(@Body req: DeviceCodeRequest): DeviceCodeResponse

    @POST("api/v1/device/pairing/request")
    suspend fun requestPairing(@Body req: PairingRequestDto): PairingRequestResponseDto

    /**
     * Retrofit puts pairingId into the path segment and URL-encodes it by default.
     */
    @GET("api/v1/device/pairing/{pairingId}")
    suspend fun getPairingStatus(@Path("pairingId") pairingId: String): PairingStatusResponseDto

    @POST("api/v1/device/pairing/{pairingId}/exchange")
    suspend fun exchangePairing(
        @Path("pairingId") pairingId: String,
        @Body req: PairingExchangeRequestDto
    ): PairingExchangeResponseDto

    @POST("api/v1/device/challenge")
    suspend fun createSessionChallenge(@Body req: DeviceSessionChallengeRequest): DeviceSessionChallengeResponse

    @POST("api/v1/device/session")
    suspend fun createDeviceSession(@Body req: DeviceSessionProofRequest): DeviceSessionResponse

    @POST("api/v1/device/session/refresh")
    suspend fun refreshDeviceSession(@Body req: DeviceSessionRefreshRequest): DeviceSessionResponse


    // Start device login
    @POST("auth/device-code")
    suspend fun requestDeviceCode(
        @Body req: DeviceCodeInitRequest
    ): DeviceCodeInitResponse

    // Poll for token
    @POST("auth/token")
    suspend fun pollDeviceToken(
        @Body req: DeviceTokenRequest
    ): DeviceTokenResponse
}

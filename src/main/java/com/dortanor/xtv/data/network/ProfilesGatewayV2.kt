/*
 * Declares the Retrofit endpoints for profiles, per-profile continuity, watchlist and items,
 * handoff and parental controls, and Retrofit builds the implementation at runtime. Paths under
 * profiles/active carry no profile id. Profile create, update and delete, and both lock calls,
 * send the same grant string in the X-Xtv-Parental-Manage header.
 */
package com.dortanor.xtv.data.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ProfilesGatewayV2 {

    /**
     * Each suspend method here that does not return a Response wrapper yields the parsed body, and
     * Retrofit throws HttpException on a non-2xx status.
     */
    @GET("profiles")
    suspend fun listProfiles(): ProfilesListDto

    @POST("profiles/bootstrap")
    suspend fun bootstrapProfiles(): ProfilesListDto

    /**
     * The id is URL-encoded into a single path segment, while the grant travels separately as a
     * header.
     */
    @PATCH("profiles/{id}")
    suspend fun updateProfile(
        @Header("X-Xtv-Parental-Manage") grant: String?,
        @Path("id") id: String,
        @Body body: ProfileEditRequest,
    ): ProfileDto

    @POST("profiles")
    suspend fun createProfile(
        @Header("X-Xtv-Parental-Manage") grant: String?,
        @Body body: ProfileCreateRequest,
    ): ProfileDto

    /**
     * Returns Unit, so the outcome shows up only as success or a thrown exception.
     */
    @DELETE("profiles/{id}")
    suspend fun deleteProfile(
        @Header("X-Xtv-Parental-Manage") grant: String?,
        @Path("id") id: String,
    )

    /**
     * Unlike the other profile calls that take an id, activation sends no X-Xtv-Parental-Manage
     * header.
     */
    @POST("profiles/{id}/activate")
    suspend fun activateProfile(
        @Path("id") id: String,
        @Body req: ProfileActivateRequest,
    ): ProfileActivateResponse

    @PATCH("profiles/active/personalization")
    suspend fun personalizeActive(@Body body: ProfilePersonalizationRequest): ProfileDto

    @GET("profiles/active")
    suspend fun getActiveProfile(): ActiveProfileResponse

    // Per-profile playback continuity.
    @GET("profiles/active/continuity")
    suspend fun listContinuity(@Query("limit") limit: Int = 30): ContinuityListDto

    /**
     * Sends a ContinuityPutRequest and receives a ContinuityItemDto.
     */
    @PUT("profiles/active/continuity")
    suspend fun putContinuity(@Body req: ContinuityPutRequest): ContinuityItemDto

    /**
     * Both values fill separate path segments, and each is URL-encoded on its own.
     */
    @GET("profiles/active/continuity/{catalog}/{contentId}")
    suspend fun getContinuity(
        @Path("catalog") catalog: String,
        @Path("contentId") contentId: String,
    ): ContinuityItemDto

    // Watchlist (profile-scoped).
    @GET("profiles/active/watchlist")
    suspend fun listWatchlist(): WatchlistResponseDto

    /**
     * Sends the whole WatchlistItemDto as the JSON body and returns nothing.
     */
    @PUT("profiles/active/watchlist")
    suspend fun putWatchlist(@Body item: WatchlistItemDto)

    @HTTP(method = "DELETE", path = "profiles/active/watchlist", hasBody = true)
    suspend fun deleteWatchlist(@Body item: WatchlistItemDto)

    // Profile items (profile-scoped).
    @GET("profiles/active/items")
    suspend fun listItems(
        @Query("kind") kind: String? = null,
        @Query("since") since: String? = null,
        @Query("limit") limit: Int = 200,
    ): ProfileItemsListDto

    @PUT("profiles/active/items")
    suspend fun putItem(@Body req: ProfileItemPutRequest): ProfileItemDto

    // Handoff channel.
    @GET("handoff/targets")
    suspend fun handoffTargets(): HandoffTargetsDto

    /**
     * The receiving side long-polls nextHandoff and then acknowledges each intent with ackHandoff,
     * using that intent's id.
     */
    @POST("handoff")
    suspend fun sendHandoff(@Body body: HandoffSendRequest): HandoffSendDto

    /**
     * Long-poll for the next pending [HandoffIntentDto] (`?wait=` seconds).
     * Returns the raw [Response] so the caller can inspect the status code.
     */
    @GET("handoff/next")
    suspend fun nextHandoff(@Query("wait") wait: Int = 15): Response<HandoffIntentDto>

    /** Acknowledges one handoff. */
    @POST("handoff/{id}/ack")
    suspend fun ackHandoff(
        @Path("id") id: String,
        @Body body: HandoffAckRequest,
    ): HandoffAckDto

    // Parental controls.
    @POST("parental/pin/setup")
    suspend fun setupParentalPin(@Body body: ParentalPinSetupRequest): ParentalPinSetupResponse

    /**
     * Returns Unit, so a rejected change shows up only as a thrown HttpException.
     */
    @PUT("parental/pin")
    suspend fun changeParentalPin(@Body body: ParentalPinChangeRequest)

    /**
     * Sends no X-Xtv-Parental-Manage header, so the request body is all that is sent.
     */
    @POST("parental/unlock")
    suspend fun unlockParental(@Body req: ParentalUnlockRequest): ParentalUnlockResponse

    /**
     * Even reading the locks requires the grant header, just as createParentalLocks does.
     */
    @GET("parental/locks")
    suspend fun listParentalLocks(
        @Header("X-Xtv-Parental-Manage") grant: String,
    ): ParentalLocksResponse

    /**
     * Returns a ParentalLocksResponse, the same type that listParentalLocks returns.
     */
    @POST("parental/locks")
    suspend fun createParentalLocks(
        @Header("X-Xtv-Parental-Manage") grant: String?,
        @Body body: ParentalLockRequest,
    ): ParentalLocksResponse
}

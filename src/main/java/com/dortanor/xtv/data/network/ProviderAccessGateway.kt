/*
 * Retrofit endpoints under device/provider-access that fetch the configuration, post a result
 * report and read the status; each call suspends until its response decodes.
 */
package com.dortanor.xtv.data.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ProviderAccessGateway {
    @GET("device/provider-access")
    suspend fun configuration(): ProviderAccessConfiguration

    /**
     * The converter serializes input into the request body.
     */
    @POST("device/provider-access/result")
    suspend fun report(@Body input: ProviderAccessReport): ProviderAccessReceipt

    @GET("device/provider-access/status")
    suspend fun status(): ProviderAccessStatus
}

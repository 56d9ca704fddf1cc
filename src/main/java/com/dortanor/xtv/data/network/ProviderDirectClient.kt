/*
 * Checks the provider account from this device: GET {baseUrl}/player_api.php with the account's
 * username and password, without following redirects to another origin. A JSON user_info with
 * auth 1 and status Active (and no past exp_date) is VALID, an Expired status or past exp_date is
 * EXPIRED, any other user_info is INVALID; other replies are labelled by ProviderCheckPolicy
 * (HTML, FORCED_COUNTRY, REDIRECT, UNREACHABLE), and a network failure is UNREACHABLE.
 */
package com.dortanor.xtv.data.network

import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

class ProviderDirectClient(client: OkHttpClient) {
    // Redirects are handled here so that only same-origin ones are followed.
    private val http = client.newBuilder().followRedirects(false).followSslRedirects(false).build()

    suspend fun check(configuration: ProviderAccessConfiguration): ProviderConnectionResult = withContext(Dispatchers.IO) {
        val base = configuration.baseUrl.trim().trimEnd('/').toHttpUrlOrNull()
            ?: return@withContext ProviderConnectionResult("UNREACHABLE")
        var url: HttpUrl = base.newBuilder()
            .addPathSegment("player_api.php")
            .addQueryParameter("username", configuration.username)
            .addQueryParameter("password", configuration.password)
            .build()
        try {
            repeat(MAX_REDIRECTS + 1) {
                http.newCall(Request.Builder().url(url).header("Accept", "application/json").get().build()).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    val contentType = response.header("Content-Type")
                    if (response.isRedirect) {
                        val location = response.header("Location")
                        if (!ProviderCheckPolicy.sameOrigin(url.toString(), location)) {
                            return@withContext ProviderConnectionResult(ProviderCheckPolicy.classify(response.code, contentType, body))
                        }
                        url = location?.toHttpUrlOrNull() ?: url.resolve(location!!)
                            ?: return@withContext ProviderConnectionResult("REDIRECT")
                        return@repeat
                    }
                    val userInfo = runCatching { Json.parseToJsonElement(body).jsonObject["user_info"] as? JsonObject }.getOrNull()
                    if (!response.isSuccessful || userInfo == null) {
                        return@withContext ProviderConnectionResult(ProviderCheckPolicy.classify(response.code, contentType, body))
                    }
                    return@withContext userInfo.toResult()
                }
            }
            ProviderConnectionResult("REDIRECT")
        } catch (e: IOException) {
            ProviderConnectionResult("UNREACHABLE")
        }
    }

    private fun JsonObject.toResult(): ProviderConnectionResult {
        fun text(key: String) = (get(key) as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
        if (text("auth") != "1") return ProviderConnectionResult("INVALID")
        val expiresAt = text("exp_date")?.toLongOrNull()?.let { Instant.ofEpochSecond(it) }
        val maxConnections = text("max_connections")?.toIntOrNull()
        val status = when {
            text("status").equals("Expired", ignoreCase = true) -> "EXPIRED"
            !text("status").equals("Active", ignoreCase = true) -> "INVALID"
            expiresAt != null && expiresAt.isBefore(Instant.now()) -> "EXPIRED"
            else -> "VALID"
        }
        return ProviderConnectionResult(status, expiresAt?.toString(), maxConnections)
    }

    private companion object {
        const val MAX_REDIRECTS = 3
    }
}

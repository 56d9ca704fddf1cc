/*
 * The backend URLs from BuildConfig, with one override: the JVM system property xtv.api.base
 * (for example "http://127.0.0.1:8080/"), when set, replaces their scheme, host and port.
 */
package com.dortanor.xtv.data.network

import com.dortanor.xtv.BuildConfig
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object XtvEndpoints {
    const val OVERRIDE_PROPERTY = "xtv.api.base"

    val pairingBaseUrl: String get() = resolve(BuildConfig.PAIRING_BASE_URL)
    val apiBaseUrl: String get() = resolve(BuildConfig.DEFAULT_API_BASE_URL)
    val otaCheckUrl: String get() = resolve(BuildConfig.OTA_CHECK_URL)

    /** [url] with scheme, host and port taken from xtv.api.base when that property is set. */
    fun resolve(url: String): String {
        val base = System.getProperty(OVERRIDE_PROPERTY)?.trim()?.takeIf { it.isNotEmpty() }?.toHttpUrlOrNull()
            ?: return url
        val target = url.toHttpUrlOrNull() ?: return url
        return target.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build().toString()
    }
}

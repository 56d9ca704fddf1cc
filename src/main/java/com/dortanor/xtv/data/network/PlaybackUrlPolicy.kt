/*
 * Picks the stream URL for playback. isApiTicket flags URLs that look like API ticket endpoints.
 * localLiveTs and localVodUrl build direct URLs from a server base plus account path segments.
 * choose combines these results.
 */
package com.dortanor.xtv.data.network

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object PlaybackUrlPolicy {
    /**
     * Lowercases the URL and matches substrings anywhere in it, query included; any one match is
     * enough.
     */
    fun isApiTicket(url: String): Boolean {
        val normalized = url.lowercase()
        return "devsoftmexico.com" in normalized ||
            "/live/play" in normalized ||
            "/content/" in normalized ||
            "/api/" in normalized
    }

    fun localLiveTs(
        baseUrl: String,
        username: String,
        password: String,
        streamId: String,
    ): String? {
        if (username.isBlank() || password.isBlank() || streamId.isBlank()) return null
        val base = baseUrl.trim().trimEnd('/').toHttpUrlOrNull() ?: return null
        // Bases that already hold user info or a query give null.
        if (base.username.isNotEmpty() || base.password.isNotEmpty() || base.query != null) return null
        val id = streamId.substringAfterLast('/').substringBefore('?').takeIf { it.isNotBlank() } ?: return null
        return base.newBuilder()
            .addPathSegment("live")
            .addPathSegment(username)
            .addPathSegment(password)
            .addPathSegment(id)
            .build()
            .toString()
    }

    fun localVodUrl(
        baseUrl: String,
        kind: String,
        username: String,
        password: String,
        id: String,
        extension: String,
    ): String? {
        if (kind != "movie" && kind != "series") return null
        if (username.isBlank() || password.isBlank() || id.isBlank()) return null
        val base = baseUrl.trim().trimEnd('/').toHttpUrlOrNull() ?: return null
        if (base.username.isNotEmpty() || base.password.isNotEmpty() || base.query != null) return null
        // Also strips the last dot suffix, so id "9.mkv" with extension "mp4" becomes "9.mp4".
        val normalizedId = id.substringAfterLast('/').substringBefore('?').substringBeforeLast('.').takeIf { it.isNotBlank() }
            ?: return null
        val normalizedExtension = extension.trim().trimStart('.').ifBlank { "" }
        return base.newBuilder()
            .addPathSegment(kind)
            .addPathSegment(username)
            .addPathSegment(password)
            .addPathSegment("$normalizedId.$normalizedExtension")
            .build()
            .toString()
    }

    fun choose(apiUrl: String, localTs: String?, accountValidated: Boolean): String {
        // A non-blank, non-ticket API URL wins even when the account is unvalidated. Otherwise the
        // local URL is used only if the account is validated, else apiUrl is returned, possibly
        // blank.
        if (apiUrl.isNotBlank() && !isApiTicket(apiUrl)) return apiUrl
        return if (accountValidated && !localTs.isNullOrBlank()) localTs else apiUrl
    }
}

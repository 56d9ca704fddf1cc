/*
 * Holds the provider address and credentials in memory, but only after a VALID check, and builds
 * playback URLs from them. Every read and write goes through one lock, so the three fields always
 * change together.
 */
package com.dortanor.xtv.data.network

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object DeviceValidatedProvider {
    private val lock = Any()
    private var baseUrl: String? = null
    private var username: String? = null
    private var password: String? = null

    /**
     * True only when all three stored values are present and not blank.
     */
    val validated: Boolean
        get() = synchronized(lock) {
            !baseUrl.isNullOrBlank() && !username.isNullOrBlank() && !password.isNullOrBlank()
        }

    fun remember(configuration: ProviderAccessConfiguration, status: String) {
        synchronized(lock) {
            // Any status other than exactly "VALID" wipes the stored values rather than keeping
            // the previous ones.
            if (status == "VALID") {
                baseUrl = configuration.baseUrl
                username = configuration.username
                password = configuration.password
            } else {
                clearLocked()
            }
        }
    }

    fun clear() {
        synchronized(lock) { clearLocked() }
    }

    /**
     * Returns null until remember has stored a VALID configuration, and again after clear.
     */
    fun liveTs(streamId: String): String? = synchronized(lock) {
        val normalized = baseUrl ?: return null
        val user = username ?: return null
        val pass = password ?: return null
        PlaybackUrlPolicy.localLiveTs(normalized, user, pass, streamId)
    }

    fun vodUrl(kind: String, id: String, extension: String): String? = synchronized(lock) {
        val normalized = baseUrl ?: return null
        val user = username ?: return null
        val pass = password ?: return null
        PlaybackUrlPolicy.localVodUrl(normalized, kind, user, pass, id, extension)
    }

    // Scheme, host and port of the provider only; credentials, path, query and fragment are stripped.
    fun origin(): String? = synchronized(lock) {
        baseUrl?.let { base ->
            base.toHttpUrlOrNull()?.newBuilder()
                ?.username("")?.password("")?.query(null)?.fragment(null)
                ?.encodedPath("/")?.build()?.toString()
        }
    }

    /**
     * Callers must already hold lock.
     */
    private fun clearLocked() {
        baseUrl = null
        username = null
        password = null
    }

    /**
     * Reports only the flag, so logging this object never prints the stored credentials.
     */
    override fun toString(): String = "DeviceValidatedProvider(validated=$validated)"
}

/*
 * Declares a Context extension giving one Preferences DataStore named xtv_secure_store per
 * process, and SecureTokenStore over it: the session tokens (with an in-memory copy for
 * synchronous reads), the installation id shared with DeviceIdentity, and the device key pair
 * (EC P-256, private key kept as PKCS#8) that signs server challenges for proof of possession.
 */
package com.dortanor.xtv.data.security

import android.content.Context
import android.util.Base64

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.dortanor.xtv.data.network.SessionCredentials
import com.dortanor.xtv.data.network.SessionStore
import com.dortanor.xtv.domain.DeviceIdentity
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private val Context.secureStore: DataStore<Preferences> by preferencesDataStore(name = "xtv_secure_store")

class SecureTokenStore(context: Context) : SessionStore {
    private val appContext = context.applicationContext ?: context
    private val store get() = appContext.secureStore
    private val mutex = Mutex()
    @Volatile private var loaded = false
    @Volatile private var cached: SessionCredentials? = null

    override suspend fun loadSession(): SessionCredentials? {
        if (loaded) return cached
        return mutex.withLock { readLocked() }
    }

    /** Synchronous read for the network layer and onSaveInstanceState; served from memory once loaded. */
    override fun snapshot(): SessionCredentials? = if (loaded) cached else runBlocking { loadSession() }

    override suspend fun replaceSession(expected: SessionCredentials, replacement: SessionCredentials?): Boolean =
        mutex.withLock {
            if (readLocked() != expected) return@withLock false
            writeLocked(replacement)
            true
        }

    suspend fun saveSession(accessToken: String, refreshToken: String?, expiresAt: String?) {
        val expiresAtMillis = expiresAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
        mutex.withLock { writeLocked(SessionCredentials(accessToken, refreshToken, expiresAtMillis)) }
    }

    suspend fun clearToken() {
        mutex.withLock { writeLocked(null) }
    }

    /** The same id DeviceIdentity sends at pairing, so renewal proves the paired installation. */
    suspend fun installationId(): String = DeviceIdentity(appContext).installationId()

    /** Stable per session and never the token itself: a SHA-256 prefix of the refresh (or access) token. */
    fun sessionCacheScope(): String {
        val proof = snapshot()?.let { it.refreshToken ?: it.accessToken }?.takeIf { it.isNotBlank() }
            ?: return "signed-out"
        return MessageDigest.getInstance("SHA-256").digest(proof.toByteArray())
            .take(12).joinToString("") { "%02x".format(it) }
    }

    /** X.509 SubjectPublicKeyInfo of the device key, PEM-armoured. */
    suspend fun getPublicKeyPem(): String {
        val encoded = deviceKey().second
        val body = Base64.encodeToString(encoded, Base64.NO_WRAP).chunked(64).joinToString("\n")
        return "-----BEGIN PUBLIC KEY-----\n$body\n-----END PUBLIC KEY-----"
    }

    /** SHA256withECDSA (DER) over the challenge's UTF-8 bytes, Base64-encoded. */
    suspend fun signChallenge(challenge: String): String {
        val signer = Signature.getInstance("SHA256withECDSA")
        signer.initSign(deviceKey().first)
        signer.update(challenge.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP)
    }

    private suspend fun deviceKey(): Pair<PrivateKey, ByteArray> = mutex.withLock {
        val prefs = store.data.first()
        val storedPrivate = prefs[PRIVATE_KEY]
        val storedPublic = prefs[PUBLIC_KEY]
        if (storedPrivate != null && storedPublic != null) {
            val key = KeyFactory.getInstance("EC")
                .generatePrivate(PKCS8EncodedKeySpec(Base64.decode(storedPrivate, Base64.DEFAULT)))
            return@withLock key to Base64.decode(storedPublic, Base64.DEFAULT)
        }
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair()
        store.edit {
            it[PRIVATE_KEY] = Base64.encodeToString(pair.private.encoded, Base64.NO_WRAP)
            it[PUBLIC_KEY] = Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP)
        }
        pair.private to pair.public.encoded
    }

    private suspend fun readLocked(): SessionCredentials? {
        if (loaded) return cached
        val prefs = store.data.first()
        val session = prefs[ACCESS_TOKEN]?.let { SessionCredentials(it, prefs[REFRESH_TOKEN], prefs[EXPIRES_AT]) }
        cached = session
        loaded = true
        return session
    }

    private suspend fun writeLocked(session: SessionCredentials?) {
        store.edit { prefs ->
            if (session == null) {
                prefs.remove(ACCESS_TOKEN); prefs.remove(REFRESH_TOKEN); prefs.remove(EXPIRES_AT)
            } else {
                prefs[ACCESS_TOKEN] = session.accessToken
                session.refreshToken?.let { prefs[REFRESH_TOKEN] = it } ?: prefs.remove(REFRESH_TOKEN)
                session.expiresAtMillis?.let { prefs[EXPIRES_AT] = it } ?: prefs.remove(EXPIRES_AT)
            }
        }
        cached = session
        loaded = true
    }

    private companion object {
        val ACCESS_TOKEN = stringPreferencesKey("access_token")
        val REFRESH_TOKEN = stringPreferencesKey("refresh_token")
        val EXPIRES_AT = longPreferencesKey("expires_at_millis")
        val PRIVATE_KEY = stringPreferencesKey("device_private_key_pkcs8")
        val PUBLIC_KEY = stringPreferencesKey("device_public_key_x509")
    }
}

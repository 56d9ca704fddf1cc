/*
 * Stand-in for the XTV app's backend API, used by the tests and the start command. This file holds
 * the plumbing: JSON helpers, the request/reply/route types, the tiny media the stand-in serves
 * (PNG artwork, WAV audio, the OTA package) and the device-key proof check.
 */
package com.dortanor.xtv.stub

import com.sun.net.httpserver.Headers
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PSSParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.text.Normalizer
import java.time.Instant
import java.util.Base64
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

internal const val MINUTE = 60_000L
internal const val HOUR = 60 * MINUTE
internal const val DAY = 24 * HOUR

// ---- JSON -------------------------------------------------------------------------------------

/** Plain Kotlin values to JSON. Null map entries are left out, so the app's DTO defaults apply. */
internal fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.filter { it.value != null }.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(value.map(::json))
    else -> JsonPrimitive(value.toString())
}

internal fun obj(vararg fields: Pair<String, Any?>): JsonObject = json(mapOf(*fields)) as JsonObject

internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
internal fun JsonObject.req(key: String): String = str(key)?.takeIf { it.isNotBlank() } ?: throw HttpError(422, "MISSING_FIELD", "missing $key")
internal fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
internal fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull
internal fun JsonObject.double(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull
internal fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
internal fun JsonObject.sub(key: String): JsonObject = this[key] as? JsonObject ?: JsonObject(emptyMap())
internal fun JsonObject.objects(key: String): List<JsonObject> = (this[key] as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()
internal fun JsonObject.strings(key: String): List<String> =
    (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()

internal fun iso(millis: Long): String = Instant.ofEpochMilli(millis).toString()
internal fun parseIso(text: String?): Long? = text?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

/** Accent-free, lower-case, single-spaced text for search matching ("Café  Uno" -> "cafe uno"). */
internal fun normalize(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFD)
    .replace(Regex("\\p{M}+"), "").lowercase().trim().replace(Regex("\\s+"), " ")

private val random = SecureRandom()
internal fun token(bytes: Int = 24): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

internal fun pairingCode(): String = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")

internal fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

// ---- HTTP plumbing ------------------------------------------------------------------------------

/** Thrown by handlers; becomes an error reply {"code","error","message"} the app's parsers read. */
internal class HttpError(val status: Int, val code: String, message: String? = null) : Exception(message ?: code)

internal class Reply(
    val status: Int,
    val body: ByteArray = ByteArray(0),
    val type: String? = null,
    val headers: Map<String, String> = emptyMap(),
    /** Above 0, the body is sent at this rate, as a stream is. */
    val bytesPerSecond: Int = 0,
) {
    companion object {
        fun json(element: JsonElement, status: Int = 200) =
            Reply(status, element.toString().toByteArray(), "application/json; charset=utf-8")
        fun error(status: Int, code: String, message: String? = null) =
            json(obj("code" to code, "error" to code, "message" to (message ?: code)), status)
        fun text(text: String, type: String = "text/plain; charset=utf-8", status: Int = 200) =
            Reply(status, text.toByteArray(), type)
        val noContent = Reply(204)
    }
}

internal class Call(
    val method: String,
    val path: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val headers: Headers,
    val rawBody: ByteArray,
) {
    val now: Long = System.currentTimeMillis()
    var device: Device? = null
    var session: Session? = null

    val body: JsonObject by lazy {
        if (rawBody.isEmpty()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(rawBody.decodeToString()) as JsonObject }
            .getOrElse { throw HttpError(400, "INVALID_JSON", "body is not a JSON object") }
    }

    fun header(name: String): String? = headers.getFirst(name)?.takeIf { it.isNotBlank() }
    fun q(name: String): String? = query[name]?.takeIf { it.isNotBlank() }
    fun qInt(name: String, default: Int): Int =
        q(name)?.let { it.toIntOrNull() ?: throw HttpError(400, "INVALID_PARAMETER", name) } ?: default
    fun param(name: String): String = params.getValue(name)
    val requireDevice: Device get() = device ?: throw HttpError(401, "DEVICE_AUTH_REQUIRED")
}

internal class Route(val method: String, pattern: String, val auth: Boolean, val handler: Call.() -> Reply) {
    private val segments = pattern.split('/').filter { it.isNotEmpty() }

    /** Path parameters when [path] fits this pattern; "{x}" takes one segment, a final "**" the rest. */
    fun match(path: List<String>): Map<String, String>? {
        val tail = segments.lastOrNull() == "**"
        val fixed = if (tail) segments.dropLast(1) else segments
        if (if (tail) path.size <= fixed.size else path.size != fixed.size) return null
        val params = HashMap<String, String>()
        fixed.forEachIndexed { i, seg ->
            if (seg.startsWith("{")) params[seg.trim('{', '}')] = path[i] else if (seg != path[i]) return null
        }
        if (tail) params["rest"] = path.drop(fixed.size).joinToString("/")
        return params
    }
}

/** Route table. Authenticated routes are written relative to the app's "/api/v1/" base. */
internal class Router {
    val routes = mutableListOf<Route>()
    private fun add(method: String, path: String, auth: Boolean, handler: Call.() -> Reply) {
        routes += Route(method, if (auth) "api/v1/$path" else path, auth, handler)
    }
    fun get(path: String, auth: Boolean = true, handler: Call.() -> Reply) = add("GET", path, auth, handler)
    fun post(path: String, auth: Boolean = true, handler: Call.() -> Reply) = add("POST", path, auth, handler)
    fun put(path: String, auth: Boolean = true, handler: Call.() -> Reply) = add("PUT", path, auth, handler)
    fun patch(path: String, auth: Boolean = true, handler: Call.() -> Reply) = add("PATCH", path, auth, handler)
    fun delete(path: String, auth: Boolean = true, handler: Call.() -> Reply) = add("DELETE", path, auth, handler)
}

internal fun decodeSegment(segment: String): String = URLDecoder.decode(segment.replace("+", "%2B"), Charsets.UTF_8)

internal fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
    .associate { part ->
        val (k, v) = part.split('=', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
    }

// ---- Generated media --------------------------------------------------------------------------

internal object StubMedia {
    /** A small solid-colour PNG; the colour comes from [key], so each artwork URL looks different. */
    fun png(key: String, width: Int = 16, height: Int = 9): ByteArray {
        val h = key.hashCode()
        val pixel = byteArrayOf((h shr 16).toByte(), (h shr 8).toByte(), h.toByte())
        val raw = ByteArrayOutputStream().apply { repeat(height) { write(0); repeat(width) { write(pixel) } } }
        val idat = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(raw.toByteArray()) } }
        val ihdr = ByteBuffer.allocate(13).putInt(width).putInt(height).put(8).put(2).put(0).put(0).put(0).array()
        return ByteArrayOutputStream().apply {
            write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
            chunk("IHDR", ihdr); chunk("IDAT", idat.toByteArray()); chunk("IEND", ByteArray(0))
        }.toByteArray()
    }

    private fun ByteArrayOutputStream.chunk(type: String, data: ByteArray) {
        val typed = type.toByteArray(Charsets.US_ASCII) + data
        write(ByteBuffer.allocate(4).putInt(data.size).array())
        write(typed)
        write(ByteBuffer.allocate(4).putInt(CRC32().apply { update(typed) }.value.toInt()).array())
    }

    /** Playback rate of [wav], at which the media routes serve it. */
    const val WAV_BYTES_PER_SECOND = 16_000

    /** Four seconds of a 440 Hz tone, 8 kHz mono 16-bit PCM: what every stream URL plays. */
    val wav: ByteArray by lazy {
        val rate = 8_000
        val samples = rate * 4
        ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
            put("fmt ".toByteArray()).putInt(16).putShort(1.toShort()).putShort(1.toShort())
            putInt(rate).putInt(rate * 2).putShort(2.toShort()).putShort(16.toShort())
            put("data".toByteArray()).putInt(samples * 2)
            for (i in 0 until samples) putShort((sin(2 * PI * 440 * i / rate) * 6_000).toInt().toShort())
        }.array()
    }

    /**
     * The stand-in update package: an APK holding only a compiled manifest for [packageName] at
     * [versionCode], built by Debian's aapt as the app's own resources are, so Android can read it.
     */
    fun apk(packageName: String, versionCode: Long, versionName: String): ByteArray {
        val dir = Files.createTempDirectory("xtv-stub-apk").toFile()
        try {
            File(dir, "AndroidManifest.xml").writeText("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"$packageName\" " +
                "android:versionCode=\"$versionCode\" android:versionName=\"$versionName\"><application/></manifest>")
            val apk = File(dir, "update.apk")
            val aapt = ProcessBuilder("aapt", "package", "-f", "-M", "$dir/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path)
                .redirectErrorStream(true).start()
            val output = aapt.inputStream.bufferedReader().readText()
            check(aapt.waitFor() == 0) { "aapt: $output" }
            return apk.readBytes()
        } finally {
            dir.deleteRecursively()
        }
    }
}

// ---- Device proof of possession ---------------------------------------------------------------

/**
 * Checks that [signature] (base64 or base64url) signs [challenge] with the key in [publicKeyPem]
 * (X.509 SubjectPublicKeyInfo, PEM or bare base64). EC keys: SHA256withECDSA, DER or raw r||s;
 * RSA keys: SHA256withRSA or RSASSA-PSS(SHA-256); Ed25519 too. The signed bytes may be the
 * challenge's UTF-8 text or, when the challenge is base64, the bytes it encodes.
 */
internal object DeviceProof {
    fun publicKey(pem: String): PublicKey? {
        val der = runCatching { Base64.getMimeDecoder().decode(pem.replace(Regex("-----[A-Z ]+-----"), "")) }.getOrNull()
            ?.takeIf { it.isNotEmpty() } ?: return null
        val spec = X509EncodedKeySpec(der)
        return listOf("EC", "RSA", "Ed25519").firstNotNullOfOrNull { runCatching { KeyFactory.getInstance(it).generatePublic(spec) }.getOrNull() }
    }

    fun verify(publicKeyPem: String, challenge: String, signature: String): Boolean {
        val key = publicKey(publicKeyPem) ?: return false
        val sig = decode(signature) ?: return false
        val messages = listOfNotNull(challenge.toByteArray(), decode(challenge))
        val algorithms = when (key.algorithm) {
            "EC" -> listOf("SHA256withECDSA", "SHA256withECDSAinP1363Format")
            "RSA" -> listOf("SHA256withRSA", "RSASSA-PSS")
            else -> listOf(key.algorithm)
        }
        return messages.any { message ->
            algorithms.any { algorithm ->
                runCatching {
                    Signature.getInstance(algorithm).run {
                        if (algorithm == "RSASSA-PSS") setParameter(PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1))
                        initVerify(key); update(message); verify(sig)
                    }
                }.getOrDefault(false)
            }
        }
    }

    private fun decode(text: String): ByteArray? = text.trim().takeIf { it.isNotEmpty() }?.let { t ->
        runCatching { Base64.getDecoder().decode(t) }.recoverCatching { Base64.getUrlDecoder().decode(t) }.getOrNull()
    }
}

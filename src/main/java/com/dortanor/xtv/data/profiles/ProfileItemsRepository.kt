/*
 * Keeps profile items such as likes, dislikes and favorites in step with a remote profiles gateway
 * by queuing each change in a scoped outbox and sending queued entries in batches. Every outbox
 * call uses the scope returned by scopeProvider, and the outbox catalog field carries the kind and
 * the catalog joined by a pipe. The mirror, syncFavorites and listRemote methods flush the outbox
 * before doing anything else, and they swallow every failure except cancellation. A 404 from the
 * gateway turns remote work off, either through ProfilesCapability or through a local ten-minute
 * window.
 */
package com.dortanor.xtv.data.profiles

import com.dortanor.xtv.data.network.ProfileItemDto
import com.dortanor.xtv.data.network.ProfileItemPutRequest
import com.dortanor.xtv.data.network.ProfilesGatewayV2
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import retrofit2.HttpException

class ProfileItemsRepository(
    private val api: ProfilesGatewayV2,
    private val outbox: ScopedContinuityOutbox = ScopedContinuityOutbox(),
    private val scopeProvider: () -> String? = { null },
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val defaultPayloadFor: (suspend (kind: String, catalog: String, contentId: String) -> String?)? = null
) {
    // Epoch millisecond time before which enabled is false; it starts at 0, so only handleHttp can
    // make it block, and it is volatile so a write on one thread is seen by readers on others.
    @Volatile private var unsupportedUntilMs = 0L
    val enabled: Boolean get() = ProfilesCapability.remoteEnabled && clock() >= unsupportedUntilMs
    fun pendingCount(): Int = outbox.size()

    // The entry is queued before the flush is tried, so if the send fails the change stays in the
    // outbox for a later flush.
    suspend fun mirror(kind: String, catalog: String, contentId: String, deleted: Boolean, state: String? = null) {
        if (!enabled || contentId.isBlank()) return
        val scope = scopeProvider()
        // The like/dislike state code is carried in the position field.
        outbox.enqueue(scope, "$kind|$catalog", contentId, stateCode(state), 0L, deleted)
        try { flushPending() } catch (e: CancellationException) { throw e } catch (_: Exception) { }
    }

    // Returns how many entries the gateway accepted; it stops at the first retryable failure, so
    // entries after that one wait for the next call.
    suspend fun flushPending(
        limit: Int = 20,
        payloadFor: (suspend (kind: String, catalog: String, contentId: String) -> String?)? = defaultPayloadFor,
    ): Int {
        if (!enabled) return 0
        var sent = 0
        val scope = scopeProvider()
        for (entry in outbox.due(scope, limit)) {
            // Entries whose kind or catalog part is missing can never be sent, so they are acked
            // and dropped instead of retried.
            val parts = entry.catalog.split("|")
            val kind = parts.getOrNull(0).orEmpty()
            val catalog = parts.getOrNull(1).orEmpty()
            if (kind.isBlank() || catalog.isBlank()) { outbox.ack(scope, entry); continue }
            // Deletions carry no payload; for other entries the payload comes from payloadFor and
            // is cut to 1024 characters.
            val payload = if (entry.completed) null else payloadFor?.invoke(kind, catalog, entry.contentId)
            try {
                api.putItem(
                    ProfileItemPutRequest(kind, catalog, entry.contentId,
                        stateName(entry.positionMs), payload?.take(1024),
                        if (entry.completed) true else null,
                        Instant.ofEpochMilli(entry.updatedAtMs).toString()),
                )
                outbox.ack(scope, entry)
                sent += 1
            } catch (e: HttpException) {
                // A 404 ends the batch without acking, so the entry stays queued while remote work
                // is off.
                if (handleHttp(e)) break
                // Server errors and 429 are marked as failed and stop the batch; any other HTTP
                // error, such as 400, acks the entry and drops it.
                if (e.code() in 500..599 || e.code() == 429) { outbox.fail(scope, entry); break }
                outbox.ack(scope, entry)
            } catch (_: IOException) { outbox.fail(scope, entry); break }
        }
        if (sent > 0) XtvTrace.note("CONTINUITY_FLUSH", "items sent=$sent pending=${outbox.size()}")
        return sent
    }

    // Returns the number of favorites applied locally and the number queued for upload.
    suspend fun syncFavorites(local: FavoritesPort): Pair<Int, Int> {
        if (!enabled) return 0 to 0
        try { flushPending(payloadFor = { k, c, id -> favoritePayload(local, k, c, id) }) }
        catch (e: CancellationException) { throw e } catch (_: Exception) { }
        val remote = try {
            api.listItems(kind = "FAVORITE", limit = 500).items
        } catch (e: CancellationException) { throw e } catch (e: HttpException) {
            handleHttp(e); return 0 to 0 } catch (_: IOException) { return 0 to 0 }
        var applied = 0; var uploaded = 0
        // Keys of remote favorites that the local copy must not re-upload.
        val remoteIds = HashSet<String>()
        for (item in remote) {
            val kind = localKind(item.catalog) ?: continue
            val updatedAt = ContinuityPolicy.parseUpdatedAt(item.updatedAt)
            val localFav = local.get(kind, item.contentId)
            // A remote tombstone that is not newer than the local addedAt is left out of the set,
            // so that local favorite is uploaded again; for example, deleted at 100 while added at
            // 200 keeps the favorite.
            if (!item.deleted || localFav == null || updatedAt > localFav.addedAt) remoteIds.add("$kind::${item.contentId}")
            if (item.deleted) {
                if (localFav != null && updatedAt > localFav.addedAt) {
                    local.remove(kind, item.contentId); applied++ } }
            else if (localFav == null) {
                val (title, poster) = parsePayload(item.payload)
                // A remote favorite whose payload has no title is not added locally.
                if (title.isNotBlank()) {
                    local.add(LocalFavorite(kind, item.contentId, title, poster, updatedAt))
                    applied++ } } }
        for (fav in local.all()) {
            if ("${fav.kind}::${fav.id}" in remoteIds) continue
            val catalog = wireCatalog(fav.kind) ?: continue
            // The upload count covers queued entries, not entries the gateway accepted.
            outbox.enqueue(scopeProvider(), "FAVORITE|$catalog", fav.id, 0L, 0L, false); uploaded++ }
        if (uploaded > 0) {
            try { flushPending(payloadFor = { k, c, id -> favoritePayload(local, k, c, id) }) }
            catch (e: CancellationException) { throw e } catch (_: Exception) { }
        }
        XtvTrace.note("CONTINUITY_HYDRATE", "favorites remote=${remote.size} applied=$applied uploaded=$uploaded")
        return applied to uploaded
    }

    // Returns null, not an empty list, when remote work is off or the request fails.
    suspend fun listRemote(kind: String, limit: Int = 500): List<ProfileItemDto>? {
        if (!enabled) return null
        try { flushPending() } catch (e: CancellationException) { throw e } catch (_: Exception) { }
        return try { api.listItems(kind = kind, limit = limit).items }
            catch (e: CancellationException) { throw e } catch (e: HttpException) {
                handleHttp(e); null } catch (_: IOException) { null }
    }

    private suspend fun favoritePayload(local: FavoritesPort, kind: String, catalog: String, contentId: String): String? {
        if (kind != "FAVORITE") return null
        val localKind = localKind(catalog) ?: return null
        val favorite = local.get(localKind, contentId) ?: return null
        return buildPayload(favorite.title, favorite.poster)
    }

    // Returns true only for a 404; if the error body cannot be read it counts as empty and starts
    // the local 600000 ms window.
    private fun handleHttp(e: HttpException): Boolean {
        if (e.code() != 404) return false
        val body = try { e.response()?.errorBody()?.string().orEmpty() } catch (_: Exception) { "" }
        if (body.contains("PROFILES_NOT_ENABLED")) ProfilesCapability.suspendRemote()
        else { unsupportedUntilMs = clock() + 600_000L
            XtvTrace.note("PROFILES_NOT_ENABLED", "items unsupported retryAfterMs=600000") }
        return true
    }

    companion object {
        fun stateCode(state: String?): Long = when (state) {
            "LIKE" -> 1L
            "DISLIKE" -> 2L
            else -> 0L
        }

        fun stateName(code: Long): String? = when (code) {
            1L -> "LIKE"
            2L -> "DISLIKE"
            else -> null
        }

        /**
         * Matching ignores case, and both singular and plural forms are accepted, so "Serie" maps
         * to SERIES.
         */
        fun wireCatalog(kind: String): String? = when (kind.lowercase()) {
            "movie", "movies" -> "MOVIES"
            "series", "serie" -> "SERIES"
            "live" -> "LIVE"
            else -> null
        }

        /**
         * Inverse of wireCatalog: "SERIES" maps back to "series", although the spelling "serie"
         * does not come back.
         */
        fun localKind(catalog: String): String? = when (catalog.uppercase()) {
            "MOVIES" -> "movie"
            "SERIES" -> "series"
            "LIVE" -> "live"
            else -> null
        }

        /** Favorite display metadata as a small JSON payload (at most 1024 characters). */
        fun buildPayload(title: String, poster: String): String {
            // Backslashes are escaped first so the backslashes added for quotes are not doubled.
            fun esc(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ")
            val json = """{"t":"${esc(title)}","p":"${esc(poster)}"}"""
            if (json.length <= 1024) return json
            // When the full object is too long, the poster is dropped and the title is capped at
            // 900 characters, so the 8 wrapper characters keep the result within 1024.
            return """{"t":"${esc(title).take(900)}"}"""
        }

        fun parsePayload(payload: String?): Pair<String, String> {
            if (payload.isNullOrBlank()) return "" to ""
            return try {
                // A payload that is not a JSON object makes the cast throw, which yields an empty
                // pair; a missing field or a field that is not a primitive becomes an empty
                // string.
                val obj = Json.parseToJsonElement(payload) as JsonObject
                fun field(name: String): String =
                    ((obj[name] as? JsonPrimitive)?.content ?: "")
                field("t") to field("p")
            } catch (_: Exception) { "" to "" }
        }
    }
}

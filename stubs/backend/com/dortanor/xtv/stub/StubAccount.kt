/*
 * Stand-in for the XTV app's backend API, used by the tests and the start command. This file holds
 * the account state kept in memory (profiles, parental PIN, grants and locks, continuity,
 * watchlist, profile items, handoff intents) and the endpoints that read and change it, plus
 * adult unlock, content refresh, provider access and telemetry.
 */
package com.dortanor.xtv.stub

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

internal class Profile(
    val id: String, var name: String, val role: String, var avatarKey: String, var maxMaturityAge: Int,
    var hideRestricted: Boolean, var entryPinRequired: Boolean, var tagline: String?, var accentKey: String?,
    var favoriteGenres: List<String>,
) {
    val isOwner get() = role == "OWNER"
    val isKids get() = role == "KIDS"
    val continuity = LinkedHashMap<String, ContinuityItem>()
    val watchlist = LinkedHashSet<Pair<String, String>>()
    val items = LinkedHashMap<String, ProfileItem>()
}

internal data class ContinuityItem(
    val catalog: String, val contentId: String, val positionMs: Long, val durationMs: Long, val completed: Boolean,
    val seriesId: String?, val season: Int?, val episode: Int?, val updatedAt: Long, val clientUpdatedAt: Long?, val deviceId: String?,
) {
    fun json(profileId: String) = obj(
        "catalog" to catalog, "contentId" to contentId, "positionMs" to positionMs, "durationMs" to durationMs, "completed" to completed,
        "seriesId" to seriesId, "season" to season, "episode" to episode, "updatedAt" to iso(updatedAt),
        "clientUpdatedAt" to clientUpdatedAt?.let(::iso), "deviceId" to deviceId, "profileId" to profileId,
    )
}

internal data class ProfileItem(
    val kind: String, val catalog: String, val contentId: String, val state: String?, val payload: String?, val deleted: Boolean, val updatedAt: Long,
) {
    fun json() = obj("kind" to kind, "catalog" to catalog, "contentId" to contentId, "state" to state, "payload" to payload,
        "deleted" to deleted, "updatedAt" to iso(updatedAt))
}

internal class Grant(val token: String, val purpose: String, val profileId: String?, val expiresAt: Long)
internal class ParentalLock(val id: String, val profileId: String, val catalog: String, val targetType: String, val targetId: String, val mode: String) {
    fun json() = obj("id" to id, "profileId" to profileId, "catalog" to catalog, "targetType" to targetType, "targetId" to targetId, "mode" to mode)
}
internal class HandoffIntent(val json: JsonObject, val targetDeviceId: String?, val expiresAt: Long) {
    val id = json.req("id")
    val deliveredTo = HashSet<String>()
    var ack: JsonObject? = null
}

internal class Account(seed: JsonObject) {
    val adultPin = seed.str("adultPin") ?: "0000"
    var parentalPin: String? = seed.str("parentalPin")
    var pinFailures = 0
    var pinLockedUntil = 0L
    val profiles = seed.objects("profiles").map { p ->
        val role = p.str("role")?.uppercase() ?: "ADULT"
        Profile(p.req("id"), p.req("name"), role, p.str("avatarKey") ?: "default", p.int("maxMaturityAge") ?: if (role == "KIDS") 7 else 18,
            p.bool("hideRestricted") ?: true, p.bool("entryPinRequired") ?: false, p.str("tagline"), p.str("accentKey"), p.strings("favoriteGenres"))
    }.toMutableList()
    val grants = HashMap<String, Grant>()
    val locks = mutableListOf<ParentalLock>()
    val handoffTargets = seed.objects("handoffTargets")
    val handoffs = mutableListOf<HandoffIntent>()
    val handoffAcks = mutableListOf<JsonObject>()
    val sentHandoffs = mutableListOf<JsonObject>()
    val continuityOps = HashSet<String>()
    val adultTokens = HashMap<String, Long>()
}

/** MOVIES / SERIES / LIVE, the catalog names the app's continuity code normalises to. */
internal fun catalogKey(catalog: String) = when (catalog.uppercase()) {
    "MOVIE", "MOVIES", "VOD" -> "MOVIES"
    "SERIE", "SERIES", "EPISODE" -> "SERIES"
    "LIVE", "CHANNEL", "CHANNELS", "TV" -> "LIVE"
    else -> catalog.uppercase()
}

internal fun StubBackend.profileJson(p: Profile) = obj(
    "id" to p.id, "name" to p.name, "avatar" to catalog.art("avatar", p.avatarKey, "avatar"), "avatarKey" to p.avatarKey,
    "pinRequired" to (p.entryPinRequired && account.parentalPin != null), "entryPinRequired" to p.entryPinRequired,
    "isOwner" to p.isOwner, "isKids" to p.isKids, "role" to p.role, "maxMaturityAge" to p.maxMaturityAge,
    "hideRestricted" to p.hideRestricted, "tagline" to p.tagline, "accentKey" to p.accentKey, "favoriteGenres" to p.favoriteGenres,
)

/** The device's active profile; profile-scoped data falls back to the owner when none was activated. */
internal fun StubBackend.scopeProfile(call: Call): Profile =
    call.requireDevice.activeProfileId?.let { id -> account.profiles.firstOrNull { it.id == id } }
        ?: account.profiles.firstOrNull { it.isOwner } ?: account.profiles.firstOrNull() ?: throw HttpError(409, "NO_PROFILE")

private fun StubBackend.grant(token: String?, now: Long) = token?.let { account.grants[it] }?.takeIf { it.expiresAt > now }

/** With a parental PIN configured, managing profiles and locks needs a MANAGE grant in X-Xtv-Parental-Manage. */
private fun StubBackend.requireManage(call: Call) {
    if (account.parentalPin != null && grant(call.header("X-Xtv-Parental-Manage"), call.now)?.purpose != "MANAGE") {
        throw HttpError(403, "PARENTAL_GRANT_REQUIRED")
    }
}

/** A title locked for the active profile plays only with a parental grant in X-Xtv-Parental-Access. */
internal fun StubBackend.requireUnlocked(call: Call, catalog: String, vararg ids: String) {
    val profile = scopeProfile(call)
    val locked = account.locks.any { it.profileId == profile.id && catalogKey(it.catalog) == catalogKey(catalog) && it.targetId in ids }
    if (locked && grant(call.header("X-Xtv-Parental-Access"), call.now).let { it == null || it.purpose == "MANAGE" }) {
        throw HttpError(403, "PARENTAL_PIN_REQUIRED")
    }
}

internal fun StubBackend.adultUnlocked(call: Call) =
    call.header("X-Xtv-Adult-Access")?.let { account.adultTokens[it] }?.let { it > call.now } == true

private fun StubBackend.profilesList(call: Call) = obj(
    "items" to account.profiles.map(::profileJson), "activeProfileId" to call.requireDevice.activeProfileId,
    "pinConfigured" to (account.parentalPin != null),
)

private fun validPin(pin: String?) = pin != null && pin.matches(Regex("\\d{4,8}"))

internal fun StubBackend.nextHandoff(call: Call): Reply {
    val device = call.requireDevice
    val deadline = call.now + call.qInt("wait", 15).coerceIn(0, 30) * 1000L
    while (true) {
        val now = System.currentTimeMillis()
        val intent = account.handoffs.firstOrNull {
            it.ack == null && it.expiresAt > now && device.id !in it.deliveredTo && (it.targetDeviceId == null || it.targetDeviceId == device.id)
        }
        if (intent != null) {
            intent.deliveredTo += device.id
            return Reply.json(intent.json)
        }
        if (deadline <= now || stopped) return Reply.noContent
        changed.await(deadline - now, TimeUnit.MILLISECONDS)
    }
}

internal fun StubBackend.accountRoutes(r: Router) {
    val a = account

    // Profiles
    r.get("profiles") { Reply.json(profilesList(this)) }
    r.post("profiles/bootstrap") {
        if (a.profiles.isEmpty()) a.profiles += Profile("p-${token(6)}", "Principal", "OWNER", "default", 18, true, false, null, null, emptyList())
        Reply.json(profilesList(this))
    }
    r.get("profiles/active") {
        // The same profile the profile-scoped data uses: the owner until another one is activated.
        val active = scopeProfile(this)
        Reply.json(obj("profile" to profileJson(active), "sessionExpiresAt" to session?.expiresAt?.let(::iso)))
    }
    r.patch("profiles/active/personalization") {
        val p = scopeProfile(this)
        body.str("avatarKey")?.let { p.avatarKey = it }
        body.str("tagline")?.let { p.tagline = it }
        body.str("accentKey")?.let { p.accentKey = it }
        if (body["favoriteGenres"] is JsonArray) p.favoriteGenres = body.strings("favoriteGenres")
        Reply.json(profileJson(p))
    }
    r.post("profiles") {
        requireManage(this)
        val name = body.req("name").trim()
        val role = body.req("role").uppercase()
        when {
            role == "OWNER" -> throw HttpError(422, "OWNER_ALREADY_EXISTS")
            a.profiles.size >= 6 -> throw HttpError(409, "PROFILE_LIMIT_REACHED")
            a.profiles.any { it.name.equals(name, ignoreCase = true) } -> throw HttpError(409, "PROFILE_NAME_TAKEN")
        }
        val p = Profile("p-${token(6)}", name, role, body.str("avatarKey") ?: "default", body.int("maxMaturityAge") ?: if (role == "KIDS") 7 else 18,
            body.bool("hideRestricted") ?: true, body.bool("entryPinRequired") ?: false, body.str("tagline"), body.str("accentKey"), body.strings("favoriteGenres"))
        a.profiles += p
        Reply.json(profileJson(p), 201)
    }
    r.patch("profiles/{id}") {
        requireManage(this)
        val p = a.profiles.firstOrNull { it.id == param("id") } ?: throw HttpError(404, "PROFILE_NOT_FOUND")
        body.str("name")?.trim()?.let { name ->
            if (name.isEmpty() || a.profiles.any { it !== p && it.name.equals(name, ignoreCase = true) }) throw HttpError(409, "PROFILE_NAME_TAKEN")
            p.name = name
        }
        body.str("avatarKey")?.let { p.avatarKey = it }
        body.int("maxMaturityAge")?.let { p.maxMaturityAge = it }
        body.bool("hideRestricted")?.let { p.hideRestricted = it }
        body.bool("entryPinRequired")?.let { p.entryPinRequired = it }
        Reply.json(profileJson(p))
    }
    r.delete("profiles/{id}") {
        requireManage(this)
        val p = a.profiles.firstOrNull { it.id == param("id") } ?: throw HttpError(404, "PROFILE_NOT_FOUND")
        if (p.isOwner) throw HttpError(409, "OWNER_PROFILE_PROTECTED")
        a.profiles.remove(p)
        a.locks.removeAll { it.profileId == p.id }
        devices.values.filter { it.activeProfileId == p.id }.forEach { it.activeProfileId = null }
        Reply.noContent
    }
    r.post("profiles/{id}/activate") {
        val p = a.profiles.firstOrNull { it.id == param("id") } ?: throw HttpError(404, "PROFILE_NOT_FOUND")
        if (p.entryPinRequired && a.parentalPin != null) {
            val g = grant(body.str("entryGrant"), now)
            if (g == null || g.purpose != "PROFILE_ENTRY" || (g.profileId != null && g.profileId != p.id)) throw HttpError(403, "PROFILE_ENTRY_PIN_REQUIRED")
            a.grants.remove(g.token)
        }
        requireDevice.activeProfileId = p.id
        Reply.json(obj("profileId" to p.id, "active" to true, "profile" to profileJson(p)))
    }

    // Continuity
    r.get("profiles/active/continuity") {
        val p = scopeProfile(this)
        val limit = qInt("limit", 30).coerceIn(1, 200)
        Reply.json(obj("items" to p.continuity.values.sortedByDescending { it.updatedAt }.take(limit).map { it.json(p.id) },
            "pageSize" to limit, "payloadClass" to "CONTINUITY", "contract" to 3))
    }
    r.put("profiles/active/continuity") {
        val p = scopeProfile(this)
        val catalog = catalogKey(body.req("catalog"))
        val contentId = body.req("contentId")
        val position = body.long("positionMs") ?: throw HttpError(422, "MISSING_FIELD", "positionMs")
        if (position < 0 || (body.long("durationMs") ?: 0) < 0) throw HttpError(422, "INVALID_POSITION")
        val key = "$catalog/$contentId"
        val existing = p.continuity[key]
        val clientAt = parseIso(body.str("clientUpdatedAt"))
        // A replayed opId or a write older than the stored one leaves the stored item as it is.
        val replay = body.str("opId")?.let { !a.continuityOps.add("${p.id}/$it") } == true
        val stale = clientAt != null && existing?.clientUpdatedAt != null && clientAt < existing.clientUpdatedAt
        if (existing != null && (replay || stale)) return@put Reply.json(existing.json(p.id))
        val item = ContinuityItem(catalog, contentId, position, body.long("durationMs") ?: existing?.durationMs ?: 0L, body.bool("completed") ?: false,
            body.str("seriesId") ?: existing?.seriesId, body.int("season") ?: existing?.season, body.int("episode") ?: existing?.episode,
            now, clientAt, body.str("deviceId") ?: requireDevice.id)
        p.continuity.remove(key)
        p.continuity[key] = item
        Reply.json(item.json(p.id))
    }
    r.get("profiles/active/continuity/{catalog}/{contentId}") {
        val p = scopeProfile(this)
        val item = p.continuity["${catalogKey(param("catalog"))}/${param("contentId")}"] ?: throw HttpError(404, "CONTINUITY_NOT_FOUND")
        Reply.json(item.json(p.id))
    }

    // Watchlist and profile items
    r.get("profiles/active/watchlist") {
        Reply.json(obj("items" to scopeProfile(this).watchlist.map { (catalog, id) -> obj("catalog" to catalog, "contentId" to id) }))
    }
    r.put("profiles/active/watchlist") { scopeProfile(this).watchlist += body.req("catalog") to body.req("contentId"); Reply.noContent }
    // Retrofit refuses @DELETE with @Body, so the item may also come as query parameters.
    r.delete("profiles/active/watchlist") {
        val item = (q("catalog") ?: body.req("catalog")) to (q("contentId") ?: body.req("contentId"))
        if (!scopeProfile(this).watchlist.remove(item)) throw HttpError(404, "WATCHLIST_ITEM_NOT_FOUND")
        Reply.noContent
    }
    r.get("profiles/active/items") {
        val since = q("since")?.let { parseIso(it) ?: throw HttpError(400, "INVALID_PARAMETER", "since") } ?: Long.MIN_VALUE
        val items = scopeProfile(this).items.values.filter { (q("kind") == null || it.kind == q("kind")) && it.updatedAt > since }
            .sortedBy { it.updatedAt }.take(qInt("limit", 200).coerceIn(1, 1000))
        Reply.json(obj("items" to items.map { it.json() }, "contract" to 3, "serverTime" to iso(now)))
    }
    r.put("profiles/active/items") {
        val item = ProfileItem(body.req("kind"), body.req("catalog"), body.req("contentId"), body.str("state"), body.str("payload"), body.bool("deleted") ?: false, now)
        scopeProfile(this).items["${item.kind}/${item.catalog}/${item.contentId}"] = item
        Reply.json(item.json())
    }

    // Handoff
    r.get("handoff/targets") {
        Reply.json(obj("direction" to "TO_MOBILE", "items" to a.handoffTargets.map {
            obj("id" to it.str("id"), "name" to it.str("name"), "kind" to (it.str("kind") ?: "MOBILE"), "online" to (it.bool("online") ?: true))
        }))
    }
    r.post("handoff") {
        body.req("catalog"); body.req("contentId")
        if (a.handoffTargets.isEmpty()) throw HttpError(404, "NO_HANDOFF_TARGET")
        val targetId = body.str("targetDeviceId") ?: a.handoffTargets.singleOrNull()?.str("id") ?: throw HttpError(409, "TARGET_REQUIRED")
        val target = a.handoffTargets.firstOrNull { it.str("id") == targetId } ?: throw HttpError(404, "TARGET_NOT_FOUND")
        val id = "h-${token(8)}"
        val online = target.bool("online") ?: true
        a.sentHandoffs += JsonObject(body + obj("id" to id, "targetDeviceId" to targetId, "sourceDeviceId" to requireDevice.id, "direction" to "TO_MOBILE"))
        Reply.json(obj("id" to id, "targetDeviceId" to targetId, "delivered" to online, "online" to online, "expiresAt" to now + 120_000))
    }
    r.get("handoff/next") { nextHandoff(this) }
    r.post("handoff/{id}/ack") {
        val intent = a.handoffs.firstOrNull { it.id == param("id") } ?: throw HttpError(404, "HANDOFF_NOT_FOUND")
        intent.ack = body
        a.handoffAcks += JsonObject(body + obj("id" to intent.id, "deviceId" to requireDevice.id))
        val status = body.str("status") ?: body.str("outcome") ?: body.str("result") ?: "ACCEPTED"
        Reply.json(obj("id" to intent.id, "status" to status, "acknowledged" to true, "ok" to true))
    }

    // Parental controls
    r.post("parental/pin/setup") {
        val pin = body.str("pin")
        if (a.parentalPin != null) throw HttpError(409, "PIN_ALREADY_CONFIGURED")
        if (!validPin(pin)) throw HttpError(422, "INVALID_PIN_FORMAT")
        a.parentalPin = pin
        Reply.json(obj("pinConfigured" to true))
    }
    r.put("parental/pin") {
        val current = a.parentalPin ?: throw HttpError(409, "PIN_NOT_CONFIGURED")
        if (body.str("oldPin") != current) throw HttpError(403, "PIN_INCORRECT")
        val pin = body.str("newPin")
        if (!validPin(pin)) throw HttpError(422, "INVALID_PIN_FORMAT")
        a.parentalPin = pin
        a.grants.clear()
        Reply.noContent
    }
    r.post("parental/unlock") {
        val pin = a.parentalPin ?: throw HttpError(409, "PIN_NOT_CONFIGURED")
        if (now < a.pinLockedUntil) throw HttpError(423, "PIN_LOCKED")
        if (body.str("pin") != pin) {
            if (++a.pinFailures >= 5) { a.pinFailures = 0; a.pinLockedUntil = now + 5 * MINUTE }
            throw HttpError(403, "PIN_INCORRECT")
        }
        a.pinFailures = 0
        val purpose = body.str("purpose") ?: "PROFILE_ENTRY"
        val g = Grant("g-${token(16)}", purpose, body.str("profileId"), now + 10 * MINUTE)
        a.grants[g.token] = g
        Reply.json(obj("grant" to g.token, "entryGrant" to g.token.takeIf { purpose == "PROFILE_ENTRY" }, "token" to g.token))
    }
    r.get("parental/locks") { requireManage(this); Reply.json(obj("items" to a.locks.map { it.json() })) }
    r.post("parental/locks") {
        requireManage(this)
        val catalog = body.req("catalog"); val targetType = body.req("targetType"); val targetId = body.req("targetId")
        val mode = body.str("mode") ?: "PIN_REQUIRED"
        val profileIds = body.strings("profileIds")
        profileIds.firstOrNull { id -> a.profiles.none { it.id == id } }?.let { throw HttpError(422, "PROFILE_NOT_FOUND", it) }
        a.locks.removeAll { it.profileId in profileIds && catalogKey(it.catalog) == catalogKey(catalog) && it.targetType == targetType && it.targetId == targetId }
        if (mode != "NONE" && mode != "UNLOCKED") profileIds.forEach { a.locks += ParentalLock("l-${token(6)}", it, catalog, targetType, targetId, mode) }
        Reply.json(obj("items" to a.locks.map { it.json() }))
    }

    // Adult unlock, content refresh, provider access, telemetry
    r.post("content/adult/unlock") {
        if (body.req("pin") != (a.parentalPin ?: a.adultPin)) throw HttpError(400, "PIN_INCORRECT")
        if (scopeProfile(this).isKids) throw HttpError(403, "PROFILE_RESTRICTED")
        val t = "a-${token(16)}"
        a.adultTokens[t] = now + 900_000
        Reply.json(obj("token" to t, "expiresInSeconds" to 900))
    }
    r.post("content/refresh") { refreshRequestedAt = now; Reply.json(refreshStatus(now)) }
    r.get("content/refresh") { Reply.json(refreshStatus(now)) }
    r.get("device/provider-access") {
        Reply.json(obj("providerAccountId" to provider.str("accountId"), "revision" to providerRevision, "baseUrl" to "$origin/provider",
            "username" to provider.str("username"), "password" to provider.str("password")))
    }
    r.get("device/provider-access/status") { Reply.json(obj("revision" to providerRevision, "requestedAt" to iso(providerCheckRequestedAt))) }
    r.post("device/provider-access/result") {
        val revision = body.req("revision"); body.req("checkId")
        val status = body.req("status")
        providerReports += body
        Reply.json(obj("accepted" to (revision == providerRevision), "observedAt" to iso(now), "status" to status))
    }
    r.post("device/telemetry") {
        if (body["events"] !is JsonArray) throw HttpError(400, "INVALID_TELEMETRY", "events array required")
        telemetry += body
        Reply.noContent
    }
}

/** READY when never asked; after a POST the catalogues become ready one by one, every refreshStepMillis. */
private fun StubBackend.refreshStatus(now: Long): JsonObject {
    if (providerState != "valid") return obj("state" to "ERROR", "accounts" to 1, "failed" to 1, "reason" to "PROVIDER_REJECTED")
    val all = listOf("live", "movies", "series")
    val done = refreshRequestedAt?.let { ((now - it) / refreshStepMillis).toInt().coerceIn(0, all.size) } ?: all.size
    val ready = done == all.size
    return obj("state" to if (ready) "READY" else "PENDING", "accounts" to 1, "ready" to if (ready) 1 else 0,
        "pending" to if (ready) 0 else 1, "failed" to 0, "catalogs" to all.take(done))
}

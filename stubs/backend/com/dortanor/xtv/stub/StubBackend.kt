/*
 * Stand-in for the XTV app's backend API, used by the tests and the start command. StubBackend is a
 * small HTTP server (the JDK's com.sun.net.httpserver) on 127.0.0.1 that answers the app's
 * gateways (pairing and device session at the host root, everything else under /api/v1/ with a
 * Bearer token), the OTA check and download, the provider's player_api account check and stream
 * paths, generated artwork and media. All state is in memory; tests drive it through the public
 * controls below. Run `main` (--port N, --seed FILE) to keep one running by hand.
 */
package com.dortanor.xtv.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

internal class Device(val id: String, val installationId: String, var publicKeyPem: String) {
    var activeProfileId: String? = null
    var challenge: String? = null
    var challengeExpiresAt = 0L
}
internal class Session(val device: Device, var expiresAt: Long)
internal class Pairing(val id: String, val code: String, val installationId: String, val publicKeyPem: String, val expiresAt: Long) {
    var status = "PENDING"
    var challenge: String? = null
}
internal class Ticket(val kind: String, val mediaId: String, val expiresAt: Long)

class StubBackend(seed: JsonObject) : AutoCloseable {
    constructor(seedJson: String) : this(Json.parseToJsonElement(seedJson).jsonObject)
    constructor() : this(defaultSeedText())

    internal val t0 = System.currentTimeMillis()
    internal val lock = ReentrantLock()
    internal val changed: Condition = lock.newCondition()
    internal val catalog = Catalog(seed, t0)
    internal val account = Account(seed.sub("account"))
    internal val provider = seed.sub("provider")
    private val sessionSeed = seed.sub("session")
    private val ota = seed.sub("ota")

    private val pairings = LinkedHashMap<String, Pairing>()
    internal val devices = LinkedHashMap<String, Device>()
    private val accessTokens = HashMap<String, Session>()
    private val refreshTokens = HashMap<String, Device>()
    private var refusingRefresh = false
    private val tickets = HashMap<String, Ticket>()

    internal var providerState = provider.str("state") ?: "valid"
    internal val providerRevision = provider.str("revision") ?: "rev-1"
    internal var providerCheckRequestedAt = t0
    internal var refreshRequestedAt: Long? = null
    internal val refreshStepMillis = sessionSeed.long("refreshStepMillis") ?: 700L
    internal val telemetry = mutableListOf<JsonObject>()
    internal val providerReports = mutableListOf<JsonObject>()
    private val feedback = mutableListOf<JsonObject>()
    private val ticketBodies = mutableListOf<JsonObject>()
    private val requestLog = mutableListOf<String>()
    @Volatile internal var stopped = false

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    internal val origin get() = catalog.origin

    /** Lifetime of access tokens issued from now on (seed: session.accessTokenTtlSeconds, default 3600). */
    var accessTokenTtlSeconds: Long = sessionSeed.long("accessTokenTtlSeconds") ?: 3600

    /** Bytes served at the OTA release's apkUrl (seed ota.apkFile, or a generated stand-in package). */
    var otaApk: ByteArray = ota.str("apkFile")?.let(::File)?.takeIf { it.isFile }?.readBytes()
        ?: StubMedia.apk(ota.str("packageName") ?: "com.dortanor.xtv", ota.long("versionCode") ?: 0, ota.str("versionName") ?: "")

    /** Whether the update check offers the seed's release (its prompt covers the app at each start). */
    @Volatile var offersUpdate = true

    private val router = Router().also { r -> sessionRoutes(r); contentRoutes(r); accountRoutes(r); publicRoutes(r) }

    // ---- Lifecycle and controls -------------------------------------------------------------

    /** Base URL with a trailing slash, e.g. "http://127.0.0.1:41234/"; empty before start(). */
    val baseUrl: String get() = if (server == null) "" else "$origin/"

    /** Binds 127.0.0.1 ([port] 0 picks a free one) and returns the base URL. */
    fun start(port: Int = 0): String = lock.withLock {
        check(server == null) { "already started" }
        val pool = Executors.newCachedThreadPool { Thread(it, "xtv-stub-backend").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64)
        http.createContext("/") { handle(it) }
        http.executor = pool
        http.start()
        server = http; executor = pool; stopped = false
        catalog.origin = "http://127.0.0.1:${http.address.port}"
        baseUrl
    }

    fun stop() {
        lock.withLock { stopped = true; changed.signalAll() }
        server?.stop(0)
        executor?.shutdownNow()
        server = null; executor = null
    }

    override fun close() = stop()

    /** Approves a pending device code, as the phone app would; false if no pending pairing has it. */
    fun approvePairing(code: String): Boolean = lock.withLock {
        val wanted = code.uppercase().filter(Char::isLetterOrDigit)
        val pairing = pairings.values.firstOrNull { it.code == wanted && it.status == "PENDING" && it.expiresAt > System.currentTimeMillis() }
            ?: return false
        pairing.status = "AUTHORIZED"
        pairing.challenge = pairing.challenge ?: token(32)
        true
    }

    /** Makes every access token issued so far expired: authenticated calls answer 401 until renewed. */
    fun expireAccessTokens() = lock.withLock {
        val now = System.currentTimeMillis()
        accessTokens.values.forEach { it.expiresAt = minOf(it.expiresAt, now - 1) }
    }

    /** While true, session refresh answers 401 {"code":"INVALID_REFRESH_TOKEN"}, which the app treats as final. */
    fun refuseRefresh(refuse: Boolean = true) = lock.withLock { refusingRefresh = refuse }

    /** "valid", "expired" or "invalid": what player_api reports; also asks the app to re-check. */
    fun setProviderAccountState(state: String) = lock.withLock {
        require(state in setOf("valid", "expired", "invalid")) { "unknown provider state $state" }
        providerState = state
        providerCheckRequestedAt = System.currentTimeMillis()
    }

    /** Queues a handoff to the TV, as a phone would send it; handoff/next delivers it. Returns its id. */
    fun pushHandoff(
        catalog: String, contentId: String, positionMs: Long = 0, seriesId: String? = null, season: Int? = null,
        episode: Int? = null, profileId: String? = null, targetDeviceId: String? = null,
    ): String = lock.withLock {
        val now = System.currentTimeMillis()
        val profile = profileId?.let { id -> account.profiles.firstOrNull { it.id == id } ?: throw IllegalArgumentException("unknown profile $id") }
        val id = "h-${token(8)}"
        val json = obj(
            "id" to id, "catalog" to catalog, "contentId" to contentId, "positionMs" to positionMs, "seriesId" to seriesId,
            "season" to season, "episode" to episode, "profileId" to profile?.id, "profileName" to profile?.name,
            "profilePinRequired" to (profile?.entryPinRequired == true && account.parentalPin != null), "direction" to "TO_TV",
            "sourceDeviceId" to (account.handoffTargets.firstOrNull()?.str("id") ?: "phone"), "createdAt" to now, "expiresAt" to now + 120_000,
        )
        account.handoffs += HandoffIntent(json, targetDeviceId, now + 120_000)
        changed.signalAll()
        id
    }

    private fun <T> locked(block: () -> T): T = lock.withLock(block)
    val telemetryBatches: List<JsonObject> get() = locked { telemetry.toList() }
    val providerAccessReports: List<JsonObject> get() = locked { providerReports.toList() }
    val handoffAcks: List<JsonObject> get() = locked { account.handoffAcks.toList() }
    val sentHandoffs: List<JsonObject> get() = locked { account.sentHandoffs.toList() }
    val playbackFeedback: List<JsonObject> get() = locked { feedback.toList() }
    /** The bodies of the ticket (candidate) requests that reached ticket issuing, oldest first. */
    val ticketRequests: List<JsonObject> get() = locked { ticketBodies.toList() }
    val pendingPairingCodes: List<String> get() = locked {
        pairings.values.filter { it.status == "PENDING" && it.expiresAt > System.currentTimeMillis() }.map { it.code }
    }
    val deviceIds: List<String> get() = locked { devices.keys.toList() }
    val providerAccountState: String get() = locked { providerState }
    /** "METHOD /path STATUS" for every request served, oldest first. */
    val requests: List<String> get() = locked { requestLog.toList() }

    // ---- HTTP ---------------------------------------------------------------------------------

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val raw = exchange.requestBody.readBytes()
            lock.withLock { dispatch(exchange, raw) }
        } catch (e: HttpError) {
            Reply.error(e.status, e.code, e.message)
        } catch (e: Exception) {
            Reply.error(500, "STUB_FAILURE", e.toString())
        }
        lock.withLock { requestLog += "${exchange.requestMethod} ${exchange.requestURI.rawPath} ${reply.status}" }
        try {
            exchange.responseHeaders.apply { reply.type?.let { set("Content-Type", it) }; reply.headers.forEach { (k, v) -> set(k, v) } }
            val head = exchange.requestMethod.equals("HEAD", ignoreCase = true)
            val noBody = head || reply.status == 204 || reply.body.isEmpty()
            if (head) exchange.responseHeaders.set("Content-Length", reply.body.size.toString())
            exchange.sendResponseHeaders(reply.status, if (noBody) -1 else reply.body.size.toLong())
            if (!noBody) exchange.responseBody.use { out ->
                // A paced body (a stream) goes out a tenth of a second's bytes at a time.
                val chunk = if (reply.bytesPerSecond > 0) reply.bytesPerSecond / 10 else reply.body.size
                for (at in reply.body.indices step chunk) {
                    if (at > 0) Thread.sleep(100)
                    out.write(reply.body, at, minOf(chunk, reply.body.size - at)); out.flush()
                }
            }
        } catch (_: java.io.IOException) {
            // The client went away.
        } finally {
            exchange.close()
        }
    }

    private fun dispatch(exchange: HttpExchange, raw: ByteArray): Reply {
        val method = exchange.requestMethod.uppercase()
        val path = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map(::decodeSegment)
        var wrongMethod = false
        for (route in router.routes) {
            val params = route.match(path) ?: continue
            if (route.method != method && !(method == "HEAD" && route.method == "GET")) { wrongMethod = true; continue }
            val call = Call(method, path.joinToString("/"), params, parseQuery(exchange.requestURI.rawQuery), exchange.requestHeaders, raw)
            if (route.auth) authenticate(call)
            return route.handler(call)
        }
        return if (wrongMethod) Reply.error(405, "METHOD_NOT_ALLOWED") else Reply.error(404, "NOT_FOUND", "no stub route for ${exchange.requestURI.rawPath}")
    }

    private fun authenticate(call: Call) {
        val bearer = call.header("Authorization")?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
            ?: throw HttpError(401, "DEVICE_AUTH_REQUIRED")
        val session = accessTokens[bearer] ?: throw HttpError(401, "INVALID_ACCESS_TOKEN")
        if (session.expiresAt <= call.now) throw HttpError(401, "ACCESS_TOKEN_EXPIRED")
        call.session = session
        call.device = session.device
    }

    // ---- Pairing and device session -----------------------------------------------------------

    private fun issue(device: Device, now: Long): JsonObject {
        val access = "at-${token()}"
        val refresh = "rt-${token()}"
        val expires = now + accessTokenTtlSeconds * 1000
        refreshTokens.values.removeAll { it === device }
        accessTokens[access] = Session(device, expires)
        refreshTokens[refresh] = device
        return obj("deviceId" to device.id, "accessToken" to access, "refreshToken" to refresh, "expiresAt" to iso(expires),
            "expiresInSeconds" to accessTokenTtlSeconds)
    }

    private fun newPairing(installationId: String, publicKeyPem: String, now: Long): Pairing {
        pairings.values.removeAll { it.installationId == installationId && it.status == "PENDING" }
        val code = generateSequence { pairingCode() }.first { c -> pairings.values.none { it.code == c } }
        return Pairing("pr-${token(9)}", code, installationId, publicKeyPem, now + (sessionSeed.long("pairingTtlSeconds") ?: 600) * 1000)
            .also { pairings[it.id] = it }
    }

    private fun pairing(id: String, now: Long): Pairing {
        val p = pairings[id] ?: throw HttpError(404, "PAIRING_NOT_FOUND")
        if (p.status in setOf("PENDING", "AUTHORIZED") && now >= p.expiresAt) p.status = "EXPIRED"
        return p
    }

    private fun deviceFor(p: Pairing): Device =
        devices.values.firstOrNull { it.installationId == p.installationId }?.also { it.publicKeyPem = p.publicKeyPem }
            ?: Device("dev-${token(6)}", p.installationId, p.publicKeyPem).also { devices[it.id] = it }

    private fun deviceByInstallation(call: Call) =
        devices.values.firstOrNull { it.installationId == call.body.req("installationId") } ?: throw HttpError(401, "DEVICE_NOT_REGISTERED")

    private fun sessionRoutes(r: Router) {
        val poll = sessionSeed.int("pollIntervalSeconds") ?: 5
        r.post("api/v1/device/pairing/request", auth = false) {
            val pem = body.req("publicKeyPem")
            if (DeviceProof.publicKey(pem) == null) throw HttpError(400, "INVALID_PUBLIC_KEY")
            val p = newPairing(body.req("installationId"), pem, now)
            Reply.json(obj("pairingId" to p.id, "code" to p.code, "qrUrl" to "$origin/pair?code=${p.code}", "expiresAt" to iso(p.expiresAt),
                "pollIntervalSeconds" to poll))
        }
        r.get("api/v1/device/pairing/{pairingId}", auth = false) {
            val p = pairing(param("pairingId"), now)
            Reply.json(obj("status" to p.status, "challenge" to p.challenge.takeIf { p.status == "AUTHORIZED" }))
        }
        r.post("api/v1/device/pairing/{pairingId}/exchange", auth = false) {
            val p = pairing(param("pairingId"), now)
            if (p.status != "AUTHORIZED") throw HttpError(409, "PAIRING_${p.status}")
            if (body.req("installationId") != p.installationId) throw HttpError(403, "INSTALLATION_MISMATCH")
            val signature = body.str("challengeSignature") ?: body.str("signature") ?: body.req("proofSignature")
            if (!DeviceProof.verify(p.publicKeyPem, p.challenge!!, signature)) throw HttpError(401, "INVALID_PROOF_OF_POSSESSION")
            p.status = "CONSUMED"
            Reply.json(issue(deviceFor(p), now))
        }
        r.post("api/v1/device/challenge", auth = false) {
            val device = deviceByInstallation(this)
            device.challenge = token(32)
            device.challengeExpiresAt = now + 2 * MINUTE
            Reply.json(obj("challenge" to device.challenge, "expiresAt" to iso(device.challengeExpiresAt)))
        }
        r.post("api/v1/device/session", auth = false) {
            val device = deviceByInstallation(this)
            val challenge = body.req("challenge")
            if (challenge != device.challenge || now >= device.challengeExpiresAt) throw HttpError(401, "CHALLENGE_EXPIRED")
            val signature = body.str("signature") ?: body.req("proofSignature")
            if (!DeviceProof.verify(device.publicKeyPem, challenge, signature)) throw HttpError(401, "INVALID_PROOF_OF_POSSESSION")
            device.challenge = null
            Reply.json(issue(device, now))
        }
        r.post("api/v1/device/session/refresh", auth = false) {
            val device = refreshTokens[body.req("refreshToken")]
            if (refusingRefresh || device == null) throw HttpError(401, "INVALID_REFRESH_TOKEN")
            Reply.json(issue(device, now))
        }

        // Older device-code flows the gateway still declares.
        r.post("auth/device-code", auth = false) {
            val pem = body.req("publicKeyPem")
            if (DeviceProof.publicKey(pem) == null) throw HttpError(400, "INVALID_PUBLIC_KEY")
            val p = newPairing(body.req("deviceId"), pem, now).apply { challenge = token(32) }
            Reply.json(obj("deviceCode" to p.code, "expiresAt" to iso(p.expiresAt), "pollIntervalSeconds" to poll, "challenge" to p.challenge))
        }
        r.post("auth/token", auth = false) {
            val p = pairings.values.lastOrNull { it.code == body.req("deviceCode") }?.let { pairing(it.id, now) } ?: throw HttpError(404, "DEVICE_CODE_NOT_FOUND")
            when (p.status) {
                "PENDING", "EXPIRED", "CONSUMED" -> Reply.json(obj("status" to p.status))
                else -> {
                    if (!DeviceProof.verify(p.publicKeyPem, p.challenge!!, body.req("signature"))) throw HttpError(401, "INVALID_PROOF_OF_POSSESSION")
                    p.status = "CONSUMED"
                    Reply.json(obj("status" to "AUTHORIZED", "deviceBearer" to issue(deviceFor(p), now).str("accessToken")))
                }
            }
        }
        r.post("api/index.php", auth = false) {
            val code = body.str("deviceCode")
            if (code == null) {
                val p = newPairing("legacy-${token(6)}", "", now)
                return@post Reply.json(obj("status" to "pending", "deviceCode" to p.code, "expiresAt" to iso(p.expiresAt), "pollIntervalSeconds" to poll))
            }
            val p = pairings.values.lastOrNull { it.code == code }?.let { pairing(it.id, now) } ?: throw HttpError(404, "DEVICE_CODE_NOT_FOUND")
            if (p.status != "AUTHORIZED") return@post Reply.json(obj("status" to p.status.lowercase(), "deviceCode" to p.code))
            p.status = "CONSUMED"
            val session = issue(deviceFor(p), now)
            Reply.json(obj("status" to "approved", "deviceCode" to p.code, "token" to session.str("accessToken"), "deviceToken" to session.str("refreshToken")))
        }
    }

    // ---- Playback tickets (used by the content routes) ----------------------------------------

    internal fun liveChannelFor(call: Call, id: String): Channel {
        val channel = catalog.channel(id) ?: throw HttpError(404, "CHANNEL_NOT_FOUND")
        if (catalog.isAdult(channel)) {
            if (scopeProfile(call).isKids) throw HttpError(403, "PROFILE_RESTRICTED")
            if (!adultUnlocked(call)) throw HttpError(403, "ADULT_PIN_REQUIRED")
        }
        requireUnlocked(call, "LIVE", channel.id)
        return channel
    }

    /** A five-minute ticket whose playbackUrl is the stub's own media path. */
    internal fun ticket(call: Call, kind: String, mediaId: String, contentId: String, extension: String = "ts"): JsonObject {
        ticketBodies += call.body
        if (providerState != "valid") throw HttpError(503, "PROVIDER_ACCOUNT_${providerState.uppercase()}")
        val id = token(12)
        tickets[id] = Ticket(kind, mediaId, call.now + 300_000)
        return obj("contentId" to contentId, "playbackUrl" to "$origin/media/$kind/$mediaId.wav?ticket=$id&ext=$extension",
            "expiresInSeconds" to 300, "providerKey" to "stub-provider", "feedbackToken" to "fb-$id")
    }

    internal fun feedback(call: Call, area: String): Reply {
        feedback += JsonObject(call.body + obj("area" to area, "ticket" to call.body.req("ticket"), "outcome" to call.body.req("outcome")))
        return Reply.noContent
    }

    // ---- Unauthenticated: OTA, provider, media, artwork, pairing page ------------------------

    private fun media(call: Call): Reply {
        val bytes = StubMedia.wav
        val range = call.header("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
            ?: return Reply(200, bytes, "audio/wav", mapOf("Accept-Ranges" to "bytes"), StubMedia.WAV_BYTES_PER_SECOND)
        val (from, to) = range.destructured
        val start = from.toIntOrNull() ?: (bytes.size - (to.toIntOrNull() ?: 0)).coerceAtLeast(0)
        val end = (if (from.isEmpty()) bytes.size - 1 else to.toIntOrNull() ?: (bytes.size - 1)).coerceAtMost(bytes.size - 1)
        if (start >= bytes.size || start > end) return Reply(416, headers = mapOf("Content-Range" to "bytes */${bytes.size}"))
        return Reply(206, bytes.copyOfRange(start, end + 1), "audio/wav", mapOf("Content-Range" to "bytes $start-$end/${bytes.size}", "Accept-Ranges" to "bytes"),
            StubMedia.WAV_BYTES_PER_SECOND)
    }

    private fun publicRoutes(r: Router) {
        r.get("", auth = false) { Reply.text("XTV stub backend\n") }
        r.get("art/**", auth = false) { Reply(200, StubMedia.png(param("rest")), "image/png") }
        r.get("media/**", auth = false) {
            q("ticket")?.let { id -> if ((tickets[id]?.expiresAt ?: 0) < now) throw HttpError(403, "TICKET_EXPIRED") }
            media(this)
        }
        r.get("provider/player_api.php", auth = false) {
            val known = q("username") == provider.str("username") && q("password") == provider.str("password")
            if (!known || providerState == "invalid") return@get Reply.json(obj("user_info" to obj("auth" to 0)))
            val expired = providerState == "expired"
            Reply.json(obj(
                "user_info" to obj("username" to q("username"), "password" to q("password"), "message" to "", "auth" to 1,
                    "status" to if (expired) "Expired" else "Active", "exp_date" to ((if (expired) now - DAY else t0 + 30 * DAY) / 1000).toString(),
                    "is_trial" to "0", "active_cons" to "0", "created_at" to ((t0 - 365 * DAY) / 1000).toString(),
                    "max_connections" to (provider.int("maxConnections") ?: 1).toString(), "allowed_output_formats" to listOf("m3u8", "ts")),
                "server_info" to obj("url" to "127.0.0.1", "port" to origin.substringAfterLast(':'), "https_port" to "", "server_protocol" to "http",
                    "rtmp_port" to "", "timezone" to "UTC", "timestamp_now" to now / 1000, "time_now" to iso(now).take(19).replace('T', ' ')),
            ))
        }
        r.get("provider/{kind}/{user}/{pass}/{file}", auth = false) {
            if (param("user") != provider.str("username") || param("pass") != provider.str("password") || providerState == "invalid") {
                throw HttpError(401, "PROVIDER_AUTH_FAILED")
            }
            if (providerState == "expired") throw HttpError(403, "PROVIDER_ACCOUNT_EXPIRED")
            val id = param("file").substringBefore('.')
            val exists = when (param("kind")) {
                "live" -> catalog.channel(id) != null
                "movie" -> catalog.movie(id) != null
                "series" -> catalog.episode(id) != null
                else -> false
            }
            if (!exists) throw HttpError(404, "STREAM_NOT_FOUND")
            media(this)
        }
        r.get("api/v1/app/updates/check", auth = false) {
            val current = q("version_code")?.toLongOrNull() ?: throw HttpError(400, "VERSION_CODE_REQUIRED")
            val pkg = ota.str("packageName") ?: "com.dortanor.xtv"
            val versionCode = ota.long("versionCode") ?: 0
            if (!offersUpdate || q("package_name") != pkg || (q("platform") ?: "android_tv") != "android_tv" || versionCode <= current) {
                return@get Reply.json(obj("updateAvailable" to false))
            }
            Reply.json(obj("updateAvailable" to true, "release" to obj(
                // Named as a real release names it, on the update domain (the tests point it here).
                "apkUrl" to "https://dl.ota-vendor.example/downloads/XTV-TV-V1.apk", "sha256" to sha256Hex(otaApk), "sizeBytes" to otaApk.size,
                "versionCode" to versionCode, "packageName" to pkg, "versionName" to (ota.str("versionName") ?: versionCode.toString()),
                "notes" to ota.str("notes"), "mandatory" to (ota.bool("mandatory") ?: false),
            )))
        }
        r.get("downloads/**", auth = false) { Reply(200, otaApk, "application/vnd.android.package-archive") }
        r.get("pair", auth = false) {
            Reply.text("<html><body><form method=post action=/pair>Code <input name=code value='${q("code").orEmpty().filter(Char::isLetterOrDigit)}'>" +
                "<button>Approve</button></form></body></html>", "text/html; charset=utf-8")
        }
        r.post("pair", auth = false) {
            val code = parseQuery(rawBody.decodeToString())["code"] ?: q("code") ?: throw HttpError(400, "CODE_REQUIRED")
            val approved = pairings.values.firstOrNull { it.code == code.uppercase().filter(Char::isLetterOrDigit) && it.status == "PENDING" && it.expiresAt > now }
                ?.apply { status = "AUTHORIZED"; challenge = challenge ?: token(32) } != null
            Reply.text(if (approved) "Device approved\n" else "No pending device with that code\n", status = if (approved) 200 else 404)
        }
    }

    companion object {
        /** seed.json from -Dxtv.stub.seed, the class path, or stubs/backend/seed.json under the working directory. */
        @JvmStatic
        fun defaultSeedText(): String {
            System.getProperty("xtv.stub.seed")?.let { return File(it).readText() }
            listOf("/seed.json", "/stubs/backend/seed.json").firstNotNullOfOrNull { StubBackend::class.java.getResource(it) }?.let { return it.readText() }
            return listOf("stubs/backend/seed.json", "../stubs/backend/seed.json").map(::File).firstOrNull { it.isFile }?.readText()
                ?: error("seed.json not found: pass -Dxtv.stub.seed=<path>")
        }
    }
}

/** Start command: `--port N` (default: a free port), `--seed FILE` (default: see defaultSeedText). */
fun main(args: Array<String>) {
    fun arg(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val stub = arg("--seed")?.let { StubBackend(File(it).readText()) } ?: StubBackend()
    val url = stub.start(arg("--port")?.toInt() ?: 0)
    println("XTV stub backend listening on $url")
    Runtime.getRuntime().addShutdownHook(Thread(stub::stop))
    Thread.currentThread().join()
}

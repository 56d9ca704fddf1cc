package com.dortanor.xtv.data

import java.net.URI

// Only plain https URLs on TheSportsDB hosts, without user info or explicit port, are accepted.
fun sports72VerifiedImage(url: String?, kind: String?): String? {
    if (kind != "VERIFIED_EVENT_IMAGE" || url.isNullOrBlank() || url.length > 1024) return null
    val parsed = runCatching { URI(url) }.getOrNull() ?: return null
    val host = parsed.host?.lowercase() ?: return null
    if (parsed.scheme != "https" || parsed.userInfo != null || parsed.port != -1) return null
    return url.takeIf { host in setOf("r2.thesportsdb.com", "www.thesportsdb.com") }
}

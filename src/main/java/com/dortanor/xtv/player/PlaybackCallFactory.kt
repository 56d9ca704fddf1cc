/*
 * The call factory the player's OkHttp data source uses, and the helper its probe uses to label
 * the start of a stream body by its leading bytes, checking fixed binary signatures first and then
 * the prefix as trimmed lowercase text, so callers can tell media from a playlist or an error page.
 */
package com.dortanor.xtv.player

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Call factory for the player's OkHttp data source: the shared client with
 * [SafeMediaProbeInterceptor] added, so every media response logs one XTV_MEDIA_PROBE line.
 */
class PlaybackCallFactory(client: OkHttpClient) : Call.Factory {
    private val probedClient = client.newBuilder()
        .addInterceptor(SafeMediaProbeInterceptor())
        .build()

    override fun newCall(request: Request): Call = probedClient.newCall(request)
}

fun classifyMediaPrefix(bytes: ByteArray): String {
    if (bytes.isEmpty()) return "empty"
    if (bytes.size >= 8 && bytes.copyOfRange(4, 8).contentEquals("ftyp".toByteArray())) return "mp4"
    if (bytes[0].toInt() == 0x47) return "mpeg_ts_candidate"
    if (bytes.size >= 3 && bytes[0].toInt() == 0x46 && bytes[1].toInt() == 0x4c && bytes[2].toInt() == 0x56) return "flv"
    if (bytes.size >= 2 && bytes[0].toInt() and 0xff == 0xff && bytes[1].toInt() and 0xf0 == 0xf0) return "adts_candidate"
    // Only reached when no signature matched; leading whitespace is dropped before the text tests.
    val text = bytes.toString(Charsets.UTF_8).trimStart().lowercase()
    return when {
        text.startsWith("#extm3u") -> "hls_playlist"
        text.startsWith("<!doctype") || text.startsWith("<html") -> "html"
        text.startsWith("<?xml") -> "xml"
        text.startsWith("{") || text.startsWith("[") -> "json_candidate"
        else -> "other_or_binary"
    }
}

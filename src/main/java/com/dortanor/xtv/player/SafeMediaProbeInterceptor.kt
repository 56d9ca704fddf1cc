/*
 * Logs one line describing each HTTP response that passes through the chain, then hands the same
 * response object back to the caller.
 */
package com.dortanor.xtv.player

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Lê apenas os primeiros bytes do corpo via peek; não repete headers, não loga URL nem expõe credenciais.
 */
internal class SafeMediaProbeInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        // Keeps only the media type before any parameters, lowercased and cut to 60 characters; a
        // missing header is logged as "none".
        val contentType = response.header("Content-Type")
            ?.substringBefore(';')
            ?.lowercase()
            ?.take(60)
            ?: "none"
        // A path such as "/x/a.m3u8" logs "m3u8", while "/x.php" or a path with no dot logs
        // "unknown".
        val suffix = response.request.url.encodedPath.substringAfterLast('.')
            .takeIf { it in setOf("ts", "m3u8", "mp4", "mkv") }
            ?: "unknown"
        val redirects = generateSequence(response.priorResponse) { it.priorResponse }.count()
        // The body is peeked only for 2xx responses, so the caller still reads it in full; any
        // failure while peeking becomes "unreadable" instead of failing the request.
        val signature = if (response.code in 200..299 && response.body != null) {
            try {
                classifyMediaPrefix(response.peekBody(48).bytes())
            } catch (_: Throwable) {
                "unreadable"
            }
        } else {
            "not_read"
        }
        Log.i(
            "XTV_MEDIA_PROBE",
            "http_status=${response.code} mime=$contentType suffix=$suffix redirects=$redirects signature=$signature",
        )
        return response
    }
}

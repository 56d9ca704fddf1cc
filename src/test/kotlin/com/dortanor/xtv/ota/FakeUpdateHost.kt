package com.dortanor.xtv.ota

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

/**
 * Stands in for the update host https://ota-vendor.example, which the download rule requires and
 * this machine cannot reach: https URLs on that host answer 200 with [body]; other https hosts fail
 * as they would without a network. Installed for the JVM on first use.
 */
object FakeUpdateHost {
    @Volatile var body: ByteArray = ByteArray(0)

    init {
        // The factory can be set once per JVM; a second sandbox finds it already set.
        runCatching { URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Handler else null } }
    }

    private object Handler : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection {
            if (url.host != "ota-vendor.example") throw IOException("sin red: ${url.host}")
            return object : HttpURLConnection(url) {
                override fun connect() = Unit
                override fun disconnect() = Unit
                override fun usingProxy() = false
                override fun getResponseCode() = 200
                override fun getContentLengthLong() = body.size.toLong()
                override fun getInputStream(): InputStream = ByteArrayInputStream(body)
            }
        }
    }
}

package com.dortanor.xtv

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

/**
 * Points the update domain at this machine, as a hosts entry would: https URLs on ota-vendor.example
 * and its subdomains, which the download rule requires, are answered by the stub backend
 * (xtv.api.base) on the same path, while the connection keeps the https URL the app asked for.
 * Other https hosts fail as they would without a network. Installed for the JVM on first use.
 */
object FakeUpdateHost {
    fun install() = Unit

    init {
        // The factory can be set once per JVM; a second sandbox finds it already set.
        runCatching { URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Handler else null } }
    }

    private object Handler : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection {
            val host = url.host.lowercase()
            if (host != "ota-vendor.example" && !host.endsWith(".ota-vendor.example")) throw IOException("sin red: ${url.host}")
            val stub = URL(URL(System.getProperty("xtv.api.base")), url.file).openConnection() as HttpURLConnection
            return object : HttpURLConnection(url) {
                override fun connect() = stub.connect()
                override fun disconnect() = stub.disconnect()
                override fun usingProxy() = false
                override fun getResponseCode() = stub.responseCode
                override fun getContentLengthLong() = stub.contentLengthLong
                override fun getInputStream(): InputStream = stub.inputStream
            }
        }
    }
}

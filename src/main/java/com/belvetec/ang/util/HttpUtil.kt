/*
 * Performs one blocking HTTP request with HttpURLConnection and returns the body, so on Android it
 * must run off the main thread. Every request uses the same user agent and a 15-second timeout for
 * both connecting and reading.
 */
package com.belvetec.ang.util

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object HttpUtil {
    private const val USER_AGENT = "Mozilla/5.0 (Linux; Android) belvetec"
    private const val TIMEOUT_MS = 15_000

    /**
     * Fetches url with a browser user agent and returns the body as UTF-8 text. With postData the
     * body is sent as contentType. An HTTP error status throws IOException.
     */
    fun getUrlContentWithUserAgent(
        url: String,
        method: String = "GET",
        postData: String? = null,
        contentType: String? = null
    ): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.setRequestProperty("User-Agent", USER_AGENT)
            if (postData != null) {
                conn.doOutput = true
                // The charset is appended to the given type, so application/json becomes
                // application/json; charset=UTF-8. With no contentType, no header is set.
                contentType?.let { conn.setRequestProperty("Content-Type", "$it; charset=UTF-8") }
                conn.outputStream.use { it.write(postData.toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request and waits for the status. Only a 2xx status
            // reaches the body read below.
            val code = conn.responseCode
            if (code !in 200..299) {
                throw IOException("HTTP $code from $url")
            }
            return conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            // disconnect runs whether the body was read or an exception was thrown, so the
            // connection is released on both paths.
            conn.disconnect()
        }
    }
}

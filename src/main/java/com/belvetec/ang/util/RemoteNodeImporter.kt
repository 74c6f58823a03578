/*
 * Fetches node data from a remote server as raw text through HttpUtil.getUrlContentWithUserAgent.
 * It can fetch by GET with paging query parameters, by JSON or form-encoded POST, or fetch a plain
 * total count. Every function catches exceptions, logs them and returns null, or 0 for the count,
 * so callers must treat a missing result as failure. The object keeps no state beyond the log tag.
 */
package com.belvetec.ang.util

import android.util.Log
import java.io.IOException
import java.net.URLEncoder

object RemoteNodeImporter {
    private const val TAG = "RemoteNodeImporter"

    /**
     * Builds the paged URL with buildUrlWithParams, then fetches it; any exception ends in the
     * null return after logging.
     */
    fun importRemoteNodes(baseUrl: String, nodeStartCount: Int = 0, nodeCount: Int = 2000): String? {

        try {

            // 构建带参数的URL
            val fullUrl = buildUrlWithParams(baseUrl, nodeStartCount, nodeCount)
            Log.d(TAG, "请求URL: $fullUrl")

            // 直接使用HttpUtil的相关函数获取内容
            val content = HttpUtil.getUrlContentWithUserAgent(fullUrl)

            Log.d(TAG, "成功获取节点数据，长度: ${content.length}")

            return content

        } catch (e: IOException) {
            // IOException is caught before Exception so network failures get their own log
            // message.
            Log.e(TAG, "网络请求失败: ${e.message}", e)
        } catch (e: Exception) {
            Log.e(TAG, "获取远程节点时发生错误: ${e.message}", e)
        }
        return null
    }

    private fun buildUrlWithParams(baseUrl: String, nodeStartCount: Int, nodeCount: Int): String {
        // Uses & when the URL already has a query, e.g. "a?x=1" with defaults gives
        // "a?x=1&node_start_count=0&node_count=2000".
        val separator = if (baseUrl.contains("?")) "&" else "?"
        return baseUrl + separator +
                "node_start_count=$nodeStartCount" +
                "&node_count=$nodeCount"
    }


    fun importPagedNodes(nodeStartCount: Int, nodeCount: Int = 10): String? {
        return try {
            // Both values are Ints, so the templated JSON needs no quoting or escaping.
            val postData = """{"node_start_count": $nodeStartCount, "node_count": $nodeCount}"""

            HttpUtil.getUrlContentWithUserAgent(
                url = "https://www.nodeserver.example/vpn_get_node_strong2",
                method = "POST",
                postData = postData,
                contentType = "application/json"
            )
        } catch (e: Exception) {
            Log.e(TAG, "分页获取节点失败: ${e.message}")
            null
        }
    }

    fun searchNodes(guojia: String, nodeCount: String = "10"): String? {
        return try {
            // Only guojia is URL-encoded; nodeCount is inserted as given.
            val postData = "guojia=${URLEncoder.encode(guojia, "UTF-8")}&node_count=$nodeCount"

            HttpUtil.getUrlContentWithUserAgent(
                url = "https://www.nodeserver.example/vpn_search_ip_node2",
                method = "POST",
                postData = postData,
                contentType = "application/x-www-form-urlencoded"
            )
        } catch (e: Exception) {
            Log.e(TAG, "搜索节点失败: ${e.message}")
            null
        }
    }

    fun getAllNodeCount(): Int {
        return try {
            val result = HttpUtil.getUrlContentWithUserAgent(
                url = "https://www.nodeserver.example/vpn_get_all_node_count"
            )
            // The body must be a bare integer after trimming, or NumberFormatException sends it to
            // the catch, so 0 also means failure.
            result.trim().toInt()
        } catch (e: Exception) {
            Log.e(TAG, "获取节点总数失败: ${e.message}")
            0
        }
    }
}

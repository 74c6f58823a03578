/*
 * Turns a JSON payload of server entries into saved proxy configurations. processRemoteNodes hands
 * the text to parseJsonNodeData, which accepts either a bare array or an object holding a "data"
 * array, and builds NodeInfo records through parseJsonNode, dropping entries that lack an address,
 * port or id. Each record is then dispatched by its lowercased type to one of four handlers. The
 * handler re-reads protocol fields from rawData and asks MainActivity to create and save a config.
 * When that returns a non-empty guid, saveAffiliationInfo stores speed, priority and real IP in
 * MmkvManager under that guid. Failures are logged and turned into 0, null or false rather than
 * thrown.
 */
package com.belvetec.ang.util

import android.util.Log
import com.belvetec.ang.dto.ServerAffiliationInfo
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.MainActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * 远程节点处理器
 * 处理从服务器获取的节点信息，支持JSON格式节点数据
 */
object RemoteNodeProcessor {
    private const val TAG = "RemoteNodeProcessor"
    
    /**
     * 节点信息数据类
     */
    data class NodeInfo(
        val type: String,
        val address: String,
        val port: String,
        val id: String,
        val remarks: String,
        val cnSpeed: Int = 0,
        val cnSpeedText: String = "",
        val speedText: String = "",
        val rawData: String,
        val priority: Int = 0,    // 0=Normal, 1=Enhanced, 2=Super
        val realIp: String = ""   // Value of the real_ip field
    )
    
    /**
     * 处理远程返回的节点数据（JSON格式）并导入节点
     * @param mainActivity MainActivity实例
     * @param nodeData 节点数据（JSON格式）
     * @return 成功导入的节点数量
     */
    fun processRemoteNodes(mainActivity: MainActivity, nodeData: String?): Int {
        /**
         * Null or empty input returns 0 without parsing. Whitespace-only text passes this check
         * and fails inside parseJsonNodeData, which catches the error and yields an empty list.
         */
        if (nodeData.isNullOrEmpty()) {
            Log.w(TAG, "节点数据为空")
            return 0
        }
        
        /**
         * parseJsonNodeData and processSingleNode catch their own exceptions, so this catch sees
         * only what escapes them. If it fires, the result is 0 even when some nodes were already
         * saved.
         */
        return try {
            val nodeList = parseJsonNodeData(nodeData)
            var successCount = 0
            
            // Nodes are handled in payload order, and the count includes only handlers that
            // returned true. For example, three entries where one config save returns an empty
            // guid gives 2.
            for (node in nodeList) {
                val success = processSingleNode(mainActivity, node)
                if (success) {
                    successCount++
                }
            }
            
            Log.d(TAG, "成功处理 $successCount 个节点")
            successCount
            
        } catch (e: Exception) {
            Log.e(TAG, "处理远程节点时发生错误: ${e.message}", e)
            0
        }
    }
    
    /**
     * 解析JSON格式的节点数据
     * @param nodeData JSON格式的节点数据
     * @return 节点信息列表
     */
    private fun parseJsonNodeData(nodeData: String): List<NodeInfo> {
        val nodeList = mutableListOf<NodeInfo>()
        
        // The shape is chosen by the first non-blank character only. "{" means an object whose
        // "data" array is used. Anything else is parsed as an array, and non-JSON text throws into
        // the catch below.
        try {
            // 尝试解析为JSON数组
            val jsonArray = if (nodeData.trim().startsWith("{")) {
                // 如果是单个JSON对象，尝试获取data字段
                val jsonObject = JSONObject(nodeData)
                // optJSONArray gives null when "data" is missing or not an array. Falling back to
                // an empty JSONArray makes that case an empty list instead of an error.
                jsonObject.optJSONArray("data") ?: JSONArray()
            } else {
                // 如果是JSON数组
                JSONArray(nodeData)
            }
            
            for (i in 0 until jsonArray.length()) {
                // getJSONObject throws for an element that is not an object. That exception leaves
                // the loop, so later elements are skipped while earlier ones stay in nodeList.
                val nodeObject = jsonArray.getJSONObject(i)
                val node = parseJsonNode(nodeObject)
                if (node != null) {
                    nodeList.add(node)
                }
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "解析JSON节点数据时发生错误: ${e.message}", e)
        }
        
        // The list may be partial or empty but is never null.
        return nodeList
    }
    
    /**
     * 解析单个JSON节点对象
     * @param nodeObject JSON节点对象
     * @return 节点信息对象
     */
    private fun parseJsonNode(nodeObject: JSONObject): NodeInfo? {
        return try {
            // The type is kept as sent. Case is only normalized later, when choosing the id field
            // and the handler.
            val type = nodeObject.optString("type_name", "").trim()
            val priority = nodeObject.optInt("priority", 0)
            val realIp = nodeObject.optString("real_ip", "").trim()
            // Both branches read the same "ip" field, so priority 2 changes only the log output,
            // not the address.
            val address = if (priority == 2) {
                // 超强节点直接使用原始IP
                val originalIp = nodeObject.optString("ip", "").trim()
                Log.d(TAG, "发现超强节点，使用原始IP: $originalIp")
                originalIp
            } else {
                nodeObject.optString("ip", "").trim()
            }
            val port = nodeObject.optString("port", "").trim()
            val guojia = nodeObject.optString("guojia", "").trim()
            // Remarks fall back to "Node-" plus the id field, which optInt reads as 0 when
            // missing. For example, an empty guojia with id 17 gives "Node-17", and priority 1
            // then makes it "【增强】Node-17".
            var remarks = if (guojia.isNotEmpty()) guojia else "Node-${nodeObject.optInt("id", 0)}"
            
            // Add prefix based on priority
            when (priority) {
                1 -> remarks = "【增强】$remarks"
                2 -> remarks = "【超强】$remarks"
            }
            // cn_speed is kept both as text and as an integer. Text such as "12.5" or "" fails
            // toInt and gives cnSpeed 0, while cnSpeedText keeps the original string.
            val cnSpeedText = nodeObject.optString("cn_speed", "").trim()
            val downloadSpeedText = nodeObject.optString("speed", "").trim()
            val cnSpeed = try {
                cnSpeedText.toInt()
            } catch (e: NumberFormatException) {
                0 // 解析失败时默认为0
            }
            
            // 提取ID字段，根据节点类型使用不同的密码字段
            val id = when (type.lowercase()) {
                "vless" -> nodeObject.optString("vless_id", "").trim()
                "vmess" -> nodeObject.optString("vmess_id", "").trim()
                "trojan" -> nodeObject.optString("trojan_password", "").trim()
                "ss" -> nodeObject.optString("ss_password", "").trim()
                else -> ""
            }
            
            // 验证必要字段
            if (address.isEmpty() || port.isEmpty() || id.isEmpty()) {
                // An unrecognized type gets an empty id above, so such entries are dropped here
                // along with entries missing an address or port. The port is only checked for
                // being non-empty, not for being numeric.
                Log.w(TAG, "节点信息不完整: address=$address, port=$port, id=$id")
                return null
            }
            
            // rawData holds the whole object as text so the handlers can re-parse
            // protocol-specific keys that NodeInfo does not carry.
            NodeInfo(
                type = type,
                address = address,
                port = port,
                id = id,
                remarks = remarks,
                cnSpeed = cnSpeed,
                cnSpeedText = cnSpeedText,
                speedText = downloadSpeedText,
                rawData = nodeObject.toString(),
                priority = priority,
                realIp = realIp
            )
            
        } catch (e: Exception) {
            Log.e(TAG, "解析单个JSON节点时发生错误: ${e.message}", e)
            null
        }
    }
    
    /**
     * 处理单个节点
     * @param mainActivity MainActivity实例
     * @param node 节点信息
     * @return 处理是否成功
     */
    private fun processSingleNode(mainActivity: MainActivity, node: NodeInfo): Boolean {
        return try {
            // Matching is case-insensitive and uses the same four names as the id selection in
            // parseJsonNode, so "VLESS" and "vless" reach the same handler.
            when (node.type.lowercase()) {
                "vless" -> handleVlessNode(mainActivity, node)
                "vmess" -> handleVmessNode(mainActivity, node)
                "trojan" -> handleTrojanNode(mainActivity, node)
                "ss" -> handleShadowsocksNode(mainActivity, node)
                else -> {
                    Log.w(TAG, "不支持的节点类型: ${node.type}")
                    false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "处理节点时发生错误: ${e.message}", e)
            false
        }
    }
    
    /**
     * 处理VLESS节点
     * @param mainActivity MainActivity实例
     * @param node 节点信息
     * @return 处理是否成功
     */
    private fun handleVlessNode(mainActivity: MainActivity, node: NodeInfo): Boolean {
        return try {
            // rawData came from JSONObject.toString, so re-parsing it gives back the same fields
            // read in parseJsonNode.
            val nodeObject = JSONObject(node.rawData)
            
            // 提取VLESS参数，使用现有的清洗逻辑
            val encryption = getCleanString(nodeObject, "vless_encryption", "none")
            val network = getCleanString(nodeObject, "vless_type", "tcp")
            val security = getCleanString(nodeObject, "vless_security", "")
            val host = getCleanString(nodeObject, "vless_host", "")
            val path = getCleanString(nodeObject, "vless_path", "")
            // headerType, sni, fingerprint, alpn and allowInsecure use unprefixed keys, which the
            // VMESS, Trojan and Shadowsocks handlers also read from the same entry.
            val headerType = getCleanString(nodeObject, "headerType", "none")
            val sni = getCleanString(nodeObject, "sni", "")
            val fingerprint = getCleanString(nodeObject, "fingerprint", "")
            val alpn = getCleanString(nodeObject, "alpn", "")
            val allowInsecure = nodeObject.optBoolean("allowInsecure", false)
            
            // The returned guid identifies the saved config, and an empty string is treated as
            // failure.
            val guid = mainActivity.createAndSaveVlessConfig(
                remarks = node.remarks,
                address = node.address,
                port = node.port,
                id = node.id,
                encryption = encryption,
                network = network,
                streamSecurity = security,
                host = host,
                path = path,
                headerType = headerType,
                sni = sni,
                fingerprint = fingerprint,
                alpn = alpn,
                allowInsecure = allowInsecure
            )
            
            // Affiliation data is written only under a real guid, never under an empty key.
            if (guid.isNotEmpty()) {
                saveAffiliationInfo(guid, node)
            }
            
            guid.isNotEmpty()
        } catch (e: Exception) {
            Log.e(TAG, "处理VLESS节点时发生错误: ${e.message}", e)
            false
        }
    }
    
    /**
     * 处理VMESS节点
     * @param mainActivity MainActivity实例
     * @param node 节点信息
     * @return 处理是否成功
     */
    private fun handleVmessNode(mainActivity: MainActivity, node: NodeInfo): Boolean {
        return try {
            val nodeObject = JSONObject(node.rawData)
            
            // 提取VMESS参数，使用清洗后的字符串
            val network = getCleanString(nodeObject, "vmess_net", "tcp")
            val headerType = getCleanString(nodeObject, "vmess_type", "none")
            val rawTls = getCleanString(nodeObject, "vmess_tls", "")
            
            // vmess_tls 为 "null" 或为空时视为无TLS；超强节点不使用TLS及相关参数
            val security = "auto"
            // A vmess_type of "auto" is sent as "none"; every other value passes through
            // unchanged.
            val actualHeaderType = if (headerType == "auto") "none" else headerType
            // For priority 2, TLS, host, sni, fingerprint and alpn are blanked and allowInsecure
            // forced to false, whatever the payload says. For other priorities, an empty vmess_tls
            // means no TLS.
            val actualTls = if (node.priority == 2) {
                ""
            } else if (rawTls == "null" || rawTls.isEmpty()) "" else rawTls
            val host = if (node.priority == 2) "" else getCleanString(nodeObject, "vmess_host", "")
            
            // sni prefers vmess_host and falls back to sni only when vmess_host is missing or the
            // text "null". A present but empty vmess_host gives "", not the sni value. path and
            // tunnelPath both take vmess_path.
            val guid = mainActivity.createAndSaveVmessConfig(
                remarks = node.remarks,
                address = node.address,
                port = node.port,
                id = node.id,
                security = security,
                network = network,
                headerType = actualHeaderType, 
                host = host,
                path = getCleanString(nodeObject, "vmess_path", ""), // Tunnel path
                tunnelPath = getCleanString(nodeObject, "vmess_path", ""), // Tunnel path
                streamSecurity = actualTls,
                sni = if (node.priority == 2) "" else getCleanString(nodeObject, "vmess_host", getCleanString(nodeObject, "sni", "")),
                fingerprint = if (node.priority == 2) "" else getCleanString(nodeObject, "fingerprint", ""),
                alpn = if (node.priority == 2) "" else getCleanString(nodeObject, "alpn", ""),
                allowInsecure = if (node.priority == 2) false else nodeObject.optBoolean("allowInsecure", false)
            )
            
            if (guid.isNotEmpty()) {
                saveAffiliationInfo(guid, node)
        }
            
            guid.isNotEmpty()
        } catch (e: Exception) {
            Log.e(TAG, "处理VMESS节点时发生错误: ${e.message}", e)
            false
        }
    }
    
    /**
     * 处理TROJAN节点
     * @param mainActivity MainActivity实例
     * @param node 节点信息
     * @return 处理是否成功
     */
    private fun handleTrojanNode(mainActivity: MainActivity, node: NodeInfo): Boolean {
        return try {
            val nodeObject = JSONObject(node.rawData)

            // Trojan always runs over TLS on tcp. The password is node.id, from trojan_password.
            val guid = mainActivity.createAndSaveTrojanConfig(
                remarks = node.remarks,
                address = node.address,
                port = node.port,
                password = node.id,
                network = "tcp",
                streamSecurity = "tls",
                sni = getCleanString(nodeObject, "sni", ""),
                fingerprint = getCleanString(nodeObject, "fingerprint", ""),
                alpn = getCleanString(nodeObject, "alpn", ""),
                allowInsecure = nodeObject.optBoolean("allowInsecure", false)
            )

            if (guid.isNotEmpty()) {
                saveAffiliationInfo(guid, node)
            }

            guid.isNotEmpty()
        } catch (e: Exception) {
            Log.e(TAG, "处理TROJAN节点时发生错误: ${e.message}", e)
            false
        }
    }
    
    /**
     * 处理Shadowsocks节点
     * @param mainActivity MainActivity实例
     * @param node 节点信息
     * @return 处理是否成功
     */
    private fun handleShadowsocksNode(mainActivity: MainActivity, node: NodeInfo): Boolean {
        return try {
            val nodeObject = JSONObject(node.rawData)
            
            // 提取Shadowsocks参数，使用现有的清洗逻辑
            val method = getCleanString(nodeObject, "ss_method", "chacha20-ietf-poly1305")
            val network = getCleanString(nodeObject, "ss_net", "tcp")
            val headerType = getCleanString(nodeObject, "ss_type", "none")
            val host = getCleanString(nodeObject, "ss_host", "")
            val path = getCleanString(nodeObject, "ss_path", "")
            val security = getCleanString(nodeObject, "ss_security", "")
            val sni = getCleanString(nodeObject, "sni", "")
            val fingerprint = getCleanString(nodeObject, "fingerprint", "")
            val alpn = getCleanString(nodeObject, "alpn", "")
            val allowInsecure = nodeObject.optBoolean("allowInsecure", false)
            
            // The password is node.id, taken from ss_password. The same ss_path value fills both
            // path and tunnelPath.
            val guid = mainActivity.createAndSaveShadowsocksConfig(
                remarks = node.remarks,
                address = node.address,
                port = node.port,
                password = node.id,
                method = method,
                network = network,
                headerType = headerType,
                host = host,
                path = path,
                tunnelPath = path,
                streamSecurity = security,
                sni = sni,
                fingerprint = fingerprint,
                alpn = alpn,
                allowInsecure = allowInsecure
            )
            
            if (guid.isNotEmpty()) {
                saveAffiliationInfo(guid, node)
            }
            
            guid.isNotEmpty()
        } catch (e: Exception) {
            Log.e(TAG, "处理Shadowsocks节点时发生错误: ${e.message}", e)
            false
        }
    }
    
    /**
     * 保存 CN Speed 到 AffiliationInfo. A speed of 0 does not overwrite a value already stored for
     * this server. The text fields are always overwritten.
     */
    private fun saveAffiliationInfo(guid: String, node: NodeInfo) {
        // Starting from any stored record for this guid keeps fields that this method does not
        // set. Otherwise a new ServerAffiliationInfo is filled.
        val aff = MmkvManager.decodeServerAffiliationInfo(guid) ?: ServerAffiliationInfo()
        // Negative speeds are skipped just like 0. For example, a stored 120 with an incoming 0
        // stays 120, while an incoming 95 replaces it.
        if (node.cnSpeed > 0) {
            aff.cnSpeed = node.cnSpeed
        }
        aff.cnSpeedText = node.cnSpeedText
        aff.speed = node.speedText
        aff.priority = node.priority
        aff.realIp = node.realIp
        // The merged record is written back under the same guid it was read from.
        MmkvManager.encodeServerAffiliationInfo(guid, aff)
    }

    /**
     * 清洗字符串值，处理null字符串
     * @param nodeObject JSON对象
     * @param key 字段名
     * @param defaultValue 默认值
     * @return 清洗后的字符串
     */
    private fun getCleanString(nodeObject: JSONObject, key: String, defaultValue: String = ""): String {
        // optString returns the default only when the key is missing. The check below also maps
        // the text "null" to the default, so "vless_type": "null" becomes "tcp". Any other string,
        // including an empty one, is returned unchanged.
        val value = nodeObject.optString(key, defaultValue)
        // 清洗null字符串和其他无效值
        return when {
            value == "null" -> defaultValue
            value == null -> defaultValue
            else -> value
        }
    }

}

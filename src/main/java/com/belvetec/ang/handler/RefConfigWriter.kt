/*
 * Builds a vmess client config by taking a JSON asset template and replacing its placeholder text
 * with the first server and user from the given config. The routing-index setting picks the
 * template. The result is written to app storage, where it overwrites any earlier config.json.
 * writeIfPossible reports nothing to its caller: a config that is not vmess or lacks fields gives
 * no output, and failures appear only in the log.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.util.Log
import com.belvetec.ang.dto.V2rayConfig
import com.belvetec.ang.util.Utils
import java.io.File

/**
 * 把当前节点（vmess）写入 App 私有目录的 config.json，以对应模式的 asset 作为模板。
 *
 * 流程：
 *   1. 取 V2rayConfig 的 outbounds[0]（vnext[0].address/port + users[0].id/alterId）
 *   2. 读 pref_cur_routing_index：0=web → config_ref_web.json，其他=all → config_ref_all.json
 *   3. 把模板里的占位字段（address / port / id / alterId）替换成真实值
 *   4. 写到 App 私有目录的 config.json，外部目录可用时也写一份
 *
 * 缺少字段时直接返回，异常只记录日志。
 */
object RefConfigWriter {

    // 模板中的占位字段
    private const val SENTINEL_ADDRESS = "\"address\": \"203.0.113.10\""
    /**
     * Matching is exact text, spacing included, so a template formatted differently keeps that
     * placeholder unchanged without any warning.
     */
    private const val SENTINEL_PORT = "\"port\": 24008"
    private const val SENTINEL_ID = "\"id\": \"00000000-0000-0000-0000-000000000000\""
    private const val SENTINEL_ALTERID = "\"alterId\": 0"

    private const val ASSET_WEB = "config_ref_web.json"
    private const val ASSET_ALL = "config_ref_all.json"

    fun writeIfPossible(context: Context, v2rayConfig: V2rayConfig?) {
        if (v2rayConfig == null) return
        try {
            // 只处理 vmess 节点
            val out = v2rayConfig.outbounds?.firstOrNull() ?: return
            if (!out.protocol.equals("vmess", true)) return
            val s = out.settings ?: return
            val srv = s.vnext?.firstOrNull() ?: return
            val user = srv.users?.firstOrNull() ?: return
            // A null or empty address or id stops the write, the port is used as it stands, and a
            // missing alterId becomes 0.
            val addr = srv.address?.takeIf { it.isNotEmpty() } ?: return
            val port = srv.port
            val id = user.id?.takeIf { it.isNotEmpty() } ?: return
            val alterId = user.alterId ?: 0

            // Only 0 selects the web template, so any other value, such as 1 or 2, selects
            // config_ref_all.json.
            val mode = MmkvManager.decodeSettingsInt("pref_cur_routing_index", 0)
            val asset = if (mode == 0) ASSET_WEB else ASSET_ALL

            val template = Utils.readTextFromAssets(context, asset)
            if (template.isEmpty()) {
                Log.w("com.example.tunnelapp", "RefConfigWriter: asset '$asset' 为空")
                return
            }

            // replace substitutes every occurrence, so repeated placeholders all get the same
            // server values.
            val filled = template
                .replace(SENTINEL_ADDRESS, "\"address\": \"$addr\"")
                .replace(SENTINEL_PORT, "\"port\": $port")
                .replace(SENTINEL_ID, "\"id\": \"$id\"")
                .replace(SENTINEL_ALTERID, "\"alterId\": $alterId")

            val target = File(context.filesDir, "config.json")
            // The internal copy is written first, so if the external write throws, the internal
            // file is already updated but the success log is skipped.
            target.writeText(filled, Charsets.UTF_8)

            // 外部目录也写一份
            val externalDir = context.getExternalFilesDir(null)
            // getExternalFilesDir returns null when shared storage is unavailable, and then only
            // the internal copy exists.
            externalDir?.let { ext ->
                if (!ext.exists()) ext.mkdirs()
                File(ext, "config.json").writeText(filled, Charsets.UTF_8)
            }

            Log.i("com.example.tunnelapp", "RefConfigWriter 已写入 (mode=${if (mode == 0) "web" else "all"}): ${target.absolutePath}" +
                    (externalDir?.let { " 与 ${File(it, "config.json").absolutePath}" } ?: ""))
        } catch (e: Exception) {
            Log.e("com.example.tunnelapp", "RefConfigWriter 写盘失败", e)
        }
    }
}

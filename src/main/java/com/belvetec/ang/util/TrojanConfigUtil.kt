/*
 * Turns a Trojan form into a saved profile in one call. It checks the required fields, fills a
 * fresh TROJAN ProfileItem with trimmed values, and saves it under a blank GUID. With a blank
 * GUID, MmkvManager reuses the GUID of an equal saved profile, so saving the same form twice
 * yields one entry.
 */
package com.belvetec.ang.util

import android.text.TextUtils
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.handler.MmkvManager

object TrojanConfigUtil {
    /**
     * Validates the input, builds a TROJAN profile, saves it through MmkvManager and returns the
     * GUID it gives back. Every check runs before ProfileItem.create, so invalid input throws
     * IllegalArgumentException and nothing is saved.
     */
    fun createAndSaveTrojanConfig(
        remarks: String,
        address: String,
        port: String,
        password: String,
        network: String = "tcp",
        securityType: String = "tls",
        sni: String = "",
        fingerprint: String = "",
        alpn: String = "",
        allowInsecure: Boolean = false
    ): String {
        // Validate input
        if (TextUtils.isEmpty(remarks)) {
            throw IllegalArgumentException("备注不能为空")
        }
        if (TextUtils.isEmpty(address)) {
            throw IllegalArgumentException("服务器地址不能为空")
        }
        // The port must parse to a positive integer. "443" passes, while "0", "-1" and "abc" all
        // give 0 or less and throw.
        if (TextUtils.isEmpty(port) || Utils.parseInt(port) <= 0) {
            throw IllegalArgumentException("端口必须是有效的正整数")
        }
        if (TextUtils.isEmpty(password)) {
            throw IllegalArgumentException("密码不能为空")
        }

        // Create new server config
        val config = ProfileItem.create(EConfigType.TROJAN)

        // Save common configuration
        config.remarks = remarks.trim()
        // Values are trimmed before saving. Since ProfileItem equality decides GUID reuse, " host
        // " and "host" make the same profile.
        config.server = address.trim()
        config.serverPort = port.trim()
        config.password = password.trim()

        // Save stream settings
        config.network = network.trim()

        // Save TLS settings
        config.security = securityType.trim()
        config.insecure = allowInsecure
        config.sni = sni.trim()
        config.fingerPrint = fingerprint.trim()
        config.alpn = alpn.trim()

        // Save to MMKV
        return MmkvManager.encodeServerConfig("", config)
    }
}

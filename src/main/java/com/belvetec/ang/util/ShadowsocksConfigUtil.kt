/*
 * Builds a Shadowsocks ProfileItem from plain string arguments and persists it through
 * MmkvManager. createAndSaveShadowsocksConfig checks the required inputs first and throws
 * IllegalArgumentException before any profile is created. It then fills the new profile in three
 * private steps: credentials, transport settings and TLS settings. Each helper trims its strings
 * and writes its own set of ProfileItem fields, so their order does not change the result. The
 * optional subscription ID is applied last, and the string returned by encodeServerConfig is
 * passed back to the caller.
 */
package com.belvetec.ang.util

import android.text.TextUtils
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.handler.MmkvManager

object ShadowsocksConfigUtil {
    /**
     * Only remarks, address, port, password and method are validated; transport and TLS arguments
     * are stored as given, after trimming.
     */
    fun createAndSaveShadowsocksConfig(
        remarks: String,
        address: String,
        port: String,
        password: String,
        method: String = "chacha20-ietf-poly1305",
        network: String = "tcp",
        headerType: String = "none",
        host: String = "",
        path: String = "",
        seed: String = "",
        mode: String = "gun",
        serviceName: String = "",
        authority: String = "",
        xhttpMode: String = "auto",
        xhttpExtra: String = "",
        securityType: String = "",
        sni: String = "",
        fingerprint: String = "",
        alpn: String = "",
        allowInsecure: Boolean = false,
        subscriptionId: String = ""
    ): String {
        // Validate input
        if (TextUtils.isEmpty(remarks)) {
            // Checks run on the raw input before trimming, so remarks of "  " passes here and
            // saveCommon then stores it as empty.
            throw IllegalArgumentException("备注不能为空")
        }
        if (TextUtils.isEmpty(address)) {
            throw IllegalArgumentException("服务器地址不能为空")
        }
        // Port must be non-empty and Utils.parseInt must give a value above zero, so a result of 0
        // or less is rejected; no upper bound is checked here.
        if (TextUtils.isEmpty(port) || Utils.parseInt(port) <= 0) {
            throw IllegalArgumentException("端口必须是有效的正整数")
        }
        if (TextUtils.isEmpty(password)) {
            throw IllegalArgumentException("密码不能为空")
        }
        if (TextUtils.isEmpty(method)) {
            throw IllegalArgumentException("加密方法不能为空")
        }

        // Create new server config
        val config = ProfileItem.create(EConfigType.SHADOWSOCKS)

        // Save common configuration
        saveCommon(config, remarks, address, port, password, method)

        // Save stream settings
        saveStreamSettings(config, network, headerType, host, path, seed, mode, serviceName, authority, xhttpMode, xhttpExtra)

        // Save TLS settings
        saveTls(config, securityType, sni, fingerprint, alpn, allowInsecure)

        // Set subscription ID if provided
        if (subscriptionId.isNotEmpty()) {
            // An empty subscriptionId leaves the field as ProfileItem.create set it.
            config.subscriptionId = subscriptionId
        }

        // Save to MMKV
        return MmkvManager.encodeServerConfig("", config)
    }

    /**
     * Maps the credentials onto generic ProfileItem slots: password goes to password and the
     * cipher to method, so " chacha20-ietf-poly1305 " is stored without its spaces.
     */
    private fun saveCommon(
        config: ProfileItem,
        remarks: String,
        address: String,
        port: String,
        password: String,
        method: String
    ) {
        config.remarks = remarks.trim()
        config.server = address.trim()
        config.serverPort = port.trim()
        config.password = password.trim()
        config.method = method.trim()
    }

    /**
     * Each transport argument goes, trimmed, to the field of the same name; nothing is derived
     * here, so defaults come only from the parameter list of createAndSaveShadowsocksConfig.
     */
    private fun saveStreamSettings(
        profileItem: ProfileItem,
        network: String,
        headerType: String,
        host: String,
        path: String,
        seed: String,
        mode: String,
        serviceName: String,
        authority: String,
        xhttpMode: String,
        xhttpExtra: String
    ) {
        profileItem.network = network.trim()
        profileItem.headerType = headerType.trim()
        profileItem.host = host.trim()
        profileItem.path = path.trim()
        profileItem.seed = seed.trim()
        profileItem.mode = mode.trim()
        profileItem.serviceName = serviceName.trim()
        profileItem.authority = authority.trim()
        profileItem.xhttpMode = xhttpMode.trim()
        profileItem.xhttpExtra = xhttpExtra.trim()
    }

    private fun saveTls(
        config: ProfileItem,
        security: String,
        sni: String,
        fingerprint: String,
        alpn: String,
        allowInsecure: Boolean
    ) {
        // security takes the securityType argument, and allowInsecure is the only argument of this
        // helper stored without trimming.
        config.security = security.trim()
        config.insecure = allowInsecure
        config.sni = sni.trim()
        config.fingerPrint = fingerprint.trim()
        config.alpn = alpn.trim()
    }
}

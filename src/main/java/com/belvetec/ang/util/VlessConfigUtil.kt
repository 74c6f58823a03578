/*
 * Builds a VLESS ProfileItem from string arguments and persists it through MmkvManager.
 * createAndSaveVlessConfig rejects missing remarks, address, port or id with
 * IllegalArgumentException before any profile exists. It then fills the new profile through
 * saveCommon, saveStreamSettings and saveTls, in that order. saveStreamSettings reuses host, path
 * and mode for several fields, and publicKey, shortId, spiderX and mldsa65Verify are written by
 * both of the last two helpers. The subscription ID, if given, is set last, just before the
 * profile is encoded.
 */
package com.belvetec.ang.util

import android.text.TextUtils
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.handler.MmkvManager

object VlessConfigUtil {
    /**
     * 创建并保存VLESS配置
     *
     * @param remarks 备注名称
     * @param address 服务器地址
     * @param port 端口
     * @param id UUID
     * @param encryption 加密方式
     * @param flow 流控
     * @param network 传输协议
     * @param security 安全类型
     * @param sni SNI
     * @param fingerprint 指纹
     * @param alpn ALPN
     * @param allowInsecure 允许不安全
     * @param host 主机头
     * @param path 路径
     * @param headerType 伪装类型
     * @param serviceName 服务名称
     * @param authority Authority
     * @param mode 模式
     * @param publicKey 公钥
     * @param shortId Short ID
     * @param spiderX SpiderX
     * @param mldsa65Verify MLDSA65 验证
     * @param subscriptionId 订阅ID（如果不为空，则设置此配置的订阅ID）
     * @return 新创建配置的GUID
     */
    fun createAndSaveVlessConfig(
        remarks: String,
        address: String,
        port: String,
        id: String,
        encryption: String = "none",
        flow: String = "",
        network: String = "tcp",
        security: String = "",
        sni: String = "",
        fingerprint: String = "",
        alpn: String = "",
        allowInsecure: Boolean = false,
        host: String = "",
        path: String = "",
        headerType: String = "none",
        serviceName: String = "",
        authority: String = "",
        mode: String = "gun",
        publicKey: String = "",
        shortId: String = "",
        spiderX: String = "",
        mldsa65Verify: String = "",
        subscriptionId: String = ""
    ): String {
        // 验证输入
        if (TextUtils.isEmpty(remarks)) {
            // Checks see the untrimmed input, so a value of only spaces passes here and is stored
            // as empty after trimming.
            throw IllegalArgumentException("备注不能为空")
        }
        if (TextUtils.isEmpty(address)) {
            throw IllegalArgumentException("服务器地址不能为空")
        }
        // Port must be non-empty and Utils.parseInt must give a value above zero, so a result of 0
        // or less throws; no upper bound is checked.
        if (TextUtils.isEmpty(port) || Utils.parseInt(port) <= 0) {
            throw IllegalArgumentException("端口必须是有效的正整数")
        }
        if (TextUtils.isEmpty(id)) {
            throw IllegalArgumentException("UUID不能为空")
        }

        // 创建新的服务器配置
        val config = ProfileItem.create(EConfigType.VLESS)

        // 保存通用配置
        saveCommon(config, remarks, address, port, id, encryption, flow)

        // 保存流设置
        saveStreamSettings(config, network, headerType, host, path, serviceName, authority, mode, publicKey, shortId, spiderX, mldsa65Verify)

        // 保存TLS设置
        saveTls(config, security, sni, fingerprint, alpn, allowInsecure, publicKey, shortId, spiderX, mldsa65Verify)

        // Set subscription ID if provided
        if (subscriptionId.isNotEmpty()) {
            // An empty subscriptionId leaves the field as ProfileItem.create set it.
            config.subscriptionId = subscriptionId
        }

        // 保存到MMKV
        return MmkvManager.encodeServerConfig("", config)
    }

    /**
     * 保存通用配置
     */
    private fun saveCommon(
        config: ProfileItem,
        remarks: String,
        address: String,
        port: String,
        id: String,
        encryption: String,
        flow: String
    ) {
        config.remarks = remarks.trim()
        config.server = address.trim()
        config.serverPort = port.trim()
        // The UUID goes into the generic password field and the encryption (default "none") into
        // method, the same slots the Shadowsocks builder uses for its password and cipher.
        config.password = id.trim()
        config.method = encryption.trim()
        // flow is not validated, so the empty default is stored as an empty flow.
        config.flow = flow.trim()
    }

    /**
     * 保存流设置
     */
    private fun saveStreamSettings(
        profileItem: ProfileItem,
        network: String,
        headerType: String,
        host: String,
        path: String,
        serviceName: String,
        authority: String,
        mode: String,
        publicKey: String,
        shortId: String,
        spiderX: String,
        mldsa65Verify: String
    ) {
        profileItem.network = network.trim()
        profileItem.headerType = headerType.trim()
        profileItem.host = host.trim()
        profileItem.path = path.trim()
        // seed and quicKey both take path, and quicSecurity takes host, because this builder has
        // no separate arguments for them: a path of " /ws " is stored as "/ws" in path, seed and
        // quicKey alike.
        profileItem.seed = path.trim()
        profileItem.quicSecurity = host.trim()
        profileItem.quicKey = path.trim()
        profileItem.mode = mode.trim()
        profileItem.serviceName = serviceName.trim()
        profileItem.authority = authority.trim()
        // xhttpMode follows mode, so the default mode "gun" is also stored as xhttpMode "gun";
        // xhttpExtra is never set by this builder.
        profileItem.xhttpMode = mode.trim()
        // saveTls writes these four fields again from the same arguments, so the stored values are
        // the same whichever call runs last.
        profileItem.publicKey = publicKey.trim()
        profileItem.shortId = shortId.trim()
        profileItem.spiderX = spiderX.trim()
        profileItem.mldsa65Verify = mldsa65Verify.trim()
    }

    /**
     * 保存TLS设置
     */
    private fun saveTls(
        config: ProfileItem,
        security: String,
        sni: String,
        fingerprint: String,
        alpn: String,
        allowInsecure: Boolean,
        publicKey: String,
        shortId: String,
        spiderX: String,
        mldsa65Verify: String
    ) {
        // Runs after saveStreamSettings; allowInsecure is the only argument of this helper stored
        // without trimming.
        config.security = security.trim()
        config.insecure = allowInsecure
        config.sni = sni.trim()
        config.fingerPrint = fingerprint.trim()
        config.alpn = alpn.trim()
        config.publicKey = publicKey.trim()
        config.shortId = shortId.trim()
        config.spiderX = spiderX.trim()
        config.mldsa65Verify = mldsa65Verify.trim()
    }
}

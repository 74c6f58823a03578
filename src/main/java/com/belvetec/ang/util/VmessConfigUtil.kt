package com.belvetec.ang.util

import android.text.TextUtils
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.handler.MmkvManager

object VmessConfigUtil {
    /**
     * 创建并保存VMess配置
     *
     * @param remarks 备注名称
     * @param address 服务器地址
     * @param port 端口
     * @param id UUID
     * @param security 加密方式
     * @param network 传输协议
     * @param headerType 伪装类型
     * @param host 主机头
     * @param path 路径
     * @param seed seed
     * @param mode 模式
     * @param serviceName 服务名称
     * @param authority Authority
     * @param xhttpMode XHTTP模式
     * @param xhttpExtra XHTTP额外设置
     * @param securityType 安全类型
     * @param sni SNI
     * @param fingerprint 指纹
     * @param alpn ALPN
     * @param allowInsecure 允许不安全
     * @param subscriptionId 订阅ID（如果不为空，则设置此配置的订阅ID）
     * @return 新创建配置的GUID
     */
    fun createAndSaveVmessConfig(
        remarks: String,
        address: String,
        port: String,
        id: String,
        security: String = "auto",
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
        // 验证输入
        if (TextUtils.isEmpty(remarks)) {
            // All checks run before ProfileItem.create, so a failing one throws
            // IllegalArgumentException and no profile is saved.
            throw IllegalArgumentException("备注不能为空")
        }
        if (TextUtils.isEmpty(address)) {
            throw IllegalArgumentException("服务器地址不能为空")
        }
        // A port passes only if Utils.parseInt reads it as above zero. The trimmed string, not the
        // parsed value, is what gets stored.
        if (TextUtils.isEmpty(port) || Utils.parseInt(port) <= 0) {
            throw IllegalArgumentException("端口必须是有效的正整数")
        }
        // Only the UUID is required beyond remarks, address and port. The cipher defaults to
        // "auto".
        if (TextUtils.isEmpty(id)) {
            throw IllegalArgumentException("UUID不能为空")
        }

        // 创建新的服务器配置
        val config = ProfileItem.create(EConfigType.VMESS)

        // 保存通用配置
        saveCommon(config, remarks, address, port, id, security)

        // 保存流设置
        saveStreamSettings(config, network, headerType, host, path, seed, mode, serviceName, authority, xhttpMode, xhttpExtra)

        // 保存TLS设置
        saveTls(config, securityType, sni, fingerprint, alpn, allowInsecure)

        // Set subscription ID if provided
        if (subscriptionId.isNotEmpty()) {
            // Set only when non-empty, and not trimmed, unlike the other fields.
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
        security: String
    ) {
        config.remarks = remarks.trim()
        config.server = address.trim()
        config.serverPort = port.trim()
        // The UUID goes into password, and the `security` argument, which is the cipher, goes into
        // method.
        config.password = id.trim()
        config.method = security.trim()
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

    /**
     * 保存TLS设置
     */
    private fun saveTls(
        config: ProfileItem,
        security: String,
        sni: String,
        fingerprint: String,
        alpn: String,
        allowInsecure: Boolean
    ) {
        // This is the caller's securityType, not the `security` argument. That one was already
        // written to config.method in saveCommon.
        config.security = security.trim()
        config.insecure = allowInsecure
        config.sni = sni.trim()
        config.fingerPrint = fingerprint.trim()
        config.alpn = alpn.trim()
    }
}

package com.belvetec.ang.ui

import androidx.appcompat.app.AppCompatActivity
import com.belvetec.ang.util.ShadowsocksConfigUtil
import com.belvetec.ang.util.TrojanConfigUtil
import com.belvetec.ang.util.VlessConfigUtil
import com.belvetec.ang.util.VmessConfigUtil

class MainActivity : AppCompatActivity() {

    fun createAndSaveVlessConfig(
        remarks: String, address: String, port: String, id: String, encryption: String,
        network: String, streamSecurity: String, host: String, path: String, headerType: String,
        sni: String, fingerprint: String, alpn: String, allowInsecure: Boolean
    ): String = VlessConfigUtil.createAndSaveVlessConfig(
        remarks = remarks, address = address, port = port, id = id, encryption = encryption,
        network = network, security = streamSecurity, sni = sni, fingerprint = fingerprint,
        alpn = alpn, allowInsecure = allowInsecure, host = host, path = path, headerType = headerType
    )

    /** tunnelPath carries the same vmess_path as path; the util has one path field. */
    fun createAndSaveVmessConfig(
        remarks: String, address: String, port: String, id: String, security: String,
        network: String, headerType: String, host: String, path: String, tunnelPath: String,
        streamSecurity: String, sni: String, fingerprint: String, alpn: String, allowInsecure: Boolean
    ): String = VmessConfigUtil.createAndSaveVmessConfig(
        remarks = remarks, address = address, port = port, id = id, security = security,
        network = network, headerType = headerType, host = host, path = path.ifEmpty { tunnelPath },
        securityType = streamSecurity, sni = sni, fingerprint = fingerprint, alpn = alpn,
        allowInsecure = allowInsecure
    )

    /** tunnelPath carries the same ss_path as path; the util has one path field. */
    fun createAndSaveShadowsocksConfig(
        remarks: String, address: String, port: String, password: String, method: String,
        network: String, headerType: String, host: String, path: String, tunnelPath: String,
        streamSecurity: String, sni: String, fingerprint: String, alpn: String, allowInsecure: Boolean
    ): String = ShadowsocksConfigUtil.createAndSaveShadowsocksConfig(
        remarks = remarks, address = address, port = port, password = password, method = method,
        network = network, headerType = headerType, host = host, path = path.ifEmpty { tunnelPath },
        securityType = streamSecurity, sni = sni, fingerprint = fingerprint, alpn = alpn,
        allowInsecure = allowInsecure
    )

    fun createAndSaveTrojanConfig(
        remarks: String, address: String, port: String, password: String, network: String,
        streamSecurity: String, sni: String, fingerprint: String, alpn: String, allowInsecure: Boolean
    ): String = TrojanConfigUtil.createAndSaveTrojanConfig(
        remarks = remarks, address = address, port = port, password = password, network = network,
        securityType = streamSecurity, sni = sni, fingerprint = fingerprint, alpn = alpn,
        allowInsecure = allowInsecure
    )
}

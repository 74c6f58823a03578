/*
 * Models a saved server profile as a single mutable data class, which MmkvManager stores whole as
 * Gson JSON. Only configType is fixed at creation. create leaves every other field empty or null,
 * and the config utils fill them before saving. Because this is a data class, equality compares
 * every field, and MmkvManager relies on that to find an identical profile that is already saved.
 */
package com.belvetec.ang.dto

/**
 * One saved server: its protocol, its address and secret, and its stream and TLS settings, as the
 * config utils fill them.
 */
data class ProfileItem(
    val configType: EConfigType,
    var subscriptionId: String = "",
    var remarks: String = "",
    var server: String? = null,
    var serverPort: String? = null,
    var password: String? = null,
    var method: String? = null,
    var flow: String? = null,
    var network: String? = null,
    var headerType: String? = null,
    var host: String? = null,
    var path: String? = null,
    var seed: String? = null,
    var quicSecurity: String? = null,
    var quicKey: String? = null,
    var mode: String? = null,
    var serviceName: String? = null,
    var authority: String? = null,
    var xhttpMode: String? = null,
    var xhttpExtra: String? = null,
    var security: String? = null,
    var sni: String? = null,
    var alpn: String? = null,
    var fingerPrint: String? = null,
    var insecure: Boolean? = null,
    var publicKey: String? = null,
    var shortId: String? = null,
    var spiderX: String? = null,
    var mldsa65Verify: String? = null
) {
    companion object {
        fun create(configType: EConfigType): ProfileItem = ProfileItem(configType = configType)
    }
}

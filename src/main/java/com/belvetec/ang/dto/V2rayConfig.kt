/*
 * Gives the nested shape of an outbound list. Outbounds hold settings, settings hold vnext
 * servers, and each server holds users. MainActivity builds one object at each level for the
 * chosen profile, and port is 0 when none is given.
 */
package com.belvetec.ang.dto

/**
 * The part of a v2ray client config that RefConfigWriter reads: the first outbound's server and
 * user.
 */
data class V2rayConfig(
    val outbounds: List<OutboundBean>? = null
) {
    data class OutboundBean(
        val protocol: String,
        val settings: OutSettingsBean? = null
    )

    data class OutSettingsBean(
        val vnext: List<VnextBean>? = null
    )

    data class VnextBean(
        val address: String? = null,
        val port: Int = 0,
        val users: List<UsersBean>? = null
    )

    data class UsersBean(
        val id: String? = null,
        val alterId: Int? = null
    )
}

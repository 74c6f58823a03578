package com.belvetec.ang.dto

/**
 * What the node server says of a saved server beside its config: speeds, priority and real IP.
 */
data class ServerAffiliationInfo(
    var cnSpeed: Int = 0,
    var cnSpeedText: String = "",
    var speed: String = "",
    var priority: Int = 0,
    var realIp: String = ""
)

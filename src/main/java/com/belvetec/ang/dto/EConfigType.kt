/*
 * Names a profile's proxy protocol. Lowercased, the name becomes the protocol of the outbound
 * MainActivity writes.
 */
package com.belvetec.ang.dto

enum class EConfigType {
    VMESS,
    SHADOWSOCKS,
    VLESS,
    TROJAN
}

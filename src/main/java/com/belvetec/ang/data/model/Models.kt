/*
 * Holds the request and reply bodies that Gson maps for the account and server API.
 * @SerializedName maps snake_case JSON keys onto camelCase fields. Every other field uses its own
 * name as the key in both directions.
 */
package com.belvetec.ang.data.model

import com.google.gson.annotations.SerializedName

data class User(
    val id: String,
    val username: String,
    val email: String
)

/**
 * The four optional fields default to null, so a reply can be built from only success and message.
 */
data class AuthResponse(
    val success: Boolean,
    val message: String,
    val user: User? = null,
    val token: String? = null,
    val userId: String? = null,
    val reason: String? = null
)

data class LoginRequest(
    val username: String,
    val password: String,
    val imei: String
)

data class RegisterRequest(
    val username: String,
    val password: String,
    @SerializedName("verification_code") val verificationCode: String,
    val imei: String
)

/** The account API's login reply: one entry for a matching name and password, none otherwise. */
data class LoginResponse(
    val data: List<LoginUser>?
)

/**
 * is_vip and vip_time arrive as strings, not as a boolean and a date, and id may be absent.
 */
data class LoginUser(
    val id: Long?,
    val username: String,
    @SerializedName("is_vip") val isVip: String,
    @SerializedName("vip_time") val vipTime: String
)

data class VpnServer(
    val id: String,
    val name: String,
    val country: String,
    val city: String,
    val ip: String,
    val port: Int,
    val protocol: String,
    val ping: Int,
    val load: Int,
    val status: String
)

data class ServerListResponse(
    val success: Boolean,
    val message: String,
    val servers: List<VpnServer>
)

/**
 * The token travels in the body here as well as in the Authorization header that connectToServer
 * takes.
 */
data class ConnectionRequest(
    @SerializedName("server_id") val serverId: String,
    val token: String
)

/**
 * connectionId stays null unless the reply carries connection_id. disconnect later takes that
 * value as its path segment.
 */
data class ConnectionResponse(
    val success: Boolean,
    val message: String,
    @SerializedName("connection_id") val connectionId: String? = null
)

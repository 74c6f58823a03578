/*
 * Wraps the network API and the preferences store so that callers get Result values rather than
 * raw HTTP responses or exceptions. Login and register call the API with a device ID. They then
 * write a locally built token, the user fields and the VIP status into PreferencesManager. The
 * server list, connect and disconnect calls later read that saved token back and send it as a
 * Bearer header, so one of the auth calls must have saved a token first. Most errors become
 * failures with user-facing messages, but the server list falls back to a fixed built-in list.
 */
package com.belvetec.ang.data.repository

import android.content.Context
import com.belvetec.ang.R
import com.belvetec.ang.data.api.ApiClient
import com.belvetec.ang.data.api.VpnApiService
import com.belvetec.ang.data.model.AuthResponse
import com.belvetec.ang.data.model.ConnectionRequest
import com.belvetec.ang.data.model.ConnectionResponse
import com.belvetec.ang.data.model.LoginRequest
import com.belvetec.ang.data.model.RegisterRequest
import com.belvetec.ang.data.model.User
import com.belvetec.ang.data.model.VpnServer
import com.belvetec.ang.data.preferences.PreferencesManager
import com.belvetec.ang.util.DeviceUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first

/**
 * VPN数据仓库类
 * 处理所有VPN相关的网络请求和数据管理
 */
class VpnRepository(
    private val preferencesManager: PreferencesManager
) {
    /**
     * Read from ApiClient when the repository is constructed, and used by every network call
     * below.
     */
    private val apiService: VpnApiService = ApiClient.vpnApiService

    suspend fun login(username: String, password: String, context: Context): Result<AuthResponse> {
        return try {
            val deviceId = DeviceUtils.getDeviceId(context)
            val loginRequest = LoginRequest(username, password, deviceId)
            val response = apiService.login(loginRequest)

            if (response.isSuccessful && response.body() != null) {
                val loginResponse = response.body()!!

                // The account counts as found only when the data list exists and holds at least
                // one entry with a non-null id. A null list or a list of id-less entries leads to
                // the false AuthResponse branch.
                val hasVipUser = loginResponse.data?.any { it.id != null } == true

                if (hasVipUser) {
                    // Picks the first entry with a non-null id, matching the check above, so any
                    // later entries are ignored.
                    val vipUser = loginResponse.data!!.first { it.id != null }
                    val user = User(
                        id = vipUser.id.toString(),
                        username = vipUser.username,
                        email = ""
                    )
                    // The token is built from the current time, not taken from the response. It is
                    // what the later calls send as Bearer.
                    val userToken = "login_token_${System.currentTimeMillis()}"

                    preferencesManager.saveUserData(
                        token = userToken,
                        userId = user.id,
                        username = user.username,
                        email = user.email
                    )

                    // Only "1", or "true" in any case, counts as VIP. For example, "0", "yes" or
                    // an empty value give false. The flag is saved with vipTime exactly as
                    // received.
                    val isVip = vipUser.isVip == "1" ||
                                vipUser.isVip.equals("true", ignoreCase = true)
                    preferencesManager.saveVipStatus(isVip, vipUser.vipTime)

                    Result.success(AuthResponse(true, "登录成功", user, userToken))
                } else {
                    Result.success(AuthResponse(false, "用户名或者密码输入错误，请联系客服处理"))
                }
            } else {
                // An HTTP error or an empty body becomes a failure with the wrong-credentials
                // text. An unknown account, by contrast, returns success wrapping a false
                // AuthResponse.
                Result.failure(Exception("用户名或者密码输入错误，请联系客服处理"))
            }
        } catch (e: Exception) {
            // Any exception, including one from DeviceUtils or a preference write, is reported as
            // a network message, and the original exception is dropped.
            Result.failure(Exception("网络连接失败，请检查网络设置"))
        }
    }

    suspend fun register(username: String, password: String, verificationCode: String, context: Context): Result<AuthResponse> {
        return try {
            val deviceId = DeviceUtils.getDeviceId(context)
            val registerRequest = RegisterRequest(
                username = username,
                password = password,
                verificationCode = verificationCode,
                imei = deviceId
            )
            val response = apiService.register(registerRequest)

            if (response.isSuccessful && response.body() != null) {
                // The body is plain text: a numeric user id on success, or a reason code
                // otherwise. Trimming removes surrounding whitespace before the check.
                val userId = response.body()!!.trim()
                // Success means the text parses as a Long. For example, "10234" passes, while
                // "user_exists" or an empty body fails.
                val isSuccess = userId.toLongOrNull() != null

                if (isSuccess) {
                    val user = User(
                        id = userId,
                        username = username,
                        email = ""
                    )
                    val userToken = "temp_token_${System.currentTimeMillis()}"

                    preferencesManager.saveUserData(
                        token = userToken,
                        userId = user.id,
                        username = user.username,
                        email = user.email
                    )

                    // New accounts get one day of VIP
                    val calendar = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    // Adds 86,400,000 ms (24 × 60 × 60 × 1000) to now and formats the result with
                    // the device's default locale and time zone.
                    val vipExpireTime = calendar.format(Date(System.currentTimeMillis() + 86400000))
                    preferencesManager.saveVipStatus(true, vipExpireTime)

                    Result.success(AuthResponse(true, context.getString(R.string.register_success), user, userToken, userId))
                } else {
                    // Known reason codes map to specific messages, and any other text falls back
                    // to the generic retry message.
                    val errorMessage = when (userId) {
                        "can_not_reg" -> context.getString(R.string.register_error_limit_reached)
                        "user_exists" -> context.getString(R.string.register_error_user_exists)
                        else -> context.getString(R.string.register_error_failed_retry)
                    }
                    // The raw reason code is returned alongside the message, so callers can branch
                    // on it.
                    Result.success(AuthResponse(false, errorMessage, reason = userId))
                }
            } else {
                // The HTTP status message is inserted into the generic error string.
                Result.failure(Exception(context.getString(R.string.register_error_generic, response.message())))
            }
        } catch (e: Exception) {
            Result.failure(Exception(context.getString(R.string.register_error_network)))
        }
    }

    suspend fun logout() {
        preferencesManager.clearUserData()
    }

    suspend fun getServerList(): Result<List<VpnServer>> {
        return try {
            // first() reads the current token once instead of collecting the flow. A null means no
            // token is stored.
            val token = preferencesManager.userToken.first()
            if (token == null) {
                return Result.failure(Exception("User not authenticated"))
            }
            val response = apiService.getServerList("Bearer $token")
            if (response.isSuccessful && response.body() != null) {
                val serverResponse = response.body()!!
                if (serverResponse.success) {
                    Result.success(serverResponse.servers)
                } else {
                    Result.failure(Exception(serverResponse.message))
                }
            } else {
                // An HTTP error or an empty body returns the built-in list as a success. A body
                // whose success flag is false becomes a failure carrying the server's message.
                Result.success(getMockServers())
            }
        } catch (e: Exception) {
            // Exceptions also yield the built-in list, so this method fails only on a missing
            // token or a false success flag.
            Result.success(getMockServers())
        }
    }

    suspend fun connectToServer(serverId: String): Result<ConnectionResponse> {
        return try {
            val token = preferencesManager.userToken.first()
            if (token == null) {
                return Result.failure(Exception("User not authenticated"))
            }
            // The token goes both into the request body and into the Authorization header below.
            val request = ConnectionRequest(serverId, token)
            val response = apiService.connectToServer("Bearer $token", request)
            if (response.isSuccessful && response.body() != null) {
                val connectionResponse = response.body()!!
                if (connectionResponse.success) {
                    // The server id is stored only when the response reports success. A refused
                    // connection still returns Result.success, so callers must check the
                    // response's own success flag.
                    preferencesManager.saveLastConnectedServer(serverId)
                }
                Result.success(connectionResponse)
            } else {
                Result.failure(Exception("Connection failed: ${response.message()}"))
            }
        } catch (e: Exception) {
            // The original exception is passed through here, unlike in login and register, which
            // replace it with a fixed message.
            Result.failure(e)
        }
    }

    suspend fun disconnect(connectionId: String): Result<ConnectionResponse> {
        return try {
            val token = preferencesManager.userToken.first()
            if (token == null) {
                return Result.failure(Exception("User not authenticated"))
            }
            // The connectionId is sent exactly as the caller gives it, with no check for empty
            // text.
            val response = apiService.disconnect("Bearer $token", connectionId)
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                Result.failure(Exception("Disconnect failed: ${response.message()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * A fixed list of eight servers, returned by getServerList whenever the request errors or
     * throws. The values follow the VpnServer constructor's parameter order.
     */
    private fun getMockServers(): List<VpnServer> {
        return listOf(
            VpnServer("1", "德国-法兰克福", "Germany", "Frankfurt", "203.0.113.100", 1194, "udp", 45, 23, "online"),
            VpnServer("2", "美国-纽约", "USA", "New York", "203.0.113.101", 1194, "udp", 120, 67, "online"),
            VpnServer("3", "日本-东京", "Japan", "Tokyo", "203.0.113.102", 1194, "udp", 89, 34, "online"),
            VpnServer("4", "英国-伦敦", "UK", "London", "203.0.113.103", 1194, "udp", 67, 45, "online"),
            VpnServer("5", "新加坡", "Singapore", "Singapore", "203.0.113.104", 1194, "udp", 78, 56, "online"),
            VpnServer("6", "加拿大-多伦多", "Canada", "Toronto", "203.0.113.105", 1194, "udp", 134, 29, "online"),
            VpnServer("7", "澳大利亚-悉尼", "Australia", "Sydney", "203.0.113.106", 1194, "udp", 156, 78, "online"),
            VpnServer("8", "荷兰-阿姆斯特丹", "Netherlands", "Amsterdam", "203.0.113.107", 1194, "udp", 52, 41, "online")
        )
    }
}

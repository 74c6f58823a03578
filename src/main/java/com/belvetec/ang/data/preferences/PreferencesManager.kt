/*
 * Persists the login session, VIP status and VPN options in one Preferences DataStore file named
 * "settings". Each value is exposed as a Flow mapped from the store's data stream, and writes go
 * through suspend edit calls. saveUserData and clearUserData form a pair: the first sets the
 * session fields and a login timestamp, the second removes them and forces the login and VIP flags
 * to false. Because every flow maps the same stream, an edit to any key makes each of them re-run
 * its mapping. Missing keys read as false, 0 or null.
 */
package com.belvetec.ang.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Declared at top level so every PreferencesManager instance shares the single store for this
 * file.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class PreferencesManager(private val context: Context) {

    companion object {
        private val USER_TOKEN = stringPreferencesKey("user_token")
        private val USER_ID = stringPreferencesKey("user_id")
        private val USERNAME = stringPreferencesKey("username")
        private val USER_EMAIL = stringPreferencesKey("user_email")
        private val IS_LOGGED_IN = booleanPreferencesKey("is_logged_in")
        private val LAST_CONNECTED_SERVER = stringPreferencesKey("last_connected_server")
        private val AUTO_CONNECT = booleanPreferencesKey("auto_connect")
        private val KILL_SWITCH = booleanPreferencesKey("kill_switch")
        private val IS_VIP = booleanPreferencesKey("is_vip")
        /**
         * Kept exactly as the caller passes it; nothing in this class parses it.
         */
        private val VIP_EXPIRE_TIME = stringPreferencesKey("vip_time") // Expire date string
        private val LOGIN_TIME = longPreferencesKey("login_time") // App login timestamp for 24h expiry check
    }

    // User data
    val userToken: Flow<String?> = context.dataStore.data.map { it[USER_TOKEN] }
    val userId: Flow<String?> = context.dataStore.data.map { it[USER_ID] }
    val username: Flow<String?> = context.dataStore.data.map { it[USERNAME] }
    val userEmail: Flow<String?> = context.dataStore.data.map { it[USER_EMAIL] }
    val isLoggedIn: Flow<Boolean> = context.dataStore.data.map { it[IS_LOGGED_IN] ?: false }
    
    // VIP Data
    val isVip: Flow<Boolean> = context.dataStore.data.map { it[IS_VIP] ?: false }
    val vipExpireTime: Flow<String?> = context.dataStore.data.map { it[VIP_EXPIRE_TIME] }
    
    // Login time for 24h expiry check
    val loginTime: Flow<Long> = context.dataStore.data.map { it[LOGIN_TIME] ?: 0L }
    
    // Check if 24h passed since login
    val isLoginExpired: Flow<Boolean> = context.dataStore.data.map { prefs ->
        val loginTimeValue = prefs[LOGIN_TIME] ?: 0L
        // A zero stamp means none was saved, either before login or after clearUserData, so it
        // counts as not expired.
        if (loginTimeValue == 0L) return@map false
        // This runs only when the store emits, so the flow does not turn true by itself as time
        // passes. For example, a login at 1,000 ms checked at 86,401,001 ms gives a gap of
        // 86,400,001, which is over the 86,400,000 limit, so it is expired; a gap of exactly
        // 86,400,000 is not.
        val currentTime = System.currentTimeMillis()
        val twentyFourHours = 24 * 60 * 60 * 1000L
        currentTime - loginTimeValue > twentyFourHours
    }

    // VPN preferences
    val lastConnectedServer: Flow<String?> = context.dataStore.data.map { it[LAST_CONNECTED_SERVER] }
    val autoConnect: Flow<Boolean> = context.dataStore.data.map { it[AUTO_CONNECT] ?: false }
    val killSwitch: Flow<Boolean> = context.dataStore.data.map { it[KILL_SWITCH] ?: false }

    suspend fun saveUserData(token: String, userId: String, username: String, email: String) {
        // All six writes happen in one edit, so readers never see a half-saved session.
        context.dataStore.edit { prefs ->
            prefs[USER_TOKEN] = token
            prefs[USER_ID] = userId
            prefs[USERNAME] = username
            prefs[USER_EMAIL] = email
            prefs[IS_LOGGED_IN] = true
            prefs[LOGIN_TIME] = System.currentTimeMillis() // Save login timestamp
        }
    }

    suspend fun clearUserData() {
        context.dataStore.edit { prefs ->
            prefs.remove(USER_TOKEN)
            prefs.remove(USER_ID)
            prefs.remove(USERNAME)
            prefs.remove(USER_EMAIL)
            prefs.remove(VIP_EXPIRE_TIME)
            prefs.remove(LOGIN_TIME) // Clear login timestamp
            // The flags are set to false rather than removed. The last server, auto-connect and
            // kill-switch settings are left untouched, so they survive logout.
            prefs[IS_VIP] = false
            prefs[IS_LOGGED_IN] = false
        }
    }

    suspend fun saveLastConnectedServer(serverId: String) {
        context.dataStore.edit { prefs ->
            prefs[LAST_CONNECTED_SERVER] = serverId
        }
    }

    suspend fun setAutoConnect(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[AUTO_CONNECT] = enabled
        }
    }

    suspend fun setKillSwitch(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[KILL_SWITCH] = enabled
        }
    }

    // Writes the expire string even when isVip is false.
    suspend fun saveVipStatus(isVip: Boolean, vipTime: String) {
        context.dataStore.edit { prefs ->
            prefs[IS_VIP] = isVip
            prefs[VIP_EXPIRE_TIME] = vipTime
        }
    }
}

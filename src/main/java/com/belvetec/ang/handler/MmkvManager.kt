/*
 * Keeps four MMKV stores apart by ID. The ordered GUID list is one JSON array under a single key
 * in MAIN. Each profile and each affiliation record is JSON under its GUID, and settings are plain
 * ints. encodeServerConfig keeps the profiles and the list in step: it writes the profile first
 * and appends its GUID only if the list lacks it. The decoders give null, or an empty list, for a
 * blank GUID or a missing key.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.ServerAffiliationInfo
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV
import java.util.UUID

/**
 * MMKV 存储：按 GUID 保存的节点配置（及其有序列表）、节点附属信息和设置项。
 * Each call opens its store anew, so MMKV.initialize must have run before the first call.
 */
object MmkvManager {
    private const val KEY_SERVER_LIST = "ANG_CONFIGS"

    private val mainStorage get() = MMKV.mmkvWithID("MAIN")
    private val profileStorage get() = MMKV.mmkvWithID("PROFILE_FULL_CONFIG")
    private val serverAffStorage get() = MMKV.mmkvWithID("SERVER_AFF")
    private val settingsStorage get() = MMKV.mmkvWithID("SETTING")
    private val gson = Gson()

    fun decodeServerList(): MutableList<String> {
        val json = mainStorage.decodeString(KEY_SERVER_LIST) ?: return mutableListOf()
        // The TypeToken keeps the element type, so the array comes back as MutableList<String>.
        // The list is freshly parsed, and changing it does not touch storage until it is encoded
        // again.
        return gson.fromJson(json, object : TypeToken<MutableList<String>>() {}.type)
    }

    fun decodeServerConfig(guid: String): ProfileItem? {
        if (guid.isBlank()) return null
        val json = profileStorage.decodeString(guid) ?: return null
        return gson.fromJson(json, ProfileItem::class.java)
    }

    /**
     * Saves the config under guid and returns that GUID. With a blank guid, a config equal to one
     * already saved keeps that one's GUID, and any other gets a new GUID, appended to the server list.
     */
    fun encodeServerConfig(guid: String, config: ProfileItem): String {
        val serverList = decodeServerList()
        val key = guid.ifBlank {
            // Each listed profile is decoded for this comparison, so the cost grows with the
            // list's length. Example: a config equal to the saved entry ab12 returns ab12 and
            // rewrites it. Any other config gets a UUID whose 36 characters lose their 4 dashes,
            // leaving 32.
            serverList.firstOrNull { decodeServerConfig(it) == config } ?: UUID.randomUUID().toString().replace("-", "")
        }
        profileStorage.encode(key, gson.toJson(config))
        if (!serverList.contains(key)) {
            serverList.add(key)
            mainStorage.encode(KEY_SERVER_LIST, gson.toJson(serverList))
        }
        return key
    }

    fun decodeServerAffiliationInfo(guid: String): ServerAffiliationInfo? {
        if (guid.isBlank()) return null
        val json = serverAffStorage.decodeString(guid) ?: return null
        return gson.fromJson(json, ServerAffiliationInfo::class.java)
    }

    fun encodeServerAffiliationInfo(guid: String, aff: ServerAffiliationInfo) {
        // A blank guid writes nothing, which matches decodeServerAffiliationInfo reading nothing
        // for one.
        if (guid.isBlank()) return
        serverAffStorage.encode(guid, gson.toJson(aff))
    }

    /**
     * defaultValue is returned when the key was never written.
     */
    fun decodeSettingsInt(key: String, defaultValue: Int): Int = settingsStorage.decodeInt(key, defaultValue)

    fun encodeSettings(key: String, value: Int): Boolean = settingsStorage.encode(key, value)
}

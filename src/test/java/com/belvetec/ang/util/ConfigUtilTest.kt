/*
 * Checks the three profile builders. Each must trim its input, fill protocol defaults and save the
 * profile in MMKV under a new GUID, appended to the server list in call order. Any bad argument
 * must throw IllegalArgumentException before anything is saved, so the list stays empty. Both
 * tests read the whole list, so they rely on each Robolectric test starting with empty storage.
 */
package com.belvetec.ang.util

import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.handler.MmkvManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigUtilTest {

    @Test
    fun eachUtilSavesItsProfileUnderANewGuid() {
        // Remarks and port are passed with spaces to check trimming; VLESS must default its method
        // to none and store the uuid as password.
        val vless = VlessConfigUtil.createAndSaveVlessConfig(" JP ", "1.2.3.4", " 443 ", "uuid-1", security = "tls", sni = "a.example", allowInsecure = true)
        // No method is passed here, so VMess must fall back to auto.
        val vmess = VmessConfigUtil.createAndSaveVmessConfig("US", "5.6.7.8", "8443", "uuid-2", network = "ws", path = "/ws", securityType = "tls")
        val ss = ShadowsocksConfigUtil.createAndSaveShadowsocksConfig("DE", "9.9.9.9", "8388", "pw", method = "aes-256-gcm")
        assertEquals(listOf(vless, vmess, ss), MmkvManager.decodeServerList())

        val v = MmkvManager.decodeServerConfig(vless)!!
        assertEquals(EConfigType.VLESS, v.configType)
        assertEquals(listOf("JP", "1.2.3.4", "443", "uuid-1", "none", "tls", "a.example"),
            listOf(v.remarks, v.server, v.serverPort, v.password, v.method, v.security, v.sni))
        // allowInsecure=true must be saved in the insecure field.
        assertTrue(v.insecure!!)
        val m = MmkvManager.decodeServerConfig(vmess)!!
        assertEquals(listOf(EConfigType.VMESS, "uuid-2", "auto", "ws", "/ws", "tls"),
            listOf(m.configType, m.password, m.method, m.network, m.path, m.security))
        val s = MmkvManager.decodeServerConfig(ss)!!
        assertEquals(listOf(EConfigType.SHADOWSOCKS, "pw", "aes-256-gcm", "8388"),
            listOf(s.configType, s.password, s.method, s.serverPort))
    }

    @Test
    fun badInputThrowsBeforeAnythingIsSaved() {
        // One case per check: blank remarks, port 0, blank server, non-numeric port, blank id,
        // blank password and blank method.
        val bad = listOf(
            { VlessConfigUtil.createAndSaveVlessConfig("", "1.2.3.4", "443", "id") },
            { VlessConfigUtil.createAndSaveVlessConfig("a", "1.2.3.4", "0", "id") },
            { VmessConfigUtil.createAndSaveVmessConfig("a", "", "443", "id") },
            { VmessConfigUtil.createAndSaveVmessConfig("a", "1.2.3.4", "port", "id") },
            { VmessConfigUtil.createAndSaveVmessConfig("a", "1.2.3.4", "443", "") },
            { ShadowsocksConfigUtil.createAndSaveShadowsocksConfig("a", "1.2.3.4", "443", "") },
            { ShadowsocksConfigUtil.createAndSaveShadowsocksConfig("a", "1.2.3.4", "443", "pw", method = "") }
        )
        for (call in bad) {
            assertThrows(IllegalArgumentException::class.java) { call() }
        }
        // None of the failed calls may have appended a GUID, which proves validation runs before
        // saving.
        assertEquals(emptyList<String>(), MmkvManager.decodeServerList())
    }
}

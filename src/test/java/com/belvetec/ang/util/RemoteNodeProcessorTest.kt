/*
 * Feeds RemoteNodeProcessor a JSON array of five nodes and checks what it stores in MMKV. The four
 * complete nodes must become profiles of their protocol, in input order. Each gets affiliation
 * info holding speeds, priority and the real IP. Importing the same nodes again must update that
 * info in place rather than add new GUIDs.
 */
package com.belvetec.ang.util

import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteNodeProcessorTest {

    /**
     * The last node has no port, so it is the one skipped. The vmess node has no guojia, so its
     * remarks come from its id.
     */
    private val nodes = """[
        {"type_name":"vless","ip":"1.1.1.1","port":"443","vless_id":"uuid-a","guojia":"JP","priority":1,
         "cn_speed":"120","speed":"5MB/s","real_ip":"10.0.0.1","vless_security":"tls","sni":"a.example"},
        {"type_name":"vmess","ip":"2.2.2.2","port":"8443","vmess_id":"uuid-b","id":17,"priority":2,
         "cn_speed":"fast","vmess_tls":"tls","vmess_host":"h.example","vmess_net":"ws","vmess_path":"/p"},
        {"type_name":"ss","ip":"3.3.3.3","port":"8388","ss_password":"pw","ss_method":"aes-256-gcm","guojia":"DE"},
        {"type_name":"trojan","ip":"5.5.5.5","port":"443","trojan_password":"tpw","guojia":"SG",
         "sni":"t.example","fingerprint":"chrome","alpn":"h2","allowInsecure":true},
        {"type_name":"vless","ip":"4.4.4.4","vless_id":"uuid-d","guojia":"US"}
    ]"""

    @Test
    fun importsCompleteNodesWithTheirAffiliationInfo() {
        // Only created, not resumed, since it serves just as the context passed to
        // processRemoteNodes.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        // Profiles may already exist, so only GUIDs added after this count are compared.
        val before = MmkvManager.decodeServerList().size

        assertEquals(4, RemoteNodeProcessor.processRemoteNodes(activity, nodes))

        val guids = MmkvManager.decodeServerList().drop(before)
        val saved = guids.map { MmkvManager.decodeServerConfig(it)!! }
        assertEquals(listOf(EConfigType.VLESS, EConfigType.VMESS, EConfigType.SHADOWSOCKS, EConfigType.TROJAN), saved.map { it.configType })
        // Priority 1 and 2 nodes get different bracketed prefixes, and nodes without priority get
        // none. The node without guojia is named Node- plus its id, 17.
        assertEquals(listOf("【增强】JP", "【超强】Node-17", "DE", "SG"), saved.map { it.remarks })
        assertEquals(listOf("uuid-a", "uuid-b", "pw", "tpw"), saved.map { it.password })
        // Trojan must get tls although its JSON names none, while the vmess node's vmess_tls must
        // not appear in security.
        assertEquals(listOf("tls", "", "", "tls"), saved.map { it.security })
        assertEquals(listOf("a.example", "", "", "t.example"), saved.map { it.sni })
        assertEquals("aes-256-gcm", saved[2].method)
        assertEquals("/p", saved[1].path)
        val trojan = saved[3]
        // Trojan fields must be copied as given, with network defaulting to tcp.
        assertEquals(listOf("5.5.5.5", "443", "tcp", "chrome", "h2"),
            listOf(trojan.server, trojan.serverPort, trojan.network, trojan.fingerPrint, trojan.alpn))
        assertEquals(true, trojan.insecure)

        val aff = guids.map { MmkvManager.decodeServerAffiliationInfo(it)!! }
        // cnSpeed is cn_speed parsed as a number, and 0 when it is non-numeric like fast or
        // absent; cnSpeedText keeps the raw text.
        assertEquals(listOf(120, 0, 0, 0), aff.map { it.cnSpeed })
        assertEquals(listOf("120", "fast", "", ""), aff.map { it.cnSpeedText })
        assertEquals(listOf("5MB/s", "", "", ""), aff.map { it.speed })
        // A missing priority is stored as 0.
        assertEquals(listOf(1, 2, 0, 0), aff.map { it.priority })
        assertEquals("10.0.0.1", aff[0].realIp)

        // Imported again, each node keeps its GUID; new speeds are saved, but a cn_speed of 0 keeps the old one.
        assertEquals(4, RemoteNodeProcessor.processRemoteNodes(activity, nodes.replace("\"120\"", "\"0\"").replace("5MB/s", "9MB/s")))
        // The same GUIDs in the same order show that nodes are matched to their existing profiles,
        // not appended.
        assertEquals(guids, MmkvManager.decodeServerList().drop(before))
        val again = MmkvManager.decodeServerAffiliationInfo(guids[0])!!
        // cnSpeed must stay 120, while cnSpeedText takes the new 0 and speed takes 9MB/s.
        assertEquals(listOf("120", "0", "9MB/s"), listOf(again.cnSpeed.toString(), again.cnSpeedText, again.speed))
    }
}

/*
 * Tests MainActivity with the stub servers running. The server list must fill with the eight nodes
 * from the node server, and a country search must relist them without duplicates. Clicking a node
 * writes its config.json to both internal and external files, and the routing spinner rewrites
 * that file without a routing block. Subscribing must fail quietly without Play billing, and
 * logout must return to login. Field order matters: the stub starts before the activity is built,
 * so the activity's first node load already reaches it.
 */
package com.belvetec.ang.ui

import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.belvetec.ang.R
import com.belvetec.ang.data.preferences.PreferencesManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.waitFor
import java.io.File
import java.nio.file.Path
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val prefs = PreferencesManager(RuntimeEnvironment.getApplication())
    private val stubs = StubServers.start(Path.of("stubs"))
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val servers = activity.requireViewById<ListView>(R.id.lv_servers)

    @After
    fun stopStubs() {
        stubs.stop()
    }

    /**
     * takeIf yields null for any other count, so waitFor keeps polling until the list holds
     * exactly count rows.
     */
    private fun waitForServers(count: Int) = waitFor { servers.count.takeIf { it == count } }

    @Test
    fun opensWithImportedServersAndACountrySearchListsEachNodeOnce() {
        waitForServers(8)
        val first = servers.adapter.getItem(0)
        // Rows are display strings of country code and speed; the first node carries no prefix.
        assertEquals("JP  12MB/s", first)
        activity.requireViewById<EditText>(R.id.et_country).setText("SG")
        activity.requireViewById<Button>(R.id.btn_search).performClick()
        // Listing again makes new item strings; the SG nodes found are already listed.
        waitFor { servers.adapter.getItem(0).takeIf { it !== first } }
        assertEquals(8, servers.count)
        // The SG node keeps its place and its bracketed prefix after the search.
        assertEquals("【增强】SG  11MB/s", servers.adapter.getItem(6))
    }

    @Test
    fun routingModeChoosesTheTemplateOfTheChosenServersConfigJson() {
        waitForServers(8)
        // Clicking row 0 selects that node; its config.json must hold the node's address, port and
        // id from the stub data plus a routing section.
        servers.performItemClick(servers, 0, 0)
        val config = File(activity.filesDir, "config.json")
        val web = config.readText()
        for (field in listOf("\"address\": \"198.51.100.21\"", "\"port\": 443", "\"id\": \"6f1c2a0e-2b8d-4a3f-9c41-0d6a1e5b7c01\"", "\"routing\"")) {
            assertTrue(field, web.contains(field))
        }
        // The external files dir must receive the same text as the internal copy.
        assertEquals(web, File(activity.getExternalFilesDir(null), "config.json").readText())

        val spinner = activity.requireViewById<Spinner>(R.id.spinner_routing)
        // Index 1 is the proxy-all mode. Its choice lands in MMKV as pref_cur_routing_index
        // asynchronously, so the test waits for it before reading the file again.
        spinner.setSelection(1)
        waitFor { MmkvManager.decodeSettingsInt("pref_cur_routing_index", 0).takeIf { it == 1 } }
        assertEquals("Proxy all traffic", (spinner.selectedView as TextView).text)
        val all = config.readText()
        assertTrue(all.contains("\"address\": \"198.51.100.21\""))
        // Proxy-all keeps the same server but drops the routing section entirely.
        assertFalse(all.contains("\"routing\""))
    }

    @Test
    fun subscribeAsksBillingAndLogoutReturnsToLogin() = runBlocking {
        prefs.saveUserData("tok", "1", "kim", "")
        activity.requireViewById<Button>(R.id.btn_subscribe).performClick()
        // Under Robolectric the billing product query fails and BillingManager logs it. Waiting
        // for that log shows the subscribe path ran, and the user must stay non-VIP.
        waitFor { ShadowLog.getLogsForTag("BillingManager").firstOrNull { it.msg.startsWith("QueryProductDetails failed") } }
        assertFalse(prefs.isVip.first())

        activity.requireViewById<Button>(R.id.btn_logout).performClick()
        // Logout must start LoginActivity and clear both the token and the logged-in flag.
        assertEquals(LoginActivity::class.java.name, waitFor { shadowOf(activity).nextStartedActivity }.component?.className)
        assertNull(prefs.userToken.first())
        assertFalse(prefs.isLoggedIn.first())
    }
}

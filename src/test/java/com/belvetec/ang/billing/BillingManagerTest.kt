/*
 * Tests BillingManager under Robolectric against a local HTTPS server that queues each JSON body
 * it receives. One test feeds an OK purchase update, then checks the request fields, the dialog
 * shown and the VIP state saved to preferences. One checks that the test send falls back to the
 * stored username with an empty token. One checks that a subscription query answers with an empty
 * list and the billing client's disconnected code.
 */
package com.belvetec.ang.billing

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.belvetec.ang.data.preferences.PreferencesManager
import com.belvetec.ang.ui.MainActivity
import com.belvetec.ang.waitFor
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import stubs.StubServers

/** Runs its own server for the verify URL, so that it can answer as a paid subscription. */
@RunWith(RobolectricTestRunner::class)
class BillingManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = PreferencesManager(context)
    private val requests = LinkedBlockingQueue<JSONObject>()
    /**
     * Binds loopback port 443 with the TLS context that StubServers builds from the stubs
     * directory, so HTTPS requests to this host on the default port reach it.
     */
    private val verifyServer = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(StubServers.tls(Path.of("stubs")))
        createContext("/iap/google/verify") { ex ->
            requests.add(JSONObject(ex.requestBody.readBytes().decodeToString()))
            // Every request gets the same active VIP reply, whatever it carried.
            val reply = """{"isVip":true,"state":"SUBSCRIPTION_STATE_ACTIVE","vip_time":"2027-12-15 00:00:00"}""".toByteArray()
            ex.sendResponseHeaders(200, reply.size.toLong())
            ex.responseBody.use { it.write(reply) }
        }
        start()
    }

    @After
    fun stopServer() {
        // Stopping the server after each test frees port 443 for the next test's server.
        verifyServer.stop(0)
    }

    @Test
    fun activePurchaseIsVerifiedSavedAsVipAndAnnounced() = runBlocking {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        BillingManager.initialize(context)
        BillingManager.launchSubscriptionPurchase(activity, "vip_year")
        BillingManager.setUsername("alice")
        // VIP is set false first, so the assertions below can pass only through the verify reply.
        prefs.saveVipStatus(false, "")
        val purchase = Purchase("""{"productId":"vip_year","purchaseToken":"tok-1","purchaseState":1,"acknowledged":true}""", "sig")

        BillingManager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), mutableListOf(purchase))

        // Waits up to 10 seconds for the verify request. A null result fails at the non-null
        // assertion instead of hanging.
        val sent = requests.poll(10, TimeUnit.SECONDS)!!
        assertEquals(listOf("tok-1", "vip_year", "alice"), listOf(sent.getString("purchaseToken"), sent.getString("subscriptionId"), sent.getString("username")))
        // Idles the main looper until a dialog appears, then reads the saved VIP state.
        waitFor { ShadowDialog.getLatestDialog() }
        assertTrue(prefs.isVip.first())
        assertEquals("2027-12-15 00:00:00", prefs.vipExpireTime.first())
    }

    @Test
    fun testSendPostsTheStoredUsernameWithAnEmptyToken() = runBlocking {
        BillingManager.initialize(context)
        // With no username set, the send must take the username from the user data saved on the
        // next line, passed as its third argument.
        BillingManager.setUsername(null)
        prefs.saveUserData("tok", "9", "carol", "")

        BillingManager.sendUsernameForTest()

        val sent = requests.poll(10, TimeUnit.SECONDS)!!
        // The token sent is empty even though the saved user data holds one.
        assertEquals(listOf("", "carol"), listOf(sent.getString("purchaseToken"), sent.getString("username")))
    }

    @Test
    fun subscriptionQueryAnswersWithBillingsResult() {
        BillingManager.initialize(context)
        var answer: BillingResult? = null
        // The callback may arrive on another thread, so answer is read through waitFor.
        BillingManager.queryActiveSubscriptions { result, purchases ->
            assertTrue(purchases.isEmpty())
            answer = result
        }
        // The expected code is SERVICE_DISCONNECTED, the billing client's own result passed
        // through unchanged.
        assertEquals(BillingResponseCode.SERVICE_DISCONNECTED, waitFor { answer }.responseCode)
    }
}

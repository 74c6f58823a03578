/*
 * Sells subscriptions through Google Play Billing and reports each purchase to a verification
 * endpoint. initialize builds the single client and connects it. launchSubscriptionPurchase looks
 * up product details, picks an offer, starts the billing flow and remembers the activity. Play
 * then calls onPurchasesUpdated, which acknowledges the purchase and posts its token on a
 * background thread together with a username taken from memory or preferences. If the server
 * answers with success and a VIP or active state, the code saves VIP status locally and shows a
 * success dialog. initialize must run first, or the billing calls return without doing anything.
 */
package com.belvetec.ang.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.belvetec.ang.R
import com.belvetec.ang.data.preferences.PreferencesManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The object itself is the PurchasesUpdatedListener set in initialize, so this one instance
 * receives purchase updates for the whole process.
 */
object BillingManager : PurchasesUpdatedListener {

    /**
     * Both the real verification and sendUsernameForTest post to this endpoint.
     */
    private const val VERIFY_URL = "https://api.example/iap/google/verify"

    /**
     * Stays null until initialize runs. Every billing method returns early while it is null.
     */
    private var billingClient: BillingClient? = null
    /**
     * Marked volatile because setUsername writes it on a caller thread while sender threads read
     * it.
     */
    @Volatile
    private var cachedUsername: String? = null
    /**
     * Set by launchSubscriptionPurchase and read later on a sender thread to host the dialog. It
     * keeps the last activity until the next launch replaces it.
     */
    @Volatile
    private var lastActivity: Activity? = null
    /**
     * Holds the application context, not an activity. It is used for preferences and for the
     * fallback toast.
     */
    internal var appContext: Context? = null

    fun initialize(context: Context) {
        // A client that exists but is not ready is replaced by a newly built one rather than
        // reconnected.
        if (billingClient?.isReady == true) return
        appContext = context.applicationContext
        billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .enableAutoServiceReconnection()
            .setListener(this)
            .build()

        // The setup result is only logged. Callers can check readiness through isConnected.
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    Log.d("BillingManager", "Billing setup finished: OK")
                } else {
                    Log.w("BillingManager", "Billing setup failed: ${billingResult.responseCode}")
                }
            }

            // Nothing reconnects here by hand, because the builder turned on automatic service
            // reconnection.
            override fun onBillingServiceDisconnected() {
                Log.w("BillingManager", "Billing service disconnected")
            }
        })
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        Log.d("BillingManager", "onPurchasesUpdated: ${billingResult.responseCode}")
        // Other response codes, such as a user cancel, and a null purchase list are only logged.
        if (billingResult.responseCode == BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                Log.d("BillingManager", "purchaseToken: ${purchase.purchaseToken}, products: ${purchase.products}")
                // 确认订阅
                if (!purchase.isAcknowledged) {
                    // Acknowledgement runs asynchronously. The verify request below is sent
                    // anyway, for both new and already acknowledged purchases.
                    acknowledgePurchase(purchase.purchaseToken)
                }
                // 发送 purchaseToken 到服务端
                // subscriptionId 取購買的 productId
                val packageName = "com.example.app"
                // Uses the purchase's first product ID and falls back to a fixed ID when the
                // product list is empty.
                val subscriptionId = purchase.products.firstOrNull() ?: "example_subscription"
                sendPurchaseTokenToServer(packageName, subscriptionId, purchase.purchaseToken)
            }
        }
    }

    fun isConnected(): Boolean = billingClient?.isReady == true

    fun queryActiveSubscriptions(onResult: (BillingResult, List<Purchase>) -> Unit) {
        // With no client, onResult is never invoked, so a caller waiting on it gets no answer.
        val client = billingClient ?: return
        client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        ) { result, purchases -> onResult(result, purchases) }
    }

    fun launchSubscriptionPurchase(activity: Activity, productId: String) {
        // 记录最近的 Activity 以便在成功时展示弹窗
        lastActivity = activity
        // The activity was recorded before this check, so it is remembered even when the call
        // returns here.
        val client = billingClient ?: return
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(listOf(product))
            .build()

        client.queryProductDetailsAsync(params) { billingResult, queryResult ->
            val productDetailsList = queryResult.productDetailsList
            if (billingResult.responseCode == BillingResponseCode.OK && productDetailsList.isNotEmpty()) {
                // Only one product was requested, so only the first details entry is used.
                val details = productDetailsList.first()
                // 选择可用的 offerToken（优先年度，其次任意）
                val offersList = details.subscriptionOfferDetails ?: emptyList()
                // Prefers an offer that has an infinitely recurring one-year phase. For example,
                // offers [monthly, yearly] pick yearly, offers [monthly] pick monthly, and an
                // empty list gives null, so the code logs and returns.
                val chosenOffer = offersList.firstOrNull { offer ->
                    offer.pricingPhases.pricingPhaseList.any { ph ->
                        ph.billingPeriod == "P1Y" && ph.recurrenceMode == ProductDetails.RecurrenceMode.INFINITE_RECURRING
                    }
                } ?: offersList.firstOrNull()

                val offerToken = chosenOffer?.offerToken
                if (offerToken == null) {
                    Log.w("BillingManager", "No valid offer token for product: $productId")
                    return@queryProductDetailsAsync
                }

                val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(details)
                    .setOfferToken(offerToken)
                    .build()
                val flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(listOf(productParams))
                    .build()
                // Only the launch status is logged. The purchase outcome arrives later through
                // onPurchasesUpdated.
                val result = client.launchBillingFlow(activity, flowParams)
                Log.d("BillingManager", "launchBillingFlow: ${result.responseCode}")
            } else {
                Log.w("BillingManager", "QueryProductDetails failed: ${billingResult.responseCode}")
            }
        }
    }

    private fun acknowledgePurchase(purchaseToken: String) {
        val client = billingClient ?: return
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        // The acknowledgement result is only logged, and nothing retries it.
        client.acknowledgePurchase(params) { result ->
            Log.d("BillingManager", "acknowledgePurchase: ${result.responseCode}")
        }
    }

    /**
     * 测试用：仅发送 username（purchaseToken 留空），用于验证请求通路没问题。
     */
    fun sendUsernameForTest() {
        val url = VERIFY_URL
        val client = OkHttpClient()
        val mediaType = "application/json; charset=utf-8".toMediaType()
        // Runs on a new thread because execute blocks. The username wait here polls every 200 ms
        // for up to 2 seconds.
        Thread {
            try {
                val username = waitForUsername(maxWaitMs = 2_000, stepMs = 200)
                if (username.isNullOrBlank()) {
                    Log.w("BillingManager", "sendUsernameForTest: username empty, still sending")
                }
                val json = JSONObject()
                    .put("packageName", "com.example.app")
                    .put("subscriptionId", "example_subscription")
                    .put("purchaseToken", "")
                    .put("username", username ?: "")
                    .toString()
                val body = json.toRequestBody(mediaType)
                val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .build()
                // A synchronous call on this background thread. Any network or parse exception
                // ends up in the catch below.
                val response = client.newCall(request).execute()
                val respBody = response.body?.string()
                Log.d("BillingManager", "sendUsernameForTest response code=${response.code}, body=${respBody ?: "<empty>"}")
            } catch (e: Exception) {
                Log.e("BillingManager", "sendUsernameForTest failed: ${e.message}", e)
            }
        }.start()
    }

    private fun sendPurchaseTokenToServer(packageName: String, subscriptionId: String, purchaseToken: String) {
        // 在后台线程发送 JSON 请求
        val url = VERIFY_URL
        val client = OkHttpClient()
        val mediaType = "application/json; charset=utf-8".toMediaType()
        Thread {
            try {
                // 最大等待 5 秒，轮询耐用存储直到用户名可用，超时则发送空 username
                val username = waitForUsername(maxWaitMs = 5000, stepMs = 300)
                if (username.isNullOrBlank()) {
                    Log.w("BillingManager", "username empty, still sending verify request for token=$purchaseToken")
                }
                val json = JSONObject()
                    .put("packageName", packageName)
                    .put("subscriptionId", subscriptionId)
                    .put("purchaseToken", purchaseToken)
                    .put("username", username ?: "")
                    .toString()
                val body = json.toRequestBody(mediaType)
                val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .build()
                val response = client.newCall(request).execute()
                val respBody = response.body?.string()
                Log.d("BillingManager", "verify response code=${response.code}, body=${respBody ?: "<empty>"}")

                // 订阅成功弹窗：仅在服务端返回 isVip 或 state==SUBSCRIPTION_STATE_ACTIVE 时触发
                try {
                    // A missing body is parsed as an empty object, so isVip defaults to false and
                    // state to empty, and no dialog appears.
                    val bodyStr = respBody ?: "{}"
                    val jo = org.json.JSONObject(bodyStr)
                    val isVip = jo.optBoolean("isVip", false)
                    val state = jo.optString("state", "")
                    val vipTime = jo.optString("vip_time", "")
                    val shouldNotify = isVip || state == "SUBSCRIPTION_STATE_ACTIVE"
                    // Needs both a 2xx status and either the VIP flag or the active state.
                    if (response.isSuccessful && shouldNotify) {
                        // 本地写入 VIP 状态与到期时间
                        if (vipTime.isNotBlank()) {
                            try {
                                val ctx = appContext
                                if (ctx != null) {
                                    // runBlocking holds this sender thread until the preferences
                                    // write finishes.
                                    kotlinx.coroutines.runBlocking {
                                        PreferencesManager(ctx).saveVipStatus(true, vipTime)
                                    }
                                    Log.d("BillingManager", "VIP updated locally, vip_time=$vipTime")
                                }
                            } catch (e: Exception) {
                                // The save failure is caught on its own here, so the dialog below
                                // still appears.
                                Log.w("BillingManager", "saveVipStatus failed: ${e.message}")
                            }
                        }
                        showSubscriptionSuccessDialog()
                    }
                } catch (_: Exception) {
                    // A body that is not JSON only logs, and the dialog is skipped.
                    Log.w("BillingManager", "Failed to parse verify response for success dialog")
                }
            } catch (e: Exception) {
                Log.e("BillingManager", "verify request failed: ${e.message}", e)
            }
        }.start()
    }

    private fun showSubscriptionSuccessDialog() {
        // Uses whichever activity the last launch recorded. If building the dialog throws, it
        // falls back to a toast.
        val activity = lastActivity
        if (activity != null) {
            activity.runOnUiThread {
                try {
                    AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.subscribe_success_title))
                        .setMessage(activity.getString(R.string.subscribe_success_msg))
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                } catch (e: Exception) {
                    Toast.makeText(activity.applicationContext, activity.getString(R.string.subscribe_success_msg), Toast.LENGTH_LONG).show()
                }
            }
        } else {
            // Used when no purchase flow was launched in this process, so there is no activity to
            // host a dialog.
            val ctx = appContext
            Toast.makeText(ctx, ctx?.getString(R.string.subscribe_success_msg), Toast.LENGTH_LONG).show()
        }
    }

    /**
 * 由应用在获取到用户名后调用，供发送订阅校验请求使用。
 */
fun setUsername(username: String?) {
    // Null or blank is allowed. Lookups then fall back to the stored preferences username.
    cachedUsername = username
}

/**
 * Checks the memory cache first, then reads the first value of the preferences username flow.
 * Blank results become null, and it returns null when no context is set.
 */
private fun resolveUsernameOnce(): String? {
    // 先用内存缓存
    val mem = cachedUsername
    if (!mem.isNullOrBlank()) return mem
    // Blocks the calling thread. It is only reached from the background sender threads.
    return runBlocking {
        val ctx = appContext ?: return@runBlocking null
        val prefs = PreferencesManager(ctx)
        prefs.username.first()
    }.takeIf { !it.isNullOrBlank() }
}

/**
 * Sums the step sizes rather than measuring time, so slow preference reads make the real wait
 * longer.
 */
private fun waitForUsername(maxWaitMs: Int = 5000, stepMs: Int = 300): String? {
    var elapsed = 0
    var value = resolveUsernameOnce()
    while (value.isNullOrBlank() && elapsed < maxWaitMs) {
        try {
            Thread.sleep(stepMs.toLong())
        } catch (_: InterruptedException) {
            // An interrupt ends the wait early and returns the last value, which is still null or
            // blank.
            break
        }
        elapsed += stepMs
        value = resolveUsernameOnce()
    }
    return value
}
}

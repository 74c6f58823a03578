/*
 * Drives LoginActivity under Robolectric against the stub servers, which each test instance starts
 * and @After stops. A wrong password must toast the error text and leave no session, while the
 * right one must open MainActivity and store the user as VIP. A saved login younger than a day
 * skips the screen, and an older one keeps it. The policy and register links must fire a view
 * intent for the policy URL and open RegisterActivity. Accounts are created with
 * VpnRepository.register first, since the stub keeps accounts only in memory.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import com.belvetec.ang.R
import com.belvetec.ang.data.preferences.PreferencesManager
import com.belvetec.ang.data.preferences.dataStore
import com.belvetec.ang.data.repository.VpnRepository
import com.belvetec.ang.waitFor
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
import org.robolectric.shadows.ShadowToast
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferencesManager(app)
    /**
     * Started in a field, so JUnit's new instance per test gives every test a fresh stub with no
     * accounts.
     */
    private val stubs = StubServers.start(Path.of("stubs"))

    @After
    fun stopStubs() {
        stubs.stop()
    }

    /**
     * setup() takes the activity through create, start and resume, so any redirect made while it
     * opens has already been requested when get() returns.
     */
    private fun launch() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    @Test
    fun wrongPasswordShowsTheMessageAndTheRightOneOpensMain() = runBlocking {
        // The stub gives a new account one day of VIP, which the final isVip check relies on.
        // Clearing afterwards leaves no session, so the login screen stays open.
        VpnRepository(prefs).register("dora", "secret1", "12345", app)
        prefs.clearUserData()
        val activity = launch()
        activity.requireViewById<EditText>(R.id.et_username).setText("dora")
        activity.requireViewById<EditText>(R.id.et_password).setText("wrong1")
        activity.requireViewById<Button>(R.id.btn_login).performClick()
        // waitFor polls until a toast exists, because the login result arrives asynchronously
        // after the click.
        assertEquals("用户名或者密码输入错误，请联系客服处理", waitFor { ShadowToast.getTextOfLatestToast() })
        assertFalse(prefs.isLoggedIn.first())

        activity.requireViewById<EditText>(R.id.et_password).setText("secret1")
        activity.requireViewById<Button>(R.id.btn_login).performClick()
        // nextStartedActivity stays null until the login completes, so it is polled rather than
        // read once.
        assertEquals(MainActivity::class.java.name, waitFor { shadowOf(activity).nextStartedActivity }.component?.className)
        assertEquals("dora", prefs.username.first())
        assertTrue(prefs.isVip.first())
    }

    @Test
    fun aLoginYoungerThanADaySkipsTheScreenAndAnOlderOneDoesNot() = runBlocking {
        prefs.saveUserData("tok", "1", "erin", "")
        val fresh = launch()
        assertTrue(fresh.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(fresh).nextStartedActivity.component?.className)

        // Twenty-five hours back puts the saved login past the one-day limit, so this launch must
        // neither finish nor start another activity.
        app.dataStore.edit { it[longPreferencesKey("login_time")] = System.currentTimeMillis() - 25 * 3600 * 1000L }
        val expired = launch()
        assertFalse(expired.isFinishing)
        assertNull(shadowOf(expired).nextStartedActivity)
    }

    @Test
    fun linksOpenRegistrationAndThePrivacyPolicy() = runBlocking {
        prefs.clearUserData()
        val activity = launch()
        // Must open the privacy_policy_url string as an ACTION_VIEW intent.
        activity.requireViewById<Button>(R.id.btn_privacy_policy).performClick()
        val policy = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, policy.action)
        assertEquals(app.getString(R.string.privacy_policy_url), policy.dataString)

        activity.requireViewById<android.widget.TextView>(R.id.tv_register).performClick()
        assertEquals(RegisterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}

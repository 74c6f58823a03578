/*
 * Covers RegisterActivity and the register call behind it against the stub account API. The form
 * test walks the checks in order: an empty form, then a wrong verification code, then a refreshed
 * code that clears the typed one, and finally a valid submission that opens MainActivity with a
 * VIP session. The repository test pins the device id so that three registrations fill the stub's
 * per-device quota and the fourth gets the limit string. A taken name must get the user-exists
 * string instead. The last test checks that both ways back finish the screen.
 */
package com.belvetec.ang.ui

import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.belvetec.ang.R
import com.belvetec.ang.data.preferences.PreferencesManager
import com.belvetec.ang.data.repository.VpnRepository
import com.belvetec.ang.waitFor
import java.nio.file.Path
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
class RegisterActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferencesManager(app)
    private val stubs = StubServers.start(Path.of("stubs"))

    @After
    fun stopStubs() {
        stubs.stop()
    }

    @Test
    fun formChecksShowTheirMessagesThenRegistrationOpensMain() = runBlocking {
        prefs.clearUserData()
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        // Local helper that sets the text of the EditText with the given id on this activity.
        fun type(id: Int, text: String) = activity.requireViewById<EditText>(id).setText(text)
        val codeView = activity.requireViewById<TextView>(R.id.tv_verification_code)
        val register = activity.requireViewById<Button>(R.id.btn_register)

        // Clicking with every field empty must stop at the username check first.
        register.performClick()
        assertEquals(app.getString(R.string.register_error_username_required), waitFor { ShadowToast.getTextOfLatestToast() })
        type(R.id.et_username, "frank")
        type(R.id.et_password, "secret1")
        type(R.id.et_confirm_password, "secret1")
        val shown = codeView.text.toString()
        // The shown code must be five digits without a leading zero, 10000 to 99999.
        assertTrue(shown.matches(Regex("[1-9][0-9]{4}")))
        // Types a code sure to differ from the shown one: 54321 if the screen happens to show
        // 12345, otherwise 12345.
        type(R.id.et_verification_code, if (shown == "12345") "54321" else "12345")
        register.performClick()
        assertEquals(app.getString(R.string.register_error_code_incorrect), waitFor { ShadowToast.getTextOfLatestToast() })

        // Tapping the code view must generate a new code; once the text changes, the previously
        // typed code must have been cleared.
        codeView.performClick()
        waitFor { codeView.text.toString().takeIf { it != shown } }
        assertEquals("", activity.requireViewById<EditText>(R.id.et_verification_code).text.toString())
        // Copies the new code from the screen, so the submission passes every check.
        type(R.id.et_verification_code, codeView.text.toString())
        register.performClick()
        assertEquals(MainActivity::class.java.name, waitFor { shadowOf(activity).nextStartedActivity }.component?.className)
        assertEquals("frank", prefs.username.first())
        assertTrue(prefs.isVip.first())
    }

    @Test
    fun takenNamesAndFullDevicesGetTheirStrings() = runBlocking {
        // Pins ANDROID_ID so all registrations come from one device, letting them count against
        // the same three-account limit in the stub.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        val repository = VpnRepository(prefs)
        for (name in listOf("gina", "hal", "ivy")) {
            assertTrue(repository.register(name, "secret1", "12345", app).getOrThrow().success)
        }
        // Checked while the device is already full: the stub tests for a taken name before the
        // quota, so this must get user_exists, not the limit string.
        assertEquals(app.getString(R.string.register_error_user_exists), repository.register("gina", "secret1", "12345", app).getOrThrow().message)
        val full = repository.register("jack", "secret1", "12345", app).getOrThrow()
        assertEquals(app.getString(R.string.register_error_limit_reached), full.message)
        // reason carries the raw reply text, while message holds the localised string.
        assertEquals("can_not_reg", full.reason)
    }

    @Test
    fun backAndLoginLinkReturnToLogin() {
        for (id in listOf(R.id.btn_back, R.id.tv_login)) {
            // A fresh activity per button, because the first click finishes the one before.
            val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
            activity.requireViewById<android.view.View>(id).performClick()
            assertTrue(activity.isFinishing)
        }
    }
}

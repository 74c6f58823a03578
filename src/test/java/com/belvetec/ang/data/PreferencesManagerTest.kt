/*
 * Checks PreferencesManager's session state against a real DataStore under Robolectric. Saving
 * user and VIP data must make the flows report a logged-in VIP. Moving the stored login time back
 * across the one-day mark must flip isLoginExpired. Finally, clearUserData must wipe the session
 * while the connection settings survive. The login time is rewritten directly through the
 * login_time Long key of the shared dataStore, so the expiry checks depend on PreferencesManager
 * reading that key.
 */
package com.belvetec.ang.data

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import com.belvetec.ang.data.preferences.PreferencesManager
import com.belvetec.ang.data.preferences.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferencesManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The manager and loggedInAgo work on the same application dataStore, so edits made by either
     * are seen by the other.
     */
    private val prefs = PreferencesManager(context)

    /**
     * Writes a login time ms milliseconds in the past without going through PreferencesManager, so
     * expiry can be tested without waiting. For example, ms equal to one day minus a minute makes
     * the session 23 h 59 min old.
     */
    private suspend fun loggedInAgo(ms: Long) =
        context.dataStore.edit { it[longPreferencesKey("login_time")] = System.currentTimeMillis() - ms }

    @Test
    fun sessionVipExpiryAndLogoutClearing() = runBlocking {
        prefs.setAutoConnect(true)
        prefs.setKillSwitch(true)
        prefs.saveLastConnectedServer("3")
        prefs.saveUserData("tok", "7", "alice", "")
        prefs.saveVipStatus(true, "2027-01-01 00:00:00")
        assertEquals("tok", prefs.userToken.first())
        assertEquals("alice", prefs.username.first())
        assertTrue(prefs.isLoggedIn.first())
        assertTrue(prefs.isVip.first())
        assertEquals("2027-01-01 00:00:00", prefs.vipExpireTime.first())
        assertFalse(prefs.isLoginExpired.first())

        // One day is 86 400 000 ms. The two checks below sit one minute on either side of it, so
        // expiry must flip between an age of 23:59 and 24:01.
        val day = 24 * 60 * 60 * 1000L
        loggedInAgo(day - 60_000)
        assertFalse(prefs.isLoginExpired.first())
        loggedInAgo(day + 60_000)
        assertTrue(prefs.isLoginExpired.first())

        // After clearing, token and VIP expiry must read null and isLoginExpired must go back to
        // false with no session. Auto-connect, kill switch and the last server must keep their
        // values.
        prefs.clearUserData()
        assertNull(prefs.userToken.first())
        assertNull(prefs.vipExpireTime.first())
        assertFalse(prefs.isLoggedIn.first())
        assertFalse(prefs.isVip.first())
        assertFalse(prefs.isLoginExpired.first())
        assertTrue(prefs.autoConnect.first())
        assertTrue(prefs.killSwitch.first())
        assertEquals("3", prefs.lastConnectedServer.first())
    }
}

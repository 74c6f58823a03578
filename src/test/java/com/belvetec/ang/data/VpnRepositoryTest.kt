/*
 * Exercises VpnRepository with and without the account API stub. The server list must fail with no
 * saved token. With a token it gives a list of eight when no server is reachable, and the stub's
 * list once the stub is up. Connecting records the server as the last one only when the API
 * reports success, and a connection id can be disconnected exactly once. Each test starts
 * StubServers itself where needed, and the @After hook stops it.
 */
package com.belvetec.ang.data

import com.belvetec.ang.data.preferences.PreferencesManager
import com.belvetec.ang.data.repository.VpnRepository
import java.nio.file.Path
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class VpnRepositoryTest {
    private val prefs = PreferencesManager(RuntimeEnvironment.getApplication())
    private val repository = VpnRepository(prefs)
    /**
     * Nullable because only some tests start the stub; stopStubs does nothing when none was
     * started.
     */
    private var stubs: StubServers? = null

    @After
    fun stopStubs() {
        stubs?.stop()
    }

    @Test
    fun serverListNeedsASessionAndFallsBackToTheBuiltInList() = runBlocking {
        prefs.clearUserData()
        assertTrue(repository.getServerList().isFailure)

        prefs.saveUserData("tok", "1", "alice", "")
        assertEquals(8, repository.getServerList().getOrThrow().size)

        // Once the stub is listening, the list comes from its servers.jsonl in file order instead
        // of the eight-entry fallback.
        stubs = StubServers.start(Path.of("stubs"))
        assertEquals(listOf("Tokyo 1", "Frankfurt 1", "Singapore 1"), repository.getServerList().getOrThrow().map { it.name })
    }

    @Test
    fun connectStoresTheLastServerAndDisconnectEndsTheConnection() = runBlocking {
        stubs = StubServers.start(Path.of("stubs"))
        prefs.saveUserData("tok", "1", "alice", "")
        prefs.saveLastConnectedServer("1")

        val connection = repository.connectToServer("2").getOrThrow()
        assertTrue(connection.success)
        assertEquals("2", prefs.lastConnectedServer.first())
        // Server 99 is not in the stub's list, so the API answers success=false. The Result itself
        // still succeeds, and the last server must stay 2.
        assertFalse(repository.connectToServer("99").getOrThrow().success)
        assertEquals("2", prefs.lastConnectedServer.first())

        assertTrue(repository.disconnect(connection.connectionId!!).getOrThrow().success)
        // A second disconnect of the same id gets a 404 from the stub, because the first call
        // removed it, and that must surface as a failed Result.
        assertTrue(repository.disconnect(connection.connectionId!!).isFailure)
    }
}

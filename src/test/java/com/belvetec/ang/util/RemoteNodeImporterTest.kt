/*
 * Checks RemoteNodeImporter's four node-server calls against the stub: a page by URL, a page by
 * start index, a country search and the total count. Once the stub stops, every call must return
 * null or 0 instead of throwing.
 */
package com.belvetec.ang.util

import java.nio.file.Path
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class RemoteNodeImporterTest {

    /**
     * Parses a JSON array reply into its node ids. A null reply fails here with a
     * NullPointerException, so only successful replies go through it.
     */
    private fun ids(json: String?) = JSONArray(json!!).let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("id") } }

    @Test
    fun fetchesNodesAndCountFromTheNodeServer() {
        val stubs = StubServers.start(Path.of("stubs"))
        try {
            // Start 2 with count 3 gives the third to fifth nodes, ids 3 to 5.
            assertEquals(listOf(3, 4, 5), ids(RemoteNodeImporter.importRemoteNodes("https://www.nodeserver.example/nodes", 2, 3)))
            // Starting at 6 leaves only two of the eight nodes, so the page is short.
            assertEquals(listOf(7, 8), ids(RemoteNodeImporter.importPagedNodes(6)))
            assertEquals(listOf(6, 7), ids(RemoteNodeImporter.searchNodes("SG")))
            assertEquals(8, RemoteNodeImporter.getAllNodeCount())
            // A path the stub does not serve answers 404, which must come back as null.
            assertNull(RemoteNodeImporter.importRemoteNodes("https://www.nodeserver.example/missing"))
        } finally {
            stubs.stop()
        }
        assertNull(RemoteNodeImporter.importPagedNodes(0))
        assertNull(RemoteNodeImporter.searchNodes("SG"))
        assertEquals(0, RemoteNodeImporter.getAllNodeCount())
    }
}

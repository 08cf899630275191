/*
 * Robolectric tests of the network layer against a MockWebServer. They cover EventBatchQueue
 * posting with batching off and on, the request and parsing of ArbiterAPIs.getConfig, and Config's
 * arbiter.server rewrite. setUp resets the queue singleton so that each getInstance binds to this
 * test's server.
 */
package com.jalroro.arbiter_sdk

import com.jalroro.arbiter_sdk.dao.SdkKey
import com.jalroro.arbiter_sdk.events.EventBatchQueue
import com.jalroro.arbiter_sdk.network.ArbiterAPIs
import com.kep.arbiter.sdk.core.models.ArbiterConfig
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        resetEventBatchQueue()
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("arbiter.server")
    }

    /**
     * A one-minute interval keeps the timed flush from firing during a test, so only batchCount or
     * disabled batching can cause a post.
     */
    private fun queue(batchEnabled: Boolean, batchCount: Int) = EventBatchQueue.getInstance(
        context, server.url("/track/").toString(), batchEnabled, batchCount, 60_000L
    )

    @Test
    fun batchQueuePostsEachEventAtOnceWithBatchingOff() {
        server.enqueue(MockResponse().setBody("{}"))
        // With batching off, batchCount is not waited for: the single event goes out at once as a
        // one-element array.
        queue(batchEnabled = false, batchCount = 20).enqueue(mapOf("n" to 1))

        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("POST", request.method)
        assertEquals("/track/", request.path)
        assertEquals("""[{"n":1}]""", request.body.readUtf8())
    }

    @Test
    fun batchQueuePostsOneArrayOncePastBatchCount() {
        server.enqueue(MockResponse().setBody("{}"))
        val queue = queue(batchEnabled = true, batchCount = 2)
        Thread.sleep(1_000) // the queue's first, immediate flush has run by now
        queue.enqueue(1)
        queue.enqueue(2)
        // Two events do not pass batchCount 2, so nothing is posted within half a second.
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS))

        // The third event passes the count, and all three go out in one array in enqueue order.
        queue.enqueue(3)
        assertEquals("[1,2,3]", server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8())
    }

    @Test
    fun getConfigGivesArbiterConfig() {
        server.enqueue(
            MockResponse().setBody("""{"eventLogUrl":"http://log/","batchEnabled":true,"batchCount":5,"batchInterval":100}""")
        )
        // getConfig takes the relative path, the query map and the header map, in that order, as
        // the recorded request shows.
        val config = ArbiterAPIs.create(context, server.url("/").toString())
            .getConfig("config", mapOf("os" to "android"), mapOf("x-h" to "v")).blockingFirst()

        assertEquals(ArbiterConfig("http://log/", true, 5, 100), config)
        val request = server.takeRequest()
        assertEquals("/config?os=android", request.path)
        assertEquals("v", request.getHeader("x-h"))
    }

    @Test
    fun serverSettingReplacesOnlySchemeHostAndPort() {
        val key = SdkKey("k1", "7", 0, "t")
        assertEquals("https://t1.sdk-host.example/arbiter-admin/v1/", Config.getArbiterServerHost(key))
        System.setProperty("arbiter.server", server.url("/").toString())
        // Only scheme, host and port change: the /arbiter-admin/v1/ path stays, and a null key
        // still gives an empty string.
        assertEquals(server.url("/arbiter-admin/v1/").toString(), Config.getArbiterServerHost(key))
        assertEquals("", Config.getPandoraServerHost(null))
    }
}

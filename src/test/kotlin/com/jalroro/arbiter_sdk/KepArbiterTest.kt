/*
 * Robolectric tests that drive KepArbiter end to end against a MockWebServer answering for every
 * host. setUp points Config at that server and resets the event queue. Each test first runs
 * initAndWait, then acts and checks the stored preferences, the script given to a WebView, or the
 * requests and logs the server recorded.
 */
package com.jalroro.arbiter_sdk

import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.webkit.WebView
import com.google.gson.JsonSyntaxException
import com.jalroro.arbiter_sdk.dao.ArbiterIdentifier
import com.jalroro.arbiter_sdk.util.PreferenceUtil
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class KepArbiterTest {
    data class Variation(val color: String)

    private val context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        /**
         * Routes by exact path with its query. Any other path, including the collector posts, gets
         * an empty JSON object, so those calls still succeed.
         */
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/sync?type=1" -> MockResponse().setBody(
                    """{"data":[{"cid":"c1","did":"d1","sid":"s1"}],"status":{"code":200,"message":"ok"}}"""
                )
                "/arbiter-admin/v1/workspaces/7/action-events" -> MockResponse().setBody(
                    """{"click":["exp-a","exp-b"],"cxv":[],"purchase":[],"test":[],"view_promotion":[],"visit":[]}"""
                )
                "/variation?token=tok" ->
                    MockResponse().setHeader("x-kep-impression-log-id", "imp-1").setBody("""{"color":"red"}""")
                "/variation?token=bad" -> MockResponse().setBody("not json")
                else -> MockResponse().setBody("{}")
            }
        }
        server.start()
        /**
         * Config swaps only scheme, host and port, so the production paths, such as the
         * action-events path, land on this server.
         */
        System.setProperty("arbiter.server", server.url("/").toString())
        /**
         * The queue is a process-wide singleton; without this reset it would keep posting to the
         * previous test's server.
         */
        resetEventBatchQueue()
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("arbiter.server")
    }

    /**
     * Builds a key the way KeyParserUtil reads it: Base64 of JSON with SdkKey's fields. NO_WRAP
     * keeps it on one line, and isDev decides whether logs say DEV or PROD.
     */
    private fun key(isDev: Int) = Base64.encodeToString(
        """{"id":"k1","workspaceId":"7","isDev":$isDev,"tenant":"t"}""".toByteArray(), Base64.NO_WRAP
    )

    private fun initAndWait(isDev: Int = 1) {
        KepArbiter.init(context, key(isDev), "user-1", "ad-1")
        // init answers asynchronously, so both the sync response and the action-event lists must
        // be stored before tests read them.
        waitFor { PreferenceUtil.getSyncResponse(context) != null && PreferenceUtil.getEvents(context) != null }
    }

    /**
     * Takes recorded requests in arrival order and discards those whose path lacks the prefix,
     * such as init's sync call. A discarded request is gone for later calls, and five seconds with
     * no request throws.
     */
    private fun take(path: String): RecordedRequest {
        while (true) {
            val request = checkNotNull(server.takeRequest(5, TimeUnit.SECONDS)) { "no request to $path" }
            if (request.path!!.startsWith(path)) return request
        }
    }

    /**
     * VertebraTracker turns batching off, so each post is an array holding one log; this returns
     * that log.
     */
    private fun collected() = JSONArray(take("/collect/v1/vertebra-sdk/track/").body.readUtf8()).getJSONObject(0)

    @Test
    fun initStoresSyncAndTheWorkspaceActionEvents() {
        initAndWait()
        assertEquals("c1", PreferenceUtil.getSyncResponse(context)!!.data[0].cid)
        assertEquals(listOf("exp-a", "exp-b"), KepArbiter.getExperimentInfo(context, "click"))
        assertNull(KepArbiter.getExperimentInfo(context, "unknown"))
    }

    @Test
    fun initWithAnEmptyOrGarbledKeyWarnsAndCallsNothing() {
        // The three inputs are an empty string, text that is not Base64, and Base64 of a JSON
        // array, which Gson cannot read as an SdkKey.
        for (key in listOf("", "not a key!", Base64.encodeToString("[1]".toByteArray(), Base64.NO_WRAP))) {
            ShadowLog.clear()
            KepArbiter.init(context, key, "user-1", null)
            assertNull(KepArbiter.sdkKey)
            assertTrue(ShadowLog.getLogsForTag("KepArbiter").any { it.type == Log.WARN })
        }
        // No request reaches the server for any of the rejected keys.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun logEventReachesTheCollectorWithCommonIdsFeedbackAndFreeData() {
        initAndWait()
        KepArbiter.setUserId("user-2")
        KepArbiter.setAdId("ad-2")
        KepArbiter.setUserProperties(JSONObject().put("age", 30))
        KepArbiter.setTargeting(JSONObject().put("segment", "vip"))
        assertEquals(ArbiterIdentifier("user-2", "ad-2"), KepArbiter.getId(context))

        KepArbiter.logEvent(context, "click", Bundle().apply { putString("item", "shoe"); putInt("qty", 2) })

        val log = collected()
        assertEquals("X1-G5-C2-S1-7", log.getJSONObject("common").getString("service_id"))
        assertEquals("DEV", log.getJSONObject("common").getString("deployment"))
        assertEquals("user-2", log.getJSONObject("id").getString("custom_id"))
        assertEquals("ad-2", log.getJSONObject("id").getString("adid"))
        assertEquals("feedback", log.getJSONObject("action").getString("kind"))
        val feedback = log.getJSONObject("feedback")
        // The target experiments are the list stored for this event name at init.
        assertEquals("""["exp-a","exp-b"]""", feedback.getJSONArray("target_experiments").toString())
        assertEquals("click", feedback.getString("event_name"))
        assertTrue(feedback.getLong("feedback_timestamp") > 0)
        val free = log.getJSONObject("free")
        // Targeting lands under pre_segment and user properties under both user_properties and
        // user_property. Bundle extras land under event_properties with their types kept, so qty
        // stays the number 2.
        assertEquals("vip", free.getJSONObject("pre_segment").getString("segment"))
        assertEquals(30, free.getJSONObject("user_properties").getInt("age"))
        assertEquals(30, free.getJSONObject("user_property").getInt("age"))
        assertEquals("shoe", free.getJSONObject("event_properties").getString("item"))
        assertEquals(2, free.getJSONObject("event_properties").getInt("qty"))
    }

    @Test
    fun logEventWithoutStoredExperimentsStillGoesOutAndProdKeysSayProd() {
        // isDev 0 gives PROD, and with no setAdId call the ad id is the one init was given.
        initAndWait(isDev = 0)
        KepArbiter.logEvent(context, "no_such_event")

        val log = collected()
        assertEquals("PROD", log.getJSONObject("common").getString("deployment"))
        assertEquals("ad-1", log.getJSONObject("id").getString("adid"))
        assertEquals("no_such_event", log.getJSONObject("feedback").getString("event_name"))
        // An event with no stored list is still posted, with a null target_experiments.
        assertTrue(log.getJSONObject("feedback").isNull("target_experiments"))
    }

    @Test
    fun fetchVariationGivesRawOrParsedBodyAndTracksTheImpression() {
        initAndWait()
        KepArbiter.setUserProperties(JSONObject().put("age", 30))
        var raw: String? = null
        var parsed: Variation? = null
        // The type argument decides the result: String gets the body as is, and Variation gets it
        // parsed. Rethrowing in onError makes a failure surface instead of leaving waitFor to time
        // out.
        KepArbiter.fetchVariation<String>(context, "tok", { raw = it }, { throw it })
        KepArbiter.fetchVariation<Variation>(context, "tok", { parsed = it }, { throw it })
        waitFor { raw != null && parsed != null }
        assertEquals("""{"color":"red"}""", raw)
        assertEquals(Variation("red"), parsed)

        val url = server.url("/variation?token=tok").toString()
        // The impression-log-id header is stored under the full request URL, and the fetch also
        // tracks an impression log carrying that value.
        assertEquals("imp-1", PreferenceUtil.getExperiment(context, url))
        val request = take("/variation")
        // Each variation request carries the user properties as JSON, the sync cid as xid, and the
        // app's package name.
        assertEquals("""{"age":30}""", request.getHeader("x-kep-user-properties"))
        assertEquals("""{"xid":"c1"}""", request.getHeader("x-kep-ucid"))
        assertEquals(context.packageName, request.getHeader("x-kep-package-name"))
        val impression = collected()
        assertEquals("impression", impression.getJSONObject("action").getString("kind"))
        assertEquals("imp-1", impression.getJSONObject("experiment").getString("experiment_info"))
    }

    @Test
    fun fetchVariationErrorsReachOnError() {
        initAndWait()
        var error: Throwable? = null
        // A body that is not JSON reaches onError as a JsonSyntaxException. After the server shuts
        // down, the failed connection reaches onError as an IOException.
        KepArbiter.fetchVariation<Variation>(context, "bad", { }, { error = it })
        waitFor { error != null }
        assertTrue(error is JsonSyntaxException)

        error = null
        server.shutdown()
        KepArbiter.fetchVariation<String>(context, "tok", { }, { error = it })
        waitFor { error != null }
        assertTrue(error is IOException)
    }

    @Test
    fun finishedPageGetsAllData() {
        initAndWait()
        KepArbiter.setUserProperties(JSONObject().put("age", 30))
        PreferenceUtil.putExperiment(context, "https://pandora/variation", "imp-1")
        val webView = WebView(context)

        // This evaluates one KepArbiter.setAllData call carrying the sync ids, the stored
        // URL-to-impression map and the user properties; the slashes in the URL key come out
        // escaped.
        ArbiterWebViewClient().onPageFinished(webView, "https://host/page")

        assertEquals(
            """KepArbiter.setAllData({"id":{"xid":{"cid":"c1","did":"d1","sid":"s1"}},""" +
                """"experiment":{"https:\/\/pandora\/variation":"imp-1"},"property":{"age":30}});""",
            shadowOf(webView).lastEvaluatedJavascript
        )
    }
}

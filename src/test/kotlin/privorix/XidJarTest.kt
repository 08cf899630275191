/*
 * Tests for XidJar, which turns the fa_cid, fa_did and fa_sid cookies of the sync URL into a
 * LogData.Xid. One test checks that both storage backends keep the cookies, renew them and read
 * them back. The other checks that createXid gives nothing unless all three cookies are present
 * and unexpired.
 */
package privorix

import android.content.Context
import java.io.File
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class XidJarTest {
    private val syncUrl = "https://sync.example/sync".toHttpUrl()

    /**
     * Each cookie's value is its name plus -value, and by default it expires one minute from now.
     */
    private fun cookie(name: String, expiresAt: Long = System.currentTimeMillis() + 60_000) =
        Cookie.Builder().name(name).value("$name-value").domain("sync.example").expiresAt(expiresAt).build()

    private val ids = listOf(cookie("fa_cid"), cookie("fa_did"), cookie("fa_sid"))
    private val xid = LogData.Xid("fa_cid-value", "fa_did-value", "fa_sid-value")

    @Test
    fun jarsKeepTheSyncCookiesRenewThemAndBringThemBack() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("xid", Context.MODE_PRIVATE)
        val file = File.createTempFile("xid", ".txt").apply { delete(); deleteOnExit() }
        // The loop runs once against SharedPreferences and once against a file. Calling create a
        // second time builds a fresh jar that must read the stored cookies back.
        for (create in listOf({ XidJar.createWith(syncUrl, prefs) }, { XidJar.createWith(syncUrl, file) })) {
            val jar = create()
            jar.saveFromResponse("https://other.example/".toHttpUrl(), listOf(cookie("fa_cid")))
            jar.saveFromResponse(syncUrl, ids)

            assertEquals(xid, jar.createXid().blockingGet())
            val cid = jar.loadForRequest(syncUrl).first { it.name == "fa_cid" }
            // Although saved with a one-minute expiry, the stored cookie comes back expiring more
            // than 700 days out.
            assertTrue(cid.expiresAt > System.currentTimeMillis() + 700L * 86_400_000)
            assertEquals(xid, create().createXid().blockingGet())
        }
        assertEquals(3, XidJar.getId(prefs).size)
    }

    @Test
    fun createXidIsEmptyWhenAnIdIsMissingOrExpired() {
        // An empty jar, a jar with only two of the three ids, and a jar whose third id has expired
        // all give no Xid.
        val jar = XidJar(syncUrl)
        assertNull(jar.createXid().blockingGet())
        jar.saveFromResponse(syncUrl, ids.take(2))
        assertNull(jar.createXid().blockingGet())
        jar.saveFromResponse(syncUrl, ids.take(2) + cookie("fa_sid", System.currentTimeMillis() - 1))
        assertNull(jar.createXid().blockingGet())
    }
}

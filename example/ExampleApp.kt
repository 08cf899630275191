import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import com.jalroro.arbiter_sdk.ArbiterWebViewClient
import com.jalroro.arbiter_sdk.KepArbiter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A host app's part, run under Robolectric against the stand-in server (README):
 * mvn -Pexample test -Darbiter.server=... -Dexample.key=... -Dexample.userId=... -Dexample.adId=... -Dexample.token=...
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    private val context = RuntimeEnvironment.getApplication()

    // The SDK answers on the main thread: run its looper until done, for five seconds at most.
    private fun runMainLooperUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun run() {
        KepArbiter.init(
            context, System.getProperty("example.key"),
            System.getProperty("example.userId"), System.getProperty("example.adId")
        )
        runMainLooperUntil { KepArbiter.getExperimentInfo(context, "click") != null }
        println("ids: ${KepArbiter.getId(context)}")
        println("experiments of click: ${KepArbiter.getExperimentInfo(context, "click")}")

        var answered = false
        KepArbiter.fetchVariation<String>(
            context, System.getProperty("example.token"),
            { println("variation: $it"); answered = true },
            { println("variation error: $it"); answered = true }
        )
        runMainLooperUntil { answered }

        KepArbiter.logEvent(context, "click", Bundle().apply { putString("item", "shoe"); putInt("qty", 2) })
        println("logged event: click")

        val webView = WebView(context)
        webView.webViewClient = ArbiterWebViewClient()
        webView.webViewClient.onPageFinished(webView, "https://example.page/")
        println("page got: ${shadowOf(webView).lastEvaluatedJavascript}")

        Thread.sleep(1_000) // lets the tracker's last post reach the collector
    }
}

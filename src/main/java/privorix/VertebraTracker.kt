package privorix

import android.content.Context
import com.google.gson.JsonObject
import com.jalroro.arbiter_sdk.Config
import com.jalroro.arbiter_sdk.KepArbiter
import com.jalroro.arbiter_sdk.events.EventBatchQueue
import org.json.JSONObject

/**
 * The tracker: keeps the id, common and free sections that go into every log, and sends each
 * tracked log to the collector through EventBatchQueue. Logs tracked before init are dropped.
 */
object VertebraTracker {
    private val id = LogData.Id()
    private val common = LogData.Common()
    private val free = JsonObject()
    private var queue: EventBatchQueue? = null

    fun init(context: Context) {
        // Batching is off: every log is posted as soon as it is tracked.
        queue = EventBatchQueue.getInstance(
            context = context,
            eventLogUrl = Config.getMoaiServerHost(KepArbiter.sdkKey),
            batchEnabled = false,
            batchCount = 0,
            batchInterval = 1000L
        )
    }

    fun setID(block: (LogData.Id) -> Unit) = synchronized(this) { block(id) }

    fun setCommon(block: (LogData.Common) -> Unit) = synchronized(this) { block(common) }

    fun setFree(free: JSONObject?) = synchronized(this) { free?.let { LogData.merge(this.free, it) } }

    fun getId(context: Context): LogData.Id = synchronized(this) { id.copy() }

    fun setAction(block: (LogData.Action) -> Unit) = newLog().setAction(block)

    fun setExperiment(block: (LogData.Experiment) -> Unit) = newLog().setExperiment(block)

    fun track(log: LogData) {
        queue?.enqueue(log)
    }

    private fun newLog() = synchronized(this) { LogData(common.copy(), id.copy(), free.deepCopy()) }
}

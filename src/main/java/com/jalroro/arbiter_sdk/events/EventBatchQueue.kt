/*
 * Collects arbitrary event objects in one process-wide bounded queue and posts them in batches to
 * an event-log URL. Events enter through enqueue. They leave through flush, which drains
 * everything queued and sends it as one request through ArbiterAPIs on RxJava's io scheduler.
 * Flush runs from a background loop every batchInterval milliseconds, and also right away when
 * batching is off or the queue grows past batchCount. getInstance builds the single shared
 * instance, so the settings from the first call stay in force.
 */
package com.jalroro.arbiter_sdk.events

import android.content.Context
import android.util.Log
import com.jalroro.arbiter_sdk.constants.workerDispatcher
import com.jalroro.arbiter_sdk.network.ArbiterAPIs
import com.kep.arbiter.sdk.core.utils.toJsonPrettyString
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class EventBatchQueue private constructor(
    private val context: Context,
    private val queue: BlockingQueue<Any> = ArrayBlockingQueue(10000),
    private val eventLogUrl: String,
    private val batchEnabled: Boolean,
    private val batchCount: Int,
    private val batchInterval: Long // milliseconds
) {
    init {
        // Runs for the life of the process: flush, then sleep. An exception thrown by one flush
        // only skips that round.
        CoroutineScope(workerDispatcher).launch {
            while (true) {
                try {
                    flush()
                } catch (e: Exception) {
                    // ignored; the next interval tries again
                }

                delay(batchInterval)
            }
        }
    }

    /**
     * ArrayBlockingQueue.add throws IllegalStateException once all 10000 slots are full.
     */
    fun enqueue(event: Any) {
        queue.add(event)
        // With batchCount 5, the sixth queued event (size 6 > 5) starts an immediate flush.
        if (!batchEnabled || queue.size > batchCount) {
            CoroutineScope(workerDispatcher).launch {
                flush()
            }
        }
    }

    private fun flush() {
        if (queue.isEmpty()) return

        val events = mutableListOf<Any>()
        // drainTo removes the elements, so flushes running at the same time get disjoint events,
        // and a later one may get none.
        queue.drainTo(events)
        if (events.isEmpty()) return
        
        Log.d(TAG, "log events - ${events.toJsonPrettyString()}")

        // The request is asynchronous. Failures are only logged, and the drained events are not
        // put back.
        ArbiterAPIs.create(context, eventLogUrl).sendEventLog(
            eventLogUrl,
            events
        )
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe({ response ->
                Log.d(TAG, "response: $response")
            }, { error ->
                Log.e(TAG, "error: ${error.message}")
            })
    }

    companion object {
        private val TAG: String = EventBatchQueue::class.java.simpleName
        @Volatile
        private var instance: EventBatchQueue? = null

        fun getInstance(context: Context, eventLogUrl: String, batchEnabled: Boolean, batchCount: Int, batchInterval: Long): EventBatchQueue {
            // Double-checked locking on the volatile field. Once an instance exists, the arguments
            // of later calls are ignored.
            return instance ?: synchronized(this) {
                instance ?: EventBatchQueue(
                    context = context,
                    eventLogUrl = eventLogUrl,
                    batchEnabled = batchEnabled,
                    batchCount = batchCount,
                    batchInterval = batchInterval
                ).also { instance = it }
            }
        }
    }
}

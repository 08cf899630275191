package com.jalroro.arbiter_sdk

import android.os.Looper
import com.jalroro.arbiter_sdk.events.EventBatchQueue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds, for results observed on the main thread. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** EventBatchQueue is a process-wide singleton: drop it so the next getInstance takes new arguments. */
fun resetEventBatchQueue() {
    EventBatchQueue::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

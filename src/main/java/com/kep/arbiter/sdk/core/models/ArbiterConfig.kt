package com.kep.arbiter.sdk.core.models

/**
 * Event-log settings, as EventBatchQueue.getInstance takes them.
 */
data class ArbiterConfig(
    val eventLogUrl: String,
    val batchEnabled: Boolean,
    val batchCount: Int,
    val batchInterval: Long
)

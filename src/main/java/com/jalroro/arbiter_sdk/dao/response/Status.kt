package com.jalroro.arbiter_sdk.dao.response

/**
 * The sync server's answer status.
 */
data class Status(
    val code: Int,
    val message: String
)

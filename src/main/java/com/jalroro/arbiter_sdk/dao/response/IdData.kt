/*
 * Data holder for one set of three string identifiers.
 */
package com.jalroro.arbiter_sdk.dao.response

data class IdData(
    val cid: String,
    val did: String,
    val sid: String
)

/*
 * Response pairing a list of IdData entries with a Status.
 */
package com.jalroro.arbiter_sdk.dao.response

data class SyncResponse(
    val data: List<IdData>,
    val status: Status
)

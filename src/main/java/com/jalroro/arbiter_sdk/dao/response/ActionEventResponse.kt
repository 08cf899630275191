/*
 * Response model in which each event type holds a list of strings.
 */
package com.jalroro.arbiter_sdk.dao.response

data class ActionEventResponse(
    val click: List<String>,
    val cxv: List<String>,
    val purchase: List<String>,
    val test: List<String>,
    val view_promotion: List<String>,
    val visit: List<String>,
)

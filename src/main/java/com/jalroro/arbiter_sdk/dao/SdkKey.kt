/*
 * Carries an SDK key's identifiers and dev flag, each nullable and mutable.
 */
package com.jalroro.arbiter_sdk.dao

data class SdkKey(
    var id: String?,
    var workspaceId: String?,
    var isDev: Int?,
    var tenant: String?
)

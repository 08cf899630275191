/*
 * Pairs a user ID with an adId value as mutable strings.
 */
package com.jalroro.arbiter_sdk.dao

data class ArbiterIdentifier(
    var userId: String,
    var adId: String
)

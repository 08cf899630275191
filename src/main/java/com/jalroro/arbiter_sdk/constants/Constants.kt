/*
 * Holds a shared worker dispatcher, a fallback string and three request header names.
 */
package com.jalroro.arbiter_sdk.constants

import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Backed by a fixed pool of three threads, so at most three tasks run here at once.
 */
val workerDispatcher: ExecutorCoroutineDispatcher = Executors.newFixedThreadPool(3).asCoroutineDispatcher()
const val UNKNOWN = "UNKNOWN"
const val UCID_HEADER = "x-kep-ucid"
const val APIKEY_HEADER = "x-kep-api-key"
const val PACKAGE_HEADER = "x-kep-package-name"

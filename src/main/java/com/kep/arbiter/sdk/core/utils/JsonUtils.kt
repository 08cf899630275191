/*
 * Turns any object into indented JSON text with a new Gson.
 */
package com.kep.arbiter.sdk.core.utils

import com.google.gson.GsonBuilder

fun Any.toJsonPrettyString(): String = GsonBuilder().setPrettyPrinting().create().toJson(this)

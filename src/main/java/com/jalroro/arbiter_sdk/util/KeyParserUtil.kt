package com.jalroro.arbiter_sdk.util

import android.util.Base64
import com.google.gson.Gson
import com.jalroro.arbiter_sdk.dao.SdkKey

internal object KeyParserUtil {
    /**
     * An SDK key is the Base64 of a JSON object with SdkKey's fields. A key that does not decode
     * and parse gives null.
     */
    fun parseKey(key: String): SdkKey? {
        return try {
            Gson().fromJson(String(Base64.decode(key, Base64.DEFAULT)), SdkKey::class.java)
        } catch (e: Exception) {
            null
        }
    }
}

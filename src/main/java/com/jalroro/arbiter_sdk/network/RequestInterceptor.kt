/*
 * Adds user-property, sync-identity, API-key and package headers to each outgoing request before
 * it reaches the network. The identity headers depend on a sync response stored in preferences,
 * and non-sync calls wait and re-read it while none is stored yet.
 */
package com.jalroro.arbiter_sdk.network

import android.content.Context
import com.jalroro.arbiter_sdk.KepArbiter
import com.jalroro.arbiter_sdk.constants.APIKEY_HEADER
import com.jalroro.arbiter_sdk.constants.PACKAGE_HEADER
import com.jalroro.arbiter_sdk.constants.UCID_HEADER
import com.jalroro.arbiter_sdk.util.PreferenceUtil
import okhttp3.Interceptor
import okhttp3.Response
import org.json.JSONObject

class RequestInterceptor(val context: Context): Interceptor {
    companion object {
        private val TAG = RequestInterceptor::class.java.simpleName
    }
    private val RETRY_COUNT = 3
    private val SLEEP_TIME = 500

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()

        val userProperties = KepArbiter.getUserProperties()

        if (userProperties != null) {
            builder.addHeader("x-kep-user-properties", userProperties.toString())
        }

        val url = request.url.toUrl().toString()

        val isSyncAPI = url.startsWith("https://id-sync.example/sync")

        var syncResponse = PreferenceUtil.getSyncResponse(context)

        var count = 0

        // Re-read the stored sync response a few times unless this is the sync call itself
        while (syncResponse == null && count < RETRY_COUNT && !isSyncAPI) {
            Thread.sleep(SLEEP_TIME.toLong())
            syncResponse = PreferenceUtil.getSyncResponse(context)
            count+=1
        }

        if (syncResponse != null) {
            // With no stored response or an empty data list, only the user-properties header is
            // added; otherwise the first entry's cid becomes the xid in the UCID header.
            if (syncResponse.data.isNotEmpty()) {

                val ucidJson = JSONObject()
                ucidJson.put("xid", syncResponse.data[0].cid)

                builder.addHeader(UCID_HEADER, ucidJson.toString())
                builder.addHeader(APIKEY_HEADER, "test_random_api_key")
                builder.addHeader(PACKAGE_HEADER, context.packageName)
            }
        }

        return chain.proceed(builder.build())
    }
}

/*
 * Inspects each response after the request proceeds, logging any cookies and, when an impression
 * log ID header is present, saving it against the request URL and emitting an impression event.
 * The response itself is returned unchanged, and any exception is printed and rethrown so the
 * caller still sees the failure.
 */
package com.jalroro.arbiter_sdk.network

import android.content.Context
import android.util.Log
import com.jalroro.arbiter_sdk.util.PreferenceUtil
import java.util.Date
import okhttp3.Interceptor
import okhttp3.Response
import privorix.VertebraTracker

class ResponseInterceptor(val context: Context) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        return try {
            val originalResponse = chain.proceed(chain.request())
            Log.d(TAG, "intercept: $originalResponse")

            println("in ResponseCookieInterceptor")

            // Cookies are only collected into a set for logging and are not stored.
            if (!originalResponse.headers("Set-Cookie").isEmpty()) {
                val cookies: MutableSet<String> = HashSet()
                cookies.addAll(originalResponse.headers("Set-Cookie"))
                Log.d(TAG, "intercept: cookies = $cookies")
            }

            val impressionLogIdHeaders = originalResponse.headers("x-kep-impression-log-id")

            if (impressionLogIdHeaders.isNotEmpty()) {
                // When there are several such headers, header() returns the last one; the empty
                // default is never used because the list was already checked as non-empty.
                originalResponse.header("x-kep-impression-log-id", "")?.let { experimentInfo ->
                    PreferenceUtil.putExperiment(
                        context,
                        originalResponse.request.url.toString(),
                        experimentInfo
                    )
                    VertebraTracker.track(
                        VertebraTracker.setExperiment { e ->
                            e.setExperiment_info(experimentInfo)
                            // The timestamp is the device clock in epoch milliseconds at the
                            // moment the response arrives.
                            e.setImpression_timestamp(
                                Date().time
                            )
                        }.setAction {
                            it.setType("event")
                            it.setKind("impression")
                            it.setName("arbiter_impression")
                        }
                    )
                }
            }
            originalResponse
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    companion object {
        private val TAG = ResponseInterceptor::class.java.simpleName
    }
}

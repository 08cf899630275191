/*
 * Resolves the base URLs of three servers and returns an empty string, with a logged warning, when
 * no SDK key is given. Each address passes through local, so the arbiter.server system property
 * can redirect all three at once while keeping their paths.
 */
package com.jalroro.arbiter_sdk

import android.util.Log
import com.jalroro.arbiter_sdk.dao.SdkKey
import okhttp3.HttpUrl.Companion.toHttpUrl

internal class Config {
    companion object {

        private val TAG = Config::class.java.simpleName

        private const val KEP_PROD_ARBITER_SERVER_HOST =
            "https://t1.sdk-host.example/arbiter-admin/v1/"
        private const val KEP_PROD_PANDORA_SERVER_HOST =
            "https://t1.sdk-host.example/"
        private const val KEP_PROD_MOAI_SERVER_HOST =
            "https://collect.sdk-host.example/collect/v1/vertebra-sdk/track/"

        /**
         * The system property arbiter.server (e.g. http://127.0.0.1:8080) replaces the scheme,
         * host and port of every address given here and keeps its path; unset, nothing changes.
         */
        private fun local(address: String): String {
            // An unset property returns the address unchanged, and a value that is not an http or
            // https URL makes toHttpUrl throw IllegalArgumentException.
            val server = System.getProperty("arbiter.server")?.toHttpUrl() ?: return address
            return address.toHttpUrl().newBuilder()
                .scheme(server.scheme).host(server.host).port(server.port).build().toString()
        }

        fun getArbiterServerHost(sdkKey: SdkKey?): String {
            // Only null is checked, so the key's content never changes the address.
            return when (sdkKey) {
                // Callers get an empty base URL here rather than an exception.
                null -> {
                    Log.w(TAG, "sdk key is null. please check sdk key")
                    ""
                }
                else -> {
                    local(KEP_PROD_ARBITER_SERVER_HOST)
                }
            }
        }

        /**
         * Follows the same null rule as getArbiterServerHost.
         */
        fun getPandoraServerHost(sdkKey: SdkKey?): String {
            return when (sdkKey) {
                null -> {
                    Log.w(TAG, "sdk key is null. please check sdk key")
                    ""
                }
                else -> {
                    local(KEP_PROD_PANDORA_SERVER_HOST)
                }
            }
        }

        /**
         * Follows the same null rule as getArbiterServerHost.
         */
        fun getMoaiServerHost(sdkKey: SdkKey?): String {
            return when (sdkKey) {
                null -> {
                    Log.w(TAG, "sdk key is null. please check sdk key")
                    ""
                }
                else -> {
                    local(KEP_PROD_MOAI_SERVER_HOST)
                }
            }
        }
    }
}

package com.jalroro.arbiter_sdk

import android.util.Log
import com.kep.arbiter.sdk.core.models.SdkKey

class Config {
    companion object {
        private val TAG: String = Config::class.java.simpleName

        private const val KEP_PROD_ALBITER_SERVER_HOST = "https://dev-tool.example/arbiter/v1/"
        private const val KEP_PROD_PANDORA_SERVER_HOST = "https://t1.service.example/"
        private const val KEP_PROD_MOAI_SERVER_HOST = "https://collector.example/collect/v1/vertebra-sdk/track/"

        /**
         * A null sdkKey returns an empty string instead of throwing, so callers must check for an
         * empty host. Any non-null key gives the same fixed host.
         */
        fun getArbiterServerHost(sdkKey: SdkKey?): String {
            if (sdkKey == null) {
                Log.w(TAG, "sdk key is null. please check sdk key")
                return ""
            }

            return KEP_PROD_ALBITER_SERVER_HOST
        }

        /**
         * Same null rule as getArbiterServerHost.
         */
        fun getPandoraServerHost(sdkKey: SdkKey?): String {
            if (sdkKey == null) {
                Log.w(TAG, "sdk key is null. please check sdk key")
                return ""
            }

            return KEP_PROD_PANDORA_SERVER_HOST
        }

        /**
         * Same null rule as getArbiterServerHost.
         */
        fun getMoaiServerHost(sdkKey: SdkKey?): String {
            if (sdkKey == null) {
                Log.w(TAG, "sdk key is null. please check sdk key")
                return ""
            }

            return KEP_PROD_MOAI_SERVER_HOST
        }
    }
}

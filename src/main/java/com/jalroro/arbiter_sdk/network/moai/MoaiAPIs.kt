/*
 * Retrofit interface for the sync call, built on the collector host that Config gives for the
 * current KepArbiter.sdkKey.
 */
package com.jalroro.arbiter_sdk.network.moai

import android.content.Context
import com.jalroro.arbiter_sdk.Config
import com.jalroro.arbiter_sdk.KepArbiter
import com.jalroro.arbiter_sdk.dao.response.SyncResponse
import com.jalroro.arbiter_sdk.network.ArbiterHttpClient
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface MoaiAPIs {

    /**
     * The leading slash resolves against the host root and drops the collect path of the base URL,
     * so the request goes to /sync with its type query.
     */
    @GET("/sync")
    fun checkSync(@Query("type") type: Int): Observable<SyncResponse>

    companion object {
        fun create(context: Context): MoaiAPIs {
            return ArbiterHttpClient.getRetrofitApi(
                context = context,
                baseUrl = Config.getMoaiServerHost(KepArbiter.sdkKey),
                target = MoaiAPIs::class.java
            )
        }
    }
}

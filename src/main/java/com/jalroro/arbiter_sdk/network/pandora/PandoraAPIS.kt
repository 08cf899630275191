/*
 * Retrofit interface that fetches a variation by token, built on the Pandora host that Config
 * gives for the current KepArbiter.sdkKey.
 */
package com.jalroro.arbiter_sdk.network.pandora

import android.content.Context
import com.jalroro.arbiter_sdk.Config
import com.jalroro.arbiter_sdk.KepArbiter
import com.jalroro.arbiter_sdk.network.ArbiterHttpClient
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface PandoraAPIS {

    // The raw body comes back as a String; KepArbiter.fetchVariation parses it.
    @GET("variation")
    fun getExperiment(@Query("token") token: String): Observable<String>

    companion object {
        // Config's host is looked up on each call, so a create made while the key is still null
        // gets Config's empty host.
        fun create(context: Context): PandoraAPIS {
            return ArbiterHttpClient.getRetrofitApi(
                context = context,
                baseUrl = Config.getPandoraServerHost(KepArbiter.sdkKey),
                target = PandoraAPIS::class.java
            )
        }
    }
}

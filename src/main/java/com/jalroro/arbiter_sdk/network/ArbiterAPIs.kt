/*
 * Declares Retrofit endpoints that return RxJava Observables: config and action-event fetches,
 * plus an event-log post. create builds the service through ArbiterHttpClient with host as the
 * base URL, so relative paths resolve against it.
 */
package com.jalroro.arbiter_sdk.network

import android.content.Context
import com.jalroro.arbiter_sdk.dao.response.ActionEventResponse
import com.kep.arbiter.sdk.core.models.ArbiterConfig
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface ArbiterAPIs {

    @GET
    fun getConfig(
        @Url path: String,
        @QueryMap query: Map<String, String>,
        @HeaderMap header: Map<String, String>,
    ): Observable<ArbiterConfig>

    /**
     * The body is declared as Any, so the Gson converter serializes it.
     */
    @POST
    fun sendEventLog(
        @Url path: String,
        @Body body: Any,
    ): Observable<Any>

    /**
     * Workspace 7 requests workspaces/7/action-events, relative to the host.
     */
    @GET("workspaces/{workspaceId}/action-events")
    fun getActionEvents(@Path("workspaceId") workspaceId: Int): Observable<ActionEventResponse>

    companion object {
        // host becomes the Retrofit base URL.
        fun create(context: Context, host: String): ArbiterAPIs {
            return ArbiterHttpClient.getRetrofitApi(
                context = context,
                baseUrl = host,
                target = ArbiterAPIs::class.java
            )
        }
    }
}

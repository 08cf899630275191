/*
 * Builds a Retrofit API proxy whose OkHttp client logs full bodies, adds headers to outgoing
 * requests and records impression data from responses. Each call creates a new client and Retrofit
 * instance, so calling it per request repeats that setup.
 */
package com.jalroro.arbiter_sdk.network

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class ArbiterHttpClient {

    companion object {
        fun <T : Any> getRetrofitApi(
            context: Context,
            baseUrl: String,
            target: Class<T>
        ): T {
            val logging = HttpLoggingInterceptor()
            // set your desired log level
            logging.level = HttpLoggingInterceptor.Level.BODY

            val httpClient = OkHttpClient.Builder()
            // Logging and ResponseInterceptor are application interceptors, while
            // RequestInterceptor is a network interceptor, so the headers it adds do not appear in
            // the body log.
            httpClient.addInterceptor(logging).addNetworkInterceptor(RequestInterceptor(context))
                .addInterceptor(ResponseInterceptor(context))

            val retrofit = Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create()).client(httpClient.build())
                .baseUrl(baseUrl).build()

            return retrofit.create(target)
        }
    }
}

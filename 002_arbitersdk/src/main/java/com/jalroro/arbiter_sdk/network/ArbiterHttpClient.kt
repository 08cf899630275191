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
        /**
         * Builds a fresh OkHttpClient and Retrofit on every call; nothing is cached.
         */
        fun <T> getRetrofitApi(
            context: Context,
            baseUrl: String,
            target: Class<T>
        ) : T {
            val logging = HttpLoggingInterceptor()
            // BODY logs full request and response headers and bodies.
            logging.level = HttpLoggingInterceptor.Level.BODY

            val httpClient = OkHttpClient.Builder().apply {
                addInterceptor(logging)
            }

            // Converter order matters: Scalars claims String and primitive types first, and
            // everything else falls through to Gson.
            val retrofit = Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(
                    httpClient.build()
                ).apply {
                    baseUrl(baseUrl)
                }.build()

            return retrofit.create(target)
        }
    }
}

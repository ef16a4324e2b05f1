/*
 * Builds Retrofit instances for the TV API. Each call to RetrofitBuilder creates a new OkHttp
 * client with 30-second timeouts and no proxy. It adds a lenient Moshi converter with Kotlin
 * reflection support and an RxJava2 call adapter, so service methods can return Single.
 */
package com.brarenix.mahartv.network

import android.content.Context

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.net.Proxy
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

class ProvideRetrofit {

    /**
     * The base URL comes from the mahartv.baseUrl system property and falls back to a built-in
     * default when it is unset; Retrofit requires it to end with a slash.
     */
    private val BASE_URL = System.getProperty("mahartv.baseUrl", "http://tv.streamservice.example/api/")

    fun RetrofitBuilder(context: Context): Retrofit {

        return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(getOkHttpClient(context))
            .addConverterFactory(MoshiConverterFactory.create(getMoshiBuilder()).asLenient())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }


    private fun getOkHttpClient(context: Context): OkHttpClient {
        val okHttpClientBuilder = OkHttpClient.Builder()
        okHttpClientBuilder.connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .proxy(Proxy.NO_PROXY)

        return okHttpClientBuilder.build()

    }

    private fun getMoshiBuilder(): Moshi {
        return Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
    }
}

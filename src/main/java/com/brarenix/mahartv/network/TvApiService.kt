/*
 * Retrofit endpoints returning raw response bodies as Singles, left for ApiCall to parse.
 */
package com.brarenix.mahartv.network

import io.reactivex.Single

import okhttp3.ResponseBody

import retrofit2.http.GET

interface TvApiService {

    @GET("live_stream")
    fun getTvUrl(): Single<ResponseBody>

    @GET("promo_image")
   fun getPromoImage(): Single<ResponseBody>

}

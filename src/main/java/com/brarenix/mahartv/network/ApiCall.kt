/*
 * Fetches either the live stream URL or the first promo image name from the TV API and reports it
 * through a callback as a string plus a success flag. request builds a fresh Retrofit service on
 * each call and picks the endpoint by ApiType. It runs the call on the IO scheduler and parses the
 * raw body on the main thread. Network errors arrive as the error's localized message with success
 * false, and an empty promo list yields an empty string with false.
 */
package com.brarenix.mahartv.network

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.support.v7.app.AppCompatActivity
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import org.json.JSONArray
import org.json.JSONObject

object ApiCall {

    private val client = ProvideRetrofit()

    private var TAG = "ApiCall"

    // NetworkChecK
    fun isNetworkAvailable(context: AppCompatActivity): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val activeNetworkInfo = connectivityManager!!.activeNetworkInfo
        // A network counts as available only when an active network exists and reports itself
        // connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    @SuppressLint("CheckResult")
    fun request(
        context: Context,
        type: ApiType,
        completionHandler: (message: String, success: Boolean) -> Unit
    ) {

        val apiService = client.RetrofitBuilder(context).create(TvApiService::class.java)

        val apiCall = when (type) {
            ApiType.PRMOTE -> apiService.getPromoImage()
            ApiType.LIVE -> apiService.getTvUrl()
        }

        apiCall.observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(Consumer {

                when (type) {
                    ApiType.LIVE -> {
                        val obj = JSONObject(it.string())
                        val streamingUrl = obj.getString("streaming_url")
                        completionHandler(streamingUrl, true)
                    }

                    ApiType.PRMOTE -> {

                        val obj = JSONObject(it.string())
                        val jsonArray = obj["data"] as JSONArray
                        Log.i(TAG, "promo image obj $jsonArray")

                        if (jsonArray.length() == 0) {
                            completionHandler("", false)
                        } else {

                            // The anonymous TypeToken keeps the generic ArrayList<PromoModel>
                            // type, so Gson can build typed list elements instead of raw maps.
                            val type = object : TypeToken<ArrayList<PromoModel>>() {}.type
                            val modelList = Gson().fromJson<ArrayList<PromoModel>>(jsonArray.toString(), type)
                            Log.i(TAG, "convet promot $modelList")

                            // Only the first model's name is reported; the catch turns a failure
                            // reading it into an empty string with false.
                            try {
                                completionHandler(modelList.get(0).name, true)

                            } catch (e: Exception) {
                                e.printStackTrace()
                                completionHandler("", false)
                            }
                        }
                    }
                }
            },
                Consumer {

                    val error = it.localizedMessage
                    completionHandler(error, false)
                })
    }
}

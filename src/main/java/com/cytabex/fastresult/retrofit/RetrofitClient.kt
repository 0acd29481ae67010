/*
 * Declares the three POST endpoints, each sending a Gson JsonObject body, and one shared Retrofit
 * service that all callers use.
 */
package com.cytabex.fastresult.retrofit

import android.os.Handler
import android.os.Looper
import com.cytabex.fastresult.bating.data.SpDpTpDigits
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

interface ApiService {
    @POST("getSpDpTpDigits")
    fun getSpDpTpDigits(@Body body: JsonObject): Call<SpDpTpDigits>

    @POST("Bid_window_currentdate")
    fun Bid_window_currentdate(@Body body: JsonObject): Call<JsonObject>

    @POST("SubmitBidApi")
    fun SubmitBidApi(@Body body: JsonObject): Call<JsonObject>
}

/** The server's client; its address is the system property fastresult.base_url. */
object RetrofitClient {
    /**
     * Built once, on first use, so fastresult.base_url must be set before then and later changes
     * are ignored. Enqueue callbacks are posted to the main looper, so they may update views.
     */
    val service: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("fastresult.base_url", "http://localhost:8080/"))
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
            .create(ApiService::class.java)
    }
}

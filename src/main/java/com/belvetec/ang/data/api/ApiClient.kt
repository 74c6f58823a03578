/*
 * Builds one Retrofit client the first time it is used and hands out its VpnApiService. Every call
 * from the app goes to the same base URL and shares these converters.
 */
package com.belvetec.ang.data.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object ApiClient {
    private const val BASE_URL = "https://api.example/"

    // Scalars first: register's reply is plain text, the rest is JSON.
    val vpnApiService: VpnApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(VpnApiService::class.java)
    }
}

/*
 * Declares the account and server API calls as suspend functions that return Retrofit Responses.
 * Callers check the HTTP status and read the body themselves instead of catching HTTP errors. Each
 * call must run in a coroutine.
 */
package com.belvetec.ang.data.api

import com.belvetec.ang.data.model.ConnectionRequest
import com.belvetec.ang.data.model.ConnectionResponse
import com.belvetec.ang.data.model.LoginRequest
import com.belvetec.ang.data.model.LoginResponse
import com.belvetec.ang.data.model.RegisterRequest
import com.belvetec.ang.data.model.ServerListResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface VpnApiService {
    @POST("login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    /** Replies in plain text: the new user id, or a reason such as user_exists or can_not_reg. */
    @POST("register")
    suspend fun register(@Body request: RegisterRequest): Response<String>

    /**
     * The token is sent as the whole Authorization header value, unchanged.
     */
    @GET("servers")
    suspend fun getServerList(@Header("Authorization") token: String): Response<ServerListResponse>

    @POST("connect")
    suspend fun connectToServer(
        @Header("Authorization") token: String,
        @Body request: ConnectionRequest
    ): Response<ConnectionResponse>

    /**
     * connectionId fills the path segment, so the request goes to disconnect/ followed by the id
     * that Retrofit encodes.
     */
    @POST("disconnect/{connectionId}")
    suspend fun disconnect(
        @Header("Authorization") token: String,
        @Path("connectionId") connectionId: String
    ): Response<ConnectionResponse>
}

/*
 * Builds the Retrofit ApiService for backend calls on one shared OkHttp client, whose interceptor
 * adds the stored access token and fixed JSON and app-version headers to every request. The
 * apiService getter reads serverUrl from PreferencesManager on each access. It keeps the cached
 * service until the normalized URL changes, so a server change in the preferences takes effect on
 * the next access.
 */
package com.valvavo.app.data.remote

import com.valvavo.app.data.local.PreferencesManager
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient(private val preferencesManager: PreferencesManager) {

    private var cachedApiService: ApiService? = null
    private var currentBaseUrl: String? = null

    // Interceptor pour ajouter le token d'accès à chaque requête
    private val authInterceptor = Interceptor { chain ->
        val originalRequest = chain.request()
        // accessToken is read on every request, so a new or cleared token applies without
        // rebuilding the client, and header() replaces any value the caller set.
        val newRequest = originalRequest.newBuilder()
            .also { builder ->
                preferencesManager.accessToken?.let { token ->
                    builder.header("Authorization", "Bearer $token")
                }
            }
            .header("Content-Type", "application/json")
            .header("X-App-Version-Code", "24")
            .header("X-App-Version", "1.1.14")
            .build()
        chain.proceed(newRequest)
    }

    // Client OkHttp configuré
    private val okHttpClient: OkHttpClient by lazy {
        // Built once on first use, so every rebuilt ApiService shares this client and its
        // connection pool.
        OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .addInterceptor(HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.BASIC
            })
            .connectTimeout(45, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * Retourne (ou crée) une instance Retrofit+ApiService qui lit
     * l'URL du serveur **au moment de l'appel**. Si l'URL a changé dans les
     * préférences depuis le dernier appel, l'instance est recréée.
     */
    val apiService: ApiService
        @Synchronized get() {
        var baseUrl = preferencesManager.serverUrl.trim()
        // Retrofit requires the base URL to end in "/", so " host/base " is trimmed and becomes
        // "host/base/", and the comparison below uses this normalized form.
        if (!baseUrl.endsWith("/")) {
            baseUrl = "$baseUrl/"
        }

        if (cachedApiService == null || currentBaseUrl != baseUrl) {
            currentBaseUrl = baseUrl
            cachedApiService = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService::class.java)
        }

        // The non-null assertion holds because the branch above fills the cache whenever it was
        // null.
        return cachedApiService!!
    }
}

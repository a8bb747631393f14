package com.melrevo.qingquvideo.http

import com.melrevo.qingquvideo.BuildConfig
import com.melrevo.qingquvideo.http.interceptor.TokenInterceptor
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit APIs: [createApi] on BuildConfig.serverAddr, [createLongVideoApi] on
 * BuildConfig.longVideoServerAddr. When the system property `backend.url` is set, every request goes to that
 * scheme, host and port instead, path and query kept.
 */
object HttpService {
    private val backendClient: OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
        val backend = System.getProperty("backend.url")?.let { HttpUrl.get(it) }
        val url = chain.request().url()
        chain.proceed(if (backend == null) chain.request() else chain.request().newBuilder()
            .url(url.newBuilder().scheme(backend.scheme()).host(backend.host()).port(backend.port()).build()).build())
    }.build()

    private val client: OkHttpClient = backendClient.newBuilder().addInterceptor(TokenInterceptor()).build()

    fun <T> createApi(cls: Class<T>): T = createApi(cls, BuildConfig.serverAddr, true)

    fun <T> createLongVideoApi(cls: Class<T>): T = createApi(cls, BuildConfig.longVideoServerAddr, true)

    /** [withToken] false: a third party's API (WeChat), which gets none of the app's own fields. */
    fun <T> createApi(cls: Class<T>, baseUrl: String, withToken: Boolean): T = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(if (withToken) client else backendClient)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
        .build()
        .create(cls)
}

package com.cytelix.piaoquanvideoplus.http

import com.cytelix.piaoquanvideoplus.http.interceptor.TokenInterceptor
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Builds the Retrofit interfaces. The long-video, produce, message and common requests share one
 * base; the system property backend.url, when set, replaces the scheme, host and port of every
 * request (path and query kept).
 */
object HttpService {
    const val LONG_VIDEO_BASE_URL = "https://api.example/longvideoapi/"

    private val backendInterceptor = okhttp3.Interceptor { chain ->
        val request = chain.request()
        chain.proceed(request.newBuilder().url(toBackend(request.url())).build())
    }

    private fun toBackend(url: HttpUrl): HttpUrl {
        val backend = System.getProperty("backend.url")?.let { HttpUrl.parse(it) } ?: return url
        return url.newBuilder().scheme(backend.scheme()).host(backend.host()).port(backend.port()).build()
    }

    /** An address of the app's hosts (e.g. an H5 page) under the same setting. */
    @JvmStatic
    fun backendUrl(url: String): String = HttpUrl.parse(url)?.let { toBackend(it).toString() } ?: url

    private val clients = HashMap<Boolean, OkHttpClient>()

    /** withToken: the app's own hosts get the TokenInterceptor's common fields, outside hosts (WeChat) don't. */
    @Synchronized
    private fun client(withToken: Boolean): OkHttpClient = clients.getOrPut(withToken) {
        val builder = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
        if (withToken) builder.addInterceptor(TokenInterceptor())
        builder.addInterceptor(backendInterceptor).build()
    }

    @JvmStatic
    fun <T> createApi(clazz: Class<T>, baseUrl: String, withToken: Boolean): T = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client(withToken))
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
        .build().create(clazz)

    @JvmStatic
    fun <T> createLongVideoApi(clazz: Class<T>): T = createApi(clazz, LONG_VIDEO_BASE_URL, true)

    @JvmStatic
    fun <T> createProduceApi(clazz: Class<T>): T = createApi(clazz, LONG_VIDEO_BASE_URL, true)

    @JvmStatic
    fun <T> createMessageApi(clazz: Class<T>): T = createApi(clazz, LONG_VIDEO_BASE_URL, true)

    @JvmStatic
    fun <T> createCommonApi(clazz: Class<T>): T = createApi(clazz, LONG_VIDEO_BASE_URL, true)
}

package biz.evvifen.riffalong.net

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/** A shared OkHttp client for the app's network calls. */
object Http {
    /**
     * One client for every call, so connections and threads are pooled and reused.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
}

package biz.evvifen.riffalong.pro

import biz.evvifen.riffalong.net.Http

import java.io.IOException

import okhttp3.Request

/** The response's HTTP status code, or `null` on an I/O failure. */
fun fetchSaleCode(request: Request): Int? {
    return try {
        // use closes the response even if reading the code throws.
        return Http.client.newCall(request).execute().use { it.code }
    } catch (e: IOException) {
        // Only IOException becomes null; other exceptions propagate.
        null
    }
}

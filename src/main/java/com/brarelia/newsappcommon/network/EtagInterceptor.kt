package com.brarelia.newsappcommon.network

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * {@link EtagInterceptor} is an OkHttp interceptor.
 *
 *
 * This works by storing an eTag from a successful request and attaching it to future requests as
 * If-None-Match. A failed response other than a 304 removes the stored eTag.
 */
class EtagInterceptor(private val etagManager: EtagManager, private val etagStore: EtagManager.EtagStore) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        // No-cache requests get no If-None-Match, so the server must send a full response.
        if (!request.cacheControl().noCache()) {

            val etag = etagStore.getEtag(etagManager.getKey(request))
            if (etag != null) {
                request = request.newBuilder().addHeader("If-None-Match", etag).build()
            }
        }

        val response = chain.proceed(request)
        // The key is taken from the rebuilt request; only a header was added, so the URL and key
        // match the lookup.
        if (response.isSuccessful && response.header("ETag") != null) {
            etagStore.putEtag(etagManager.getKey(request), response.header("ETag") ?: "")
        } else if (response.code() != 304) {
            etagStore.removeEtag(etagManager.getKey(request))
        }

        return response
    }
}

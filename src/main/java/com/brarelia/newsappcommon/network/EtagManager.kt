package com.brarelia.newsappcommon.network

import okhttp3.Request
import okio.ByteString
import java.nio.charset.Charset
import java.security.MessageDigest

/**
 * An {@link EtagManager} wraps an {@link EtagStore}: it derives a store key from a request's URL and
 * forwards confirm and clear calls to the store.
 */
class EtagManager(private val etagStore: EtagStore) {

    fun confirmEtag(request: Request) {
        etagStore.confirmEtag(getKey(request))
    }

    fun clearEtags() {
        etagStore.clearEtags()
    }

    // The key is the hex MD5 of the request URL
    fun getKey(request: Request): String {
        val digest = MessageDigest.getInstance("MD5")
        // Hashes the full URL including the query, so URLs differing only in parameters get
        // separate keys.
        val md5bytes = digest.digest(request.url().toString().toByteArray(Charset.forName("UTF-8")))
        // A 16-byte MD5 digest becomes 32 hex characters.
        return ByteString.of(*md5bytes).hex()
    }


    interface EtagStore {
        fun getEtag(key: String): String?
        fun putEtag(key: String, etag: String)
        fun confirmEtag(key: String)
        fun clearEtags()
        fun removeEtag(key: String)
    }

}

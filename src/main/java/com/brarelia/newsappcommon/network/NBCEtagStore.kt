package com.brarelia.newsappcommon.network

import android.content.Context

/**
 * Keeps the ETags of fetched URLs in shared preferences, at most maxSize of them. An ETag that a
 * response brings is pending until its data has been stored; only confirmed ETags are sent.
 */
class NBCEtagStore(context: Context, private val maxSize: Int, name: String) : EtagManager.EtagStore {

    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    private val pending = mutableMapOf<String, String>()

    override fun getEtag(key: String): String? = prefs.getString(key, null)

    @Synchronized
    override fun putEtag(key: String, etag: String) {
        pending[key] = etag
    }

    @Synchronized
    override fun confirmEtag(key: String) {
        val etag = pending.remove(key) ?: return
        val edit = prefs.edit()
        val stored = prefs.all.keys
        if (key !in stored && stored.size >= maxSize) {
            stored.take(stored.size - maxSize + 1).forEach { edit.remove(it) }
        }
        edit.putString(key, etag).apply()
    }

    @Synchronized
    override fun clearEtags() {
        pending.clear()
        prefs.edit().clear().apply()
    }

    @Synchronized
    override fun removeEtag(key: String) {
        pending.remove(key)
        prefs.edit().remove(key).apply()
    }
}

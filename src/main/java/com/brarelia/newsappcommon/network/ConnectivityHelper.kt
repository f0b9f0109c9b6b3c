/*
 * Looks up the system ConnectivityManager on every call rather than keeping it, and maps legacy
 * network type codes to short labels.
 */
package com.brarelia.newsappcommon.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import okhttp3.OkHttpClient

/**
 * Tells whether and how the device is online.
 */
class ConnectivityHelper(private val httpClient: OkHttpClient) {

    fun getActiveNetworkInfo(context: Context): NetworkInfo? =
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo

    /**
     * A missing network info counts as offline, and so does one that is present but not connected.
     */
    fun isConnected(context: Context): Boolean = getActiveNetworkInfo(context)?.isConnected == true

    /**
     * Any code other than the three listed, such as TYPE_BLUETOOTH, gives "UNKNOWN".
     */
    fun getNetTypeStringForCode(type: Int): String = when (type) {
        ConnectivityManager.TYPE_WIFI -> "WIFI"
        ConnectivityManager.TYPE_MOBILE -> "MOBILE"
        ConnectivityManager.TYPE_ETHERNET -> "ETHERNET"
        else -> "UNKNOWN"
    }
}

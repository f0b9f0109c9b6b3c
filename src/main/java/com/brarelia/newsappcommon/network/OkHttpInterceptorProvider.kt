package com.brarelia.newsappcommon.network

import com.brarelia.newsappcommon.injection.D
import okhttp3.Interceptor

/**
 * The interceptors of the app's two HTTP clients: the managed one sends and keeps ETags.
 */
class OkHttpInterceptorProvider {

    val etagManagedClientInterceptors: List<Interceptor>
        get() = listOf(EtagInterceptor(D.I().etagManager, D.I().etagStore))

    val standardClientInterceptors: List<Interceptor>
        get() = emptyList()
}

/*
 * Fetches a URL with OkHttp and parses the response into a typed object with Jackson, emitted
 * through an RxJava Observable. fetchJsonObject builds the request, records analytics and runs the
 * call, and it reports transport errors as nonfatal. On the computation scheduler it then maps the
 * HTTP status either to a body reader or to an ApiException subclass, and parses the body. The
 * parsed value is wrapped with a callback, so the EtagManager confirms the request's etag only
 * when the subscriber invokes it.
 */
package com.brarelia.newsappcommon.model.api

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.brarelia.newsappcommon.analyticssupport.AnalyticsEventTracker
import com.brarelia.newsappcommon.injection.D
import com.brarelia.newsappcommon.instrumentation.IgnoredException
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappcommon.network.EtagManager
import com.brarelia.newsappcommon.rx.rxexecute
import java.io.IOException
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import rx.Observable
import rx.schedulers.Schedulers

open class JsonFetcher(private val client: OkHttpClient,
                  private val etagManager: EtagManager,
                  protected val objectMapper: ObjectMapper,
                  private val eventTracker : AnalyticsEventTracker) {

    /**
     * Each failing status gets its own subclass, so subscribers can tell a 304 or 404
     * (NoNewDataException) from an empty body, another status or bad JSON.
     */
    open class ApiException(message: String, private val response: Response, exception: Throwable? = null)
        : RuntimeException(message, exception)
    class EmptyResponseException(message: String, response: Response) : ApiException(message, response)
    class HttpNotOkException(message: String, response: Response) : ApiException(message, response)
    class NoNewDataException(message: String, response: Response) : ApiException(message, response)
    class ApiJsonParseException(message: String, response: Response, parseException: Throwable?)
        : ApiException(message, response, parseException)

    /**
     * The etag is confirmed only if and when confirmEtag is invoked, not when the value is
     * emitted.
     */
    class ResultWithPendingEtag<out T : Any>(val result : T, val confirmEtag : () -> Unit)

    fun <T : Any> fetchJsonObject(url: String, type: Class<T>, forceNetwork : Boolean, nameForTracking: String?, trackRequests : Boolean): Observable<ResultWithPendingEtag<T>> {
        val requestBuilder = Request.Builder().url(url)

        if (forceNetwork) {
            // FORCE_NETWORK makes OkHttp skip its response cache and ask the server.
            requestBuilder.cacheControl(CacheControl.FORCE_NETWORK)
        }

        val request = requestBuilder.build()

        // send analytics
        if(trackRequests){
            if(!nameForTracking.isNullOrEmpty()) {
                eventTracker.trackRequestEvent(
                        nameForTracking,
                        url)
            }
        }

        val call = client.newCall(request)

        /**
         * doOnError only observes, so the error still reaches the subscriber. IOExceptions are
         * wrapped in IgnoredException before reporting, and other errors are reported unchanged.
         */
        return call.rxexecute().doOnError { error ->
                    val reportedException = if (error is IOException) IgnoredException(error) else error
                    D.I().crashManager.reportNonfatal(reportedException, "ApiManager:fetchJsonObject:" + url)}
                .observeOn(Schedulers.computation())
                .map { response ->
                    if(response.code() == 200 || response.code() == 304) {
                        // A 304 is tracked as a success here, yet below it ends the stream with
                        // NoNewDataException.
                        if(trackRequests){
                            if(!nameForTracking.isNullOrEmpty()) {
                                eventTracker.trackRequestSuccessEvent(
                                        nameForTracking, response.header("ETag"),
                                        response.code().toString())
                            }
                        }
                    }else{
                        // Error events depend only on a tracking name being present, not on
                        // trackRequests.
                        if(!nameForTracking.isNullOrEmpty()) {
                            eventTracker.trackRequestErrorEvent(
                                    nameForTracking,
                                    response.message(),
                                    response.code().toString())
                        }
                    }
                    // Only a 200 with a body yields a reader. For example, a 500 throws
                    // HttpNotOkException with "Non-200 HTTP Result: 500", and the throw inside map
                    // reaches the subscriber as onError.
                    val reader = when (response.code()) {
                        200 -> {
                            response.body()?.charStream() ?: throw EmptyResponseException("Empty Response", response)
                        }
                        204 -> throw EmptyResponseException("204 empty", response)

                        304 -> throw NoNewDataException("Not modified", response)
                        404 -> throw NoNewDataException("The feed URL returned 404", response)
                        else -> throw HttpNotOkException("Non-200 HTTP Result: " + response.code(), response)
                    }
                    // The timing covers only the parse, not the network call.
                    val start = System.currentTimeMillis()
                    val result = try {
                        objectMapper.readValue(reader, type)
                    } catch (e: JsonProcessingException) {
                        throw ApiJsonParseException("JSON Parse Issue "+ url, response, e)
                    }
                    NBCLog.d("MODEL", "Parsed feeds in " + (System.currentTimeMillis() - start) + "ms")
                    // A JSON body of literal null makes readValue return null, so the !! throws
                    // and the stream errors.
                    ResultWithPendingEtag(result!!) { etagManager.confirmEtag(request) }
                }
    }
}

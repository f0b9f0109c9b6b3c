/*
 * Sends app analytics events as JSON to the configured insights URL, one HTTP POST per event, on a
 * background scheduler. Each event is a small class, serialized by the injected ObjectMapper, that
 * carries its type name and creation time. A random user id, created on first run and kept in
 * shared preferences, goes in a header with every request. Events whose send fails are held in a
 * bounded list and sent again after the next successful send.
 */
package com.brarelia.newsappcommon.analyticssupport

import android.content.SharedPreferences
import android.os.Build
import com.fasterxml.jackson.databind.ObjectMapper
import com.brarelia.newsappcommon.application.ApplicationConfiguration
import com.brarelia.newsappcommon.injection.D
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappcommon.rx.ReportErrorObserver
import com.brarelia.newsappcommon.utils.SimplePriorityScheduler
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import rx.Observable
import rx.schedulers.Schedulers
import java.io.IOException
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class DeepalyticsComponent(private val objectMapper: ObjectMapper,
                           private val client: OkHttpClient,
                           private val appConfig: ApplicationConfiguration,
                           prefs: SharedPreferences) {

    private val priorityManager = SimplePriorityScheduler("Deepalytics")
    /**
     * Requests run on a priority-1 executor from SimplePriorityScheduler, off the caller's thread.
     */
    private val scheduler = Schedulers.from(priorityManager.executorWithPriority(1));

    private val JSON = MediaType.parse("application/json; charset=utf-8")

    private val userIdPrefKey = "deepalyticsUserId"

    /**
     * Holds events that failed to send. When it already holds more than 1000, add first removes
     * indices size-100 through size-2 (removeRange's end is exclusive): at 1001 entries that drops
     * 99, leaving 902 before the new one is appended.
     */
    internal val storedEvents = object : ArrayList<Event>() {
        override fun add(element: Event): Boolean {
            if (size > 1000) removeRange(size - 100, size - 1)
            return super.add(element)
        }
    }

    /**
     * Empty when no id has been stored yet; the init block then fills it.
     */
    var userId = prefs.getString(userIdPrefKey, "")
        private set

    init {
        // First run only: a random UUID is saved and read back, so the field matches the stored
        // value.
        if (userId.length == 0) {
            prefs.edit().putString(userIdPrefKey, UUID.randomUUID().toString()).apply()
            userId = prefs.getString(userIdPrefKey, "")
        }
    }

    /**
     * e is the event type name and time the creation time in epoch milliseconds, both fixed per
     * instance.
     */
    open class Event(private val e: String) {
        private var time: Long = System.currentTimeMillis()

        fun toSimpleString(): String {
            return "${javaClass.simpleName}@${Integer.toHexString(hashCode())}"
        }

        override fun toString(): String {
            var s: String = toSimpleString()
            // Only fields declared on the runtime class are listed, so a subclass prints its own
            // fields but not e and time.
            javaClass.declaredFields.forEach {
                it.isAccessible = true
                s += ", ${it.name}: ${it.get(this)}"
            }
            return s
        }
    }

    class IamEvent(private val iam: String) : Event("iam") {
        private val device = Build.MANUFACTURER
        private val model = Build.MODEL
        private val os = "android"
        private val osver = Build.VERSION.RELEASE
        /**
         * Device, OS and app details are read when the event is built, through the D.I() object
         * graph; ver and build each fetch the package info separately.
         */
        private val app = D.I().appVals.deepalyticsAppName
        private val ver = D.I().application.packageManager.getPackageInfo(D.I().application.packageName, 0).versionName
        private val build = D.I().application.packageManager.getPackageInfo(D.I().application.packageName, 0).versionCode
        private val tz = TimeZone.getDefault().getDisplayName(Locale.US)
        private val locale = D.I().application.resources.getConfiguration().locale
    }

    class ExitEvent : Event("exit")

    class RequestEvent(private val n: String, private val res: String, private val type: String?) : Event("request")

    class RequestSuccessEvent(private val n: String, private val etag: String?, private val code: String?) : Event("requestSuccess")

    class RequestErrorEvent(private val n: String, private val error: String?, private val code: String?) : Event("requestError")

    class VideoStartEvent(private val n: String?, private val title: String?, private val res: String?, private val pl: String?, private val pos: Int?) : Event("videoStart")

    class VideoStateEvent(private val n: String?, private val state: String?, millis: Long) : Event("videoState") {
        // Reported in seconds
        private val tos: Long = millis / 1000

        enum class State {
            playing,
            buffering,
            finished,
            paused
        }
    }

    class TemplatesUpdatedEvent(private val n: String?) : Event("templatesUpdated")

    class TemplatesErrorEvent(private val error: String?) : Event("templatesError")

    class StoryOpenEvent(private val n: String?) : Event("storyOpen")

    class StoryLoadedEvent(private val n: String?, private val timing: Long) : Event("storyLoaded")

    class StoryErrorEvent(private val n: String?, private val error: String?) : Event("storyError")

    fun trackEvent(event: Event) {
        /**
         * Nothing is sent until the subscribe below; trackEvent itself returns at once.
         */
        Observable.create(Observable.OnSubscribe<Response> { subscriber ->
            NBCLog.i("Analytics", "sending request Deepalytics event $event")

            // Blocking call, run on the scheduler thread. The "ss" header carries the persistent
            // user id. The response is closed at once; an error status counts as a failed send.
            val response = client.newCall(Request.Builder()
                            .url(appConfig.config.insightsUrl)
                            .addHeader("ss", userId)
                            .post(RequestBody.create(JSON, objectMapper.writeValueAsString(event)))
                            .build())
                            .execute()
            response.close()
            if (response.isSuccessful) {
                subscriber.onNext(response)
                subscriber.onCompleted()
            } else {
                subscriber.onError(IOException("Deepalytics event answered ${response.code()}"))
            }
        })
                .subscribeOn(scheduler)
                .subscribe(object : ReportErrorObserver<Response>("deepalyticsEvent", {
                    // A successful send flushes the events stored after earlier failures
                    if (storedEvents.size > 0) {
                        // Each stored event is resubmitted as its own send through trackEvent, and
                        // the list is then cleared.
                        storedEvents.forEach {
                            trackEvent(it)
                        }
                        storedEvents.clear()
                    }
                }) {
                    // Runs the shared error reporting first, then keeps the event for the next
                    // successful send; this covers non-success answers raised above as IOException
                    // and any exception thrown during the call.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        NBCLog.i("Analytics", "storing Deepalytics event: ${event.toSimpleString()}, on error: $e")
                        storedEvents.add(event)
                    }

                })
    }
}

/*
 * Runs feed refreshes as an Android started service. startFeedUpdate packs the refresh flags into
 * an Intent, and onStartCommand reads them back and calls doUpdate. doUpdate subscribes to
 * UpdateManager.updateFeeds and posts an EventBus event as each feed result arrives. Only the
 * latest update subscription is kept in activeTask, and a new command cancels the running one. The
 * service stops itself when the stream terminates or when there is no connectivity, and onDestroy
 * cancels leftover work.
 */
package com.brarelia.newsappcommon.model.sync

import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.brarelia.newsappcommon.application.ApplicationConfiguration
import com.brarelia.newsappcommon.application.NBCApplication
import com.brarelia.newsappcommon.injection.D
import com.brarelia.newsappcommon.instrumentation.CrashManager
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappcommon.model.storables.Feed
import com.brarelia.newsappcommon.model.store.NBCModelStore
import com.brarelia.newsappcommon.model.template.TemplateHelpers
import com.brarelia.newsappcommon.network.ConnectivityHelper
import com.brarelia.newsappcommon.rx.ReportErrorObserver
import com.brarelia.newsappcommon.rx.time
import com.brarelia.newsappcommon.utils.ApplicationVals
import de.greenrobot.event.EventBus
import rx.Subscription
import rx.functions.Action0
import rx.functions.Action1
import java.util.Locale

open class FeedsService : Service() {

    /**
     * OnUpdatingSetChanged is posted sticky, so a subscriber that registers later still receives
     * the last updating state.
     */
    class Event {
        class OnSectionChanged(val feedResult: UpdateManager.FeedResult)
        class OnSectionUnchanged(private val feed: Feed)
        class OnUpdatingSetChanged(val updating: Set<Feed>, val preparing: Boolean)
        class OnLoadError
    }

    /**
     * Holds the running update; doOnUnsubscribe resets it to null, and onDestroy and a new
     * doUpdate unsubscribe it.
     */
    private var activeTask: Subscription? = null

    /**
     * Each dependency is fetched from D.I() on first access rather than when the service is
     * constructed.
     */
    internal val updateManager: UpdateManager by lazy { D.I().updateManager }
    private val mAppVals: ApplicationVals by lazy { D.I().appVals }
    internal val eventBus: EventBus by lazy { D.I().eventBus }
    internal val modelStore: NBCModelStore by lazy { D.I().nbcModelStore }
    private val connectivityHelper: ConnectivityHelper by lazy { D.I().connectivityHelper }
    internal val crashManager: CrashManager by lazy { D.I().crashManager }
    private val appConfig: ApplicationConfiguration by lazy { D.I().appConfig }
    private val templateHelpers: TemplateHelpers by lazy { D.I().templateHelpers }
    companion object {
        var TAG = "FeedService"
            private set
    }

    private fun doUpdate(background: Boolean, topPrioritySection: String, onlyTopPriority: Boolean) {
        appConfig.retrieveAppConfig()
        if (connectivityHelper.isConnected(this)) {
            val start = System.currentTimeMillis()

            // A new command cancels the previous update, so this service never has two update
            // subscriptions active.
            activeTask?.unsubscribe()

            // doOnTerminate stops the service after completion or error. Listeners hear of each
            // feed once its items are stored.
            activeTask = updateManager.updateFeeds(background, topPrioritySection, onlyTopPriority)
                    .doOnTerminate { stopSelf() }
                    .doOnUnsubscribe { activeTask = null }
                    .time(TAG, "Update sequence")
                    .subscribe(Action1<UpdateManager.FeedResult> { result -> notifySectionLoadComplete(result) },
                            Action1<Throwable> { e: Throwable ->
                                crashManager.reportNonfatal(e, "updateFeed")
                                eventBus.post(Event.OnLoadError())
                            }, Action0 {
                        // The completion handler logs the elapsed time, then runs store cleanup,
                        // whose errors are reported through ReportErrorObserver instead of
                        // reaching this stream.
                        val end = System.currentTimeMillis()
                        NBCLog.d(TAG, "Finished updating in ${end - start}ms")
                        modelStore.cleanup()
                                .subscribe(ReportErrorObserver("updateFeed:cleanUp"))
                    })

            // With startFeedUpdate's defaults (manual true, onlyTopPriority false) and no section,
            // this branch runs and fetches web files; a background or top-priority-only refresh
            // skips it.
            if (!background && !onlyTopPriority) {
                templateHelpers.retrieveAndUnzipWebfilesInBackground()
            }
        } else {
            // With no connectivity, no update is subscribed: listeners get an empty, non-preparing
            // updating set and a load error, and the service stops.
            eventBus.postSticky(Event.OnUpdatingSetChanged(emptySet(), false))
            NBCLog.i(TAG, "Not loading feeds, no connectivity")
            eventBus.post(Event.OnLoadError())
            stopSelf()
        }
    }
    /**
     * Feed ids are compared lowercased in Locale.US, so "Digest" and "COVER" also match, while a
     * null feed or id matches neither. The digest flag is written before OnSectionChanged is
     * posted, and the widget broadcast for the cover feed is sent after it.
     */
    internal fun notifySectionLoadComplete(result: UpdateManager.FeedResult) {
        if (result.feed?.id?.lowercase(Locale.US) == "digest") {
            D.I().sharedPreferences.edit()
                .putBoolean("shouldLaunchDigest", true)
                .apply()
        }
        eventBus.post(Event.OnSectionChanged(result))
        if (result.feed?.id?.lowercase(Locale.US) == "cover") {
            val localIntent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            localIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            sendBroadcast(localIntent)
        }
    }

    /**
     * A null intent skips the update. START_REDELIVER_INTENT asks the system to redeliver the last
     * intent if the process is killed before the service stops.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NBCLog.d(TAG, "new service command")
        intent?.let {
            val isManualUpdate = it.getBooleanExtra("EXTRA_REFRESH_IS_MANUAL", false)
            // If no section extra was sent, the app's default top-priority feed id is used.
            val topPrioritizedSection = it.getStringExtra("EXTRA_TOP_PRIORITY_SECTION") ?:
            mAppVals.defaultTopPriorityFeedId
            val onlyTopPriority = it.getBooleanExtra("EXTRA_ONLY_TOP_PRIORITY", false)
            // An automatic refresh with no running activities is a background update.
            val isBackgroundUpdate =
                !isManualUpdate && (this.applicationContext as NBCApplication).runningActivities < 1
            NBCLog.i(TAG, "Service request manual:$isManualUpdate, background:$isBackgroundUpdate, " +
                    "topPrioritizedSection:$topPrioritizedSection, onlyTopPriority:$onlyTopPriority")

            doUpdate(isBackgroundUpdate, topPrioritizedSection, onlyTopPriority)
        }
        return START_REDELIVER_INTENT
    }

    override fun onDestroy() {
        super.onDestroy()

        activeTask?.unsubscribe()
        activeTask = null

        NBCLog.d(TAG, "service done")
        // clear loading set.
        eventBus.postSticky(Event.OnUpdatingSetChanged(emptySet(), false))
    }

    override fun onBind(intent: Intent): IBinder? = null
}

/**
 * The section and onlyTopPriority extras are added only when a section is given, so
 * onlyTopPriority is ignored without one. The service then reads false and the default section.
 * The target class comes from appVals.feedsServiceClass, so a subclass can be started.
 */
fun startFeedUpdate(
    context: Context,
    isManualUpdate: Boolean = true,
    topPrioritySection: String? = null,
    onlyTopPriority: Boolean = false) {

    val serviceIntent = Intent(
        context,
        D.I().appVals.feedsServiceClass
    )

    serviceIntent.putExtra("EXTRA_REFRESH_IS_MANUAL", isManualUpdate)
    if (topPrioritySection != null) {
        serviceIntent.putExtra("EXTRA_TOP_PRIORITY_SECTION", topPrioritySection)
        serviceIntent.putExtra("EXTRA_ONLY_TOP_PRIORITY", onlyTopPriority)
    }

    context.startService(serviceIntent)
}

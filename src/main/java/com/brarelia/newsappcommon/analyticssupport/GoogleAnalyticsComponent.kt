/*
 * Sends Google Analytics event and screen-view hits through one tracker, which init creates with a
 * 60-second local dispatch period. Each event carries a value from getEventValue: 1 the first time
 * a category and action pair is seen, since the pair is then recorded in SharedPreferences, and 0
 * after that. A successful send also posts a MessageEvent on the event bus and writes a log line.
 * start and stop report the activity lifecycle, and stop also flushes queued hits.
 */
package com.brarelia.newsappcommon.analyticssupport

import android.app.Activity
import android.app.Application
import android.content.SharedPreferences
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.brarelia.newsappcommon.R
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappcommon.model.structures.NBCVideoInfo
import com.brarelia.newsappcommon.utils.DebugHelper.MessageEvent
import de.greenrobot.event.EventBus

class GoogleAnalyticsComponent(gaID: String, private val application: Application, private val prefs: SharedPreferences, private val eventBus: EventBus, private val util: EventTrackerUtil) {
    private val googleAnalytics: GoogleAnalytics
    private var gatracker: Tracker

    fun trackEvent(category: EventCategory, action: String, label: String?) {
        // Computed before the try, so the pair is recorded in prefs even when the send then
        // throws.
        val value = getEventValue(category.value, action)
        try {
            gatracker.send(HitBuilders.EventBuilder()
                    .setCategory(category.value)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value)
                    .build())
            // Reached only if send did not throw; on a failure, only the catch's log line is
            // written.
            eventBus.post(MessageEvent("GA trackEvent - " + category.value + " - " + action))
            NBCLog.i("Analytics", "GA trackEvent " + category.value + " " + action + " " + label + " " + value)
        } catch (e: Exception) {
            NBCLog.i("Analytics", "GA failed trackEvent " + category.value + " " + action + " " + label + " " + value, e)
        }
    }

    /**
     * Lets Java callers omit the label, which then defaults to null.
     */
    @JvmOverloads
    fun trackEvent(category: EventCategory, action: AnalyticsAction, label: String? = null) {
        trackEvent(category, action.value, label)
    }

    fun trackVideoEvent(videoInfo: NBCVideoInfo?, action: AnalyticsAction, videoScreen: VideoScreen) {
        // A null videoInfo is logged as an error and no hit is sent.
        if (videoInfo == null) {
            NBCLog.e("Analytics", "Tried to track $action but videoInfo was null!")
            return
        }
        val item = videoInfo.videoItem

        // Full-screen playback gets a page name built from VIDEO_PLAYER and the title; otherwise
        // the page last stored by setCurrentPageName is used. The label becomes that page, a ':'
        // and the title.
        val currPage = if (videoScreen == VideoScreen.FULL) {
            util.getPageName(PageType.VIDEO_PLAYER, item.title)
        } else {
            util.currentPageName
        }

        trackEvent(EventCategory.KPI_EVENT, action, currPage + ":" + item.title)
    }

    fun trackUXEvent(ifTablet: AnalyticsAction, ifPhone: AnalyticsAction) {
        // The isLargeLayout resource selects the tablet action over the phone action.
        val action = if (application.resources.getBoolean(R.bool.isLargeLayout)) ifTablet else ifPhone
        trackEvent(EventCategory.UX_EVENT, action, null)
    }

    fun trackPage(currPage: String) {
        try {
            // The screen name is kept on the tracker, so later event hits also carry it.
            gatracker.setScreenName(currPage)
            gatracker.send(HitBuilders.ScreenViewBuilder().build())
            eventBus.post(MessageEvent("GA trackPage - $currPage"))
            NBCLog.i("Analytics", "GA trackPage $currPage")
        } catch (e: Exception) {
            NBCLog.i("Analytics", "GA failed trackPage $currPage", e)
        }
    }

    fun start(activity: Activity) {
        googleAnalytics.reportActivityStart(activity)
        eventBus.post(MessageEvent("GA start " + activity.javaClass.simpleName))
        NBCLog.i("Analytics", "GA start " + activity.javaClass.simpleName)
    }

    fun stop(activity: Activity) {
        googleAnalytics.reportActivityStop(activity)
        // Sends queued hits now, instead of waiting for the 60-second dispatch period.
        googleAnalytics.dispatchLocalHits()
        eventBus.post(MessageEvent("GA stop " + activity.javaClass.simpleName))
        NBCLog.i("Analytics", "GA stop " + activity.javaClass.simpleName)
    }

    /**
     * Check and add associated event name to preferences file. Return 1 or 0 depending on if a new
     * value was added.
     *
     * @param category The category of the event being tracked.
     * @param action   The action of the event being tracked.
     * @return 1 if a new event value was added, 0 if none was added.
     */
    private fun getEventValue(category: String, action: String): Long {
        // Category and action are concatenated with no separator, so category KPI and action play
        // give the key KPIplay.
        val key = category + action
        return if (prefs.contains(key)) {
            0 // Don't track duplicates
        } else {
            val editor = prefs.edit()
            editor.putBoolean(key, true)
            // apply writes to disk asynchronously, but contains sees the new key at once, so a
            // second call returns 0.
            editor.apply()
            1
        }
    }

    /**
     * Runs after the constructor parameters are stored and assigns both tracker properties before
     * any method can run.
     */
    init {
        googleAnalytics = GoogleAnalytics.getInstance(application)
        gatracker = googleAnalytics.newTracker(gaID)
        googleAnalytics.setLocalDispatchPeriod(60)
        eventBus.post(MessageEvent("GAInit - $gaID"))
        NBCLog.i("Analytics", "GA init $gaID")
    }
}

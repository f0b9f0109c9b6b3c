/*
 * Shows a Doubleclick banner inside a list view slot and keeps one PublisherAdView for the whole
 * life of the component. The first bind works out the allowed ad sizes and the view width. Each
 * bind moves the ad view into the bound container and resumes it. The ad request is sent only on
 * the first bind, and unbinding pauses and detaches the view. The owner must call destroy, pause
 * and resume to follow the screen's lifecycle.
 */
package com.brarelia.newsappui.adapters.component

import android.support.annotation.IdRes
import android.view.ViewGroup
import com.google.android.gms.ads.AdSize as DfpAdSize
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappcommon.model.storables.AdInfo
import com.brarelia.newsappui.R
import com.brarelia.newsappui.injection.D

class AdComponent(
        private val adSizeString: String,
        private val adInfo: AdInfo,
        @IdRes viewId: Int
) : Component<ViewGroup>(viewId, ViewGroup::class.java) {

    private val appConfig = D.I().appConfig
    private val context = D.I().context
    /**
     * This view is created once per component and reused across binds. The ad unit id depends on
     * whether the app config asks for test ads.
     */
    private val adView = PublisherAdView(context).apply {
        id = R.id.publisher_ad_view
        adUnitId = adInfo.getAdUnitId(appConfig.useTestAds)
    }

    private fun convertToDoubleclickAdSize(adSizes: List<AdInfo.AdSize>): Array<DfpAdSize> {
        val list: MutableList<DfpAdSize> = mutableListOf()

        adSizes.forEach {
            list.add(DfpAdSize(it.width, it.height))
        }
        return list.toTypedArray()
    }

    /**
     * This is the second fallback. It uses the app-wide sizes for this size string, and if that
     * list is empty it uses a plain banner.
     */
    private fun defaultAdSizesForString(value: String): Array<DfpAdSize> {
        val sizes = appConfig.config.adConfig.getAdUnitSizes(value)
        return when (sizes.isEmpty()) {
            true -> arrayOf(DfpAdSize.BANNER)
            false -> convertToDoubleclickAdSize(sizes)
        }
    }

    /**
     * Sizes set on this ad take priority. If that list is empty, the app-wide sizes for the same
     * string are used.
     */
    private fun adSizesForString(value: String, adInfo: AdInfo): Array<DfpAdSize> {
        val sizes = adInfo.getAdUnitSizes(value)
        return when (sizes.isEmpty()) {
            false -> convertToDoubleclickAdSize(sizes)
            true -> defaultAdSizesForString(value)
        }
    }

    private fun getCustomTargetingExtras(): Map<String, Any> = adInfo.getTargetingMap(adSizeString)

    private fun loadAd() {
        try {
            val builder = PublisherAdRequest.Builder()

            getCustomTargetingExtras().forEach {
                // Every targeting value is sent as its toString form.
                builder.addCustomTargeting(it.key, it.value.toString())
            }
            val adRequest = builder.build()
            adView.loadAd(adRequest)
        } catch (e: Throwable) {
            // Any failure while building or loading the request is logged and swallowed, so a bind
            // never crashes. The ad slot then stays empty.
            NBCLog.w("DEBUG", "Failed to load ad", e)
        }
    }

    /**
     * Size setup is done only once, because adView keeps its sizes and layout params across binds.
     */
    private var initialized = false
    /**
     * Once set, a rebind shows the ad that is already loaded and sends no new request.
     */
    private var loaded = false

    override fun onBind(view: ViewGroup) {
        if (initialized == false) {
            // Stops the ad from taking focus inside the scrolling list.
            view.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            val adSizes = adSizesForString(adSizeString, adInfo)
            adView.setAdSizes(*adSizes)

            // Finds the widest allowed size. For example, sizes 300x250 and 320x50 give 320.
            val maxWidth = adSizes.fold(0) {
                result, size ->
                when (result < size.width) {
                    true -> size.width
                    false -> result
                }
            }
            // Turns dp into pixels. For example, 320 at a density of 2.0 gives a width of 640 px.
            val sizeInPixels = (maxWidth * view.resources.displayMetrics.density).toInt()
            adView.layoutParams = ViewGroup.LayoutParams(sizeInPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
            initialized = true
        }
        // A view can have only one parent, so adView is detached from any earlier container before
        // addView is called.
        if (adView.parent != null) {
            (adView.parent as ViewGroup).removeView(adView)
        }

        adView.resume()
        view.addView(adView)

        if (loaded == false) {
            loadAd()
            loaded = true
        }
    }

    /**
     * Pauses the ad while it is off screen. The view itself is kept for the next bind.
     */
    override fun onUnbind(view: ViewGroup) {
        adView.pause()
        view.removeView(adView)
    }

    fun destroy() = adView.destroy()

    fun pause() = adView.pause()

    fun resume() = adView.resume()
}

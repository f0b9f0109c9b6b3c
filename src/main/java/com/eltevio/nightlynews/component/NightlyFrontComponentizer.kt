/*
 * Adds Nightly-specific components to the front list for a story. The parent componentizer builds
 * its list first, then three components are appended in fixed order: a day label from the story's
 * publish time, a show image looked up in app config by a string-resource key, and the broadcast
 * label. The date formatter is built once per instance and reused for every item.
 */
package com.eltevio.nightlynews.component

import android.view.View
import com.eltevio.nightlynews.R
import com.brarelia.newsappcommon.model.storables.NewsItem
import com.brarelia.newsappcommon.model.storables.NewsItemContent
import com.brarelia.newsappui.adapters.component.Component
import com.brarelia.newsappui.adapters.component.ImageComponent
import com.brarelia.newsappui.adapters.component.StandardFrontComponentizer
import com.brarelia.newsappui.adapters.component.TextComponent
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Appends the date, the show image and the broadcast label to the front components
 */
class NightlyFrontComponentizer(storyClick: (String) -> Unit) : StandardFrontComponentizer(storyClick) {
    override fun getFrontComponents(newsItem: NewsItem, content: NewsItemContent?, position: Int, condensed: Boolean, clickAction: (View) -> Unit, selection: () -> Boolean): ArrayList<Component<*>> {
        // The list the parent returns is mutated in place, so the three added components always
        // come after whatever the parent produced.
        val worker = super.getFrontComponents(newsItem,
                content,
                position,
                condensed,
                clickAction,
                selection)
        worker.add(TextComponent(getDateForNewsItem(newsItem),
                true,
                R.id.itemview_date))

        // If the key is missing from showplateAssetURLs the URL is null.
        worker.add(ImageComponent(
                appConfig.config.showplateAssetURLs[context.getString(R.string.lede_show_image_key)],
                R.drawable.hero,
                R.drawable.hero,
                makeCircular = false,
                layoutId = R.id.lede_show_image))

        worker.add(TextComponent(
                appConfig.broadcastLabel,
                true,
                R.id.lede_additional_text))

        return worker
    }

    /**
     * Property initializers and init blocks run in declaration order, so this value is already set
     * when the init block below reads it.
     */
    private val defaultTimeZone = context.getString(R.string.default_time_zone)
    private val dateFormatter: SimpleDateFormat
    init {
        dateFormatter = SimpleDateFormat("MMM dd", Locale.getDefault())
        // If the zone ID in the resource is not recognized, TimeZone.getTimeZone falls back to GMT
        // rather than failing.
        dateFormatter.timeZone = TimeZone.getTimeZone(defaultTimeZone)
    }

    // Strips the leading zero from the day, e.g. "Jan 05" -> "Jan 5"
    private fun getDateForNewsItem(newsItem: NewsItem): CharSequence {
        // A story with no published date yields an empty string, so the date text component is
        // still added but shows nothing.
        var result = ""
        if(newsItem.published != null) {
            // The regex replaces each "0" that is followed by a digit. "Oct 07" becomes "Oct 7",
            // while "Oct 10" is unchanged because its zero has no digit after it.
            result = dateFormatter.format(newsItem.published).replace(Regex("0(\\d)"), "$1")
        }
        return result
    }
}

/*
 * Manages Urban Airship push tags: adding or removing one tag, reading the whole set and replacing
 * it. A successful change posts a SubscriptionChangeEvent on the event bus so that listeners can
 * react.
 */
package com.brarelia.newsappcommon.push

import com.brarelia.newsappcommon.injection.D
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappcommon.utils.ApplicationVals
import com.urbanairship.UAirship
import java.util.Arrays

class PushTagManager {
    private val appVals: ApplicationVals = D.I().appVals

    fun subscribeTag(tag: String) {
        // An empty tag, or an app that does not use Urban Airship push, is ignored with no event
        // posted.
        if (tag.isNotEmpty() && appVals.usesUrbanAirshipPush()) {
            UAirship.shared().pushManager.editTags().addTag(tag).apply()
            D.I().eventBus.post(SubscriptionChangeEvent())
            NBCLog.i("NEWS_PUSH", "Subscribed to push tag: $tag")
        }
    }

    fun unsubscribeTag(tag: String) {
        if (tag.isNotEmpty() && appVals.usesUrbanAirshipPush()) {
            UAirship.shared().pushManager.editTags().removeTag(tag).apply()
            D.I().eventBus.post(SubscriptionChangeEvent())
            NBCLog.i("NEWS_PUSH", "Unsubscribed from push tag: $tag")
        }
    }

    fun getTags(): Set<String> {
        return UAirship.shared().pushManager.tags
    }

    /**
     * Replaces the whole set, and unlike the single-tag methods it does not check
     * usesUrbanAirshipPush.
     */
    fun setTags(tagSet: Set<String>) {
        UAirship.shared().pushManager.tags = tagSet
        NBCLog.i("NEWS_PUSH", "New tag subscription set: " + Arrays.deepToString(tagSet.toTypedArray()))
        D.I().eventBus.post(SubscriptionChangeEvent())
    }

    /**
     * A marker event that carries no data.
     */
    class SubscriptionChangeEvent
}

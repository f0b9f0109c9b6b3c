@file:JvmName("FeedsServiceKt")

package com.brarelia.newsappcommon.model.sync

import android.content.Context
import android.content.Intent
import com.brarelia.newsappcommon.injection.D

fun startFeedUpdate(
    context: Context,
    isManualUpdate: Boolean = true,
    topPrioritySection: String? = null,
    onlyTopPriority: Boolean = false) {

    // The service class comes from appVals.
    val serviceIntent = Intent(
        context,
        D.I().appVals.feedsServiceClass
    )

    serviceIntent.putExtra("EXTRA_REFRESH_IS_MANUAL", isManualUpdate)
    // onlyTopPriority is sent only with a section, so without one the service uses the default
    // top-priority feed and refreshes all sections.
    if (topPrioritySection != null) {
        serviceIntent.putExtra("EXTRA_TOP_PRIORITY_SECTION", topPrioritySection)
        serviceIntent.putExtra("EXTRA_ONLY_TOP_PRIORITY", onlyTopPriority)
    }

    context.startService(serviceIntent)
}

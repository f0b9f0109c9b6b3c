package com.brarelia.newsappcommon.application

import com.brarelia.newsappcommon.injection.D
import com.brarelia.newsappcommon.model.sync.startFeedUpdate

/**
 * Runs when the app comes to the foreground and stops when it leaves: in the foreground the feeds
 * are updated at once, in the background the wake-up alarm updates them.
 */
class ApplicationResumeTasks {

    fun run() {
        D.I().feedServiceAlarm.cancel()
        startFeedUpdate(D.I().context, false)
    }

    fun stop() {
        D.I().feedServiceAlarm.schedule()
    }
}

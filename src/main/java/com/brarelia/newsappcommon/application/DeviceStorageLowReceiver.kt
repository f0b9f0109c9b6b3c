package com.brarelia.newsappcommon.application

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.brarelia.newsappcommon.injection.D
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappcommon.rx.ReportErrorObserver

/**
 * When the device runs low on storage, or the model data changes under the app, the stored model
 * is cleaned up.
 */
class DeviceStorageLowReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        NBCLog.i("DeviceStorageLow", "Cleaning up the model store on ${intent.action}")
        D.I().nbcModelStore.cleanup().subscribe(ReportErrorObserver("DeviceStorageLowReceiver"))
    }
}

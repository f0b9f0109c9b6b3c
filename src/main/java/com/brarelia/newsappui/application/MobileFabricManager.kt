/*
 * Configures the base Fabric manager for the mobile app, with an empty suffix and Crashlytics as
 * its only kit.
 */
package com.brarelia.newsappui.application

import android.app.Application

import com.crashlytics.android.Crashlytics
import com.brarelia.newsappcommon.application.BaseFabricManager

import io.fabric.sdk.android.Kit

open class MobileFabricManager(app: Application) : BaseFabricManager(app) {
    override val fabricSuffix = ""
    override val fabricKits = arrayOf<Kit<*>>(Crashlytics())
}

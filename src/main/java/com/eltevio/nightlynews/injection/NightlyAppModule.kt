/*
 * Supplies the Nightly build-type values, application values and crash manager to the shared
 * mobile module. Each value is created on first access and then reused.
 */
package com.eltevio.nightlynews.injection

import com.eltevio.nightlynews.application.NightlyNewsApplication
import com.eltevio.nightlynews.utils.NightlyAppVals
import com.eltevio.nightlynews.utils.NightlyBuildTypeVals
import com.brarelia.newsappcommon.instrumentation.CrashManager
import com.brarelia.newsappcommon.instrumentation.CrashlyticsCrashManager
import com.brarelia.newsappcommon.utils.ApplicationVals
import com.brarelia.newsappui.injection.MobileAppModule
import com.brarelia.newsappui.utils.MobileAppVals
import com.brarelia.newsappui.utils.MobileBuildTypeVals

/**
 * App module providing the Nightly-specific values and crash manager.
 */
open class NightlyAppModule(val nightlyApplication: NightlyNewsApplication) : MobileAppModule(nightlyApplication) {

    /**
     * Kotlin's default lazy mode locks the first initialization, so concurrent first reads receive
     * one instance.
     */
    override val buildTypeVals: MobileBuildTypeVals by lazy { NightlyBuildTypeVals() }
    private val mobileAppVals: MobileAppVals by lazy { NightlyMobileAppVals() }
    /**
     * The application instance is passed in so NightlyAppVals can be built against it.
     */
    override val appVals: ApplicationVals by lazy { NightlyAppVals(nightlyApplication) }
    override val crashManager: CrashManager by lazy { CrashlyticsCrashManager() }
}

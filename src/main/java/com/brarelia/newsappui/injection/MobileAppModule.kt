/*
 * Extends the shared AppModule with the mobile app's services. Each service is built inside a lazy
 * delegate, so it is created on first access and then cached for the life of this module instance.
 * The module's context, application, resources and sharedPreferences supply the constructor
 * arguments. Subclasses must provide buildTypeVals.
 */
package com.brarelia.newsappui.injection

import com.brarelia.newsappcommon.chromecast.CastManager
import com.brarelia.newsappcommon.injection.AppModule
import com.brarelia.newsappui.application.MobileFabricManager
import com.brarelia.newsappui.application.NBCMobileApplication
import com.brarelia.newsappui.application.NBCNotificationFactory
import com.brarelia.newsappui.utils.MediaSessionHelper
import com.brarelia.newsappui.utils.MobileBuildTypeVals
import com.brarelia.newsappui.views.MobileCaptionStyler
import com.brarelia.newsappui.views.TextSizer

/**
 * The NBCMobileApplication is kept as mobileApplication and is also passed up as the base module's
 * application.
 */
abstract class MobileAppModule(val mobileApplication: NBCMobileApplication) : AppModule(
    mobileApplication) {

    abstract val buildTypeVals: MobileBuildTypeVals

    override val castManager: CastManager by lazy { CastManager() }

    override val notificationFactory: NBCNotificationFactory by lazy {
        NBCNotificationFactory(context)
    }

    /**
     * Not an override, so it is reached only through a MobileAppModule reference. It reads the
     * module's sharedPreferences and resources when first used.
     */
    val textSizer: TextSizer by lazy {
        TextSizer(sharedPreferences, resources)
    }

    override val captionStyler: MobileCaptionStyler by lazy { MobileCaptionStyler() }

    override val fabricManager: MobileFabricManager by lazy {
        MobileFabricManager(application)
    }

    /**
     * Private, so only code inside this class can reach it.
     */
    private val mediaSessionHelper: MediaSessionHelper by lazy { MediaSessionHelper(context) }
}

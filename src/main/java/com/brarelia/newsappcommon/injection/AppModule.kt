/*
 * Acts as the app's dependency container: it builds shared services such as the event bus, SQLite
 * store, JSON mapper, HTTP clients, analytics, API and update managers. Each provider is a Kotlin
 * lazy delegate that pulls in the other providers it needs, so the object graph is built on demand
 * in first-access order. For example, the first read of apiManager also builds appConfig,
 * objectMapper, nbcModelStore and jsonFetcher. Subclasses must supply appVals and captionStyler
 * and may override any open provider; whatever overrides them, the dependents built here will use.
 */
package com.brarelia.newsappcommon.injection

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import android.support.v4.media.session.MediaSessionCompat
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.Version
import com.fasterxml.jackson.databind.BeanDescription
import com.fasterxml.jackson.databind.DeserializationConfig
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier
import com.fasterxml.jackson.databind.module.SimpleModule
import com.brarelia.newsappcommon.R
import com.brarelia.newsappcommon.analyticssupport.AdobeAnalyticsComponent
import com.brarelia.newsappcommon.analyticssupport.AnalyticsEventTracker
import com.brarelia.newsappcommon.analyticssupport.ComscoreComponent
import com.brarelia.newsappcommon.analyticssupport.DeepalyticsComponent
import com.brarelia.newsappcommon.analyticssupport.EventTrackerUtil
import com.brarelia.newsappcommon.analyticssupport.GoogleAnalyticsComponent
import com.brarelia.newsappcommon.application.ApplicationConfiguration
import com.brarelia.newsappcommon.application.FabricManager
import com.brarelia.newsappcommon.application.NBCApplication
import com.brarelia.newsappcommon.chromecast.CastManager
import com.brarelia.newsappcommon.instrumentation.CrashManager
import com.brarelia.newsappcommon.instrumentation.EmptyCrashManager
import com.brarelia.newsappcommon.instrumentation.Statistics
import com.brarelia.newsappcommon.model.api.ApiManager
import com.brarelia.newsappcommon.model.api.JsonFetcher
import com.brarelia.newsappcommon.model.deserializers.EntryDeserializer
import com.brarelia.newsappcommon.model.deserializers.WebDateDeserializer
import com.brarelia.newsappcommon.model.store.NBCModelStore
import com.brarelia.newsappcommon.model.store.NBCSQLiteOpenHelper
import com.brarelia.newsappcommon.model.store.SqlModelStore
import com.brarelia.newsappcommon.model.structures.NewsItemResponse
import com.brarelia.newsappcommon.model.sync.FeedsServiceWakeupAlarm
import com.brarelia.newsappcommon.model.sync.UpdateManager
import com.brarelia.newsappcommon.model.template.TemplateExpander
import com.brarelia.newsappcommon.model.template.TemplateHelpers
import com.brarelia.newsappcommon.network.ConnectivityHelper
import com.brarelia.newsappcommon.network.EtagManager
import com.brarelia.newsappcommon.network.NBCEtagStore
import com.brarelia.newsappcommon.network.OkHttpInterceptorProvider
import com.brarelia.newsappcommon.network.TLSSocketFactory
import com.brarelia.newsappcommon.push.PushTagManager
import com.brarelia.newsappcommon.search.AppIndexer
import com.brarelia.newsappcommon.sql.MigrationUtils
import com.brarelia.newsappcommon.utils.ApplicationVals
import com.brarelia.newsappcommon.utils.DebugHelper
import com.brarelia.newsappcommon.video.captions.CaptionStyler
import com.urbanairship.push.notifications.NotificationFactory
import de.greenrobot.event.EventBus
import java.util.Date
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import tv.freewheel.ad.AdManager
import tv.freewheel.ad.interfaces.IAdManager

/**
 * Abstract because appVals and captionStyler have no default, while most other providers are open
 * so an app-specific subclass can swap them out.
 */
abstract class AppModule(val application: NBCApplication) {

    //----------------------------------------------------------------
    //  Abstracts
    //----------------------------------------------------------------

    /**
     * Application specific values, provided by the sub-class
     */
    public abstract val appVals: ApplicationVals

    /**
     * Caption styler, provided by the sub-class
     */
    public abstract val captionStyler: CaptionStyler

    //----------------------------------------------------------------
    // Providers
    //----------------------------------------------------------------

    /**
     * Returns the singleton EventBus reference
     */
    val eventBus: EventBus by lazy {
        // With event inheritance off, a posted event reaches only subscribers to its exact class,
        // not subscribers to its superclasses or interfaces.
        EventBus.builder()
                .eventInheritance(false)
                .build()
    }

    /**
     * Null unless a subclass overrides it, so callers must handle a missing cast manager.
     */
    open val castManager: CastManager? = null

    /**
     * Defaults to null like castManager; a subclass provides one only if it needs custom
     * notifications.
     */
    open val notificationFactory: NotificationFactory? = null

    /**
     * Takes crashManager, so an overriding crashManager also reaches the database helper.
     */
    protected val dBHelper: SQLiteOpenHelper by lazy {
        NBCSQLiteOpenHelper(context, crashManager)
    }

    /**
     * Reading writableDatabase opens or creates the database, so it only happens once
     * sqlModelStore is first needed.
     */
    protected open val sqliteDatabase: SQLiteDatabase by lazy {
        dBHelper.writableDatabase
    }

    /**
     * One mapper is shared by the model store, API, config, analytics and template code, so
     * changes to these settings affect both reading and writing everywhere.
     */
    open val objectMapper: ObjectMapper by lazy {
        val mapper = ObjectMapper().apply {
            // Registers a WebDateDeserializer for every Date field and a hook that can wrap bean
            // deserializers.
            registerModule(SimpleModule("MyModule", Version(1, 0, 0, null, null, null))
                    .addDeserializer(Date::class.java, WebDateDeserializer())
                    .setDeserializerModifier(object : BeanDeserializerModifier() {
                        // Called by Jackson for each bean type. For NewsItemResponse.Entry it
                        // wraps Jackson's default deserializer in EntryDeserializer, so Entry
                        // parsing can delegate back to it. Any other class, or a null
                        // deserializer, gets the superclass result.
                        override fun modifyDeserializer(config: DeserializationConfig?, beanDesc: BeanDescription?, deserializer: JsonDeserializer<*>?): JsonDeserializer<*> {
                            return if (beanDesc?.beanClass == NewsItemResponse.Entry::class.java && deserializer != null) {
                                EntryDeserializer(deserializer)
                            } else super.modifyDeserializer(config, beanDesc, deserializer)
                        }
                    }))
        }

        mapper.apply {
            // Lets the parser accept comments inside JSON input.
            configure(JsonParser.Feature.ALLOW_COMMENTS, true)
            // An enum string with no matching constant becomes null instead of throwing.
            configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true)
            // Extra JSON fields with no matching property are ignored rather than failing the
            // whole parse.
            configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            // On output, properties whose value is null are left out.
            setSerializationInclusion(JsonInclude.Include.NON_NULL)
            // On output, empty arrays and collections are left out as well.
            configure(SerializationFeature.WRITE_EMPTY_JSON_ARRAYS, false)
        }

        mapper
    }

    /**
     * Both the SQL store and the migration utilities use this one instance over the same database
     * and mapper.
     */
    open val sqlModelStore: SqlModelStore by lazy {
        SqlModelStore(sqliteDatabase, objectMapper)
    }

    /**
     * Fetch the NBCModelStore instance
     */
    open val nbcModelStore: NBCModelStore by lazy {
        NBCModelStore(sqlModelStore)
    }

    /**
     * Fetch our shared preferences instance
     */
    open val sharedPreferences: SharedPreferences by lazy {
        // Resolves the file name from the companion's PREFS_FILE_NAME at first access. Changing
        // that name later does not affect the instance already created.
        application.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Fetch the context reference
     */
    val context: Context by lazy {
        application.applicationContext
    }

    /**
     * Building the tracker also builds appConfig, nbcModelStore, which opens the database, and
     * standardHttpClient. All four analytics components share one EventTrackerUtil.
     */
    open val eventTracker: AnalyticsEventTracker by lazy {
        val eventTrackerUtil = EventTrackerUtil(appVals)
        val comscoreTracker = ComscoreComponent(application, appVals, eventBus, appConfig, eventTrackerUtil)
        val adobeTracker = AdobeAnalyticsComponent(application, appConfig, appVals, eventTrackerUtil, eventBus)
        val googleTracker = GoogleAnalyticsComponent(application.getString(R.string.google_analytics_id), application, sharedPreferences, eventBus, eventTrackerUtil)
        // Uses the standard client, not the etag-managed one, for its network calls.
        val deepalyticsTracker = DeepalyticsComponent(objectMapper, standardHttpClient, appConfig, sharedPreferences)

        AnalyticsEventTracker(application, appVals, nbcModelStore, appConfig, eventBus, eventTrackerUtil,
                comscoreTracker, adobeTracker, googleTracker, deepalyticsTracker)
    }

    /**
     * Not lazy, so it is created during construction and forces eventBus then. It must stay below
     * the eventBus declaration, because a delegate declared later would still be null at this
     * point.
     */
    val debugHelper = DebugHelper(eventBus)

    /**
     * Fetch the ApplicationConfiguration instance
     */
    open val appConfig: ApplicationConfiguration by lazy {
        // Depends on etagManager, so building the config also builds the etag store.
        ApplicationConfiguration(context, application, objectMapper, sharedPreferences, etagManager, eventBus)
    }

    /**
     * Fetch our etag cache's max size
     */
    private val MAX_ETAGS_STORED = 500

    /**
     * Fetch the NBCEtagStore instance
     */
    open val etagStore: NBCEtagStore by lazy {
        // Stores at most 500 etags under the "etags" name.
        NBCEtagStore(context, MAX_ETAGS_STORED, "etags")
    }

    /**
     * Fetch our EtagManager instance
     */
    open val etagManager: EtagManager by lazy {
        EtagManager(etagStore)
    }

    /**
     * Fetch the configured http client with the etag managed interceptors
     */
    open val managedEtagsHttpClient: OkHttpClient by lazy {
        // Both timeouts are 10000 ms, meaning 10 seconds each for connect and read; failed
        // connections are retried.
        val builder = OkHttpClient.Builder()
                .connectTimeout(10000L, TimeUnit.MILLISECONDS)
                .readTimeout(10000L, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)

        // Must run before build(), because the socket factory is fixed into the client once it is
        // built.
        setCompatSSLFactoryIfNeeded(builder)
        // This client differs from standardHttpClient only in this interceptor list. It serves
        // jsonFetcher and templateHelpers.
        OkHttpInterceptorProvider().etagManagedClientInterceptors.forEach { builder.addInterceptor(it) }

        builder.build()
    }

    /**
     * Shared by both HTTP clients so they get the same TLS setup on old devices.
     */
    private fun setCompatSSLFactoryIfNeeded(builder: OkHttpClient.Builder) {
        // Devices below Lollipop use the compat TLSSocketFactory
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // The check compares against API 21. On 21 and above the builder keeps OkHttp's
            // default socket factory.
            try {
                builder.sslSocketFactory(TLSSocketFactory())
            } catch (e: Exception) {
                // A failure is only printed, and the client is then built with the default
                // factory.
                e.printStackTrace()
            }
        }
    }

    /**
     * Fetch the configured http client with the standard interceptors
     */
    open val standardHttpClient: OkHttpClient by lazy {
        // Same 10-second timeouts and retry policy as the etag-managed client, so keep the two in
        // step.
        val builder = OkHttpClient.Builder()
                .connectTimeout(10000L, TimeUnit.MILLISECONDS)
                .readTimeout(10000L, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)

        setCompatSSLFactoryIfNeeded(builder)
        // Its standard interceptors serve analytics and connectivity checks.
        OkHttpInterceptorProvider().standardClientInterceptors.forEach { builder.addInterceptor(it) }

        builder.build()
    }

    /**
     * Fetch Application.getResources()
     */
    open val resources: Resources by lazy {
        application.resources
    }

    /**
     * Fetch the AdManager instance
     */
    open val adManager: IAdManager by lazy {
        // Obtained through AdManager.getInstance rather than constructed here.
        AdManager.getInstance(application)
    }

    /**
     * Fetch the ApiManager which is in charge of fetching all api data
     */
    open val apiManager: ApiManager by lazy {
        // Its jsonFetcher dependency uses the etag-managed client and reports through
        // eventTracker.
        ApiManager(appVals, appConfig, objectMapper, nbcModelStore, jsonFetcher)
    }

    /**
     * Fetches the JsonFetcher which is used by the ApiManager
     */
    open val jsonFetcher: JsonFetcher by lazy {
        JsonFetcher(managedEtagsHttpClient, etagManager, objectMapper, eventTracker)
    }

    /**
     * Fetch the UpdateManager
     */
    open val updateManager: UpdateManager by lazy {
        UpdateManager(apiManager, nbcModelStore, appVals, appConfig, eventBus)
    }

    /**
     * Fetch the template helpers class
     */
    open val templateHelpers: TemplateHelpers by lazy {
        TemplateHelpers(application, managedEtagsHttpClient, etagManager, appVals,
                appConfig, sharedPreferences, resources, eventTracker)
    }

    /**
     * Fetch the ConnectivityHelper
     */
    open val connectivityHelper: ConnectivityHelper by lazy {
        ConnectivityHelper(standardHttpClient)
    }

    /**
     * Migration Utilities
     */
    open val migrationUtils: MigrationUtils by lazy {
        MigrationUtils(sqlModelStore)
    }

    /**
     * Fetch the FabricManager instance
     */
    open val fabricManager: FabricManager by lazy {
        // Returns the shared INSTANCE instead of creating a new manager.
        FabricManager.INSTANCE
    }

    /**
     * Fetch the CrashManager instance
     */
    open val crashManager: CrashManager by lazy {
        // A subclass can override this to report crashes; the default reports through
        // EmptyCrashManager.
        EmptyCrashManager()
    }

    /**
     * Fetch the TemplateExpander
     */
    open val templateExpander: TemplateExpander by lazy {
        TemplateExpander(templateHelpers, appConfig, objectMapper, apiManager, application)
    }

    /**
     * Fetch our statistics instance
     */
    open val statistics: Statistics by lazy {
        Statistics()
    }

    /**
     * Fetch our MediaSessionCompat
     */
    open val mediaSession: MediaSessionCompat by lazy {
        // Created once per container with the tag "News Video".
        MediaSessionCompat(application, "News Video")
    }

    /**
     * Fetch our PushTagManager
     */
    open val pushTagManager: PushTagManager by lazy {
        PushTagManager()
    }

    /**
     * Fetch our AppIndexer instance
     */
    open val appIndexer: AppIndexer by lazy {
        AppIndexer(application)
    }

    /**
     * Fetch the FeedsServiceWakeupAlarm
     */
    open val feedServiceAlarm: FeedsServiceWakeupAlarm by lazy {
        // Reads appConfig and appVals, so both are resolved when the alarm is first requested.
        FeedsServiceWakeupAlarm(application, appConfig, appVals)
    }

    companion object {
        /**
         * Exposed to Java as a static field; because it is a var, it can be reassigned before
         * sharedPreferences is first read.
         */
        @JvmField
        var PREFS_FILE_NAME = "AppConfig"
    }
}

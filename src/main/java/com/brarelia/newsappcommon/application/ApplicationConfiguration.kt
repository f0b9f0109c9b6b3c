/*
 * Holds the app's remote configuration and builds the endpoint URLs that other code uses to fetch
 * feeds and assets. At construction it restores the last saved config JSON from shared
 * preferences, or uses defaults, and starts a background lookup of the advertising id.
 * retrieveAppConfig fetches a new config, saves it, swaps it in and may clear cached etags and the
 * model store. The endpoint getters read from BehaviorSubjects that the fetch fills when it ends,
 * so callers who ask before the first fetch finishes get their URL once it does. Nested Config
 * classes mirror the JSON that Jackson maps, with defaults for any missing fields.
 */
package com.brarelia.newsappcommon.application

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.brarelia.newsappcommon.R
import com.brarelia.newsappcommon.injection.D
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappcommon.model.api.JsonFetcher
import com.brarelia.newsappcommon.model.storables.AdInfo
import com.brarelia.newsappcommon.network.EtagManager
import com.brarelia.newsappcommon.rx.ReportErrorObserver
import com.brarelia.newsappcommon.utils.stumplate
import de.greenrobot.event.EventBus
import java.util.HashMap
import java.util.Locale
import javax.net.ssl.SSLPeerUnverifiedException
import rx.Observable
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject

/**
 * Class to hold all configuration. Used for configuration of the sdk, player, ads and any other
 * configurable property.
 */
@Suppress("UNUSED")

class ApplicationConfiguration(
    private val context: Context,
    private val application: NBCApplication,
    private val objectMapper: ObjectMapper,
    private val appPrefs: SharedPreferences,
    private val etagManager: EtagManager,
    private val eventBus: EventBus) {

  private val TAG = "ApplicationConfiguration"

  /**
   * Preference key holding the JSON of the last config that loaded successfully; init reads it and
   * retrieveAppConfig overwrites it.
   */
  private val appConfigPref = "appConfig"
  /**
   * Assigned in init and replaced as a whole on each successful fetch, so a reference read earlier
   * keeps the old values.
   */
  var config: Config
  var versionName = "1.0"
    private set

  /**
   * When true, getAppConfigEndpoint asks for the test tier instead of beta or prod; init sets it
   * from a preference.
   */
  private var loadTestAppconfig = false
  /**
   * Chooses the test preroll data in videoPrerollConfigData and "dev" for mpsServer.
   */
  var useTestAds = false
  /**
   * Stays null until the background lookup started in init delivers a value, and stays null if
   * that lookup fails.
   */
  @Suppress("unused")
  var deviceAdvertisingId: String? = null

  fun setLoadTestAppconfig(loadTestAppconfig: Boolean) {
    this.loadTestAppconfig = loadTestAppconfig
  }

  /**
   * Starts an async config fetch and returns at once; results arrive through the subjects, the
   * saved preference and an EventBus event.
   */
  fun retrieveAppConfig() {
    // creates subjects which are used for getFeedConfigEndpoint(), etc. A subject with no value
    // yet still waits for a pending request and is kept, so its getters hear that request's end.
    fun initEndpointTemplateSubjects() {
      if (feedConfigTemplateSubject.hasValue()) feedConfigTemplateSubject = BehaviorSubject.create()
      if (supplementalFeedConfigTemplateSubject.hasValue()) supplementalFeedConfigTemplateSubject = BehaviorSubject.create()
      if (getByUrlTemplateSubject.hasValue()) getByUrlTemplateSubject = BehaviorSubject.create()
      if (assetsTemplateSubject.hasValue()) assetsTemplateSubject = BehaviorSubject.create()
      if (appConfigUpdateSubject.hasValue()) appConfigUpdateSubject = BehaviorSubject.create()
    }

    fun checkForDBUpgrade(oldLKGIndex: Int, newLKGIndex: Int) {
      // Only a rise in the index clears state: with old 3 and new 4, etags are cleared and the
      // store is reset; with 4 and 4, or 4 and 3, nothing happens.
      if (newLKGIndex > oldLKGIndex) {
        etagManager.clearEtags()
        D.I().nbcModelStore.dangerous.reset()
      }
    }

    // Read before the request so the comparison uses the config that was in force when the call
    // began, not the one the success handler sets.
    val oldLKGIndex = config.contentLKGIndexAndroid

    initEndpointTemplateSubjects()

    // In RxJava 1, doOnTerminate runs on completion or error before passing them on. If the
    // request emits its result and then completes, the success handler has already replaced
    // config, so these emissions carry the new templates; on failure they carry the current ones.
    D.I().apiManager.loadAppConfig()
        .doOnTerminate {
          feedConfigTemplateSubject.onNext(config.feedConfigEndpointTemplate)
          // Picks the supplemental feed for the current build flavor; if the map has no entry for
          // it, the value is null.
          supplementalFeedConfigTemplateSubject.onNext(
              config.platformSupplementalFeeds[D.I().appVals.buildFlavor])
          getByUrlTemplateSubject.onNext(config.getByURLEndpointTemplate)
          assetsTemplateSubject.onNext(config.assetsEndpointTemplate)
          // Emitted on every termination, so a successful fetch signals this subject twice: once
          // in the success handler and once here.
          appConfigUpdateSubject.onNext(null)
        }
        .subscribe({
          // Config is saved to preferences before it is swapped in and before the etag is
          // confirmed, so a stored etag always has a saved config behind it.
          val edit = appPrefs.edit()
          edit.putString(appConfigPref, objectMapper.writeValueAsString(it.result))
          edit.apply()
          config = it.result

          checkForDBUpgrade(oldLKGIndex, it.result.contentLKGIndexAndroid)

          // confirm the etag is safe to save once we've written the values to prefs
          it.confirmEtag.invoke()

          appConfigUpdateSubject.onNext(null)

          // signal to listeners that appconfig is updated and saved in prefs
          eventBus.post(OnLoadCompleteEvent())
        },
            {
              // No error reaches the caller. SSL failures and unchanged data are only logged, and
              // any other error is reported as non-fatal.
              if (it is SSLPeerUnverifiedException) {
                // an SSL peer verification error has occurred; handled on the main thread
                Handler(Looper.getMainLooper()).post {
                  NBCLog.w(TAG, "SSL peer could not be verified while loading appconfig", it)
                }
              } else if (it is JsonFetcher.NoNewDataException) {
                NBCLog.i(TAG, "No change to appconfig")
              } else {
                with(D.I()) {
                  crashManager.reportNonfatal(it, "retrieveAppConfig")
                }
              }
            })
  }

  private val TEST_VALUE = "test"
  private val BETA_VALUE = "beta"
  private val PROD_VALUE = "prod"

  /**
   * Property initializers and init blocks run in declaration order, so the endpoint subjects and
   * APP_CONFIG_URL_PREF declared below are not yet set here and init must not use them.
   */
  init {
    fun loadDeviceAdvertisingId() {
      // getAdvertisingIdInfo blocks, so it runs on the io scheduler. The id is set from that
      // thread, and errors go to ReportErrorObserver.
      Observable.create<String> { subscriber ->
        val gAdInfo = AdvertisingIdClient.getAdvertisingIdInfo(application)
        subscriber.onNext(gAdInfo?.id)
        subscriber.onCompleted()
      }.subscribeOn(Schedulers.io())
          .subscribe(ReportErrorObserver("ApplicationConfiguration.loadDeviceAdvertisingId()") {
            deviceAdvertisingId = it
          })
    }
    // load stored appconfig if we have it, otherwise use empty default
    config = objectMapper.readValue(appPrefs.getString(appConfigPref, "{}"),
        Config::class.java)
        ?: Config()
    // Replaces the "1.0" default; this value feeds the app-config URL and the appVersion template
    // argument.
    versionName = D.I().appVals.versionName

    // loadTestAppconfig is read from a preference
    val prefKey = D.I().resources.getString(R.string.pref_key_load_test_appconfig)
    // An empty resource key turns the preference off, so the flag stays false.
    loadTestAppconfig =
        if (prefKey.isNullOrEmpty()) {
          false
        } else {
          appPrefs.getBoolean(prefKey, false)
        }

    loadDeviceAdvertisingId()
  }

  /**
   * Posted only after a successful fetch has been saved and applied, never for errors or unchanged
   * data.
   */
  @Suppress("unused")
  class OnLoadCompleteEvent

  /**
   * Computed once on first access from the FLAG_DEBUGGABLE bit of the installed package; if the
   * package lookup fails, it is false.
   */
  val isDebugMode: Boolean by lazy {
    try {
      val appInfo = context.packageManager.getApplicationInfo(context.packageName,
          PackageManager.GET_META_DATA)
      (appInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    } catch (e: PackageManager.NameNotFoundException) {
      NBCLog.w("DEBUG", "", e)
      false
    }
  }

  /**
   * Jackson builds this from the app-config JSON; any field missing from the JSON keeps the
   * default written here, which is also what the "{}" fallback in init gives.
   */
  class Config {
    /**
     * Compared between old and new config in retrieveAppConfig to decide whether to reset etags
     * and the model store.
     */
    val contentLKGIndexAndroid: Int = 0

    // api endpoint templates
    val feedConfigEndpointTemplate: String = ""
    val getByURLEndpointTemplate: String = ""
    val assetsEndpointTemplate: String = ""

    val aboutAppURL: String = ""
    val termsOfServiceURL: String = ""
    val privacyURL: String = ""
    val doNotSellURL: String = ""

    val excludeAsExternalLinkList: Array<String> = arrayOf()

    /**
     * Matched against URL hosts by isUrlFromValidStoryHost, either exactly or as a parent domain.
     */
    val validStoryHosts: Array<String> = arrayOf("www.publisher.example",
        "publisher.example",
        "publink.example",
        "www.morningshow.example",
        "morningshow.example")
    val nonStoryPathPatterns: Array<String> = arrayOf("/news/api/channels/.*",
        ".*\\..+",
        "/widget/.*")
    val nonStoryQueryTerms: Array<String> = arrayOf("notadreamystory",
        "brarelia.json")

    val feedUpdateIntervalInSeconds: Int = 300

    val shows: List<ShowData> = emptyList()
    val heroCellBroadcastLabel: String = ""
    val heroCellBroadcastLabelTablet: String = ""

    val headerAssetURLs: Map<String, String> = mapOf()

    val externalWebSearchUrl: String = ""

    val insightsUrl: String = ""

    val appReferrerParamKey: String = ""
    val appReferrerParamValues: Map<String, String> = emptyMap()

    val appIndexingEnabled: Boolean = true

    val castApplicationId: String = "CC1AD845"

    /**
     * The default holds one entry with an empty url, so appstoreUrl gives "" rather than null
     * unless the JSON sends an empty list.
     */
    val googlePlayApp: List<AppStoreData> = listOf(AppStoreData(""))
    val kindleApp: List<AppStoreData> = listOf(AppStoreData(""))

    val adConfig: AdConfig =
        AdConfig()

    val featureConfigAndroid: FeatureConfig =
        FeatureConfig()

    val comScore: Map<String, Map<String, String>> = emptyMap()

    /**
     * Keyed by build flavor; retrieveAppConfig looks up the current flavor's entry.
     */
    val platformSupplementalFeeds: Map<String, String> = emptyMap()
    val showplateAssetURLs: Map<String, String> = emptyMap()

    val liveAudioPromo: LiveAudioPromo = LiveAudioPromo()
    val liveAudioStream: LiveAudioStream = LiveAudioStream()

    val alexaVideoSkillId: String = ""

    data class ShowData(@JsonProperty("feedId") val feedId: String,
        @JsonProperty("showPlateURL") val showPlateURL: String)

    data class AppStoreData(@JsonProperty("url") val url: String)

    /**
     * The test or production preroll data is chosen by useTestAds through videoPrerollConfigData.
     */
    class AdConfig : AdInfo() {

      class VideoPreroll {

        class Data {

          val serverUrl: String = ""
          val siteSectionNetworkID: Int = 0
          val videoAssetNetworkID: Int = 0
          val siteSectionFallbackID: Int = 0
          val assetFallbackID: Int = 0
          val networkID: Int = 0

          @JsonProperty("AndroidPlayerProfile")
          val AndroidPlayerProfile: String = ""

          @JsonProperty("AndroidPlayerProfileNoHLS")
          val AndroidPlayerProfileNoHLS: String = ""
        }

        val enabled: Boolean = true
        val skipOneAdEachDay: Boolean = true

        val production: Data = Data()
        val test: Data = Data()
      }

      /**
       * Stores the inline ad placements for section into a Map of Maps
       */
      class SectionInline {
        /**
         * The only declared JSON property here; every other key in this object is taken as a size
         * map by setSizeMap.
         */
        var enabled = true

        private val _sizeMaps: MutableMap<String, Map<Int, String>> = HashMap()
        /**
         * This is the same map as _sizeMaps, not a copy. JsonAnyGetter writes its entries back as
         * top-level properties, so the JSON saved to preferences keeps the same shape.
         */
        @get:JsonAnyGetter
        val sizeMaps: Map<String, Map<Int, String>> = _sizeMaps

        /**
         * Receives each unknown JSON property; a repeated key replaces the earlier map, and the
         * previous value (or null) is returned.
         */
        @JsonAnySetter
        fun setSizeMap(key: String, value: Map<Int, String>): Map<Int, String>? {
          return _sizeMaps.put(key, value)
        }
      }

      val sectionInline: SectionInline = SectionInline()
      val videoPreroll: VideoPreroll = VideoPreroll()

      /**
       * Looks up the size map under the key from the ad_locations_key resource; when inline ads
       * are disabled or the key is absent, the result is an empty map.
       */
      fun getAdLocations(context: Context): Map<Int, String> {
        return if (sectionInline.enabled) {
          sectionInline.sizeMaps[
              context.resources.getString(R.string.ad_locations_key)] ?: emptyMap()
        } else {
          emptyMap()
        }
      }
    }

    /**
     * Every feature spec starts disabled unless the JSON sets enabled.
     */
    open class FeatureSpec {
      val enabled = false
    }

    class LiveTicker(
        val feedId: String = "livevideo",
        val showLiveButton: Boolean = true
    ) : FeatureSpec()

    class WebMarquee(
        val widgetUrl: String = ""
    ) : FeatureSpec()

    class RefreshFeedPush(
        val pushTag: String? = null
    ) : FeatureSpec()

    /**
     * The JSON names differ from the Kotlin names for the first two specs, so the JSON has to use
     * livevideomarquee and resultsmarquee.
     */
    class FeatureConfig {
      @JsonProperty("livevideomarquee")
      val liveTicker: LiveTicker = LiveTicker()
      @JsonProperty("resultsmarquee")
      val webMarquee: WebMarquee = WebMarquee()
      val refreshFeedPush: RefreshFeedPush = RefreshFeedPush()
    }

    class LiveAudioPromo(
        val enabled: Boolean = false,
        val position: Int = 0,
        val bgImage: String = "",
        val label: String = "",
        val title: String = ""
    )

    class LiveAudioStream {
      val enabled = false
      val streamUrl: String = ""
      val title: String = ""
      val description: String = ""
      val fullScreenImage: String = ""
      val controllerImage: String = ""
      val tuneinImage: String = ""
    }

    // extracts host from provided 'url' and returns true if it matches a valid story host.
    fun isUrlFromValidStoryHost(url: String): Boolean {
      // A URL without a host, such as a relative path, gives a null or empty host and returns
      // false.
      val host = Uri.parse(url).host
      if (!host.isNullOrEmpty()) {
        validStoryHosts.forEach {
          // Matching ignores case and needs a dot before a suffix match. With "publisher.example"
          // listed, "m.publisher.example" matches, but "otherpublisher.example" does not.
          if (host.equals(it, true) || host.endsWith(".$it", true)) {
            return true // early exit - if host matched one of the series, no need to iterate the
            // rest.
          }
        }
      }

      return false
    }
  }

  /**
   * The four placeholders are filled in order: app name, platform, tier and version.
   */
  private val APP_CONFIG_URL_TEMPLATE = "https://deviceservices.publisher.example/config/%s-%s/%s/%s"

  /**
   * Preference that points the app-config endpoint at another server; unset, the URL above is used.
   */
  private val APP_CONFIG_URL_PREF = "appConfigUrlTemplate"

  /**
   * The tier is test if loadTestAppconfig is set, else beta in a debuggable build, else prod. For
   * example, "news", "android", prod and "1.0" give ".../config/news-android/prod/1.0". The !!
   * fails only if the preference holds an explicit null.
   */
  fun getAppConfigEndpoint(appName: String, platformName: String): String =
      String.format(Locale.US, appPrefs.getString(APP_CONFIG_URL_PREF, APP_CONFIG_URL_TEMPLATE)!!, appName, platformName,
          if (loadTestAppconfig) {
            TEST_VALUE
          } else if (isDebugMode) {
            BETA_VALUE
          } else {
            PROD_VALUE
          }, versionName)

  // notified when the appconfig request terminates
  private var feedConfigTemplateSubject: BehaviorSubject<String> = BehaviorSubject.create()
  private var supplementalFeedConfigTemplateSubject: BehaviorSubject<String> = BehaviorSubject.create()
  private var getByUrlTemplateSubject: BehaviorSubject<String> = BehaviorSubject.create()
  private var assetsTemplateSubject: BehaviorSubject<String> = BehaviorSubject.create()

  /**
   * Carries no data; each null emission only signals that a fetch has ended or a new config has
   * been applied.
   */
  private var appConfigUpdateSubject: BehaviorSubject<Void> = BehaviorSubject.create()

  /**
   * first() takes the subject's current template if one is set, or else waits for the next fetch
   * to end; the tier here is only beta or prod, never test.
   */
  fun getFeedConfigEndpoint(appName: String, platformName: String): Observable<String> {
    return feedConfigTemplateSubject.first().map {
      it.stumplate(mapOf(
          APP_NAME_ARGUMENT to appName,
          PLATFORM_ARGUMENT to platformName,
          APP_VERSION_ARGUMENT to versionName,
          APP_TIER_ARGUMENT to if (isDebugMode) BETA_VALUE else PROD_VALUE
      ))
    }
  }

  /**
   * The result may be null when the config has no feed for the current build flavor.
   */
  fun getSupplementalFeedConfigEndpoint(): Observable<String> {
    return supplementalFeedConfigTemplateSubject.first()
  }

  /**
   * Placeholder names that stumplate replaces with values in the endpoint templates.
   */
  val APP_NAME_ARGUMENT = "appName"
  val PLATFORM_ARGUMENT = "platform"
  val APP_VERSION_ARGUMENT = "appVersion"
  val APP_TIER_ARGUMENT = "appTier"
  val AD_SERVER_TIER_ARGUMENT = "adServerTier"
  val ASSET_TYPE_ARGUMENT = "assetType"
  val URL_ARGUMENT = "url"

  /**
   * Uses the caller's ad-server tier instead of an app tier, and takes the asset type and the URL
   * to look up.
   */
  fun getGetByUrlEndpoint(appName: String, platformName: String, adServerTier: String, assetType: String, urlToLookup: String): Observable<String> {
    return getByUrlTemplateSubject.first().map {
      it.stumplate(
          mapOf(
              APP_NAME_ARGUMENT to appName,
              PLATFORM_ARGUMENT to platformName,
              APP_VERSION_ARGUMENT to versionName,
              AD_SERVER_TIER_ARGUMENT to adServerTier,
              ASSET_TYPE_ARGUMENT to assetType,
              URL_ARGUMENT to urlToLookup))
    }
  }

  fun getAssetsEndpoint(appName: String, platformName: String): Observable<String> {
    return assetsTemplateSubject.first().map {
      it.stumplate(mapOf(
          APP_NAME_ARGUMENT to appName,
          PLATFORM_ARGUMENT to platformName,
          APP_VERSION_ARGUMENT to versionName,
          APP_TIER_ARGUMENT to if (isDebugMode) BETA_VALUE else PROD_VALUE
      ))
    }
  }

  /**
   * Amazon builds take the Kindle list and all others the Google Play list; only the first entry
   * is used, and an empty list gives null.
   */
  val appstoreUrl: String?
    get() {
      val appInfo = (if (application.isAmazonFlavor) config.kindleApp else config.googlePlayApp).firstOrNull()
      return appInfo?.url
    }

  val mpsServer: String
    get() {
      return if (useTestAds) {
        "dev"
      } else {
        "prod"
      }
    }

  // returns the value to use for the Broadcast label in the hero cell. These values depending on the
  //  current screen size. Tablets get a different label.
  val broadcastLabel: String
    get() {
      // The isLargeLayout resource boolean decides between the tablet and phone labels.
      return if (application.resources.getBoolean(R.bool.isLargeLayout)) {
        config.heroCellBroadcastLabelTablet
      } else {
        config.heroCellBroadcastLabel
      }
    }

  val videoPrerollConfigData: Config.AdConfig.VideoPreroll.Data
    get() {
      return if (useTestAds) {
        config.adConfig.videoPreroll.test
      } else {
        config.adConfig.videoPreroll.production
      }
    }

  val androidPlayerProfile: String
    get() {
      // When the device model equals "AFTM", ignoring case, the NoHLS profile is returned;
      // otherwise the regular profile is used.
      if (Build.MODEL.equals("AFTM", ignoreCase = true)) {
        return videoPrerollConfigData.AndroidPlayerProfileNoHLS
      }
      return videoPrerollConfigData.AndroidPlayerProfile
    }
}

/*
 * Stand-in for FreeWheel's AdManager, a plain ad service: it keeps what a request asks for, and
 * every request completes, on the main thread, with no ad slots, so playback goes on.
 */
package tv.freewheel.ad

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import tv.freewheel.ad.interfaces.IAdContext
import tv.freewheel.ad.interfaces.IAdManager
import tv.freewheel.ad.interfaces.IConstants
import tv.freewheel.ad.interfaces.IEvent
import tv.freewheel.ad.interfaces.IEventListener
import tv.freewheel.ad.interfaces.ISlot

class AdManager private constructor() : IAdManager {
    var server: String? = null
        private set
    var network = 0
        private set

    /** The contexts made so far, newest last. */
    val contexts = mutableListOf<AdContext>()

    override fun setServer(url: String?) {
        server = url
    }

    override fun setNetwork(networkId: Int) {
        network = networkId
    }

    override fun newContext(): IAdContext = AdContext().also { contexts.add(it) }

    class AdContext : IAdContext {
        override val constants = object : IConstants {}
        override var videoState = 0
        override var activityState = 0
        val keyValues = mutableMapOf<String, String?>()
        var siteSection: String? = null
        var videoAsset: String? = null
        var requested = false
        private val listeners = mutableMapOf<String, MutableList<IEventListener>>()

        /**
         * setProfile, setActivity, registerVideoDisplayBase and setParameter drop their arguments
         * in this stub, so they change nothing a request returns; FreeWheel uses them to set up
         * the request and ad rendering.
         */
        override fun setProfile(profile: String?, globalLevel: String?, siteSectionLevel: String?, videoLevel: String?) {}
        override fun setSiteSection(id: String, random: Int, networkId: Int, idType: Int, fallbackId: String?) {
            siteSection = id
        }
        override fun setVideoAsset(id: String, duration: Double, location: String?, autoPlayType: Int, random: Int,
                                   networkId: Int, idType: Int, fallbackId: String?, durationType: Int) {
            videoAsset = id
        }
        override fun addKeyValue(key: String, value: String?) {
            keyValues[key] = value
        }
        override fun setActivity(activity: Activity) {}
        override fun registerVideoDisplayBase(base: ViewGroup) {}
        override fun setParameter(name: String, value: String, level: Int) {}
        override fun addEventListener(eventName: String, listener: IEventListener) {
            listeners.getOrPut(eventName) { mutableListOf() }.add(listener)
        }

        /**
         * The timeout is ignored and no server is contacted; both events always arrive together on
         * the next main-looper turn.
         */
        override fun submitRequest(timeoutSeconds: Double) {
            requested = true
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                fire(constants.EVENT_REQUEST_INITIATED, hashMapOf())
                fire(constants.EVENT_REQUEST_COMPLETE, hashMapOf(constants.INFO_KEY_SUCCESS to true))
            }
        }

        private fun fire(name: String, values: HashMap<String, Any?>) {
            val event = object : IEvent {
                override val type = name
                override val data = values
            }
            listeners[name]?.toList()?.forEach { it.listen(event) }
        }

        override fun getSlotsByTimePositionClass(timePositionClass: Int): MutableList<ISlot> = mutableListOf()
        override fun getSlotByCustomId(customId: String): ISlot = throw IllegalArgumentException("No slot $customId")
        override fun dispose() {
            listeners.clear()
        }
    }

    companion object {
        private val instance = AdManager()

        @JvmStatic
        fun getInstance(context: Context): IAdManager = instance
    }
}

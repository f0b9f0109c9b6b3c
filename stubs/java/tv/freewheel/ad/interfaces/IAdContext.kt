/*
 * Stand-in for FreeWheel's IAdContext: one ad request and its slots.
 */
package tv.freewheel.ad.interfaces

import android.app.Activity
import android.view.ViewGroup

interface IAdContext {
    val constants: IConstants
    /**
     * These states are plain properties here; FreeWheel's context takes them through setVideoState
     * and setActivityState calls.
     */
    var videoState: Int
    var activityState: Int
    fun setProfile(profile: String?, globalLevel: String?, siteSectionLevel: String?, videoLevel: String?)
    fun setSiteSection(id: String, random: Int, networkId: Int, idType: Int, fallbackId: String?)
    fun setVideoAsset(id: String, duration: Double, location: String?, autoPlayType: Int, random: Int,
                      networkId: Int, idType: Int, fallbackId: String?, durationType: Int)
    fun addKeyValue(key: String, value: String?)
    fun setActivity(activity: Activity)
    fun registerVideoDisplayBase(base: ViewGroup)
    fun setParameter(name: String, value: String, level: Int)
    fun addEventListener(eventName: String, listener: IEventListener)
    fun submitRequest(timeoutSeconds: Double)
    fun getSlotsByTimePositionClass(timePositionClass: Int): MutableList<ISlot>
    fun getSlotByCustomId(customId: String): ISlot
    fun dispose()
}

interface IAdManager {
    fun setServer(url: String?)
    fun setNetwork(networkId: Int)
    fun newContext(): IAdContext
}

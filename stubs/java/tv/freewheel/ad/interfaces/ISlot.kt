/*
 * Stand-in for FreeWheel's ISlot, IAdInstance and IRendererController: an ad slot.
 */
package tv.freewheel.ad.interfaces

interface ISlot {
    val playheadTime: Double
    val totalDuration: Double
    val timePositionClass: Int
    val adInstances: List<IAdInstance>
    fun play()
    fun stop()
    fun pause()
    fun resume()
}

interface IAdInstance {
    val adId: Int
    val rendererController: IRendererController?
}

interface IRendererController {
    fun processEvent(eventName: String)
}

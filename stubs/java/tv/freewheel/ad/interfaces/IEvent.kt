/*
 * Stand-in for FreeWheel's IEvent and IEventListener: an event's type and data.
 */
package tv.freewheel.ad.interfaces

interface IEvent {
    val type: String
    val data: HashMap<String, Any?>
}

fun interface IEventListener {
    fun listen(event: IEvent)
}

/*
 * Records named timestamps in insertion order and logs each one's gap from the previous mark and
 * its total since start. The start time is set at construction and can be reset with start().
 * report adds an END mark before logging.
 */
package com.brarelia.newsappcommon.instrumentation

import java.util.LinkedHashMap

class StopWatch(private val tag: String, private val details: String) {
    private var start: Long = 0
    private var elapsed: Long = 0

    private val markTimes = LinkedHashMap<String, Long>()
    init {
        start = System.currentTimeMillis()
    }

    fun start() {
        start = System.currentTimeMillis()
    }

    fun mark(tag: String) {
        synchronized(this) {
            val started = System.currentTimeMillis()
            // Reusing a tag overwrites its time but keeps its first position in the LinkedHashMap
            // order.
            markTimes[tag] = System.currentTimeMillis()
            elapsed = started - start
        }

    }

    fun report() {
        mark("END")

        NBCLog.d("TIMING-$tag", "Timing info for $details")
        var started = start
        for ((key, value) in markTimes) {
            // With start 1000, mark A at 1200 and END at 1500, this logs "A: 200ms (200ms
            // elapsed)" and "END: 300ms (500ms elapsed)".
            NBCLog.d("TIMING-$tag", "$key: " + (value - started) + "ms (" + (value - start) + "ms elapsed)")
            started = value
        }
    }

    /**
     * Returns 0 until the first mark; after that, the time from start to the latest mark.
     */
    fun getElapsed(): Long {
        return elapsed
    }
}

/*
 * Keeps a rolling window of the latest 50 long samples for each name and logs their count,
 * average, median, max and min. Lists are created lazily. addSample and report are synchronized on
 * the instance, which guards the plain lists inside the concurrent map.
 */
package com.brarelia.newsappcommon.instrumentation

import java.util.concurrent.ConcurrentHashMap

class Statistics {

    private val windowSize = 50
    private val sampleSets = ConcurrentHashMap<String, MutableList<Long>>()

    private fun sampleSet(setName: String): MutableList<Long> {
        var s = sampleSets[setName]
        if (s == null) {
            s = mutableListOf<Long>()
            // If another caller stored a list first, that list is used instead, so both share one
            // window.
            val prev = sampleSets.putIfAbsent(setName, s)
            if (prev != null) s = prev
        }
        return s
    }


    @Synchronized
    fun addSample(setName: String, sample: Long) {
        val s = sampleSet(setName)
        s.add(sample)
        // Adding a 51st sample drops the oldest, so the window stays at 50.
        if (s.count() > windowSize)
            s.removeAt(0)
    }

    @Synchronized
    fun report(setName: String) {
        val s = sampleSet(setName)
        var count =  s.count()
        var avg: Long = if (s.count() == 0) {
            0
        } else {
            // Integer division truncates; for example, samples 3 and 4 average to 3.
            s.sum() / s.count()
        }
        val max = s.maxOrNull()
        val min = s.minOrNull()
        val median = if (s.count() == 0) {
            0
        } else {
            // For even counts this picks the upper middle: [1,2,3,4] gives index 2, which is 3. An
            // empty set logs null for max and min.
            s.sorted()[s.count()/2]
        }

        NBCLog.d("STATS-$setName", "Samples: $count, avg: $avg, median: $median, max: $max, min: $min")
    }
}

/*
 * Runs tasks at several priority levels, with one dispatch thread choosing the next task across
 * all levels. executorWithPriority returns an Executor that wraps each task with its level and
 * adds it to the shared runQueue. The dispatch thread takes the highest level waiting and passes
 * the task to that level's single-thread executor, where it records its wait and may log latency
 * stats.
 */
package com.brarelia.newsappcommon.utils

import android.util.SparseArray
import com.brarelia.newsappcommon.instrumentation.NBCLog
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadFactory
import kotlin.concurrent.thread

/**
 * A simple priority scheduler supporting multiple levels, dispatched from a single thread. Higher priority = higher number.
 */
class SimplePriorityScheduler(private val threadName: String) {
  internal val runQueue = PriorityBlockingQueue<PrioritizedRunnable>()
  private val executors = SparseArray<Executor>()

  init {
    thread(start = true, name = threadName) {
      try {
        while (true) {
          val pr = runQueue.take()
          // The level of every wrapped task has an executor, because executorWithPriority puts it
          // in the map before returning the Executor that enqueues.
          executors[pr.priority]?.execute(pr) ?: throw NullPointerException()
        }
      } catch (e: InterruptedException) {
        NBCLog.d("NBCModelStore", "Shutting down priority scheduler")
        // thats okay.
      }
    }
  }

  private var lastReport = 0L
  private val reportFreq = 5000L
  internal val datas = mutableListOf<DelayData>()

  internal fun maybeReport() {
    if (System.currentTimeMillis() > lastReport + reportFreq) {
      lastReport = System.currentTimeMillis()
      NBCLog.d("Scheduler-${threadName}", "Latency States:")
      datas.forEach { data ->
        val avg = if (data.count == 0) 0 else data.delay / data.count
        NBCLog.d("Scheduler-${threadName}", "[ Pri ${data.priority} | ${data.count} events | Avg ${avg}ms | Max ${data.max}ms ] ")
      }
    }
  }

  /**
   * associate priority level with an executor
   */
  fun executorWithPriority(priority: Int): Executor {
    val delayData = DelayData(priority)

    val exe = object : Executor {
      init {
        datas.add(delayData)
      }

      override fun execute(runnable: Runnable) {
        val start = System.currentTimeMillis()
        runQueue.add(PrioritizedRunnable(priority, {
          val end = System.currentTimeMillis()

          // The wait runs from execute() until the task starts on its level's thread, covering
          // both queues.
          delayData.addDelay(end - start)

          runnable.run()
          maybeReport()
        }))
      }
    }
    executors.put(priority, Executors.newSingleThreadExecutor(object : ThreadFactory {
      override fun newThread(r: Runnable?): Thread {
        return Thread(r, "$threadName($priority)").apply {
          // Thread.setPriority accepts only 1 to 10, so any other level throws when the executor
          // creates its thread.
          setPriority(priority)
        }
      }
    }))
    return exe
  }

  /**
   * runnable with a priority
   */
  internal class PrioritizedRunnable(val priority: Int, private val r: Runnable) : Comparable<PrioritizedRunnable>, Runnable {

    /**
     * Reversed order puts higher numbers at the queue head: priority 5 against 1 gives 1 - 5 = -4,
     * so 5 comes first.
     */
    override fun compareTo(other: PrioritizedRunnable): Int = other.priority - priority

    override fun run() {
      r.run()
    }
  }

  class DelayData(val priority: Int, count: Int = 0, delay: Long = 0, max: Long = 0) {
    // numbers for statistics keeping
    var count = count; private set
    var delay = delay; private set
    var max = max; private set

    fun addDelay(l: Long) {
      count++
      delay += l
      max = Math.max(max, l)
    }
  }
}

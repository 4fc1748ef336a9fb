/*
 * Limits how many auto-compaction tasks run at once, using a per-command semaphore and an optional
 * cluster-wide semaphore that lives in the companion object and is shared by every instance.
 * tryAcquire always takes one command permit first and, when the cluster limit is enabled, then
 * tries for numPermits cluster permits; if that fails, it hands the command permit back. release
 * returns permits to the same pools. The cluster pool starts at Int.MaxValue permits and is
 * resized from session configuration by updateClusterMaxParallelism.
 */
package com.nortevik.sql.transaction.tahoe.commands.optimize

import java.util.concurrent.{Semaphore, TimeUnit}

import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.sql.SparkSession
import org.apache.spark.util.ClockEdge.Clock

class AutoCompactActiveTaskLimiter(
    maxCommandParallelism: Int,
    optimizeSpec: OptimizeSpec,
    clock: Clock) {
  require(maxCommandParallelism >= 1)

  private val commandActiveTaskLimiter = new Semaphore(maxCommandParallelism)

  private final val MINIMUM_ACQUIRE_WAIT_TIME_MS = 100L

  /**
   * Time left until the optimize expiry, never below 100 ms. An expiry 50 ms away gives 100, and
   * no expiry also gives 100.
   */
  private def remainingTimeMs: Long = optimizeSpec.optimizeExpireTimeMs
    .map(expireTimeMs => Math.max(expireTimeMs - clock.getTimeMillis(), MINIMUM_ACQUIRE_WAIT_TIME_MS))
    .getOrElse(MINIMUM_ACQUIRE_WAIT_TIME_MS)

  private def permitWaitTime(useShortTimeout: Boolean): Long =
    if (useShortTimeout) MINIMUM_ACQUIRE_WAIT_TIME_MS else remainingTimeMs

  /**
   * Waits until a command permit is free, then returns it at once, so the caller waits without
   * holding a permit. It returns immediately while any permit is available.
   */
  def waitForCommandPermitIfNeeded(): Unit = {
    if (commandActiveTaskLimiter.availablePermits() == 0) {
      commandActiveTaskLimiter.acquire()
      commandActiveTaskLimiter.release()
    }
  }

  def release(numPermits: Int = 1): Unit = {
    // Releases permits on the command specific pool, and on the cluster pool when the
    // cluster-wide limit is enabled.
    commandActiveTaskLimiter.release(numPermits)
    if (optimizeSpec.clusterOptimizeParallelismLimitEnabled) {
      AutoCompactActiveTaskLimiter.releaseClusterPermits(numPermits)
    }
  }

  /**
   * Each call to permitWaitTime is evaluated separately, so the command wait and the cluster wait
   * each get their own timeout.
   */
  def tryAcquire(numPermits: Int, useShortTimeout: Boolean): Boolean = {
    if (!optimizeSpec.clusterOptimizeParallelismLimitEnabled) {
      commandActiveTaskLimiter.tryAcquire(permitWaitTime(useShortTimeout),
        TimeUnit.MILLISECONDS)
    } else if (commandActiveTaskLimiter.tryAcquire(permitWaitTime(useShortTimeout),
      TimeUnit.MILLISECONDS)) {
      if (AutoCompactActiveTaskLimiter.tryAcquireClusterPermits(numPermits,
        permitWaitTime(useShortTimeout))) {
        true
      } else {
        // Couldn't get permits from the cluster pool, release the permits from the command pool.
        commandActiveTaskLimiter.release()
        false
      }
    } else {
      false
    }
  }

  /**
   * Number of command permits currently held: parallelism 4 with 1 available gives 3.
   */
  def numCommandActiveTask = maxCommandParallelism - commandActiveTaskLimiter.availablePermits()

}

object AutoCompactActiveTaskLimiter {

  /**
   * A Semaphore sub-class that allows reducing permits without blocking.
   */
  private class ActiveTaskLimitSemaphore(permits: Int) extends Semaphore(permits) {
    def reducePermitsWithoutBlocking(reduction: Int): Unit = super.reducePermits(reduction)
  }

  private var lastMaxClusterPermits = Int.MaxValue
  private val clusterActiveTaskLimiter = new ActiveTaskLimitSemaphore(lastMaxClusterPermits)

  /**
   * Moves the available count by the change in the maximum. Raising it from 8 to 10 releases 2.
   * Lowering it from 10 to 8 removes 2, which can drive the available count negative while tasks
   * still hold permits, so new acquires wait until enough permits are released.
   */
  private def updateClusterMaxParallelism(newParallelism: Int): Unit = synchronized {
    if (lastMaxClusterPermits <= newParallelism) {
      clusterActiveTaskLimiter.release(newParallelism - lastMaxClusterPermits)
    } else {
      clusterActiveTaskLimiter.reducePermitsWithoutBlocking(lastMaxClusterPermits - newParallelism)
    }
    lastMaxClusterPermits = newParallelism
  }

  def updateClusterMaxParallelism(spark: SparkSession): Unit = synchronized {
    if (spark.conf.get(DeltaSQLConf.DELTA_AUTO_COMPACT_CLUSTER_PARALLELISM_LIMIT_ENABLED)) {
      val parallelismFraction = spark.conf.get(DeltaSQLConf.DELTA_AUTO_COMPACT_MAX_PARALLELISM_FRACTION)
      // For example, defaultParallelism 16 with fraction 0.3 gives ceil(4.8) = 5 cluster permits.
      val newParallelism = Math.ceil(spark.sparkContext.defaultParallelism * parallelismFraction)
      updateClusterMaxParallelism(newParallelism.toInt)
    }
  }

  def releaseClusterPermits(numPermits: Int): Unit = {
    clusterActiveTaskLimiter.release(numPermits)
  }

  def tryAcquireClusterPermits(numPermits: Int, remainingTimeMs: Long): Boolean = {
    clusterActiveTaskLimiter.tryAcquire(numPermits, remainingTimeMs, TimeUnit.MILLISECONDS)
  }

  def hasClusterPermits: Boolean = availableClusterPermits > 0

  def availableClusterPermits: Int = clusterActiveTaskLimiter.availablePermits()

  def maxClusterPermits: Int = lastMaxClusterPermits

  /**
   * Synchronized so that a concurrent resize cannot change the maximum between the two reads.
   */
  def numUsedClusterPermits: Int = synchronized { maxClusterPermits - availableClusterPermits }
}

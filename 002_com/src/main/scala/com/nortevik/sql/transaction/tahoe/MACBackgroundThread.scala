package com.nortevik.sql.transaction.tahoe

import java.util.concurrent.{Semaphore, ThreadLocalRandom, TimeUnit}
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantReadWriteLock

import scala.collection.mutable.ListBuffer

import com.nortevik.sql.DatabricksSQLConf

import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.util.ClockEdge.{Clock, SystemClock}

class MACBackgroundThread(
    private val client: MACClient,
    apiTokenRef: AtomicReference[String],
    private val clock: Clock) extends MACLogging {
  private[tahoe] def pushIntervalMillis: Long =
    TimeUnit.MINUTES.toMillis(SQLConf.get.getConf(
      DatabricksSQLConf.MAC_CLIENT_PUSH_INTERVAL_MINUTES))

  // This field denotes whether the thread should perform a push loop
  // without waiting for MAC_CLIENT_PUSH_INTERVAL_MINUTES minutes.
  // This is set to true when a client explicitly wants to push whatever is left
  // in memory. See forcePush for more details.
  private val shouldForcePush = new AtomicReference[Boolean](false)
  // The semaphore used to pause/resume the background thread cleanly.
  private val sem = new Semaphore(0, true)
  // During a synchronous push, we pass in a new semaphore
  // where we would be notified of the push completion.
  // This is left empty otherwise.
  private val completionSem = new AtomicReference[Option[Semaphore]](None)
  private var nextWakeupTime = clock.getTimeMillis()

  /**
   * totalMetricsCount must equal the sum of numMetrics over retryList.
   */
  private var retryList = new ListBuffer[PushMetricsState]()
  private var totalMetricsCount = 0L
  private def storeFailedMetrics(failure: PushMetricsState): Unit = {
    val incomingMetricsSize = failure.numMetrics
    var numMerged = 0
    var mergedMetrics = PushMetricsState()
    // Determine the number of push blobs from the beginning of the retry queue
    // that can be combined to make space for the incoming failed push blob
    while (totalMetricsCount + incomingMetricsSize > client.pushEntriesThreshold &&
      numMerged < retryList.size) {
      // Swap the running merge's count for the new merge's count. Example: entries of 4 and 5
      // tables sharing 3 merge into 6, so a total of 9 becomes 9 - 4 - 5 + 6 = 6.
      totalMetricsCount -= mergedMetrics.numMetrics + retryList(numMerged).numMetrics
      mergedMetrics = mergedMetrics.aggregate(retryList(numMerged))
      numMerged = numMerged + 1
      totalMetricsCount += mergedMetrics.numMetrics
    }

    // Evict `numMerged` number of push blobs from the beginning of the retry queue
    // and store their aggregated metrics instead.
    if (numMerged > 0) {
      retryList = retryList.drop(numMerged)
      retryList.prepend(mergedMetrics)
    }

    // If there is still not enough space to store the failed metrics, create an extra space
    // by dropping some table information.
    if (totalMetricsCount + incomingMetricsSize > client.pushEntriesThreshold) {
      // Reaching here means every entry was merged, so the queue holds at most one entry.
      val aggregatedMetrics = retryList.headOption
      retryList.clear()
      totalMetricsCount = 0
      aggregatedMetrics.foreach { m =>
        val existingTables = m.metrics.keySet
        val incomingTables = failure.metrics.keySet
        val tablesInBoth = existingTables.intersect(incomingTables)
        // Only tables absent from the incoming state are dropped. Example: 8 existing, 5 incoming,
        // 2 shared, threshold 10: drop 8 + 5 - 2 - 10 = 1, leaving 10.
        val tablesToDrop = existingTables.diff(incomingTables)
          .take(
            Math.max(
              0, (existingTables.size + incomingMetricsSize - tablesInBoth.size -
                client.pushEntriesThreshold).toInt))
        val filteredMetrics = if (tablesToDrop.nonEmpty) {
          recordEvent("dropMetrics", Map("numTables" -> tablesToDrop.size.toString))
          m.metrics.filterNot { t =>
            tablesToDrop.contains(t._1)
          }
        } else m.metrics
        val newAggregatedMetrics = PushMetricsState(m.start, m.end, filteredMetrics)
          .aggregate(failure)
        retryList += newAggregatedMetrics
        totalMetricsCount = newAggregatedMetrics.numMetrics
        // This is a non-local return, so the append below is skipped. If the queue was empty, the
        // failure is appended whole, even above the threshold.
        return
      }
    }
    retryList += failure
    totalMetricsCount += incomingMetricsSize
  }

  private def loop(): Unit = {
    var localApiToken = ""
    // Add a random jitter to the initial push wake-up time.
    nextWakeupTime = clock.getTimeMillis() +
      ThreadLocalRandom.current().nextLong(pushIntervalMillis)
    // The loop exits only through an exception. kill interrupts tryAcquire, which throws
    // InterruptedException.
    while (true) {
      // A non-positive timeout makes tryAcquire return at once instead of waiting.
      val waitTimedOut = !sem.tryAcquire(
        nextWakeupTime - clock.getTimeMillis(), TimeUnit.MILLISECONDS)
      // Taking the token clears it, so each new token is picked up once. An empty value keeps the
      // previous token.
      val newToken = apiTokenRef.getAndSet("")
      if (newToken.nonEmpty) {
        localApiToken = newToken
      }
      // Only push if we've timed out or if there is a forced push,
      // otherwise wait again.
      if (waitTimedOut || shouldForcePush.get) {
        shouldForcePush.set(false)
        val pendingCompletion = completionSem.get
        client.pushAllMetrics(localApiToken, retryList.toList)
        nextWakeupTime = clock.getTimeMillis() + pushIntervalMillis
        // This lets a synchronous forcePush caller stop waiting.
        pendingCompletion.foreach(_.release())
      }
    }
  }
}

object MACBackgroundThread extends MACLogging {
  var threadState: Option[MACBackgroundThread] = None
  var thread: Option[Thread] = None
  private val rwLock = new ReentrantReadWriteLock(true)

  private def withReadLock[T](f: => T): T = {
    try {
      rwLock.readLock().lock()
      f
    } finally {
      rwLock.readLock().unlock()
    }
  }

  private def withWriteLock[T](f: => T): T = {
    try {
      rwLock.writeLock().lock()
      f
    } finally {
      rwLock.writeLock().unlock()
    }
  }

  def start(
      client: MACClient,
      apiTokenRef: AtomicReference[String],
      clock: Clock = new SystemClock()): Unit = withWriteLock {
    if (thread.isEmpty) {
      threadState = Some(new MACBackgroundThread(client, apiTokenRef, clock))
      val loop = new Runnable() {
        override def run(): Unit = {
          threadState.get.loop()
        }
      }
      thread = Some(new Thread(loop, "maintenance-auto-compute-retry-thread"))
      // A daemon thread does not keep the JVM alive.
      thread.get.setDaemon(true)
      thread.get.start()
    }
  }

  def kill(): Unit = withWriteLock {
    thread.foreach { t =>
      t.interrupt()
      // The write lock is held until the loop ends, so every reader blocks meanwhile.
      t.join()
      threadState = None
    }
    thread = None
  }

  def wakeup(): Unit = withReadLock {
    threadState.foreach(_.sem.release())
  }

  /**
   * Serialises callers so only one completion semaphore is installed at a time.
   */
  def forcePush(syncWait: Boolean = false): Unit = synchronized {
    withReadLock {
      threadState.foreach { t =>
        val completedSem = if (syncWait) Some(new Semaphore(0, true)) else None
        completedSem.foreach { s =>
          // The semaphore is installed before the push is requested, so the loop finds it when
          // releasing.
          t.completionSem.set(completedSem)
        }
        t.shouldForcePush.set(true)
        wakeup()
        completedSem.foreach { s =>
          if (!s.tryAcquire(1, TimeUnit.MINUTES)) {
            val errMsg = s"Could not complete a synchronous push in a minute."
            recordEvent("error", Map("exception" -> errMsg))
            log.error(s"[PredictiveOptimization] $errMsg")
          }
          // Set the completion semaphore to empty again
          t.completionSem.set(None)
        }
      }
    }
  }

  def storeFailedMetrics(failure: PushMetricsState): Unit = withReadLock {
    threadState.foreach(_.storeFailedMetrics(failure))
  }

  def dropFailedMetricAtPositions(indexes: List[Int]): Unit = withReadLock {
    threadState.foreach { t =>
      // Removing from the highest index down keeps lower indexes valid.
      indexes.sortWith(_ > _) map { idx =>
        val failedMetrics = t.retryList.remove(idx)
        t.totalMetricsCount -= failedMetrics.numMetrics
      }
    }
  }

  def retryListSize(): Long = withReadLock {
    // -1 means the thread has not been started.
    threadState.map(_.retryList.size.toLong).getOrElse(-1)
  }

  def metricsCount(): Long = withReadLock {
    threadState.map(_.totalMetricsCount).getOrElse(-1)
  }

  def getFailedMetrics(): ListBuffer[PushMetricsState] = withReadLock {
    // This is the thread's own buffer, not a copy.
    threadState.map(_.retryList).getOrElse(ListBuffer.empty[PushMetricsState])
  }

  def getNextWakeupTime(): Long = withReadLock {
    threadState.map(_.nextWakeupTime).getOrElse(-1)
  }
}

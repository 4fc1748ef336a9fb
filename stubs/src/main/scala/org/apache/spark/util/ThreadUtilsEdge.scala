// Stand-in for the private Spark fork, which opened org.apache.spark.util.ThreadUtils to the
// runtime and added pools with a bounded queue and a parallel map over an execution context.
// Stock Spark 3.4 keeps ThreadUtils private[spark]: this public forwarder holds the members that
// callers outside Spark's packages use, imported as
// `import org.apache.spark.util.{ThreadUtilsEdge => ThreadUtils}`.
package org.apache.spark.util

import java.util.concurrent.{ForkJoinPool, LinkedBlockingQueue, ScheduledExecutorService, ThreadPoolExecutor, TimeUnit}

import scala.concurrent.{Awaitable, ExecutionContext, ExecutionContextExecutor, Future}
import scala.concurrent.duration.Duration

object ThreadUtilsEdge {
  def sameThread: ExecutionContextExecutor = ThreadUtils.sameThread

  def awaitResult[T](awaitable: Awaitable[T], atMost: Duration): T =
    ThreadUtils.awaitResult(awaitable, atMost)

  def awaitResult[T](future: java.util.concurrent.Future[T], atMost: Duration): T =
    ThreadUtils.awaitResult(future, atMost)

  def newDaemonSingleThreadExecutor(threadName: String): ThreadPoolExecutor =
    ThreadUtils.newDaemonSingleThreadExecutor(threadName)

  def newDaemonSingleThreadScheduledExecutor(threadName: String): ScheduledExecutorService =
    ThreadUtils.newDaemonSingleThreadScheduledExecutor(threadName)

  def newDaemonFixedThreadPool(nThreads: Int, prefix: String): ThreadPoolExecutor =
    ThreadUtils.newDaemonFixedThreadPool(nThreads, prefix)

  /** A fixed pool of daemon threads whose queue holds at most `queueSize` waiting tasks. */
  def newDaemonFixedThreadPoolFixedQueue(
      nThreads: Int,
      prefix: String,
      queueSize: Int): ThreadPoolExecutor = {
    new ThreadPoolExecutor(nThreads, nThreads, 0L, TimeUnit.MILLISECONDS,
      new LinkedBlockingQueue[Runnable](queueSize), ThreadUtils.namedThreadFactory(prefix))
  }

  def newDaemonCachedThreadPool(prefix: String): ThreadPoolExecutor =
    ThreadUtils.newDaemonCachedThreadPool(prefix)

  /**
   * Up to `maxThreadNumber` daemon threads, each ending after `keepAliveSeconds` idle; tasks beyond
   * them wait in a queue of at most `queueSize`.
   */
  def newDaemonCachedThreadPool(
      prefix: String,
      maxThreadNumber: Int,
      keepAliveSeconds: Int = 60,
      queueSize: Int = Int.MaxValue): ThreadPoolExecutor = {
    val threadPool = new ThreadPoolExecutor(maxThreadNumber, maxThreadNumber,
      keepAliveSeconds, TimeUnit.SECONDS, new LinkedBlockingQueue[Runnable](queueSize),
      ThreadUtils.namedThreadFactory(prefix))
    threadPool.allowCoreThreadTimeOut(true)
    threadPool
  }

  def newForkJoinPool(prefix: String, maxThreadNumber: Int): ForkJoinPool =
    ThreadUtils.newForkJoinPool(prefix, maxThreadNumber)

  /**
   * Applies `f` to each input on `executionContext` and waits up to `atMost` for all of them. The
   * results keep the order of the inputs; the first failure is thrown.
   */
  def parallelMap[I, O](
      in: Seq[I],
      executionContext: ExecutionContext,
      atMost: Duration)(f: I => O): Seq[O] = {
    implicit val ec: ExecutionContext = executionContext
    val futures = in.map(i => Future(f(i)))
    ThreadUtils.awaitResult(Future.sequence(futures), atMost)
  }
}

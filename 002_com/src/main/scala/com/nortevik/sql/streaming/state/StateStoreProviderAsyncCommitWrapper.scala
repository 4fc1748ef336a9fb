/*
 * Wraps a state store provider that supports asynchronous commits so that at most one async commit
 * per provider is in progress at a time, and reports each commit's outcome to the state store
 * coordinator. The companion's asyncWrapperIfNeeded decides whether to wrap. getStore retries
 * loading with backoff and returns a store wrapper that forwards reads and writes to the
 * underlying store. commitAsync records the committing version under a lock and starts the
 * underlying commit. On completion, one background thread reports the result, clears the
 * in-progress version and wakes waiting committers. A reporting failure is kept in a volatile
 * field and rethrown by the next getStore, get, put, remove or prefixScan.
 */
package com.nortevik.sql.streaming.state

import javax.annotation.concurrent.GuardedBy

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}
import scala.util.control.NonFatal

import com.google.common.base.Preconditions
import org.apache.hadoop.conf.Configuration

import org.apache.spark.{SparkContext, SparkEnv, TaskContext}
import org.apache.spark.SparkExceptionEdge.SparkUnsupportedOperationException
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.expressions.UnsafeRow
import org.apache.spark.sql.execution.streaming.state._
import org.apache.spark.sql.execution.streaming.state.StateStoreEdge._
import org.apache.spark.sql.types.StructType
import org.apache.spark.util.{ThreadUtilsEdge => ThreadUtils}
import org.apache.spark.SparkContextEdge._

/**
 * The constructor is private, so instances are created only through asyncWrapperIfNeeded in the
 * companion.
 */
class StateStoreProviderAsyncCommitWrapper private (
    stateStoreProviderId: StateStoreProviderId,
    delegate: SupportsAsyncCommitStateStores
) extends StateStoreProvider with Logging with SupportsAsyncCommitStateStores {

  import StateStoreProviderAsyncCommitWrapper._

  /** Lock needed so that only one commit can proceed at a time. */
  private val asyncCommitLock = new Object

  /** Variable that keeps track of any error that happened during the async commit. */
  @volatile private var asyncCommitException: Throwable = null

  /** Keeps track of the version on which the async commit is in progress */
  @GuardedBy("asyncCommitLock")
  @volatile private var storeVersionInAsyncCommit: Long = -1L

  /**
   * Always throws, because the wrapper receives its delegate through the constructor and has no
   * initialization of its own.
   */
  override def init(
      stateStoreId: StateStoreId,
      keySchema: StructType,
      valueSchema: StructType,
      numColsPrefixKey: Int,
      storeConfs: StateStoreConf,
      hadoopConf: Configuration): Unit = {
    throw new SparkUnsupportedOperationException(
        errorClass = "_LEGACY_ERROR_TEMP_DBR_0174",
        messageParameters = Map.empty)
  }

  override def stateStoreId: StateStoreId = delegate.stateStoreId

  override def closeAsync(): Future[Unit] = delegate.closeAsync()

  /**
   * Only StateStoreRetryableException is retried; any other exception propagates at once. The
   * waits are 100, 200, 400, 800, 1600, 3200 and 6400 ms, then 10000 ms for every further attempt.
   */
  override def getStore(version: Long, createEmptyIfNotExists: Boolean)
    : SupportsAsyncCommits = {
    var retryDelayMs = 100
    val maxRetryDelayMs = 10000

    // Interruption is checked only between attempts, so a sleep that has already started runs to
    // its end before the loop exits.
    while (!TaskContext.get().isInterrupted()) {
      // A report failure from an earlier commit stops loading before a new store is handed out.
      throwOnAsyncCommitError()
      try {
        return new StateStoreAsyncCommitWrapper(delegate.getStore(version, createEmptyIfNotExists))
      } catch {
        case _: StateStoreRetryableException =>
          logInfo(s"Retrying loading store version=$version in " +
              s"$stateStoreProviderId after delay of ${retryDelayMs}ms")
          Thread.sleep(retryDelayMs)
          retryDelayMs = Math.min(retryDelayMs * 2, maxRetryDelayMs)
      }
    }
    // Reached only when the task was interrupted before any attempt succeeded.
    throw new IllegalStateException(
        s"Failed to get the state store ($stateStoreProviderId) for version=$version")
  }

  override def doMaintenance(): Unit = delegate.doMaintenance()

  override def supportedCustomMetrics: Seq[StateStoreCustomMetric] =
    delegate.supportedCustomMetrics

  /**
   * asyncCommitException is never cleared in this code, so once it is set, every guarded call on
   * this provider and its stores fails.
   */
  private def throwOnAsyncCommitError(): Unit = {
    if (asyncCommitException != null) {
      throw new IllegalStateException(
        s"StateStore async commit failed: $stateStoreProviderId",
        asyncCommitException
      )
    }
  }

  /**
   * -1 means no commit is in progress. The lock is reentrant, so commitAsync can call this while
   * already holding it.
   */
  private def isAsyncCommitInProgress(): Boolean = {
    asyncCommitLock.synchronized { storeVersionInAsyncCommit != -1L }
  }

  private def resetCommitVersionInProgress(): Unit = {
    asyncCommitLock.synchronized { storeVersionInAsyncCommit = -1L }
  }

  /**
   * The wrapper class for any state store that will be returned by the wrapper provider.
   * All calls are delegated to the wrapped store, except the commit.
   * The synchronous commit is unsupported; commitAsync enforces that there is only one
   * ongoing async commit, and that commit can be still in progress after the call returns.
   */
  private class StateStoreAsyncCommitWrapper(delegateStore: SupportsAsyncCommits)
      extends SupportsAsyncCommits {
    override def get(key: UnsafeRow): UnsafeRow = {
      throwOnAsyncCommitError()
      delegateStore.get(key)
    }

    override def put(key: UnsafeRow, value: UnsafeRow): Unit = {
      throwOnAsyncCommitError()
      delegateStore.put(key, value)
    }

    override def remove(key: UnsafeRow): Unit = {
      throwOnAsyncCommitError()
      delegateStore.remove(key)
    }

    override def prefixScan(prefixKey: UnsafeRow): Iterator[UnsafeRowPair] = {
      throwOnAsyncCommitError()
      delegateStore.prefixScan(prefixKey)
    }

    override def commit(): Long = {
      throw new SparkUnsupportedOperationException(
        errorClass = "_LEGACY_ERROR_TEMP_DBR_0197",
        messageParameters = Map.empty
      )
    }

    /**
     * wait() releases the lock while blocked, and the loop re-checks after each wake-up. The
     * caller therefore blocks until the previous commit has been reported and cleared. The version
     * is read before the delegate commit starts, so a failed future is reported under the version
     * that was being committed.
     */
    override def commitAsync(): Future[StateStoreAsyncCommitResult] = {
      asyncCommitLock.synchronized {
        while (isAsyncCommitInProgress()) {
          logInfo(s"Another commit is already in progress. Wait until it completes.")
          asyncCommitLock.wait()
        }
        logInfo(s"Last commit is completed. Proceeding with next commit initiation.")
        storeVersionInAsyncCommit = delegateStore.version
      }
      val version = delegateStore.version
      val future = delegateStore.commitAsync()

      // Callbacks run on the companion's single-thread executor, so reports from all wrappers are
      // sent one at a time. The delegate's own future is returned, so a caller may see it complete
      // before the report is sent or the in-progress marker is cleared.
      future.onComplete {
        case Success(asyncCommitResult) =>
          sendAsyncCommitResultAndMarkCommitComplete(asyncCommitResult)
        case Failure(e) =>
          sendAsyncCommitResultAndMarkCommitComplete(StateStoreAsyncCommitResult(
            successful = false,
            version,
            Map.empty,
            Some(e)
          ))
      }(asyncCommitStateStoreExecContext)
      future
    }

    private def sendAsyncCommitResultAndMarkCommitComplete(asyncCommitResult: StateStoreAsyncCommitResult): Unit = {
      assert(SparkEnv.get != null, "Spark environment variables are not set")
      val version = asyncCommitResult.version
      try {
        logInfo(
          s"Sending async commit result for version $version " +
              s"to state store coordinator: $stateStoreProviderId")
        // A successful result and a result built from a failed future both go through this same
        // report.
        sendAsyncCommitResult(stateStoreProviderId, asyncCommitResult)
      } catch {
        // Record the failure so that the next store operation rethrows it
        case NonFatal(e) => asyncCommitException = if (e.getCause != null) e.getCause else e
      } finally {
        // Because this is in the finally block, the marker is cleared and waiters are woken even
        // when reporting fails; otherwise later commitAsync calls would wait forever.
        logInfo(
          s"Resetting the async commit state after version $version: " +
              s"$stateStoreProviderId")
        asyncCommitLock.synchronized {
          resetCommitVersionInProgress()
          asyncCommitLock.notifyAll()
          logInfo(
            s"Commit completed for version=${asyncCommitResult.version}," +
                s" successful=${asyncCommitResult.successful}: $stateStoreProviderId")
        }
      }
    }

    /**
     * These members forward directly, without checking for an earlier report failure.
     */
    override def iterator(): Iterator[UnsafeRowPair] = delegateStore.iterator()

    override def metrics: StateStoreMetrics = delegateStore.metrics

    override def hasCommitted: Boolean = delegateStore.hasCommitted

    override def id: StateStoreId = delegateStore.id

    override def version: Long = delegateStore.version

    override def abort(): Unit = delegateStore.abort()
  }
}

/**
 * Holds the coordinator reference and the reporting executor, which are shared by every wrapper in
 * the JVM.
 */
object StateStoreProviderAsyncCommitWrapper extends Logging {

  /** Wrap the provider with async commit wrapper if possible. */
  def asyncWrapperIfNeeded(
      stateStoreProviderId: StateStoreProviderId,
      stateStoreProvider: StateStoreProvider,
      storeConfs: StateStoreConf): StateStoreProvider = {
    // Wrapping an already wrapped provider fails with IllegalArgumentException.
    Preconditions.checkArgument(!stateStoreProvider.isInstanceOf[StateStoreProviderAsyncCommitWrapper])
    stateStoreProvider match {
      // A provider is wrapped only if it supports async commits and async checkpointing is
      // enabled; any other provider is returned unchanged.
      case provider: SupportsAsyncCommitStateStores if storeConfs.isAsyncCheckpointEnabled =>
        new StateStoreProviderAsyncCommitWrapper(stateStoreProviderId, provider)
      case p => p
    }
  }

  /** Variable that is initialized on first usage. */
  @GuardedBy("this")
  private var stateStoreCoordinatorRef: StateStoreCoordinatorRef = null

  /**
   * The thread is a daemon, so it does not keep the JVM alive when other threads finish.
   */
  private val asyncCommitStateStoreExecContext =
    ExecutionContext.fromExecutorService(
      ThreadUtils.newDaemonSingleThreadExecutor("asyncCommitResultReporter")
    )

  /**
   * Get or create a StateStoreCoordinatorRef cached in the singleton class.
   *
   * On the driver, the ref is retrieved again on every call. On executors, it is retrieved
   * on the first call and the cached ref is returned afterwards.
   */
  private def coordinatorRef: StateStoreCoordinatorRef = {
    assert(SparkEnv.get != null, "Spark environment variables are not set")
    val isDriver = SparkEnv.get.executorId == SparkContext.DRIVER_IDENTIFIER
    // The first check skips locking once an executor has a cached reference. The second check,
    // under the companion's monitor, lets only one thread create it.
    if (isDriver || stateStoreCoordinatorRef == null) {
      logDebug("Getting StateStoreCoordinatorRef")
      synchronized {
        if (isDriver || stateStoreCoordinatorRef == null) {
          stateStoreCoordinatorRef = StateStoreCoordinatorRef.forExecutor(SparkEnv.get)
          logInfo(s"Retrieved reference to StateStoreCoordinator: " +
              s"$stateStoreCoordinatorRef")
        }
      }
    }
    stateStoreCoordinatorRef
  }

  def sendAsyncCommitResult(
      storeProviderId: StateStoreProviderId,
      commitResult: StateStoreAsyncCommitResult): Unit = {
    // Any exception from reporting propagates to sendAsyncCommitResultAndMarkCommitComplete, which
    // stores it for the next guarded call to rethrow.
    coordinatorRef.reportStateStoreAsyncCommit(storeProviderId, commitResult)
  }
}

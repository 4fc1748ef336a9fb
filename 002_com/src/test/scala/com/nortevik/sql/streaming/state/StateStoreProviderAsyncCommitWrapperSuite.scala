/*
 * Tests StateStoreProviderAsyncCommitWrapper.asyncWrapperIfNeeded with a provider whose stores
 * finish commitAsync only when the test completes a Promise. With async checkpointing off, the
 * same provider object comes back. With it on, the wrapper's stores run commits one after another,
 * so a second commitAsync blocks until the first commit's future completes. The check runs inside
 * a Spark task, and its outcome returns to the driver as two booleans.
 */
package com.nortevik.sql.streaming.state

import java.util.UUID

import scala.concurrent.{Future, Promise}

import org.apache.hadoop.conf.Configuration
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.UnsafeRow
import org.apache.spark.sql.execution.streaming.state._
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.StructType

/** A store whose async commit completes when the test completes its promise. */
class PromisedCommitStore(val promise: Promise[StateStoreAsyncCommitResult])
  extends SupportsAsyncCommits {
  override def id: StateStoreId = StateStoreId("/tmp/cp/state", 0, 0)
  override def version: Long = 1
  override def get(key: UnsafeRow): UnsafeRow = null
  override def put(key: UnsafeRow, value: UnsafeRow): Unit = ()
  override def remove(key: UnsafeRow): Unit = ()
  override def prefixScan(prefixKey: UnsafeRow): Iterator[UnsafeRowPair] = Iterator.empty
  override def iterator(): Iterator[UnsafeRowPair] = Iterator.empty
  override def commit(): Long = version
  override def abort(): Unit = ()
  override def metrics: StateStoreMetrics = StateStoreMetrics(0, 0, Map.empty)
  /**
   * The store counts as committed only once the promise holds a result.
   */
  override def hasCommitted: Boolean = promise.isCompleted
  /**
   * Returns the promise's future, so the commit completes exactly when the test completes the
   * promise.
   */
  override def commitAsync(): Future[StateStoreAsyncCommitResult] = promise.future
}

/** A provider that hands out promised-commit stores. */
class PromisedCommitProvider extends SupportsAsyncCommitStateStores {
  /**
   * This is a var so the test can give later stores a fresh promise; each getStore captures the
   * promise that is current at call time.
   */
  var promise: Promise[StateStoreAsyncCommitResult] = Promise()
  override def init(
      stateStoreId: StateStoreId,
      keySchema: StructType,
      valueSchema: StructType,
      numColsPrefixKey: Int,
      storeConfs: StateStoreConf,
      hadoopConf: Configuration): Unit = ()
  override def stateStoreId: StateStoreId = StateStoreId("/tmp/cp/state", 0, 0)
  override def getStore(version: Long, createEmptyIfNotExists: Boolean): SupportsAsyncCommits =
    new PromisedCommitStore(promise)
  override def closeAsync(): Future[Unit] = Future.successful(())
}

/**
 * With async checkpointing on, the provider is wrapped, and its stores commit asynchronously one
 * commit at a time.
 */
class StateStoreProviderAsyncCommitWrapperSuite {

  @Test
  def storesCommitAsyncOneAtATime(): Unit = {
    val spark = SparkSession.builder()
      .master("local[1]")
      .appName("StateStoreProviderAsyncCommitWrapperSuite")
      .config("spark.ui.enabled", "false")
      .getOrCreate()
    try {
      spark.streams // registers the state store coordinator
      val sqlConf = new SQLConf
      sqlConf.setConfString(StateStoreEdge.ASYNC_CHECKPOINT_ENABLED_KEY, "true")
      val storeConf = new StateStoreConf(sqlConf)
      // One task in one partition runs the checks, and its Seq[Boolean] is collected to the
      // driver; a failed assertion fails the task.
      val errors = spark.sparkContext.parallelize(Seq(1), 1).map { _ =>
        val providerId = StateStoreProviderId(StateStoreId("/tmp/cp/state", 0, 0), UUID.randomUUID())
        val plain = new PromisedCommitProvider
        // A default SQLConf leaves async checkpointing off, so no wrapper is added.
        assertSame(plain, StateStoreProviderAsyncCommitWrapper.asyncWrapperIfNeeded(
          providerId, plain, new StateStoreConf(new SQLConf)))

        val provider = new PromisedCommitProvider
        val wrapped = StateStoreProviderAsyncCommitWrapper.asyncWrapperIfNeeded(
          providerId, provider, storeConf).asInstanceOf[SupportsAsyncCommitStateStores]
        val store = wrapped.getStore(1, createEmptyIfNotExists = true)

        val first = provider.promise
        // The first commit starts, and its promise is left pending.
        store.commitAsync()
        // The new promise is set before the second getStore, so the second store does not wait on
        // the first promise.
        provider.promise = Promise()
        val secondStore = wrapped.getStore(1, createEmptyIfNotExists = true)
        val second = new Thread(() => secondStore.commitAsync())
        second.start()
        // Gives the second thread 300 ms to reach commitAsync; if commits run one at a time, it is
        // still waiting by then.
        Thread.sleep(300)
        val blocked = second.isAlive
        first.success(StateStoreAsyncCommitResult(true, 1, Map.empty, None))
        second.join(10000)
        // Both true means the second commit waited while the first was pending, then finished
        // within 10 s of the first promise completing.
        Seq(blocked, !second.isAlive)
      }.collect().head
      assertEquals(Seq(true, true), errors)
    } finally {
      spark.stop()
    }
  }
}

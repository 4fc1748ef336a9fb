package org.apache.spark.sql.execution.joins

import scala.annotation.tailrec
import scala.reflect.ClassTag

import com.nortevik.photon.PhotonShuffleExchangeSourceExec
import org.apache.spark.memory.MemoryMode
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.SQLConfHelper
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.plans.logical.{BROADCAST, HintInfo, LogicalPlan}
import org.apache.spark.sql.catalyst.plans.physical.BroadcastMode
import org.apache.spark.sql.execution.{InputAdapter, SparkPlan}
import org.apache.spark.sql.execution.adaptive.{BroadcastQueryStageExec, LogicalQueryStage, ShuffleQueryStageExec}
import org.apache.spark.sql.execution.exchange.{EXECUTOR_BROADCAST, ReusedExchangeExec, ShuffleExchangeLike}
import org.apache.spark.sql.execution.exchange.ShuffleExchangeLikeShuffleIdEdge._
import org.apache.spark.sql.execution.metric.SQLMetric
import org.apache.spark.sql.internal.SQLConfEdge.SQLConfAdaptiveJoinEdgeOps
import org.apache.spark.storage.{SparkJoinRelationBlockId, StorageLevel}
import org.apache.spark.storage.StorageLevelEdge._
import org.apache.spark.util.{KeyLock, KnownSizeEstimation}
import org.apache.spark.{AutoCloseableWithRefCounting, SparkContext, SparkEnv, SparkException, TaskContext}
import org.apache.spark.ContextCleanerEdge._

/**
 * A [[Serializable]] handle to a join relation that is built once per executor and cached
 * in the [[org.apache.spark.storage.BlockManager]], so that it can be shared by the tasks
 * of an executor broadcast join.
 *
 * @param shuffleId The executor broadcast data is send across executors via ShuffledRDD
 *                  whose shuffleId param is passed from driver to executors via this field
 * @param buildBoundKeys The expressions of the partition keys bounded on the build side
 *                       of a executor broadcast join. It's used to distinguish broadcast data.
 * @param metrics The metrics of executor broadcast which is passed from driver
 *                to executors for monitoring
 * @param sparkContext The sparkContext on a driver node which is used to register for cleanup
 * @param buildRelationFunction The function to build the broadcast relation
 * @tparam T The type of broadcast relation which must be [[AutoCloseableWithRefCounting]]
 */
class ExecutorBroadcast[T <: AutoCloseableWithRefCounting : ClassTag](
    shuffleId: Int,
    buildBoundKeys: Seq[Expression],
    metrics: Map[String, SQLMetric],
    @transient sparkContext: SparkContext,
    buildRelationFunction: Iterator[InternalRow] => T
  ) extends Serializable {

  /**
   * The class responsible for fetching or building a relation
   * when an ExecutorBroadcastRelation is created on an executor
   *
   * @param buildIter The build-side iter of a broadcast join passed through
   *                  initializeOnExecutor
   */
  private class ExecutorBroadcastRelation(buildIter: Iterator[InternalRow]) {
    private val blockCacheHits = metrics("blockCacheHits")
    private val blockCacheMisses = metrics("blockCacheMisses")

    /**
     * The per-block-id lock lets only one task on an executor build a given relation; the others
     * wait, then find it cached. Being lazy, it is evaluated at most once per
     * ExecutorBroadcastRelation.
     */
    lazy val relation: T = ExecutorBroadcastLock.lock.withLock(blockId) {
      val blockManager = SparkEnv.get.blockManager
      blockManager.getLocalValues(blockId) match {
        case Some(blockResult) =>
          blockCacheHits += 1
          if (blockResult.data.hasNext) {
            val relation = blockResult.data.next().asInstanceOf[T]
            relation.incrementRefCount()
            // getLocalValues holds a read lock on the block. It and this task's reference are
            // dropped only at task completion, so the block cannot go away while the task still
            // uses the relation.
            TaskContext.get().addTaskCompletionListener[Unit](_ => {
              blockManager.releaseLock(blockId)
              relation.decrementRefCount()
            })
            relation
          } else {
            // A cached block with no value is treated as an error rather than rebuilt.
            throw new SparkException(s"Failed to get locally stored " +
              s"executor broadcast data: $blockId")
          }
        case None =>
          blockCacheMisses += 1
          // Build the relation and store it in the block manager.
          buildRelation()
      }
    }
    private def buildRelation(): T = {
      val blockManager = SparkEnv.get.blockManager
      // relation will be released by the task at completion
      val relation = buildRelationFunction(buildIter)
      relation.incrementRefCount()
      // This is the task's own reference. The one taken after it belongs to the cached block.
      TaskContext.get().addTaskCompletionListener[Unit](_ => relation.decrementRefCount())
      // The storage level follows where the relation's memory lives: on-heap uses MEMORY_ONLY,
      // anything else uses deserialized off-heap.
      val storageLevel = relation.getMemoryMode match {
        case MemoryMode.ON_HEAP => StorageLevel.MEMORY_ONLY
        case _ => StorageLevel.OFF_HEAP_ONLY_DESER
      }

      // Increment reference count to 2 so that the reference count would not go to 0
      // after each task completion and therefore the relation can be shared by all tasks
      // on the executor.
      relation.incrementRefCount()

      // Detach the relation's usage from TaskMemoryManager so that its memory consumption
      // is not counted in the task execution memory usage.
      if (!relation.detachMemoryUsageFromTask()) {
        throw new SparkException(s"Failed to detach memory usage of executor broadcast " +
          s"$blockId from TaskMemoryManager")
      }
      // tellMaster = false keeps the block out of the driver's view, so removal relies on
      // registerForCleanup. On failure the cache's reference is given back, while the task's
      // reference is still dropped by the listener. The size is reported as Some(n) or None.
      if (!blockManager.putSingle(blockId, relation, storageLevel, tellMaster = false)) {
        relation.decrementRefCount()
        val relationSize = relation match {
          case ksE: KnownSizeEstimation =>
            Some(ksE.estimatedSize)
          case _ => None
        }
        throw new SparkException(s"Failed to store executor broadcast $blockId" +
          s" (size = $relationSize) in " +
          s"BlockManager with storageLevel=$storageLevel")
      }
      relation
    }
  }

  /**
   * getRelation dereferences this, so initializeOnExecutor must run in the task first.
   */
  private var executorBroadcastRelation: ExecutorBroadcastRelation = _

  // This is specifically used to implement Executor Broadcast Nested Loop Join
  def initializeOnExecutor(iter: Iterator[InternalRow]): Unit = {
    executorBroadcastRelation = new ExecutorBroadcastRelation(iter)
  }

  /**
   * The key of the cached block which is composed of [[shuffleId]] and [[buildBoundKeys]]
   */
  val blockId: SparkJoinRelationBlockId = if (buildBoundKeys.nonEmpty) {
    // Semantic hashes keep equal keys on equal ids across plans. For example, shuffleId 3 with key
    // hashes 17 and -5 gives "3_17_-5", and with no keys it gives "3".
    new SparkJoinRelationBlockId(s"${shuffleId}_${buildBoundKeys.map(_.semanticHash()).mkString("_")}")
  } else {
    new SparkJoinRelationBlockId(s"$shuffleId")
  }

  // Register for cleanup the cached relation on executors. The relation will be removed
  // after the SparkPlan owning this reference is GCed.
  def registerForCleanup(buildPlan: SparkPlan): Unit = {
    // Only needs to register the executor broadcast for cleanup on the driver
    sparkContext.cleaner.foreach(_.registerBlockForCleanUp(buildPlan, blockId))
  }
  /*
   * Get the broadcast value.
   */
  def getRelation: T = executorBroadcastRelation.relation
}

object ExecutorBroadcast extends SQLConfHelper with Serializable {

  /**
   * This function creates the build side and stream side rdd of the BroadcastNestedLoopJoin used
   * in Executor Broadcast Join. It wraps each partition of the streamSide rdd and buildSide rdd
   * into a single element and creates a cartesian rdd, so that each task gets a stream partition
   * together with a build partition, which is handed to the executor broadcast.
   */
  def createCartesianForEBJ(
     streamSideRDD: RDD[InternalRow],
     buildSideRDD: RDD[InternalRow],
     executorBroadcast: ExecutorBroadcast[_]):
  RDD[InternalRow] = {
    // Each partition becomes a single element, so cartesian pairs whole partitions rather than
    // rows. Every cartesian partition then holds exactly one pair.
    val wrappedStreamRDD = streamSideRDD.mapPartitionsInternal { iter => Iterator(iter) }
    val wrappedBuildRDD = buildSideRDD.mapPartitionsInternal { iter => Iterator(iter) }
    // the build side is handed to the executor broadcast before the stream side is returned
    wrappedStreamRDD.cartesian(wrappedBuildRDD).mapPartitionsInternal {iter =>
      val (streamIterator, buildIterator) = iter.next()
      // This must happen before the stream rows are read, so later getRelation calls in this task
      // see this build partition. When the relation is already cached, the build iterator is never
      // consumed.
      executorBroadcast.initializeOnExecutor(buildIterator)
      streamIterator
    }
  }

  // Get the shuffle id from a build plan to construct ExecutorBroadcast
  @tailrec
  final def getShuffleIdFromPlan(plan: SparkPlan): Int = plan match {
    case stage: ShuffleExchangeLike => stage.shuffleId
    case stage: ShuffleQueryStageExec =>
      // Only a materialized shuffle stage is accepted here.
      assert(stage.isMaterialized)
      stage.shuffle.shuffleId
    case reused: ReusedExchangeExec if reused.child.isInstanceOf[ShuffleExchangeLike] =>
      reused.child.asInstanceOf[ShuffleExchangeLike].shuffleId
    // An InputAdapter is unwrapped recursively, and a null child falls through to the error.
    case input: InputAdapter if input.child != null => getShuffleIdFromPlan(input.child)
    case plan => throw new SparkException(
      s"Unexpected build plan for Executor Side Broadcast Join: ${plan.treeString}"
    )
  }

  def isAboveAdaptiveJoinFallbackThreshold(plan: LogicalPlan, hintInfo: Option[HintInfo]): Boolean =
    // An explicit BROADCAST hint always disables the fallback.
    if (hintInfo.exists(_.strategy.contains(BROADCAST))) {
      false
    } else {
      plan match {
        case LogicalQueryStage(_, ExecBroadcastShuffle(stage: ShuffleQueryStageExec))
          if stage.isMaterialized =>
          // This is true only when a threshold is set and the runtime size strictly exceeds it.
          // For example, a threshold of 100 against 150 bytes gives true. An unmaterialized stage
          // gives false.
          conf.adaptiveJoinFallbackThreshold.exists(BigInt(_) < stage.getRuntimeStatistics.sizeInBytes)
        case _ => false
    }
  }

}

/**
 * Used to cap concurrent relation builds on the executor
 *
 * The lock is acquired by task threads in a broadcast join.
 */
private object ExecutorBroadcastLock {
  /**
   * There is one lock table per executor JVM. Builds for different block ids run concurrently,
   * while builds for the same id are serialized.
   */
  val lock = new KeyLock[SparkJoinRelationBlockId]
}

/**
 * An identifier for the Executor Broadcast Mode. The broadcast data is sent through
 * a shuffle instead, so transforming rows in this mode is not supported.
 */
case object ExecutorBroadcastMode extends BroadcastMode {

  /**
   * Rows arrive through a shuffle, so neither transform can be used.
   */
  override def transform(rows: Array[InternalRow]): Any =
    throw new UnsupportedOperationException

  override def transform(rows: Iterator[InternalRow],
                sizeHint: Option[Long]): Any =
    throw new UnsupportedOperationException

  /**
   * This mode satisfies any other broadcast mode.
   */
  def satisfies(other: BroadcastMode): Boolean = {
    true
  }

  override def canonicalized: BroadcastMode = this
}

object ExecBroadcastShuffle {
  def unapply(plan: SparkPlan): Option[SparkPlan] = plan match {
    case p: ShuffleExchangeLike if p.shuffleOrigin == EXECUTOR_BROADCAST => Some(p)
    case p: ShuffleQueryStageExec if p.shuffle.shuffleOrigin == EXECUTOR_BROADCAST => Some(p)
    // A Photon source counts only when its direct child is an executor-broadcast shuffle stage.
    case p: PhotonShuffleExchangeSourceExec if (p.child match {
      case s: ShuffleQueryStageExec =>
        s.shuffle.shuffleOrigin == EXECUTOR_BROADCAST
      case _ =>
        false
    }) => Some(p)
    case _ => None
  }
}

object BroadcastStage {
  def unapply(plan: SparkPlan): Boolean = plan match {
    case s: ShuffleQueryStageExec if s.shuffle.shuffleOrigin == EXECUTOR_BROADCAST => true
    case _: BroadcastQueryStageExec => true
    case _ => false
  }
}

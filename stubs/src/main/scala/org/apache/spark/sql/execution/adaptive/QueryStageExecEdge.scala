// Stand-in for the private Spark fork's additions to adaptive query stages, which let the runtime
// cancel a running shuffle stage and plan it anew: a stage's reuse counter (shared by the stages
// that read one exchange), cancel with the number of references given up, whether a stage was so
// cancelled, the completion ratio of a shuffle stage's map tasks and its original exchange, and
// the static reuse counts of the adaptive context. The duration of a stage is not recorded by
// stock Spark, so it is unknown here (None). Callers import
// `org.apache.spark.sql.execution.adaptive.QueryStageExecEdge._`. It also stands in for the fork's
// public `shuffleRDD` of shuffle query stages and AQE shuffle reads (private in stock Spark).
package org.apache.spark.sql.execution.adaptive

import java.util.{Collections, WeakHashMap}
import java.util.concurrent.atomic.AtomicInteger

import scala.collection.concurrent.TrieMap

import org.apache.spark.SparkEnv
import org.apache.spark.MapOutputTrackerMaster
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.execution.{CoalescedPartitionSpec, ShufflePartitionSpec, SparkPlan}
import org.apache.spark.sql.execution.exchange.{ReusedExchangeExec, ShuffleExchangeExec}

object QueryStageExecEdge {

  // Keyed by the exchange the stages read, so a stage and its reuses share one counter.
  private val reuseCounts =
    Collections.synchronizedMap(new WeakHashMap[SparkPlan, AtomicInteger]())

  private val cancelledStages =
    Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap[SparkPlan, java.lang.Boolean]()))

  private def exchangeOf(stage: QueryStageExec): SparkPlan = stage.plan match {
    case ReusedExchangeExec(_, exchange) => exchange
    case exchange => exchange
  }

  implicit class QueryStageExecEdgeOps(stage: QueryStageExec) {

    /** How many plan references read this stage's exchange; 1 when it is not reused. */
    def reuseCount: AtomicInteger = {
      val exchange = exchangeOf(stage)
      reuseCounts.synchronized {
        var count = reuseCounts.get(exchange)
        if (count == null) {
          count = new AtomicInteger(1)
          reuseCounts.put(exchange, count)
        }
        count
      }
    }

    /**
     * Gives up `cancelReuseCount` references to the stage (all of them when None). When none is
     * left, the stage's job is cancelled and it leaves `stageCache`, so that it is not reused.
     */
    def cancel(stageCache: TrieMap[SparkPlan, QueryStageExec], cancelReuseCount: Option[Int])
      : Unit = {
      val count = reuseCount
      val left = count.addAndGet(-cancelReuseCount.getOrElse(count.get()))
      if (left <= 0) {
        stage.cancel()
        stageCache.remove(exchangeOf(stage).canonicalized)
        cancelledStages.add(exchangeOf(stage))
      }
    }
  }

  implicit class ShuffleQueryStageExecEdgeOps(stage: ShuffleQueryStageExec) {

    /** Whether the stage was cancelled through [[QueryStageExecEdgeOps.cancel]]. */
    def isCancelled: Boolean = cancelledStages.contains(exchangeOf(stage))

    /** The shuffle exchange the stage was made from. */
    def originalPlan: SparkPlan = stage.shuffle

    /** The share of the shuffle's map tasks that are done, when known. */
    def completionRatio(): Option[Double] = {
      if (stage.isMaterialized) {
        Some(1.0)
      } else {
        (stage.shuffle, SparkEnv.get) match {
          case (s: ShuffleExchangeExec, env) if env != null && s.numMappers > 0 =>
            env.mapOutputTracker match {
              case tracker: MapOutputTrackerMaster =>
                val shuffleId = s.shuffleDependency.shuffleId
                Some(tracker.getNumAvailableOutputs(shuffleId).toDouble / s.numMappers)
              case _ => None
            }
          case _ => None
        }
      }
    }

    /** How long the stage has run in milliseconds: not recorded by stock Spark. */
    def duration(): Option[Long] = None
  }

  implicit class AdaptiveExecutionContextEdgeOps(context: AdaptiveExecutionContext) {
    /**
     * How many times each canonical exchange of the initial plan is read. Stock Spark does not
     * count them, so it is empty and callers take 1.
     */
    def staticShuffleReuses: Map[SparkPlan, Int] = Map.empty
  }

  implicit class ShuffleQueryStageExecShuffleRDDEdgeOps(stage: ShuffleQueryStageExec) {
    /** The RDD that reads every reduce partition of the stage's shuffle. */
    def shuffleRDD[T]: RDD[T] = stage.shuffle.getShuffleRDD(
      Array.tabulate[ShufflePartitionSpec](stage.shuffle.numPartitions) { i =>
        CoalescedPartitionSpec(i, i + 1)
      }).asInstanceOf[RDD[T]]
  }

  implicit class AQEShuffleReadExecEdgeOps(read: AQEShuffleReadExec) {
    /** The RDD that reads the partitions of the read's specs from its shuffle stage. */
    def shuffleRDD[T]: RDD[T] = read.child match {
      case stage: ShuffleQueryStageExec =>
        stage.shuffle.getShuffleRDD(read.partitionSpecs.toArray).asInstanceOf[RDD[T]]
      case _ => throw new IllegalStateException("operating on canonicalized plan")
    }
  }
}

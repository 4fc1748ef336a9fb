package com.nortevik.sql.transaction.tahoe.perf

import com.nortevik.sql.optimizer.DatabricksEdgeRule
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf

import org.apache.spark.sql.catalyst.plans.physical.HashPartitioning
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.exchange.{DELTA_OPTIMIZED_WRITE, Exchange, ShuffleExchangeLike}
import org.apache.spark.sql.execution.exchange.ShuffleExchangeLikeEdge._

/**
 * Plans the number of partitions of Delta optimized write shuffles that were left unplanned.
 * Once all the children of such a shuffle are materialized (or at once in a planned write, which
 * runs without AQE), the number of partitions is derived from the configured target of shuffle
 * blocks and the number of mappers of the child, capped by the configured maximum of shuffle
 * partitions.
 */
case class PlanDeltaOptimizedWriteRepartition(
    overridingSQLConfs: Map[String, String],
    isPlannedWrite: Boolean = false) extends DatabricksEdgeRule[SparkPlan]
  with OverridingSQLConfHelper {

  override def isEnabled: Boolean = true

  override def rewrite(plan: SparkPlan): SparkPlan = {
    plan.transformDown {
      case UnplannedDeltaOptimizedWriteRepartition(s) =>
        // if all the children are materialized we change the number of partitions; a planned
        // write, whose plan is prepared once without AQE, knows its number of mappers already
        val allChildrenMaterialized =
          isPlannedWrite || s.child.find(_.isInstanceOf[Exchange]).isEmpty
        if (allChildrenMaterialized) {
          // This cast assumes optimized-write shuffles always hash-partition; any other
          // partitioning throws ClassCastException.
          val partitioning = s.outputPartitioning.asInstanceOf[HashPartitioning]
          val childNumPartitions = s.numMappers
          // If we have a single partition, then this should be a repartition(1).
          if (childNumPartitions <= 1) {
            // If this is a planned write, we need to keep the node, so mark the number of
            // partitions to 1
            if (isPlannedWrite) {
              val newPartitioning = HashPartitioning(partitioning.expressions, 1)
              s.withNewOutputPartitioning(newPartitioning)
            } else {
              // Drops the shuffle entirely, so the single partition flows straight into the write.
              s.child
            }
          } else {
            val targetShuffleBlocks = getConf(DeltaSQLConf.DELTA_OPTIMIZE_WRITE_SHUFFLE_BLOCKS)
            // For example, 5000 target blocks over 50 mappers gives 100 partitions, capped by the
            // max. With 8000 mappers the integer division gives 0, which is raised to 1.
            val numPartitions = math.min(
              math.max(targetShuffleBlocks / childNumPartitions, 1),
              getConf(DeltaSQLConf.DELTA_OPTIMIZE_WRITE_MAX_SHUFFLE_PARTITIONS))
            val newPartitioning = HashPartitioning(partitioning.expressions, numPartitions)
            s.withNewOutputPartitioning(newPartitioning)
          }
        } else {
          // Keeps 0 partitions, so the extractor still matches this node on a later pass once its
          // children are materialized.
          s
        }
    }
  }
}

/**
 * Matches a Delta optimized write shuffle whose number of partitions has not been planned yet,
 * which is marked by [[NUM_PARTITIONS]] partitions.
 */
object UnplannedDeltaOptimizedWriteRepartition {
  /**
   * Zero partitions is the marker for "not yet planned"; planning replaces it with a real count so
   * the node stops matching.
   */
  val NUM_PARTITIONS = 0
  def unapply(plan: SparkPlan): Option[ShuffleExchangeLike] = plan match {
    case s: ShuffleExchangeLike if s.shuffleOrigin == DELTA_OPTIMIZED_WRITE &&
      s.outputPartitioning.numPartitions == NUM_PARTITIONS => Some(s)
    case _ => None
  }
}

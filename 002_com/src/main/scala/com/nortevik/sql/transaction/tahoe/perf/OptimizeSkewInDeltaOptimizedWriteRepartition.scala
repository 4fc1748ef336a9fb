package com.nortevik.sql.transaction.tahoe.perf

import scala.collection.mutable.ArrayBuffer

import com.nortevik.sql.optimizer.DatabricksEdgeRule
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf

import org.apache.spark.network.util.ByteUnit
import org.apache.spark.sql.execution.{CoalescedPartitionSpec, ShufflePartitionSpec, SparkPlan}
import org.apache.spark.sql.execution.adaptive.{AQEShuffleReadExec, AQEShuffleReadRule, ShufflePartitionsUtil, ShuffleQueryStageExec}
import org.apache.spark.sql.execution.exchange.{DELTA_OPTIMIZED_WRITE, ShuffleOrigin}

/**
 * AQE rule for the repartition introduced by Delta Optimized Write. Partitions larger than the
 * Optimized Write bin size are split into skew partition specs where possible, and empty
 * partitions are dropped. Shuffles with any other origin are left untouched.
 */
case class OptimizeSkewInDeltaOptimizedWriteRepartition(
    overridingSQLConfs: Map[String, String]) extends DatabricksEdgeRule[SparkPlan]
    with AQEShuffleReadRule with OverridingSQLConfHelper {

  override val supportedShuffleOrigins: Seq[ShuffleOrigin] = Seq(DELTA_OPTIMIZED_WRITE)

  override def isEnabled: Boolean = true

  override def rewrite(rootPlan: SparkPlan): SparkPlan = {
    rootPlan transformUp {
      case ShuffleStage(exec: ShuffleQueryStageExec) =>
        // there might be empty partitions
        val sizes = exec.mapStats.get.bytesByPartitionId
        val numPartitions = sizes.length
        // TODO: add a new conf ?
        val targetSize = ByteUnit.BYTE.convertFrom(getConf(
          DeltaSQLConf.DELTA_OPTIMIZE_WRITE_BIN_SIZE), ByteUnit.MiB)
        // targetSize is the bin size conf in MiB converted to bytes, so 128 becomes 134217728.
        val newPartitions = ArrayBuffer.empty[ShufflePartitionSpec]
        var partitionsChanged = false

        (0 until numPartitions).foreach { partitionIndex =>
          val size = sizes(partitionIndex)
          if (size > targetSize) {
            val skewSpecs = ShufflePartitionsUtil.createSkewPartitionSpecs(
              exec.mapStats.get.shuffleId,
              partitionIndex,
              targetSize)

            if (skewSpecs.isDefined) {
              partitionsChanged = true
              newPartitions ++= skewSpecs.get
            } else {
              // No skew specs could be made, so the partition stays whole. This alone does not
              // count as a change.
              newPartitions += CoalescedPartitionSpec(partitionIndex, partitionIndex + 1, size)
            }
          } else if (size > 0) {
            // TODO: we might merge the skewed partition with the following small
            // partitions until reach to the target size.

            newPartitions += CoalescedPartitionSpec(partitionIndex, partitionIndex + 1, size)
          } else {
            // An empty partition is dropped by emitting no spec for it, which forces a new read.
            partitionsChanged = true
          }
        }

        // Otherwise every spec maps one partition to itself, which matches the stage's default
        // read.
        if (partitionsChanged) {
          // With four empty partitions, for example, this yields one spec covering 0 until 4.
          if (newPartitions.isEmpty) {
            // it means all input partitions are empty, we need to return minimum one partition.
            newPartitions += CoalescedPartitionSpec(0, numPartitions, 0)
          }
          AQEShuffleReadExec(exec, newPartitions)
        } else {
          // nothing was split or dropped, keep the stage as it is.
          exec
        }
    }
  }

  private object ShuffleStage {
    def unapply(plan: SparkPlan): Option[ShuffleQueryStageExec] = plan match {
      // Requiring mapStats here is what lets rewrite call mapStats.get without failing. Spark's
      // mapStats asserts that the stage has run, so a stage still running is left as it is.
      case s: ShuffleQueryStageExec if s.isMaterialized && s.mapStats.isDefined &&
        supportedShuffleOrigins.contains(s.shuffle.shuffleOrigin) => Some(s)
      case _ => None
    }
  }

}

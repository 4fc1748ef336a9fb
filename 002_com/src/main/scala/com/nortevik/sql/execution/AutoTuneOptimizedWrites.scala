package com.nortevik.sql.execution

import org.apache.spark.sql.catalyst.SQLConfHelper
import org.apache.spark.sql.catalyst.trees.TreeNodeTag
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.SparkOrAetherFileSourceScanLikeEdge.SparkOrAetherFileSourceScanLike
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.execution.exchange.{BroadcastExchangeLike, EXECUTOR_BROADCAST, Exchange, ShuffleExchangeLike}

object AutoTuneOptimizedWrites extends SQLConfHelper {
  /**
   * Tags the logical relations behind the file scans of a SparkPlan for auto tune. Scans below an
   * Exchange are not visited. Returns whether any scan was tagged.
   */
  def tagPlanForAutoTuneOptimizedWrites(plan: SparkPlan): Boolean = {
    var tagged = false
    // Pruning is checked on each node, so an Exchange and everything below it are skipped.
    plan.transformWithPruning(!_.isInstanceOf[Exchange]) {
      case s: SparkOrAetherFileSourceScanLike =>
        // The .get assumes every visited scan has a logical link and throws if it has none.
        s.logicalLink.get.find(_.isInstanceOf[LogicalRelation])
          .map(_.setTagValue(autoTuneOptimizedWrites, true))
        // Set even when no LogicalRelation is found under the link.
        tagged = true
        // The scan is returned unchanged; the transform runs only to reach the scans.
        s
    }

    tagged
  }

  /**
   * Returns whether the plan contains an Exchange that is neither a broadcast exchange nor an
   * executor broadcast shuffle.
   */
  def doesPlanContainShuffle(plan: SparkPlan): Boolean = {
    plan.find {
      case e: BroadcastExchangeLike => false
      case s: ShuffleExchangeLike => s.shuffleOrigin != EXECUTOR_BROADCAST
      case e: Exchange => true
      case _ => false
    }.isDefined
  }

  /**
   * The tag lives on the LogicalRelation node, not on the scan.
   */
  private val autoTuneOptimizedWrites: TreeNodeTag[Boolean] =
    TreeNodeTag[Boolean]("autoTuneOptimizedWrites")

  def isTaggedForAutoTuneOptimizedWrites(scanExec: SparkOrAetherFileSourceScanLike): Boolean = {
    // A scan with no logical link counts as not tagged.
    if (scanExec.logicalLink.isEmpty) {
      false
    } else {
      val logicalRelation =
        scanExec.logicalLink.get.find(_.isInstanceOf[LogicalRelation])
      logicalRelation.isDefined && logicalRelation.get.getTagValue(autoTuneOptimizedWrites)
        .getOrElse(false)
    }
  }
}

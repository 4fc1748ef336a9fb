package com.nortevik.sql.execution

import com.nortevik.photon.PhotonParquetFileScanExec
import com.nortevik.sql.optimizer.DatabricksEdgeRule
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import org.apache.spark.sql.catalyst.SQLConfHelper
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.trees.TreeNodeTag
import org.apache.spark.sql.execution.{FileSourceScanExec, FileSourceScanLike, SparkPlan}
import org.apache.spark.sql.execution.FileSourceScanExecEdge._
import org.apache.spark.sql.execution.datasources.LogicalRelation

/** An edge rule that adds a flag to bypass delta cache. */
object OptimizeBypassDeltaCache extends DatabricksEdgeRule[SparkPlan] with SQLConfHelper {

  final val OPTIMIZE_BYPASS_DELTA_CACHE_MODE = "optimizeBypassDeltaCache"

  /** Add flag to file scans of tagged relations to bypass disk cache. */
  def rewrite(plan: SparkPlan): SparkPlan = plan.transform {
    // Scans with no logical link are left unchanged, because the tag lives on the logical plan.
    case plan: FileSourceScanLike if plan.logicalLink.isDefined =>
      val logicalPlan: LogicalPlan = plan.logicalLink.get
      val isLogicRelation = logicalPlan.isInstanceOf[LogicalRelation]
      val shouldBypassDeltaCacheInRelation =
        // The tag is read only on LogicalRelation nodes, and a missing tag counts as false, so
        // untagged relations keep using the disk cache.
        isLogicRelation && logicalPlan.getTagValue(bypassDeltaCacheTag).getOrElse(false)
      if (shouldBypassDeltaCacheInRelation) {
        val newScanExec = plan match {
          case f: FileSourceScanExec =>
            f.copyEdge(bypassDeltaCacheForOptimize = true)
          case p: PhotonParquetFileScanExec =>
            p.copy(bypassDeltaCacheForOptimize = true)
          case plan: FileSourceScanLike =>
            // Other scan nodes are left unchanged.
            plan
        }
        // A case class copy does not carry TreeNode tags, so they are copied over to keep the
        // logical link and other tags on the new scan.
        newScanExec.copyTagsFrom(plan)
        newScanExec
      } else {
        plan
      }
  }

  /**
   * Tags a flag to the LogicalRelation that its FileSourceScanExec should bypass disk cache.
   */
  def tagBypassDeltaCache(plan: LogicalPlan): Unit = plan.foreach {
    // Every LogicalRelation in the tree is tagged, not just the root.
    case lr: LogicalRelation => lr.setTagValue(bypassDeltaCacheTag, true)
    case _ => ()
  }

  private val bypassDeltaCacheTag = new TreeNodeTag[Boolean](OPTIMIZE_BYPASS_DELTA_CACHE_MODE)

  override def isEnabled: Boolean =
    conf.getConf(DeltaSQLConf.DELTA_OPTIMIZE_BYPASS_DELTA_CACHE_ON_MISS)
}

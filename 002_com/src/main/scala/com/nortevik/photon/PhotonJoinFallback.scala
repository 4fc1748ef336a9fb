package com.nortevik.photon

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.optimizer.DatabricksEdgeRule
import org.apache.spark.sql.catalyst.expressions.{RowOrdering, SortOrder}
import org.apache.spark.sql.catalyst.optimizer.JoinSelectionHelper
import org.apache.spark.sql.catalyst.plans.logical.Join
import org.apache.spark.sql.execution.{SortExec, SparkPlan}
import org.apache.spark.sql.execution.joins.{ShuffledHashJoinExec, SortMergeJoinExec}
import org.apache.spark.sql.internal.SQLConf

/**
 * Rewrites shuffled hash joins with orderable keys into sort merge joins, adding the sorts
 * their children need.
 */
object PhotonJoinFallback extends DatabricksEdgeRule[SparkPlan] with JoinSelectionHelper {

  /**
   * The rule runs only when sort merge join is preferred and Photon is enabled.
   */
  override def isEnabled: Boolean =
    conf.getConf(SQLConf.PREFER_SORTMERGEJOIN) && conf.getConf(DatabricksSQLConf.PHOTON_ENABLED)

  /**
   * A plan with no logical link, or whose link is not a Join, counts as having no shuffle hash
   * join hint.
   */
  private def hasShuffleHashJoinHint(join: SparkPlan): Boolean = join.logicalLink.map {
    case j: Join =>
      hintToShuffleHashJoinLeft(j.hint) || hintToShuffleHashJoinRight(j.hint)
    case _ => false
  }.getOrElse(false)

  // We should update this variable when we know we are going to fall back to non Photon SortExec.
  var bothSortsPhotonized = true

  private def addOrdering(child: SparkPlan, requiredOrdering: Seq[SortOrder]): SparkPlan = {
    if (SortOrder.orderingSatisfies(child.outputOrdering, requiredOrdering)) {
      child
    } else {
      // Add in-place SortExec to satisfy the required ordering. If the child is Photon, the
      // SortExec should be converted to PhotonSortExec.
      child match {
        case c: PhotonResultStageExec
          if this.isEnabled && c.conf.getConf(DatabricksSQLConf.PHOTON_SORT_ENABLED) =>
          // The sort is built over the stage's inner child so that Photon can try to run it inside
          // the result stage.
          val sort = SortExec(requiredOrdering, global = false, child = c.child)
          val photonSort = PhotonSortExec.tryCreate(
            sort,
            sort.global,
            requiredOrdering,
            sort.child
          )
          photonSort match {
            case Some (node) =>
              return PhotonResultStageExec(child = node)
            case None =>
              bothSortsPhotonized = false
              // The fallback row-based sort sits above the Photon result stage, taking its row
              // output.
              val newSort = SortExec(requiredOrdering, global = false, child = c)
              PhotonExplain.setUnimplementedOperator(newSort)
              newSort
          }
        case c => SortExec(requiredOrdering, global = false, child = c)
      }
    }
  }

  override def rewrite(plan: SparkPlan): SparkPlan = synchronized { plan.transform {
    // Joins hinted as shuffle hash are left unchanged.
    case e: ShuffledHashJoinExec if RowOrdering.isOrderable(e.leftKeys) &&
      // If shuffle hash join needs to be used, prioritize using it.
      !hasShuffleHashJoinHint(e) =>
      bothSortsPhotonized = true
      val smj = new SortMergeJoinExec(e.leftKeys, e.rightKeys, e.joinType, e.condition,
        e.left, e.right, e.isSkewJoin)

      // Add in-place SortExec if needed.
      val withSorting = smj.children.zip(smj.requiredChildOrdering).map {
        case (child, requiredOrdering) => addOrdering(child, requiredOrdering)
      }
      val output = smj.withNewChildren(withSorting).asInstanceOf[SortMergeJoinExec]
      // Tags are copied so the new join keeps the original join's metadata.
      output.copyTagsFrom(e)
      if (!bothSortsPhotonized) {
        PhotonExplain.removeNotPhotonizedReason(output)
      }
      output
  } }
}

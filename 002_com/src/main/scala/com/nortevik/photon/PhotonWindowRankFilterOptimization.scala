package com.nortevik.photon

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.optimizer.DatabricksEdgeRule
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types._

// This rule optimizes "filter(rank < n)" over a window on top of a sort: when the filter
// bounds a rank-like window column ("rank < n", "rank <= n" or "rank = n"), the sort below
// the window is replaced by a Top-K operator, so that only the needed rows of each
// partition are kept.
object PhotonWindowRankFilterOptimization extends DatabricksEdgeRule[SparkPlan]
  with PredicateHelper {

  /**
   * All three flags must be on.
   */
  override def isEnabled: Boolean = {
    conf.getConf(DatabricksSQLConf.PHOTON_ENABLED) &&
      conf.getConf(DatabricksSQLConf.PHOTON_TOPK_ENABLED) &&
      conf.getConf(DatabricksSQLConf.PHOTON_WINDOW_RANK_FILTER_OPTIMIZATION_ENABLED)
  }

  override def rewrite(plan: SparkPlan): SparkPlan = plan.transform {
    case filter @ PhotonFilterExec(cond, _, _,
      window @ PhotonWindowExec(_, part, _, _, _, _, _, _,
        sort @ PhotonSortExec(_, _, _, _))) =>

      // Maps each rank-like window output to whether ties are included
      // (true for rank, false for row_number).
      val rankLikeExprsMap =
        AttributeMap(window.projectList.collect {
          case al @ Alias(WindowExpression(_: Rank, _), _) =>
            al.toAttribute -> true
          case al @ Alias(WindowExpression(_: RowNumber, _), _) =>
            al.toAttribute -> false
        })
      // Limits above this bound are not rewritten.
      val maxRankLimit = SQLConf.get.getConf(
        DatabricksSQLConf.Optimizer.RANK_FILTER_EARLY_STOP_MAX_LIMIT)
      val localPreds =
        // Only top-level AND-ed conjuncts with the attribute on the left are matched; "n > rank"
        // or a bound inside an OR is ignored.
        splitConjunctivePredicates(cond).collect {
          // exclude those from other Window operator
          case LessThan(attr: Attribute, Literal(limit: Int, IntegerType))
            // "rank < n" admits ranks up to n - 1, so its bound is one higher; with a maximum of
            // 100, "rank < 101" is still rewritten.
            if rankLikeExprsMap.contains(attr) && limit <= (maxRankLimit + 1) =>
            (limit, rankLikeExprsMap(attr))
          case LessThanOrEqual(attr: Attribute, Literal(limit: Int, IntegerType))
            if rankLikeExprsMap.contains(attr) && limit <= maxRankLimit =>
            (limit, rankLikeExprsMap(attr))
          case EqualTo(attr: Attribute, Literal(limit: Int, IntegerType))
            if rankLikeExprsMap.contains(attr) && limit <= maxRankLimit =>
            (limit, rankLikeExprsMap(attr))
        }

      // Only a single matching predicate is handled.
      if (localPreds.size == 1) {
        val photonTopK =
          PhotonTopKExec(localPreds(0)._1, localPreds(0)._2, sort.global, part.size,
            sort.sortOrder, sort.photonSortOrder, sort.child)
        // The filter stays above the window, so the exact predicate still applies to the Top-K
        // output.
        filter.withNewChildren(Seq(window.withNewChildren(Seq(photonTopK))))
      } else {
        // No rewrite when zero or several bounds match, even on one column.
        filter
      }
  }

}

package com.nortevik.sql.execution.window

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.DatabricksSQLConf.Optimizer._

import org.apache.spark.sql.Strategy
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.catalyst.plans.logical.WindowEdge.WindowEdgeOps
import org.apache.spark.sql.catalyst.trees.TreeNodeTag
import org.apache.spark.sql.execution.{FilterExec, ProjectExec, SparkPlan}
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.IntegerType

/**
 * SparkStrategy to plan a filter on top of rank-like running window functions with a local
 * running window and an early stop filter below the global running window.
 */
object RankFilterEarlyStop extends Strategy with PredicateHelper {
  val LOCAL_FILTER_CONDITION: TreeNodeTag[Expression] =
    TreeNodeTag[Expression]("rankFilterEarlyStopLocalFilterCondition")

  override def apply(plan: LogicalPlan): Seq[SparkPlan] = {
    // All three flags must be on; returning Nil leaves the plan to the other strategies.
    if (!SQLConf.get.getConf(DatabricksSQLConf.CODEGEN_RUNNING_WINDOW_FUNCTIONS)) return Nil
    if (!SQLConf.get.getConf(RANK_FILTER_EARLY_STOP_ENABLED)) return Nil
    if (!SQLConf.get.getConf(DatabricksSQLConf.PHOTON_ENABLED)) return Nil

    plan match {
      case RankLikeRunningWindowFilter(condition,
        projectList,
        partitionSpec,
        orderSpec,
        localRankLikeExprs,
        localPredicates,
        child) =>
        // Perform local running window functions, followed by a local filter using local predicates.
        // localAttr <= k implies that we still need this row (early stop if it fails).
        val localResults = RunningWindowFunctionExec(
          child.output ++ localRankLikeExprs,
          partitionSpec,
          orderSpec,
          localPartial = true,
          planLater(child)
        )
        // The extractor returns None when no local predicate matched, so this list is never empty
        // and reduce does not throw.
        val localCondition = localPredicates.reduce[Expression](And)
        val earlyStop = FilterExec(
          localCondition,
          localResults
        )
        earlyStop.setTagValue(LOCAL_FILTER_CONDITION, localCondition)

        // Drop local attributes before the global running window.
        val localAttrsDropped = ProjectExec(child.output, earlyStop)
        // The original condition is still applied to the global results; the local filter only
        // drops rows that cannot pass it.
        val exec = FilterExec(
          condition,
          RunningWindowFunctionExec(
            projectList,
            partitionSpec,
            orderSpec,
            localPartial = false,
            localAttrsDropped))
        exec :: Nil

      case _ => Nil
    }
  }
}

object RankLikeRunningWindowFilter extends PredicateHelper {
  type ReturnType = (
    Expression,
      Seq[NamedExpression],
      Seq[Expression],
      Seq[SortOrder],
      Seq[Alias],
      Seq[Expression],
      LogicalPlan)

  // Returns the condition, project list, partition specification, order specification, local
  // rank-like expressions, predicates for early stop evaluation, and child of the plan iff the plan
  // matches a filter on top of a window whose evaluation can be early stopped, and has valid
  // predicates for early stop evaluation.
  def unapply(plan: LogicalPlan): Option[ReturnType] = plan match {
    case Filter(condition, w: Window)
      if w.projectList.forall(e => RunningWindowFunction.canUseRunningExec(e)) =>

      // Check that we have at least one rank like function in the window (rank, dense_rank, or
      // row_number).
      val rankLikeExprs = w.projectList.collect {
        case e @ Alias(WindowExpression(_: Rank | _: DenseRank | _: RowNumber, _), _) => e
      }
      if (rankLikeExprs.isEmpty) return None

      // Get local predicates that only involve the local result of the rank like
      // expressions, in the form of `local_rank <= k`.
      val attrToLocalExprMap = AttributeMap(
        // TODO: handle sub-expressions with rank like expressions too.
        rankLikeExprs.map { expr =>
          val windowExpression = expr.child.asInstanceOf[WindowExpression]
          // The unnamed Alias gets a fresh exprId, so the local attribute stays distinct from the
          // global one.
          val localAttrName = "_local_" + windowExpression.windowFunction.prettyName
          expr.toAttribute -> Alias(windowExpression, localAttrName)()
        })

      val maxRankLimit = SQLConf.get.getConf(RANK_FILTER_EARLY_STOP_MAX_LIMIT)
      // Conjuncts of any other shape, such as `rk > k` or a literal on the left, give no local
      // predicate but are still checked by the global filter.
      val localPreds = splitConjunctivePredicates(condition).collect {
        case LessThan(attr: Attribute,
        Literal(limit: Int, IntegerType))
          // `rk < k` means `rk <= k - 1`, so the bound is one higher. With a max of 100, `rk <
          // 101` is accepted like `rk <= 100`.
          if attrToLocalExprMap.contains(attr) && limit <= maxRankLimit + 1 =>
          val localExpr = attrToLocalExprMap(attr)
          LessThan(localExpr.toAttribute, Literal(limit, IntegerType)) -> localExpr

        case LessThanOrEqual(attr: Attribute,
        Literal(limit: Int, IntegerType))
          if attrToLocalExprMap.contains(attr) && limit <= maxRankLimit =>
          val localExpr = attrToLocalExprMap(attr)
          LessThanOrEqual(localExpr.toAttribute, Literal(limit, IntegerType)) -> localExpr

        // NOTE: we process `rk = K` as `LocalRK <= K` instead of `LocalRK = K` because the latter
        // will not stop early until the end of the partition.
        case EqualTo(attr: Attribute,
        Literal(limit: Int, IntegerType))
          if attrToLocalExprMap.contains(attr) && limit <= maxRankLimit =>
          val localExpr = attrToLocalExprMap(attr)
          LessThanOrEqual(localExpr.toAttribute, Literal(limit, IntegerType)) -> localExpr
      }
      if (localPreds.isEmpty) return None

      // Keyed by local attribute, so `rk <= 5 AND rk < 3` yields one local window expression, not
      // two.
      val localExprs = AttributeMap(
        localPreds.map { case (_, localExpr) =>
          localExpr.toAttribute -> localExpr
        }
      ).values.toSeq

      Some((condition,
        w.projectList,
        w.partitionSpec,
        w.orderSpec,
        localExprs,
        localPreds.map(_._1),
        w.child))
    case _ => None
  }
}

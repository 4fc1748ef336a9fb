// Stand-in for the private Spark fork's InjectRuntimeFilter class, which takes the injection
// criteria and the runtime filter factory. Stock Spark 3.4 holds an object of that name, so
// callers import `org.apache.spark.sql.catalyst.optimizer.{InjectRuntimeFilterEdge =>
// InjectRuntimeFilter}`.
package org.apache.spark.sql.catalyst.optimizer

import com.nortevik.sql.DatabricksSQLConf.AdaptiveExecution.ADAPTIVE_BLOOM_FILTERS_TRACING

import org.apache.spark.sql.catalyst.expressions.{Alias, DynamicPruning, Expression, PredicateHelper, ScalarSubquery}
import org.apache.spark.sql.catalyst.planning.ExtractEquiJoinKeys
import org.apache.spark.sql.catalyst.plans.logical.{Aggregate, Filter, LogicalPlan, Subquery}
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.catalyst.trees.TreePattern._
import org.apache.spark.sql.internal.SQLConf

/**
 * Injects runtime filters into the sides of equi-joins: where `criteria` accepts a join key, the
 * application side gets a Filter with `factory`'s predicate over a scalar subquery that builds
 * the filter (with `factory`'s aggregate) from the other side. At most
 * RUNTIME_FILTER_NUMBER_THRESHOLD filters are injected per plan; keys that already carry a dynamic
 * pruning filter or a runtime filter, or that are not cheap, get none.
 */
case class InjectRuntimeFilterEdge(
    criteria: RuntimeFilterInjectionCriteria,
    factory: RuntimeFilterFactory)
  extends Rule[LogicalPlan] with PredicateHelper with JoinSelectionHelper {

  private def injectFilter(
      filterApplicationSideExp: Expression,
      filterApplicationSidePlan: LogicalPlan,
      filterCreationSideExp: Expression,
      filterCreationSidePlan: LogicalPlan): LogicalPlan = {
    val rowCount = filterCreationSidePlan.stats.rowCount
    val aggregateFunction = factory.createAggregate(filterCreationSideExp, rowCount, conf)
    val alias = Alias(aggregateFunction.toAggregateExpression(), "bloomFilter")()
    val aggregate =
      ConstantFolding(ColumnPruning(Aggregate(Nil, Seq(alias), filterCreationSidePlan)))
    val filterSubquery = ScalarSubquery(aggregate, Nil)
    Filter(factory.createPredicate(filterSubquery, filterApplicationSideExp),
      filterApplicationSidePlan)
  }

  private def isSimpleExpression(e: Expression): Boolean = {
    !e.containsAnyPattern(PYTHON_UDF, SCALA_UDF, INVOKE, JSON_TO_STRUCT, LIKE_FAMLIY,
      REGEXP_EXTRACT_FAMILY, REGEXP_REPLACE)
  }

  private def hasDynamicPruningSubquery(
      left: LogicalPlan,
      right: LogicalPlan,
      leftKey: Expression,
      rightKey: Expression): Boolean = {
    (left, right) match {
      case (Filter(pruning: DynamicPruning, plan), _) =>
        pruning.children.exists(_.fastEquals(leftKey)) ||
          hasDynamicPruningSubquery(plan, right, leftKey, rightKey)
      case (_, Filter(pruning: DynamicPruning, plan)) =>
        pruning.children.exists(_.fastEquals(rightKey)) ||
          hasDynamicPruningSubquery(left, plan, leftKey, rightKey)
      case _ => false
    }
  }

  private def hasRuntimeFilter(plan: LogicalPlan, key: Expression): Boolean = {
    plan.exists {
      case Filter(condition, _) =>
        splitConjunctivePredicates(condition).exists(factory.isFilterForKey(_, key))
      case _ => false
    }
  }

  private def tryInjectRuntimeFilter(plan: LogicalPlan): LogicalPlan = {
    var filterCounter = 0
    val numFilterThreshold = conf.getConf(SQLConf.RUNTIME_FILTER_NUMBER_THRESHOLD)
    val tracingEnabled = conf.getConf(ADAPTIVE_BLOOM_FILTERS_TRACING)
    plan transformUp {
      case join @ ExtractEquiJoinKeys(joinType, leftKeys, rightKeys, _, _, left, right, _) =>
        var newLeft = left
        var newRight = right
        leftKeys.zip(rightKeys).foreach { case (l, r) =>
          if (filterCounter < numFilterThreshold &&
            !hasDynamicPruningSubquery(left, right, l, r) &&
            !hasRuntimeFilter(newLeft, l) && !hasRuntimeFilter(newRight, r) &&
            isSimpleExpression(l) && isSimpleExpression(r)) {
            val oldLeft = newLeft
            val oldRight = newRight
            if (canPruneLeft(joinType) &&
              criteria.satisfyRequirements(join, right, left, l, conf, tracingEnabled)) {
              newLeft = injectFilter(l, newLeft, r, right)
            }
            // Only when nothing was injected on the left is the right side tried.
            if (newLeft.fastEquals(oldLeft) && canPruneRight(joinType) &&
              criteria.satisfyRequirements(join, left, right, r, conf, tracingEnabled)) {
              newRight = injectFilter(r, newRight, l, left)
            }
            if (!newLeft.fastEquals(oldLeft) || !newRight.fastEquals(oldRight)) {
              filterCounter = filterCounter + 1
            }
          }
        }
        join.withNewChildren(Seq(newLeft, newRight))
    }
  }

  override def apply(plan: LogicalPlan): LogicalPlan = plan match {
    case s: Subquery if s.correlated => plan
    case _ if !factory.isEnabled(conf) || !criteria.shouldApply(plan) => plan
    case _ => tryInjectRuntimeFilter(plan)
  }
}

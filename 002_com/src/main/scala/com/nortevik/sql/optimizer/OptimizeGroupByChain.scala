package com.nortevik.sql.optimizer

import org.apache.spark.sql.catalyst.expressions.{AliasHelper, Attribute, Cast, Expression, If,
  IsNull, Literal, NamedExpression, Or}
import org.apache.spark.sql.catalyst.expressions.aggregate.{AggregateExpression, Count, First,
  Last, Max, Min, Sum}
import org.apache.spark.sql.catalyst.plans.logical.{Aggregate, LogicalPlan, Project}
import org.apache.spark.sql.catalyst.rules.Rule

/**
 * Collapses a chain of two group-bys where the outer one is implied by the inner one: when the
 * outer grouping keys hold every grouping key of the inner group-by, each outer group is one row
 * of the inner group-by, and the outer group-by becomes a projection that computes its
 * aggregates on that one row (`max(x)`, `min(x)`, `first(x)`, `last(x)` are `x`, `sum(x)` is `x`
 * cast to the sum's type, `count(x)` is 0 or 1). A chain whose outer aggregates cannot be
 * computed that way is left as it is.
 */
object OptimizeGroupByChain extends Rule[LogicalPlan] with AliasHelper {

  /** The value of the aggregate over a group of one row, if it is known. */
  private def onOneRow(aggregate: AggregateExpression): Option[Expression] = {
    if (aggregate.filter.isDefined) {
      None
    } else {
      aggregate.aggregateFunction match {
        case Max(child) => Some(child)
        case Min(child) => Some(child)
        case First(child, _) => Some(child)
        case Last(child, _) => Some(child)
        case s: Sum => Some(Cast(s.child, s.dataType))
        case Count(children) =>
          val anyNull = children.filter(_.nullable).map(IsNull(_): Expression).reduceOption(Or)
          Some(anyNull.map(If(_, Literal(0L), Literal(1L))).getOrElse(Literal(1L)))
        case _ => None
      }
    }
  }

  /** Whether every inner group is its own outer group. */
  private def outerImpliedByInner(outer: Aggregate, inner: Aggregate): Boolean = {
    val outerKeys = outer.groupingExpressions.collect { case a: Attribute => a }
    // Each inner grouping key is an inner output column that the outer group-by groups on.
    inner.groupingExpressions.forall { key =>
      inner.aggregateExpressions.exists { column =>
        outerKeys.exists(_.semanticEquals(column.toAttribute)) &&
          trimAliases(column).semanticEquals(key)
      }
    }
  }

  override def apply(plan: LogicalPlan): LogicalPlan = plan transformUp {
    case outer @ Aggregate(_, outerAggregates, inner: Aggregate)
        if outerImpliedByInner(outer, inner) =>
      val aggregates = outerAggregates.flatMap(_.collect { case a: AggregateExpression => a })
      val values = aggregates.map(a => a -> onOneRow(a)).toMap
      if (values.values.forall(_.isDefined)) {
        Project(outerAggregates.map(_.transformDown {
          case a: AggregateExpression => values(a).get
        }.asInstanceOf[NamedExpression]), inner)
      } else {
        outer
      }
  }
}

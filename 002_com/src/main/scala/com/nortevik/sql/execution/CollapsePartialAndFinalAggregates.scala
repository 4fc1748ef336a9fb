package com.nortevik.sql.execution

import com.nortevik.sql.DatabricksSQLConf.COLLAPSE_PARTIAL_AND_FINAL_AGGREGATES
import com.nortevik.sql.optimizer.DatabricksEdgeRule

import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.catalyst.expressions.aggregate.{AggregateMode, Complete, Final, Partial, PartialMerge}
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.aggregate.{AggUtilsEdge => AggUtils, HashAggregateExec}
import org.apache.spark.sql.execution.aggregate.BaseAggregateExecEdge._

/**
 * An [[DatabricksEdgeRule]] that collapses a final HashAggregate and its partial (or partial
 * merge) child HashAggregate into one complete (or final) HashAggregate.
 */
object CollapsePartialAndFinalAggregates extends DatabricksEdgeRule[SparkPlan] {
  override def isEnabled: Boolean = conf.getConf(COLLAPSE_PARTIAL_AND_FINAL_AGGREGATES)

  /**
   * True for an aggregate with no aggregate expressions, so a plain grouping aggregate matches
   * every mode.
   */
  def isAggregateMode(agg: HashAggregateExec, mode: AggregateMode): Boolean = {
    agg.aggregateExpressions.forall { p =>
      p.mode == mode
    }
  }

  def canCollapse(top: HashAggregateExec, bottom: HashAggregateExec): Boolean = {
    // If either aggregate contains an aggregate function with a FILTER clause,
    // do not collapse the two aggregates.
    val noFilters = top.aggregateExpressions.forall(_.filter.isEmpty) &&
      bottom.aggregateExpressions.forall(_.filter.isEmpty)

    // Check if the top is final and the bottom is not a final aggregate
    if (noFilters && top.isFinalAggregate && !bottom.isFinalAggregate &&
      isAggregateMode(top, Final)) {
      // Check if top and bottom has the same grouping expressions
      val isGroupingMatched = top.groupingExpressions.length == bottom.groupingExpressions.length &&
        top.groupingExpressions.zip(bottom.groupingExpressions).forall {
          // Grouping keys must match pairwise and in order, with each top key an attribute
          // carrying the same exprId as the bottom key.
          case (topExpr: AttributeReference, bottomExpr) => topExpr.exprId == bottomExpr.exprId
          case _ => false
        }

      if (isGroupingMatched) {
        // Exact set equality: the top must read every output of the bottom and nothing else.
        val topInputAttrs = top.usedInputs
        val bottomOutputAttrs = bottom.outputSet
        // Check if the top and bottom aggregates are consecutive,
        // i.e. outputs of the bottom is the same as the inputs of the top
        bottomOutputAttrs == topInputAttrs
      } else {
        false
      }
    } else {
      false
    }
  }

  def collapseAggregates(
      top: HashAggregateExec,
      bottom: HashAggregateExec,
      mode: AggregateMode): SparkPlan = {
    // Reusing the top expressions with only the mode changed keeps their result attributes, so
    // top.resultExpressions still resolve.
    val collapsedAggregateExpressions = top.aggregateExpressions.map { aggExpr =>
      aggExpr.copy(mode = mode)
    }
    val collapsedAggregateAttributes = collapsedAggregateExpressions.map { aggExpr =>
      aggExpr.resultAttribute
    }
    val groupingAttributes = bottom.groupingExpressions.map(_.toAttribute)
    // The bottom's child becomes the input, removing the bottom aggregate from the plan.
    AggUtils.createAggregate(
      // Required child distribution on the bottom aggregate's grouping attributes.
      Some(groupingAttributes),
      bottom.isStreaming,
      bottom.numShufflePartitions,
      bottom.groupingExpressions,
      collapsedAggregateExpressions,
      collapsedAggregateAttributes,
      top.initialInputBufferOffset,
      top.resultExpressions,
      bottom.child,
      top.isFinalAggregate,
      top.limit)
  }

  override def rewrite(plan: SparkPlan): SparkPlan = plan.transform {
    case top: HashAggregateExec =>
      top.child match {
        // Partial then Final becomes Complete, because one node now both updates and evaluates.
        case bottom: HashAggregateExec if isAggregateMode(bottom, Partial) &&
          canCollapse(top, bottom) =>
          collapseAggregates(top, bottom, Complete)

        // PartialMerge then Final stays Final, because the input still holds buffers from an
        // earlier partial stage.
        case bottom: HashAggregateExec if isAggregateMode(bottom, PartialMerge) &&
          canCollapse(top, bottom) =>
          collapseAggregates(top, bottom, Final)

        case _ => top
      }
  }
}

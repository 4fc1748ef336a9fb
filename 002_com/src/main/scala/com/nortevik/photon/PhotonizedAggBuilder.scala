package com.nortevik.photon

import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.aggregate.{AggregateExpression, AggregateMode, Final, PartialMerge}
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.aggregate.HashAggregateExec

/**
 * Helpers for building photonized aggregate nodes.
 */

trait PhotonizedAggBuilder extends PhotonizedNodeBuilder {

  /**
   * Deduce the resultExpressions for this aggregate node by returning the attributes referenced
   * in resultExpressions that are among aggregateAttributes + groupingExpressions.
   */
  def getResultExprs(plan: HashAggregateExec): Seq[NamedExpression] = {
    // Matching is by exprId only, so names and qualifiers do not affect which references are kept.
    val relevantExprs = plan.aggregateAttributes ++ plan.groupingExpressions
    val relevantIds = relevantExprs.map(_.exprId).toSet
    // Returns bare attribute references rather than the original expressions; an attribute used by
    // several result expressions appears more than once.
    plan.resultExpressions.flatMap(_.references)
      .filter(ref => relevantIds.contains(ref.exprId))
  }

}

object PhotonizedAggBuilder {

  /**
   * Find a sequence of aggregate expressions that are malformed, i.e. that consume input
   * aggregate buffers which are not part of the child's output.
   */
  def findMalformedAggregateExpressions(
    aggregateExpressions: Seq[AggregateExpression], child: SparkPlan): Seq[AggregateExpression] = {
    // Only PartialMerge and Final read buffers from an earlier stage, so Partial and Complete can
    // never be malformed here.
    def consumesInputAggBuffers(mode: AggregateMode): Boolean =
      mode match {
        case PartialMerge | Final => true
        case _ => false
      }

    val childAttrSet = child.output.toSet
    // One buffer attribute absent from the child output is enough to flag the expression.
    aggregateExpressions.filter { ae =>
      consumesInputAggBuffers(ae.mode) &&
        ae.aggregateFunction.inputAggBufferAttributes.exists(attr => !childAttrSet.contains(attr))
    }
  }
}

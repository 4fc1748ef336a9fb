// Stand-in for members the private Spark fork added to AggregateExpression and Sum. Callers
// import `org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpressionEdge._`.
package org.apache.spark.sql.catalyst.expressions.aggregate

import org.apache.spark.sql.catalyst.expressions.{Attribute, EvalMode}

object AggregateExpressionEdge {
  implicit class AggregateExpressionEdgeOps(ae: AggregateExpression) {
    /** The buffer attributes a Partial or PartialMerge aggregate outputs. */
    def resultAggBufferAttributes: Seq[Attribute] = ae.aggregateFunction.inputAggBufferAttributes

    /**
     * The attributes this aggregate outputs in its mode: its buffer attributes when partial, its
     * result attribute when final.
     */
    def resultAttributes: Seq[Attribute] = ae.mode match {
      case Partial | PartialMerge => resultAggBufferAttributes
      case Final | Complete => ae.resultAttribute :: Nil
    }

    /** This aggregate in the given partial mode, keeping its result id. */
    def makePartial(mode: AggregateMode): AggregateExpression = ae.copy(mode = mode)
  }

  implicit class SumEdgeOps(sum: Sum) {
    /** Whether the sum fails on overflow, as in ANSI mode. */
    def checkOverflow: Boolean = sum.evalMode == EvalMode.ANSI
  }

  /**
   * The fork's AggregateExpression.split: this aggregate as two steps, the lower one giving the
   * aggregation buffers and the upper one merging them into this aggregate's output.
   */
  implicit class AggregateExpressionSplitEdgeOps(ae: AggregateExpression) {
    def split(): (AggregateExpression, AggregateExpression) = ae.mode match {
      case Partial | PartialMerge => (ae, ae.copy(mode = PartialMerge))
      case Complete => (ae.copy(mode = Partial), ae.copy(mode = Final))
      case Final => (ae.copy(mode = PartialMerge), ae)
    }
  }
}

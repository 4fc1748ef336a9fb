// Stand-in for a Spark-private API: stock Spark 3.4 keeps the window AggregateProcessor
// private[window]. This public forwarder evaluates window and aggregate functions row by row, as
// the window operator does for a frame from the start of the window partition. Callers import
// `org.apache.spark.sql.execution.window.{AggregateProcessorEdge => AggregateProcessor}`.
package org.apache.spark.sql.execution.window

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{Attribute, Expression, MutableProjection}

class AggregateProcessorEdge private (processor: AggregateProcessor) {
  /** Starts a new window partition of `size` rows. */
  def initialize(size: Int): Unit = processor.initialize(size)

  /** Adds a row to the frame. */
  def update(input: InternalRow): Unit = processor.update(input)

  /** Writes the functions' values into `target`, from the processor's ordinal on. */
  def evaluate(target: InternalRow): Unit = processor.evaluate(target)
}

object AggregateProcessorEdge {
  def apply(
      functions: Array[Expression],
      ordinal: Int,
      inputAttributes: Seq[Attribute],
      newMutableProjection: (Seq[Expression], Seq[Attribute]) => MutableProjection)
    : AggregateProcessorEdge = {
    new AggregateProcessorEdge(
      AggregateProcessor(functions, ordinal, inputAttributes, newMutableProjection))
  }
}

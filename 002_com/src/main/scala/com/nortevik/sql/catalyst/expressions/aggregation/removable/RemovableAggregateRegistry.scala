package com.nortevik.sql.catalyst.expressions.aggregation.removable

import org.apache.spark.sql.catalyst.expressions.aggregate.{AggregateFunction, Average, Count, Sum}

/**
 * The aggregate functions whose buffer can take a value back out as well as add one in, so a
 * sliding window frame can remove the rows that leave it instead of aggregating the frame anew.
 */
object RemovableAggregateRegistry {

  private val removableAggregates: Set[Class[_ <: AggregateFunction]] =
    Set(classOf[Sum], classOf[Count], classOf[Average])

  /** Whether `function` is one of the aggregates with removal support. */
  def hasRemovableAggregateSupport(function: AggregateFunction): Boolean =
    removableAggregates.contains(function.getClass)
}

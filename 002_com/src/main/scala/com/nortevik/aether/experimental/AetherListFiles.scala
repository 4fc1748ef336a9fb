/*
 * Logical leaf node holding a file-based relation, its output columns and partition filters; its
 * size estimate comes from the wrapped relation's statistics.
 */
package com.nortevik.aether.experimental

import org.apache.spark.sql.catalyst.expressions.{And, Attribute, AttributeSet, Expression}
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}

case class AetherListFiles(
    @transient relation: HadoopFsRelation,
    output: Seq[Attribute],
    partitionFilters: Seq[Expression],
    @transient logicalRelation: LogicalRelation)
  extends LogicalPlan with LeafNode {

  override def producedAttributes: AttributeSet = AttributeSet(output)

  override def computeStats(): Statistics = {
    // Partition filters are ANDed into one condition, so [a, b] becomes And(a, b); with no
    // filters, the unfiltered relation's statistics are used.
    val withFilterIfNeeded: LogicalPlan = partitionFilters.reduceOption(And).map(cond => {
      Filter(cond, logicalRelation)
    }).getOrElse(logicalRelation)
    withFilterIfNeeded.stats
  }
}

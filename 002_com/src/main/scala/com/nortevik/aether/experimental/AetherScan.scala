/*
 * Logical node for an Aether scan of a file-based relation. It carries partition and data filters
 * and a required schema, and wraps one child plan. Its output attributes are produced by the node
 * itself, while its references are the child's output. Canonicalization also normalizes the
 * wrapped LogicalRelation. Statistics come from catalog table stats when they exist and otherwise
 * from the relation's size.
 */
package com.nortevik.aether.experimental

import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.expressions.AttributeSet
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.plans.logical.Statistics
import org.apache.spark.sql.catalyst.plans.logical.UnaryNode
import org.apache.spark.sql.execution.datasources.HadoopFsRelation
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.types.StructType

/**
 * Logical plan for scanning data from a file-based relation using Aether.
 */
case class AetherScan(
    logicalRelation: LogicalRelation,
    output: Seq[Attribute],
    partitionFilters: Seq[Expression],
    dataFilters: Seq[Expression],
    relation: HadoopFsRelation,
    requiredSchema: StructType,
    child: LogicalPlan)
  extends UnaryNode {
  /**
   * The output is declared as produced here, so these attributes are not expected in the child's
   * output.
   */
  override def producedAttributes: AttributeSet = AttributeSet(output)

  override lazy val references: AttributeSet = AttributeSet(child.output)

  override protected def withNewChildInternal(newChild: LogicalPlan): AetherScan =
    copy(child = newChild)

  override def doCanonicalize(): LogicalPlan = {
    // logicalRelation is a constructor field, not a child, so it is canonicalized explicitly after
    // the default pass.
    super.doCanonicalize().asInstanceOf[AetherScan]
      .copy(logicalRelation = logicalRelation.canonicalized.asInstanceOf[LogicalRelation])
  }

  /**
   * With catalog stats, column-level stats are kept when cboEnabled or planStatsEnabled is true.
   * With no catalog table or no stats, only relation.sizeInBytes is reported.
   */
  def computeStats(): Statistics = {
    logicalRelation.catalogTable
      .flatMap { _.stats.map(_.toPlanStats(output, conf.cboEnabled || conf.planStatsEnabled)) }
      .getOrElse(Statistics(sizeInBytes = relation.sizeInBytes))
  }
}

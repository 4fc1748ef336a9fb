/*
 * Base for leaf runnable Delta Sharing create or describe commands whose result is a two-column
 * table of string pairs, info_name and info_value, one row per reported attribute.
 */
package com.nortevik.sql.deltasharing

import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.command.LeafRunnableCommand
import org.apache.spark.sql.types.StringType

abstract class DeltaSharingCreateOrDescribeCommand
  extends LogicalPlan
  with LeafRunnableCommand {
  override def output: Seq[Attribute] = Seq(
    AttributeReference("info_name", StringType)(),
    AttributeReference("info_value", StringType)())
}

package com.nortevik.sql.catalyst.plans.logical

import com.nortevik.sql.analyzer.ExternalUDFExpression

import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeSet}
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, UnaryNode}

/**
 * Evaluates external UDFs over the rows of its child: each row is passed through with the result
 * of each UDF in `udfs` appended as the matching attribute of `resultAttrs`.
 */
case class EvalExternalUDF(
    udfs: Seq[ExternalUDFExpression],
    resultAttrs: Seq[Attribute],
    child: LogicalPlan) extends UnaryNode {

  override def output: Seq[Attribute] = child.output ++ resultAttrs

  override def producedAttributes: AttributeSet = AttributeSet(resultAttrs)

  override protected def withNewChildInternal(newChild: LogicalPlan): EvalExternalUDF =
    copy(child = newChild)
}

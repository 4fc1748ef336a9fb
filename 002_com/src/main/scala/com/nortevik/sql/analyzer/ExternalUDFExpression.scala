package com.nortevik.sql.analyzer

import com.nortevik.sql.catalyst.catalog.ExternalUserDefinedFunction

import org.apache.spark.sql.catalyst.expressions.{Expression, NonSQLExpression, SupportQueryContext, Unevaluable, UserDefinedExpression}
import org.apache.spark.sql.catalyst.trees.SQLQueryContext
import org.apache.spark.sql.catalyst.trees.TreePattern.TreePattern
import org.apache.spark.sql.catalyst.trees.TreePatternEdge.EXTERNAL_SCALAR_UDF
import org.apache.spark.sql.types.DataType

/**
 * A call of an external user-defined function on its arguments. It is not evaluated in the
 * engine: the optimizer moves it into an EvalExternalUDF operator, whose physical operator sends
 * the arguments to the function's sandbox.
 */
case class ExternalUDFExpression(
    function: ExternalUserDefinedFunction,
    children: Seq[Expression])
  extends Expression
  with Unevaluable
  with NonSQLExpression
  with UserDefinedExpression
  with SupportQueryContext {

  override def dataType: DataType = function.returnType

  override def nullable: Boolean = true

  override def name: String = function.name.funcName

  override def toString: String = s"$name(${children.mkString(", ")})"

  final override val nodePatterns: Seq[TreePattern] = Seq(EXTERNAL_SCALAR_UDF)

  /**
   * The arguments of this call and of the UDF calls nested in it that are not UDF calls
   * themselves: the inputs that the rows must supply.
   */
  def getNonUdfInputExpressions: Seq[Expression] = children.flatMap {
    case udf: ExternalUDFExpression => udf.getNonUdfInputExpressions
    case input => Seq(input)
  }

  override def initQueryContext(): Option[SQLQueryContext] = Some(origin.context)

  override protected def withNewChildrenInternal(
      newChildren: IndexedSeq[Expression]): ExternalUDFExpression = copy(children = newChildren)
}

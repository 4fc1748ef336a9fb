package com.nortevik.sql.analyzer

import com.nortevik.sql.catalyst.catalog.SQLFunction

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{Expression, UnaryExpression}
import org.apache.spark.sql.catalyst.expressions.codegen.{CodegenContext, ExprCode}
import org.apache.spark.sql.catalyst.trees.TreePattern.TreePattern
import org.apache.spark.sql.catalyst.trees.TreePatternEdge.SQL_SCALAR_FUNCTION
import org.apache.spark.sql.types.DataType

/**
 * A call of a SQL scalar function on its arguments. The child is the function's body with the
 * arguments in place of its parameters, and the call is evaluated as that body; the function
 * itself is kept so that the call can still be told apart from its body (for dependencies and
 * permissions).
 */
case class SQLScalarFunction(function: SQLFunction, inputs: Seq[Expression], child: Expression)
  extends UnaryExpression {

  override def dataType: DataType = child.dataType

  override def nullable: Boolean = child.nullable

  override def prettyName: String = function.name.funcName

  override def toString: String = s"$prettyName(${inputs.mkString(", ")})"

  final override val nodePatterns: Seq[TreePattern] = Seq(SQL_SCALAR_FUNCTION)

  override def eval(input: InternalRow): Any = child.eval(input)

  override protected def doGenCode(ctx: CodegenContext, ev: ExprCode): ExprCode =
    child.genCode(ctx)

  override protected def withNewChildInternal(newChild: Expression): SQLScalarFunction =
    copy(child = newChild)
}

package com.nortevik.sql.optimizer

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{Expression, Substring, TernaryExpression}
import org.apache.spark.sql.catalyst.expressions.codegen.CodegenFallback
import org.apache.spark.sql.types.DataType

/**
 * A substring that an optimizer rule introduces for the time of the plan it rewrites. It
 * evaluates as [[Substring]] of `str` from `pos` for `len` and compiles to the same native
 * substring. Its children are already of the types [[Substring]] takes (string or binary, int,
 * int), as the rule builds it after analysis.
 */
case class EphemeralSubstring(str: Expression, pos: Expression, len: Expression)
  extends TernaryExpression with CodegenFallback {

  @transient private lazy val substring = Substring(str, pos, len)

  override def dataType: DataType = str.dataType

  override def first: Expression = str
  override def second: Expression = pos
  override def third: Expression = len

  override def eval(input: InternalRow): Any = substring.eval(input)

  override def prettyName: String = "substring"

  override protected def withNewChildrenInternal(
      newFirst: Expression, newSecond: Expression, newThird: Expression): EphemeralSubstring =
    copy(str = newFirst, pos = newSecond, len = newThird)
}
